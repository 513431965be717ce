/*
 * Drives the menus through key presses on the headless canvas and checks the drawn labels through
 * Phone.menu, where an asterisk marks the selection. It covers moving and wrapping the selection,
 * choosing a mode and track, editing and storing the name, toggling and storing options, redefined
 * keys feeding keyMask, music after effects, holding the race while hidden, and exit. Each restart
 * keeps the storage of the preceding start, so settings read back come from the record store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.media.Player;

import org.junit.Test;

public class MenuTest {

    @Test
    public void theKeysMoveTheSelectionAndChooseAWayToPlayAndATrack() throws Exception {
        GameCanvas canvas = Phone.start();
        // The selection starts on RACE, so UP wraps round to EXIT at the bottom.
        Phone.press(canvas, Canvas.UP);
        assertEquals("EXIT", GameCore.selectedLabel.text);
        Phone.press(canvas, 50); // 2 and 8 move too, and the selection wraps
        // Codes 50 and 56 are the digits 2 and 8, moving up to the item above EXIT and back down;
        // two DOWN presses then wrap past RACE to TIME ATTACK.
        Phone.press(canvas, 56);
        Phone.press(canvas, Canvas.DOWN);
        Phone.press(canvas, Canvas.DOWN);
        assertEquals("TIME ATTACK", GameCore.selectedLabel.text);
        Phone.press(canvas, Canvas.FIRE);
        assertEquals("TIME ATTACK|<|DESK LOOP*|>|FIRE: START|", Phone.menu());
        // The BACK command returns to the main menu with RACE selected again, not the entry that
        // was opened.
        canvas.commandAction(new Command("", Command.BACK, 1), canvas);
        assertEquals("RACE", GameCore.selectedLabel.text);
        Phone.press(canvas, Canvas.DOWN);
        // The digit 5 opens TIME ATTACK like FIRE, and RIGHT moves the track from DESK LOOP to
        // GARDEN PATH.
        Phone.press(canvas, 53);
        Phone.press(canvas, Canvas.RIGHT);
        assertEquals("TIME ATTACK|<|GARDEN PATH*|>|FIRE: START|", Phone.menu());
        // The OK command starts the race: game mode 1, track 1, three racers.
        canvas.commandAction(new Command("", Command.OK, 1), canvas);
        assertEquals(GameCanvas.stateGame, canvas.state);
        assertEquals(1, GameCore.gameMode);
        assertEquals(1, GameCore.timeAttackTrack);
        assertEquals(3, GameCore.racers.length);
    }

    /**
     * From RACE, two UP presses wrap to the entry just above EXIT, which opens OPTIONS.
     */
    static void openOptions(GameCanvas canvas) {
        Phone.press(canvas, Canvas.UP);
        Phone.press(canvas, Canvas.UP);
        Phone.press(canvas, Canvas.FIRE);
    }

    @Test
    public void theNameIsEditedSavedAndReadBack() throws Exception {
        GameCanvas canvas = Phone.start();
        openOptions(canvas);
        // UP wraps from SOUND, the first option, to NAME, the last.
        Phone.press(canvas, Canvas.UP);
        Phone.press(canvas, Canvas.FIRE);
        assertEquals("YOUR NAME|Mr.X_|UP/DOWN: LETTER|RIGHT: ADD  LEFT: DELETE|FIRE: SAVE|", Phone.menu());
        // Deleting the X, stepping the last letter with UP, adding a letter and stepping it turns
        // Mr.X into Mr-B.
        Phone.press(canvas, Canvas.LEFT);
        Phone.press(canvas, Canvas.UP);
        Phone.press(canvas, Canvas.RIGHT);
        Phone.press(canvas, Canvas.UP);
        assertEquals("Mr-B_", GameCore.labels[1].text);
        Phone.press(canvas, Canvas.FIRE);
        assertEquals("Mr-B", canvas.nick);
        // A restarted canvas reads the stored name back.
        assertEquals("Mr-B", Phone.restart().nick);
    }

    @Test
    public void anOptionIsSavedAndReadBackByANewCanvas() throws Exception {
        GameCanvas canvas = Phone.start();
        openOptions(canvas);
        // DOWN selects VIBRATION and FIRE turns it off.
        Phone.press(canvas, Canvas.DOWN);
        Phone.press(canvas, Canvas.FIRE);
        assertFalse(GameCore.vibrationEnabled);
        assertEquals("OPTIONS|SOUND ON|VIBRATION OFF*|KEYS|NAME|", Phone.menu());
        // After the restart vibration stays off and sound keeps its default of on.
        Phone.restart();
        assertFalse(GameCore.vibrationEnabled);
        assertTrue(GameCore.soundEnabled);
    }

    @Test
    public void redefinedKeysMoveTheKeyMask() throws Exception {
        GameCanvas canvas = Phone.start();
        openOptions(canvas);
        Phone.press(canvas, Canvas.DOWN);
        Phone.press(canvas, Canvas.DOWN);
        Phone.press(canvas, Canvas.FIRE);
        // On the KEYS screen the digits 1, 3, 0 and 7 are assigned in order, the nth key setting
        // keyMask bit 1<<n.
        for (int key : new int[]{49, 51, 48, 55}) {
            Phone.press(canvas, key);
        }
        canvas = Phone.restart();
        // The default LEFT key no longer sets any bit once keys are redefined.
        canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
        assertEquals(0, canvas.keyMask);
        canvas.keyPressed(51);
        canvas.keyPressed(55);
        // Keys 3 and 7 are the second and fourth assigned, giving 0b10 | 0b1000 = 0b1010;
        // releasing 3 clears only its own bit.
        assertEquals(0b1010, canvas.keyMask);
        canvas.keyReleased(51);
        assertEquals(0b1000, canvas.keyMask);
    }

    @Test
    public void theMusicLoopsEffectsPlayInsteadAndNothingPlaysWithTheSoundOff() throws Exception {
        GameCanvas canvas = Phone.start();
        List<String> calls = new ArrayList<>();
        // Players 0 and 5 become proxies that log each call as id plus method name, ignoring stop.
        for (int id : new int[]{0, 5}) {
            GameCore.players[id] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(),
                    new Class[]{Player.class}, (proxy, method, args) -> {
                        if (!method.getName().equals("stop")) {
                            calls.add(id + method.getName());
                        }
                        return null;
                    });
        }
        GameCore.playSound(5);
        canvas.playerUpdate(GameCore.players[5], "endOfMedia", null);
        // Effect 5 starts, and when it reaches endOfMedia the music player 0 is set to loop and
        // started again.
        assertEquals(Arrays.asList("5start", "0setLoopCount", "0start"), calls);
        openOptions(canvas);
        // FIRE on the first option turns sound off, after which neither the effect nor the music
        // logs another call.
        Phone.press(canvas, Canvas.FIRE);
        GameCore.playSound(5);
        canvas.playerUpdate(GameCore.players[5], "endOfMedia", null);
        assertEquals(3, calls.size());
    }

    @Test
    public void hidingTheGameHoldsTheRaceUntilAKeyAndRedrawsTheMenu() throws Exception {
        GameCanvas canvas = Phone.start();
        canvas.hideNotify();
        canvas.showNotify();
        for (int i = 0; i < GameCore.labels.length; i++) {
            // Coming back into view marks every label dirty so that the whole menu is drawn again.
            assertTrue(GameCore.labels[i] == null || GameCore.labels[i].dirty);
        }
        Phone.press(canvas, Canvas.FIRE);
        Phone.press(canvas, Canvas.FIRE);
        int steps = GameCore.frameCount;
        canvas.hideNotify();
        Phone.frame(canvas);
        canvas.showNotify();
        Phone.frame(canvas);
        // Frames run while hidden and after showing again leave frameCount where it was: the race
        // is held.
        assertEquals(steps, GameCore.frameCount);
        Phone.press(canvas, 53);
        // A key press such as 5 releases the hold, and the count is then two past where it
        // stopped.
        assertEquals(steps + 2, GameCore.frameCount);
    }

    @Test
    public void exitLeavesThroughTheMidlet() throws Exception {
        GameCanvas canvas = Phone.start();
        Phone.press(canvas, Canvas.UP);
        Phone.press(canvas, Canvas.FIRE);
        // UP wraps to EXIT, and FIRE on it stops the MIDlet.
        assertFalse(canvas.midlet.running);
    }
}

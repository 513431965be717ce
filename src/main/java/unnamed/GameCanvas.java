/*
 * Runs the screen-level state machine and routes input for the game. The midlet's loop calls
 * nextState: idle moves to splash, splash loads resources and moves to loading, menu and game tick
 * GameCore. paint draws the splash images one step at a time, at least 1.5 s apart, and its final
 * step switches to the menu; after that it hands drawing to GameCore. Key events pass through
 * GameCore.mapKey into a four-bit keyMask, which nextState copies into lastState. The static flags
 * paintEnabled and keysEnabled gate painting and input for every instance.
 */
package unnamed;

import com.renbetro.micromachines.MicroMachines;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements PlayerListener, CommandListener, Runnable {

    public MicroMachines midlet;
    public Thread thread;
    public Display display;

    public int userId;
    public String nick;
    public String email;
    public int keyMask;
    public int lastState;
    public int pendingState;
    public int state;
    public boolean repaintQueued;
    public boolean suspended;
    public boolean active;
    public static long splashTime = 1L;
    public static byte splashStep = 0;
    public static int stateIdle = -2;
    public static int stateSplash = -1;
    public static int stateLoading = -3;
    public static int stateMenu = 0;
    public static int stateGame = 1;
    public static int stateResults = 2;
    public static boolean keysEnabled = false;
    public static boolean paintEnabled = true;
    public static boolean quitRequested = false;

    public GameCanvas(MicroMachines micromachines) {
        keyMask = 0;
        lastState = 0;
        pendingState = 0;
        state = stateIdle;
        suspended = false;
        active = true;

        this.midlet = micromachines;
        // GameCore reaches the canvas and midlet through these statics, so they must be set before
        // the settings and HiScore calls below.
        GameCore.canvas = this;
        GameCore.midlet = micromachines;

        HiScore.init();

        // A loaded value of -1 means the setting is absent; userId then falls back to 0, and sound
        // and vibration fall back to on.
        userId = GameCore.loadSettingInt("userid");
        if (userId == -1) {
            userId = 0;
        }

        nick = GameCore.loadSettingString("nick");
        email = GameCore.loadSettingString("email");
        if (nick == "") {
            nick = "Mr.X";
        }

        GameCore.keyCodes = new int[4];
        for (int i = 0; i < GameCore.keyCodes.length; i++) {
            GameCore.keyCodes[i] = GameCore.loadKeyCode(i);
        }

        int setting = GameCore.loadSettingInt("sound");
        if (setting == -1) {
            GameCore.soundEnabled = true;
        } else {
            GameCore.soundEnabled = setting != 0;
        }

        setting = GameCore.loadSettingInt("vibration");
        if (setting == -1) {
            GameCore.vibrationEnabled = true;
        } else {
            GameCore.vibrationEnabled = setting != 0;
        }

        // Both commands have empty labels; in the menu, commandAction turns them into the key
        // codes -20 and -21. With the default key set, handleKey also reads those codes as left
        // and right.
        addCommand(new Command("", Command.BACK, 1));
        addCommand(new Command("", Command.OK, 1));
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (state == stateMenu) {
            switch (command.getCommandType()) {
                case Command.BACK:
                    GameCore.menuKeyPressed(-20);
                    break;
                case Command.OK:
                    GameCore.menuKeyPressed(-21);
                    break;
            }
        }
    }

    /**
     * The thread runs the midlet's loop, not this canvas's run.
     */
    public synchronized void startThread() {
        thread = new Thread(midlet);
        thread.start();
    }

    public void quit() {
        midlet.notifyDestroyed();
    }

    public void hideNotify() {
        pausePainting();
        active = false;
        setSuspended(true);
    }

    public void showNotify() {
        resumePainting();
        GameCore.paused = false;
        if (state == stateMenu) {
            GameCore.resumeMenu();
        }
    }

    /**
     * A change to true is ignored while GameCore.pauseBlocked is set; a change back to false
     * always applies.
     */
    public void setSuspended(boolean flag) {
        if (flag != suspended && (!flag || !GameCore.pauseBlocked)) {
            suspended = flag;
        }
    }

    public synchronized void paint(Graphics graphics) {
        // While painting is paused, a call with a real Graphics does nothing; a null Graphics
        // still goes on.
        if (!paintEnabled && graphics != null) return;

        if (state == stateSplash || state == stateIdle || state == stateLoading) {
            try {
                // each splash screen stays up for at least 1.5 seconds
                if (splashTime != 0 && GameCore.currentTime() - splashTime > 1500) {
                    InputStream inputStream = GameCore.openSplashStream();
                    Image image = null;
                    int offX = -1;
                    int offY = -1;
                    // Steps 0 to 3 draw one splash screen each. Step 4 switches to the menu and
                    // shows nick entry or the main menu. Images are read from the returned array
                    // at the same indices that were requested.
                    switch (splashStep) {
                        case 0:
                            graphics.setColor(0xffffff);
                            graphics.fillRect(0, 0, 176, 182);
                            image = GameCore.loadImages(inputStream, new int[]{0})[0];
                            offX = 12;
                            offY = 40;
                            break;
                        case 1:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 176, 182);
                            image = GameCore.loadImages(inputStream, new int[]{1})[1];
                            offX = 98;
                            offY = 15;
                            break;
                        case 2:
                            graphics.setColor(0xffffff);
                            graphics.fillRect(0, 0, 176, 182);
                            image = GameCore.loadImages(inputStream, new int[]{2})[2];
                            offX = 41;
                            offY = 15;
                            break;
                        case 3:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 176, 182);
                            Image images[] = GameCore.loadImages(inputStream, new int[]{3, 4});
                            graphics.drawImage(images[3], 9, 152, 0);
                            graphics.drawImage(images[4], 9, 10, 0);
                            break;
                        default:
                            state = stateMenu;
                            GameCore.initMenu();
                            if (nick == "") {
                                GameCore.showNickEntry(false);
                            } else {
                                GameCore.showMainMenu();
                            }
                            break;
                    }
                    // offX stays -1 when there is no single image to place: step 3 draws its own
                    // two, and step 4 draws none.
                    if (offX != -1) {
                        graphics.drawImage(image, offX, offY, 0);
                    }
                    // After step 4 has run, splashTime becomes 0, so the splash branch stops
                    // loading images.
                    if (splashStep < 4) {
                        splashTime = GameCore.currentTime();
                        splashStep++;
                    } else {
                        splashTime = 0L;
                    }
                    inputStream.close();
                }
            } catch (Exception exception) {
            }
        } else if (state == stateMenu) {
            GameCore.paintMenu(graphics);
        } else if (state == stateGame) {
            GameCore.paintGame(graphics);
        } else if (state == stateResults) {
            GameCore.paintResults(graphics);
        }
        repaintQueued = false;
    }

    public synchronized void nextState() {
        if (state == stateIdle) {
            state = stateSplash;
        } else if (state == stateSplash) {
            // Loading stays in stateLoading, where nextState only repaints, until paint's final
            // splash step sets stateMenu.
            GameCore.loadResources();
            state = stateLoading;
            // Sets the loop's frameCount to 7, and the loop then adds one, so nextState is skipped
            // for the next three passes.
            midlet.setThrottle(3);
            GameCore.startLoading();
        } else if (state == stateMenu) {
            GameCore.tick();
            GameCore.updateMenu();
        } else if (state == stateGame) {
            GameCore.tick();
            GameCore.updateGame(false);
            GameCore.updateGame(true);
        }

        // Taken after the update, so during the next update lastState holds this tick's key mask.
        lastState = keyMask;
        repaintQueued = true;
        repaint();
    }

    public void resetKeys() {
        keysEnabled = false;
        keyMask = 0;
    }

    public void enableKeys() {
        keysEnabled = true;
    }

    public void resumePainting() {
        paintEnabled = true;
    }

    public void pausePainting() {
        paintEnabled = false;
    }

    /**
     * The raw code is mapped once and then drives both keyMask and the state's own handler.
     * Exceptions are swallowed, so a failing handler loses only that key press.
     */
    public void keyPressed(int i) {
        if (!keysEnabled) {
            return;
        }
        try {
            i = GameCore.mapKey(i);
            handleKey(i, true);

            if (state == stateMenu) {
                GameCore.menuKeyPressed(i);
            } else if (state == stateGame) {
                GameCore.processInput(i);
            }
        } catch (Exception exception) {
        }
    }

    public void keyReleased(int i) {
        if (!keysEnabled) {
            return;
        }
        try {
            i = GameCore.mapKey(i);
            handleKey(i, false);
        } catch (Exception exception) {
        }
    }

    /**
     * Each of the four actions either uses its default list of codes or matches only its stored
     * code. One code can set more than one bit: bit 0 for left, 1 for right, 2 for brake and 3 for
     * fire. Example: with defaults, pressing 52 sets bit 0 and releasing it clears bit 0.
     */
    public void handleKey(int i, boolean flag) {
        // a stored key code of 9999 means the default key set is used
        boolean left;
        if (GameCore.keyCodes[0] == 9999) {
            left = i == 2 || i == -20 || i == 49 || i == 52 || i == 55;
        } else {
            left = i == GameCore.keyCodes[0];
        }
        boolean right;
        if (GameCore.keyCodes[1] == 9999) {
            right = i == 5 || i == -21 || i == 51 || i == 54 || i == 57;
        } else {
            right = i == GameCore.keyCodes[1];
        }
        boolean brake;
        if (GameCore.keyCodes[2] == 9999) {
            brake = i == 6 || i == 56;
        } else {
            brake = i == GameCore.keyCodes[2];
        }
        boolean fire;
        if (GameCore.keyCodes[3] == 9999) {
            fire = i == 1 || i == 20 || i == 50 || i == 53;
        } else {
            fire = i == GameCore.keyCodes[3];
        }
        if (left) {
            setKeyBit(0, flag);
        }
        if (right) {
            setKeyBit(1, flag);
        }
        if (brake) {
            setKeyBit(2, flag);
        }

        if (fire) {
            setKeyBit(3, flag);
        }
    }

    /**
     * Example: i=2 pressed on mask 0b0001 gives 0b0101; releasing it gives 0b0001 again.
     */
    public void setKeyBit(int i, boolean flag) {
        if (flag) {
            keyMask |= 1 << i;
        } else {
            keyMask &= ~(1 << i);
        }
    }

    public void playerUpdate(Player player, String s, Object obj) {
        try {
            // Players 0 and 4 are skipped; for any other player, an end-of-media event goes to
            // GameCore.playerFinished.
            boolean music = player == GameCore.players[0] || player == GameCore.players[4];
            if (!music && s == "endOfMedia") {
                GameCore.playerFinished(player);
            }
        } catch (Exception exception) {
            // ignore player errors
        }
    }

    /**
     * Polls every 10 ms until GameCore.pendingInput is not -1, hands the value to processInput,
     * and resets it to -1 so each value is processed once.
     */
    public void run() {
        while (midlet.running) {
            try {
                do {
                    if (GameCore.pendingInput != -1) {
                        break;
                    }
                    synchronized (this) {
                        wait(10);
                    }
                } while (true);
                GameCore.processInput(GameCore.pendingInput);
                GameCore.pendingInput = -1;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }
}

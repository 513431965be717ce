/*
 * Checks the ghost feature end to end: a solo run steered by the Phone helper is recorded frame by
 * frame, saved as a mode 103 score whose extra data holds one byte per finish step, and then
 * replayed by a ghost racer whose position must match the recording. A second test checks that
 * pruning keeps only the fastest ghost run.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GhostTest {

    @Test
    public void aRecordedRunIsSavedAndAGhostCarDrivesIt() throws Exception {
        GameCanvas canvas = Phone.start();
        Phone.press(canvas, Canvas.DOWN);
        Phone.press(canvas, Canvas.DOWN);
        // Two steps down the menu, then two FIRE presses, choose that entry and start its race on
        // the first track.
        Phone.press(canvas, Canvas.FIRE);
        Phone.press(canvas, Canvas.FIRE);
        // The recorded run has the player's car alone on the track.
        assertEquals(1, Game.racers.length);
        Map<Integer, String> line = new HashMap<>();
        while (canvas.state == GameCanvas.stateGame) {
            Phone.steer(canvas);
            Phone.frame(canvas);
            // Each position is keyed by frameCount, so a frame number seen twice keeps only its
            // last position.
            line.put(Game.frameCount, Game.racers[0].posX + "," + Game.racers[0].posY);
        }
        int finish = Game.finishStep;
        HiScore[] ghosts = HiScore.getScoresForTrack(0);
        assertEquals(103, ghosts[0].mode);
        assertEquals(finish, ghosts[0].extraData.length);

        // Letting go of the steering and running one frame lets the finished race move on, as
        // driveToTheEnd does.
        canvas.keyMask = 0;
        Phone.frame(canvas);
        // LEFT leaves the results, and the DOWN and FIRE presses start a second run, which now has
        // a second racer of kind 3 driving the saved recording.
        Phone.press(canvas, Canvas.LEFT);
        for (int i = 0; i < 3; i++) {
            Phone.press(canvas, Canvas.DOWN);
        }
        Phone.press(canvas, Canvas.FIRE);
        Phone.press(canvas, Canvas.FIRE);
        Racer ghost = Game.racers[1];
        assertEquals(3, ghost.kind);
        // Stops at the first frame at or past the finish step that also has a recorded position to
        // compare with.
        while (Game.frameCount < finish || !line.containsKey(Game.frameCount)) {
            Phone.frame(canvas);
        }
        assertEquals(line.get(Game.frameCount), ghost.posX + "," + ghost.posY);
    }

    @Test
    public void onlyTheBestGhostRunKeepsItsRecording() throws Exception {
        Phone.start();
        // The three runs take 3000, 2500 and 4000, and pruning to one keeps the 2500 run, so the
        // lowest time is the best ghost.
        HiScoreTest.score(103, 3000, new byte[]{1});
        HiScoreTest.score(103, 2500, new byte[]{2});
        HiScoreTest.score(103, 4000, new byte[]{3});
        HiScore.pruneScores(103, 1);
        HiScore[] ghosts = HiScore.getScoresForTrack(1);
        assertEquals(1, ghosts.length);
        assertArrayEquals(new byte[]{2}, ghosts[0].extraData);
    }
}

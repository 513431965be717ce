/*
 * Runs whole races through the menus and checks single game rules on a race set up directly: a
 * full race with computer cars and its saved score, a time attack score, the hiscore table screen,
 * lap counting, a fall and respawn, missiles and placeOf ranking. startAlone skips the menu, and
 * placeAt puts the player's car at a chosen point of the path, whose entries come in threes of x,
 * y and segment, with positions scaled by 32.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RaceTest {

    @Test
    public void aRaceIsDrivenToTheEndAndItsScoreSaved() throws Exception {
        GameCanvas canvas = Phone.start();
        // FIRE twice on RACE starts a race with five racers.
        Phone.press(canvas, Canvas.FIRE);
        Phone.press(canvas, Canvas.FIRE);
        assertEquals(5, Game.racers.length);
        Phone.driveToTheEnd(canvas);
        assertEquals(GameCanvas.stateResults, canvas.state);
        for (int i = 1; i < 5; i++) {
            assertTrue("the computer cars go round", Game.racers[i].laps >= 2);
        }
        // The player's result is stored as mode 102, track 0, id 1: score gets raceTime and time
        // gets the player's finish frame.
        HiScore saved = HiScore.loadScore(102, 0, 1);
        assertEquals("Mr.X", saved.name);
        assertEquals(Game.raceTime, saved.score);
        assertEquals(Game.racers[0].finishFrame, saved.time);
        // resultRank counts from 1, so it is one more than the record's index in the sorted table.
        assertEquals(1, HiScore.getSortedScores(102, 0)[Game.resultRank - 1].scoreId);
        Phone.press(canvas, Canvas.LEFT);
        assertEquals(GameCanvas.stateMenu, canvas.state);
    }

    @Test
    public void aTimeAttackGivesAScoreWithPlaceAndTime() throws Exception {
        GameCanvas canvas = Phone.start();
        Phone.press(canvas, Canvas.DOWN);
        Phone.press(canvas, Canvas.FIRE);
        Phone.press(canvas, Canvas.FIRE);
        Phone.driveToTheEnd(canvas);
        HiScore saved = HiScore.loadScore(101, 0, 1);
        // The stored place is 3 - resultPlace, so a resultPlace of 0 is saved as 3.
        assertEquals(3 - Game.resultPlace, saved.place);
        assertEquals(Game.raceTime, saved.time);
    }

    @Test
    public void theHiscoreTableIsShownSorted() throws Exception {
        GameCanvas canvas = Phone.start();
        // Track is changed after the save, so the 2600 score stays on track 1 and is left out of
        // the table.
        HiScoreTest.score(102, 2600, null).track = 0;
        HiScore fast = HiScoreTest.score(102, 2500, null);
        fast.track = 0;
        // With track 0 and scoreId 0 the 2500 score is stored again for track 0, where the table
        // shows it as 0:50.00, at 50 units per second.
        fast.scoreId = 0;
        fast.save(true);
        // Four DOWN presses open the hiscore screen, and two RIGHT presses bring the track
        // selector to DESK LOOP.
        for (int i = 0; i < 4; i++) {
            Phone.press(canvas, Canvas.DOWN);
        }
        Phone.press(canvas, Canvas.FIRE);
        Phone.press(canvas, Canvas.RIGHT);
        Phone.press(canvas, Canvas.RIGHT);
        assertEquals("RACE|<|DESK LOOP|>|1. ANN  0:50.00|2. LOUIS  1:30.00|3. JACK  1:48.00|4. TARA  2:06.00|"
                + "5. BONKER  2:24.00|", Phone.menu());
    }

    /**
     * Starts a race in the given mode on track 0 without the menu, forcing the game state so that
     * frames run the race.
     */
    static Racer startAlone(int gameMode) throws Exception {
        GameCanvas canvas = Phone.start();
        Game.gameMode = gameMode;
        Game.track = 0;
        Game.startRace();
        canvas.state = GameCanvas.stateGame;
        return Game.racers[0];
    }

    // Puts a still car at path point p as if it had come there along the path.
    static void placeAt(Racer car, int p) {
        car.posX = Game.path[p * 3] << 5;
        car.posY = Game.path[p * 3 + 1] << 5;
        car.segment = Game.path[p * 3 + 2];
        car.level = p * 3 + 5;
        // Zero movement makes the car still at the point.
        car.movex = 0;
        car.movey = 0;
    }

    @Test
    public void aLapCountsOnCrossingTheLineAndNotOnReversingOverIt() throws Exception {
        Racer car = startAlone(4);
        placeAt(car, 0);
        // Placed at the last point but with the segment and level of point 0, the car looks as if
        // it had reversed back over the line, and that counts no lap.
        placeAt(car, Game.pathPointCount - 1);
        car.segment = 0;
        car.level = 5;
        Game.updateGame(true);
        assertEquals(0, car.laps);

        placeAt(car, Game.pathPointCount - 1);
        Game.updateGame(true);
        // Addition binds tighter than the shift, so this is (path[0] + 10) << 5, just past the
        // line going forward, which counts one lap and adds lapLength to lapOffset.
        car.posX = Game.path[0] + 10 << 5;
        Game.updateGame(true);
        assertEquals(1, car.laps);
        assertEquals(Game.lapLength, car.lapOffset);
    }

    @Test
    public void aDropCrashesTheCarAndItRespawnsBehind() throws Exception {
        Racer car = startAlone(4);
        placeAt(car, 5);
        int segment = car.segment;
        // Putting the car at y -20 takes it off the track so that it falls.
        car.posY = -20 << 5;
        boolean crashed = false;
        // Runs until the car has reached crash state 2 or more and then come back to 0, with at
        // most 100 updates.
        for (int i = 0; i < 100 && !(crashed && car.crash == 0); i++) {
            Game.updateGame(false);
            crashed |= car.crash >= 2;
        }
        assertTrue(crashed);
        // findTrackPoint leaves its result in Racer.pathX and pathY; the respawn point is 50
        // segments behind where the car started.
        Racer.findTrackPoint(segment - 50, car.level);
        assertEquals(Racer.pathX << 5, car.posX);
        assertEquals(Racer.pathY << 5, car.posY);
    }

    @Test
    public void aMissileCrashesAnotherGroupsCarAndNotItsOwn() throws Exception {
        Racer car = startAlone(1);
        Racer other = Game.racers[1];
        // The other car stands 30 units straight ahead, in the same scaled position as the car.
        other.posX = car.posX + (30 << 5);
        other.posY = car.posY;
        car.powerUp = 1;
        car.performAction();
        for (int i = 0; i < 40 && other.crash == 0; i++) {
            Game.updateGame(false);
        }
        // Within 40 updates the missile crashes the other car while the shooter stays uncrashed,
        // and no pickup entry has 4 in its third slot afterwards.
        assertEquals(1, other.crash);
        assertEquals(0, car.crash);
        for (int i = 0; i < Game.pickups.length; i++) {
            assertTrue(Game.pickups[i] == null || Game.pickups[i][2] != 4);
        }
    }

    @Test
    public void placeOfCountsTheCarsBehindWithFinishedCarsAhead() throws Exception {
        startAlone(2);
        int[] progress = {300, 100, 500, 200, 400};
        for (int i = 0; i < 5; i++) {
            Game.racers[i].progress = progress[i];
        }
        // placeOf counts the cars behind: 300 beats 100 and 200, giving 2, and 500 beats all four,
        // giving 4.
        assertEquals(2, Game.placeOf(0));
        assertEquals(4, Game.placeOf(2));
        Game.racers[1].finished = true;
        Game.racers[1].finishFrame = 900;
        Game.racers[3].finished = true;
        Game.racers[3].finishFrame = 800;
        // Finished cars rank ahead of running ones and among themselves by earlier finishFrame:
        // car 3 at 800 beats all four, car 1 at 900 beats the three still running, and car 0 now
        // beats none.
        assertEquals(4, Game.placeOf(3));
        assertEquals(3, Game.placeOf(1));
        assertEquals(0, Game.placeOf(0));
    }
}

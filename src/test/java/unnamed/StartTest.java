/*
 * Starts the game through Phone and checks that it leaves the splash screens for the main menu
 * with the default nickname.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void theSplashScreensGiveWayToTheMainMenu() throws Exception {
        GameCanvas canvas = Phone.start();
        assertEquals(GameCanvas.stateMenu, canvas.state);
        assertEquals(4, GameCanvas.splashStep);
        assertEquals("Mr.X", canvas.nick);
        // The title and each entry are followed by a pipe.
        assertEquals("MAIN MENU|RACE*|TIME ATTACK|GHOST RUN|RACE A GHOST|HISCORES|OPTIONS|EXIT|", Phone.menu());
    }
}

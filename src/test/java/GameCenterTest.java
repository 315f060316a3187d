import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

// The game's text gives the game centre's address: the main menu has a seventh entry for it.
public class GameCenterTest extends GameDriver {
    @Test
    public void theSeventhEntryAsksToConnectToTheGameCentre() {
        press(FIRE);
        waitState(21);
        MainMenuTest.choose(6);
        // Entry 6 asks first: RIGHT_SOFT goes back to the menu, and FIRE on the menu asks again.
        assertEquals(142, GameScreen.state);
        press(RIGHT_SOFT);
        assertEquals(21, GameScreen.state);
        press(FIRE);
        assertEquals(142, GameScreen.state);
        // keyPressed directly, since the confirmation quits the game and press would wait for
        // frames that never come.
        canvas.keyPressed(FIRE);
        waitFor("the quit", new Check() {
            public boolean done() {
                return !canvas.running;
            }
        });
        assertFalse(canvas.running);
    }
}

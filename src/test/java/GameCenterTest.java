import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameCenterTest extends GameDriver {
    // the QQ build: the flag is set before the game starts
    @BeforeClass
    public static void startGame() throws Exception {
        GameCanvas.hasGameCenter = true;
        GameDriver.startGame();
    }

    @Test
    public void theSeventhEntryAsksToConnectToTheGameCentre() {
        press(FIRE);
        waitState(21);
        MainMenuTest.choose(6);
        assertEquals(142, GameScreen.state);
        press(RIGHT_SOFT);
        assertEquals(21, GameScreen.state);
        press(FIRE);
        assertEquals(142, GameScreen.state);
        canvas.keyPressed(FIRE);
        waitFor("the quit", new Check() {
            public boolean done() {
                return !canvas.running;
            }
        });
        assertFalse(canvas.running);
    }
}

/*
 * On the first screen, LEFT_SOFT sets the music volume to 40, and the game then moves on to state
 * 21.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SplashMusicTest extends GameDriver {
    @Test
    public void yesTurnsTheMusicOnAndLeadsToTheMainMenu() {
        assertEquals(0, GameScreen.state);
        press(LEFT_SOFT);
        assertEquals(40, GameScreen.musicVolume);
        waitState(21);
    }
}

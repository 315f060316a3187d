import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest extends GameDriver {
    @Test
    public void splashAsksAboutMusicThenShowsTheMenu() {
        assertEquals(0, GameScreen.state);
        press(LEFT_SOFT);
        assertEquals(40, GameScreen.mode2);
        assertTrue(GameScreen.sound.playing);
        waitState(21);
    }
}

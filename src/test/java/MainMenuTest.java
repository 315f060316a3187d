/*
 * Tests the seven main-menu entries and their pages on one running game. @BeforeClass leaves the
 * splash with FIRE, which keeps the music volume at 0, and each test starts from and returns to
 * state 21, the menu. The current entry is read from MenuScreen's private selection field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// The splash left with the default answer, then the main menu's entries; each test starts and ends at the menu.
public class MainMenuTest extends GameDriver {
    @BeforeClass
    public static void toTheMenu() {
        press(FIRE);
        assertEquals(0, GameScreen.musicVolume);
        waitState(21);
    }

    private static int selection() {
        return ((Integer) field(MenuScreen.getInstance(canvas), "selection")).intValue();
    }

    @Test
    public void entriesCycleWithUpAndDownAndWrap() {
        int start = selection();
        press(UP);
        // UP from entry 0 wraps to 6, and two DOWNs then give 1. Six more DOWNs close the circle
        // of seven back to the start.
        assertEquals((start + 6) % 7, selection());
        press(DOWN, DOWN);
        assertEquals((start + 1) % 7, selection());
        for (int i = 0; i < 6; i++) {
            press(DOWN);
        }
        assertEquals(start, selection());
    }

    /**
     * At most seven DOWNs reach any entry in one pass around; FIRE then opens it.
     */
    static void choose(int entry) {
        for (int i = 0; i < 7 && selection() != entry; i++) {
            press(DOWN);
        }
        assertEquals(entry, selection());
        press(FIRE);
    }

    @Test
    public void settingsRaiseAndLowerTheVolume() {
        choose(2);
        assertEquals(80, GameScreen.state);
        // Each RIGHT raises the volume by 20: 0, 20, 40. Three LEFTs from 40 stop at 0 rather than
        // going below it.
        press(RIGHT, RIGHT);
        assertEquals(40, GameScreen.musicVolume);
        press(LEFT, LEFT, LEFT);
        assertEquals(0, GameScreen.musicVolume);
        press(RIGHT_SOFT);
        assertEquals(21, GameScreen.state);
    }

    @Test
    public void helpShowsItsTextAndScrolls() {
        choose(3);
        assertEquals(78, GameScreen.state);
        assertTrue(GameScreen.pageText.indexOf("操作说明") >= 0);
        frames(2);
        // The wrapped lines are checked only after two frames have drawn the page.
        assertNotNull(MenuScreen.wrappedLines);
        press(DOWN, DOWN);
        assertEquals(2, MenuScreen.scrollIndex);
        press(UP);
        assertEquals(1, MenuScreen.scrollIndex);
        press(RIGHT_SOFT);
        assertEquals(21, GameScreen.state);
        assertNull(GameScreen.pageText);
    }

    @Test
    public void aboutShowsTheAboutText() {
        choose(4);
        assertEquals(79, GameScreen.state);
        assertTrue(GameScreen.pageText.indexOf("侠义情缘") >= 0);
        press(FIRE);
        assertEquals(21, GameScreen.state);
    }

    @Test
    public void exitAsksFirstAndBackStays() {
        choose(5);
        assertEquals(141, GameScreen.state);
        press(RIGHT_SOFT);
        assertEquals(21, GameScreen.state);
    }
}

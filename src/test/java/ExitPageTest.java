/*
 * Opens the exit page from the main menu and checks that it scrolls by itself, then presses
 * LEFT_SOFT and waits for the canvas to stop. A MicroEmulator message listener catches the message
 * shown on the way out, which must end with the page's url.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitPageTest extends GameDriver {
    @Test
    public void theExitPageScrollsAndGoOpensItsUrlAndQuits() {
        final String[] requested = new String[1];
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                requested[0] = text;
            }
        });
        press(FIRE);
        waitState(21);
        MainMenuTest.choose(5);
        press(FIRE);
        assertEquals(93, GameScreen.state);
        int top = ((Integer) field(MenuScreen.getInstance(canvas), "scrollY")).intValue();
        frames(5);
        assertTrue(((Integer) field(MenuScreen.getInstance(canvas), "scrollY")).intValue() < top);
        String url = (String) field(MenuScreen.getInstance(canvas), "url");
        assertTrue(url.startsWith("http://localhost/"));
        // Called directly rather than through press, since press waits for frames that stop once
        // the game quits.
        canvas.keyPressed(LEFT_SOFT);
        waitFor("the quit", new Check() {
            public boolean done() {
                return !canvas.running && requested[0] != null;
            }
        });
        assertTrue(requested[0].endsWith(url));
        assertFalse(canvas.running);
    }
}

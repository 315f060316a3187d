/*
 * Walks to the child by the water, talks to him and waits until his walking command ends in the
 * next talk. It then checks that he now stands on tile (12, 7).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class WalkerTest extends GameDriver {
    @Test
    public void aPersonWalksToAPlaceAroundTheWater() {
        GameScreen game = newGame();
        // From (5, 7), the hero goes two down, eight right and two down to (13, 11). Then he steps
        // right and talks.
        step(DOWN);
        step(DOWN);
        for (int i = 0; i < 8; i++) {
            step(RIGHT);
        }
        step(DOWN);
        step(DOWN);
        assertEquals(13, heroX());
        assertEquals(11, heroY());
        step(RIGHT);
        press(FIRE);
        Actor child = (Actor) game.people.elementAt(3);
        TalkTest.next();
        assertEquals(22, game.currentCommand.type);
        waitFor("the child at the river", new Check() {
            public boolean done() {
                return canvas.game.currentCommand != null && canvas.game.currentCommand.type == 0;
            }
        });
        // Origins are in pixels, with 16 pixels to a tile, so tile (12, 7) is (192, 112).
        assertEquals(12 * 16, child.originX);
        assertEquals(7 * 16, child.originY);
        TalkTest.next();
        assertNull(game.currentCommand);
    }
}

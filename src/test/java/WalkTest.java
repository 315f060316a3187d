/*
 * Walks the hero from (5, 7) and checks where he is stopped: by the elder on (5, 4) and by the
 * town wall at x = 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WalkTest extends GameDriver {
    @Test
    public void theHeroWalksAndIsStoppedByAPersonAndByAWall() {
        newGame();
        step(UP);
        // Key codes 50, 52 and 54 move the hero like UP, LEFT and RIGHT, as the y of 5 and the x
        // of 3 and 2 show.
        step(50);
        assertEquals(5, heroY());
        // the village elder stands on (5, 4)
        step(UP);
        assertEquals(5, heroY());
        assertEquals(0, canvas.game.player.direction);
        step(LEFT);
        step(52);
        step(LEFT);
        step(LEFT);
        assertEquals(1, heroX());
        // the wall of the town
        step(LEFT);
        assertEquals(1, heroX());
        step(54);
        assertEquals(2, heroX());
    }
}

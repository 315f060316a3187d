/*
 * Checks scene collision and path finding on the first town scene, with one new game shared by all
 * tests. Collision is probed in pixels: a 12 by 12 box placed at cell*16 plus 2 and 4, where any
 * nonzero result means blocked. Paths come back as arrays of cells, ordered from the goal back
 * toward the start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules the scene walks by, on the first scene: walls, water and people stop; paths go around them.
public class CollisionAndPathTest extends GameDriver {
    static GameScreen game;

    @BeforeClass
    public static void inTheTown() {
        game = newGame();
    }

    @Test
    public void wallsWaterPeopleAndTheMapEdgeStopAFreeCellDoesNot() {
        Actor child = (Actor) game.people.elementAt(3);
        // Cell (2, 2) is free; cells (0, 2) and (14, 7), and a box that reaches past the left
        // edge, are blocked.
        assertEquals(0, game.checkCollision(2 * 16 + 2, 2 * 16 + 4, 12, 12, child));
        assertNotEquals(0, game.checkCollision(0 + 2, 2 * 16 + 4, 12, 12, child));
        assertNotEquals(0, game.checkCollision(14 * 16 + 2, 7 * 16 + 4, 12, 12, child));
        assertNotEquals(0, game.checkCollision(-4, 20, 12, 12, child));
        // the village elder on (5, 4), for anyone but himself
        Actor elder = (Actor) game.people.elementAt(0);
        assertNotEquals(0, game.checkCollision(5 * 16 + 2, 4 * 16 + 4, 12, 12, child));
        assertEquals(0, game.checkCollision(5 * 16 + 2, 4 * 16 + 4, 12, 12, elder));
    }

    @Test
    public void aPathGoesStepByStepAroundTheWaterAndNoneLeadsIntoIt() {
        Actor child = (Actor) game.people.elementAt(3);
        int[][] path = new PathFinder(game, child).findPath(14, 11, 12, 7);
        assertEquals(12, path[0][0]);
        assertEquals(7, path[0][1]);
        int x = 14;
        int y = 11;
        // From the start at (14, 11), walking the array backward, each step moves exactly one cell
        // and lands on a free cell.
        for (int i = path.length - 1; i >= 0; i--) {
            assertEquals(1, Math.abs(path[i][0] - x) + Math.abs(path[i][1] - y));
            x = path[i][0];
            y = path[i][1];
            assertEquals(0, game.checkCollision(x * 16 + 2, y * 16 + 4, 12, 12, child));
        }
        // (14, 7) is a blocked cell, as the check above shows, so no path reaches it and null
        // comes back.
        assertNull(new PathFinder(game, child).findPath(14, 11, 14, 7));
    }

    @Test
    public void aLongPathIsAShortestOne() {
        Actor child = (Actor) game.people.elementAt(3);
        // ten cells up, around the water by two cells and back
        assertEquals(14, new PathFinder(game, child).findPath(14, 11, 14, 1).length);
    }
}

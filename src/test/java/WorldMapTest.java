/*
 * The tests run in name order on one new game and share the world map opened in test a. moveTo
 * steers the map's private cursor onto a point by reading cursorX, cursorY and selectedIndex
 * through reflection. Test b leaves the map open for c, which enters 雁荡山.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Travel by the world map, in the order a player goes: out of the town, to a closed place, then to an open one.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldMapTest extends GameDriver {
    @BeforeClass
    public static void inTheTown() {
        newGame();
    }

    static int selected() {
        return ((Integer) field(WorldMap.instance, "selectedIndex")).intValue();
    }

    // moves the map's cursor onto a point
    static void moveTo(int point) {
        // Each press goes one way: RIGHT while the cursor is left of the point's x, LEFT while it
        // is past x + 4, and otherwise DOWN or UP toward its y. After 100 presses without a
        // selection, the assert fails.
        MapPoint target = WorldMap.points[point];
        for (int i = 0; i < 100 && selected() != point; i++) {
            int x = ((Integer) field(WorldMap.instance, "cursorX")).intValue();
            int y = ((Integer) field(WorldMap.instance, "cursorY")).intValue();
            press(x < target.x ? RIGHT : x > target.x + 4 ? LEFT : y < target.y ? DOWN : UP);
        }
        assertEquals(point, selected());
    }

    @Test
    public void a_theTownExitOpensTheMapAndTheCursorMovesAmongThePoints() {
        toTheTownExit();
        assertEquals(72, GameScreen.state);
        assertNotNull(WorldMap.instance);
        assertEquals(0, selected());
        // Five UPs take the cursor off every point, and selectedIndex reads -1 then.
        press(UP, UP, UP, UP, UP);
        assertEquals(-1, selected());
        moveTo(1);
    }

    @Test
    public void b_aClosedPointCannotBeEntered() {
        moveTo(3);
        // FIRE on point 3 shows a popup, and the map stays open.
        press(FIRE);
        assertEquals("幽灵窟暂时不能进入！", GameScreen.popup.elementAt(0));
        press(FIRE);
        assertEquals(72, GameScreen.state);
    }

    @Test
    public void c_anOpenPointAsksAndLeadsIntoItsScene() {
        moveTo(1);
        press(FIRE);
        assertTrue(((String) GameScreen.popup.elementAt(0)).startsWith("是否前往 雁荡山"));
        press(LEFT_SOFT);
        waitState(GameScreen.SCENE);
        assertEquals("雁荡山", canvas.game.banner);
        // Entering point 1 loads scene 1 with the hero on (10, 1) and records 1 as the world
        // point.
        assertEquals(1, canvas.game.currentScene);
        assertEquals(10, heroX());
        assertEquals(1, heroY());
        assertEquals(1, canvas.game.worldPoint);
    }
}

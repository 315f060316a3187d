/*
 * Opens the world map from the scene's menu and leaves it with RIGHT_SOFT. This clears the map's
 * instance, and the scene's four people and the hero's place are unchanged, so walking goes on
 * from x = 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class WorldMapViewTest extends GameDriver {
    @Test
    public void theMenuShowsTheMapAndLeavingItReturnsToTheScene() {
        GameScreen game = newGame();
        step(RIGHT);
        // LEFT_SOFT opens the menu, and UP then FIRE choose the map entry.
        press(LEFT_SOFT, UP, FIRE);
        assertEquals(72, GameScreen.state);
        assertNotNull(WorldMap.instance);
        press(RIGHT_SOFT);
        assertEquals(GameScreen.SCENE, GameScreen.state);
        assertNull(WorldMap.instance);
        assertEquals(4, game.people.size());
        assertEquals(6, heroX());
        step(RIGHT);
        assertEquals(7, heroX());
    }
}

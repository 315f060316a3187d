/*
 * Starts a new game and checks what it holds at the start: the party is in the scene state with
 * the first town's banner, and there are three heroes. The hero stands on (5, 7), and the scene
 * has four people.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest extends GameDriver {
    @Test
    public void aNewGamePutsThePartyInTheFirstScene() {
        GameScreen game = newGame();
        assertEquals(GameScreen.SCENE, GameScreen.state);
        assertEquals("太平镇", game.banner);
        assertEquals(3, game.party.size());
        for (int kind = 0; kind < 3; kind++) {
            Fighter hero = (Fighter) game.party.elementAt(kind);
            assertEquals(kind, hero.kind);
            assertEquals(1, hero.level);
            // Each hero's kind equals its place in the party. A fresh hero's full hp is the first
            // base value of its kind's info entry.
            assertEquals(Fighter.infos[kind].baseAtt[0], hero.maxHp);
        }
        assertEquals(5, heroX());
        assertEquals(7, heroY());
        assertEquals(4, game.people.size());
    }
}

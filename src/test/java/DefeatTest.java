/*
 * With both heroes at 1 hp, rounds of attacking the chief go on until his blows end the game. At
 * GAME_OVER the battle is cleared, and FIRE then brings back the main menu, state 21.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DefeatTest extends BattleDriver {
    @Test
    public void aBeatenPartyEndsTheGameAndTheMainMenuComesBack() {
        GameScreen game = toTheChief();
        game.heroes[0].hp = 1;
        game.heroes[1].hp = 1;
        for (int i = 0; i < 10 && GameScreen.state != GameScreen.GAME_OVER; i++) {
            allAttack();
        }
        assertEquals(GameScreen.GAME_OVER, GameScreen.state);
        assertEquals(null, game.battle);
        press(FIRE);
        waitState(21);
        assertEquals(MenuScreen.getInstance(canvas), canvas.screen);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The first fight of a new game teaches the commands: its hints wait for the right key and command.
public class TeachingFightTest extends BattleDriver {
    @Test
    public void theFirstFightTeachesItsCommandsAndRefusesSellingUntilItIsOver() {
        GameScreen game = toTheMountain(true);
        untilRandomFight();
        frames(2);
        assertTrue(game.inFight);
        assertEquals("按5键为侠客打开指令轮", game.hintText);
        press(FIRE);
        assertEquals(1, game.currentCommand.type);
        assertEquals(false, game.ready);
        // 53 is MIDP's KEY_NUM5, the 5 key the hint names.
        press(53, RIGHT);
        assertEquals(4, game.currentCommand.type);
        frames(25);
        assertEquals(2, game.currentCommand.type);
        assertEquals("攻击", game.currentText);
        press(FIRE);
        assertEquals(2, game.currentCommand.type);
        assertEquals(16, GameScreen.state);
        press(LEFT, FIRE, FIRE);
        assertEquals(5, game.currentCommand.type);
        untilCommand();
        // the next hero's wheel ends the wait; then the bag refuses to sell during the teaching fight
        wheel(ITEMS);
        assertEquals(null, game.currentCommand);
        press(FIRE, FIRE, FIRE, DOWN, FIRE);
        assertEquals("战斗教学不可卖出", GameScreen.popup.elementAt(0));
        press(FIRE);
        // Backs out until the state is 16 again and ready is false. Six tries bound the loop, so a
        // stuck menu fails at flee() instead of hanging.
        for (int i = 0; i < 6 && (GameScreen.state != 16 || game.ready); i++) {
            press(RIGHT_SOFT);
        }
        flee();
        assertEquals(false, game.inFight);
        // The second fight is no teaching fight, so the same keys now reach the sale question.
        untilRandomFight();
        wheel(ITEMS);
        press(FIRE, FIRE, FIRE, DOWN, FIRE);
        assertTrue(((String) GameScreen.popup.elementAt(0)).startsWith("是否确定出售"));
    }
}

/*
 * Talks to the elder and refuses his question, then tries to talk to a passer-by who has nothing
 * to say. QuestionTest, WalkerTest and SaveLoadTest reuse said and next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TalkTest extends GameDriver {
    static String said() {
        // The cast holds only while the current command is a Dialog, so callers use it right after
        // a talk has started.
        return ((Dialog) canvas.game.currentCommand).text;
    }

    // the speech shown whole, then the next command
    static void next() {
        press(FIRE, FIRE);
    }

    @Test
    public void aPersonSaysHisLinesAndAnotherHasNothingToSay() {
        GameScreen game = newGame();
        step(UP);
        step(UP);
        step(UP);
        press(FIRE);
        // From (5, 7), the third UP is blocked by the elder on (5, 4), so FIRE talks to him. His
        // talk starts at line index 1.
        assertEquals(0, game.currentCommand.type);
        assertTrue(said().startsWith("少侠留步"));
        assertEquals(1, ((Dialog) game.currentCommand).index);
        next();
        assertTrue(said().startsWith("你若有心"));
        next();
        assertEquals(68, game.currentCommand.type);
        // RIGHT_SOFT on the question takes the refusing branch, which leaves progress at 0.
        // QuestionTest's LEFT_SOFT sets progress to 1.
        press(RIGHT_SOFT);
        assertTrue(said().startsWith("那就算了"));
        next();
        assertNull(game.currentCommand);
        assertEquals(0, GameScreen.progress);
        // the passer-by on (7, 10) has nothing to say
        step(DOWN);
        step(DOWN);
        step(DOWN);
        step(DOWN);
        step(RIGHT);
        step(RIGHT);
        step(DOWN);
        step(DOWN);
        assertEquals(7, heroX());
        assertEquals(9, heroY());
        press(FIRE);
        frames(3);
        assertNull(game.currentCommand);
        assertEquals(GameScreen.SCENE, GameScreen.state);
    }
}

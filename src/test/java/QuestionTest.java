/*
 * Talks to the village elder two steps north and answers his question with LEFT_SOFT. It then
 * checks the gift of two units of the first item, that progress becomes 1, and the elder's next
 * line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class QuestionTest extends GameDriver {
    @Test
    public void yesFollowsTheYesTalk() {
        GameScreen game = newGame();
        // The bag's vector is kept, so the same first cell can be compared after the gift: before
        // + 2.
        Vector herbs = GameScreen.bagItems(0);
        int before = ((WeaponTable) herbs.elementAt(0)).quantity;
        step(UP);
        step(UP);
        press(FIRE);
        TalkTest.next();
        TalkTest.next();
        assertEquals(68, game.currentCommand.type);
        press(LEFT_SOFT);
        assertTrue(TalkTest.said().startsWith("好，这些丹药"));
        TalkTest.next();
        frames(2);
        // the gift shows in a box
        assertEquals(before + 2, ((WeaponTable) herbs.elementAt(0)).quantity);
        press(FIRE);
        frames(2);
        assertNull(game.currentCommand);
        // The yes branch sets progress to 1. TalkTest's refusal leaves it at 0, and so the elder's
        // following talk changes.
        assertEquals(1, GameScreen.progress);
        press(FIRE);
        assertTrue(TalkTest.said().startsWith("山贼凶悍"));
    }
}

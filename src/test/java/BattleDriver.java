import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Drives battles the way a player does: the hero whose turn it is, his command wheel, targets and skills.
public abstract class BattleDriver extends GameDriver {
    /**
     * Positions of the entries on a hero's command wheel, as compared with commandIndex.
     */
    static final int ATTACK = 0, ITEMS = 1, SHOP = 2, COMBO = 3, FLEE = 4, SKILL = 5;

    // on 雁荡山 the path leads to the bandit chief, who blocks it: the fixed fight, until its first command
    static GameScreen toTheChief() {
        GameScreen game = toTheMountain();
        step(DOWN);
        step(DOWN);
        // Type 0 is the chief's command, which waits until the hero acts.
        assertEquals(0, game.currentCommand.type);
        press(FIRE, FIRE);
        untilCommand();
        return game;
    }

    // walking to and fro on 雁荡山 (off the chief's path) until the monsters come out
    static void untilRandomFight() {
        for (int i = 0; i < 200 && GameScreen.state == GameScreen.SCENE; i++) {
            // Alternating steps keep the hero near his spot. The 200-step cap ends a search that
            // finds no fight.
            step(i % 2 == 0 ? LEFT : RIGHT);
        }
        untilCommand();
        assertEquals(false, canvas.game.fixedBattle);
    }

    // the heroes may be given their commands
    static void untilCommand() {
        waitFor(new Object() {
            // Describes the battle's state for the message shown when the wait fails.
            public String toString() {
                GameScreen g = canvas.game;
                if (g.battle == null) {
                    return "the command phase";
                }
                StringBuffer b = new StringBuffer("the command phase: turn " + g.turn + " ready " + g.ready + " stages " + g.actionQueue.size()
                        + " result " + g.battleResult);
                Fighter[] all = {g.activeHero, g.activeEnemy, g.heroes[0], g.heroes[1], g.enemySlots[0]};
                for (int i = 0; i < all.length; i++) {
                    b.append(all[i] == null ? " -" : " " + all[i].kind + ":" + all[i].state + (all[i].alive ? "" : "x"));
                }
                return b.toString();
            }
        }, new Check() {
            public boolean done() {
                GameScreen game = canvas.game;
                // Done when the heroes may command (state 16, turn 1, not ready, no popup). It is
                // also done when there is no battle and the state is none of 16, 8 or 139.
                return GameScreen.state == 16 && game.turn == 1 && !game.ready && GameScreen.popup == null || GameScreen.state != 16
                        && GameScreen.state != 8 && GameScreen.state != 139 && game.battle == null;
            }
        });
    }

    // the wheel of the hero whose turn it is, on an entry
    static void wheel(int entry) {
        press(FIRE);
        assertTrue(canvas.game.ready);
        for (int i = 0; i < 6 && canvas.game.commandIndex != entry; i++) {
            press(RIGHT);
        }
        assertEquals(entry, canvas.game.commandIndex);
    }

    // a flight, with the chance that decides it fixed so that it works
    static void flee() {
        wheel(FLEE);
        press(FIRE);
        // Chance is fixed only around the confirming press, then restored so that later draws
        // vary.
        GameScreen.random = always(0);
        press(LEFT_SOFT);
        GameScreen.random = new java.util.Random();
        assertEquals("逃跑成功", GameScreen.popup.elementAt(0));
        press(FIRE);
    }

    // a chance that always draws the same number
    static java.util.Random always(final int number) {
        return new java.util.Random() {
            // Only the no-argument nextInt is fixed; draws made through the other Random methods
            // stay random.
            public int nextInt() {
                return number;
            }
        };
    }

    static int enemiesOnTheField() {
        int count = 0;
        for (int i = 0; i < canvas.game.enemySlots.length; i++) {
            if (canvas.game.enemySlots[i] != null) {
                count++;
            }
        }
        return count;
    }

    static Fighter hero(int kind) {
        for (int i = 0; i < canvas.game.party.size(); i++) {
            Fighter f = (Fighter) canvas.game.party.elementAt(i);
            if (f.kind == kind) {
                return f;
            }
        }
        return null;
    }

    // the turn goes to the hero on that row
    static void selectRow(int row) {
        // At most three presses, so a row that is never reached fails the assertion.
        for (int i = 0; i < 3 && canvas.game.subTurn != row; i++) {
            press(DOWN);
        }
        assertEquals(row, canvas.game.subTurn);
    }

    // every living hero on the field attacks the first living enemy; then the round plays out
    static void allAttack() {
        GameScreen game = canvas.game;
        // Each attack passes the turn to the next hero. This ends when subTurn drops below zero.
        while (GameScreen.state == 16 && game.turn == 1 && game.subTurn >= 0) {
            wheel(ATTACK);
            press(FIRE, FIRE);
        }
        untilCommand();
    }
}

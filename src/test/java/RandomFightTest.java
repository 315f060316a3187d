/*
 * The tests run in name order on one game already on the mountain, and each one ends back in the
 * scene for the next. They cover a random fight's monsters, fleeing, a skill that hits all enemies
 * under a fixed random source, and walking with no fights while the bought effect is on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The monsters of 雁荡山, met while walking.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RandomFightTest extends BattleDriver {
    static GameScreen game;

    @BeforeClass
    public static void onTheMountain() {
        game = toTheMountain();
    }

    @Test
    public void a_walkingBringsARandomFightOfTheScenesMonsters() {
        untilRandomFight();
        assertEquals(16, GameScreen.state);
        // Empty enemy slots are null, and every filled slot holds a monster of kind 3, 4 or 5.
        for (int i = 0; i < game.enemySlots.length; i++) {
            Fighter monster = game.enemySlots[i];
            assertTrue(monster == null || monster.kind >= 3 && monster.kind <= 5);
        }
        // Every enemy of the fight is either on the field or waiting, so the two counts together
        // equal enemies.size().
        assertEquals(game.enemies.size(), enemiesOnTheField() + game.waitingEnemies.size());
    }

    @Test
    public void b_fleeingEndsTheFightWithNothingWon() {
        // Silver is taken before fleeing to show that fleeing adds nothing.
        long silver = GameScreen.silverHeld;
        flee();
        assertEquals(GameScreen.SCENE, GameScreen.state);
        assertEquals(null, game.battle);
        assertEquals(silver, GameScreen.silverHeld);
    }

    @Test
    public void c_aSkillOnAllEnemies() {
        // the inn's care after the fights before; the chance is fixed so that three monsters come out
        game.resetCreatureStats();
        GameScreen.random = always(2);
        untilRandomFight();
        // A new Random is put back right after the fight starts, so later fights are not fixed.
        GameScreen.random = new java.util.Random();
        assertEquals(3, enemiesOnTheField());
        assertEquals(2, game.heroes[2].kind);
        // Each slot's hp is recorded so that, after the skill, every monster can be seen to have
        // been hurt or killed.
        int[] hp = new int[3];
        for (int i = 0; i < 3; i++) {
            hp[i] = game.enemySlots[i].hp;
        }
        selectRow(2);
        wheel(SKILL);
        press(FIRE);
        assertEquals(19, GameScreen.state);
        press(FIRE);
        assertEquals(40, hero(2).energy);
        untilCommand();
        for (int i = 0; i < 3; i++) {
            // A monster counts as hit if its hp fell below the recorded value or it is no longer
            // alive.
            assertTrue(game.enemySlots[i].hp < hp[i] || !game.enemySlots[i].alive);
        }
        flee();
        assertEquals(GameScreen.SCENE, GameScreen.state);
    }

    @Test
    public void d_noFightWhileTheBoughtLightFootIsInUse() {
        // bought through the paid shop (see the payment tests)
        GameScreen.paused2 = true;
        // Key 51 switches the bought effect on. Forty steps back and forth then stay in the scene,
        // and a second press of 51 lets a fight come again.
        press(51);
        for (int i = 0; i < 40; i++) {
            step(i % 2 == 0 ? LEFT : RIGHT);
            assertEquals(GameScreen.SCENE, GameScreen.state);
        }
        press(51);
        untilRandomFight();
        assertEquals(16, GameScreen.state);
    }
}

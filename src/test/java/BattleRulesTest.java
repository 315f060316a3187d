/*
 * Checks damage, poison and level-up rules on the live chief fight, which one @BeforeClass sets up
 * and every test shares through the static game. Damage is checked by calling the battle's private
 * calcAttackDamage by reflection. Poison is checked by letting whole rounds pass with refused
 * flights. Levelling is checked on a fresh fighter outside the fight.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules the fights rest on, taken from the battle the game itself runs against the bandit chief.
public class BattleRulesTest extends BattleDriver {
    static GameScreen game;

    @BeforeClass
    public static void meetTheChief() {
        game = toTheChief();
    }

    /**
     * Calls BattleScreen's private damage routine on the running battle, with 100 as its fifth
     * argument. It returns the routine's int array: the tests read element 1 as the damage and
     * expect element 0 to be 0 only for a critical hit.
     */
    static int[] attack(int power, int dodge, int crit, int defense, int side, Fighter target) throws Exception {
        Method calc = BattleScreen.class.getDeclaredMethod("calcAttackDamage", int.class, int.class, int.class, int.class, int.class, int.class,
                Fighter.class);
        calc.setAccessible(true);
        return (int[]) calc.invoke(game.battle, power, dodge, crit, defense, 100, side, target);
    }

    @Test
    public void damageCriticalHitsAndDodges() throws Exception {
        Fighter target = new Fighter(game, 3);
        // Power 100 against defense 30 gives 70 with crit 0. With crit 500 the hit becomes
        // critical and doubles to 140.
        int[] plain = attack(100, -1, 0, 30, -1, target);
        assertEquals(1, plain[0]);
        assertEquals(70, plain[1]);
        int[] critical = attack(100, -1, 500, 30, -1, target);
        assertEquals(0, critical[0]);
        assertEquals(140, critical[1]);
        for (int i = 0; i < 20; i++) {
            // With side 1 the same crit of 500 gives no critical: damage stays within 60..80
            // around the plain 70. Power 20 against defense 30 still does between 1 and 29.
            int[] enemy = attack(100, -1, 500, 30, 1, target);
            assertEquals(1, enemy[0]);
            assertTrue(enemy[1] >= 60 && enemy[1] <= 80);
            int[] weak = attack(20, -1, 0, 30, -1, target);
            assertTrue(weak[1] >= 1 && weak[1] <= 29);
        }
        // A dodge of 500 makes the hit miss: no damage, and the target's flash timer is set to 10.
        int[] dodged = attack(100, 500, 0, 30, 1, target);
        assertEquals(0, dodged[1]);
        assertEquals(10, target.flashTimer);
    }

    @Test
    public void aPoisonHurtsAtTheEndOfEachRoundUntilItsTurnsRunOut() {
        Fighter chief = game.enemySlots[0];
        EffectIconDrawer poison = new EffectIconDrawer();
        poison.effectId = 5;
        poison.turnsLeft = 3;
        poison.durationValue = 10;
        chief.effectList.addElement(poison);
        for (int round = 0; round < 3; round++) {
            int hp = chief.hp;
            // fleeing a fixed fight is refused and lets the round pass
            wheel(FLEE);
            press(FIRE, LEFT_SOFT, FIRE);
            untilCommand();
            // Only the first two rounds cost hp*10/100, rounded down; 400 hp, for example, drops
            // by 40. After the third round the effect is gone from the list.
            assertEquals(round < 2 ? hp - hp * 10 / 100 : hp, chief.hp);
        }
        assertFalse(chief.effectList.contains(poison));
    }

    @Test
    public void aLevelAddsTheGrowthOfTheData() {
        Fighter ding = new Fighter(game, 2);
        // Starting from level 1, one levelUp gives level 2 and adds row 2 of levelGrowth, the row
        // for this fighter's kind 2: column 0 to maxHp and column 2 to attack.
        Fighter.setLevel(ding, 1, false);
        int hp = ding.maxHp;
        int attack = ding.attack;
        Fighter.levelUp(ding);
        assertEquals(2, ding.level);
        assertEquals(hp + GameScreen.levelGrowth[2][0], ding.maxHp);
        assertEquals(attack + GameScreen.levelGrowth[2][2], ding.attack);
        assertEquals(GameScreen.expForLevel(2), ding.expStep);
    }
}

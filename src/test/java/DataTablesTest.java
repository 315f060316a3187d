/*
 * Spot-checks one or more values from each table the game loads at start, such as item groups,
 * skills, fighters, chapters, maps and world points, so a wrong file or loader shows up as a wrong
 * value. The second test checks what an item or fighter gets when an optional field is absent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The tables the game loads at start from the files it ships.
public class DataTablesTest extends GameDriver {
    @Test
    public void everyTableIsFilledFromItsFile() {
        assertEquals("/npc/p0.ani", GameScreen.mapManSprites[0].src);
        assertEquals("村长", GameScreen.characters[1].name);
        assertEquals("/head/h1.png", GameScreen.characters[1].headPath);
        assertEquals(2, GameScreen.characters[2].mapManId);
        assertEquals("山贼之患", SkillTable2.tasks[1].name);
        assertEquals(1, SkillTable2.tasks[1].level);
        assertEquals(5, WeaponTable.groups.length);
        assertEquals("杂项", WeaponTable.groups[4].name);
        assertEquals("小还丹", WeaponTable.groups[0].getItem(0).name);
        assertEquals(50, WeaponTable.groups[0].getItem(0).price);
        assertEquals(15, WeaponTable.groups[1].getItem(100).statBonuses[2]);
        assertEquals(1, WeaponTable.groups[1].getItem(100).maxEnhance);
        assertEquals(3, GameScreen.itemTable.length);
        assertEquals("剑意", GameScreen.itemTable[0][2].name);
        assertEquals(2, GameScreen.itemTable[0][2].type);
        assertEquals(2, GameScreen.itemTable[0][2].addPerLevel);
        assertEquals("小有名气", GameScreen.chapters[1].name);
        assertEquals(500, GameScreen.chapters[1].addMoney);
        assertEquals("山贼头目", Fighter.infos[6].name);
        assertEquals(400, Fighter.infos[6].baseAtt[0]);
        // Fighter 4 has a drop table whose first entry starts with 400; fighter 0 has none, as the
        // second test checks.
        assertEquals(400, Fighter.infos[4].drops[0][0]);
        // One row per fighter kind, as the level tests index it, and column 0 is the hp growth: 30
        // for kind 0.
        assertEquals(4, GameScreen.levelGrowth.length);
        assertEquals(30, GameScreen.levelGrowth[0][0]);
        assertEquals("/fighter/f3.ani", ImageTable.findEntry(3).path);
        assertEquals("tile0", TileMap.mapNames[0]);
        assertEquals(1, TileMap.tileData[0][1]);
        assertEquals(3, GameScreen.tipTexts.length);
        assertEquals("http://localhost/games/xiake", MenuScreen.urls[0]);
        assertEquals("破天剑", SkillEffect.findSkill(0).name);
        assertEquals(30, SkillEffect.findSkill(0).magicCost);
        assertEquals(3, SkillEffect.findSkill(7).duration);
        assertEquals(10, SkillEffect.findSkill(7).percent);
        assertEquals(80, SkillEffect.findSkill(7).chance);
        assertEquals(4, WorldMap.points.length);
        assertEquals("雁荡山", WorldMap.points[1].name);
        assertEquals(1, WorldMap.points[1].sceneId);
    }

    @Test
    public void optionalItemFieldsMayBeAbsent() {
        ItemEntry herb = WeaponTable.groups[0].getItem(0);
        ItemEntry sword = WeaponTable.groups[1].getItem(100);
        ItemEntry token = WeaponTable.groups[4].getItem(401);
        // Where a field is absent, kind reads as -1, pointPrice as 0 and a fighter's drops as
        // null. The sword's kind 0 and item 2's price of 200 show the values when they are
        // present.
        assertEquals(-1, herb.kind);
        assertEquals(0, sword.kind);
        assertTrue(herb.sellable);
        assertFalse(token.sellable);
        assertEquals(0, herb.pointPrice);
        assertEquals(200, WeaponTable.groups[0].getItem(2).pointPrice);
        assertNull(Fighter.infos[0].drops);
    }
}

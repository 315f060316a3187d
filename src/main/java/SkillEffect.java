/*
 * Provides skill stat lookups scaled by level and plays one skill's animation. The static getters
 * read SkillData through SkillTable, which finds records with findSkill, and some add per-level
 * increments. An instance holds the screen, a menu tree whose children carry icon animations, the
 * DrawItem array and a status. draw paints items only while status is 1, and reset clears the
 * icons and drops the tree.
 */
import javax.microedition.lcdui.Graphics;

public final class SkillEffect
{
    static int getRangeType(int skillId, GameScreen gameScreen)
    {
        return SkillTable.getRangeType(skillId);
    }
    
    /**
     * Adds levelStep once for each level above 1, but only when the step is positive. For example,
     * chance 20 with step 5 at level 3 gives 20 + 5*2 = 30. Level 1 or lower returns the base
     * value.
     */
    static int getChance(int skillId, GameScreen gameScreen, int level)
    {
        int value = SkillTable.getChance(skillId);
        
        if (level > 1)
        {
            int step = SkillTable.getLevelStep(skillId);
            if (step > 0)
            {
                value += step * (level - 1);
            }
        }
        
        return value;
    }
    
    static String getDescription(int skillId, GameScreen gameScreen)
    {
        SkillTable table = new SkillTable(gameScreen);
        return table.describe(skillId);
    }
    
    static String getSummary(int skillId, GameScreen gameScreen)
    {
        return SkillTable.getSkillSummary(skillId);
    }
    GameScreen game = null;
    int skillId;
    int frameCount = 0;
    int nodeIndex = 0;
    MenuNode root;
    DrawItem[] items = null;
    int direction;
    int status;
    Fighter[] targets = null;
    
    public SkillEffect(GameScreen gameScreen, int skillId)
    {
        this.game = gameScreen;
        this.skillId = skillId;
    }
    
    static int getForceCost(int skillId, GameScreen gameScreen)
    {
        return SkillTable.getMagicCost(skillId);
    }
    
    static int getCategory(int skillId, GameScreen gameScreen)
    {
        return SkillTable.getCategory(skillId);
    }
    
    final void draw(Graphics g)
    {
        if (status != 1)
        {
            return;
        }
        
        for (int i = 0; i < items.length; i++)
        {
            // Skips empty slots, finished items and items whose delay is still above zero.
            if ((items[i] != null) && (!items[i].finished) && (items[i].delay <= 0))
            {
                DrawItem item = items[i];
                // Every visible item uses the icon of the child selected by nodeIndex, drawn at
                // the item's own position and animFrame.
                Animation.paint(root.children[nodeIndex].icon, g, item.x, item.y, 0, item.animFrame, GameUtil.isMinusOne(direction));
            }
        }
    }
    
    /**
     * Scans SkillTable.skills in order and returns the first record whose id matches, or null when
     * none does.
     */
    static SkillData findSkill(int skillId)
    {
        for (int i = 0; i < SkillTable.skills.length; i++)
        {
            if (SkillTable.skills[i].id == skillId)
            {
                return SkillTable.skills[i];
            }
        }
        return null;
    }
    
    /**
     * Clears the icon animation of each child, then drops the items and the tree. root must be set
     * again before the next draw or reset.
     */
    final void reset()
    {
        items = null;
        for (int i = 0, len = root.children.length; i < len; i++)
        {
            if ((root.children[i] != null) && (root.children[i].icon != null))
            {
                Animation.clear(root.children[i].icon);
            }
        }
        root = null;
        nodeIndex = 0;
    }
    
    /**
     * Unlike the other scaled getters, this adds percentStep without checking its sign, so a
     * negative step lowers the value at higher levels.
     */
    static int getPercent(int skillId, GameScreen gameScreen, int level)
    {
        int value = SkillTable.getPercent(skillId);
        int increment = SkillTable.getPercentStep(skillId);
        
        if (level > 1)
        {
            value += (level - 1) * increment;
        }
        
        return value;
    }
    
    /**
     * Uses the same levelStep as getChance and getDuration. For example, hit 100 with step 10 at
     * level 4 gives 100 + 10*3 = 130.
     */
    static int getHitValue(int skillId, GameScreen gameScreen, int level)
    {
        int hit = SkillTable.getHit(skillId);
        
        if (level > 1)
        {
            int delta = SkillTable.getLevelStep(skillId);
            if (delta > 0)
            {
                hit += delta * (level - 1);
            }
        }
        
        return hit;
    }
    
    static int getDuration(int skillId, GameScreen gameScreen, int level)
    {
        int duration = SkillTable.getSkillDuration(skillId);
        
        if (level > 1)
        {
            int increment = SkillTable.getLevelStep(skillId);
            if (increment > 0)
            {
                duration += increment * (level - 1);
            }
        }
        
        return duration;
    }
}

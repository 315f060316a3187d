import javax.microedition.lcdui.Graphics;

public final class SkillEffect
{
    static int getLevelLimit(int skillId, GameScreen gameScreen)
    {
        SkillTable table = new SkillTable(gameScreen);
        int maxLevel = SkillTable.getMaxLevel(skillId);
        return maxLevel;
    }
    
    static int getScaledValue(int skillId, GameScreen gameScreen, int level)
    {
        SkillTable table = new SkillTable(gameScreen);
        int value = SkillTable.getDamage(skillId);
        
        if (level > 1)
        {
            int scale = SkillTable.getTarget(skillId);
            if (scale > 0)
            {
                value += scale * (level - 1);
            }
        }
        
        return value;
    }
    
    static String getDescription(int skillId, GameScreen gameScreen)
    {
        SkillTable table = new SkillTable(gameScreen);
        String description = table.describe(skillId);
        return description;
    }
    
    static String getSkillName(int skillId, GameScreen gameScreen)
    {
        SkillTable table = new SkillTable(gameScreen);
        String name = SkillTable.getSkillSummary(skillId);
        return name;
    }
    GameScreen game = null;
    int skillId;
    int frameCount = 0;
    int selectedIndex = 0;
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
        SkillTable table = new SkillTable(gameScreen);
        int range = SkillTable.getCooldown(skillId);
        return range;
    }
    
    static int getCostValue(int skillId, GameScreen gameScreen)
    {
        SkillTable table = new SkillTable(gameScreen);
        int cost = SkillTable.getPower(skillId);
        return cost;
    }
    
    final void draw(Graphics g)
    {
        if (status != 1)
        {
            return;
        }
        
        for (int i = 0; i < items.length; i++)
        {
            if ((items[i] != null) && (!items[i].finished) && (items[i].life <= 0))
            {
                DrawItem item = items[i];
                Animation.paint(root.children[selectedIndex].icon, g, item.x, item.y, 0, item.layer, GameUtil.isMinusOne(direction));
            }
        }
    }
    
    static SkillData findSkill(int skillId)
    {
        for (int i = 0; i < SkillTable.skills.length; i++)
        {
            if (SkillTable.skills[i].type == skillId)
            {
                return SkillTable.skills[i];
            }
        }
        return null;
    }
    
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
        selectedIndex = 0;
    }
    
    static int getRangeValue(int skillId, GameScreen skillTable, int factor)
    {
        SkillTable table = new SkillTable(skillTable);
        int value = SkillTable.getCost(skillId);
        int increment = SkillTable.getRate(skillId);
        
        if (factor > 1)
        {
            value += (factor - 1) * increment;
        }
        
        return value;
    }
    
    static int getHitValue(int skillId, GameScreen gameScreen, int level)
    {
        SkillTable table = new SkillTable(gameScreen);
        int hit = SkillTable.getRange(skillId);
        
        if (level > 1)
        {
            int delta = SkillTable.getTarget(skillId);
            if (delta > 0)
            {
                hit += delta * (level - 1);
            }
        }
        
        return hit;
    }
    
    static int getDuration(int skillId, GameScreen gameScreen, int level)
    {
        SkillTable table = new SkillTable(gameScreen);
        int duration = SkillTable.getSkillDuration(skillId);
        
        if (level > 1)
        {
            int increment = SkillTable.getTarget(skillId);
            if (increment > 0)
            {
                duration += increment * (level - 1);
            }
        }
        
        return duration;
    }
}

/**
 * Reads single fields of a SkillData record by skill id; each getter calls SkillEffect.findSkill
 * over the shared static skills array. It also builds a short cost line for a skill. The array
 * must be filled before any call. The constructor takes a screen but stores nothing.
 */
public final class SkillTable
{
    
    public SkillTable(GameScreen gameScreen)
    {
        
    }
    
    static int getCategory(int skillId)
    {
        SkillData skill = SkillEffect.findSkill(skillId);
        return skill.category;
    }
    
    static int getMagicCost(int skillId)
    {
        SkillData skill = SkillEffect.findSkill(skillId);
        return skill.magicCost;
    }
    
    static int getRageCost(int skillId)
    {
        SkillData skill = SkillEffect.findSkill(skillId);
        return skill.magicCost;
    }
    
    static int getLevelStep(int skillId)
    {
        SkillData skill = SkillEffect.findSkill(skillId);
        return skill.levelStep;
    }
    
    static int getPercentStep(int skillId)
    {
        SkillData skill = SkillEffect.findSkill(skillId);
        return skill.percentStep;
    }
    
    static int getPercent(int skillId)
    {
        SkillData skill = SkillEffect.findSkill(skillId);
        return skill.percent;
    }
    
    static int getChance(int skillId)
    {
        SkillData skill = SkillEffect.findSkill(skillId);
        return skill.chance;
    }
    
    static int getHit(int skillId)
    {
        SkillData skill = SkillEffect.findSkill(skillId);
        return skill.hit;
    }
    
    static int getSkillDuration(int skillId)
    {
        SkillData skill = SkillEffect.findSkill(skillId);
        return skill.duration;
    }
    
    static String getEffectName(int skillId)
    {
        SkillData skill = SkillEffect.findSkill(skillId);
        return skill.effect;
    }
    
    /**
     * The only getter here that checks for an unknown id, returning 0 instead of reading a record
     * that isn't there.
     */
    static int getRangeType(int skillId)
    {
        SkillData skill = SkillEffect.findSkill(skillId);
        if (skill == null)
        {
            return 0;
        }
        else
        {
            return skill.rangeType;
        }
    }
    static SkillData[] skills = null;
    
    /**
     * Builds the name, then "&", a cost label, the cost and "/". For example, a skill named A with
     * cost 20, outside combo mode and with an id outside 12 to 17, gives A&消耗内力#20/.
     */
    final String describe(int skillId)
    {
        SkillData skill = SkillEffect.findSkill(skillId);
        String result = skill.name;
        result = result + "&";
        
        int cost = getMagicCost(skillId);
        String costLabel;
        // The second label is used while BattleScreen.comboActive is set, or for skill ids 12 to
        // 17. All other cases get the first label.
        if (!BattleScreen.comboActive && skillId != 12 && skillId != 13 && skillId != 14 && skillId != 15 && skillId != 16 && skillId != 17)
        {
            costLabel = "消耗内力#";
        }
        else
        {
            costLabel = "消耗怒气#";
        }
        result = result + costLabel + cost + "/";
        
        return result;
    }
    
    static String getSkillSummary(int skillId)
    {
        SkillData skill = SkillEffect.findSkill(skillId);
        return skill.summary;
    }
}

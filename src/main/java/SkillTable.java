public final class SkillTable
{
    
    public SkillTable(GameScreen gameScreen)
    {
        
    }
    
    static int getPower(int skillId)
    {
        SkillData skill = SkillEffect.findSkill(skillId);
        return skill.power;
    }
    
    static int getCooldown(int skillId)
    {
        SkillData skill = SkillEffect.findSkill(skillId);
        return skill.cooldown;
    }
    
    static int getSecondaryValue(int skillId)
    {
        SkillData skill = SkillEffect.findSkill(skillId);
        return skill.cooldown;
    }
    
    static int getTarget(int skillId)
    {
        SkillData skill = SkillEffect.findSkill(skillId);
        return skill.target;
    }
    
    static int getRate(int skillId)
    {
        SkillData skill = SkillEffect.findSkill(skillId);
        return skill.energyCost;
    }
    
    static int getCost(int skillId)
    {
        SkillData skill = SkillEffect.findSkill(skillId);
        return skill.cost;
    }
    
    static int getDamage(int skillId)
    {
        SkillData skill = SkillEffect.findSkill(skillId);
        return skill.rate;
    }
    
    static int getRange(int skillId)
    {
        SkillData skill = SkillEffect.findSkill(skillId);
        return skill.range;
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
    
    static int getMaxLevel(int skillId)
    {
        SkillData skill = SkillEffect.findSkill(skillId);
        if (skill == null)
        {
            return 0;
        }
        else
        {
            return skill.maxLevel;
        }
    }
    static SkillData[] skills = null;
    
    final String describe(int skillId)
    {
        SkillData skill = SkillEffect.findSkill(skillId);
        String result = skill.name;
        result = result + "&";
        
        int cooldown = getCooldown(skillId);
        String costLabel;
        if (!BattleScreen.comboActive && skillId != 12 && skillId != 13 && skillId != 14 && skillId != 15 && skillId != 16 && skillId != 17)
        {
            costLabel = "消耗内力#";
        }
        else
        {
            costLabel = "消耗怒气#";
        }
        result = result + costLabel + cooldown + "/";
        
        EffectIconDrawer label;
        label = new EffectIconDrawer();
        label.costValue = skill.cost;
        label.durationValue = skill.duration;
        label.powerValue = skill.power;
        int powerValue = skill.rate;
        label.rangeValue = skill.range;
        
        return result;
    }
    
    static String getSkillSummary(int skillId)
    {
        SkillData skill = SkillEffect.findSkill(skillId);
        String summary = skill.summary;
        return summary;
    }
}

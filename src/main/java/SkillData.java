public final class SkillData
{
    byte type;
    short range;
    String name;
    String summary;
    String effect;
    byte maxLevel;
    byte power;
    short cooldown;
    short duration;
    byte energyCost;
    byte target;
    byte cost;
    byte rate;
}

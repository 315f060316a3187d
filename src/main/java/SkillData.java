/**
 * Static record of one skill: id, text, range, category, cost, duration and per-level scaling
 * steps.
 */
public final class SkillData
{
    byte id;
    short hit;
    String name;
    String summary;
    String effect;
    byte rangeType;
    byte category;
    short magicCost;
    short duration;
    byte percentStep;
    byte levelStep;
    byte percent;
    byte chance;
}

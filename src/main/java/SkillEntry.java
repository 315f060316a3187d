/**
 * Plain record of one skill: its byte id, its name (empty by default) and its level.
 */
public final class SkillEntry {
    byte id;
    String name = "";
    int level;
}

public final class StageData {
    int startX;
    int startY;
    int damage;
    int[] counts;
    EffectIconDrawer[] effects;
    int skillLevel;
    int skillId;
    Fighter head;
    Fighter swapIn;
    Fighter[] targets;
    boolean dirty = false;
    boolean locked = false;
}

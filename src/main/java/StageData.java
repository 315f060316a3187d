/**
 * Groups one step's values: source, swap-in and target fighters, damage, skill values and flags.
 */
public final class StageData {
    int action;
    int side;
    int damage;
    int[] amounts;
    EffectIconDrawer[] effects;
    int skillLevel;
    int skillId;
    Fighter source;
    Fighter swapIn;
    Fighter[] targets;
    boolean dirty = false;
    boolean critical = false;
}

public final class StageData {
    int startX;
    int startY;
    int radius;
    int[] path;
    EffectIconDrawer[] elements;
    int level;
    int stamina;
    Fighter head;
    Fighter tail;
    Fighter[] slots;
    boolean dirty = false;
    boolean locked = false;
}

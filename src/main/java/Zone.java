/**
 * Stores a zone's position, radius, item tables, tile id, frame list and id as passed. The screen
 * and type arguments are not kept.
 */
public final class Zone {
    int id;
    int x;
    int y;
    int radius;
    WeaponTable[] items;
    int tileId = -1;
    int[] frames;
    Zone(GameScreen screen, int x, int y, int radius, WeaponTable[] items, int[] frames, int type, int tileId, int id) {
        this.x = x;
        this.y = y;
        this.radius = radius;
        this.items = items;
        this.tileId = tileId;
        this.frames = frames;
        this.id = id;
    }
}

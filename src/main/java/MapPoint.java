/**
 * A world-map location: map and label positions, name, and the scene, facing and target used when
 * travelling there.
 */
public final class MapPoint {
    short x;
    short y;
    String name;
    byte sceneId;
    byte direction;
    short targetX;
    short targetY;
    short labelX, labelY;
}

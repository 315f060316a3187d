// A tile of a map: which tileset it cuts from, where and how large, and its mirroring.
public final class Frame2 {
    short id;
    short tilesetId;
    short srcX;
    short srcY;
    short width;
    short height;
    short flipX;
    short flipY;
}

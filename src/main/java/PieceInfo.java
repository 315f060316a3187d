// One tile placed on a map layer: the tile and its cell.
public final class PieceInfo {
    short tile;
    short x;
    short y;
}

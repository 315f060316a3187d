public final class SpriteInfo
{
    String name;
    byte type;
    byte flags;
    int[] indices = null;
    int[][] matrix = null;
}

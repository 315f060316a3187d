public final class SpriteInfo
{
    String name;
    byte type;
    byte flags;
    int[] baseAtt = null;
    int[][] matrix = null;
}

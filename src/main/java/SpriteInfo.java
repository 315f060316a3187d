/**
 * imageId is matched against ImageEntry.id in ImageTable.getCachedImage.
 */
public final class SpriteInfo
{
    String name;
    byte imageId;
    byte flags;
    int[] baseAtt = null;
    int[][] drops = null;
}

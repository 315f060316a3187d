/**
 * Links a byte id and a path to an image animation and a sprite animation.
 */
public final class ImageEntry
{
    byte id;
    String path;
    Animation image;
    Animation sprite;
}

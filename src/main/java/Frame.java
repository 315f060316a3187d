/**
 * Holds a pixel buffer with its width, height and length.
 */
public final class Frame
{
    int width;
    int height;
    int[] pixels;
    int length;
}

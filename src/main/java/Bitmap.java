import javax.microedition.lcdui.Image;

// A tileset of a map: its id, its image path, and the image once loaded.
public final class Bitmap {
    short id;
    String path;
    Image image;
}

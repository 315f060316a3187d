public final class TextEntry
{
    String name = "";
    String text = "";
    short width;
    short height;
}

/**
 * name and headPath start as empty strings rather than null.
 */
public final class TextEntry
{
    String name = "";
    String headPath = "";
    short id;
    short mapManId;
}

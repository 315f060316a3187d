/**
 * Plain record of an item's base value, text, type and level fields.
 */
public final class ItemInfo
{
    int base = 0;
    String name = "";
    String intro = "";
    byte level = 0;
    int maxLev;
    byte type;
    byte levUpAddSecond = -1;
    byte addPerLevel = 0;
}

public final class ItemInfo
{
    int base = 0;
    String name = "";
    String intro = "";
    byte d = 0;
    int maxLev;
    byte type;
    byte levUpAddSecond = -1;
    byte flag = 0;
}

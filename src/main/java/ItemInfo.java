public final class ItemInfo
{
    int id = 0;
    String name = "";
    String description = "";
    byte kind = 0;
    int value;
    byte type;
    byte level = -1;
    byte flag = 0;
}

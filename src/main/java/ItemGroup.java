import javax.microedition.lcdui.Image;

// A group of items (herbs, weapons, armour, gems, task items...): what may be done with its items.
public final class ItemGroup {
    byte id;
    String name;
    // equipment whose stats show
    boolean visible;
    // can be used from the bag
    boolean usable;
    // weapons and armour that gems forge into
    boolean equipable;
    // shown in the shop's buy list
    boolean shopShown;
    ItemEntry[] items;
    Image image;

    // the entry of an item index (group * WeaponTable.groupSize + position)
    final ItemEntry getItem(int index) {
        // Only the position within the group picks the entry, because the group part of the index
        // is dropped by the remainder.
        return items[index % WeaponTable.groupSize];
    }
}

// A scene entry the hero keeps with him across saves: the action it stands for.
public final class EquipmentEntry {
    int actionId;
}

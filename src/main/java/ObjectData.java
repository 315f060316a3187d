/**
 * Holds a short type code and its array of Cell items.
 */
public final class ObjectData {
    public short typeCode;
    Cell[] items;
}

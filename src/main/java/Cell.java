// A named value of a map object or frame: type 1 byte, 2 short, 3 int, 4 text.
public final class Cell {
    String name;
    short type;
    String value;
}

// The speech shown now, if any.
public final class Dialogue {
    static Dialog current;
}

/**
 * Holds a value, flags and an age that advance() raises by one per call, stopping at 11.
 */
public final class Charge {
    int value = 0;
    int age = 0;
    boolean critical = false;
    boolean forceGain;

    public Charge() {}
    final void advance() {
        if (age >= 11) return;
        age++;
    }
}

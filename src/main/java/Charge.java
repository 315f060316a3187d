public final class Charge {
    int value = 0;
    int level = 0;
    boolean paused = false;
    boolean done;

    public Charge() {}
    final void raiseLevel() {
        if (level >= 11) return;
        level++;
    }
}

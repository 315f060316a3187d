/**
 * A decaying counter. Each isExpired call subtracts decay from life and returns true once life
 * falls below the negated threshold, so with life 5, decay 2 and threshold 0 it returns true on
 * the third call. The constructor only stores animId in frame.
 */
public final class Countdown {

    int posX;
    int posY;
    int life;
    int type;
    int decay;
    int frame;
    int threshold = 0;
    int paused = 0;
    int scale = 1;
    int maxLevel = 3;

    public Countdown(GameCanvas parent, int animId) {
        frame = animId;
    }

    final boolean isExpired() {
        life -= decay;
        if (life < -1 * threshold) {
            return true;
        }
        return false;
    }
}

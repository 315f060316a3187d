// A rectangle of an animation frame or a map box.
public final class Rect {
    int x;
    int y;
    int width;
    int height;

    Rect() {
    }

    Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}

import javax.microedition.lcdui.Graphics;

// A screen that the canvas's frame loop drives: it is shown, gets the keys, is updated and painted
// each frame, and is released when another screen takes its place.
public interface Renderable {
    void onShow();

    void keyPressed(int key);

    void update();

    void paint(Graphics g);

    void release();
}

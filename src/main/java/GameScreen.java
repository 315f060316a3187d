import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game itself: the state machine that the canvas drives once the main menu has handed over,
// and the drawing helpers and message boxes that every screen shares.
public final class GameScreen implements Renderable {
    static GameCanvas canvas;
    static int state;
    static int animTick;
    static Random random = new Random();
    static Image[] icons = new Image[15];
    static Image[] icons2 = new Image[17];
    static Image cellImage;
    static SoundPlayer sound = new SoundPlayer();
    // music volume 0..100
    static byte mode2;
    static int saveSlot;
    static String[] saveNames = {"", "", ""};
    static int progress;
    static String message2;
    static int counter3;
    static int phase;
    // frames the loading screen stays before the next screen
    static int pendingScreen;
    // texts of the open information boxes, the first one shown; null when none is open
    static Vector popup;
    static boolean confirmSave;
    // the open box asks yes or no about the key that opened it
    private static boolean asking;
    private static int askedKey;
    private static int lastKey;
    // transition: the curtain closes in state 7 and opens in state 8, then the game goes on in fadeState
    private static int fadeLevel;
    private static int fadeState;
    private static final int FADE_STEPS = 8;

    GameScreen(GameCanvas canvas) {
    }

    final void init() {
        loadImages(icons, "/ui/icon", new int[]{4, 11});
        loadImages(icons2, "/ui/title", new int[]{6, 12});
        cellImage = GameUtil.loadImage(cellImage, "/ui/cursor.png");
    }

    private static void loadImages(Image[] set, String prefix, int[] used) {
        for (int i = 0; i < used.length; i++) {
            set[used[i]] = GameUtil.loadImage(set[used[i]], prefix + used[i] + ".png");
        }
    }

    // a request of the menus to the game (GameCanvas.pendingAction)
    final void perform(int action, int nextState) {
        if (action == 1) {
            state = nextState;
        }
    }

    public final void onShow() {
    }

    public final void keyPressed(int key) {
    }

    public final void update() {
    }

    public final void paint(Graphics g) {
    }

    public final void release() {
    }

    // ---- loading screen and transitions ----

    static void showLoading(boolean withTip) {
        state = 15;
        canvas.repaint();
        canvas.serviceRepaints();
    }

    // the loading picture (state 15)
    final void paintScene(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0xffffff);
        String text = "载入中...";
        g.drawString(text, GameCanvas.screenWidth - GameCanvas.font.stringWidth(text) >> 1, GameCanvas.screenHeight >> 1, 0);
    }

    // closes the curtain (state 7), then goes to next
    static void fadeOut(int next) {
        fadeLevel = 0;
        fadeState = next;
        state = 7;
    }

    // opens the curtain (state 8), then goes to next
    static void fadeIn(int next) {
        fadeLevel = FADE_STEPS;
        fadeState = next;
        state = 8;
    }

    static void updateFadeOut() {
        if (++fadeLevel >= FADE_STEPS) {
            state = fadeState;
        }
    }

    static void updateFadeIn() {
        if (--fadeLevel <= 0) {
            state = fadeState;
        }
    }

    static void paintTransition(Graphics g) {
        int band = GameCanvas.screenHeight * fadeLevel / (FADE_STEPS * 2);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, band);
        g.fillRect(0, GameCanvas.screenHeight - band, GameCanvas.screenWidth, band);
    }

    // ---- message boxes ----

    static void openDialog(String text, Image icon) {
        if (popup == null) {
            popup = new Vector();
        }
        popup.addElement(text);
    }

    // a yes/no question; "yes" sends the key that asked it again with confirmSave set
    static void showMessage2(String question) {
        popup = null;
        openDialog(question, null);
        asking = true;
        askedKey = lastKey;
    }

    // gives the key to the open box; false when none is open
    static boolean closePopup(int key) {
        lastKey = key;
        if (popup == null) {
            return false;
        }
        boolean yes = key == -6 || key == -5 || key == 53;
        if (!yes && key != -7) {
            return true;
        }
        popup.removeElementAt(0);
        if (popup.size() == 0) {
            popup = null;
        }
        if (asking) {
            asking = false;
            if (yes) {
                confirmSave = true;
                canvas.screen.keyPressed(askedKey);
                confirmSave = false;
            }
        }
        return true;
    }

    static void drawOverlay(Graphics g, boolean withPopup) {
        if (!withPopup || popup == null) {
            return;
        }
        int lineHeight = GameCanvas.font.getHeight();
        String[] lines = GameUtil.wrapText((String) popup.elementAt(0), 150, GameCanvas.font.stringWidth("一"));
        int h = lines.length * lineHeight + 20 + (asking ? lineHeight : 0);
        int x = GameCanvas.screenWidth - 170 >> 1;
        int y = GameCanvas.screenHeight - h >> 1;
        drawPanel(g, x, y, 170, h);
        for (int i = 0; i < lines.length; i++) {
            g.setColor(0xffffff);
            GameUtil.drawMarkupTextAt(g, lines[i], x + 10, y + 10 + i * lineHeight, 0, GameCanvas.font);
        }
        if (asking) {
            g.setColor(0xffff00);
            g.drawString("是", x + 10, y + h - 10 - lineHeight, 0);
            g.drawString("否", x + 160 - GameCanvas.font.stringWidth("否"), y + h - 10 - lineHeight, 0);
        }
    }

    // ---- shared drawing ----

    // the 176x208 window; over the game, the game behind it is dimmed
    static void drawFrame(Graphics g, int x, int y, boolean overGame) {
        if (overGame) {
            fillArgbRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0x88000000);
        }
        drawPanel(g, x, y, 176, 208);
        g.setColor(0xc8a060);
        g.drawRect(x + 4, y + 4, 167, 199);
    }

    static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x2a1a10);
        g.fillRect(x, y, w, h);
        g.setColor(0xe0c080);
        g.drawRect(x, y, w - 1, h - 1);
    }

    static void drawBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xf4e8c8);
        g.fillRect(x, y, w, h);
        g.setColor(0x8a6a3a);
        g.drawRect(x, y, w - 1, h - 1);
    }

    static void paintBackground(Graphics g) {
        g.setColor(0x3a2818);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    // a translucent fill, the colour given as 0xAARRGGBB
    static void fillArgbRect(Graphics g, int x, int y, int w, int h, int argb) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        for (int j = 0; j < h; j++) {
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }
}

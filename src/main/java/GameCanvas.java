import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.payment.PaymentCanvas;
import app.payment.UiHelper;

// The one canvas of the game: it owns the frame thread, hands keys to the current screen and
// paints it through an off-screen buffer, so that every frame is updated and drawn by this thread.
public final class GameCanvas extends Canvas implements Runnable {
    static int screenWidth;
    static int screenHeight;
    static Font font;
    // prefix of every record store of the game
    static String storePrefix = "wxqy";
    static boolean hasGameCenter = false;
    static String gameCenterUrl;
    // the game is sold through activation, not as a full version
    boolean fullVersion = false;
    boolean cached = false;
    int canvasState;
    int scoreA, scoreB, scoreC, scoreD;
    GameMidlet midlet;
    // requests of the screens to the frame loop: 0 new game, 10 load a slot, 1 go to pendingState
    int pendingAction = -1;
    int pendingState;
    GameScreen game;
    Renderable screen;
    private Vector keys = new Vector();
    private Image buffer;
    private Thread thread;
    boolean running;
    private static final int FRAME_MILLIS = 60;

    public GameCanvas(GameMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        buffer = Image.createImage(screenWidth, screenHeight);
        PaymentCanvas.init(midlet);
        GameScreen.canvas = this;
        game = new GameScreen(this);
        game.init();
        // the main menu's entry of the game centre, where the game's text gives its address
        String center = setting("gamecenter");
        if (center != null) {
            hasGameCenter = true;
            gameCenterUrl = center;
        }
        MenuScreen menu = MenuScreen.getInstance(this);
        menu.showSplash();
        screen = menu;
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    // whole text of a resource, read as UTF-8; null when there is none
    String readText(String path) {
        try {
            return UiHelper.readAll(getClass().getResourceAsStream(path.startsWith("/") ? path : "/" + path));
        } catch (Exception e) {
            return null;
        }
    }

    // the value of a "@name=" line of the game's text "/tt", or null
    String setting(String name) {
        String text = readText("/tt");
        int at = text.indexOf("@" + name + "=");
        return at == -1 ? null : text.substring(at + name.length() + 2, text.indexOf("\r\n", at));
    }

    // the text that scrolls by, as the intro and the closing credits do
    static void scrollText(String text) {
        MenuScreen.wrappedLines = GameUtil.wrapText(text, screenWidth - 10, font.stringWidth("一"));
        MenuScreen.scrollIndex = 0;
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            try {
                step();
            } catch (Exception e) {
                e.printStackTrace();
            }
            repaint();
            serviceRepaints();
            long left = FRAME_MILLIS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(left > 5 ? left : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    // one frame: the keys that came in, the pending request, the update and the drawing
    private void step() {
        while (running && keys.size() > 0) {
            int key = ((Integer) keys.elementAt(0)).intValue();
            keys.removeElementAt(0);
            if (!GameScreen.closePopup(key)) {
                screen.keyPressed(key);
            }
        }
        if (pendingAction != -1) {
            int action = pendingAction;
            pendingAction = -1;
            game.perform(action, pendingState);
        }
        if (GameScreen.state == 15 && screen != game && GameScreen.pendingScreen > 0 && --GameScreen.pendingScreen == 0) {
            // the menu is loaded: the story scrolls by, then the main menu comes
            ((MenuScreen) screen).startScrollIntro();
            scrollText(setting("intro"));
        }
        screen.update();
        if (++GameScreen.animTick > 1000) {
            GameScreen.animTick = 0;
        }
        draw();
    }

    // the current screen into the off-screen buffer
    private void draw() {
        Graphics g = buffer.getGraphics();
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        screen.paint(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        GameScreen.drawOverlay(g, true);
    }

    // shows the current screen at once, from inside a long step (loading)
    void paintNow() {
        draw();
        repaint();
        serviceRepaints();
    }

    // the screen that gets the frames: the menus or the game
    void show(Renderable next) {
        if (screen != next) {
            screen.release();
            screen = next;
            next.onShow();
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int key) {
        keys.addElement(new Integer(key));
    }

    void quit() {
        running = false;
        GameScreen.sound.stop();
        midlet.notifyDestroyed();
    }

    void pause() {
        GameScreen.sound.stop();
    }

    void destroy() {
        running = false;
        GameScreen.sound.stop();
    }
}

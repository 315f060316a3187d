import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;


public class GameMidlet extends MIDlet {
    // The canvas (game screen) of the game
    private static GameCanvas canvas;
    // Reference to this display
    private Display display = Display.getDisplay(this);

    /**
     * canvas is static, so each new midlet replaces the shared canvas.
     */
    public GameMidlet() {
        // Create the game canvas
        canvas = new GameCanvas(this);
    }

    /**
     * While the payment canvas is busy, the current displayable is left in place.
     */
    protected void startApp() {
        // If it is not busy...
        if ( !SystemHub.paymentCanvas.busy) {
            // Display the GameCanvas
            display.setCurrent(canvas);
        }
    }

    protected void pauseApp() {
        // Take focus from the game
        canvas.pause();
    }

    protected void destroyApp(boolean unconditional) {
        // Any exception from destroy is swallowed so destroyApp always returns normally.
        try {
            // Destroy the game
            canvas.destroy();
        } catch (Exception e) {}
    }
}

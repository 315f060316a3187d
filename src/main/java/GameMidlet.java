import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;


public class GameMidlet extends MIDlet {
    // The canvas (game screen) of the game
    private static GameCanvas gameScreen;
    // Reference to this display
    private Display display = Display.getDisplay(this);

    public GameMidlet() {
        // Create the game canvas
        gameScreen = new GameCanvas(this);
    }

    protected void startApp() {
        // If it is not busy...
        if ( !SystemHub.paymentCanvas.busy) {
            // Display the GameCanvas
            display.setCurrent(gameScreen);
        }
    }

    protected void pauseApp() {
        // Take focus from the game
        gameScreen.pause();
    }

    protected void destroyApp(boolean unconditional) {
        try {
            // Destroy the game
            gameScreen.destroy();
        } catch (Exception e) {}
    }
}

/**
 * Starts a cloud at a random x within the screen width and a random y within one and a half screen
 * heights. Each drift() moves it up a small random amount, and once y reaches 0 it wraps to twice
 * the screen height less up to half a height. State 0 pushes it right until x reaches the width,
 * then flips to 1, which pushes it left until x reaches 0.
 */
public final class Cloud {
    int x, y;
    private int state;
    private int screenWidth = GameCanvas.screenWidth;
    private int screenHeight = GameCanvas.screenHeight;
    public Cloud() {
        x = GameUtil.nextRandom(GameScreen.random, screenWidth);
        y = GameUtil.nextRandom(GameScreen.random, (screenHeight * 3) / 2);
        state = GameUtil.nextRandom(GameScreen.random, 2);
    }
    final void drift() {
        if (y > 0) y -= GameUtil.nextRandom(GameScreen.random, 3);
        else y = 2 * screenHeight - GameUtil.nextRandom(GameScreen.random, screenHeight / 2);
        if (state == 0) {
            if (x < screenWidth) x += 2 + GameUtil.nextRandom(GameScreen.random, 3);
            else state = 1;
        } else if (state == 1) {
            if (x > 0) x -= 1 + GameUtil.nextRandom(GameScreen.random, 3);
            else state = 0;
        }
    }
}

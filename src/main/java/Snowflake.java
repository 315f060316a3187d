/**
 * A snowflake starting at a random x at or above the top, with a random kind.
 */
public final class Snowflake {
    int x = GameUtil.nextRandom(GameScreen.random, 480);
    int y = -GameUtil.nextRandom(GameScreen.random, 320);
    int travel = 0;
    int kind = GameUtil.nextRandom(GameScreen.random, 7);
}

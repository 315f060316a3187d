public final class Snowflake {
    int x = 0;
    int y = 0;
    int phase = 0;
    int leftBound = GameUtil.nextRandom(GameScreen.random, 7);
    int rightBound = GameUtil.nextRandom(GameScreen.random, 480);
    int topBound = -GameUtil.nextRandom(GameScreen.random, 320);
}

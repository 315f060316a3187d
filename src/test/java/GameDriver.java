import static org.junit.Assert.fail;

import org.junit.BeforeClass;

// Starts the real game in MicroEmulator (headless) in the test's JVM and drives it through the
// canvas's own key handling and frame loop. Each test class runs in a JVM of its own.
public abstract class GameDriver {
    /**
     * Key codes as this device hands them to the canvas. Digit keys use their character codes,
     * e.g. 57 for 9.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static GameCanvas canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        // The canvas is static, so the game starts once per JVM and every test of a class shares
        // it.
        if (canvas == null) {
            start("memory");
        }
    }

    // the phone starts the game; "file" record stores outlive the game, "memory" ones the JVM
    static void start(String records) {
        // The old canvas is kept so that a restart waits for a new one, not the one already there.
        final GameCanvas before = canvas;
        org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--rms", records,
            "--resizableDevice", "240", "320", "GameMidlet"});
        waitFor("the canvas", new Check() {
            public boolean done() {
                // The canvas exists before its first screen is set, so both are awaited.
                return GameScreen.canvas != null && GameScreen.canvas != before && GameScreen.canvas.screen != null;
            }
        });
        canvas = GameScreen.canvas;
    }

    interface Check {
        boolean done();
    }

    // what is waited for is told (as its text then) when it does not come
    static void waitFor(Object what, Check check) {
        // A cap of 90 seconds. On timeout the failure shows the state and the open box.
        long end = System.currentTimeMillis() + 90000;
        while (!check.done()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (state " + GameScreen.state + ", box " + GameScreen.popup + ")");
            }
            sleep(10);
        }
    }

    // lets the game's loop run n frames
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // A frame has passed once animTick changes from the value taken before waiting.
            final int tick = GameScreen.animTick;
            waitFor("a frame", new Check() {
                public boolean done() {
                    return GameScreen.animTick != tick;
                }
            });
        }
    }

    // presses each key in turn, letting the game take it
    static void press(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            canvas.keyPressed(keys[i]);
            // Two frames per key let the loop take each key before the next one comes.
            frames(2);
        }
    }

    static void waitState(final int state) {
        waitFor("state " + state, new Check() {
            public boolean done() {
                return GameScreen.state == state;
            }
        });
    }

    // from the splash through the main menu's 开始 into the first scene
    static GameScreen newGame() {
        press(FIRE);
        waitState(21);
        // 开始 is one entry below where the menu starts.
        press(DOWN, FIRE);
        waitState(GameScreen.SCENE);
        return canvas.game;
    }

    // a new game, out of the town by its exit and over the world map to 雁荡山; the teaching fight
    // that the first fight would be is left to its own test
    static GameScreen toTheMountain() {
        return toTheMountain(false);
    }

    static GameScreen toTheMountain(boolean teaching) {
        GameScreen game = newGame();
        // Set before leaving town, so the first fight on the mountain sees it.
        game.teaching = teaching;
        toTheTownExit();
        WorldMapTest.moveTo(1);
        press(FIRE, LEFT_SOFT);
        waitState(GameScreen.SCENE);
        return game;
    }

    // from the start of a new game down the path to the town's gate, which opens the world map
    static void toTheTownExit() {
        // From the start cell (5, 7): 2 down, 5 right and 6 down end on (10, 15), the gate.
        step(DOWN);
        step(DOWN);
        for (int i = 0; i < 5; i++) {
            step(RIGHT);
        }
        for (int i = 0; i < 6; i++) {
            step(DOWN);
        }
    }

    // one step of the hero (or a turn where he is stopped), finished
    static void step(int key) {
        press(key);
        // Six frames let the step across one cell finish.
        frames(6);
    }

    static int heroX() {
        // Pixels to cells, 16 pixels per cell.
        return canvas.game.heroX / 16;
    }

    static int heroY() {
        return canvas.game.heroY / 16;
    }

    // a private field of the game, read as the test sees it
    static Object field(Object owner, String name) {
        try {
            // getDeclaredField sees only the owner's own class, not its superclasses.
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }
}

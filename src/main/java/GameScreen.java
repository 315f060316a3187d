/*
 * Runs the game once the main menu hands over: a single static `state` number picks what
 * keyPressed, update and paint do each frame, and `modeStack` holds "state@0" strings that popMode
 * returns to. In a scene, keys queue steps in `pendingSteps`, updateScene walks the hero four
 * pixels a frame, and stepDone checks exits, event places and random fights. Talks from
 * "/script/s<scene>.txt" become Message commands in `commandQueue`, and handleEvent starts one at
 * a time as `currentCommand`. startBattle builds the rows and opens the curtain into state 16, and
 * endBattle, leaveAfterFlight or gameOver go through leaveBattle back to the scene. The message
 * boxes, notices and drawing helpers are static and shared by every screen, and init must run
 * before perform because it fills the tables that newGame and loadMap read.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// The game itself: the state machine that the canvas drives once the main menu has handed over
// (scenes, world map, battles, shop and bag, saving), and the drawing helpers and message boxes
// that every screen shares.
public final class GameScreen implements Renderable {
    // states of the game that no other file numbers
    static final int SCENE = 2, SHOP = 3, SCENE_MENU = 4, USE_MENU = 5, STATUS = 6, GAME_OVER = 9,
            RESERVE = 17, KILL = 140, SAVE_MENU = 123;
    /**
     * Set by the GameCanvas constructor before it builds this screen; the static helpers reach the
     * running game through `canvas.game` and the current screen through `canvas.screen`.
     */
    static GameCanvas canvas;
    /**
     * Read by keyPressed, update and paint; besides the named constants the code uses 8 (curtain
     * opening), 15 (loading), 16, 18, 19 and 88 (battle menus), 72 (world map), 84 (purchase menu)
     * and 139 (combined attack).
     */
    static int state;
    /**
     * Raised once a frame by GameCanvas.step and reset to 0 after 1000; updateAnim steps people
     * only on even values, so they animate at half the frame rate.
     */
    static int animTick;
    /**
     * One generator for the loading tips, encounter checks, fight sizes and drops, always read
     * through GameUtil.nextRandom.
     */
    static Random random = new Random();
    /**
     * Sized for direct indexing by number; init loads only indices 3, 4, 5, 11 and 14, and the
     * others stay null until setIconLoaded fills them.
     */
    static Image[] icons = new Image[15];
    /**
     * Only indices 0, 6, 12 and 16 are loaded in init.
     */
    static Image[] titleImages = new Image[17];
    /**
     * Only index 10 is loaded in init.
     */
    static Image[] bagImages = new Image[11];
    static Image cellImage;
    static Animation animation;
    static int cursorFrame;
    /**
     * Stopped by the canvas on quit, pause and destroy.
     */
    static SoundPlayer sound = new SoundPlayer();
    // music volume 0..100
    static byte musicVolume;
    /**
     * The slot 0 to 2 that saveMenuKey writes and loadGame reads, from the record store named
     * storePrefix + "Game" + slot.
     */
    static int saveSlot;
    /**
     * Labels of the slots; saveMenuKey builds one as "#" + scene banner + "/&" + first hero's name
     * + " LV" + level + "&" + date and time.
     */
    static String[] saveNames = {"", "", ""};
    /**
     * The last task the story reached: talk() looks for a person's talk with this id before
     * falling back to talk 0, and loadGame rebuilds it from the saved tasks.
     */
    static int progress;
    static String pageText;
    static int settingsReturnState;
    /**
     * Growth step 0 to 5 of beginPanel's opening panel.
     */
    static int phase;
    /**
     * While set, beginPanel grows its panel; once cleared the panel shrinks.
     */
    static boolean blockInput;
    // frames the loading screen stays before the next screen
    static int pendingScreen;
    // the mode stack: "state@0" entries that popMode() returns to
    static Vector modeStack = new Vector();
    // texts of the open information boxes, the first one shown; null when none is open
    static Vector popup;
    /**
     * True only while closePopup replays the asking key after a "yes", so the handler that asked
     * can tell the answer came in.
     */
    static boolean confirmed;
    // the open box asks yes or no about the key that opened it
    private static boolean asking;
    /**
     * The key that opened the yes/no box, sent again to the current screen on "yes".
     */
    private static int askedKey;
    /**
     * Every key closePopup sees is recorded here first, so askYesNo called from inside a key
     * handler captures the key being handled.
     */
    private static int lastKey;
    // transition: the curtain closes in state 7 and opens in state 8, then the game goes on in fadeState
    private static int fadeLevel;
    /**
     * The state the game goes to when updateFadeIn or updateFadeOut finishes.
     */
    private static int fadeState;
    private static final int FADE_STEPS = 8;
    // short notices over the screen (addLine) and the frame each one leaves
    private static Vector notices = new Vector();
    /**
     * Frame count of drawScrollingLines, shared by every caller and reset by resetCounters.
     */
    private static int linesScroll;

    // ---- data tables (OptionLoader) ----
    static NamedRef[] mapManSprites;
    static TextEntry[] characters;
    static String[] tipTexts;
    /**
     * One Vector per item group, indexed by itemId / WeaponTable.groupSize.
     */
    static Vector[] bags;
    static ItemInfo[][] itemTable;
    static StateRecord[] chapters;
    static int[][] levelGrowth;

    // ---- the journey, as saved ----
    static boolean[] openPoints;
    static int[] slots2 = new int[4];
    static int[] giftStates = new int[5];
    static boolean[] unlockFlags = new boolean[8];
    static int tick, sessionId, spawnTimer, lastSpawn, spawnCount, moveStep, bonusTotal, tickCount;
    static int expMultiplier = 1, bonusPoints, bonusPointsTotal;
    // silver, and all the silver ever earned
    static long silverHeld, silverEarned;
    static boolean paused2, treasureOpened, autoSave2, needsSave, renamedHero, busy4;
    static boolean enabled = true;
    boolean toolsUnlocked, largeFont, autoSave, needsRedraw, soundFlag, dirty2;
    int killCount, pendingValue, bonusCount, trainingPoints, keyCount, coins, nextLevel;
    // the scene the hero is in
    int currentScene;
    byte counter;
    byte[] charSlots = new byte[3];
    byte[][] slotCounters = new byte[4][2];
    int[] stats = new int[4];
    String lastText = "", descText = "", pendingText2 = "", doorKeys = "", text = "", banner = "";
    Vector queue = new Vector(), deadMembers = new Vector(), log2 = new Vector(), equipments = new Vector(), buffs = new Vector();
    byte[][] slotGrid = new byte[3][4];
    boolean[] placeEventFlags = new boolean[16];
    int[][] learnedSkills = new int[3][6];
    Vector party = new Vector(), enemies = new Vector();
    // the 轻功 bought (paused2) is in use: no random fights
    private boolean noEncounter;

    /**
     * The argument is not kept; the canvas is reached through the static `canvas` field, which the
     * canvas sets before calling this constructor.
     */
    GameScreen(GameCanvas canvas) {
    }

    /**
     * Called once by the canvas straight after construction; the loaders fill the static tables
     * that newGame, loadMap and the battles index, and the hero is built last.
     */
    final void init() {
        // Each listed index becomes a file name, so index 3 loads "/ui/icon3.png" into icons[3].
        loadImages(icons, "/ui/icon", new int[]{3, 4, 5, 11, 14});
        loadImages(titleImages, "/ui/title", new int[]{0, 6, 12, 16});
        loadImages(bagImages, "/ui/bag", new int[]{10});
        cellImage = GameUtil.loadImage(cellImage, "/ui/cursor.png");
        animation = new Animation("/ui/cursor.ani");
        arrowImage = GameUtil.loadImage(arrowImage, "/ui/arrow.png");
        OptionLoader loader = new OptionLoader(canvas);
        loader.loadMapMan();
        loader.loadMan();
        OptionLoader.loadTasks(canvas);
        OptionLoader.loadItemTypes(canvas);
        OptionLoader.loadMagicTrees(canvas);
        loader.loadAchievements(canvas);
        OptionLoader.loadMonsters(canvas);
        OptionLoader.loadMonsterImages(canvas);
        OptionLoader.loadMapValues(canvas);
        OptionLoader.loadHints(canvas);
        OptionLoader.loadExitUrls(canvas);
        OptionLoader.loadMagic(canvas);
        // Fills WorldMap.points, whose length resetJourney later uses to size openPoints.
        OptionLoader.readMapPoints(new DataInputStream(getClass().getResourceAsStream("/option/mappoint.bin")));
        PurchaseMenu.loadPurchaseState();
        // The hero's actor stays at (0, 0) here; updateCamera copies heroX and heroY into its
        // origin each time the camera moves.
        player = new Actor(this, 0, 0, TileMap.tileWidth, TileMap.tileHeight, null, 0);
    }

    /**
     * For prefix "/ui/title" and used index 6 this fills titleImages[6] from "/ui/title6.png";
     * indices not listed are left as they are.
     */
    private static void loadImages(Image[] set, String prefix, int[] used) {
        for (int i = 0; i < used.length; i++) {
            set[used[i]] = GameUtil.loadImage(set[used[i]], prefix + used[i] + ".png");
        }
    }

    // a request of the menus to the game (GameCanvas.pendingAction): 0 new game, 10 load, 1 go to a state
    final void perform(int action, int nextState) {
        // The canvas clears pendingAction before calling, so each request runs once; values other
        // than 0, 10 and 1 do nothing.
        if (action == 0) {
            // The game screen takes the frames before the load starts, so showLoading's immediate
            // paint shows the loading picture.
            canvas.show(this);
            newGame();
        } else if (action == 10) {
            canvas.show(this);
            loadGame();
        } else if (action == 1) {
            // Only the state changes; nothing is loaded or reset.
            state = nextState;
        }
    }

    /**
     * Nothing is set up or freed when the canvas switches to or away from this screen.
     */
    public final void onShow() {
    }

    public final void release() {
    }

    // ---- the frame: keys, update and painting by state ----

    public final void keyPressed(int key) {
        // Reached only when no message box took the key, because GameCanvas.step offers each key
        // to closePopup first.
        switch (state) {
        case SCENE:
            sceneKey(key);
            break;
        // State 72 is the world map, which handles its own keys.
        case 72:
            WorldMap.instance.handleKey(key);
            break;
        case SCENE_MENU:
            sceneMenuKey(key);
            break;
        case SAVE_MENU:
            saveMenuKey(key);
            break;
        case SHOP:
            shop.handleKey(key);
            break;
        case USE_MENU:
            useMenuKey(key);
            break;
        // State 84 is the purchase menu.
        case 84:
            PurchaseMenu.handleMenuKey(key, this);
            break;
        // State 16 is the battle's command wheel.
        case 16:
            // 57 is the 9 key; it works only on the player's turn (turn 1), before the action is
            // fixed (!ready), and with subTurn pointing at one of the hero rows.
            if (key == 57 && !ready && turn == 1 && subTurn >= 0 && subTurn < slotCount) {
                // key 9 opens the list of the party, to send a member into the fight
                activeHero = heroes[subTurn];
                selectedIndex = 0;
                // Pushed as "16@0" so backing out of the reserve list returns to the command
                // wheel.
                modeStack.addElement("" + state + "@0");
                state = RESERVE;
            } else {
                battle.handleCommandKey(key);
            }
            break;
        // State 88 picks a target, 19 a skill, 18 an option for a reserve member; each goes to the
        // battle screen.
        case 88:
            battle.handleTargetKey(key);
            break;
        case 19:
            battle.handleSkillKey(key);
            break;
        case RESERVE:
            battle.handleReserveKey(key);
            break;
        case 18:
            battle.handleReserveOptionKey(key);
            break;
        // Any key closes the status page and returns to the state that opened it.
        case STATUS:
            popMode();
            break;
        // Any key on the defeat screen goes back to the main menu.
        case GAME_OVER:
            backToMenu();
            break;
        default:
            break;
        }
    }

    /**
     * Notices count down in every state, before the state's own update.
     */
    public final void update() {
        updateNotices();
        switch (state) {
        // While the curtain opens (state 8) the battle behind it, if any, keeps running.
        case 8:
            updateFadeIn();
            if (battle != null) {
                battle.update();
            }
            break;
        case SCENE:
            updateScene();
            break;
        case 72:
            WorldMap.instance.update();
            break;
        // All battle menu states share one update, so the fight goes on while a menu is open.
        case 16:
        case 88:
        case 19:
        case 18:
        case RESERVE:
            updateBattle();
            break;
        // State 139 is the combined attack; its assets are requested every frame through
        // loadComboAssets.
        case 139:
            battle.loadComboAssets();
            battle.updateCombo();
            break;
        // KILL is entered from updateBattle when the battle sets effectAnim during state 16.
        case KILL:
            battle.updateKillEffect();
            break;
        default:
            break;
        }
    }

    /**
     * Draws by state; the boxes over a screen are drawn after the switch so they sit on top of
     * what it painted.
     */
    public final void paint(Graphics g) {
        switch (state) {
        // During the curtain the battle is painted under the two black bands.
        case 8:
            if (battle != null) {
                battle.paint(g);
            }
            paintTransition(g);
            break;
        case 15:
            paintLoading(g);
            break;
        // The scene menu shows over the scene, so both states paint the scene here and the menu is
        // added further down.
        case SCENE:
        case SCENE_MENU:
            drawScene(g);
            break;
        case 72:
            WorldMap.instance.render(g);
            break;
        case SAVE_MENU:
            MenuScreen.paintSaveSlots(g);
            break;
        case SHOP:
            shop.paint(g);
            break;
        case 84:
            PurchaseMenu.drawMenu(g);
            break;
        // Each battle menu paints the battle first; the skill, reserve and option lists go on top
        // of it.
        case 16:
        case 88:
        case 18:
        case RESERVE:
        case 19:
            battle.paint(g);
            if (state == 19) {
                paintSkillMenu(g);
            } else if (state == RESERVE) {
                battle.paintReserveList(g);
            } else if (state == 18) {
                battle.paintReserveList(g);
                battle.paintReserveOptions(g);
            }
            break;
        case 139:
            battle.paintCombo(g);
            break;
        case KILL:
            battle.paintKillEffect(g);
            break;
        case STATUS:
            paintStatus(g);
            break;
        case GAME_OVER:
            paintGameOver(g);
            break;
        default:
            break;
        }
        // USE_MENU has no case in the switch; paintUseMenu paints the shop itself and the hero
        // list over it.
        if (state == SCENE_MENU) {
            paintSceneMenu(g);
        } else if (state == USE_MENU) {
            paintUseMenu(g);
        }
        // Notices are painted last, over any state.
        drawNotices(g);
    }

    // the state before the last push
    static void popMode() {
        // With nothing pushed the state stays as it is.
        if (modeStack.size() == 0) {
            return;
        }
        // An entry such as "16@0" gives 16 from the text before "@"; the part after "@" is not
        // read here.
        String entry = (String) modeStack.elementAt(modeStack.size() - 1);
        modeStack.removeElementAt(modeStack.size() - 1);
        state = Integer.parseInt(entry.substring(0, entry.indexOf("@")));
    }

    // the scene takes over again with an empty mode stack
    static void resetMode() {
        // Every pushed state is dropped, so later popMode calls do nothing until something is
        // pushed again.
        modeStack.removeAllElements();
        state = SCENE;
    }

    // ---- loading screen and transitions ----

    static void showLoading(boolean withTip) {
        // Loading runs inside one frame step, so the picture is painted at once through paintNow
        // instead of waiting for the next frame; a tip is picked whatever withTip says.
        state = 15;
        loadingStep = 0;
        loadingTip = GameUtil.nextRandom(random, tipTexts.length);
        canvas.paintNow();
    }

    private static int loadingStep, loadingTip;

    // one more step of a long load shown on the loading screen
    static void prepareScreen() {
        // Each call lengthens the bar by 12 pixels and paints it at once.
        loadingStep++;
        canvas.paintNow();
    }

    // the loading picture (state 15), with a hint of the game
    final void paintLoading(Graphics g) {
        // Shown in state 15, either during a load or while the canvas counts pendingScreen down
        // before the intro.
        int w = GameCanvas.screenWidth;
        int h = GameCanvas.screenHeight;
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0xffffff);
        String label = "载入中...";
        // `>>` binds looser than `-`, so this is (w - text width) / 2 and the label is centred.
        g.drawString(label, w - GameCanvas.font.stringWidth(label) >> 1, h / 2 - 20, 0);
        g.setColor(0xc8a060);
        // The bar grows 12 pixels a step up to 100: step 5 gives 60, step 9 would give 108 and is
        // held at 100; it starts at w / 2 - 50, so the full bar is centred.
        g.fillRect(w / 2 - 50, h / 2, Math.min(100, loadingStep * 12), 4);
        if (tipTexts.length > 0) {
            // Wrapped to 20 pixels less than the screen and drawn 60 pixels above the bottom.
            String[] lines = GameUtil.wrapText(tipTexts[loadingTip], w - 20, 0);
            for (int i = 0; lines != null && i < lines.length; i++) {
                GameUtil.drawMarkupTextAt(g, lines[i], 10, h - 60 + i * GameCanvas.font.getHeight(), 0, GameCanvas.font);
            }
        }
    }

    // opens the curtain (state 8), then goes to next
    static void fadeIn(int next) {
        // fadeLevel falls from 8 to 0 in updateFadeIn, one per frame, so the curtain opens in 8
        // frames before `next` takes over.
        fadeLevel = FADE_STEPS;
        fadeState = next;
        state = 8;
    }

    static void updateFadeOut() {
        // Counts fadeLevel up one per frame and switches to fadeState once it reaches FADE_STEPS.
        if (++fadeLevel >= FADE_STEPS) {
            state = fadeState;
        }
    }

    static void updateFadeIn() {
        // The caller's state stays 8 until fadeLevel reaches 0.
        if (--fadeLevel <= 0) {
            state = fadeState;
        }
    }

    static void paintTransition(Graphics g) {
        // Each band is height × level / 16: at level 8 a 208-pixel screen gets two 104-pixel bands
        // that meet, at level 4 two 52-pixel bands, at 0 none.
        int band = GameCanvas.screenHeight * fadeLevel / (FADE_STEPS * 2);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, band);
        g.fillRect(0, GameCanvas.screenHeight - band, GameCanvas.screenWidth, band);
    }

    // ---- message boxes and notices ----

    static void openDialog(String text, Image icon) {
        // Boxes queue and show one at a time, oldest first; the icon is not kept.
        if (popup == null) {
            popup = new Vector();
        }
        popup.addElement(text);
    }

    // a yes/no question; "yes" sends the key that asked it again with confirmed set
    static void askYesNo(String question) {
        // Boxes already waiting are dropped, so the question is the only box and is the next one
        // answered.
        popup = null;
        openDialog(question, null);
        asking = true;
        askedKey = lastKey;
    }

    // gives the key to the open box; false when none is open
    static boolean closePopup(int key) {
        // The key is recorded even when no box is open, so askYesNo can pick it up.
        lastKey = key;
        if (popup == null) {
            return false;
        }
        // -6, -5 and the 5 key (53) answer yes, -7 answers no; any other key is swallowed while a
        // box is open and never reaches the screen.
        boolean yes = key == -6 || key == -5 || key == 53;
        if (!yes && key != -7) {
            return true;
        }
        // The shown box is removed; the Vector goes back to null when empty, which is how the rest
        // of the code tells that no box is open.
        popup.removeElementAt(0);
        if (popup.size() == 0) {
            popup = null;
        }
        // Only a question replays its key, and only on "yes"; "no" just closes it.
        if (asking) {
            asking = false;
            if (yes) {
                confirmed = true;
                // The asking screen gets the same key again with confirmed set, and confirmed is
                // cleared straight after that call returns.
                canvas.screen.keyPressed(askedKey);
                confirmed = false;
            }
        }
        return true;
    }

    /**
     * Only the first waiting box is drawn; withPopup false draws nothing.
     */
    static void drawOverlay(Graphics g, boolean withPopup) {
        if (!withPopup || popup == null) {
            return;
        }
        int lineHeight = GameCanvas.font.getHeight();
        // Text wraps at 150 pixels inside the 170-pixel box, leaving 10 pixels a side.
        String[] lines = GameUtil.wrapText((String) popup.elementAt(0), 150, GameCanvas.font.stringWidth("一"));
        // With 3 lines of 16 pixels the box is 48 + 20 = 68 pixels high, 84 when a question adds
        // the yes/no row; it is centred both ways.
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

    final void drawPopup(Graphics g) {
        drawOverlay(g, true);
    }

    // a short notice at the top of the screen for a second or two
    final void addLine(String line) {
        // Each notice lives 30 frames, under two seconds at the canvas's 60 ms a frame; the count
        // is an int[] so updateNotices can lower it inside the Vector entry.
        notices.addElement(new Object[]{line, new int[]{30}});
    }

    private static void updateNotices() {
        // Walks from the end so removing an entry does not skip the one after it.
        for (int i = notices.size() - 1; i >= 0; i--) {
            int[] left = (int[]) ((Object[]) notices.elementAt(i))[1];
            if (--left[0] <= 0) {
                notices.removeElementAt(i);
            }
        }
    }

    // the notices over whatever screen is shown
    final void drawNotices(Graphics g) {
        for (int i = 0; i < notices.size(); i++) {
            String line = (String) ((Object[]) notices.elementAt(i))[0];
            int w = GameCanvas.font.stringWidth(line) + 16;
            // Notices stack down the screen by index, each row one font height plus 6 pixels below
            // the last.
            int y = 4 + i * (GameCanvas.font.getHeight() + 6);
            drawPanel(g, GameCanvas.screenWidth - w >> 1, y, w, GameCanvas.font.getHeight() + 4);
            g.setColor(0xffff80);
            // (screenWidth - w + 16) / 2 is the panel's left edge plus 8, centring the text in its
            // 16-pixel wider panel.
            g.drawString(line, GameCanvas.screenWidth - w + 16 >> 1, y + 2, 0);
        }
    }

    // ---- shared drawing ----

    // the 176x208 window; over the game, the game behind it is dimmed
    static void drawFrame(Graphics g, int x, int y, boolean overGame) {
        if (overGame) {
            // 0x88 alpha darkens the whole screen behind the window to about half.
            fillArgbRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0x88000000);
        }
        drawPanel(g, x, y, 176, 208);
        g.setColor(0xc8a060);
        // A second border 4 pixels inside: 167 and 199 are 176 and 208 less 9, since drawRect
        // spans one pixel more than its width.
        g.drawRect(x + 4, y + 4, 167, 199);
    }

    static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x2a1a10);
        g.fillRect(x, y, w, h);
        g.setColor(0xe0c080);
        // w - 1 and h - 1 keep the border inside the w × h area, because drawRect covers width + 1
        // pixels.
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
        // Zero or negative sizes draw nothing, which also keeps the row array from being given a
        // negative length.
        if (w <= 0 || h <= 0) {
            return;
        }
        // One row of the colour is filled once and drawn h times with alpha processing on.
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        for (int j = 0; j < h; j++) {
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }

    // the purchase menu's panel: it grows open while blockInput is set and shrinks shut after
    static boolean beginPanel(Graphics g, int w, int h) {
        // While blockInput is set each call grows phase by one; at 5 it returns true and draws
        // nothing, leaving the caller to draw the full panel.
        if (blockInput) {
            if (phase >= 5) {
                return true;
            }
            phase++;
        } else if (phase > 1) {
            // With blockInput cleared the panel shrinks one step a call but never below phase 1.
            phase--;
        }
        // Size is phase / 5 of the full one, centred: with w 150 at phase 3 the panel is 90 wide.
        drawPanel(g, GameCanvas.screenWidth - w * phase / 5 >> 1, GameCanvas.screenHeight - h * phase / 5 >> 1, w * phase / 5, h * phase / 5);
        return false;
    }

    static void drawDivider(Graphics g, boolean visible, int x, int y, int width) {
        if (visible) {
            g.setColor(0xc8a060);
            g.drawLine(x, y, x + width, y);
        }
    }

    // a number in the 6x7 digit strip icons[14]
    static void drawNumber(Graphics g, long value, int x, int y, byte style) {
        // The strip is loaded on first use; each decimal digit picks frame (digit − '0') of a 6 ×
        // 7 strip and digits advance 6 pixels, so 305 spans 18 pixels.
        icons[14] = GameUtil.loadImage(icons[14], "/ui/icon14.png");
        String digits = "" + value;
        for (int i = 0; i < digits.length(); i++) {
            GameUtil.drawImageFrame(g, icons[14], x + i * 6, y, 6, 7, digits.charAt(i) - '0');
        }
    }

    static void setIconLoaded(int index, boolean icon, boolean loaded) {
        // True loads "/ui/icon<index>.png"; false drops the picture so it can be freed.
        if (loaded) {
            icons[index] = GameUtil.loadImage(icons[index], "/ui/icon" + index + ".png");
        } else {
            icons[index] = null;
        }
    }

    static void drawSlotFrame(Graphics g, int x, int y, boolean selected, boolean locked) {
        g.setColor(selected ? 0xffe080 : 0x8a6a3a);
        // drawRect with 21 outlines a 22 × 22 square; only the colour shows selection.
        g.drawRect(x, y, 21, 21);
    }

    static void drawMenuBar(Graphics g, int x, int y, int selected, String[] labels) {
        int tabX = x;
        for (int i = 0; i < labels.length; i++) {
            // Each tab is the label's width plus 4 pixels, so tabs run on from left to right.
            int w = GameCanvas.font.stringWidth(labels[i]) + 4;
            g.setColor(i == selected ? 0xffe080 : 0x8a6a3a);
            g.drawString(labels[i], tabX + 2, y - GameCanvas.font.getHeight() + 10, 0);
            tabX += w;
        }
    }

    final void drawScrollBar(Graphics g, int x, int y, int pos, int pages, int height) {
        g.setColor(0x8a6a3a);
        g.drawRect(x, y, 3, height);
        // The thumb is height / pages tall and moves over height minus that: height 100 with 4
        // pages gives a 25-pixel thumb at 0, 25, 50 and 75; with one page only the track is drawn.
        if (pages > 1) {
            g.fillRect(x, y + pos * (height - height / pages) / (pages - 1), 3, height / pages);
        }
    }

    final void drawScrollList(Graphics g, String[] items, int x, int y, int w, int h, int selected) {
        drawPanel(g, x, y, w, h);
        int lineHeight = GameCanvas.font.getHeight();
        for (int i = 0; i < items.length; i++) {
            g.setColor(i == selected ? 0xffe080 : 0xffffff);
            g.drawString(items[i], x + 20, y + 5 + i * lineHeight, 0);
        }
        // The cursor picture goes at the selected row, 4 pixels in from the panel edge.
        g.drawImage(cellImage, x + 4, y + 5 + selected * lineHeight, 0);
    }

    // lines of markup text in a box; a longer text scrolls through the box
    final void drawScrollingLines(Graphics g, String[] lines, int x, int y, int w, int h) {
        int lineHeight = GameCanvas.font.getHeight();
        // Lines that do not fit scroll: the first shown line moves one every 20 calls and wraps
        // around.
        int visible = h / lineHeight;
        int first = 0;
        if (lines.length > visible) {
            // With 7 lines and room for 4 there are 4 start positions, so the first line goes 0,
            // 1, 2, 3, 0 and so on; the counter is shared, so resetCounters restarts every
            // scrolling box.
            first = linesScroll++ / 20 % (lines.length - visible + 1);
        }
        g.setClip(x, y, w, h);
        for (int i = first; i < lines.length && i < first + visible; i++) {
            GameUtil.drawMarkupText(g, lines[i], x, y + (i - first) * lineHeight, 0, GameCanvas.font);
        }
        // The clip is set back to the full screen, as the other drawing code expects.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    static void resetCounters() {
        linesScroll = 0;
    }

    static String getDate() {
        Calendar now = Calendar.getInstance();
        // Calendar months count from 0, hence the + 1; day and month are not zero-padded, so a
        // date reads like "2-3" for its month and day.
        return now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DAY_OF_MONTH);
    }

    static String getTime() {
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.MINUTE);
        // Only the minute is padded: 9:05 stays "9:05".
        return now.get(Calendar.HOUR_OF_DAY) + ":" + (minute < 10 ? "0" : "") + minute;
    }

    static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Comparisons are strict, so boxes that only touch on an edge do not overlap.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    // ---- the scene ----

    TileMap map;
    /**
     * The hero's actor holds his direction and animation; his position lives in heroX and heroY
     * and is copied into the actor by updateCamera.
     */
    Actor player;
    // the hero's position in pixels (top left of his cell), his world-map point, and his walking
    int heroX, heroY, worldPoint, actionCount;
    // the scene's people, and its exits and event places
    Vector people, places;
    // keys of steps still to walk
    Vector pendingSteps = new Vector();
    // the hero's walking animation
    Animation heroAnim;
    // the world map is open
    boolean active2;
    private Actor sceneEvents;
    /**
     * stepLeft is how many pixels of the current step remain, 0 when the hero stands on a cell.
     */
    private int stepLeft, cameraX, cameraY, menuIndex;
    /**
     * Percent chance of a fight per step, from the scene region's "rate" value.
     */
    private int encounterRate;
    /**
     * The scene's monster list for random fights, "type&level&skill" entries separated by commas.
     */
    private String encounterMonsters;
    private int battleBackground;
    private static final String[] SCENE_MENU_ITEMS = {"物品", "商城", "存档", "地图"};

    // cell to pixel position and back
    static int toScreenX(int tile) {
        // Cell 5 with 16-pixel tiles is pixel 80; toCellX rounds down, so pixel 95 is still cell
        // 5.
        return tile * TileMap.tileWidth;
    }

    static int toScreenY(int tile) {
        return tile * TileMap.tileHeight;
    }

    static int toCellX(int x) {
        return x / TileMap.tileWidth;
    }

    static int toCellY(int y) {
        return y / TileMap.tileHeight;
    }

    // a new journey: the three heroes, their first belongings, and the first scene
    private void newGame() {
        // The loading picture goes up first because the work below runs inside one frame.
        showLoading(false);
        resetJourney();
        // Kinds 0 to 2 are the three heroes; each starts at level 1 with all six skills of its
        // HERO_SKILLS row learned.
        for (int kind = 0; kind < 3; kind++) {
            Fighter hero = new Fighter(this, kind);
            Fighter.setLevel(hero, 1, false);
            for (int i = 0; i < HERO_SKILLS[kind].length; i++) {
                learnedSkills[kind][i] = 1;
                Fighter.addEntry(hero, HERO_SKILLS[kind][i], 1);
            }
            party.addElement(hero);
        }
        // A new journey starts with 500 silver, counted as earned too.
        silverHeld = 500;
        silverEarned = 500;
        // newItem takes an id and a count; addItem puts each in the bag of group id / groupSize,
        // so ids from different hundreds can land in different bags.
        addItem(newItem(0, 3));
        addItem(newItem(4, 2));
        addItem(newItem(14, 1));
        addItem(newItem(100, 1));
        addItem(newItem(300, 1));
        addItem(newItem(300, 1));
        addItem(newItem(400, 3));
        // The first two world map points start open.
        openPoints[0] = true;
        openPoints[1] = true;
        worldPoint = 0;
        // The first fight of the journey, random or scripted, then runs the teaching script.
        teaching = true;
        // Scene 0, cell (5, 7), facing direction 2, which stepY reads as down.
        loadMap(0, toScreenX(5), toScreenY(7), 2);
        resetMode();
    }

    // the skills of each hero kind: four of his own, then his two combined attacks (ids 12 to 17)
    static final int[][] HERO_SKILLS = {{0, 1, 2, 3, 12, 15}, {4, 5, 6, 7, 13, 17}, {8, 9, 10, 11, 14, 16}};

    // everything of a journey back to its start
    private void resetJourney() {
        // Also called before loadGame reads a save, so nothing from the last journey survives into
        // the loaded one.
        party.removeAllElements();
        enemies.removeAllElements();
        buffs.removeAllElements();
        queue.removeAllElements();
        deadMembers.removeAllElements();
        log2.removeAllElements();
        equipments.removeAllElements();
        for (int i = 0; i < bags.length; i++) {
            bags[i].removeAllElements();
        }
        for (int i = 0; i < itemTable.length; i++) {
            for (int j = 0; j < itemTable[i].length; j++) {
                itemTable[i][j].level = 0;
            }
        }
        learnedSkills = new int[3][6];
        // Sized by the world map points that init read, so readMapPoints must have run first.
        openPoints = new boolean[WorldMap.points.length];
        progress = 0;
        trainingPoints = 0;
        silverHeld = 0;
        silverEarned = 0;
        noEncounter = false;
        teaching = false;
        spawnTimer = 0;
        popup = null;
        modeStack.removeAllElements();
    }

    // loads a scene and puts the hero in it at (x, y) facing dir
    final void loadMap(int sceneId, int x, int y, int dir) {
        // The old map is released before a new one is loaded.
        if (map != null) {
            map.release();
        }
        currentScene = sceneId;
        map = new TileMap();
        // Scene 3 is read from "/map/s3.bin".
        map.load("/map/s" + sceneId + ".bin");
        heroX = x;
        heroY = y;
        player.direction = dir;
        stepLeft = 0;
        // a few steps in a new scene before its monsters come out
        spawnTimer = 0;
        // Steps queued in the last scene are dropped so the hero does not walk on arriving.
        pendingSteps.removeAllElements();
        // People and talks are built before the camera is placed, and the map must already be
        // loaded because both read it.
        buildScene();
        updateCamera();
    }

    // builds the scene's people, places and script from its map; after the world map it builds them anew
    final void buildScene() {
        // Region type 0 holds the scene's own settings, type 1 a person, and every other type is a
        // place that stepDone checks (2 is an exit).
        people = new Vector();
        places = new Vector();
        sceneEvents = new Actor(this, 0, 0, 0, 0, null, 0);
        encounterRate = 0;
        encounterMonsters = null;
        for (int i = 0; map.regions != null && i < map.regions.length; i++) {
            ObjectData region = map.regions[i];
            if (region.typeCode == 0) {
                banner = cellText(region, "name");
                // A region without "rate" gives 0, which turns random fights off in the scene.
                encounterRate = cellValue(region, "rate");
                encounterMonsters = cellText(region, "mon");
                battleBackground = cellValue(region, "bg");
            } else if (region.typeCode == 1) {
                // A person's "x" and "y" are cells, turned into pixels here; "man" is the row of
                // the man table.
                Actor person = new Actor(this, toScreenX(cellValue(region, "x")), toScreenY(cellValue(region, "y")),
                        TileMap.tileWidth, TileMap.tileHeight, null, cellValue(region, "man"));
                person.direction = cellValue(region, "dir");
                // Sets the person's sequence to match "dir" before the first frame is drawn.
                ActionHandler.refresh(person);
                people.addElement(person);
            } else {
                places.addElement(region);
            }
        }
        // Read after the people exist, because "@man=" lines look them up by man id.
        readSceneScript();
        heroAnim = getUnitAnim(player);
        ActionHandler.refresh(player);
        active2 = false;
    }

    /**
     * The first item with that name wins; null when there is none or the region has no items.
     */
    static String cellText(ObjectData data, String name) {
        for (int i = 0; data.items != null && i < data.items.length; i++) {
            if (data.items[i].name.equals(name)) {
                return data.items[i].value;
            }
        }
        return null;
    }

    static int cellValue(ObjectData data, String name) {
        String value = cellText(data, name);
        // A missing value counts as 0; a value that is not a number throws NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value);
    }

    // "/script/s<scene>.txt": "@man=<n>" starts the talks of person n (0: the scene's own events),
    // "@queue=<id>" starts one talk, and the lines after it are its commands
    private void readSceneScript() {
        String script = canvas.readText("/script/s" + currentScene + ".txt");
        if (script == null) {
            return;
        }
        // Talks before any "@man=" line belong to the scene's own events.
        Actor owner = sceneEvents;
        Vector talk = null;
        int pos = 0;
        while (pos < script.length()) {
            // Lines end with "\r\n"; a last line without one runs to the end of the text.
            int end = script.indexOf("\r\n", pos);
            if (end == -1) {
                end = script.length();
            }
            String line = script.substring(pos, end);
            pos = end + 2;
            if (line.startsWith("@man=")) {
                // With no person of that man id the owner is null, and the talks after it are read
                // but attached to nobody.
                owner = findPerson(Integer.parseInt(line.substring(5)));
                talk = null;
            } else if (line.startsWith("@queue=")) {
                // Element 0 holds the id text after "@queue="; runQueue skips it and runs the rest
                // as commands.
                talk = new Vector();
                talk.addElement(line.substring(7));
                if (owner != null) {
                    owner.addQueue(talk);
                }
            } else if (talk != null && line.length() > 0) {
                talk.addElement(line);
            }
        }
    }

    private Actor findPerson(int man) {
        // Man id 0 is the scene itself; otherwise the first person with that man id, or null.
        if (man == 0) {
            return sceneEvents;
        }
        for (int i = 0; i < people.size(); i++) {
            Actor person = (Actor) people.elementAt(i);
            if (person.manId == man) {
                return person;
            }
        }
        return null;
    }

    // the camera follows the hero
    final void updateCamera() {
        // The hero's centre goes to the screen centre, clamped to the map: heroX 100 with 16-pixel
        // tiles on a 240-wide screen gives 100 + 8 − 120 = −12, so 0.
        cameraX = clamp(heroX + TileMap.tileWidth / 2 - GameCanvas.screenWidth / 2, map.pixelWidth - GameCanvas.screenWidth);
        cameraY = clamp(heroY + TileMap.tileHeight / 2 - GameCanvas.screenHeight / 2, map.pixelHeight - GameCanvas.screenHeight);
        player.originX = heroX;
        player.originY = heroY;
    }

    private static int clamp(int value, int max) {
        // The upper bound is applied first, so a map smaller than the screen (negative max) still
        // ends at 0.
        if (value > max) {
            value = max;
        }
        return value < 0 ? 0 : value;
    }

    // the walking animation of a person of the scene, from the mapman table through the man table
    final Animation walkAnim(Actor actor) {
        // The hero always uses mapman entry 0; a person goes from his man row to its mapman entry.
        if (actor == player) {
            return getUnitAnim(player);
        }
        return sprite(characters[actor.manId].mapManId);
    }

    // the hero's walking animation: mapman entry 0
    final Animation getUnitAnim(Actor hero) {
        return sprite(0);
    }

    private static Animation sprite(int mapMan) {
        // Loaded on first use and kept on the table entry until releaseImages clears it.
        if (mapManSprites[mapMan].animation == null) {
            mapManSprites[mapMan].animation = new Animation(mapManSprites[mapMan].src);
        }
        return mapManSprites[mapMan].animation;
    }

    // frees the scene's pictures while the world map is shown
    static void releaseImages() {
        GameScreen game = canvas.game;
        if (game.map != null) {
            game.map.clearCache();
        }
        // Every walking animation is dropped; sprite() reloads each the next time it is needed.
        for (int i = 0; i < mapManSprites.length; i++) {
            Animation.clear(mapManSprites[i].animation);
            mapManSprites[i].animation = null;
        }
    }

    // 0 when the box (x, y, w, h) is free for the actor: inside the map, on no wall tile, on no one else
    final int checkCollision(int x, int y, int w, int h, Actor actor) {
        // 1 means outside the map, 2 a blocking tile, 3 another actor; the first reason found is
        // returned.
        if (x < 0 || y < 0 || x + w > map.pixelWidth || y + h > map.pixelHeight) {
            return 1;
        }
        // Covers every cell the box touches: x 16, w 16 with 16-pixel tiles checks only column 1,
        // while x 20 checks columns 1 and 2.
        for (int cx = x / TileMap.tileWidth; cx <= (x + w - 1) / TileMap.tileWidth; cx++) {
            for (int cy = y / TileMap.tileHeight; cy <= (y + h - 1) / TileMap.tileHeight; cy++) {
                // A cell blocks when any of its layers has a non-zero block value.
                for (int layer = 0; layer < map.layout.length; layer++) {
                    if (map.blockValue(map.layout[layer][cx][cy]) != 0) {
                        return 2;
                    }
                }
            }
        }
        // Index −1 stands for the hero, so people check against him too; the moving actor and
        // inactive actors are skipped.
        for (int i = -1; i < people.size(); i++) {
            Actor other = i < 0 ? player : (Actor) people.elementAt(i);
            if (other != actor && other.active) {
                // Each actor's box is the region of his current frame, offset from his origin.
                Rect box = Animation.getFrameRegion(walkAnim(other), other.animSequence, other.animFrame);
                if (rectsOverlap(x, y, w, h, other.originX + box.x, other.originY + box.y, box.width, box.height)) {
                    return 3;
                }
            }
        }
        return 0;
    }

    private int blocked(Actor actor, int x, int y) {
        // The actor's own frame box moved to (x, y) is what must be free.
        Rect box = Animation.getFrameRegion(walkAnim(actor), actor.animSequence, actor.animFrame);
        return checkCollision(x + box.x, y + box.y, box.width, box.height, actor);
    }

    private static int stepX(int direction) {
        // Direction 1 moves right and −1 left; stepY moves down for 2 and up for 0; every other
        // value moves nowhere on that axis.
        return direction == 1 ? 1 : direction == -1 ? -1 : 0;
    }

    private static int stepY(int direction) {
        return direction == 2 ? 1 : direction == 0 ? -1 : 0;
    }

    private void sceneKey(int key) {
        // A running script command takes the keys and the hero does not move.
        if (currentCommand != null) {
            handleKey(key);
            return;
        }
        // −1 or 2 (50) gives direction 0, −2 or 8 (56) gives 2, −3 or 4 (52) gives −1, −4 or 6
        // (54) gives 1; 9 means no direction key, and each press queues one step.
        int direction = key == -1 || key == 50 ? 0 : key == -2 || key == 56 ? 2 : key == -3 || key == 52 ? -1 : key == -4 || key == 54 ? 1 : 9;
        if (direction != 9) {
            pendingSteps.addElement(new Integer(direction));
        } else if ((key == -5 || key == 53) && stepLeft == 0) {
            talk();
        } else if (key == -6) {
            menuIndex = 0;
            state = SCENE_MENU;
        } else if (key == 51 && paused2) {
            noEncounter = !noEncounter;
            addLine(noEncounter ? "轻功：不遇敌" : "轻功已关闭");
        }
    }

    // a key released while walking drops the steps it asked for
    final void dispatchKey(int key) {
        // Only the negative codes are read here, so the number keys' steps stay queued; every
        // queued step of that direction is removed.
        int direction = key == -1 ? 0 : key == -2 ? 2 : key == -3 ? -1 : key == -4 ? 1 : 9;
        for (int i = pendingSteps.size() - 1; i >= 0; i--) {
            if (((Integer) pendingSteps.elementAt(i)).intValue() == direction) {
                pendingSteps.removeElementAt(i);
            }
        }
    }

    // no more steps
    final void onCancel() {
        pendingSteps.removeAllElements();
    }

    private void updateScene() {
        // The running command goes first, then the next queued one, so script commands start one
        // frame apart.
        if (currentCommand != null) {
            updateCommand();
        } else if (commandQueue.size() > 0) {
            nextCommand();
        }
        updateAnim();
        if (stepLeft > 0) {
            // Four pixels a frame: a 16-pixel step takes 4 frames, and stepDone runs only when
            // stepLeft comes to exactly 0, so the tile width must be a multiple of 4.
            heroX += 4 * stepX(player.direction);
            heroY += 4 * stepY(player.direction);
            stepLeft -= 4;
            ActionHandler.tick(player);
            updateCamera();
            if (stepLeft == 0) {
                stepDone();
            }
        } else if (pendingSteps.size() > 0 && currentCommand == null && state == SCENE) {
            int direction = ((Integer) pendingSteps.elementAt(0)).intValue();
            pendingSteps.removeElementAt(0);
            // The hero turns even when the step is blocked.
            player.direction = direction;
            ActionHandler.refresh(player);
            // The hero's frame box at the next cell must pass checkCollision before the step
            // starts.
            if (blocked(player, heroX + TileMap.tileWidth * stepX(direction), heroY + TileMap.tileHeight * stepY(direction)) == 0) {
                stepLeft = TileMap.tileWidth;
                actionCount++;
            }
        }
    }

    // the people walking in the scene step on
    final void updateAnim() {
        for (int i = 0; i < people.size(); i++) {
            Actor person = (Actor) people.elementAt(i);
            // Only people whose moving flag is set animate, on even ticks.
            if (person.moving && animTick % 2 == 0) {
                ActionHandler.tick(person);
            }
        }
    }

    // the hero reached the next cell: an exit, an event place, or a fight
    private void stepDone() {
        int cellX = toCellX(heroX);
        int cellY = toCellY(heroY);
        for (int i = 0; i < places.size(); i++) {
            ObjectData place = (ObjectData) places.elementAt(i);
            int x = cellValue(place, "x");
            int y = cellValue(place, "y");
            // A place covers cells x to x + w − 1 and y to y + h − 1.
            if (cellX >= x && cellY >= y && cellX < x + cellValue(place, "w") && cellY < y + cellValue(place, "h")) {
                if (place.typeCode == 2) {
                    pendingSteps.removeAllElements();
                    int to = cellValue(place, "scene");
                    // A negative "scene" leaves to the world map; any other value loads that scene
                    // at cell ("tx", "ty") facing "dir".
                    if (to < 0) {
                        WorldMap.enter(this, worldPoint, 0, 1, 0, SCENE);
                    } else {
                        showLoading(false);
                        loadMap(to, toScreenX(cellValue(place, "tx")), toScreenY(cellValue(place, "ty")), cellValue(place, "dir"));
                        resetMode();
                    }
                    // An exit ends the check: no event or fight on that step.
                    return;
                }
                Vector event = sceneEvents.findQueue(cellValue(place, "event"));
                // Each flag runs its event once; places without "flag" share flag 0 with each
                // other.
                if (event != null && !placeEventFlags[cellValue(place, "flag")]) {
                    placeEventFlags[cellValue(place, "flag")] = true;
                    runQueue(sceneEvents, event);
                    return;
                }
            }
        }
        // Counts steps since the last fight: none on the first two steps, then the rate is checked
        // on each step, and a fight resets the count.
        spawnTimer++;
        if (encounterRate > 0 && !(paused2 && noEncounter) && spawnTimer > 2
                && GameUtil.nextRandom(random, 100) < encounterRate) {
            spawnTimer = 0;
            spawnCount++;
            randomFight();
        }
    }

    // 5 or fire: the person in front of the hero says what he has to say
    private void talk() {
        // The cell in front of the hero.
        int x = heroX + TileMap.tileWidth * stepX(player.direction);
        int y = heroY + TileMap.tileHeight * stepY(player.direction);
        for (int i = 0; i < people.size(); i++) {
            Actor person = (Actor) people.elementAt(i);
            // Anyone less than a tile away on both axes from that cell counts, so a person still
            // walking between cells can be spoken to.
            if (Math.abs(person.originX - x) < TileMap.tileWidth && Math.abs(person.originY - y) < TileMap.tileHeight) {
                // The person turns to face the hero: 1 and −1 swap, and 2 − direction turns 0 into
                // 2 and 2 into 0.
                person.direction = player.direction == 1 ? -1 : player.direction == -1 ? 1 : 2 - player.direction;
                ActionHandler.refresh(person);
                // A talk with the current progress id comes first; talk 0 is the fallback.
                Vector words = person.findQueue(progress);
                if (words == null) {
                    words = person.findQueue(0);
                }
                if (words != null) {
                    runQueue(person, words);
                }
                // Only the first person found is spoken to, even if he has nothing to say.
                return;
            }
        }
    }

    private void drawScene(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int firstX = cameraX / TileMap.tileWidth;
        int firstY = cameraY / TileMap.tileHeight;
        // One column and row past the screen's width in tiles is drawn, covering the partly shown
        // tile: camera 20 with 16-pixel tiles starts at column 1, drawn at x −4.
        for (int cx = firstX; cx < map.columns && cx <= firstX + GameCanvas.screenWidth / TileMap.tileWidth; cx++) {
            for (int cy = firstY; cy < map.rows && cy <= firstY + GameCanvas.screenHeight / TileMap.tileHeight; cy++) {
                map.drawTiles(g, cx * TileMap.tileWidth - cameraX, cy * TileMap.tileHeight - cameraY, cx, cy);
            }
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        for (int i = 0; i < people.size(); i++) {
            Actor person = (Actor) people.elementAt(i);
            // Drawn at the middle of the cell, with GameUtil.isMinusOne(direction) as the flip
            // argument.
            Animation.paint(walkAnim(person), g, person.originX + TileMap.tileWidth / 2 - cameraX, person.originY - cameraY, person.animSequence,
                    person.animFrame, GameUtil.isMinusOne(person.direction));
        }
        // The hero is drawn after the people, so he stands in front of them.
        Animation.paint(heroAnim, g, heroX + TileMap.tileWidth / 2 - cameraX, heroY - cameraY, player.animSequence, player.animFrame,
                GameUtil.isMinusOne(player.direction));
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0xffffff);
        g.drawString(banner, 4, 2, 0);
        // The speech box is shown for the "say" (0) and "ask" (68) commands.
        if (currentCommand != null && (currentCommand.type == 0 || currentCommand.type == 68)) {
            paintSpeech(g);
        }
        drawOverlay(g, true);
    }

    // the menu of the scene (left soft key): the bag, the paid shop, saving, the world map
    private void sceneMenuKey(int key) {
        if (key == -1 || key == 50) {
            // Moves up with wraparound: from 0 it goes to the last item, 3.
            menuIndex = (menuIndex + SCENE_MENU_ITEMS.length - 1) % SCENE_MENU_ITEMS.length;
        } else if (key == -2 || key == 56) {
            menuIndex = (menuIndex + 1) % SCENE_MENU_ITEMS.length;
        } else if (key == -7) {
            state = SCENE;
        } else if (key == -5 || key == -6 || key == 53) {
            // The state goes back to SCENE before the choice runs, so anything pushed below
            // records the scene to return to.
            state = SCENE;
            if (menuIndex == 0) {
                openItemMenu();
            } else if (menuIndex == 1) {
                openShop();
            } else if (menuIndex == 2) {
                // Pushed as "2@0"; popMode brings the save menu back to the scene.
                modeStack.addElement("" + state + "@0");
                state = SAVE_MENU;
                saveSlot = 0;
            } else {
                WorldMap.enter(this, worldPoint, 0, 0, 0, SCENE);
            }
        }
    }

    private void paintSceneMenu(Graphics g) {
        int lineHeight = GameCanvas.font.getHeight();
        int w = 80;
        int h = SCENE_MENU_ITEMS.length * lineHeight + 10;
        drawScrollList(g, SCENE_MENU_ITEMS, GameCanvas.screenWidth - w - 4, 20, w, h, menuIndex);
    }

    // the save slots: fire saves the journey into the chosen one
    private void saveMenuKey(int key) {
        if (key == -1 || key == 50) {
            // (slot + 2) % 3 is one slot back: 0 goes to 2.
            saveSlot = (saveSlot + 2) % 3;
        } else if (key == -2 || key == 56) {
            saveSlot = (saveSlot + 1) % 3;
        } else if (key == -7) {
            popMode();
        } else if (key == -5 || key == -6 || key == 53) {
            // Named after the scene banner and the first party member's name and level, with the
            // date and time.
            saveNames[saveSlot] = "#" + banner + "/&" + Fighter.getName(((Fighter) party.elementAt(0)).kind) + " LV"
                    + ((Fighter) party.elementAt(0)).level + "&" + getDate() + " " + getTime();
            new SaveManager(this, canvas).saveGame(true);
            // Back to the scene, with a box saying the save is done.
            popMode();
            openDialog("存档成功", null);
        }
    }

    // reads the journey of saveSlot back, in the order SaveManager.saveGame wrote it
    private void loadGame() {
        showLoading(false);
        resetJourney();
        RecordStore store = null;
        try {
            // false: a slot never saved throws, and the catch sends the game back to the main
            // menu.
            store = RecordStore.openRecordStore(GameCanvas.storePrefix + "Game" + saveSlot, false);
            byte[] record = store.getRecord(1);
            // The record is copied out and the store closed before any of it is parsed.
            store.closeRecordStore();
            SaveManager saves = new SaveManager(this, canvas);
            saves.input = new ByteArrayInputStream(record);
            saves.dataIn = new DataInputStream(saves.input);
            // Each load call reads the next part of the same stream, so the order must be kept.
            saves.loadGameInfo();
            saves.loadTasks();
            for (int i = 0; i < saves.bagCount; i++) {
                bags[i] = saves.loadItems();
            }
            party = saves.loadMonsters();
            // The enemies are read in the same form right after the party.
            enemies = saves.loadMonsters();
        } catch (Exception e) {
            // After a failure the store is closed through SaveManager and nothing of the journey
            // is kept.
            SaveManager.closeStore(store);
            backToMenu();
            return;
        }
        for (int i = 0; i < party.size(); i++) {
            // the saved record keeps no base stats: they come back from the level and the data
            Fighter hero = (Fighter) party.elementAt(i);
            Fighter.recalcStats(hero);
            if (!hero.alive) {
                // A member saved as fallen stays at 0 hp after the stats are rebuilt.
                hero.hp = 0;
            }
        }
        // the story is as far as its last task
        for (int i = 0; i < buffs.size(); i++) {
            // Each saved task adds a SkillTable2 to buffs; the highest task id becomes the
            // progress.
            progress = Math.max(progress, ((SkillTable2) buffs.elementAt(i)).taskId);
        }
        // the hero's cell was saved, not his pixel position
        loadMap(currentScene, toScreenX(heroX), toScreenY(heroY), 2);
        // The game goes on in the scene with no pushed states.
        resetMode();
    }

    // the main menu again
    private void backToMenu() {
        // The battle and any open boxes are dropped before the menu takes over.
        battle = null;
        popup = null;
        MenuScreen menu = MenuScreen.getInstance(canvas);
        canvas.show(menu);
        menu.start();
    }

    // re-creates a scene entry kept across saves
    final void addPending2(int actionId, int x, int y, int rank, int unused) {
        // Only the action id is kept; the other arguments are not stored.
        EquipmentEntry entry = new EquipmentEntry();
        entry.actionId = actionId;
        equipments.addElement(entry);
    }

    // replays a change a scene went through (a "cmd*rest" entry of log2); the scenes of this journey
    // keep their changes in placeEventFlags, so log2 stays empty and there is nothing to replay
    static void setCollisionBoxes(int command, String rest) {
    }

    final void setEntering(boolean entering) {
        // True while the world map is open; buildScene clears it.
        active2 = entering;
    }

    // ---- the script ----

    // the command running now, and the ones after it
    Message currentCommand;
    /**
     * Filled by parseEventScript, emptied front first by nextCommand.
     */
    Vector commandQueue = new Vector();
    boolean waitingInput, muted;
    int delay;
    String hintText, currentText;
    // the script waits on a shop, a bag or a payment and goes on with this person's talk
    static Actor nextScreen;
    /**
     * The two numbers of the last "activate" command.
     */
    int originX, originY;
    // the person whose talk runs, the lines still to read, and how much of the speech shows
    private Actor scriptOwner;
    private Vector scriptLines = new Vector();
    // the teaching fight waits for the first fight of a new game; the rest of a talk waits for its end
    boolean teaching;
    /**
     * The commands left when the teaching fight began; leaveBattle puts them back.
     */
    private Vector talkAfterFight;
    /**
     * How many letters of the speech are shown; handleEvent resets it for each command.
     */
    private int shownChars;
    private Image speakerFace;

    private void runQueue(Actor owner, Vector talk) {
        scriptOwner = owner;
        scriptLines.removeAllElements();
        // Element 0 is the talk's id, so the commands start at 1.
        for (int i = 1; i < talk.size(); i++) {
            scriptLines.addElement(talk.elementAt(i));
        }
        // Whatever was left of the last talk is dropped.
        commandQueue.removeAllElements();
        parseEventScript();
    }

    // the lines of the talk become commands
    final void parseEventScript() {
        // Each line is "name=arg|arg"; a line without '=' has no arguments.
        while (scriptLines.size() > 0) {
            String line = (String) scriptLines.elementAt(0);
            scriptLines.removeElementAt(0);
            int eq = line.indexOf('=');
            String name = eq < 0 ? line : line.substring(0, eq);
            String[] args = eq < 0 ? new String[0] : split(line.substring(eq + 1), '|');
            Message command;
            // "say=3|text" is a speech by man 3 with the scene's talk owner attached;
            // "ask=id|text" is a question whose "yes" runs talk id.
            if (name.equals("say")) {
                command = new Dialog(0, Integer.parseInt(args[0]), args[1], scriptOwner);
            } else if (name.equals("ask")) {
                command = new Dialog(68, Integer.parseInt(args[0]), args[1]);
            } else if (name.equals("walk")) {
                // "walk=5|7" walks the talk's owner to cell (5, 7).
                command = new Component(22, 0, Integer.parseInt(args[0]), Integer.parseInt(args[1]), scriptOwner);
            } else if (name.equals("fight")) {
                // "fight=..." keeps the whole comma-separated list; handleEvent splits it into
                // "type&level&skill" monsters.
                command = new Component(30, args[0]);
            } else if (name.equals("shop")) {
                command = new Component(31, 0);
            } else if (name.equals("open")) {
                // "open=4" marks world map point 4 as open.
                command = new Component(21, Integer.parseInt(args[0]), true);
            } else if (name.equals("progress")) {
                command = new Component(25, Integer.parseInt(args[0]));
            } else if (name.equals("world")) {
                command = new Component(40, 1);
            } else if (name.equals("activate")) {
                command = new Component(41, Integer.parseInt(args[0]), Integer.parseInt(args[1]));
            } else if (name.equals("item")) {
                command = new Component(42, Integer.parseInt(args[0]), Integer.parseInt(args[1]), 0);
            } else if (name.equals("hint")) {
                command = new Dialog(1, args[0], Integer.parseInt(args[1]));
            } else if (name.equals("choose")) {
                command = new Dialog(2, args[0], 0);
            } else if (name.equals("frame")) {
                int[] rect = new int[args.length];
                for (int i = 0; i < args.length; i++) {
                    rect[i] = Integer.parseInt(args[i]);
                }
                command = new Dialog(4, rect);
            } else if (name.equals("wait")) {
                command = new Component(5, Integer.parseInt(args[0]));
            } else if (name.equals("end")) {
                command = new Component(6, 0);
            } else if (name.equals("credits")) {
                // Any other name gives silver: "gold=200" adds 200; such a line needs a number
                // after '='.
                command = new Component(82, 0);
            } else {
                command = new Component(43, Integer.parseInt(args[0]));
            }
            commandQueue.addElement(command);
        }
        // in the teaching fight its first message starts on the player's turn
        if (battle != null && currentCommand == null && commandQueue.size() > 0) {
            battle.nextMessage();
        }
    }

    // the parts of a text between the separators
    private static String[] split(String text, char separator) {
        // Empty parts are kept: "a||b" gives "a", "", "b", a text without the separator gives one
        // part, and a trailing separator gives an empty last part.
        Vector parts = new Vector();
        int start = 0;
        int bar;
        while ((bar = text.indexOf(separator, start)) != -1) {
            parts.addElement(text.substring(start, bar));
            start = bar + 1;
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    private void nextCommand() {
        // The running command ends; the next one, if any, starts at once.
        currentCommand = null;
        if (commandQueue.size() > 0) {
            currentCommand = (Message) commandQueue.elementAt(0);
            commandQueue.removeElementAt(0);
            handleEvent(currentCommand);
        }
    }

    // starts one command
    final void handleEvent(Message command) {
        // A case that returns leaves the command running for updateCommand and handleKey; a case
        // that breaks ends it at the bottom, and updateScene starts the next command on the
        // following frame.
        shownChars = 0;
        switch (command.type) {
        case 0:
        case 68:
            Dialogue.current = (Dialog) command;
            // the speaker's face, read once for the whole speech
            int speaker = command.type == 0 ? ((Dialog) command).index : 0;
            speakerFace = speaker > 0 ? GameUtil.loadImage(null, characters[speaker].headPath) : null;
            return;
        case 22: {
            Component walk = (Component) command;
            Actor walker = walk.handler;
            // No path ends the command at once and the walker stays where he is.
            int[][] path = new PathFinder(this, walker).findPath(toCellX(walker.originX), toCellY(walker.originY), walk.posX, walk.posY);
            if (path == null) {
                break;
            }
            walk.xs = new int[path.length];
            walk.ys = new int[path.length];
            // The path's entries are taken from last to first and turned into pixel waypoints.
            for (int i = 0; i < path.length; i++) {
                walk.xs[i] = toScreenX(path[path.length - 1 - i][0]);
                walk.ys[i] = toScreenY(path[path.length - 1 - i][1]);
            }
            // From here on `code` is the index of the next waypoint.
            walk.code = 0;
            walker.behavior = walk;
            walker.moving = true;
            return;
        }
        case 30:
            // the talk goes on after the fight
            currentCommand = null;
            // Split at ',' into one monster per entry.
            startBattle(split(((Component) command).text, ','), true);
            return;
        case 31:
            // the talk waits until the shop is left
            nextScreen = scriptOwner;
            shop = new ItemActionScreen(this, canvas, 0);
            modeStack.addElement("" + state + "@0");
            state = SHOP;
            return;
        case 21:
            openPoints[((Component) command).code] = ((Component) command).selected;
            break;
        case 25:
            // the story reaches a task, which the journey keeps
            progress = ((Component) command).code;
            // The task is kept in buffs, which loadGame reads back to rebuild the progress.
            buffs.addElement(new SkillTable2(this, progress));
            break;
        case 40:
            currentCommand = null;
            // The command number tells the world map what to do.
            WorldMap.enter(this, worldPoint, 0, ((Component) command).code, 0, SCENE);
            return;
        case 41:
            originX = ((Component) command).posX;
            originY = ((Component) command).posY;
            nextScreen = scriptOwner;
            // The script goes on when branchOnFlag or resumeTalk clears the command.
            PurchaseMenu.activateGame(this);
            return;
        case 42: {
            Component gift = (Component) command;
            // The item id and the count come from the two arguments.
            addItem(newItem(gift.code, gift.posX));
            openDialog("获得" + WeaponTable.getName(null, gift.code, this) + " x" + gift.posX, null);
            break;
        }
        case 1:
            // the teaching fight: a hint that waits for its key, a command to choose, a frame that moves
            // from one place to another, a wait until heroes opened their wheels, the end
            hintText = ((Dialog) command).text;
            delay = ((Dialog) command).index;
            waitingInput = true;
            return;
        case 2:
            currentText = ((Dialog) command).text;
            return;
        case 4:
            battle.highlightRect = ((Dialog) command).values;
            // The ninth number of the "frame" command is the battle phase, so it needs at least
            // nine numbers.
            battle.phase = battle.highlightRect[8];
            return;
        case 5:
            // The wait is given as the battle's cooldown.
            battle.cooldown = ((Component) command).code;
            return;
        case 6:
            return;
        case 82:
            // the end of the journey: the closing credits roll, then the main menu comes
            backToMenu();
            // Cleared so the canvas does not start the intro over the credits.
            pendingScreen = 0;
            MenuScreen.getInstance(canvas).startScrollCredits();
            GameCanvas.scrollText(canvas.setting("credits"));
            break;
        case 43:
            silverHeld += ((Component) command).code;
            silverEarned += ((Component) command).code;
            openDialog("获得银两 " + ((Component) command).code, null);
            break;
        default:
            break;
        }
        currentCommand = null;
    }

    // a running command goes on: the speech shows letter by letter, a person walks his path
    private void updateCommand() {
        if (currentCommand.type == 0 || currentCommand.type == 68) {
            updateText();
        } else if (currentCommand.type == 31) {
            // back in the scene from the shop's lists
            nextScreen = null;
            nextCommand();
        } else if (currentCommand.type == 22) {
            Component walk = (Component) currentCommand;
            Actor walker = walk.handler;
            if (walk.code >= walk.xs.length) {
                walker.moving = false;
                walker.behavior = null;
                nextCommand();
                return;
            }
            // The walker moves 2 pixels a frame, along x first and then y; a waypoint counts as
            // reached only on an exact match, so distances must be even.
            int dx = walk.xs[walk.code] - walker.originX;
            int dy = walk.ys[walk.code] - walker.originY;
            walker.direction = dx > 0 ? 1 : dx < 0 ? -1 : dy > 0 ? 2 : 0;
            ActionHandler.refresh(walker);
            walker.originX += dx > 0 ? 2 : dx < 0 ? -2 : 0;
            walker.originY += dy > 0 ? 2 : dy < 0 ? -2 : 0;
            if (walker.originX == walk.xs[walk.code] && walker.originY == walk.ys[walk.code]) {
                walk.code++;
            }
        }
    }

    final void updateText() {
        if (shownChars < ((Dialog) currentCommand).text.length()) {
            // One more letter a frame until the whole text shows.
            shownChars++;
        }
    }

    // a key on the running command: a speech shows all at once, then ends; a question is answered
    final void handleKey(int key) {
        if (currentCommand == null) {
            return;
        }
        if (currentCommand.type == 0) {
            advanceSpeech();
        } else if (currentCommand.type == 68 && (key == -6 || key == -5 || key == 53 || key == -7)) {
            Dialog question = (Dialog) currentCommand;
            Dialogue.current = null;
            currentCommand = null;
            // param is the talk run on "yes"; "no" looks for talk −1.
            branchOnFlag(question.param, -1, scriptOwner, key != -7);
        }
    }

    final void advanceSpeech() {
        Dialog speech = (Dialog) currentCommand;
        // The first key shows the whole text; the next one ends the speech.
        if (shownChars < speech.text.length()) {
            shownChars = speech.text.length();
            return;
        }
        Dialogue.current = null;
        nextCommand();
    }

    // the script goes on after a question or a payment: the talk "yes" of the person, the talk "no",
    // or (no talk given) the lines that follow
    final void branchOnFlag(int yes, int no, Actor owner, boolean ok) {
        nextScreen = null;
        // A branch that is found replaces the queue; with none the commands already queued go on.
        Vector branch = owner == null ? null : owner.findQueue(ok ? yes : no);
        if (branch != null) {
            runQueue(owner, branch);
        }
        currentCommand = null;
    }

    // the shop or bag the script waited on is closed: the talk goes on
    static void resumeTalk(Actor owner) {
        nextScreen = null;
        // Clearing the command lets updateScene start the next queued one.
        canvas.game.currentCommand = null;
    }

    // the scene the shop was opened from
    final void refreshRows() {
        popMode();
    }

    private void paintSpeech(Graphics g) {
        Dialog speech = (Dialog) currentCommand;
        int lineHeight = GameCanvas.font.getHeight();
        // Four lines high with 16 pixels of margin: with 16-pixel lines, 80 pixels.
        int h = lineHeight * 4 + 16;
        int y = GameCanvas.screenHeight - h - 2;
        drawPanel(g, 2, y, GameCanvas.screenWidth - 4, h);
        // "ask" and speaker 0 show no name.
        String name = speech.type == 0 && speech.index > 0 ? characters[speech.index].name : "";
        int textX = 10;
        if (speakerFace != null) {
            g.drawImage(speakerFace, 6, y - speakerFace.getHeight(), 0);
        }
        g.setColor(0xffe080);
        g.drawString(name, textX, y + 4, 0);
        String shown = speech.text.substring(0, Math.min(shownChars, speech.text.length()));
        // An empty start is wrapped as one space, so the box has a line from the first frame.
        String[] lines = GameUtil.wrapText(shown.length() == 0 ? " " : shown, GameCanvas.screenWidth - 24, 0);
        // The name takes the first row, so at most three lines of text fit.
        for (int i = 0; lines != null && i < lines.length && i < 3; i++) {
            g.setColor(0xffffff);
            GameUtil.drawMarkupTextAt(g, lines[i], textX, y + 6 + (i + 1) * lineHeight, 0, GameCanvas.font);
        }
        if (speech.type == 68) {
            g.setColor(0xffff00);
            g.drawString("是", 6, GameCanvas.screenHeight - lineHeight - 4, 0);
            g.drawString("否", GameCanvas.screenWidth - 6 - GameCanvas.font.stringWidth("否"), GameCanvas.screenHeight - lineHeight - 4, 0);
        }
    }

    // ---- battle ----

    BattleScreen battle;
    /**
     * Rows per side in the current battle, 2 or 3.
     */
    static int slotCount;
    Fighter[] heroes, enemySlots, targets;
    Vector reserveList, listE, actionQueue, waitingEnemies, visibleItems;
    int[] counts, heroShiftX, heroBaseX, enemyShiftX, chances;
    int enemyColumnX = 60, anchorX = 30, slideOffset, returnMode, turn, subTurn, battleResult, moveCount;
    int targetSlot, homeX, homeY, awayX, awayY, commandIndex, actionType, selectedIndex, scrollY;
    int shakeTicks, pauseTimer, stateTimer;
    static int reserveOptionIndex, transitionFrame;
    static boolean busy2, pendingResult;
    // what a successful flight leaves behind
    static Object targetStoredA, pending, labels;
    boolean ready, busy, targetEnemies, fixedBattle, freeKill, statusShown, dirty, inFight;
    Fighter activeHero, activeEnemy, swapTarget, leftPanel;
    String[] commandLabels, reserveOptions;
    byte[][] menuState, cellStates = new byte[3][4];
    // the bag or shop open now, and what the battle's item use leaves behind
    ItemActionScreen shop;
    Object itemMenu, selected2;
    Image battleBackdrop, bodyImage, menuWheelImage, menuSideImage, arrowImage, weaponIcon;
    Image[] digitImages, stateImages;
    Animation menuCursorAnim, killIconAnim, transitionAnim, deathAnim, animA, animB, dashAnim, downAnim, magicA, magicB, magicC;
    // party members who went up a level, to be told
    private Vector levelUps = new Vector();

    private void loadBattleImages() {
        // The pictures are loaded on the first battle and kept for later ones.
        if (bodyImage != null) {
            return;
        }
        bodyImage = GameUtil.loadImage(null, "/battle/shadow.png");
        menuWheelImage = GameUtil.loadImage(null, "/battle/wheel.png");
        menuSideImage = GameUtil.loadImage(null, "/battle/side.png");
        digitImages = new Image[5];
        for (int i = 0; i < digitImages.length; i++) {
            digitImages[i] = GameUtil.loadImage(null, "/battle/num" + i + ".png");
        }
        stateImages = new Image[]{GameUtil.loadImage(null, "/battle/state0.png"), GameUtil.loadImage(null, "/battle/state1.png")};
        menuCursorAnim = new Animation("/battle/wheelcursor.ani");
        killIconAnim = new Animation("/battle/killicon.ani");
        transitionAnim = new Animation("/battle/result.ani");
        deathAnim = new Animation("/battle/death.ani");
        animA = new Animation("/battle/hit.ani");
        animB = new Animation("/battle/impact.ani");
        dashAnim = new Animation("/battle/dash.ani");
        downAnim = new Animation("/battle/down.ani");
        magicA = new Animation("/battle/magica.ani");
        magicB = new Animation("/battle/magicb.ani");
        magicC = new Animation("/battle/magicc.ani");
    }

    // a fight of one to three of the scene's monsters, picked at random
    private void randomFight() {
        String[] kinds = split(encounterMonsters, ',');
        // One to three monsters, each picked from the scene's list, so the same kind can come
        // twice.
        String[] picked = new String[1 + GameUtil.nextRandom(random, 3)];
        for (int i = 0; i < picked.length; i++) {
            picked[i] = kinds[GameUtil.nextRandom(random, kinds.length)];
        }
        startBattle(picked, false);
    }

    // a battle with monsters given as "type&level&skill" (skill -1: none); as many rows as monsters,
    // two at least and three at most (the others wait to come in), and the party fills them in its order
    final void startBattle(String[] monsters, boolean fixed) {
        loadBattleImages();
        enemies.removeAllElements();
        for (int i = 0; i < monsters.length; i++) {
            String[] entry = split(monsters[i], '&');
            Fighter monster = new Fighter(this, Integer.parseInt(entry[0]));
            Fighter.setLevel(monster, Integer.parseInt(entry[1]), false);
            if (Integer.parseInt(entry[2]) >= 0) {
                Fighter.addEntry(monster, Integer.parseInt(entry[2]), 1);
            }
            enemies.addElement(monster);
        }
        // One monster gives 2 rows, 4 monsters give 3 rows with the fourth waiting.
        slotCount = Math.max(2, Math.min(3, monsters.length));
        heroes = new Fighter[slotCount];
        enemySlots = new Fighter[slotCount];
        // With only 2 rows the third party member starts in reserve.
        for (int i = 0; i < party.size() && i < slotCount; i++) {
            heroes[i] = (Fighter) party.elementAt(i);
        }
        waitingEnemies = new Vector();
        for (int i = 0; i < enemies.size(); i++) {
            Fighter monster = (Fighter) enemies.elementAt(i);
            if (i < slotCount) {
                enemySlots[i] = monster;
            } else {
                waitingEnemies.addElement(monster);
            }
        }
        // Every fighter starts with no action, no charges and no animation.
        for (int i = 0; i < party.size() + enemies.size(); i++) {
            Fighter f = (Fighter) (i < party.size() ? party.elementAt(i) : enemies.elementAt(i - party.size()));
            Fighter.clearAction(f);
            f.acted = false;
            f.hasAnim = false;
            f.charges.removeAllElements();
        }
        counts = new int[slotCount];
        heroShiftX = new int[slotCount];
        heroBaseX = new int[slotCount];
        enemyShiftX = new int[slotCount];
        chances = new int[]{0, 30, 25};
        menuState = new byte[3][2];
        cellStates = new byte[3][4];
        actionQueue = new Vector();
        // The reserve list is the party itself, not a copy.
        reserveList = party;
        listE = new Vector();
        visibleItems = new Vector();
        turn = 0;
        subTurn = 0;
        battleResult = 0;
        slideOffset = 0;
        moveCount = 4;
        ready = false;
        busy = false;
        activeHero = null;
        activeEnemy = null;
        swapTarget = null;
        targets = null;
        commandLabels = null;
        fixedBattle = fixed;
        // steps since the last fight
        spawnTimer = 0;
        freeKill = false;
        dirty = true;
        // The teaching fight alone is inFight and not muted.
        inFight = teaching;
        muted = !teaching;
        if (teaching) {
            teaching = false;
            // The rest of the talk that started the fight is put aside.
            talkAfterFight = commandQueue;
            commandQueue = new Vector();
            // Lines end at '\n'; trim drops the '\r' and spaces, and empty lines are skipped.
            String[] lines = split(canvas.readText("/script/teach.txt"), '\n');
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].trim().length() > 0) {
                    scriptLines.addElement(lines[i].trim());
                }
            }
        }
        BattleScreen.comboActive = false;
        BattleScreen.comboReady = false;
        battleBackdrop = GameUtil.loadImage(null, "/battle/bg" + battleBackground + ".png");
        battle = new BattleScreen(this, canvas);
        // Pushed states from the scene are dropped; fadeIn then opens the curtain into state 16.
        modeStack.removeAllElements();
        fadeIn(16);
    }

    private void updateBattle() {
        battle.update();
        // battle.update can end the fight and clear the battle through leaveBattle, so nothing
        // else runs that frame.
        if (battle == null) {
            return;
        }
        for (int i = 0; i < heroes.length; i++) {
            Fighter hero = heroes[i];
            if (hero == null) {
                continue;
            }
            // A hero in state 8 while a member waits in swapTarget gives his row to that member.
            if (hero.state == 8 && swapTarget != null) {
                // the member sent from the reserve takes the place of the one who left
                Fighter in = swapTarget;
                swapTarget = null;
                heroes[i] = in;
                Fighter.clearAction(in);
                in.state = 4;
                in.actionCode = 1;
                in.facing = -1;
                // The newcomer is shifted by his first frame's width plus 30 pixels.
                heroShiftX[i] = Animation.getFrameSize(Fighter.getAnimation(in.kind, this), 0, 0)[0] + 30;
                if (activeHero == hero) {
                    activeHero = in;
                }
            } else if ((hero.state == 7 || hero.state == 4) && hero != activeHero && hero != activeEnemy) {
                Fighter.tick(hero);
            }
        }
        // On the player's turn the first fallen enemy in state 0 makes way for a waiting one; at
        // most one per frame.
        if (turn == 1 && waitingEnemies.size() > 0) {
            for (int i = 0; i < enemySlots.length; i++) {
                if (enemySlots[i] != null && !enemySlots[i].alive && enemySlots[i].state == 0) {
                    targetSlot = i;
                    battle.replaceEnemy();
                    break;
                }
            }
        }
        if (battle.effectAnim != null && state == 16) {
            // The kill effect shows on its own and popMode returns to the command wheel.
            modeStack.addElement("" + state + "@0");
            state = KILL;
        }
    }

    // true while a fighter of that side (heroes, or enemies with the ones still to come) lives
    final boolean sideAlive(boolean heroSide) {
        Fighter[] side = heroSide ? heroes : enemySlots;
        for (int i = 0; i < side.length; i++) {
            if (side[i] != null && side[i].alive) {
                return true;
            }
        }
        // Enemies still waiting keep the enemy side alive even with every row fallen.
        return !heroSide && waitingEnemies.size() > 0;
    }

    // the next monster waiting to come in
    static Fighter findFreeUnit(Vector waiting, Fighter[] slots, Vector stages) {
        if (waiting.size() == 0) {
            return null;
        }
        // The first in line comes next; the slots and stages do not change the choice.
        Fighter next = (Fighter) waiting.elementAt(0);
        waiting.removeElementAt(0);
        return next;
    }

    // what a hit adds to the fighter's share of the victory
    static int calcStep(Fighter actor, int damage, Fighter target) {
        // The size of the damage, sign dropped, whatever the fighters are.
        return Math.abs(damage);
    }

    // a member of the party who is alive and not on the field may be sent in
    final boolean canSwap(Fighter member) {
        if (!member.alive) {
            return false;
        }
        // Anyone already on a row is not offered.
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i] == member) {
                return false;
            }
        }
        return true;
    }

    // the combined attacks a hero has learned, or his own skills
    static int getSkillCount(Fighter fighter) {
        GameScreen game = canvas.game;
        if (BattleScreen.comboActive) {
            // In a combined attack only columns 4 and 5 count, so the answer is 0 to 2.
            return (game.learnedSkills[fighter.kind][4] != 0 ? 1 : 0) + (game.learnedSkills[fighter.kind][5] != 0 ? 1 : 0);
        }
        int count = 0;
        // Otherwise the four own skill rows, counting the ones not set to −1.
        for (int i = 0; i < 4; i++) {
            if (fighter.skills[i][0] != -1) {
                count++;
            }
        }
        return count;
    }

    final int slotOf(Fighter fighter, boolean heroSide) {
        Fighter[] side = heroSide ? heroes : enemySlots;
        for (int i = 0; i < side.length; i++) {
            if (side[i] == fighter) {
                return i;
            }
        }
        // A fighter on neither side gives 0, the same as the first row.
        return 0;
    }

    final Vector getSelectedHeroes() {
        return party;
    }

    final String describeUnit(Fighter fighter, boolean full) {
        return Fighter.getName(fighter.kind);
    }

    // experience a hero needs to go from this level to the next
    static int expForLevel(int level) {
        // Level 3 needs 20 × 3 × 3 = 180.
        return 20 * level * level;
    }

    // party members whose experience reached the next level go up; false when one did
    final boolean tryEvolve() {
        boolean none = true;
        for (int i = 0; i < party.size(); i++) {
            Fighter hero = (Fighter) party.elementAt(i);
            // A loop, so one large gain can raise several levels, each noted in levelUps.
            while (hero.alive && hero.level < Fighter.levelCap && hero.experience >= hero.expStep) {
                Fighter.levelUp(hero);
                levelUps.addElement(Fighter.getName(hero.kind) + "升到" + hero.level + "级");
                none = false;
            }
        }
        // true when nobody went up, which is why endBattle shows the level-ups on false.
        return none;
    }

    final void showLevelUps() {
        for (int i = 0; i < levelUps.size(); i++) {
            openDialog((String) levelUps.elementAt(i), null);
        }
        levelUps.removeAllElements();
    }

    // one level more for every member of the party below the level cap
    final void activateAll() {
        for (int i = 0; i < party.size(); i++) {
            Fighter hero = (Fighter) party.elementAt(i);
            if (hero.level < Fighter.levelCap) {
                // Experience is set to exactly one level's worth before levelUp.
                hero.experience = hero.expStep;
                Fighter.levelUp(hero);
            }
        }
    }

    final boolean allReady() {
        for (int i = 0; i < party.size(); i++) {
            if (((Fighter) party.elementAt(i)).level < Fighter.levelCap) {
                return false;
            }
        }
        return true;
    }

    final boolean hasHighLevelMember() {
        for (int i = 0; i < party.size(); i++) {
            // Over level 89.
            if (((Fighter) party.elementAt(i)).level > 89) {
                return true;
            }
        }
        return false;
    }

    // a won battle: experience, silver and the monsters' drops, then back to the scene
    final void endBattle() {
        int exp = 0;
        int silver = 0;
        Vector found = new Vector();
        for (int i = 0; i < enemies.size(); i++) {
            Fighter monster = (Fighter) enemies.elementAt(i);
            // Level 2 and level 3 monsters give 55 + 105 = 160 experience and 20 + 25 = 45 silver.
            exp += 15 + monster.level * monster.level * 10;
            silver += 10 + monster.level * 5;
            int[][] drops = Fighter.getMatrix(monster.kind);
            for (int j = 0; drops != null && j < drops.length; j++) {
                // Each drop of a monster's table comes with a 50% chance.
                if (GameUtil.nextRandom(random, 100) < 50) {
                    addItem(newItem(drops[j][0], drops[j][1]));
                    // addItem sets full when the bag had no room, and such a drop is left out of
                    // the list.
                    if (!full) {
                        found.addElement(WeaponTable.getName(null, drops[j][0], this) + " x" + drops[j][1]);
                    }
                }
            }
        }
        // Triple experience goes with double silver: 160 and 45 become 480 and 90.
        if (expMultiplier == 3) {
            exp *= 3;
            silver *= 2;
        }
        killCount += enemies.size();
        silverHeld += silver;
        silverEarned += silver;
        for (int i = 0; i < party.size(); i++) {
            Fighter hero = (Fighter) party.elementAt(i);
            if (hero.alive) {
                // Each living member gets the whole amount, not a share.
                hero.experience += exp;
            }
        }
        // The battle is left before the boxes open, so they show over the scene in order: victory,
        // each drop, the level-ups.
        leaveBattle();
        openDialog("战斗胜利！获得经验" + exp + "，银两" + silver, null);
        for (int i = 0; i < found.size(); i++) {
            openDialog("获得" + found.elementAt(i), null);
        }
        if (!tryEvolve()) {
            showLevelUps();
        }
    }

    // after a successful flight: back to the scene, nothing won
    final void leaveAfterFlight() {
        // Nothing is won; the members keep the hp they have.
        leaveBattle();
    }

    // the party lost
    final void gameOver() {
        leaveBattle();
        // Set after leaveBattle, whose resetMode would otherwise leave the game in the scene.
        state = GAME_OVER;
    }

    private void leaveBattle() {
        for (int i = 0; i < party.size(); i++) {
            Fighter hero = (Fighter) party.elementAt(i);
            Fighter.clearAction(hero);
            hero.effectList.removeAllElements();
            // Battle effects end and the stats are worked out again without them.
            Fighter.recomputeStats(hero);
        }
        battle.releaseComboAssets();
        battle = null;
        battleBackdrop = null;
        enemies.removeAllElements();
        waitingEnemies.removeAllElements();
        activeHero = null;
        activeEnemy = null;
        currentCommand = null;
        if (inFight) {
            inFight = false;
            // After the teaching fight the talk that started it goes on.
            commandQueue = talkAfterFight;
        }
        resetMode();
    }

    // the fighters stand in their places again
    static void resetBattleView() {
        GameScreen game = canvas.game;
        for (int i = 0; i < slotCount; i++) {
            // Every row's counter and shift go back to 0.
            game.counts[i] = 0;
            game.heroShiftX[i] = 0;
        }
    }

    // the paid shop (state 84)
    final void openShop() {
        PurchaseMenu.resetState();
    }

    // the bag, in the scene or in battle
    final void openItemMenu() {
        // The bag is opened over the state it came from, which popMode returns to.
        shop = new ItemActionScreen(this, canvas, 0);
        shop.buildTabList();
        modeStack.addElement("" + state + "@0");
        state = SHOP;
    }

    // the status page of the party member chosen in the list
    static void showFighterInfo() {
        modeStack.addElement("" + state + "@0");
        state = STATUS;
    }

    private void paintStatus(Graphics g) {
        // The member shown is the one selected in the reserve list, that is the party.
        Fighter f = (Fighter) reserveList.elementAt(selectedIndex);
        int left = GameCanvas.screenWidth - 176 >> 1;
        int top = GameCanvas.screenHeight - 208 >> 1;
        drawFrame(g, left, top, true);
        String[] lines = {Fighter.getName(f.kind) + "  LV " + f.level, "气血 " + f.hp + "/" + f.maxHp, "内力 " + f.energy + "/" + f.maxEnergy,
                "怒气 " + f.rage + "/" + f.maxRage, "攻击 " + f.attack + "  防御 " + f.defense, "内攻 " + f.magic + "  内防 " + f.guard,
                "经验 " + f.experience + "/" + f.expStep, "装备"};
        // Every equipped item's name is added to the last line.
        for (int i = 0; i < f.weapons.length; i++) {
            if (f.weapons[i] != null) {
                lines[7] += " " + WeaponTable.getName(f.weapons[i], f.weapons[i].itemId, this);
            }
        }
        g.setColor(0xffffff);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], left + 16, top + 16 + i * (GameCanvas.font.getHeight() + 4), 0);
        }
    }

    // the skill menu (state 19): the chosen skill and its description, which left and right scroll
    private void paintSkillMenu(Graphics g) {
        // In a combined attack the list shows rows 4 and 5 of the skills.
        int row = BattleScreen.comboActive ? selectedIndex + 4 : selectedIndex;
        int skillId = activeHero.skills[row][0];
        // The wrapped text is built once and kept in SkillMenu.lines until it is set back to null.
        if (SkillMenu.lines == null) {
            SkillMenu.lines = GameUtil.wrapText(SkillEffect.getDescription(skillId, this) + "&" + SkillEffect.getSummary(skillId, this),
                    150, 0);
            SkillMenu.firstLine = 0;
        }
        int lineHeight = GameCanvas.font.getHeight();
        int left = GameCanvas.screenWidth - 170 >> 1;
        int top = GameCanvas.screenHeight - 4 * lineHeight - 60;
        drawPanel(g, left, top, 170, 4 * lineHeight + 20);
        for (int i = 0; i < 4 && SkillMenu.firstLine + i < SkillMenu.lines.length; i++) {
            GameUtil.drawMarkupTextAt(g, SkillMenu.lines[SkillMenu.firstLine + i], left + 10, top + 10 + i * lineHeight, 0, GameCanvas.font);
        }
        g.setColor(0xffff80);
        // The shown number counts from 1.
        g.drawString((selectedIndex + 1) + "", left + 160 - GameCanvas.font.stringWidth("9"), top + 10, 0);
    }

    final void drawFighterInfo(Graphics g, Fighter f, int x, int y) {
        String name = describeUnit(f, true);
        int w = GameCanvas.font.stringWidth(name) + 10;
        drawPanel(g, x - w / 2, y - GameCanvas.font.getHeight() - 10, w, GameCanvas.font.getHeight() + 8);
        g.setColor(0xffffff);
        g.drawString(name, x - w / 2 + 5, y - GameCanvas.font.getHeight() - 6, 0);
        drawHpBar(g, f, x - 12, y - 3);
    }

    // the fighter's life, force and rage at the bottom of the battle; heroes on the right, enemies on the left
    final void drawFighterStatus(Graphics g, Fighter f, int side) {
        int lineHeight = GameCanvas.font.getHeight();
        int w = 110;
        int x = 4;
        // Heroes' panels go on the right, everyone else's on the left.
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i] == f) {
                x = GameCanvas.screenWidth - w - 4;
            }
        }
        int y = GameCanvas.screenHeight - 3 * lineHeight - 8;
        drawPanel(g, x, y, w, 3 * lineHeight + 6);
        g.setColor(0xffffff);
        g.drawString(describeUnit(f, true) + " LV" + f.level, x + 4, y + 2, 0);
        g.drawString("气血 " + f.hp + "/" + f.maxHp, x + 4, y + 2 + lineHeight, 0);
        g.drawString("内力 " + f.energy + "/" + f.maxEnergy, x + 4, y + 2 + 2 * lineHeight, 0);
    }

    final void drawHpBar(Graphics g, Fighter f, int x, int y) {
        g.setColor(0x400000);
        g.fillRect(x, y, 24, 3);
        g.setColor(0xff2020);
        // A 24-pixel bar: 50 of 200 hp fills 6 pixels; a max of 0 draws an empty bar.
        g.fillRect(x, y, f.maxHp > 0 ? 24 * f.hp / f.maxHp : 0, 3);
    }

    private void paintGameOver(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0xff4040);
        String text = "胜败乃兵家常事，少侠请重新来过";
        g.drawString(text, GameCanvas.screenWidth - GameCanvas.font.stringWidth(text) >> 1, GameCanvas.screenHeight / 2, 0);
    }

    // ---- bag and shop ----

    // the bag is full: the last item could not go in
    boolean full;
    private boolean equipping;
    /**
     * Places per group bag, counting a stack as one.
     */
    private static final int BAG_SIZE = 24;

    // the bag of an item group
    static Vector bagItems(int group) {
        return bags[group];
    }

    // the equipment of one kind in the weapon and armour bags
    static Vector itemsOfType(int kind) {
        Vector found = new Vector();
        // Only bags 1 and 2 are searched.
        for (int group = 1; group <= 2; group++) {
            for (int i = 0; i < bags[group].size(); i++) {
                WeaponTable item = (WeaponTable) bags[group].elementAt(i);
                if (WeaponTable.groups[group].getItem(item.itemId).kind == kind) {
                    found.addElement(item);
                }
            }
        }
        return found;
    }

    // count items of an id
    final WeaponTable newItem(int itemId, int count) {
        return new WeaponTable(this, itemId, count);
    }

    // into its group's bag; usable items and misc items stack
    final void addItem(WeaponTable item) {
        // The group is id / groupSize, and the bag is that group's.
        int group = item.itemId / WeaponTable.groupSize;
        Vector bag = bags[group];
        full = false;
        // Items of a usable group, or of a group whose name contains "杂项", join a stack of the
        // same id.
        if (WeaponTable.groups[group].usable || WeaponTable.getGroupName(group).indexOf("杂项") != -1) {
            for (int i = 0; i < bag.size(); i++) {
                WeaponTable held = (WeaponTable) bag.elementAt(i);
                if (held.itemId == item.itemId) {
                    held.quantity += item.quantity;
                    return;
                }
            }
        }
        // A new entry needs a free place: with 24 already there the item is not added and full is
        // set.
        if (bag.size() >= BAG_SIZE) {
            full = true;
            return;
        }
        bag.addElement(item);
    }

    // one of the item is used up; true when it was
    final boolean useOne(WeaponTable item) {
        // The stack leaves the bag when its count reaches 0; the answer is always true.
        if (--item.quantity <= 0) {
            bagItems(item.itemId / WeaponTable.groupSize).removeElement(item);
        }
        return true;
    }

    // the inn: the whole party healed
    final void resetCreatureStats() {
        for (int i = 0; i < party.size(); i++) {
            Fighter hero = (Fighter) party.elementAt(i);
            // Fallen members come back too, with full life and force.
            hero.alive = true;
            hero.hp = hero.maxHp;
            hero.energy = hero.maxEnergy;
        }
    }

    // training points won
    final void addProgress(int points) {
        trainingPoints += points;
    }

    // "给予使用": the hero to give the item to is chosen in the party list
    final void openUseMenu() {
        equipping = false;
        menuIndex = 0;
        modeStack.addElement("" + state + "@0");
        state = USE_MENU;
    }

    // "给予装备": the hero to equip is chosen in the party list
    final void openEquipMenu() {
        openUseMenu();
        // Set after openUseMenu, which clears it.
        equipping = true;
    }

    // "召唤伙伴": no partner can be called in this journey
    final void summonPartner() {
        openDialog("没有可以召唤的伙伴", null);
    }

    private void useMenuKey(int key) {
        if (key == -1 || key == 50) {
            // Up and down move through the party with wraparound.
            menuIndex = (menuIndex + party.size() - 1) % party.size();
        } else if (key == -2 || key == 56) {
            menuIndex = (menuIndex + 1) % party.size();
        } else if (key == -7) {
            popMode();
        } else if (key == -5 || key == -6 || key == 53) {
            Fighter hero = (Fighter) party.elementAt(menuIndex);
            // The item is taken before popMode, so it is the one chosen in the bag.
            WeaponTable item = shop.selectedItem;
            popMode();
            if (equipping) {
                int group = item.itemId / WeaponTable.groupSize;
                // Kinds below 3 go in the first equipment place, the rest in the second.
                int slot = WeaponTable.groups[group].getItem(item.itemId).kind < 3 ? 0 : 1;
                bagItems(group).removeElement(item);
                if (hero.weapons[slot] != null) {
                    // The old item goes back to the bag; if the bag is full, addItem does not add
                    // it.
                    addItem(hero.weapons[slot]);
                }
                hero.weapons[slot] = item;
                Fighter.recalcStats(hero);
            } else {
                // The bonus goes to the chosen hero, then one of the item is used up.
                WeaponTable.applyFighterBonus(item, this, new Fighter[]{hero});
                useOne(item);
            }
            Vector bag = bagItems(item.itemId / WeaponTable.groupSize);
            shop.exitDetail();
            // An empty bag sends the shop back to its tab list; otherwise the cursor stays on a
            // row that still exists.
            if (bag.size() == 0) {
                shop.subState = 0;
                shop.itemIndex = 0;
            } else if (shop.itemIndex >= bag.size()) {
                shop.itemIndex = bag.size() - 1;
            }
        }
    }

    private void paintUseMenu(Graphics g) {
        shop.paint(g);
        String[] names = new String[party.size()];
        for (int i = 0; i < names.length; i++) {
            Fighter hero = (Fighter) party.elementAt(i);
            names[i] = Fighter.getName(hero.kind) + " " + hero.hp + "/" + hero.maxHp;
        }
        int h = names.length * GameCanvas.font.getHeight() + 10;
        // The list is 140 wide and centred, over the bag painted just before.
        drawScrollList(g, names, GameCanvas.screenWidth - 140 >> 1, GameCanvas.screenHeight - h >> 1, 140, h, menuIndex);
    }
}

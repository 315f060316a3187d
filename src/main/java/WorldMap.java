/*
 * Shows a scrollable world map over the game screen and lets the player pick a location on it.
 * enter() creates the single static instance, records the player's facing and switches
 * GameScreen.state to 72. From then on, handleKey and update move a cursor over the map image,
 * clampOffset scrolls the view to follow it and pickPoint selects the MapPoint under it. render
 * draws the map, the points and their name markers, a hint bar, and the player. In mode 1,
 * confirming an open point loads that point's scene; otherwise leave() tears the map down and
 * restores returnState. Most state is static and shared between the instance and the static
 * methods.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WorldMap {
    /**
     * The one live map. enter builds it only when this is null, and release, leave and the travel
     * path clear it again.
     */
    static WorldMap instance;
    private Image bigMap, pointIcon, markerSheet;
    /**
     * Map position of the cursor when focusPoint last ran. Mode 0 draws the player here, and
     * render uses startY to choose where the hint bar goes.
     */
    private int startX = 0, startY = 0;
    private int frame = 0;
    private boolean moving = false;
    private int[][] gridCells = null;
    /**
     * Pixel position of the map image's top-left relative to the view. After clampOffset these lie
     * between -(map size - view size) and 0.
     */
    private int offsetX = 0, offsetY = 0;

    /**
     * Index into points of the point under the cursor, or -1 when the cursor is over no point.
     */
    private static int selectedIndex = 0;
    /**
     * In mode 1 arrow keys turn and walk the player, and confirm travels. In mode 0 the player
     * stays at the start position, and most other keys close the map.
     */
    private static int mode = 0;
    /**
     * -1 means no countdown is running. While it is not -1, handleKey ignores every key, and
     * update counts it down and calls leave when it reaches 0.
     */
    private int exitCountdown = -1;
    /**
     * Value written back to GameScreen.state by leave.
     */
    private static int returnState = -1;
    private int halfViewWidth;
    private int halfViewHeight;
    private int cursorX;
    private int cursorY;
    /**
     * Point the cursor walks towards in update, with -1 meaning no target on that axis. While
     * either is set, handleKey accepts only key -6.
     */
    private int targetX = -1;
    private int targetY = -1;
    /**
     * Pixels moved per key press or per update step. focusPoint sets it to 4 in mode 1 and to 6
     * otherwise.
     */
    private int moveStep = 4;
    /**
     * Player facing captured in enter, restored by leave and by the travel path so that map
     * movement does not change the facing in the scene.
     */
    private static int savedDirection;
    static MapPoint[] points;
    private static GameScreen game;
    /**
     * Map size in pixels, used when clamping the cursor and the scroll offsets. The visible view
     * is also capped at 240 by 320.
     */
    private static int mapWidth = 240;
    private static int mapHeight = 320;
    private static int viewWidth;
    private static int viewHeight;
    /**
     * Tests a 16-by-16 box starting 8 pixels left of the cursor against each point's 10-by-10 box,
     * in array order. The first point that overlaps wins, so overlapping points resolve to the
     * lower index.
     */
    private static void pickPoint(int x, int y) {
        selectedIndex = -1;
        for (int i = 0; i < points.length; i++) {
            if (GameScreen.rectsOverlap(x - 8, y, 16, 16, points[i].x, points[i].y, 10, 10)) {
                selectedIndex = i;
                break;
            }
        }
    }

    /**
     * Must be called with a valid index into points. It fixes the view size at the screen size
     * capped at 240x320; for example, a 360-wide screen gets viewWidth 240 and halfViewWidth 120.
     * It then puts the cursor on the point and scrolls to it.
     */
    public final void focusPoint(int index) {
        frame = 0;
        moveStep = 6;
        if (mode == 1) moveStep = 4;
        if (GameCanvas.screenWidth > 240) viewWidth = 240;
        else viewWidth = GameCanvas.screenWidth;
        if (GameCanvas.screenHeight > 320) viewHeight = 320;
        else viewHeight = GameCanvas.screenHeight;
        selectedIndex = index;
        halfViewWidth = viewWidth / 2;
        halfViewHeight = viewHeight / 2;
        int pointIndex = selectedIndex;
        cursorX = points[pointIndex].x;
        cursorY = points[pointIndex].y;
        // clampOffset reads halfViewWidth and halfViewHeight, so it has to come after they are set
        // above.
        clampOffset(cursorX, cursorY);
        startX = cursorX;
        startY = cursorY;
        moving = false;
        // Re-picking can select an earlier point that also overlaps the cursor, instead of the
        // requested index.
        pickPoint(cursorX, cursorY);
    }

    private WorldMap(GameScreen screen, int index, int x, int newMode, int y, int state) {
        returnState = state;
        game = screen;
        pointIcon = GameUtil.loadImage(pointIcon, "/bigworld/mappoint.png");
        markerSheet = GameUtil.loadImage(markerSheet, "/bigworld/bm.png");
        mode = newMode;
        moveStep = 6;
        exitCountdown = -1;
        // Shift binds more loosely than subtraction, so this halves the difference. focusPoint
        // below recomputes both offsets through clampOffset, which replaces these values.
        offsetX = viewWidth - mapWidth >> 1;
        offsetY = viewHeight - mapHeight >> 1;
        selectedIndex = index;
        // selectedIndex is also set inside focusPoint, which then overwrites it with the result of
        // pickPoint.
        focusPoint(index);
    }

    /**
     * Centres the view on (x, y) and keeps it inside the map. For example, with viewHeight 200,
     * mapHeight 320 and half 100: y 60 gives -40, which becomes 0; y 180 gives 80, so the offset
     * is -80; y 250 gives 150, which reaches the limit of 120, so the offset is -120. When the
     * view is as wide as the map, the horizontal offset always ends at 0.
     */
    private void clampOffset(int x, int y) {
        int viewW = viewWidth;
        int viewH = viewHeight;
        offsetX = x - halfViewWidth;
        if (offsetX <= 0) offsetX = 0;
        else if (offsetX >= mapWidth - viewW) offsetX = -1 * (mapWidth - viewW);
        else offsetX = -offsetX;
        offsetY = y - halfViewHeight;
        if (offsetY <= 0) offsetY = 0;
        else if (offsetY >= mapHeight - viewH) offsetY = -(mapHeight - viewH);
        else offsetY = -offsetY;
    }

    /**
     * Draws the player's current animation sequence and frame. The last argument is whether the
     * player's direction is -1, which handleKey sets when moving left.
     */
    private static void drawPlayer(Graphics g, int x, int y) {
        Animation anim = game.getUnitAnim(game.player);
        Animation.paint(anim, g, x, y, game.player.animSequence, game.player.animFrame, GameUtil.isMinusOne(game.player.direction));
    }

    /**
     * Loads the map image on first use; after release clears it, the next call loads it again.
     */
    private Image getBigMap() {
        if (bigMap == null) bigMap = GameUtil.loadImage(bigMap, "/bigworld/bigmap.png");
        return bigMap;
    }

    final void render(Graphics g) {
        int originX = 0;
        int originY = 0;
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameScreen.canvas.getHeight());
        // On screens larger than the capped view, the view is centred; for example, a screen 320
        // wide gives originX (320-240)/2 = 40.
        if (GameCanvas.screenWidth > 240) originX = (GameCanvas.screenWidth - viewWidth) / 2;
        if (GameCanvas.screenHeight > 320) originY = (GameCanvas.screenHeight - viewHeight) / 2;
        int savedColor = g.getColor();
        g.drawImage(getBigMap(), offsetX + originX, offsetY + originY, 0);

        for (int idx = 0; idx < points.length; idx++) {
            short px = points[idx].x;
            short py = points[idx].y;
            // Offsets are never positive, so subtracting their absolute value turns map
            // coordinates into view coordinates.
            int sx = px - Math.abs(offsetX);
            int sy = py - Math.abs(offsetY);
            int lx = points[idx].labelX - Math.abs(offsetX);
            int ly = points[idx].labelY - Math.abs(offsetY);
            // A point and its label are drawn only when the point's top-left lies in the view plus
            // a 10-pixel margin. The label uses its own coordinates but shares this test.
            if (sx >= 0 && sx < viewWidth + 10 && sy >= 0 && sy < viewHeight + 10) {
                // openPoints is indexed in step with points.
                if (GameScreen.openPoints[idx]) {
                    // the selected open point blinks
                    if (selectedIndex != idx || (GameScreen.animTick / 3) % 2 == 0) {
                        // animTick/3 alternates parity every three ticks, so the icon shows on
                        // ticks 0-2, hides on 3-5, and so on.
                        g.drawImage(pointIcon, sx + originX, sy + originY, 0);
                    }
                    drawPointMarker(g, lx + originX, ly + originY, points[idx].name, true);
                } else {
                    g.drawImage(pointIcon, sx + originX, sy + originY, 0);
                    drawPointMarker(g, lx + originX, ly + originY, points[idx].name, false);
                }
            }
        }
        if (selectedIndex >= 0) {
            int w = GameCanvas.screenWidth;
            int screenH = GameCanvas.screenHeight;
            int lineH = GameCanvas.font.getHeight();
            int y;
            // The bar moves to the bottom row when the start point is within 50 pixels of the map
            // top, and sits on the top row otherwise. It spans the full screen, not just the view.
            if (startY < 50) y = screenH - lineH;
            else y = 0;
            GameScreen.fillArgbRect(g, 0, y, w, lineH, 0x88000000);
            String text = "按5键进入   " + points[selectedIndex].name;
            // Open points get a prompt in front of the name; closed points show only the name.
            if (!GameScreen.openPoints[selectedIndex]) text = points[selectedIndex].name;
            g.setColor(16777215);
            // Subtraction runs before the shift, so this centres the text across the screen width.
            g.drawString(text, w - GameCanvas.font.stringWidth(text) >> 1, y, 0);
        }
        if (mode == 0) {
            // Mode 0 draws the player at the start point and pulsing rings at the moving cursor.
            drawPlayer(g, startX - Math.abs(offsetX) + 5 + originX, startY - Math.abs(offsetY) + 10 + originY);
            int cx = cursorX - Math.abs(offsetX) + 6 + originX;
            int cy = cursorY - Math.abs(offsetY) + 6 + originY;
            int prevColor = g.getColor();
            g.setColor(0, 0, 255);
            // Each ring's size cycles from 20 down to 1, and the three rings are out of phase by
            // 15 and 25 ticks. At tick 0 the sizes are 20, 5 and 15. Subtracting half the size
            // keeps each ring centred on (cx, cy).
            int r1 = 20 - GameScreen.animTick % 20;
            g.drawRoundRect(cx - r1 / 2, cy - r1 / 2, r1, r1, 20, 20);
            g.setColor(0xFF, 0, 0);
            int r2 = 20 - (GameScreen.animTick + 15) % 20;
            g.drawRoundRect(cx - r2 / 2, cy - r2 / 2, r2, r2, 20, 20);
            g.setColor(0, 0xFF, 0);
            int r3 = 20 - (GameScreen.animTick + 25) % 20;
            g.drawRoundRect(cx - r3 / 2, cy - r3 / 2, r3, r3, 20, 20);
            g.setColor(prevColor);
        } else {
            drawPlayer(g, cursorX - Math.abs(offsetX) + originX, cursorY - Math.abs(offsetY) + 10 + originY);
        }
        // A two-frame arrow, 14 by 21, blinks at the bottom centre while a point is selected in
        // mode 1.
        if (mode == 1 && selectedIndex != -1) {
            int frame = GameScreen.animTick / 3 % 2;
            GameUtil.drawImageFrame(g, game.arrowImage, (GameCanvas.screenWidth - 14) >> 1, GameScreen.canvas.getHeight() - 21, 14, 21, frame);
        }
        // The colour is restored before the shared overlay and notices, which are drawn last so
        // they sit on top.
        g.setColor(savedColor);
        GameScreen.drawOverlay(g, true);
        game.drawNotices(g);
    }

    /**
     * Each known name selects a 12-pixel-high row of markerSheet, 0, 12, and so on up to 84. The
     * column is x 45 for an open point and 0 for a closed one. A name not listed draws no marker.
     */
    private void drawPointMarker(Graphics g, int x, int y, String name, boolean open) {
        if (name.equals("幽灵窟"))
            GameUtil.drawImageRegion(g, markerSheet, open ? 45 : 0, 0, 45, 12, 0, x, y, 0);
        else if (name.equals("凤凰谷"))
            GameUtil.drawImageRegion(g, markerSheet, open ? 45 : 0, 12, 45, 12, 0, x, y, 0);
        else if (name.equals("雁荡山"))
            GameUtil.drawImageRegion(g, markerSheet, open ? 45 : 0, 24, 45, 12, 0, x, y, 0);
        else if (name.equals("太平镇"))
            GameUtil.drawImageRegion(g, markerSheet, open ? 45 : 0, 36, 45, 12, 0, x, y, 0);
        else if (name.equals("龙牙岭"))
            GameUtil.drawImageRegion(g, markerSheet, open ? 45 : 0, 48, 45, 12, 0, x, y, 0);
        else if (name.equals("擎天剑派"))
            GameUtil.drawImageRegion(g, markerSheet, open ? 45 : 0, 60, 45, 12, 0, x, y, 0);
        else if (name.equals("幽灵山庄"))
            GameUtil.drawImageRegion(g, markerSheet, open ? 45 : 0, 72, 45, 12, 0, x, y, 0);
        else if (name.equals("金窟"))
            GameUtil.drawImageRegion(g, markerSheet, open ? 45 : 0, 84, 45, 12, 0, x, y, 0);
    }

    final void handleKey(int key) {
        // while walking to a target only the soft key is accepted
        if (key == -6 || (targetX == -1 && targetY == -1)) {
            // A running exit countdown blocks all keys, including -6.
            if (exitCountdown != -1) return;
            switch (key) {
                // Key 54 is the digit '6'. In mode 1 the player also turns right and the action
                // counter rises; the cursor stops at mapWidth.
                case -4: case 54:
                    if (mode == 1) {
                        game.player.direction = 1;
                        ActionHandler.refresh(game.player);
                        game.actionCount++;
                    }
                    cursorX += moveStep;
                    if (cursorX > mapWidth) cursorX = mapWidth;
                    clampOffset(cursorX, cursorY);
                    pickPoint(cursorX, cursorY);
                    return;
                // Key 52 is the digit '4'; moves left and stops at 0.
                case -3: case 52:
                    if (mode == 1) {
                        game.player.direction = -1;
                        ActionHandler.refresh(game.player);
                        game.actionCount++;
                    }
                    cursorX -= moveStep;
                    if (cursorX < 0) cursorX = 0;
                    clampOffset(cursorX, cursorY);
                    pickPoint(cursorX, cursorY);
                    return;
                // Key 50 is the digit '2'; moves up and stops at 0.
                case -1: case 50:
                    if (mode == 1) {
                        game.player.direction = 0;
                        ActionHandler.refresh(game.player);
                        game.actionCount++;
                    }
                    cursorY -= moveStep;
                    if (cursorY < 0) cursorY = 0;
                    clampOffset(cursorX, cursorY);
                    pickPoint(cursorX, cursorY);
                    return;
                // Key 56 is the digit '8'; moves down.
                case -2: case 56:
                    if (mode == 1) {
                        game.player.direction = 2;
                        ActionHandler.refresh(game.player);
                        game.actionCount++;
                    }
                    cursorY += moveStep;
                    // The lower limit comes from the map image's height minus 15, loading the
                    // image if needed.
                    if (cursorY > getBigMap().getHeight() - 15)
                        cursorY = getBigMap().getHeight() - 15;
                    clampOffset(cursorX, cursorY);
                    pickPoint(cursorX, cursorY);
                    return;
                // In mode 0 this key closes the map before it is forwarded to the game; in mode 1
                // it is only forwarded.
                case -7:
                    if (mode == 0) leave();
                    game.dispatchKey(key);
                    return;
                // Key 48 is the digit '0'.
                case 48:
                    game.onCancel();
                    game.dispatchKey(key);
                    return;
                // Key 53 is the digit '5'. In mode 1 a closed point only gets a message. An open
                // point asks yes/no while GameScreen.confirmed is false; once it is true, the
                // press clears the flag and travels. In mode 0 these keys close the map.
                case -6: case -5: case 53:
                    if (mode == 1) {
                        if (selectedIndex != -1) {
                            if (!GameScreen.openPoints[selectedIndex]) {
                                GameScreen.openDialog(new StringBuffer().append(points[selectedIndex].name).append("暂时不能进入！").toString(), null);
                                game.dispatchKey(key);
                                return;
                            }
                            if (!GameScreen.confirmed) {
                                GameScreen.askYesNo(new StringBuffer().append("是否前往 ").append(points[selectedIndex].name).append(" ?").toString());
                            } else {
                                GameScreen.confirmed = false;
                                game.worldPoint = selectedIndex;
                                GameScreen.showLoading(false);
                                GameScreen.pendingScreen = 0;
                                // The map is released and its instance cleared before the new
                                // scene loads, so the map stops handling keys and updates.
                                instance.release();
                                GameScreen.prepareScreen();
                                instance = null;
                                GameScreen.prepareScreen();
                                game.player.direction = savedDirection;
                                GameScreen.prepareScreen();
                                ActionHandler.refresh(game.player);
                                GameScreen.prepareScreen();
                                game.active2 = false;
                                GameScreen.prepareScreen();
                                game.worldPoint = selectedIndex;
                                GameScreen.prepareScreen();
                                // The point's target is given in map coordinates and converted
                                // before loadMap, which also receives the point's scene id and
                                // facing.
                                int screenX = GameScreen.toScreenX(points[selectedIndex].targetX);
                                int screenY = GameScreen.toScreenY(points[selectedIndex].targetY);
                                GameScreen.prepareScreen();
                                game.loadMap(points[selectedIndex].sceneId, screenX, screenY, points[selectedIndex].direction);
                                GameScreen.prepareScreen();
                                // The player's origin is moved to the hero position that loadMap
                                // produced, and then the camera follows it.
                                game.player.originX = game.heroX;
                                game.player.originY = game.heroY;
                                game.updateCamera();
                                GameScreen.resetMode();
                                game.pendingSteps.removeAllElements();
                                game.dispatchKey(-2);
                            }
                        }
                    } else {
                        leave();
                    }
                    // Reached by every confirm path except the closed-point message, so the game
                    // also sees the key after asking, travelling or leaving.
                    game.dispatchKey(key);
                    return;
                default:
                    // In mode 0 any unlisted key closes the map; in mode 1 such keys are ignored.
                    if (mode == 0) leave();
                    return;
            }
        }
    }

    /**
     * Runs once per frame. It advances the player's action, runs the exit countdown, walks the
     * cursor towards any target, and updates game animation.
     */
    final void update() {
        ActionHandler.tick(game.player);
        if (exitCountdown != -1) {
            exitCountdown--;
            if (exitCountdown == 0) leave();
        }
        // Each axis moves by moveStep per frame and snaps to the target, clearing it to -1, once
        // reached or passed. For example, x 10, target 20, step 4 gives 14, 18, then 22, which
        // snaps to 20. X is handled before Y, so when both move the player ends up facing the Y
        // direction.
        if (targetX != -1 || targetY != -1) {
            ActionHandler.refresh(game.player);
            if (targetX != -1) {
                if (cursorX < targetX) {
                    cursorX += moveStep;
                    game.player.direction = 1;
                    if (cursorX >= targetX) {
                        cursorX = targetX;
                        targetX = -1;
                    }
                } else if (cursorX >= targetX) {
                    cursorX -= moveStep;
                    game.player.direction = -1;
                    if (cursorX <= targetX) {
                        cursorX = targetX;
                        targetX = -1;
                    }
                }
            }
            if (targetY != -1) {
                if (cursorY < targetY) {
                    cursorY += moveStep;
                    game.player.direction = 2;
                    if (cursorY >= targetY) {
                        cursorY = targetY;
                        targetY = -1;
                    }
                } else if (cursorY >= targetY) {
                    cursorY -= moveStep;
                    game.player.direction = 0;
                    if (cursorY <= targetY) {
                        cursorY = targetY;
                        targetY = -1;
                    }
                }
            }
            game.actionCount++;
            // The view is re-scrolled after each step so that it follows the walking cursor.
            clampOffset(cursorX, cursorY);
        }
        // showLevelUps runs only when tryEvolve returns false.
        if (!game.tryEvolve()) game.showLevelUps();
        // leave sets people to null, so this check skips the animation update after the map is
        // gone.
        if (game.people != null) game.updateAnim();
    }

    /**
     * Needs instance, game.people and game.places to be non-null, because each is dereferenced. It
     * rebuilds the scene and restores the saved facing and the state from before the map opened.
     */
    private static void leave() {
        instance.release();
        instance = null;
        game.people.removeAllElements();
        game.people = null;
        game.places.removeAllElements();
        game.places = null;
        Animation.clear(game.heroAnim);
        game.heroAnim = null;
        game.buildScene();
        game.player.direction = savedDirection;
        ActionHandler.refresh(game.player);
        GameScreen.state = returnState;
    }

    /**
     * Drops the image references. bigMap is loaded again lazily, but pointIcon and markerSheet are
     * loaded only by the constructor.
     */
    final void release() {
        pointIcon = null;
        bigMap = null;
        markerSheet = null;
        instance = null;
    }
    /**
     * Only builds a new map when none exists, so an existing instance keeps its mode, point and
     * returnState. The x and y arguments are not used; -1 is passed for y.
     */
    static void enter(GameScreen screen, int index, int x, int newMode, int y, int state) {
        screen.setEntering(true);
        GameScreen.releaseImages();
        if (instance == null) instance = new WorldMap(screen, index, x, newMode, -1, state);
        // Captured after the constructor and before any key turns the player, so it holds the
        // facing from before the map opened.
        savedDirection = game.player.direction;
        // State 72 is the value this screen sets while the map is shown; leave writes returnState
        // back.
        GameScreen.state = 72;
        game.pendingSteps.removeAllElements();
        game.dispatchKey(-2);
    }
}

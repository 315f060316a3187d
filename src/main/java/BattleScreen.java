/*
 * Drives one turn-based battle on top of a shared GameScreen. update() advances per-frame state
 * according to game.turn. paint() draws the backdrop, both fighter rows, cursors, the command
 * wheel, floating numbers and transitions. The key handlers turn the player's choices into
 * StageData entries appended to game.actionQueue, and runEnemyTurn builds enemy stages the same
 * way. In turn 2, update removes one stage at a time, only while every fighter involved is idle,
 * and hands it to the Fighter playback calls. Combo skills pass through startCombo, updateCombo
 * and paintCombo before castSkill queues their effect.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds little battle data of its own. Fighters, queues, targets and turn counters live on the
 * GameScreen passed in. Several flags here are static, so every instance sees them, and they keep
 * their values between battles until a key handler or the input phase resets them.
 */
public final class BattleScreen {
    private GameScreen game;
    private GameCanvas screen;
    /**
     * Reused as a counter. The turn 11 sequence treats it first as a pixel position and then as a
     * frame count. The wheel's left, right and down handlers set it back to 0.
     */
    private int delay;
    /**
     * Current frame of game.killIconAnim on the command wheel. paint advances it on every fourth
     * animTick while index 6 is highlighted, and wraps it to 0 at the sequence length.
     */
    private int animFrame;
    /**
     * Steps left in the easing of highlightRect for a type 4 message. update lowers it once per
     * frame and releases the message when it reaches 0. Nothing in this class raises it again, so
     * a new type 4 message needs it set beforehand.
     */
    int phase = 5;
    /**
     * Eight ints. Indexes 0 to 3 are the x, y, width and height that paint outlines for a type 4
     * message, and 4 to 7 are the rectangle they move toward. It is never allocated in this class.
     */
    int[] highlightRect;
    /**
     * Shared counter. Each time a hero opens the command wheel it drops by one, but never below
     * -10. runEnemyTurn allows the enemy's special action only when it equals -1, and a type 5
     * message is released once it is at or below 0. Example: starting from 0, the first wheel
     * opening makes it -1.
     */
    int cooldown = 0;
    /**
     * Step of the turn 11 sequence, 1 to 3. While it is non-zero, paint skips the backdrop. Step 3
     * ends by setting it back to 0.
     */
    private int introStep;
    static boolean busy = false;
    /**
     * Sequence index into game.transitionAnim while a full-screen transition plays, or -1 for
     * none. paint plays the transition and, when it finishes, calls gameOver for 1 and endBattle
     * for any other value, then resets this to -1. While it is 0 or more the command wheel is
     * hidden.
     */
    byte pendingMode = -1;
    /**
     * Full-screen animation created by startKill and played by updateKillEffect and
     * paintKillEffect. effectTick below is its frame number, advanced on even animTick values.
     */
    Animation effectAnim;
    private int effectTick = 0;
    /**
     * True while the player's chosen action is a combo. While it is set, skill rows are read at
     * selectedIndex + 4 instead of selectedIndex, and a skill target choice goes to startCombo
     * instead of castSkill.
     */
    static boolean comboActive = false;
    /**
     * Set by startCombo once the rage and party checks pass. While it is set and the party has
     * three heroes, paint draws only the heroes that comboHits picks. Every input-phase frame
     * clears it.
     */
    static boolean comboReady = false;
    /**
     * Combo assets: three head images, a background and six animations. loadComboAssets loads them
     * lazily and releaseComboAssets drops them. paintCombo and updateCombo need them loaded.
     */
    private Image[] headImages;
    private Image backgroundImage;
    private Animation[] headAnims;
    /**
     * Frame of the combo head animation. It advances every fourth animTick once the heads have
     * met, and reaching the last frame casts the combo.
     */
    private int animCounter = 0;
    /**
     * Range type of the skill last confirmed in the skill menu. updateCombo uses it to choose the
     * cast method. During a combo with value 0, paint draws the active enemy in place of every
     * enemy slot.
     */
    private int comboRangeType = -1;
    /**
     * Set when a combo finishes casting. paint then fills the screen black instead of drawing the
     * backdrop, until the next input-phase frame or enemy step clears it.
     */
    private boolean skillDone = false;
    /**
     * One flag per pair of heroes, set by startCombo from the skill id: 12 or 14 sets index 0, 13
     * or 16 index 1, 15 or 17 index 2. The attack and skill entries of the wheel clear them. paint
     * uses them to pick which heroes are shown.
     */
    private int[] comboHits = {0, 0, 0};
    /**
     * True only for skill 14. paint then draws all three heroes in the combo view instead of
     * heroes 0 and 1.
     */
    private boolean comboPair = false;
    /**
     * Combo intro progress. It grows by 5 per updateCombo call up to 195 and sets how far the two
     * head images have slid in. At 150 the flash appears and at 180 the background.
     */
    private int shakeX;
    /**
     * Extra radius of the flash disc beyond its 5-pixel base. It grows by 20 per frame while
     * shakeX is in [150, 180) and wraps to 0 at 200.
     */
    private int shakeY;
    /**
     * Ray pattern of the flash; updateCombo toggles it between 0 and 1.
     */
    private int shakeStep;
    /**
     * Static offset set by each enemy step: 35 when the chosen victim is of kind 0, otherwise 0.
     */
    static int approachOffset = 0;

    /**
     * Keeps the shared game state and the canvas. The canvas is read only for its fullVersion
     * flag, when the kill entry is picked.
     */
    public BattleScreen(GameScreen game, GameCanvas screen) {
        this.game = game;
        this.screen = screen;
        this.delay = 0;
        this.animFrame = 0;
    }

    /**
     * Draws one battle frame in a fixed order: backdrop, the two fighter rows, skill effects,
     * input-phase cursors and wheel, floating numbers, the ray burst, any popup, the current
     * message, and the transition. It also writes layout back into fighters and game (width,
     * height, posX/posY, homeX/homeY, awayX/awayY), counts down shakeTicks and ages floating
     * numbers. It must therefore run once per frame for that state to stay current.
     */
    final void paint(Graphics graphics) {
        // The saved colour is put back only on the input-phase path, after the status panel.
        int color = graphics.getColor();
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameScreen.canvas.getHeight());
        // areaHeight is the vertical span the rows are spread over. In the input phase (turn 1) it
        // stays 135, or 260 on screens taller than 300. Otherwise short screens use their full
        // height, reduced by slideOffset during turns 8 and 9. Example: a 240-pixel screen in turn
        // 8 with slideOffset 60 gives 180.
        int areaHeight = 135;
        if (GameCanvas.screenHeight > 300) {
            areaHeight = 260;
        }
        if (this.game.turn != 1) {
            if (GameCanvas.screenHeight < 300) {
                areaHeight = GameCanvas.screenHeight;
                if (this.game.turn == 8 || this.game.turn == 9) {
                    areaHeight = GameCanvas.screenHeight - this.game.slideOffset;
                }
            } else {
                areaHeight = 260;
            }
        }
        int enemyX = this.game.enemyColumnX;
        int enemyTop = 20;
        if (GameCanvas.screenHeight > 300) {
            // On tall screens the enemy rows start lower. Example: areaHeight 260 gives 65 + 52 =
            // 117.
            enemyTop = 65 + areaHeight / 5;
        }
        // Row pitch is areaHeight / slotCount - 20, with a cap applied below. Example: 260 with
        // three slots gives 66, which the cap turns into 50. 135 with three slots gives 25, which
        // is kept.
        int rowHeight = areaHeight / GameScreen.slotCount - 20;
        int heroX = GameCanvas.screenWidth - this.game.enemyColumnX;
        int heroTop = enemyTop;
        if (rowHeight > 60) {
            rowHeight = 50;
        }
        // With two or fewer slots only the enemy column moves down 30. heroTop was copied before
        // this, so the heroes stay where they were.
        if (GameScreen.slotCount <= 2) {
            enemyTop += 30;
        }
        // The backdrop is drawn only while no dialogue is open and the turn 11 sequence is not
        // running; otherwise the black fill above stays.
        if (Dialogue.current == null && introStep == 0) {
            int shake = 0;
            // Screen shake: the backdrop jumps 2 pixels up and left on every fifth remaining tick.
            // The countdown is done here, so it runs at the paint rate. Example: shakeTicks 10
            // shakes on the frames that see 10 and 5.
            if (this.game.shakeTicks % 5 == 0 && this.game.shakeTicks > 0) {
                shake = 2;
            }
            if (this.game.shakeTicks > 0) {
                this.game.shakeTicks--;
            }
            if (!skillDone) {
                // Centred horizontally. A backdrop taller than the screen is bottom-aligned by a
                // negative offset. Example: a 400-pixel image on a 320-pixel screen is drawn at y
                // = -80, minus the shake.
                graphics.drawImage(this.game.battleBackdrop, (GameCanvas.screenWidth - this.game.battleBackdrop.getWidth()) / 2 - shake,
                        0 - shake + (GameCanvas.screenHeight - this.game.battleBackdrop.getHeight() >= 0 ? 0
                                : GameCanvas.screenHeight - this.game.battleBackdrop.getHeight()), 0);
            } else {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
        }
        if (this.game.activeHero != null && (this.game.activeHero.state == 10 || this.game.activeHero.state == 1
                || this.game.activeHero.state == 6)) {
            // enemies are drawn first while a hero is acting
            for (int i = 0; i < this.game.enemySlots.length; i++) {
                if (this.game.enemySlots[i] != null) {
                    // During a single-target combo (comboRangeType 0), every occupied enemy slot
                    // draws game.activeEnemy at targetSlot's position instead of itself. Only the
                    // target is seen, painted once per occupied slot.
                    if (comboActive && comboActive && comboRangeType == 0) {
                        Fighter.draw(this.game.activeEnemy, graphics, Fighter.getAnimation(this.game.activeEnemy.kind, this.game),
                                enemyX - this.game.counts[this.game.targetSlot] + this.game.enemyShiftX[this.game.targetSlot],
                                enemyTop + rowHeight * this.game.targetSlot + 50, -1);
                    } else {
                        Fighter.draw(this.game.enemySlots[i], graphics, Fighter.getAnimation(this.game.enemySlots[i].kind, this.game),
                                enemyX - this.game.counts[i] + this.game.enemyShiftX[i], enemyTop + rowHeight * i + 50, -1);
                    }
                    // The frame size is cached on the fighter every frame. posX/posY leave out
                    // enemyShiftX and sit 5 pixels above the draw anchor.
                    this.game.enemySlots[i].width = Animation.getFrameSize(Fighter.getAnimation(this.game.enemySlots[i].kind, this.game),
                            this.game.enemySlots[i].frameIndex, this.game.enemySlots[i].frameTick)[0];
                    this.game.enemySlots[i].height = Animation.getFrameSize(Fighter.getAnimation(this.game.enemySlots[i].kind, this.game),
                            this.game.enemySlots[i].frameIndex, this.game.enemySlots[i].frameTick)[1];
                    this.game.enemySlots[i].posX = enemyX - this.game.counts[i];
                    this.game.enemySlots[i].posY = enemyTop + rowHeight * i + 45;
                    // awayX/awayY remember where the active enemy was drawn. The enemy info panel
                    // in target selection is placed from awayX.
                    if (this.game.enemySlots[i] == this.game.activeEnemy) {
                        this.game.awayX = enemyX - this.game.counts[i] + this.game.enemyShiftX[i];
                        this.game.awayY = enemyTop + rowHeight * i + 50;
                    }
                }
            }
            for (int i = 0; i < this.game.heroes.length; i++) {
                if (this.game.heroes[i] != null) {
                    // With a combo under way and three heroes, comboHits picks the heroes shown.
                    // Flag 0 shows heroes 0 and 1, or all three when comboPair is set; flag 1
                    // shows heroes 1 and 2; flag 2 shows heroes 0 and 2. The pair is drawn inside
                    // the per-hero loop, so it is painted once for each occupied hero slot.
                    if (comboReady && this.game.heroes.length == 3) {
                        if (comboHits[0] == 1) {
                            if (comboPair) {
                                Fighter.draw(this.game.heroes[1], graphics, Fighter.getAnimation(this.game.heroes[1].kind, this.game),
                                        heroX + this.game.heroBaseX[1] - this.game.heroShiftX[1], heroTop + rowHeight + 50, 1);
                                Fighter.draw(this.game.heroes[0], graphics, Fighter.getAnimation(this.game.heroes[0].kind, this.game),
                                        heroX + this.game.heroBaseX[0] - this.game.heroShiftX[0], heroTop + 0 + 50, 1);
                                Fighter.draw(this.game.heroes[2], graphics, Fighter.getAnimation(this.game.heroes[2].kind, this.game),
                                        heroX + this.game.heroBaseX[2] - this.game.heroShiftX[2], heroTop + (rowHeight << 1) + 50, 1);
                            } else {
                                Fighter.draw(this.game.heroes[0], graphics, Fighter.getAnimation(this.game.heroes[0].kind, this.game),
                                        heroX + this.game.heroBaseX[0] - this.game.heroShiftX[0], heroTop + 0 + 50, 1);
                                Fighter.draw(this.game.heroes[1], graphics, Fighter.getAnimation(this.game.heroes[1].kind, this.game),
                                        heroX + this.game.heroBaseX[1] - this.game.heroShiftX[1], heroTop + rowHeight + 50, 1);
                            }
                        } else if (comboHits[1] == 1) {
                            Fighter.draw(this.game.heroes[1], graphics, Fighter.getAnimation(this.game.heroes[1].kind, this.game),
                                    heroX + this.game.heroBaseX[1] - this.game.heroShiftX[1], heroTop + rowHeight + 50, 1);
                            Fighter.draw(this.game.heroes[2], graphics, Fighter.getAnimation(this.game.heroes[2].kind, this.game),
                                    heroX + this.game.heroBaseX[2] - this.game.heroShiftX[2], heroTop + (rowHeight << 1) + 50, 1);
                        } else if (comboHits[2] == 1) {
                            Fighter.draw(this.game.heroes[0], graphics, Fighter.getAnimation(this.game.heroes[0].kind, this.game),
                                    heroX + this.game.heroBaseX[0] - this.game.heroShiftX[0], heroTop + 0 + 50, 1);
                            Fighter.draw(this.game.heroes[2], graphics, Fighter.getAnimation(this.game.heroes[2].kind, this.game),
                                    heroX + this.game.heroBaseX[2] - this.game.heroShiftX[2], heroTop + (rowHeight << 1) + 50, 1);
                        } else {
                            Fighter.draw(this.game.heroes[i], graphics, Fighter.getAnimation(this.game.heroes[i].kind, this.game),
                                    heroX + this.game.heroBaseX[i] - this.game.heroShiftX[i], heroTop + rowHeight * i + 50, 1);
                        }
                    } else {
                        Fighter.draw(this.game.heroes[i], graphics, Fighter.getAnimation(this.game.heroes[i].kind, this.game),
                                heroX + this.game.heroBaseX[i] - this.game.heroShiftX[i], heroTop + rowHeight * i + 50, 1);
                    }
                    // The same caching as for enemies. Heroes store posX as heroX + heroBaseX,
                    // without heroShiftX.
                    this.game.heroes[i].width = Animation.getFrameSize(Fighter.getAnimation(this.game.heroes[i].kind, this.game),
                            this.game.heroes[i].frameIndex, this.game.heroes[i].frameTick)[0];
                    this.game.heroes[i].height = Animation.getFrameSize(Fighter.getAnimation(this.game.heroes[i].kind, this.game),
                            this.game.heroes[i].frameIndex, this.game.heroes[i].frameTick)[1];
                    this.game.heroes[i].posX = heroX + this.game.heroBaseX[i];
                    this.game.heroes[i].posY = heroTop + rowHeight * i + 45;
                    // homeX/homeY record the active hero's draw anchor. The hero info panel in
                    // target selection is placed from homeX.
                    if (this.game.heroes[i] == this.game.activeHero) {
                        this.game.homeX = heroX + this.game.heroBaseX[i] - this.game.heroShiftX[i];
                        this.game.homeY = heroTop + rowHeight * i + 50;
                    }
                }
            }
            // Skill effects are drawn after both rows so they sit on top. Each side's effect shows
            // only while its fighter is in state 6.
            if (this.game.activeHero != null && this.game.activeHero.state == 6 && this.game.activeHero.skillEffect != null) {
                this.game.activeHero.skillEffect.draw(graphics);
            }
            if (this.game.activeEnemy != null && this.game.activeEnemy.state == 6 && this.game.activeEnemy.skillEffect != null) {
                this.game.activeEnemy.skillEffect.draw(graphics);
            }
        } else {
            // Otherwise heroes are drawn first and enemies over them, and the same cached layout
            // is written back.
            for (int i = 0; i < this.game.heroes.length; i++) {
                if (this.game.heroes[i] != null) {
                    if (comboReady && this.game.heroes.length == 3) {
                        if (comboHits[0] == 1) {
                            if (comboPair) {
                                Fighter.draw(this.game.heroes[2], graphics, Fighter.getAnimation(this.game.heroes[2].kind, this.game),
                                        heroX + this.game.heroBaseX[2] - this.game.heroShiftX[2], heroTop + (rowHeight << 1) + 50, 1);
                                Fighter.draw(this.game.heroes[1], graphics, Fighter.getAnimation(this.game.heroes[1].kind, this.game),
                                        heroX + this.game.heroBaseX[1] - this.game.heroShiftX[1], heroTop + rowHeight + 50, 1);
                                Fighter.draw(this.game.heroes[0], graphics, Fighter.getAnimation(this.game.heroes[0].kind, this.game),
                                        heroX + this.game.heroBaseX[0] - this.game.heroShiftX[0], heroTop + 0 + 50, 1);
                            } else {
                                Fighter.draw(this.game.heroes[0], graphics, Fighter.getAnimation(this.game.heroes[0].kind, this.game),
                                        heroX + this.game.heroBaseX[0] - this.game.heroShiftX[0], heroTop + 0 + 50, 1);
                                Fighter.draw(this.game.heroes[1], graphics, Fighter.getAnimation(this.game.heroes[1].kind, this.game),
                                        heroX + this.game.heroBaseX[1] - this.game.heroShiftX[1], heroTop + rowHeight + 50, 1);
                            }
                        } else if (comboHits[1] == 1) {
                            Fighter.draw(this.game.heroes[1], graphics, Fighter.getAnimation(this.game.heroes[1].kind, this.game),
                                    heroX + this.game.heroBaseX[1] - this.game.heroShiftX[1], heroTop + rowHeight + 50, 1);
                            Fighter.draw(this.game.heroes[2], graphics, Fighter.getAnimation(this.game.heroes[2].kind, this.game),
                                    heroX + this.game.heroBaseX[2] - this.game.heroShiftX[2], heroTop + (rowHeight << 1) + 50, 1);
                        } else if (comboHits[2] == 1) {
                            Fighter.draw(this.game.heroes[0], graphics, Fighter.getAnimation(this.game.heroes[0].kind, this.game),
                                    heroX + this.game.heroBaseX[0] - this.game.heroShiftX[0], heroTop + 0 + 50, 1);
                            Fighter.draw(this.game.heroes[2], graphics, Fighter.getAnimation(this.game.heroes[2].kind, this.game),
                                    heroX + this.game.heroBaseX[2] - this.game.heroShiftX[2], heroTop + (rowHeight << 1) + 50, 1);
                        } else {
                            Fighter.draw(this.game.heroes[i], graphics, Fighter.getAnimation(this.game.heroes[i].kind, this.game),
                                    heroX + this.game.heroBaseX[i] - this.game.heroShiftX[i], heroTop + rowHeight * i + 50, 1);
                        }
                    } else {
                        Fighter.draw(this.game.heroes[i], graphics, Fighter.getAnimation(this.game.heroes[i].kind, this.game),
                                heroX - this.game.heroBaseX[i] + this.game.heroShiftX[i], heroTop + rowHeight * i + 50, 1);
                    }
                    this.game.heroes[i].width = Animation.getFrameSize(Fighter.getAnimation(this.game.heroes[i].kind, this.game),
                            this.game.heroes[i].frameIndex, this.game.heroes[i].frameTick)[0];
                    this.game.heroes[i].height = Animation.getFrameSize(Fighter.getAnimation(this.game.heroes[i].kind, this.game),
                            this.game.heroes[i].frameIndex, this.game.heroes[i].frameTick)[1];
                    this.game.heroes[i].posX = (i % 3 == 0 ? heroX : heroX) + this.game.heroBaseX[i];
                    this.game.heroes[i].posY = heroTop + rowHeight * i + 45;
                    if (this.game.heroes[i] == this.game.activeHero) {
                        this.game.homeX = heroX + this.game.heroBaseX[i] - this.game.heroShiftX[i];
                        this.game.homeY = heroTop + rowHeight * i + 50;
                    }
                }
            }
            for (int i = 0; i < this.game.enemySlots.length; i++) {
                if (this.game.enemySlots[i] != null) {
                    Fighter.draw(this.game.enemySlots[i], graphics, Fighter.getAnimation(this.game.enemySlots[i].kind, this.game),
                            enemyX - this.game.counts[i] + this.game.enemyShiftX[i], enemyTop + rowHeight * i + 50, -1);
                    this.game.enemySlots[i].width = Animation.getFrameSize(Fighter.getAnimation(this.game.enemySlots[i].kind, this.game),
                            this.game.enemySlots[i].frameIndex, this.game.enemySlots[i].frameTick)[0];
                    this.game.enemySlots[i].height = Animation.getFrameSize(Fighter.getAnimation(this.game.enemySlots[i].kind, this.game),
                            this.game.enemySlots[i].frameIndex, this.game.enemySlots[i].frameTick)[1];
                    this.game.enemySlots[i].posX = enemyX - this.game.counts[i];
                    this.game.enemySlots[i].posY = enemyTop + rowHeight * i + 45;
                    if (this.game.enemySlots[i] == this.game.activeEnemy) {
                        this.game.awayX = enemyX - this.game.counts[i] + this.game.enemyShiftX[i];
                        this.game.awayY = enemyTop + rowHeight * i + 50;
                    }
                }
            }
            if (this.game.activeHero != null && this.game.activeHero.state == 6 && this.game.activeHero.skillEffect != null) {
                this.game.activeHero.skillEffect.draw(graphics);
            }
            if (this.game.activeEnemy != null && this.game.activeEnemy.state == 6 && this.game.activeEnemy.skillEffect != null) {
                this.game.activeEnemy.skillEffect.draw(graphics);
            }
        }
        // Input-phase overlay. skillDone and comboReady are cleared on every such frame, so the
        // black screen and reduced hero set of a finished combo end when the player regains
        // control.
        if (this.game.turn == 1) {
            int selected = this.game.subTurn;
            skillDone = false;
            comboReady = false;
            // State 88 is set by beginAction. The cursor goes on game.targetSlot in the row chosen
            // by targetEnemies, the info panel and status are drawn, and the method returns early.
            // Floating numbers, popups, messages and transitions are therefore not drawn during
            // target choice.
            if (GameScreen.state == 88) {
                if (!this.game.targetEnemies) {
                    Fighter hero = this.game.heroes[this.game.targetSlot];
                    int[] size = Animation.getFrameSize(Fighter.getAnimation(hero.kind, this.game), hero.frameIndex, hero.frameTick);
                    int cursorX = heroX - (size[0] >> 1);
                    int cursorY = heroTop + rowHeight * this.game.targetSlot + size[1] / 2 - 30;
                    // Per-slot nudges for the hero cursor, indexed by targetSlot, so only slots 0
                    // to 2 are covered. Slot 0 is drawn at cursorX - 10. Slot 1 is drawn at
                    // cursorX - 20 and 10 pixels lower. Slot 2 is drawn at cursorX and 10 pixels
                    // lower.
                    int[] shiftDown = {0, 10, 0};
                    int[] shiftBoth = {0, 0, 10};
                    GameUtil.drawTransformed(graphics, 0, GameScreen.cellImage,
                            cursorX - 10 - shiftDown[this.game.targetSlot] + shiftBoth[this.game.targetSlot],
                            cursorY + shiftDown[this.game.targetSlot] + shiftBoth[this.game.targetSlot], 0, 0,
                            GameScreen.cellImage.getWidth(), GameScreen.cellImage.getHeight(), 0);
                    this.game.drawFighterInfo(graphics, this.game.heroes[this.game.targetSlot],
                            this.game.homeX - 25 - shiftDown[this.game.targetSlot],
                            heroTop + rowHeight * this.game.targetSlot + 50 - size[1]);
                    this.game.drawFighterStatus(graphics, this.game.heroes[this.game.targetSlot], -1);
                    if (this.game.heroes[this.game.targetSlot] != null) {
                        this.game.drawFighterStatus(graphics, this.game.heroes[this.game.targetSlot], -1);
                    }
                    return;
                }
                Fighter enemy = this.game.enemySlots[this.game.targetSlot];
                int[] size = Animation.getFrameSize(Fighter.getAnimation(enemy.kind, this.game), enemy.frameIndex, enemy.frameTick);
                int cursorX = enemyX + (size[0] >> 1);
                int cursorY = enemyTop + rowHeight * this.game.targetSlot - size[1] / 2 + 10;
                // The enemy cursor uses transform 2 and an x that bobs by 0 or 2 pixels, switching
                // every 6 animTick.
                GameUtil.drawTransformed(graphics, 2, GameScreen.cellImage, cursorX - (GameScreen.animTick / 6 % 2 << 1), cursorY + 40, 0, 0,
                        GameScreen.cellImage.getWidth(), GameScreen.cellImage.getHeight(), 0);
                // Enemy kinds 24, 27 and 30 get their info panel 20 pixels higher than the others.
                this.game.drawFighterInfo(graphics, this.game.enemySlots[this.game.targetSlot], this.game.awayX,
                        enemyTop + rowHeight * this.game.targetSlot + 80 - size[1] - (this.game.enemySlots[this.game.targetSlot].kind != 24
                        && this.game.enemySlots[this.game.targetSlot].kind != 27 && this.game.enemySlots[this.game.targetSlot].kind != 30 ? 0 : 20));
                this.game.drawFighterStatus(graphics, this.game.enemySlots[this.game.targetSlot], 1);
                if (this.game.enemySlots[this.game.targetSlot] != null) {
                    this.game.drawFighterStatus(graphics, this.game.enemySlots[this.game.targetSlot], 1);
                }
                return;
            }
            int side;
            Fighter current;
            int[] size;
            // subTurn runs over both rows. Below slotCount it indexes heroes; otherwise it indexes
            // enemySlots at subTurn - slotCount. Example: with slotCount 3, subTurn 4 shows
            // enemySlots[1]. side is passed to drawFighterStatus as 1 for heroes and -1 for
            // enemies.
            if (this.game.subTurn < GameScreen.slotCount) {
                side = 1;
                Animation anim = Fighter.getAnimation(this.game.heroes[this.game.subTurn].kind, this.game);
                current = this.game.heroes[this.game.subTurn];
                size = Animation.getFrameSize(anim, current.frameIndex, current.frameTick);
            } else {
                side = -1;
                Animation anim = Fighter.getAnimation(this.game.enemySlots[this.game.subTurn - GameScreen.slotCount].kind, this.game);
                current = this.game.enemySlots[this.game.subTurn - GameScreen.slotCount];
                size = Animation.getFrameSize(anim, current.frameIndex, current.frameTick);
            }
            int arrowX;
            int arrowY;
            int transform;
            // Turn cursor position. It bobs like the target cursor only while the wheel is closed,
            // and it is mirrored with transform 2 on the enemy side.
            if (selected < GameScreen.slotCount) {
                arrowX = heroX - 70 + (!this.game.ready ? GameScreen.animTick / 6 % 2 << 1 : 0);
                arrowY = heroTop + rowHeight * selected + 50 - size[1] / 2 - 10;
                transform = 0;
            } else {
                arrowX = enemyX - 15 - 10 - (!this.game.ready ? GameScreen.animTick / 6 % 2 << 1 : 0);
                arrowY = enemyTop + rowHeight * selected + 50 - size[1] / 2 - 10;
                transform = 2;
            }
            GameUtil.drawTransformed(graphics, transform, GameScreen.cellImage, arrowX, arrowY, 0, 0, GameScreen.cellImage.getWidth(),
                    GameScreen.cellImage.getHeight(), 0);
            if (this.game.subTurn < GameScreen.slotCount && this.game.ready) {
                int menuIndex = this.game.commandIndex;
                // The wheel is hidden while a transition plays. commandIndex must be 0 to 6 to
                // index slots below.
                if (pendingMode < 0) {
                    // command wheel
                    int areaW = GameCanvas.screenWidth - 20;
                    int areaH = GameCanvas.screenHeight - 100;
                    // The wheel image is centred in a box 20 pixels narrower and 100 pixels
                    // shorter than the screen. Example: 240x320 gives areaW 220, areaH 220, left
                    // 61, top 64.
                    int left = areaW - 98 >> 1;
                    int top = areaH - 91 >> 1;
                    graphics.drawImage(this.game.menuWheelImage, left, top, 0);
                    // One cursor anchor per command label, indexed by commandIndex. Index 6 sits
                    // apart to the right, beside the side image.
                    int[][] slots = {{left + 67, top + 21}, {left + 100, top + 43}, {left + 99, top + 78},
                            {left + 68, top + 100}, {left + 35, top + 79}, {left + 35, top + 43}, {left + 125, top + 31}};
                    graphics.drawImage(this.game.menuSideImage, areaW - 54, (areaH >> 1) - 35, 20);
                    // The cursor frame follows the global tick: animTick / 2 modulo the sequence
                    // length, so it advances every other tick.
                    Animation.paint(this.game.menuCursorAnim, graphics, slots[menuIndex][0], slots[menuIndex][1], 0,
                            GameScreen.animTick / 2 % Animation.getSequenceLength(this.game.menuCursorAnim, 0), false);
                    if (this.game.commandIndex == 6) {
                        if (GameScreen.animTick % 4 == 0) {
                            this.animFrame++;
                            if (this.animFrame >= Animation.getSequenceLength(this.game.killIconAnim, 0)) {
                                this.animFrame = 0;
                            }
                        }
                        Animation.paint(this.game.killIconAnim, graphics, areaW - 36, (areaH >> 1) - 20, 0, this.animFrame, false);
                    }
                }
            }
            this.game.drawFighterStatus(graphics, current, side);
            graphics.setColor(color);
            // Prompt arrow beside the turn cursor while the current hero can still act and the
            // wheel is closed. It alternates between two 14x21 frames every 3 ticks.
            if (!this.game.ready && this.game.subTurn < GameScreen.slotCount && !this.game.heroes[this.game.subTurn].acted
                    && canAct(this.game.heroes[this.game.subTurn])) {
                GameUtil.drawImageFrame(graphics, this.game.arrowImage, arrowX + GameScreen.cellImage.getWidth(), arrowY - 9, 14, 21,
                        GameScreen.animTick / 3 % 2);
            }
        }
        // Floating numbers: heroes use side -1 and enemies side 1 here. drawCharges also ages and
        // removes the numbers, so their lifetime is counted in paint calls.
        for (byte b = 0; b < this.game.heroes.length; b++) {
            if (this.game.heroes[b] != null) {
                drawCharges(graphics, this.game.heroes[b], heroTop + rowHeight * b + 50,
                        Fighter.getAnimation(this.game.heroes[b].kind, this.game), -1);
            }
        }
        for (byte b = 0; b < this.game.enemySlots.length; b++) {
            if (this.game.enemySlots[b] != null) {
                drawCharges(graphics, this.game.enemySlots[b], enemyTop + rowHeight * b + 50,
                        Fighter.getAnimation(this.game.enemySlots[b].kind, this.game), 1);
            }
        }
        // Fighter.popupPos is filled outside this method. The 20 white triangles show for one
        // frame only, because all three entries are cleared after drawing.
        if (Fighter.popupPos[0] == 1) {
            // radial light rays around the flash point
            int cx = Fighter.popupPos[1];
            int cy = Fighter.popupPos[2];
            int oldColor = graphics.getColor();
            graphics.setColor(16777215);
            graphics.fillTriangle(cx - 56, cy - 320, cx - 45, cy - 320, cx - 12, cy - 71);
            graphics.fillTriangle(cx + 56, cy - 320, cx + 45, cy - 320, cx + 12, cy - 71);
            graphics.fillTriangle(cx - 56, cy + 320, cx - 45, cy + 320, cx - 12, cy + 71);
            graphics.fillTriangle(cx + 56, cy + 320, cx + 45, cy + 320, cx + 12, cy + 71);
            graphics.fillTriangle(cx - 196, cy - 320, cx - 130, cy - 320, cx - 24, cy - 49);
            graphics.fillTriangle(cx + 196, cy - 320, cx + 130, cy - 320, cx + 24, cy - 49);
            graphics.fillTriangle(cx - 196, cy + 320, cx - 130, cy + 320, cx - 24, cy + 49);
            graphics.fillTriangle(cx + 196, cy + 320, cx + 130, cy + 320, cx + 24, cy + 49);
            graphics.fillTriangle(cx - 240, cy - 235, cx - 240, cy - 249, cx - 61, cy - 61);
            graphics.fillTriangle(cx + 240, cy - 235, cx + 240, cy - 249, cx + 61, cy - 61);
            graphics.fillTriangle(cx - 240, cy + 235, cx - 240, cy + 249, cx - 61, cy + 61);
            graphics.fillTriangle(cx + 240, cy + 235, cx + 240, cy + 249, cx + 61, cy + 61);
            graphics.fillTriangle(cx - 240, cy - 108, cx - 240, cy - 150, cx - 48, cy - 24);
            graphics.fillTriangle(cx + 240, cy - 108, cx + 240, cy - 150, cx + 48, cy - 24);
            graphics.fillTriangle(cx - 240, cy + 108, cx - 240, cy + 150, cx - 48, cy + 24);
            graphics.fillTriangle(cx + 240, cy + 108, cx + 240, cy + 150, cx + 48, cy + 24);
            graphics.fillTriangle(cx - 240, cy - 34, cx - 240, cy - 41, cx - 76, cy - 12);
            graphics.fillTriangle(cx + 240, cy - 34, cx + 240, cy - 41, cx + 76, cy - 12);
            graphics.fillTriangle(cx - 240, cy + 34, cx - 240, cy + 41, cx - 76, cy + 12);
            graphics.fillTriangle(cx + 240, cy + 34, cx + 240, cy + 41, cx + 76, cy + 12);
            graphics.setColor(oldColor);
            for (int i = 0; i < 3; i++) {
                Fighter.popupPos[i] = 0;
            }
        }
        // The popup is drawn above the battle; messages and transitions go over it.
        if (GameScreen.popup != null) {
            this.game.drawPopup(graphics);
        }
        if (this.game.currentCommand != null) {
            int oldColor = graphics.getColor();
            // Message overlays. Type 1 shows game.hintText in a panel at y 70, sized to the text
            // plus 40 pixels. Type 2 shows a full-width panel with currentText centred. Type 4
            // draws a three-pixel red frame at highlightRect, each line inset one more pixel.
            switch (this.game.currentCommand.type) {
                case 1:
                    if (this.game.hintText != null) {
                        int left = (GameCanvas.screenWidth - GameCanvas.font.stringWidth(this.game.hintText) - 40) / 2;
                        GameScreen.drawPanel(graphics, left, 70, GameCanvas.font.stringWidth(this.game.hintText) + 40,
                                GameCanvas.font.getHeight() + 10);
                        graphics.setColor(8279354);
                        graphics.drawString(this.game.hintText, left + 20, 75, 0);
                        graphics.setColor(oldColor);
                    }
                    break;
                case 2:
                    graphics.setColor(8279354);
                    GameScreen.drawPanel(graphics, 50, 50, GameCanvas.screenWidth - 100, GameCanvas.font.getHeight() + 10);
                    graphics.drawString(this.game.currentText, (GameCanvas.screenWidth - GameCanvas.font.stringWidth(this.game.currentText)) / 2, 55, 0);
                    graphics.setColor(oldColor);
                    break;
                case 4:
                    graphics.setColor(16711680);
                    graphics.drawRoundRect(highlightRect[0], highlightRect[1], highlightRect[2], highlightRect[3], 5, 5);
                    graphics.drawRoundRect(highlightRect[0] + 1, highlightRect[1] + 1, highlightRect[2] - 2, highlightRect[3] - 2, 5, 5);
                    graphics.drawRoundRect(highlightRect[0] + 2, highlightRect[1] + 2, highlightRect[2] - 4, highlightRect[3] - 4, 5, 5);
                    graphics.setColor(oldColor);
                    break;
                default:
                    graphics.setColor(oldColor);
                    break;
            }
        }
        // Transition playback lives in paint. The frame advances on even animTick values. At the
        // end, pendingMode 1 calls gameOver and any other value calls endBattle. Then pendingMode,
        // stateTimer and transitionFrame are reset so it fires once.
        if (pendingMode >= 0) {
            int w = GameCanvas.screenWidth;
            int h = GameCanvas.screenHeight;
            Animation.paint(this.game.transitionAnim, graphics, w >> 1, h >> 1, pendingMode, GameScreen.transitionFrame, false);
            if (GameScreen.animTick % 2 == 0) {
                GameScreen.transitionFrame++;
            }
            if (GameScreen.transitionFrame >= Animation.getSequenceLength(this.game.transitionAnim, pendingMode)) {
                if (pendingMode == 1) {
                    this.game.gameOver();
                } else {
                    this.game.endBattle();
                }
                pendingMode = -1;
                this.game.stateTimer = 0;
                GameScreen.transitionFrame = 0;
            }
        }
    }

    /**
     * Draws, ages and removes one fighter's floating numbers. A second number is held back,
     * without ageing, until the first is at least 10 advances older, so they do not overlap. A
     * number that reaches age 10 is removed inside the index loop, so the element that slides into
     * index b waits for the next call, and advance is still called on the removed charge.
     */
    private void drawCharges(Graphics graphics, Fighter fighter, int baseY, Animation anim, int side) {
        if (side == 1) {
            // Enemy side (1): x comes from the digit count. A non-negative value gets one extra
            // character appended only for measuring, so a value and its negative share a width.
            // Example: 25 and -25 both give length 3 and x = 35.
            for (byte b = 0; b < fighter.charges.size(); b++) {
                Charge charge = (Charge) fighter.charges.elementAt(b);
                if (b == 1 && ((Charge) fighter.charges.elementAt(0)).age - charge.age < 10) {
                    return;
                }
                if (charge.age < 10) {
                    String s = new StringBuffer().append("").append(charge.value).toString();
                    if (charge.value >= 0) {
                        s = new StringBuffer().append(s).append(1).toString();
                    }
                    drawNumber(graphics, charge.value, 15 * (s.length() - 1) + 5,
                            baseY - Animation.getFrameSize(anim, fighter.frameIndex, fighter.frameTick)[1], charge.age, charge.critical, charge.forceGain);
                } else {
                    fighter.charges.removeElementAt(b);
                }
                charge.advance();
            }
            return;
        }
        // Hero side: numbers are drawn at a fixed x, 70 pixels from the right edge, and 5 pixels
        // higher than for enemies.
        for (byte b = 0; b < fighter.charges.size(); b++) {
            Charge charge = (Charge) fighter.charges.elementAt(b);
            if (b == 1 && ((Charge) fighter.charges.elementAt(0)).age - charge.age < 10) {
                return;
            }
            if (charge.age < 10) {
                drawNumber(graphics, charge.value, GameCanvas.screenWidth - 70,
                        baseY - 5 - Animation.getFrameSize(anim, fighter.frameIndex, fighter.frameTick)[1], charge.age, charge.critical, charge.forceGain);
            } else {
                fighter.charges.removeElementAt(b);
            }
            charge.advance();
        }
    }

    /**
     * Draws the absolute value from a digit strip, with no sign. Ages 0 to 2 use the 12x17 cells
     * of the strip's first row. From age 3 it uses the 15x21 cells starting at y 17, raised 4 more
     * pixels, so the number grows after three advances. The strip is chosen by critical first,
     * then by forceGain split on sign, then by sign alone.
     */
    private void drawNumber(Graphics graphics, long value, int x, int y, int age, boolean critical, boolean forceGain) {
        int srcY = 0;
        int cellW = 12;
        int cellH = 17;
        int offsetY = -17;
        if (age >= 3) {
            offsetY = -21;
            srcY = 17;
            cellW = 15;
            cellH = 21;
        }
        Image image;
        if (critical) {
            image = this.game.digitImages[2];
        } else if (forceGain) {
            image = value <= 0L ? this.game.digitImages[4] : this.game.digitImages[3];
        } else if (value <= 0L) {
            image = this.game.digitImages[0];
        } else {
            image = this.game.digitImages[1];
        }
        long abs = Math.abs(value);
        String s = new StringBuffer().append("").append(abs).toString();
        int length = s.length();
        for (int i = 0; i < length; i++) {
            // digit strip is ordered 1..9, 0
            int digit = Integer.parseInt(s.substring(i, i + 1));
            if (digit == 0) {
                digit = 9;
            } else {
                digit--;
            }
            GameUtil.drawImageRegion(graphics, image, digit * cellW, srcY, cellW, cellH, 0, x, y + offsetY, 0);
            x += cellW;
        }
    }

    /**
     * A fighter can act unless it carries status 3, 32, 4 or 26. A fighter with no effect list can
     * always act.
     */
    private static boolean canAct(Fighter fighter) {
        if (fighter.effectList == null) {
            return true;
        }
        if (!Fighter.hasStatus(fighter, 3) && !Fighter.hasStatus(fighter, 32) && !Fighter.hasStatus(fighter, 4)
                && !Fighter.hasStatus(fighter, 26)) {
            return true;
        }
        return false;
    }

    final void render(Graphics graphics) {
        paint(graphics);
    }

    /**
     * Enters turn 8 with slideOffset 0. update then grows the offset by 6 per frame up to anchorX
     * and switches to the input phase.
     */
    private void startSlideIn() {
        this.game.turn = 8;
        this.game.slideOffset = 0;
    }

    /**
     * From the input phase it starts turn 9, which slides slideOffset back from anchorX to 0 and
     * then enters returnMode, set here to 2. From any other turn it goes straight to turn 2.
     */
    private void endTurn(int state) {
        if (this.game.turn == 1) {
            this.game.turn = 9;
            this.game.slideOffset = this.game.anchorX;
            this.game.returnMode = 2;
            return;
        }
        this.game.turn = 2;
    }

    /**
     * Drops the current message and unblocks input, then takes the head of commandQueue, if there
     * is one, and hands it to handleEvent. With an empty or null queue, no message stays current.
     */
    final void nextMessage() {
        this.game.currentCommand = null;
        this.game.waitingInput = false;
        if (this.game.commandQueue != null && this.game.commandQueue.size() > 0) {
            this.game.currentCommand = (Message) this.game.commandQueue.elementAt(0);
            this.game.commandQueue.removeElementAt(0);
            this.game.handleEvent(this.game.currentCommand);
        }
    }

    /**
     * Advances one frame. First the current message is advanced by its type. Then, unless input is
     * awaited or the backdrop is not loaded, the turn logic chosen by game.turn runs. Last, the
     * idle animation frames of idle fighters are set. Turn 2 is the playback loop: it consumes
     * game.actionQueue and, once the queue is empty, asks runEnemyTurn for the next step or ends
     * the battle by battleResult.
     */
    final void update() {
        // busy2 is true whenever sideAlive(true) reports false.
        if (this.game.sideAlive(true)) {
            GameScreen.busy2 = false;
        } else {
            GameScreen.busy2 = true;
        }
        if (this.game.currentCommand != null) {
            Message message = this.game.currentCommand;
            switch (message.type) {
                case 0:
                    this.game.updateText();
                    break;
                // Eases highlightRect toward its target by one phase-th of the remaining distance
                // per frame, and snaps at phase 1. Example: from x 0 to 100 with phase 5, x goes
                // 20, 40, 60, 80, then 100, and at phase 0 the next message starts.
                case 4:
                    if (this.phase == 1) {
                        for (byte i = 0; i < 4; i++) {
                            this.highlightRect[i] = this.highlightRect[i + 4];
                        }
                    } else {
                        for (byte i = 0; i < 4; i++) {
                            this.highlightRect[i] += (this.highlightRect[i + 4] - this.highlightRect[i]) / this.phase;
                        }
                    }
                    this.phase--;
                    if (this.phase == 0) {
                        nextMessage();
                    }
                    break;
                // Waits for cooldown to reach 0 or below, clamps it to 0 and moves on.
                case 5:
                    if (this.cooldown <= 0) {
                        this.cooldown = 0;
                        nextMessage();
                    }
                    break;
                case 6:
                    nextMessage();
                    break;
                default:
                    break;
            }
        }
        // While a message awaits input, turn logic and idle animation are frozen; only the message
        // step above runs.
        if (this.game.waitingInput) {
            return;
        }
        // The event script is parsed on every input-phase frame unless muted.
        if (this.game.turn == 1 && !this.game.muted) {
            this.game.parseEventScript();
        }
        if (this.game.battleBackdrop == null) {
            return;
        }
        if (this.game.turn == 0) {
            startSlideIn();
        } else if (this.game.turn == 10) {
            for (byte i = 0; i < this.game.heroes.length; i++) {
                if (this.game.heroes[i] != null && this.game.heroes[i].alive) {
                    Fighter.tick(this.game.heroes[i]);
                }
            }
        } else if (this.game.turn == 11) {
            // Turn 11 runs three steps driven by delay. Step 1 adds 40 until delay passes the
            // screen centre. Step 2 waits 10 frames. Step 3 sweeps from the centre by 40 until
            // past width + 50, then starts transition 2 and startKill. Example for width 176: step
            // 1 goes 40, 80, 120 and ends; step 3 goes 88, 128, 168, 208, 248 and ends.
            int centreX = GameCanvas.screenWidth >> 1;
            if (introStep == 1) {
                if (this.delay < centreX) {
                    this.delay += 40;
                    if (this.delay > centreX) {
                        this.delay = 0;
                        this.introStep = 2;
                    }
                }
            } else if (introStep == 2) {
                this.delay++;
                if (this.delay == 10) {
                    this.introStep = 3;
                    this.delay = GameCanvas.screenWidth >> 1;
                }
            } else if (introStep == 3) {
                this.delay += 40;
                if (this.delay > GameCanvas.screenWidth + 50) {
                    this.introStep = 0;
                    this.delay = 0;
                    this.pendingMode = 2;
                    startKill();
                }
            }
        } else if (this.game.turn == 8) {
            // Slide-in at 6 pixels per frame. When anchorX is reached, living heroes face -1 and
            // living enemies face 1, with their actions cleared, and the input phase begins.
            // subTurn is set to the first hero that is alive, has not acted and can act, or -1 if
            // there is none.
            this.game.slideOffset += 6;
            if (this.game.slideOffset >= this.game.anchorX) {
                this.game.slideOffset = this.game.anchorX;
                for (byte i = 0; i < this.game.heroes.length; i++) {
                    if (this.game.heroes[i] != null && this.game.heroes[i].alive) {
                        this.game.heroes[i].facing = -1;
                        Fighter.clearAction(this.game.heroes[i]);
                    }
                }
                for (byte i = 0; i < this.game.enemySlots.length; i++) {
                    if (this.game.enemySlots[i] != null && this.game.enemySlots[i].alive) {
                        this.game.enemySlots[i].facing = 1;
                        Fighter.clearAction(this.game.enemySlots[i]);
                    }
                }
                this.game.turn = 1;
                Fighter[] heroes = this.game.heroes;
                int i = 0;
                int first;
                while (true) {
                    if (i >= heroes.length) {
                        first = -1;
                        break;
                    }
                    if (heroes[i] != null && heroes[i].alive && !heroes[i].acted && canAct(heroes[i])) {
                        first = i;
                        break;
                    }
                    i++;
                }
                this.game.subTurn = first;
                clearSelection();
            }
        } else if (this.game.turn == 9) {
            // Slide-out back to 0, after which control passes to returnMode, which is 2 when
            // endTurn started the slide.
            this.game.slideOffset -= 6;
            if (this.game.slideOffset <= 0) {
                this.game.slideOffset = 0;
                this.game.turn = this.game.returnMode;
            }
        } else if (this.game.turn == 2) {
            // Playback waits until the active hero and active enemy are in state 0 or absent, and
            // every target is in state 0 or 8, so one stage's animation ends before the next
            // starts.
            int stageCount = this.game.actionQueue.size();
            if ((this.game.activeHero == null || this.game.activeHero.state == 0)
                    && (this.game.activeEnemy == null || this.game.activeEnemy.state == 0)) {
                boolean targetsIdle = true;
                Fighter[] currentTargets = this.game.targets;
                if (currentTargets != null) {
                    for (int i = 0; i < currentTargets.length; i++) {
                        if (currentTargets[i] != null && currentTargets[i].state != 0 && currentTargets[i].state != 8) {
                            targetsIdle = false;
                            break;
                        }
                    }
                }
                if (targetsIdle) {
                    if (stageCount > 0) {
                        // moveCount throttles playback. It counts idle frames down, a stage is
                        // taken when it reaches 0, and it is then reset to 4, so later stages
                        // start 4 idle frames apart.
                        this.game.moveCount--;
                        if (this.game.moveCount <= 0) {
                            this.game.moveCount = 4;
                            // The stage is removed before its checks, so a stage rejected by any
                            // return below is lost rather than retried.
                            StageData stage = (StageData) this.game.actionQueue.elementAt(0);
                            this.game.actionQueue.removeElementAt(0);
                            Fighter head = stage.source;
                            // Dispatch by action: 1 goes to performAttack, 6 to performSkill, 7 to
                            // shiftPosition, 10 to slideBack, 11 to performAttackAll with
                            // per-target amounts, and 13 to activateSpecial. side -1 means the
                            // source is a hero and side 1 an enemy, which decides whether
                            // activeHero or activeEnemy holds the source.
                            switch (stage.action) {
                                case 1:
                                    // A target that died before its stage came up is replaced with
                                    // the first living fighter of its row. firstAlive returns slot
                                    // 0 when none is alive, and the alive test then rejects the
                                    // stage.
                                    if (stage.targets[0] == null) {
                                        return;
                                    }
                                    if (stage.side == -1) {
                                        this.game.activeHero = stage.source;
                                        this.game.activeEnemy = stage.targets[0];
                                        if (!this.game.activeEnemy.alive) {
                                            this.game.activeEnemy = firstAlive(this.game.enemySlots);
                                        }
                                        if (this.game.activeEnemy == null || !this.game.activeEnemy.alive) {
                                            return;
                                        }
                                    } else if (stage.side == 1) {
                                        this.game.activeEnemy = stage.source;
                                        this.game.activeHero = stage.targets[0];
                                        if (!this.game.activeHero.alive) {
                                            this.game.activeHero = firstAlive(this.game.heroes);
                                        }
                                        if (this.game.activeHero == null || !this.game.activeHero.alive) {
                                            return;
                                        }
                                    }
                                    // Each action re-checks its source at playback. A dead source,
                                    // or one barred by canAct, makes the stage vanish. The return
                                    // also skips this frame's ticks and result check below.
                                    if (!head.alive) {
                                        return;
                                    }
                                    if (!canAct(head)) {
                                        return;
                                    }
                                    Fighter.performAttack(head, stage.damage, stage.critical, stage.side, stage.dirty);
                                    break;
                                case 6:
                                    if (stage.targets[0] == null) {
                                        return;
                                    }
                                    if (stage.side == -1) {
                                        this.game.activeHero = stage.source;
                                        if (stage.targets != null) {
                                            this.game.targets = stage.targets;
                                            this.game.activeEnemy = stage.targets[0];
                                            // Effect 36 is exempt from retargeting, so it may keep
                                            // a dead target.
                                            if (!this.game.activeEnemy.alive && stage.effects != null && stage.effects[0].effectId != 36) {
                                                this.game.activeEnemy = firstAlive(this.game.enemySlots);
                                                this.game.targets[0] = this.game.activeEnemy;
                                            }
                                        }
                                        if (stage.effects != null && stage.effects[0].effectId != 36
                                                && (this.game.activeEnemy == null || !this.game.activeEnemy.alive)) {
                                            return;
                                        }
                                    } else if (stage.side == 1) {
                                        this.game.activeEnemy = stage.source;
                                        if (stage.targets != null) {
                                            this.game.targets = stage.targets;
                                            // For enemy skills, activeHero is set only when the
                                            // target faces -1, as heroes do after
                                            // collectAlive(false) or the slide-in. A skill aimed
                                            // at enemies keeps whatever activeHero was before.
                                            if (stage.targets[0].facing == -1) {
                                                this.game.activeHero = stage.targets[0];
                                                if (!this.game.activeHero.alive) {
                                                    this.game.activeHero = firstAlive(this.game.heroes);
                                                    this.game.targets[0] = this.game.activeHero;
                                                }
                                            }
                                        }
                                        if (this.game.activeHero == null || !this.game.activeHero.alive) {
                                            return;
                                        }
                                    }
                                    // drop dead targets unless the effect revives
                                    for (byte b = 0; b < this.game.targets.length; b++) {
                                        if (!this.game.targets[b].alive && stage.effects != null && stage.effects[0].effectId != 36) {
                                            Fighter[] oldTargets = this.game.targets;
                                            Fighter[] remaining = new Fighter[oldTargets.length - 1];
                                            byte next = 0;
                                            for (byte k = 0; k < oldTargets.length; k++) {
                                                if (k != b) {
                                                    remaining[next] = oldTargets[k];
                                                    next++;
                                                }
                                            }
                                            this.game.targets = remaining;
                                            b--;
                                        }
                                    }
                                    if (this.game.targets.length == 0) {
                                        return;
                                    }
                                    if (!head.alive) {
                                        return;
                                    }
                                    if (!canAct(head)) {
                                        return;
                                    }
                                    // Amounts and effects were computed when the stage was built
                                    // and are passed on here unchanged.
                                    Fighter.performSkill(head, stage.skillId, stage.effects, stage.skillLevel, this.game.targets, stage.side,
                                            stage.critical, stage.dirty);
                                    break;
                                case 7:
                                    Fighter.shiftPosition(head, stage.side);
                                    break;
                                case 10:
                                    if (stage.side == -1) {
                                        this.game.activeHero = stage.source;
                                        this.game.activeEnemy = stage.targets[0];
                                    } else if (stage.side == 1) {
                                        this.game.activeEnemy = stage.source;
                                        this.game.activeHero = stage.targets[0];
                                    }
                                    if (!head.alive) {
                                        return;
                                    }
                                    if (!canAct(head)) {
                                        return;
                                    }
                                    Fighter.slideBack(head, stage.side);
                                    break;
                                case 11:
                                    if (stage.side == -1) {
                                        this.game.activeHero = stage.source;
                                        this.game.activeEnemy = stage.targets[0];
                                    } else if (stage.side == 1) {
                                        this.game.activeEnemy = stage.source;
                                        this.game.activeHero = stage.targets[0];
                                    }
                                    if (!head.alive) {
                                        return;
                                    }
                                    if (!canAct(head)) {
                                        return;
                                    }
                                    this.game.targets = stage.targets;
                                    // Item stages from handleTargetKey use this action.
                                    // game.targets is replaced by the stage's targets before the
                                    // call.
                                    Fighter.performAttackAll(head, stage.amounts, stage.critical, stage.side, stage.dirty);
                                    break;
                                case 13:
                                    if (!head.alive) {
                                        return;
                                    }
                                    if (!canAct(head)) {
                                        return;
                                    }
                                    this.game.targets = stage.targets;
                                    Fighter.activateSpecial(head);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else if (stageCount == 0) {
                        // The queue is empty and there is no result yet. runEnemyTurn returns true
                        // when it queued an enemy action or closed a round, and playback then
                        // continues. It returns false when the heroes must act, which starts the
                        // slide-in to the input phase.
                        if (this.game.battleResult == 0) {
                            this.game.targets = null;
                            if (runEnemyTurn()) {
                                return;
                            }
                            startSlideIn();
                            return;
                        }
                        // Victory resets the heroes and enters turn 10 with transition 0, which
                        // ends through endBattle. Defeat returns to turn 1 with transition 1,
                        // which ends through gameOver.
                        if (this.game.battleResult == 1) {
                            Fighter.resetAll(this.game.heroes);
                            this.game.turn = 10;
                            this.pendingMode = 0;
                        } else if (this.game.battleResult == -1) {
                            this.game.turn = 1;
                            this.pendingMode = 1;
                        }
                    }
                }
            }
            // Every frame of turn 2 ticks the active pair and the remaining targets. Each fighter
            // is ticked once, even when it fills several of these roles.
            if (this.game.activeHero != null) {
                Fighter.tick(this.game.activeHero);
            }
            if (this.game.activeEnemy != null && this.game.activeHero != this.game.activeEnemy) {
                Fighter.tick(this.game.activeEnemy);
            }
            if (this.game.targets != null) {
                for (int i = 0; i < this.game.targets.length; i++) {
                    if (this.game.targets[i] != null && this.game.targets[i] != this.game.activeHero
                            && this.game.targets[i] != this.game.activeEnemy) {
                        Fighter.tick(this.game.targets[i]);
                    }
                }
            }
            // The result checks run after the ticks. The enemy-side check comes last, so if both
            // sides are gone the result is 1.
            if (!this.game.sideAlive(true)) {
                this.game.battleResult = -1;
            }
            if (!this.game.sideAlive(false)) {
                this.game.battleResult = 1;
            }
        }
        // Idle frame choice for heroes in state 0 that can act. Living heroes without status 32
        // loop on frame animTick / 2 modulo their sequence length, so all idle fighters animate in
        // step; example: length 6 and animTick 17 give frame 2. The others play deathAnim's first
        // sequence once, advancing on alternate ticks and holding the last frame.
        for (int i = 0; i < this.game.heroes.length; i++) {
            if (this.game.heroes[i] != null && this.game.heroes[i].state == 0 && this.game.heroes[i].state == 0
                    && canAct(this.game.heroes[i])) {
                if (this.game.heroes[i].alive && !Fighter.hasStatus(this.game.heroes[i], 32)) {
                    if (this.game.heroes[i].frameIndex < Fighter.getAnimation(this.game.heroes[i].kind, this.game).sequences.length) {
                        this.game.heroes[i].frameTick = GameScreen.animTick / 2
                                % Fighter.getAnimation(this.game.heroes[i].kind, this.game).sequences[this.game.heroes[i].frameIndex].length;
                    }
                } else {
                    if (GameScreen.animTick / 2 % 2 == 0) {
                        this.game.heroes[i].frameTick++;
                    }
                    if (this.game.heroes[i].frameTick >= this.game.deathAnim.sequences[0].length) {
                        this.game.heroes[i].frameTick = this.game.deathAnim.sequences[0].length - 1;
                    }
                }
            }
        }
        // Enemies only get the looping idle frame; no death sequence is chosen for them here.
        for (int i = 0; i < this.game.enemySlots.length; i++) {
            if (this.game.enemySlots[i] != null && this.game.enemySlots[i].state == 0 && this.game.enemySlots[i].state == 0
                    && canAct(this.game.enemySlots[i])
                    && this.game.enemySlots[i].frameIndex < Fighter.getAnimation(this.game.enemySlots[i].kind, this.game).sequences.length) {
                this.game.enemySlots[i].frameTick = GameScreen.animTick / 2
                        % Fighter.getAnimation(this.game.enemySlots[i].kind, this.game).sequences[this.game.enemySlots[i].frameIndex].length;
            }
        }
    }

    /**
     * Decides the next step once playback has emptied the queue. It returns true when it queued an
     * enemy action or closed a round, so update waits for playback. It returns false when the
     * heroes still have to act, and update then starts the slide-in. game.busy marks that the
     * enemies have finished this round and the player is moving.
     */
    private boolean runEnemyTurn() {
        if (this.game.busy) {
            // Heroes are done while busy, so the round ends. Acted flags of both rows are reset
            // and each hero's effects age by one turn, except ids 32 and 33, which keep their
            // count. A hero effect is removed only below 0, so one with 1 turn left is applied
            // once more at 0 and dropped the next round.
            if (allActed(this.game.heroes)) {
                this.game.busy = false;
                comboReady = false;
                resetActed(this.game.heroes);
                resetActed(this.game.enemySlots);
                for (int i = 0; i < this.game.heroes.length; i++) {
                    if (this.game.heroes[i] != null && this.game.heroes[i].effectList != null) {
                        for (byte j = 0; j < this.game.heroes[i].effectList.size(); j++) {
                            EffectIconDrawer fx = (EffectIconDrawer) this.game.heroes[i].effectList.elementAt(j);
                            if (fx.effectId != 33 && fx.effectId != 32) {
                                fx.turnsLeft--;
                            }
                            if (fx.turnsLeft < 0) {
                                this.game.heroes[i].effectList.removeElementAt(j--);
                            } else if (this.game.heroes[i].alive) {
                                applyEffect(this.game.heroes[i], fx);
                            }
                            Fighter.recomputeStats(this.game.heroes[i]);
                        }
                    }
                }
                return true;
            }
            return false;
        }
        // Enemies are all done. Flags are reset, then enemy effects age the same way but are
        // removed at 0, so an enemy effect with 1 turn left is dropped without being applied
        // again.
        if (allActed(this.game.enemySlots)) {
            resetActed(this.game.heroes);
            resetActed(this.game.enemySlots);
            for (int i = 0; i < this.game.enemySlots.length; i++) {
                if (this.game.enemySlots[i] != null && this.game.enemySlots[i].effectList != null) {
                    for (byte j = 0; j < this.game.enemySlots[i].effectList.size(); j++) {
                        EffectIconDrawer fx = (EffectIconDrawer) this.game.enemySlots[i].effectList.elementAt(j);
                        if (fx.effectId != 33 && fx.effectId != 32) {
                            fx.turnsLeft--;
                        }
                        if (fx.turnsLeft <= 0) {
                            this.game.enemySlots[i].effectList.removeElementAt(j--);
                        } else if (this.game.enemySlots[i].alive) {
                            applyEffect(this.game.enemySlots[i], fx);
                        }
                        Fighter.recomputeStats(this.game.enemySlots[i]);
                    }
                }
            }
            // The acted flags were just cleared, so this is false whenever any living hero can
            // act. busy is then set and false returned, and the player takes the heroes' turn.
            // Otherwise no hero can act and the round closes here.
            if (!allActed(this.game.heroes)) {
                this.game.busy = true;
                for (byte b = 0; b < this.game.heroes.length; b++) {
                    Fighter hero;
                    if ((hero = this.game.heroes[b]) != null && hero.alive && (hero.kind != 0 || hero.weapons[0] == null
                            || hero.weapons[1] == null || hero.weapons[2] == null || hero.weapons[3] == null
                            || hero.weapons[0].itemId != 130 || hero.weapons[1].itemId != 215 || hero.weapons[2].itemId != 218
                            || hero.weapons[3].itemId != 221) && (hero.kind != 1 || hero.weapons[0] == null
                            || hero.weapons[1] == null || hero.weapons[2] == null || hero.weapons[3] == null
                            || hero.weapons[0].itemId != 132 || hero.weapons[1].itemId != 217 || hero.weapons[2].itemId != 220
                            || hero.weapons[3].itemId != 223) && hero.kind == 2 && hero.weapons[0] != null
                            && hero.weapons[1] != null && hero.weapons[2] != null && hero.weapons[3] != null
                            && hero.weapons[0].itemId == 131 && hero.weapons[1].itemId == 216 && hero.weapons[2].itemId == 219) {
                        int lastId = hero.weapons[3].itemId;
                    }
                }
                return false;
            }
            this.game.busy = false;
            return true;
        }
        // An enemy acts. A victim and an attacker are chosen, then an attack, a skill or the
        // special action is built and queued.
        this.skillDone = false;
        // pick a random living hero as the enemy's target
        Fighter victim;
        // Draws random slot indices until one lands on a living hero without status 32. Empty
        // slots simply cause another draw.
        for (victim = null; victim == null || !victim.alive || Fighter.hasStatus(victim, 32);
                victim = this.game.heroes[GameUtil.nextRandom(GameScreen.random, this.game.heroes.length)]) {
        }
        if (victim.kind == 0) {
            approachOffset = 35;
        } else {
            approachOffset = 0;
        }
        for (byte i = 0; i < this.game.heroes.length; i++) {
            if (this.game.heroes[i] != null && this.game.heroes[i].alive && canAct(this.game.heroes[i])
                    && Fighter.hasStatus(this.game.heroes[i], 30) && Fighter.hasStatus(this.game.heroes[i], 4)) {
                victim = this.game.heroes[i];
                break;
            }
        }
        this.game.activeHero = victim;
        Fighter[] enemies = this.game.enemySlots;
        int found = -1;
        // The attacker is the first enemy that is alive, has not acted and can act. Failing that,
        // it is the first living enemy that has not acted, ignoring canAct.
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null && !enemies[i].acted && enemies[i].alive && canAct(enemies[i])) {
                found = i;
                break;
            }
        }
        int chosen = found;
        if (found == -1) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null && enemies[i].alive && !enemies[i].acted) {
                    chosen = i;
                    break;
                }
            }
        }
        this.game.activeEnemy = enemies[chosen];
        // The getStats layout is [hp, attack, defense, accuracy, magic, speed, guard], so the
        // locals named agility hold accuracy and spirit holds speed. In the damage calls the
        // victim's accuracy feeds the dodge roll and the attacker's speed feeds the critical roll.
        int[] victimStats = getStats(this.game.activeHero);
        int victimDefense = victimStats[2];
        int victimAgility = victimStats[3];
        Fighter.loadKind(this.game.activeHero.kind);
        int[] attackerStats = getStats(this.game.activeEnemy);
        int attack = attackerStats[1];
        int agility = attackerStats[3];
        int magic = attackerStats[4];
        int spirit = attackerStats[5];
        StageData stage = new StageData();
        int[] result = {1, 0};
        // Special action 13 needs cooldown exactly -1, a non-fixed battle, a roll under chances[2]
        // out of 100, and enemy hp below chances[1] percent of maxHp. Example: chances[1] 30 and
        // maxHp 500 need hp under 150.
        if (this.cooldown == -1 && !this.game.fixedBattle && GameUtil.nextRandom(GameScreen.random, 100) < this.game.chances[2]
                && this.game.activeEnemy.hp < this.game.chances[1] * this.game.activeEnemy.maxHp / 100) {
            stage.critical = false;
            stage.action = 13;
            stage.side = 1;
            stage.damage = 0;
            stage.skillId = -1;
            stage.skillLevel = -1;
            stage.source = this.game.activeEnemy;
            this.game.activeEnemy.acted = true;
            this.game.actionQueue.addElement(stage);
        } else {
            // threshold is 50 plus a roll from nextRandom(10). The enemy attacks when a 1-based
            // roll out of 100 exceeds it. Example: threshold 55 means rolls 56 to 100 choose the
            // attack.
            int threshold = GameUtil.nextRandom(GameScreen.random, 10) + 50;
            boolean useAttack;
            if (GameUtil.nextRandom(GameScreen.random, 100) + 1 > threshold) {
                useAttack = true;
            } else {
                useAttack = false;
            }
            // Enemies without skills always attack. Skill ids 49 to 58 drawn from the list also
            // fall back to an attack.
            if (this.game.activeEnemy.skillCount <= 0) {
                useAttack = true;
            }
            int skillIndex = 0;
            if (!useAttack) {
                if (this.game.activeEnemy.skillCount > 0) {
                    skillIndex = GameUtil.nextRandom(GameScreen.random, this.game.activeEnemy.skillCount);
                    if (this.game.activeEnemy.skills[skillIndex][0] >= 49 && this.game.activeEnemy.skills[skillIndex][0] <= 58) {
                        useAttack = true;
                    }
                } else {
                    useAttack = true;
                }
            }
            // The enemy is marked acted before its action is built, so it is not picked again this
            // round even when no stage results.
            stage.targets = new Fighter[1];
            stage.targets[0] = this.game.activeHero;
            this.game.activeEnemy.acted = true;
            if (useAttack) {
                Fighter.loadKind(this.game.activeEnemy.kind);
                Fighter.loadKind(this.game.activeHero.kind);
                // Side 1 rules out the critical branch and lets the victim dodge; a dodge leaves
                // damage at {0, 0}. The stage stores damage as a negative amount.
                int[] damage = calcAttackDamage(attack, victimAgility, spirit, victimDefense, 100, 1, this.game.activeHero);
                result[1] = damage[1];
                stage.critical = damage[0] == 0;
                stage.action = 1;
                stage.side = 1;
                stage.damage = -1 * result[1];
                stage.skillId = -1;
                stage.skillLevel = -1;
                stage.source = this.game.activeEnemy;
                this.game.activeEnemy.acted = true;
                this.game.actionQueue.addElement(stage);
            } else {
                int skillId = this.game.activeEnemy.skills[skillIndex][0];
                int rangeType = SkillEffect.getRangeType(skillId, this.game);
                int effectType = SkillEffect.getCategory(skillId, this.game);
                // Skill path. effectType (SkillEffect.getCategory) picks the formula and rangeType
                // picks the targets: 0 one hero, 1 all heroes, 2 one fighter of the caster's own
                // side, 3 all of it. Branches that call endTurn and return skip the shared ending;
                // the others break to it.
                switch (effectType) {
                    case 0:
                        switch (rangeType) {
                            case 0: {
                                Fighter.loadKind(this.game.activeEnemy.kind);
                                // Magic hit on the victim, with the victim's defense subtracted.
                                // Side 1 means no critical is possible.
                                int[] damage = calcSkillDamage(magic, spirit, victimDefense, skillId,
                                        this.game.activeEnemy.skills[skillIndex][1], 1);
                                this.game.targets = new Fighter[1];
                                this.game.targets[0] = this.game.activeHero;
                                StageData skillStage = new StageData();
                                skillStage.targets = new Fighter[1];
                                skillStage.targets[0] = this.game.activeHero;
                                skillStage.action = 6;
                                skillStage.side = 1;
                                skillStage.damage = damage[1];
                                int[] amounts = new int[1];
                                amounts[0] = -1 * damage[1];
                                skillStage.amounts = amounts;
                                EffectIconDrawer[] effects = new EffectIconDrawer[1];
                                EffectIconDrawer effect = new EffectIconDrawer();
                                effect.rangeValue = -1 * damage[1];
                                effect.durationValue = -1 * damage[1];
                                effect.effectId = effectType;
                                effects[0] = effect;
                                skillStage.effects = effects;
                                skillStage.skillId = skillId;
                                skillStage.skillLevel = this.game.activeEnemy.skills[skillIndex][1];
                                skillStage.source = this.game.activeEnemy;
                                this.game.actionQueue.addElement(skillStage);
                                endTurn(2);
                                return true;
                            }
                            case 1: {
                                // All living heroes are hit, each with its own defense. Only the
                                // last target's result decides the stage's critical flag.
                                this.game.targets = collectAlive(false);
                                int[] amounts = new int[this.game.targets.length];
                                EffectIconDrawer[] effects = new EffectIconDrawer[this.game.targets.length];
                                for (int i = 0; i < this.game.targets.length; i++) {
                                    int[] targetStats = getStats(this.game.targets[i]);
                                    Fighter.loadKind(this.game.activeEnemy.kind);
                                    int defense = targetStats[2];
                                    Fighter.loadKind(this.game.targets[i].kind);
                                    result = calcSkillDamage(magic, spirit, defense, skillId, this.game.activeEnemy.skills[skillIndex][1], 1);
                                    amounts[i] = -1 * result[1];
                                    EffectIconDrawer effect = new EffectIconDrawer();
                                    effect.effectId = effectType;
                                    effect.rangeValue = -1 * result[1];
                                    effect.durationValue = -1 * result[1];
                                    effects[i] = effect;
                                }
                                StageData skillStage = new StageData();
                                skillStage.critical = result[0] == 0;
                                skillStage.targets = new Fighter[1];
                                skillStage.targets[0] = this.game.activeHero;
                                skillStage.action = 6;
                                skillStage.side = 1;
                                skillStage.amounts = amounts;
                                skillStage.effects = effects;
                                skillStage.skillId = skillId;
                                skillStage.skillLevel = this.game.activeEnemy.skills[skillIndex][1];
                                skillStage.source = this.game.activeEnemy;
                                this.game.actionQueue.addElement(skillStage);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                    case 8:
                    case 18:
                    case 19:
                    case 22:
                    case 27:
                    case 29:
                    case 42:
                        // Status-type skills. The damage part is computed only when the skill has
                        // a hit value; otherwise result stays {1, 0}.
                        switch (rangeType) {
                            case 0: {
                                this.game.targets = new Fighter[1];
                                this.game.targets[0] = this.game.activeHero;
                                StageData skillStage = new StageData();
                                skillStage.targets = new Fighter[1];
                                skillStage.targets[0] = this.game.activeHero;
                                skillStage.action = 6;
                                skillStage.side = 1;
                                if (SkillEffect.getHitValue(skillId, this.game, 1) > 0) {
                                    Fighter.loadKind(this.game.activeEnemy.kind);
                                    result = calcSkillDamage(magic, spirit, victimDefense, skillId,
                                            this.game.activeEnemy.skills[skillIndex][1], 1);
                                    // Category 42 drains energy now, at planning time: hit percent
                                    // of maxEnergy, with energy set to 1 if it went negative.
                                    // Category 5 takes hit percent of the target's current hp
                                    // instead of using the formula. Example: maxEnergy 200 and hit
                                    // 25 drain 50.
                                    if (effectType == 42) {
                                        result[0] = 1;
                                        result[1] = this.game.targets[0].maxEnergy * SkillEffect.getHitValue(skillId, this.game, 1) / 100;
                                        this.game.targets[0].energy -= result[1];
                                        if (this.game.targets[0].energy < 0) {
                                            this.game.targets[0].energy = 1;
                                        }
                                    } else if (effectType == 5) {
                                        result[0] = 1;
                                        result[1] = this.game.targets[0].hp * SkillEffect.getHitValue(skillId, this.game, 1) / 100;
                                    }
                                }
                                skillStage.critical = result[0] == 0;
                                skillStage.damage = -1 * result[1];
                                int[] amounts = new int[1];
                                amounts[0] = -1 * result[1];
                                skillStage.amounts = amounts;
                                EffectIconDrawer[] effects = new EffectIconDrawer[1];
                                EffectIconDrawer effect = new EffectIconDrawer();
                                effect.rangeValue = skillStage.damage;
                                if (effectType == 42) {
                                    effect.forceGain = true;
                                }
                                // The effect carries its percent, duration and whether it landed.
                                // Landing is decided now by a roll against getChance, and
                                // Fighter.triggerBonus is called on each landing.
                                effect.durationValue = SkillEffect.getPercent(skillId, this.game, 1);
                                effect.effectId = effectType;
                                effect.turnsLeft = SkillEffect.getDuration(skillId, this.game, 1);
                                int chance = SkillEffect.getChance(skillId, this.game, 1);
                                if (GameUtil.nextRandom(GameScreen.random, 100) <= chance) {
                                    effect.available = true;
                                } else {
                                    effect.available = false;
                                }
                                if (effect.available) {
                                    Fighter.triggerBonus();
                                }
                                effects[0] = effect;
                                skillStage.effects = effects;
                                skillStage.skillId = skillId;
                                skillStage.skillLevel = this.game.activeEnemy.skills[skillIndex][1];
                                skillStage.source = this.game.activeEnemy;
                                this.game.actionQueue.addElement(skillStage);
                                endTurn(2);
                                return true;
                            }
                            case 1: {
                                this.game.targets = collectAlive(false);
                                int[] amounts = new int[this.game.targets.length];
                                EffectIconDrawer[] effects = new EffectIconDrawer[this.game.targets.length];
                                for (int i = 0; i < this.game.targets.length; i++) {
                                    if (SkillEffect.getHitValue(skillId, this.game, 1) > 0) {
                                        int[] targetStats = getStats(this.game.targets[i]);
                                        Fighter.loadKind(this.game.activeEnemy.kind);
                                        int defense = targetStats[2];
                                        Fighter.loadKind(this.game.targets[i].kind);
                                        result = calcSkillDamage(magic, spirit, defense, skillId, this.game.activeEnemy.skills[skillIndex][1], 1);
                                        if (effectType == 42) {
                                            result[0] = 1;
                                            result[1] = this.game.targets[i].maxEnergy * SkillEffect.getHitValue(skillId, this.game, 1) / 100;
                                            this.game.targets[i].energy -= result[1];
                                            if (this.game.targets[i].energy < 0) {
                                                this.game.targets[i].energy = 1;
                                            }
                                        } else if (effectType == 5) {
                                            result[0] = 1;
                                            result[1] = this.game.targets[i].hp * SkillEffect.getHitValue(skillId, this.game, 1) / 100;
                                        }
                                    }
                                    amounts[i] = -1 * result[1];
                                    EffectIconDrawer effect = new EffectIconDrawer();
                                    if (effectType == 42) {
                                        effect.forceGain = true;
                                    }
                                    effect.rangeValue = -1 * result[1];
                                    effect.durationValue = SkillEffect.getPercent(skillId, this.game, 1);
                                    effect.effectId = effectType;
                                    effect.turnsLeft = SkillEffect.getDuration(skillId, this.game, 1);
                                    int chance = SkillEffect.getChance(skillId, this.game, 1);
                                    if (GameUtil.nextRandom(GameScreen.random, 100) <= chance) {
                                        effect.available = true;
                                    } else {
                                        effect.available = false;
                                    }
                                    if (effect.available) {
                                        Fighter.triggerBonus();
                                    }
                                    effects[i] = effect;
                                }
                                StageData skillStage = new StageData();
                                skillStage.critical = result[0] == 0;
                                skillStage.targets = new Fighter[1];
                                // The row-wide stage lists every hero from collectAlive as its
                                // targets.
                                skillStage.targets = this.game.targets;
                                skillStage.action = 6;
                                skillStage.side = 1;
                                skillStage.amounts = amounts;
                                skillStage.effects = effects;
                                skillStage.skillId = skillId;
                                skillStage.skillLevel = this.game.activeEnemy.skills[skillIndex][1];
                                skillStage.source = this.game.activeEnemy;
                                this.game.actionQueue.addElement(skillStage);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    case 6:
                    case 44:
                        switch (rangeType) {
                            case 2: {
                                // heal the weakest enemy
                                this.game.targets = new Fighter[1];
                                Fighter[] chosenTargets = this.game.targets;
                                Fighter[] slots = this.game.enemySlots;
                                Fighter weakest = null;
                                for (int i = 0; i < slots.length; i++) {
                                    if (slots[i] != null && slots[i].alive) {
                                        Fighter pick;
                                        if (weakest == null) {
                                            pick = slots[i];
                                        } else {
                                            Fighter other = slots[i];
                                            // Ties keep the earlier slot because of the <=
                                            // comparison.
                                            pick = weakest.hp <= other.hp ? weakest : other;
                                        }
                                        weakest = pick;
                                    }
                                }
                                chosenTargets[0] = weakest;
                                EffectIconDrawer[] effects = new EffectIconDrawer[1];
                                EffectIconDrawer effect = new EffectIconDrawer();
                                // Heal = maxHp / 10 * percent / 10 * skill level, in integer
                                // steps. Example: maxHp 800, percent 20, level 2 gives 80 * 20 /
                                // 10 * 2 = 320.
                                effect.durationValue = this.game.targets[0].maxHp / 10 * SkillEffect.getPercent(skillId, this.game, 1) / 10
                                        * this.game.activeEnemy.skills[skillIndex][1];
                                effect.rangeValue = effect.durationValue;
                                effect.effectId = effectType;
                                effects[0] = effect;
                                int[] amounts = new int[1];
                                amounts[0] = effect.durationValue;
                                StageData skillStage = new StageData();
                                skillStage.targets = new Fighter[1];
                                skillStage.targets[0] = this.game.targets[0];
                                skillStage.amounts = amounts;
                                skillStage.effects = effects;
                                skillStage.action = 6;
                                skillStage.side = 1;
                                skillStage.skillId = skillId;
                                skillStage.skillLevel = this.game.activeEnemy.skills[skillIndex][1];
                                skillStage.source = this.game.activeEnemy;
                                this.game.actionQueue.addElement(skillStage);
                                break;
                            }
                            case 3: {
                                // Every living enemy gets the same heal formula, using its own
                                // maxHp.
                                this.game.targets = collectAlive(true);
                                int[] amounts = new int[this.game.targets.length];
                                EffectIconDrawer[] effects = new EffectIconDrawer[this.game.targets.length];
                                for (int i = 0; i < this.game.targets.length; i++) {
                                    EffectIconDrawer effect = new EffectIconDrawer();
                                    effect.effectId = effectType;
                                    effect.durationValue = this.game.targets[i].maxHp / 10 * SkillEffect.getPercent(skillId, this.game, 1) / 10
                                            * this.game.activeEnemy.skills[skillIndex][1];
                                    effect.rangeValue = effect.durationValue;
                                    effects[i] = effect;
                                    effects[i].durationValue = effect.durationValue;
                                    amounts[i] = effect.durationValue;
                                }
                                StageData skillStage = new StageData();
                                skillStage.targets = this.game.targets;
                                skillStage.action = 6;
                                skillStage.side = 1;
                                skillStage.amounts = amounts;
                                skillStage.effects = effects;
                                skillStage.skillId = skillId;
                                skillStage.skillLevel = this.game.activeEnemy.skills[skillIndex][1];
                                skillStage.source = this.game.activeEnemy;
                                this.game.actionQueue.addElement(skillStage);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    case 9: {
                        // sacrifice: restore the other enemies fully
                        int[] amounts = new int[this.game.enemySlots.length];
                        for (byte b = 0; b < this.game.enemySlots.length; b++) {
                            if (this.game.enemySlots[b] != null && this.game.enemySlots[b].alive && this.game.enemySlots[b] != this.game.activeEnemy) {
                                amounts[b] = this.game.enemySlots[b].maxHp - this.game.enemySlots[b].hp;
                                this.game.enemySlots[b].hp = this.game.enemySlots[b].maxHp;
                                this.game.enemySlots[b].energy = this.game.enemySlots[b].maxEnergy;
                            } else if (this.game.enemySlots[b] == this.game.activeEnemy) {
                                amounts[b] = this.game.enemySlots[b].maxHp - this.game.enemySlots[b].hp;
                            }
                        }
                        EffectIconDrawer[] effects = new EffectIconDrawer[1];
                        EffectIconDrawer effect = new EffectIconDrawer();
                        effect.rangeValue = -1 * result[1];
                        effect.durationValue = -1 * result[1];
                        effect.effectId = effectType;
                        effects[0] = effect;
                        this.game.activeEnemy.hp = 0;
                        StageData skillStage = new StageData();
                        skillStage.targets = new Fighter[1];
                        skillStage.targets[0] = this.game.activeEnemy;
                        skillStage.amounts = amounts;
                        skillStage.effects = effects;
                        skillStage.action = 6;
                        skillStage.side = 1;
                        skillStage.skillId = skillId;
                        skillStage.skillLevel = this.game.activeEnemy.skills[skillIndex][1];
                        skillStage.source = this.game.activeEnemy;
                        this.game.actionQueue.addElement(skillStage);
                        endTurn(2);
                        return true;
                    }
                    case 10:
                        // Physical skills. For rangeType 0 and 1 a new stage is built. For any
                        // other rangeType, the stage made before the attack-or-skill choice is
                        // queued as it is.
                        switch (rangeType) {
                            case 0: {
                                this.game.targets = new Fighter[1];
                                this.game.targets[0] = this.game.activeHero;
                                stage = new StageData();
                                stage.targets = new Fighter[1];
                                stage.targets[0] = this.game.activeHero;
                                stage.action = 6;
                                stage.side = 1;
                                if (SkillEffect.getHitValue(skillId, this.game, 1) > 0) {
                                    int hit = SkillEffect.getHitValue(skillId, this.game, 1);
                                    Fighter.loadKind(this.game.activeEnemy.kind);
                                    Fighter.loadKind(this.game.activeHero.kind);
                                    // hit is the skill's rate in percent. With no hit value result
                                    // stays {1, 0}, so the stage carries 0 damage.
                                    result = calcAttackDamage(attack, victimAgility, spirit, victimDefense, hit, 1, this.game.activeHero);
                                }
                                if (result[0] == 0) {
                                    stage.critical = true;
                                }
                                stage.damage = -1 * result[1];
                                int[] amounts = new int[1];
                                amounts[0] = -1 * result[1];
                                stage.amounts = amounts;
                                stage.critical = result[0] == 0;
                                stage.skillId = skillId;
                                EffectIconDrawer[] effects = new EffectIconDrawer[1];
                                EffectIconDrawer effect = new EffectIconDrawer();
                                effect.rangeValue = stage.damage;
                                effect.durationValue = SkillEffect.getPercent(skillId, this.game, 1);
                                effect.effectId = effectType;
                                effect.skillId = skillId;
                                effect.turnsLeft = SkillEffect.getDuration(skillId, this.game, 1);
                                int chance = SkillEffect.getChance(skillId, this.game, 1);
                                if (GameUtil.nextRandom(GameScreen.random, 100) <= chance) {
                                    effect.available = true;
                                } else {
                                    effect.available = false;
                                }
                                if (effect.available) {
                                    Fighter.triggerBonus();
                                }
                                effects[0] = effect;
                                stage.effects = effects;
                                stage.skillId = skillId;
                                stage.skillLevel = this.game.activeEnemy.skills[skillIndex][1];
                                stage.source = this.game.activeEnemy;
                                break;
                            }
                            case 1: {
                                this.game.targets = collectAlive(false);
                                stage = new StageData();
                                stage.targets = this.game.targets;
                                stage.action = 6;
                                stage.side = 1;
                                stage.skillId = skillId;
                                stage.skillLevel = this.game.activeEnemy.skills[skillIndex][1];
                                int[] damage = new int[2];
                                int[] amounts = new int[this.game.targets.length];
                                EffectIconDrawer[] effects = new EffectIconDrawer[this.game.targets.length];
                                for (int i = 0; i < this.game.targets.length; i++) {
                                    if (SkillEffect.getHitValue(skillId, this.game, 1) > 0) {
                                        int hit = SkillEffect.getHitValue(skillId, this.game, 1);
                                        // Each hero's own accuracy and defense are used for the
                                        // dodge roll and the reduction. Only the last computed
                                        // result decides the critical flag.
                                        int targetAgility = this.game.targets[i].accuracy;
                                        Fighter.loadKind(this.game.activeEnemy.kind);
                                        int targetDefense = this.game.targets[i].defense;
                                        Fighter.loadKind(this.game.activeHero.kind);
                                        damage = calcAttackDamage(attack, targetAgility, spirit, targetDefense, hit, 1, this.game.targets[i]);
                                    }
                                    amounts[i] = -1 * damage[1];
                                    EffectIconDrawer effect = new EffectIconDrawer();
                                    effect.rangeValue = -1 * damage[1];
                                    effect.durationValue = SkillEffect.getPercent(skillId, this.game, 1);
                                    effect.effectId = effectType;
                                    effect.turnsLeft = SkillEffect.getDuration(skillId, this.game, 1);
                                    int chance = SkillEffect.getChance(skillId, this.game, 1);
                                    if (GameUtil.nextRandom(GameScreen.random, 100) <= chance) {
                                        effect.available = true;
                                    } else {
                                        effect.available = false;
                                    }
                                    if (effect.available) {
                                        Fighter.triggerBonus();
                                    }
                                    effect.skillId = stage.skillId;
                                    effects[i] = effect;
                                }
                                stage.critical = damage[0] == 0;
                                stage.amounts = amounts;
                                stage.effects = effects;
                                stage.source = this.game.activeEnemy;
                                break;
                            }
                            default:
                                break;
                        }
                        this.game.actionQueue.addElement(stage);
                        endTurn(2);
                        return true;
                    default:
                        break;
                }
                // Reached by skill branches that break instead of returning, and by categories
                // with no case; the shared endTurn follows.
                this.game.activeEnemy.acted = true;
            }
        }
        endTurn(2);
        return true;
    }

    /**
     * Closes the command wheel and clears the active pair and the labels. update calls it when the
     * input phase begins.
     */
    private void clearSelection() {
        this.game.activeHero = null;
        this.game.activeEnemy = null;
        this.game.ready = false;
        this.game.commandLabels = null;
    }

    /**
     * Refills slot targetSlot from game.waitingEnemies. With no replacement, the battle ends if
     * the enemy side is gone; otherwise state 16 is set. With a replacement, it takes the slot
     * unacted, play moves to turn 2, counts gets its frame width plus 30, and it is placed facing
     * -1.
     */
    final void replaceEnemy() {
        this.game.activeEnemy = null;
        this.game.enemySlots[this.game.targetSlot] = null;
        this.game.activeEnemy = GameScreen.findFreeUnit(this.game.waitingEnemies, this.game.enemySlots, this.game.actionQueue);
        if (this.game.activeEnemy == null) {
            if (!this.game.sideAlive(false)) {
                this.game.endBattle();
                return;
            }
            GameScreen.state = 16;
            return;
        }
        this.game.activeEnemy.acted = false;
        this.game.turn = 2;
        this.game.enemySlots[this.game.targetSlot] = this.game.activeEnemy;
        this.game.counts[this.game.targetSlot] = Animation.getFrameSize(Fighter.getAnimation(this.game.activeEnemy.kind, this.game),
                this.game.activeEnemy.frameIndex, this.game.activeEnemy.frameTick)[0] + 30;
        Fighter.placeFacing(this.game.activeEnemy, -1);
        GameScreen.state = 16;
    }

    /**
     * Routes a key while a message is current. Type 0 advances speech. Type 1 unblocks on the
     * selection keys or on the key stored in game.delay. Type 2 unblocks, but on a selection key
     * moves on only if the highlighted command label equals currentText; otherwise it blocks
     * again. Type 4 blocks, type 5 blocks once cooldown is at or below 0, and type 6 unblocks.
     * Unknown types return without forwarding; the others pass the key to game.handleKey.
     */
    private void handleMessageKey(int key) {
        switch (this.game.currentCommand.type) {
            case 0:
                this.game.advanceSpeech();
                break;
            case 1:
                if (key == this.game.delay || key == 53 || key == -6) {
                    this.game.delay = 0;
                    this.game.waitingInput = false;
                }
                this.game.handleKey(key);
                return;
            case 2:
                if (this.game.turn == 8) {
                    this.game.handleKey(key);
                    return;
                }
                this.game.waitingInput = false;
                if (key == -6 || key == -5 || key == 53) {
                    if (this.game.commandLabels != null && this.game.commandLabels[this.game.commandIndex].equals(this.game.currentText)) {
                        nextMessage();
                    } else {
                        this.game.waitingInput = true;
                    }
                }
                this.game.handleKey(key);
                return;
            case 4:
                this.game.waitingInput = true;
                break;
            case 5:
                this.game.waitingInput = false;
                if (this.cooldown <= 0) {
                    this.game.waitingInput = true;
                }
                break;
            case 6:
                this.game.waitingInput = false;
                break;
            default:
                return;
        }
        this.game.handleKey(key);
    }

    /**
     * Key handler for the input phase. A current message may consume the key, or block by leaving
     * waitingInput set. Outside turn 1, only a finished type 1 message is advanced. With the wheel
     * closed, keys move the turn cursor or open the wheel; with it open, they move the highlight
     * or run the chosen command.
     */
    final void handleCommandKey(int key) {
        int offset = 0;
        if (this.game.currentCommand != null) {
            handleMessageKey(key);
        }
        if (this.game.waitingInput) {
            return;
        }
        if (this.game.turn != 1) {
            if (this.game.currentCommand != null && this.game.currentCommand.type == 1 && this.game.delay == 0) {
                nextMessage();
            }
            return;
        }
        if (!this.game.ready) {
            switch (key) {
                case -6:
                case -5:
                case 53:
                    // The wheel opens only for a living hero under the cursor that has not acted
                    // and can act; enemies under the cursor never open it. The highlight resumes
                    // at the entry last confirmed for this hero kind, stored in menuState.
                    if (this.game.subTurn < GameScreen.slotCount && this.game.heroes[this.game.subTurn].alive
                            && !this.game.heroes[this.game.subTurn].acted && canAct(this.game.heroes[this.game.subTurn])) {
                        Fighter fighter = this.game.heroes[this.game.subTurn];
                        // With a free kill pending, visibleItems is emptied when the wheel opens.
                        if (this.game.freeKill) {
                            this.game.visibleItems.removeAllElements();
                        }
                        // Counts wheel openings down to -10. The enemy's special action tests for
                        // exactly -1.
                        if (this.cooldown > -10) {
                            this.cooldown--;
                        }
                        this.game.ready = true;
                        // Seven labels in wheel order. Commands are matched by these strings.
                        // Index 6 is the entry the wheel places apart, and startKill sets it to an
                        // empty string.
                        this.game.commandLabels = new String[]{"攻击", "物品", "商城", "合技", "逃跑", "技能", "必杀"};
                        this.game.commandIndex = this.game.menuState[fighter.kind][0];
                        this.game.activeHero = fighter;
                    }
                    break;
                case -2:
                case 56: {
                    // The cursor moves within its current row, skipping empty slots; offset turns
                    // an enemy index into a row index and back. Example: with slotCount 3, subTurn
                    // 4 becomes 1, then 2, and if enemySlots[2] is empty it wraps to 0, giving
                    // subTurn 3.
                    if (this.game.subTurn >= GameScreen.slotCount) {
                        offset = GameScreen.slotCount;
                    }
                    this.game.subTurn -= offset;
                    this.game.subTurn++;
                    if (this.game.subTurn >= GameScreen.slotCount) {
                        this.game.subTurn = 0;
                    }
                    Fighter[] row;
                    if (offset > 0) {
                        row = this.game.enemySlots;
                    } else {
                        row = this.game.heroes;
                    }
                    while (row[this.game.subTurn] == null) {
                        this.game.subTurn++;
                        if (this.game.subTurn >= GameScreen.slotCount) {
                            this.game.subTurn = 0;
                        }
                    }
                    this.game.subTurn += offset;
                    return;
                }
                case -1:
                case 50: {
                    if (this.game.subTurn >= GameScreen.slotCount) {
                        offset = GameScreen.slotCount;
                    }
                    this.game.subTurn -= offset;
                    this.game.subTurn--;
                    if (this.game.subTurn < 0) {
                        this.game.subTurn = GameScreen.slotCount - 1;
                    }
                    Fighter[] row;
                    if (offset > 0) {
                        row = this.game.enemySlots;
                    } else {
                        row = this.game.heroes;
                    }
                    while (row[this.game.subTurn] == null) {
                        this.game.subTurn--;
                        if (this.game.subTurn < 0) {
                            this.game.subTurn = GameScreen.slotCount - 1;
                        }
                    }
                    this.game.subTurn += offset;
                    return;
                }
                case 57:
                    return;
                default:
                    break;
            }
            return;
        }
        switch (key) {
            case -7:
                clearSelection();
                break;
            case -6:
            case -5:
            case 53: {
                // The confirmed index is remembered per hero kind before the command runs.
                this.game.menuState[this.game.activeHero.kind][0] = (byte) this.game.commandIndex;
                String str = this.game.commandLabels[this.game.commandIndex];
                // The kill entry. A pending free kill is used up at once. Otherwise it depends on
                // screen.fullVersion and GameScreen.enabled. Outside the full version it also
                // needs a purchase count above 0, or the stored string "true" under storePrefix +
                // "jqid" + count.
                if (str.equals("必杀")) {
                    if (this.game.freeKill) {
                        this.game.freeKill = false;
                        startKill();
                        GameScreen.openDialog("必杀特技，直接秒杀全部敌人", null);
                        break;
                    }
                    if (this.screen.fullVersion) {
                        if (GameScreen.enabled) {
                            PurchaseMenu.unlockOneHitKill(this.game);
                            break;
                        }
                        GameScreen.openDialog("暂时无法使用", null);
                        break;
                    }
                    int count = PurchaseMenu.purchaseCount;
                    String flag = GameUtil.readUtf(new StringBuffer().append(GameCanvas.storePrefix).append("jqid").append(count).toString());
                    if (count <= 0 && (flag == null || !flag.equals("true"))) {
                        GameScreen.openDialog("暂时无法使用", null);
                        break;
                    }
                    if (GameScreen.enabled) {
                        PurchaseMenu.unlockOneHitKill(this.game);
                        break;
                    }
                    GameScreen.openDialog("暂时无法使用", null);
                    break;
                }
                // Fleeing asks for confirmation first. The next press with GameScreen.confirmed
                // set clears it and calls tryFlee.
                if (str.equals("逃跑")) {
                    if (this.game.activeHero.alive) {
                        if (!GameScreen.confirmed) {
                            GameScreen.askYesNo("是否确定逃跑？");
                            break;
                        }
                        GameScreen.confirmed = false;
                        tryFlee(false);
                    }
                    break;
                }
                // Starting a plain attack or skill clears all combo state, so paint and the skill
                // index use the normal layout.
                if (str.equals("攻击")) {
                    comboActive = false;
                    comboReady = false;
                    this.skillDone = false;
                    for (int i = 0; i < this.comboHits.length; i++) {
                        this.comboHits[i] = 0;
                    }
                    this.comboPair = false;
                    beginAction(0, true);
                    break;
                }
                if (str.equals("技能")) {
                    comboActive = false;
                    comboReady = false;
                    this.skillDone = false;
                    for (int i = 0; i < this.comboHits.length; i++) {
                        this.comboHits[i] = 0;
                    }
                    this.comboPair = false;
                    if (Fighter.getSkillCount(this.game.activeHero) == 0) {
                        GameScreen.openDialog("目前暂无特技", null);
                        break;
                    }
                    openSkillMenu();
                    break;
                }
                if (str.equals("商城")) {
                    if (this.game.activeHero.alive) {
                        this.game.openShop();
                    }
                    break;
                }
                if (str.equals("物品")) {
                    if (this.game.activeHero.alive) {
                        this.game.openItemMenu();
                    }
                    break;
                }
                // The combo entry sets comboActive before its check. It is refused when the hero's
                // learnedSkills slots 4 and 5 are both 0.
                if (str.equals("合技")) {
                    comboActive = true;
                    if (this.game.activeHero.kind == 0 && this.game.learnedSkills[0][4] == 0 && this.game.learnedSkills[0][5] == 0) {
                        GameScreen.openDialog("目前暂无合体技能", null);
                        break;
                    }
                    if (this.game.activeHero.kind == 1 && this.game.learnedSkills[1][4] == 0 && this.game.learnedSkills[1][5] == 0) {
                        GameScreen.openDialog("目前暂无合体技能", null);
                        break;
                    }
                    if (this.game.activeHero.kind == 2 && this.game.learnedSkills[2][4] == 0 && this.game.learnedSkills[2][5] == 0) {
                        GameScreen.openDialog("目前暂无合体技能", null);
                        break;
                    }
                    openSkillMenu();
                }
                break;
            }
            // Left and right cycle over indexes 0 to 5 only, and from index 6 either key returns
            // to 0. The keys -1 and 50 jump to 6. Example: 5 plus one reaches 6, which equals
            // length - 1, so it wraps to 0; 0 minus one gives 5.
            case -4:
            case 54:
                this.delay = 0;
                if (this.game.commandIndex != 6) {
                    this.game.commandIndex++;
                    if (this.game.commandIndex >= this.game.commandLabels.length - 1) {
                        this.game.commandIndex = 0;
                    }
                    break;
                }
                this.game.commandIndex = 0;
                break;
            case -3:
            case 52:
                this.delay = 0;
                if (this.game.commandIndex != 6) {
                    this.game.commandIndex--;
                    if (this.game.commandIndex < 0) {
                        this.game.commandIndex = this.game.commandLabels.length - 2;
                    }
                    break;
                }
                this.game.commandIndex = 0;
                break;
            case -2:
            case 56:
                this.delay = 0;
                if (this.game.commandIndex != 6) {
                    this.game.commandIndex++;
                    if (this.game.commandIndex >= this.game.commandLabels.length - 1) {
                        this.game.commandIndex = 0;
                    }
                    break;
                }
                this.game.commandIndex = 0;
                break;
            case -1:
            case 50:
                this.delay = 0;
                this.game.commandIndex = 6;
                break;
            default:
                break;
        }
        // A type 1 message whose stored key has been cleared to 0 is advanced after the command
        // runs.
        if (this.game.currentCommand != null && this.game.currentCommand.type == 1 && this.game.delay == 0) {
            nextMessage();
        }
    }

    final void beginAction(int actionType, boolean targetEnemies) {
        this.game.targetEnemies = targetEnemies;
        this.game.actionType = actionType;
        String s = new StringBuffer().append(GameScreen.state).append("@0").toString();
        GameScreen.modeStack.addElement(s);
        GameScreen.state = 88;
        this.game.targetSlot = 0;
        if (this.game.targetEnemies) {
            while (this.game.enemySlots[this.game.targetSlot] == null || !this.game.enemySlots[this.game.targetSlot].alive) {
                this.game.targetSlot++;
            }
            this.game.activeEnemy = this.game.enemySlots[this.game.targetSlot];
            return;
        }
        while (this.game.heroes[this.game.targetSlot] == null || !this.game.heroes[this.game.targetSlot].alive) {
            this.game.targetSlot++;
        }
        this.game.activeEnemy = this.game.heroes[this.game.targetSlot];
    }

    /**
     * Advances the kill animation on even animTick values. After its last frame the animation is
     * cleared, one mode is popped and the battle ends.
     */
    final void updateKillEffect() {
        if (GameScreen.animTick % 2 == 0) {
            this.effectTick++;
        }
        if (this.effectTick >= Animation.getSequenceLength(this.effectAnim, 0)) {
            Animation.clear(this.effectAnim);
            GameScreen.popMode();
            this.game.endBattle();
        }
    }

    /**
     * Each frame picks black or white at random for the background, so the screen flickers under
     * the animation. The animation is anchored at the horizontal centre, 20 pixels above the
     * bottom.
     */
    final void paintKillEffect(Graphics graphics) {
        int oldColor = graphics.getColor();
        switch (GameUtil.nextRandom(GameScreen.random, 2)) {
            case 0:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                Animation.paint(this.effectAnim, graphics, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 20, 0, this.effectTick, false);
                break;
            case 1:
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                Animation.paint(this.effectAnim, graphics, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 20, 0, this.effectTick, false);
                break;
            default:
                break;
        }
        graphics.setColor(oldColor);
    }

    /**
     * Blanks the current command label so the kill entry no longer matches its string. It then
     * creates the effect animation and sets hasAnim on every living enemy.
     */
    final void startKill() {
        if (this.game.commandLabels != null) {
            this.game.commandLabels[this.game.commandIndex] = "";
        }
        this.effectAnim = new Animation("/magic/jineng31.ani");
        for (byte i = 0; i < this.game.enemySlots.length; i++) {
            if (this.game.enemySlots[i] != null && this.game.enemySlots[i].alive) {
                this.game.enemySlots[i].hasAnim = true;
            }
        }
    }

    /**
     * Key handler for state 88. Up and down move targetSlot around the row, skipping empty slots
     * and, on the enemy row, dead fighters. A selection key builds the action for game.actionType:
     * 0 attack, 1 skill, 3 item. After any key, activeEnemy follows the cursor.
     */
    final void handleTargetKey(int key) {
        if (this.game.currentCommand != null) {
            handleMessageKey(key);
        }
        if (this.game.waitingInput) {
            return;
        }
        if (this.game.turn != 1) {
            return;
        }
        Fighter[] targetRow;
        if (this.game.targetEnemies) {
            targetRow = this.game.enemySlots;
        } else {
            targetRow = this.game.heroes;
        }
        switch (key) {
            case -7:
                GameScreen.popMode();
                break;
            case -6:
            case -5:
            case 53:
                // The chosen fighter gets facing 1 on the enemy row and -1 on the hero row, as the
                // slide-in sets them.
                this.game.activeEnemy = targetRow[this.game.targetSlot];
                if (this.game.targetEnemies) {
                    this.game.activeEnemy.facing = 1;
                } else {
                    this.game.activeEnemy.facing = -1;
                }
                switch (this.game.actionType) {
                    case 0: {
                        GameScreen.popMode();
                        getStats(this.game.activeHero);
                        int[] targetStats = getStats(this.game.activeEnemy);
                        int targetDefense = targetStats[2];
                        this.game.activeHero.acted = true;
                        Fighter.loadKind(this.game.activeEnemy.kind);
                        int[] actorStats = getStats(this.game.activeHero);
                        int attack = actorStats[1];
                        int agility = actorStats[3];
                        int spirit = actorStats[5];
                        this.game.activeHero.acted = true;
                        Fighter.loadKind(this.game.activeHero.kind);
                        Fighter.loadKind(this.game.activeEnemy.kind);
                        // Player attacks use side -1, so a critical is possible and the enemy
                        // cannot dodge. The target's defense is subtracted.
                        int[] damage = calcAttackDamage(attack, agility, spirit, targetDefense, 100, -1, this.game.activeEnemy);
                        // Status 35 adds 30%, then status 43 adds 20% of the raised value.
                        // Example: 100 becomes 130, then 156.
                        if (Fighter.hasStatus(this.game.activeHero, 35)) {
                            damage[1] += damage[1] * 30 / 100;
                        }
                        if (Fighter.hasStatus(this.game.activeHero, 43)) {
                            damage[1] += damage[1] * 20 / 100;
                        }
                        StageData stage = new StageData();
                        stage.action = 1;
                        stage.critical = damage[0] != 1;
                        stage.side = -1;
                        stage.damage = -1 * damage[1];
                        stage.skillId = -1;
                        stage.skillLevel = -1;
                        stage.source = this.game.activeHero;
                        stage.targets = new Fighter[1];
                        stage.targets[0] = this.game.activeEnemy;
                        // The dealt amount is credited to this hero in listE through calcStep.
                        addContribution(this.game.activeHero, GameScreen.calcStep(this.game.activeHero, damage[1], this.game.activeEnemy));
                        this.game.actionQueue.addElement(stage);
                        endTurn(2);
                        break;
                    }
                    case 1:
                        if (!comboActive) {
                            int skillId = this.game.activeHero.skills[this.game.selectedIndex][0];
                            // Skill 5 can only target dead fighters, and every other skill only
                            // living ones. Both refusals leave the mode stack as it is.
                            if (skillId == 5 && this.game.activeEnemy.alive) {
                                GameScreen.openDialog("只可对死亡角色使用", null);
                                break;
                            }
                            if (skillId != 5 && !this.game.activeEnemy.alive) {
                                GameScreen.openDialog("不能对死亡角色使用", null);
                                break;
                            }
                            int cost = SkillEffect.getForceCost(skillId, this.game);
                            // On success, energy is spent, castSkill builds the stage, and two
                            // modes are popped: target selection and the skill menu. Without
                            // enough energy only target selection is popped and a dialog is shown.
                            if (cost <= this.game.activeHero.energy) {
                                this.game.targets = new Fighter[1];
                                this.game.targets[0] = this.game.activeEnemy;
                                this.game.activeHero.acted = true;
                                spendForce(this.game.activeHero, cost);
                                castSkill(this.game.activeHero.skills[!comboActive ? this.game.selectedIndex : this.game.selectedIndex + 4][0],
                                        this.game.activeHero.skills[!comboActive ? this.game.selectedIndex : this.game.selectedIndex + 4][1],
                                        this.game.activeHero, this.game.targets);
                                GameScreen.popMode();
                                GameScreen.popMode();
                                endTurn(2);
                                break;
                            }
                            GameScreen.popMode();
                            GameScreen.openDialog("内力不足", null);
                            break;
                        }
                        startCombo();
                        break;
                    case 3: {
                        // Items. A dead target is refused unless the item id is 10. The fighter
                        // that receives the item is always taken from the hero row. Item ids 0 to
                        // 3, 8 and 9 mark the stage dirty. The item is used up here, before
                        // playback.
                        if (!this.game.activeEnemy.alive && this.game.shop.selectedItem.itemId != 10) {
                            this.game.addLine("不能对死亡角色使用");
                            return;
                        }
                        GameScreen.popMode();
                        int kind = this.game.shop.selectedItem.itemId;
                        Fighter[] chosen = new Fighter[1];
                        chosen[0] = this.game.heroes[this.game.targetSlot];
                        int[] amounts = WeaponTable.getBonuses(this.game.shop.selectedItem, this.game, chosen);
                        this.game.useOne(this.game.shop.selectedItem);
                        this.game.activeHero.acted = true;
                        StageData stage = new StageData();
                        stage.action = 11;
                        stage.amounts = amounts;
                        if (kind >= 0 && kind <= 3 || kind == 8 || kind == 9) {
                            stage.dirty = true;
                        } else {
                            stage.dirty = false;
                        }
                        stage.critical = false;
                        stage.side = -1;
                        stage.skillId = -1;
                        stage.skillLevel = -1;
                        stage.targets = chosen;
                        this.game.activeHero.facing = 1;
                        stage.source = this.game.activeHero;
                        this.game.actionQueue.addElement(stage);
                        this.game.itemMenu = null;
                        this.game.selected2 = null;
                        this.game.selectedIndex = 0;
                        endTurn(2);
                        break;
                    }
                    default:
                        break;
                }
                break;
            case -2:
            case 56:
                // The hero row keeps dead fighters selectable; the enemy row skips them.
                this.game.targetSlot++;
                if (this.game.targetSlot >= targetRow.length) {
                    this.game.targetSlot = 0;
                }
                while (true) {
                    if (targetRow[this.game.targetSlot] != null && (targetRow[this.game.targetSlot].alive || !this.game.targetEnemies)) {
                        break;
                    }
                    this.game.targetSlot++;
                    if (this.game.targetSlot >= targetRow.length) {
                        this.game.targetSlot = 0;
                    }
                }
                break;
            case -1:
            case 50:
                this.game.targetSlot--;
                if (this.game.targetSlot < 0) {
                    this.game.targetSlot = targetRow.length - 1;
                }
                while (true) {
                    if (targetRow[this.game.targetSlot] != null && (targetRow[this.game.targetSlot].alive || !this.game.targetEnemies)) {
                        break;
                    }
                    this.game.targetSlot--;
                    if (this.game.targetSlot < 0) {
                        this.game.targetSlot = targetRow.length - 1;
                    }
                }
                break;
            default:
                break;
        }
        this.game.activeEnemy = targetRow[this.game.targetSlot];
        if (this.game.currentCommand != null && this.game.currentCommand.type == 1 && this.game.delay == 0) {
            nextMessage();
        }
    }

    /**
     * Pushes the current state and enters state 19 with the first skill highlighted.
     * SkillMenu.lines is cleared so the previous skill's text is not shown.
     */
    private void openSkillMenu() {
        this.game.selectedIndex = 0;
        String s = new StringBuffer().append(GameScreen.state).append("@0").toString();
        GameScreen.modeStack.addElement(s);
        SkillMenu.lines = null;
        GameScreen.state = 19;
    }

    /**
     * Returns {flag, amount}: flag 0 marks a critical and 1 a normal hit, and amount is positive.
     * A skill with no hit value returns {1, 0}. Criticals happen only for side -1 and double power
     * * hit / 100 - defense. Side 1 first scales power by 9, 10 or 11 tenths. Example: power 200,
     * hit 150, defense 120 give 180 normally and 360 on a critical. A non-positive amount becomes
     * a small random one.
     */
    private int[] calcSkillDamage(int power, int critStat, int defense, int skillId, int level, int side) {
        int[] result = new int[2];
        int hit;
        if ((hit = SkillEffect.getHitValue(skillId, this.game, level)) == 0) {
            result[0] = 1;
            result[1] = 0;
            return result;
        }
        int crit;
        if ((crit = rollCritical(critStat)) > 0 && side == -1) {
            result[0] = 0;
            result[1] = crit * (power * hit / 100 - defense);
            if (result[1] <= 0) {
                result[1] = GameUtil.nextRandom(GameScreen.random, 10);
            }
        } else {
            if (side == 1) {
                power = power * (GameUtil.nextRandom(GameScreen.random, 3) + 9) / 10;
            }
            result[0] = 1;
            result[1] = power * hit / 100 - defense;
            if (result[1] <= 0) {
                result[1] = GameUtil.nextRandom(GameScreen.random, 29) + 1;
            }
        }
        return result;
    }

    /**
     * Like calcSkillDamage, but defense is never subtracted and a critical can happen on either
     * side. Example: power 200 and hit 150 give 300, or 600 on a critical.
     */
    private int[] calcPierceDamage(int power, int critStat, int dodgeStat, int skillId, int level, int side, Fighter target) {
        int[] result = new int[2];
        int hit;
        if ((hit = SkillEffect.getHitValue(skillId, this.game, level)) == 0) {
            result[0] = 1;
            result[1] = 0;
            return result;
        }
        int crit;
        if ((crit = rollCritical(critStat)) > 0) {
            result[0] = 0;
            result[1] = crit * (power * hit / 100);
            if (result[1] <= 0) {
                result[1] = GameUtil.nextRandom(GameScreen.random, 10);
            }
        } else {
            rollDodge(dodgeStat);
            result[0] = 1;
            result[1] = power * hit / 100;
            if (result[1] <= 0) {
                result[1] = GameUtil.nextRandom(GameScreen.random, 10);
            }
        }
        return result;
    }

    /**
     * rate is a percentage of power. rollCritical always runs first, but its result counts only
     * for side -1. On side 1 a successful rollDodge sets the target's flashTimer to 10 and returns
     * {0, 0}. Otherwise side 1 scales power by 9 to 11 tenths and defense is subtracted. Example:
     * power 150, rate 100, defense 60 with scale 11 gives 165 - 60 = 105.
     */
    private int[] calcAttackDamage(int power, int dodgeStat, int critStat, int defense, int rate, int side, Fighter target) {
        int[] result = new int[2];
        int crit;
        if ((crit = rollCritical(critStat)) > 0 && side == -1) {
            result[0] = 0;
            result[1] = crit * (power * rate / 100 - defense);
            if (result[1] <= 0) {
                result[1] = GameUtil.nextRandom(GameScreen.random, 9) + 1;
            }
        } else if (rollDodge(dodgeStat) && side == 1) {
            target.flashTimer = 10;
        } else {
            if (side == 1) {
                power = power * (GameUtil.nextRandom(GameScreen.random, 3) + 9) / 10;
            }
            result[0] = 1;
            result[1] = power * rate / 100 - defense;
            if (result[1] <= 0) {
                result[1] = GameUtil.nextRandom(GameScreen.random, 29) + 1;
            }
        }
        return result;
    }

    static void onTick(int value) {
    }

    /**
     * listE holds {reserve index, total} pairs. The fighter's entry is added to, or appended if
     * absent. The key is reserveList.indexOf, which is -1 for a fighter not in that list, so all
     * such fighters share one entry.
     */
    private void addContribution(Fighter fighter, int amount) {
        int size = this.game.listE.size();
        int index = this.game.reserveList.indexOf(fighter);
        for (int i = 0; i < size; i++) {
            int[] entry;
            if ((entry = (int[]) this.game.listE.elementAt(i))[0] == index) {
                entry[1] += amount;
                return;
            }
        }
        int[] entry = new int[2];
        entry[0] = index;
        entry[1] = amount;
        this.game.listE.addElement(entry);
    }

    /**
     * Returns the living fighters of one row in slot order. As a side effect it sets their facing,
     * 1 for enemies and -1 for heroes, which update's enemy skill playback checks.
     */
    private Fighter[] collectAlive(boolean enemies) {
        Fighter[] targets;
        if (enemies) {
            Vector result = new Vector();
            for (int i = 0; i < this.game.enemySlots.length; i++) {
                if (this.game.enemySlots[i] != null && this.game.enemySlots[i].alive) {
                    this.game.enemySlots[i].facing = 1;
                    result.addElement(this.game.enemySlots[i]);
                }
            }
            int size = result.size();
            targets = new Fighter[size];
            for (int i = 0; i < size; i++) {
                targets[i] = (Fighter) result.elementAt(i);
            }
            result.removeAllElements();
        } else {
            Vector result = new Vector();
            for (int i = 0; i < this.game.heroes.length; i++) {
                if (this.game.heroes[i] != null && this.game.heroes[i].alive) {
                    this.game.heroes[i].facing = -1;
                    result.addElement(this.game.heroes[i]);
                }
            }
            int size = result.size();
            targets = new Fighter[size];
            for (int i = 0; i < size; i++) {
                targets[i] = (Fighter) result.elementAt(i);
            }
            result.removeAllElements();
        }
        return targets;
    }

    /**
     * Compares chance with nextRandom(random, 500), inclusively. rollCritical uses a strict test
     * and returns the multiplier 2 or 0. Both draw from GameScreen.random, so the order of calls
     * affects later rolls.
     */
    private static boolean rollDodge(int chance) {
        if (GameUtil.nextRandom(GameScreen.random, 500) <= chance) {
            return true;
        }
        return false;
    }

    private static int rollCritical(int chance) {
        if (GameUtil.nextRandom(GameScreen.random, 500) < chance) {
            return 2;
        }
        return 0;
    }

    /**
     * Only living fighters are changed, here and in resetActed; dead fighters keep whatever acted
     * value they had.
     */
    private static void markActed(Fighter[] members) {
        for (int i = 0; i < members.length; i++) {
            if (members[i] != null && members[i].alive) {
                members[i].acted = true;
            }
        }
    }

    static void resetActed(Fighter[] members) {
        for (int i = 0; i < members.length; i++) {
            if (members[i] != null && members[i].alive) {
                members[i].acted = false;
            }
        }
    }

    /**
     * In a fixed battle the attempt fails with a dialog and the whole hero turn is spent.
     * Otherwise a roll of nextRandom(100) at most 33 escapes: every party member with 0 energy
     * gets 1, and dead members come back with 1 hp before leaveAfterFlight. On failure all heroes'
     * actions are spent and the enemy step runs at once.
     */
    private void tryFlee(boolean auto) {
        if (this.game.fixedBattle) {
            GameScreen.openDialog("固定战斗中不能逃脱！", null);
            endTurn(2);
            markActed(this.game.heroes);
            runEnemyTurn();
            return;
        }
        if (GameUtil.nextRandom(GameScreen.random, 100) <= 33) {
            for (byte b = 0; b < this.game.party.size(); b++) {
                Fighter fighter;
                if ((fighter = (Fighter) this.game.party.elementAt(b)).energy == 0) {
                    fighter.energy = 1;
                }
                if (!fighter.alive) {
                    fighter.alive = true;
                    fighter.hp = 1;
                }
            }
            this.game.leaveAfterFlight();
            GameScreen.targetStoredA = null;
            GameScreen.pending = null;
            GameScreen.labels = null;
            GameScreen.openDialog("逃跑成功", null);
            return;
        }
        GameScreen.openDialog("逃跑失败!", null);
        // All heroes are marked acted before runEnemyTurn, so its round bookkeeping sees the
        // heroes as finished. endTurn has already started the slide-out when the enemy stage is
        // queued.
        markActed(this.game.heroes);
        endTurn(2);
        runEnemyTurn();
    }

    /**
     * Reserve list. Up and down wrap over the list, and a selection key opens state 18 with an
     * option list. The three-entry list is offered only when game.canSwap allows the selected
     * fighter; otherwise the list has two entries. Nothing happens for an empty list.
     */
    final void handleReserveKey(int key) {
        int size;
        if ((size = this.game.reserveList.size()) <= 0) {
            return;
        }
        switch (key) {
            case -7:
                GameScreen.popMode();
                return;
            case -6:
            case -5:
            case 53: {
                // The current state is pushed before switching, so popMode returns to the list.
                String s = new StringBuffer().append(GameScreen.state).append("@0").toString();
                GameScreen.modeStack.addElement(s);
                GameScreen.state = 18;
                GameScreen.reserveOptionIndex = 0;
                if (this.game.canSwap((Fighter) this.game.reserveList.elementAt(this.game.selectedIndex))) {
                    this.game.reserveOptions = new String[3];
                    this.game.reserveOptions[0] = "更换出战";
                    this.game.reserveOptions[1] = "状态属性";
                    this.game.reserveOptions[2] = "取消";
                    return;
                }
                this.game.reserveOptions = new String[2];
                this.game.reserveOptions[0] = "状态属性";
                this.game.reserveOptions[1] = "取消";
                break;
            }
            case -2:
            case 56:
                this.game.selectedIndex++;
                if (this.game.selectedIndex >= size) {
                    this.game.selectedIndex = 0;
                    return;
                }
                break;
            case -1:
            case 50:
                this.game.selectedIndex--;
                if (this.game.selectedIndex < 0) {
                    this.game.selectedIndex = size - 1;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Option keys wrap over reserveOptions. The first entry of the three-entry list pops both the
     * option and list modes and queues an action 7 stage, with the chosen reserve fighter as
     * swapIn and the active hero as source. The other entries close the options or call
     * showFighterInfo.
     */
    final void handleReserveOptionKey(int key) {
        switch (key) {
            case -7:
                GameScreen.popMode();
                this.game.reserveOptions = null;
                break;
            case -6:
            case -5:
            case 53: {
                String str;
                if ((str = this.game.reserveOptions[GameScreen.reserveOptionIndex]).equals("更换出战")) {
                    GameScreen.popMode();
                    GameScreen.popMode();
                    this.game.reserveOptions = null;
                    StageData stage = new StageData();
                    stage.action = 7;
                    stage.side = -1;
                    stage.skillId = -1;
                    stage.skillLevel = -1;
                    this.game.swapTarget = (Fighter) this.game.reserveList.elementAt(this.game.selectedIndex);
                    stage.source = this.game.activeHero;
                    stage.swapIn = this.game.swapTarget;
                    this.game.actionQueue.addElement(stage);
                    break;
                }
                if (str.equals("状态属性")) {
                    this.game.reserveList.elementAt(this.game.selectedIndex);
                    GameScreen.showFighterInfo();
                    break;
                }
                if (str.equals("取消")) {
                    GameScreen.popMode();
                    this.game.reserveOptions = null;
                }
                return;
            }
            case -2:
            case 56:
                if (++GameScreen.reserveOptionIndex >= this.game.reserveOptions.length) {
                    GameScreen.reserveOptionIndex = 0;
                    return;
                }
                break;
            case -1:
            case 50:
                if (--GameScreen.reserveOptionIndex < 0) {
                    GameScreen.reserveOptionIndex = this.game.reserveOptions.length - 1;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Copies seven stats into a new array in the order hp, attack, defense, accuracy, magic,
     * speed, guard; callers index into it by position.
     */
    private static int[] getStats(Fighter fighter) {
        int[] data = new int[7];
        data[0] = fighter.hp;
        data[1] = fighter.attack;
        data[2] = fighter.defense;
        data[3] = fighter.accuracy;
        data[4] = fighter.magic;
        data[5] = fighter.speed;
        data[6] = fighter.guard;
        return data;
    }

    /**
     * Builds one action 6 stage for a hero's skill on the given targets and queues it. For each
     * target it picks the formula by category, fills an effect record and that target's change,
     * and credits the hero in listE. Several categories set result.critical when their roll has
     * flag 0. Apart from category 9 refilling energy and category 5 removing a status, fighters
     * are not changed here.
     */
    private void castSkill(int skillId, int level, Fighter source, Fighter[] targets) {
        int[] sourceStats = getStats(source);
        int attack = sourceStats[1];
        int agility = sourceStats[3];
        int magic = sourceStats[4];
        int spirit = sourceStats[5];
        source.acted = true;
        source.facing = -1;
        int[] changes = new int[targets.length];
        EffectIconDrawer[] icons = new EffectIconDrawer[targets.length];
        StageData result = new StageData();
        result.action = 6;
        result.side = -1;
        result.critical = false;
        result.amounts = changes;
        result.skillId = skillId;
        result.skillLevel = level;
        result.source = source;
        result.targets = targets;
        for (int i = 0; i < targets.length; i++) {
            Fighter target = targets[i];
            int[] targetStats = getStats(target);
            int targetDefense = targetStats[2];
            int targetLuck = targetStats[6];
            int[] dmgResult = {1, 0};
            int cat = SkillEffect.getCategory(skillId, this.game);
            EffectIconDrawer fx = new EffectIconDrawer();
            switch (cat) {
                // Magic damage reduced by the target's guard (stat index 6) rather than defense.
                // Bonuses: kind 1 with status 33 gives ×6/5, status 35 +30%, status 43 +20% unless
                // status 34 is present. Example: 100 becomes 120, then 156, then 187.
                case 0:
                case 39: {
                    Fighter.loadKind(source.kind);
                    Fighter.loadKind(target.kind);
                    dmgResult = calcSkillDamage(magic, spirit, targetLuck, skillId, level, -1);
                    if (source.kind == 1 && Fighter.hasStatus(source, 33)) {
                        dmgResult[1] = dmgResult[1] * 6 / 5;
                    }
                    if (Fighter.hasStatus(source, 35)) {
                        dmgResult[1] += dmgResult[1] * 30 / 100;
                    }
                    if (Fighter.hasStatus(source, 43) && !Fighter.hasStatus(source, 34)) {
                        dmgResult[1] += dmgResult[1] * 20 / 100;
                    }
                    fx.effectId = cat;
                    fx.skillLevel = level;
                    fx.skillId = skillId;
                    fx.durationValue = -1 * dmgResult[1];
                    fx.rangeValue = -1 * dmgResult[1];
                    if (dmgResult[0] == 0) {
                        result.critical = true;
                    }
                    break;
                }
                // Status skills. The effect lands on a roll against getChance, and damage is
                // computed only when it lands and the skill has a hit value. 41 uses hit percent
                // of maxEnergy, 34 a percent of maxEnergy with forceGain, and 5 removes status 5
                // from a caster below 10% hp. The kind 1 with status 33 bonus is ×3/2 here. After
                // the final negation 34 is positive and the others negative.
                case 1:
                case 2:
                case 3:
                case 5:
                case 7:
                case 8:
                case 13:
                case 18:
                case 19:
                case 22:
                case 26:
                case 27:
                case 29:
                case 30:
                case 31:
                case 32:
                case 34:
                case 35:
                case 38:
                case 41:
                case 45: {
                    if (cat == 34) {
                        fx.forceGain = true;
                    }
                    fx.effectId = cat;
                    fx.skillId = skillId;
                    fx.skillLevel = level;
                    fx.turnsLeft = SkillEffect.getDuration(skillId, this.game, level);
                    fx.durationValue = SkillEffect.getPercent(skillId, this.game, level);
                    int chance = SkillEffect.getChance(skillId, this.game, level);
                    if (GameUtil.nextRandom(GameScreen.random, 100) <= chance) {
                        fx.available = true;
                    } else {
                        fx.available = false;
                    }
                    if (fx.available) {
                        Fighter.triggerBonus();
                    }
                    if (dmgResult[0] == 0) {
                        result.critical = true;
                    }
                    if (fx.available && SkillEffect.getHitValue(skillId, this.game, level) > 0) {
                        Fighter.loadKind(source.kind);
                        Fighter.loadKind(target.kind);
                        dmgResult = calcSkillDamage(magic, spirit, targetDefense, skillId, level, -1);
                        if (cat == 41) {
                            dmgResult[1] = target.maxEnergy * SkillEffect.getHitValue(skillId, this.game, level) / 100;
                            dmgResult[0] = 1;
                        } else if (cat == 34) {
                            dmgResult[1] = -1 * target.maxEnergy * SkillEffect.getHitValue(skillId, this.game, level) / 100;
                            dmgResult[0] = 1;
                        } else if (cat == 5 && source.hp < source.maxHp * 10 / 100 && Fighter.hasStatus(source, 5)) {
                            Fighter.removeEffect(source, 5);
                        }
                        if (dmgResult[0] == 0) {
                            result.critical = true;
                        }
                        if (source.kind == 1 && Fighter.hasStatus(source, 33)) {
                            dmgResult[1] = dmgResult[1] * 3 / 2;
                        }
                        if (Fighter.hasStatus(source, 35)) {
                            dmgResult[1] += dmgResult[1] * 30 / 100;
                        }
                        if (Fighter.hasStatus(source, 43) && cat != 34) {
                            dmgResult[1] += dmgResult[1] * 20 / 100;
                        }
                        dmgResult[1] = -dmgResult[1];
                        fx.rangeValue = dmgResult[1];
                    }
                    break;
                }
                // Physical hit at the skill's rate, then doubled by the shift. Example: rate 120
                // on attack 100 against defense 40 gives 80, doubled to 160; a critical gives 160
                // before doubling.
                case 4: {
                    int rate = SkillEffect.getHitValue(skillId, this.game, level);
                    Fighter.loadKind(this.game.activeHero.kind);
                    Fighter.loadKind(target.kind);
                    (dmgResult = calcAttackDamage(attack, agility, spirit, targetDefense, rate, -1, target))[1] = dmgResult[1] << 1;
                    fx.durationValue = -dmgResult[1];
                    fx.rangeValue = -dmgResult[1];
                    fx.effectId = cat;
                    result.side = -1;
                    fx.skillId = skillId;
                    break;
                }
                // Heals: 44 gives 20% of maxHp, 36 gives 10%, 6 gives the hit value in percent.
                // Example: maxHp 500 gives 100, 50, or 150 for hit 30.
                case 6:
                case 36:
                case 44:
                    if (cat == 44) {
                        dmgResult[1] = (target.maxHp << 1) / 10;
                    } else if (cat == 36) {
                        dmgResult[1] = target.maxHp / 10;
                    } else {
                        dmgResult[1] = target.maxHp * SkillEffect.getHitValue(skillId, this.game, level) / 100;
                    }
                    dmgResult[1] = dmgResult[1];
                    fx.turnsLeft = SkillEffect.getDuration(skillId, this.game, level);
                    fx.skillLevel = level;
                    fx.skillId = skillId;
                    fx.effectId = cat;
                    result.side = -1;
                    fx.durationValue = dmgResult[1];
                    fx.rangeValue = dmgResult[1];
                    break;
                // Category 9 on the caster records -2 × maxHp. On another target it records the hp
                // needed to reach full plus 1, refills energy now and shows effect 6.
                case 9:
                    if (target == source) {
                        dmgResult[1] = source.maxHp * -2;
                        fx.effectId = cat;
                    } else {
                        dmgResult[1] = target.maxHp - target.hp + 1;
                        targets[i].energy = targets[i].maxEnergy;
                        fx.effectId = 6;
                    }
                    result.side = -1;
                    fx.durationValue = dmgResult[1];
                    fx.rangeValue = dmgResult[1];
                    break;
                // Physical skill at the skill's rate, with the kind 1 and status 35 bonuses but no
                // status 43 bonus. The amount is negated for the stage.
                case 10: {
                    int rate = SkillEffect.getHitValue(skillId, this.game, level);
                    Fighter.loadKind(this.game.activeHero.kind);
                    Fighter.loadKind(target.kind);
                    dmgResult = calcAttackDamage(attack, agility, spirit, targetDefense, rate, -1, target);
                    if (source.kind == 1 && Fighter.hasStatus(source, 33)) {
                        dmgResult[1] = dmgResult[1] * 3 / 2;
                    }
                    if (Fighter.hasStatus(source, 35)) {
                        dmgResult[1] += dmgResult[1] * 30 / 100;
                    }
                    if (dmgResult[0] == 0) {
                        result.critical = true;
                    }
                    if (dmgResult[0] == 0) {
                        result.critical = true;
                    }
                    dmgResult[1] = -dmgResult[1];
                    fx.skillId = skillId;
                    fx.effectId = cat;
                    fx.durationValue = dmgResult[1];
                    fx.rangeValue = dmgResult[1];
                    break;
                }
                // Categories 11 and 12 record a duration and percent. The damage part, half of
                // attack or half of magic, is set only when fx.available is already true; this
                // branch does not roll for it.
                case 11:
                    fx.effectId = cat;
                    fx.turnsLeft = SkillEffect.getDuration(skillId, this.game, level);
                    fx.durationValue = SkillEffect.getPercent(skillId, this.game, level);
                    fx.skillId = skillId;
                    if (fx.available && SkillEffect.getHitValue(skillId, this.game, level) > 0) {
                        dmgResult[0] = 1;
                        dmgResult[1] = attack / 2;
                        if (dmgResult[0] == 0) {
                            result.critical = true;
                        }
                        dmgResult[1] = -dmgResult[1];
                        fx.rangeValue = dmgResult[1];
                    }
                    break;
                case 12:
                    fx.effectId = cat;
                    fx.turnsLeft = SkillEffect.getDuration(skillId, this.game, level);
                    fx.durationValue = SkillEffect.getPercent(skillId, this.game, level);
                    if (fx.available && SkillEffect.getHitValue(skillId, this.game, level) > 0) {
                        dmgResult[0] = 1;
                        dmgResult[1] = magic / 2;
                        if (dmgResult[0] == 0) {
                            result.critical = true;
                        }
                        dmgResult[1] = -dmgResult[1];
                        fx.rangeValue = dmgResult[1];
                    }
                    break;
                // Records a fifth of the target's maxHp as the change.
                case 24:
                    dmgResult[1] = target.maxHp / 5;
                    fx.effectId = cat;
                    fx.skillId = skillId;
                    result.side = -1;
                    fx.durationValue = -dmgResult[1];
                    fx.rangeValue = -dmgResult[1];
                    break;
                // Duration only; the change and icon values are 0.
                case 25:
                    fx.turnsLeft = SkillEffect.getDuration(skillId, this.game, level);
                    fx.effectId = cat;
                    result.side = -1;
                    fx.durationValue = 0;
                    fx.rangeValue = 0;
                    break;
                // The amount is the skill's hit value itself, not a computed damage.
                case 28:
                    fx.turnsLeft = SkillEffect.getDuration(skillId, this.game, level);
                    fx.effectId = cat;
                    result.side = -1;
                    fx.durationValue = 0;
                    fx.skillId = skillId;
                    fx.rangeValue = SkillEffect.getHitValue(skillId, this.game, level);
                    fx.durationValue = fx.rangeValue;
                    break;
                // 37 and 40 use calcPierceDamage, which ignores defense, on attack and on magic
                // respectively, with the ×6/5 and +30% bonuses.
                case 37:
                    dmgResult = calcPierceDamage(attack, spirit, agility, skillId, level, -1, target);
                    if (source.kind == 1 && Fighter.hasStatus(source, 33)) {
                        dmgResult[1] = dmgResult[1] * 6 / 5;
                    }
                    if (Fighter.hasStatus(source, 35)) {
                        dmgResult[1] += dmgResult[1] * 30 / 100;
                    }
                    fx.effectId = cat;
                    fx.skillId = skillId;
                    fx.durationValue = -1 * dmgResult[1];
                    fx.rangeValue = -1 * dmgResult[1];
                    if (dmgResult[0] == 0) {
                        result.critical = true;
                    }
                    break;
                case 40:
                    dmgResult = calcPierceDamage(magic, spirit, agility, skillId, level, -1, target);
                    if (source.kind == 1 && Fighter.hasStatus(source, 33)) {
                        dmgResult[1] = dmgResult[1] * 6 / 5;
                    }
                    if (Fighter.hasStatus(source, 35)) {
                        dmgResult[1] += dmgResult[1] * 30 / 100;
                    }
                    fx.effectId = cat;
                    fx.skillId = skillId;
                    fx.durationValue = -1 * dmgResult[1];
                    fx.rangeValue = -1 * dmgResult[1];
                    if (dmgResult[0] == 0) {
                        result.critical = true;
                    }
                    break;
                // Physical hit at the skill's rate plus 20%, with a duration for the effect.
                // Example: 80 becomes 96.
                case 43: {
                    fx.turnsLeft = SkillEffect.getDuration(skillId, this.game, level);
                    int rate = SkillEffect.getHitValue(skillId, this.game, level);
                    Fighter.loadKind(this.game.activeHero.kind);
                    Fighter.loadKind(target.kind);
                    (dmgResult = calcAttackDamage(attack, agility, spirit, targetDefense, rate, -1, target))[1] = dmgResult[1] + dmgResult[1] * 20 / 100;
                    fx.durationValue = -dmgResult[1];
                    fx.rangeValue = -dmgResult[1];
                    fx.effectId = cat;
                    result.side = -1;
                    fx.skillId = skillId;
                    break;
                }
                default:
                    break;
            }
            // Every target, whatever the category, adds calcStep of its change to the hero's
            // contribution.
            addContribution(source, GameScreen.calcStep(source, dmgResult[1], target));
            changes[i] = dmgResult[1];
            icons[i] = fx;
        }
        result.effects = icons;
        result.amounts = changes;
        this.game.actionQueue.addElement(result);
    }

    /**
     * Energy never drops below 1. Example: 30 energy and cost 30 leave 1. spendRage floors rage at
     * 0 instead.
     */
    private static void spendForce(Fighter fighter, int cost) {
        fighter.energy -= cost;
        if (fighter.energy <= 0) {
            fighter.energy = 1;
        }
    }

    private static void spendRage(Fighter fighter, int cost) {
        fighter.rage -= cost;
        if (fighter.rage <= 0) {
            fighter.rage = 0;
        }
    }

    /**
     * Casts the combo skill (row selectedIndex + 4) on activeEnemy with no energy cost, since
     * startCombo already spent rage. It pops two modes and passes control on through endTurn.
     */
    private void castComboSingle() {
        this.game.targets = new Fighter[1];
        this.game.targets[0] = this.game.activeEnemy;
        this.game.activeHero.acted = true;
        castSkill(this.game.activeHero.skills[this.game.selectedIndex + 4][0], this.game.activeHero.skills[this.game.selectedIndex + 4][1],
                this.game.activeHero, this.game.targets);
        GameScreen.popMode();
        GameScreen.popMode();
        endTurn(2);
    }

    /**
     * Casts the selected skill on every living fighter of one row after an energy check, popping
     * only the skill menu. Without enough energy the menu is closed and a dialog shown.
     */
    private void castOnAll(boolean enemies) {
        int cost;
        if ((cost = SkillEffect.getForceCost(this.game.activeHero.skills[!comboActive ? this.game.selectedIndex : this.game.selectedIndex + 4][0],
                this.game)) <= this.game.activeHero.energy) {
            this.game.targets = collectAlive(enemies);
            spendForce(this.game.activeHero, cost);
            castSkill(this.game.activeHero.skills[!comboActive ? this.game.selectedIndex : this.game.selectedIndex + 4][0],
                    this.game.activeHero.skills[!comboActive ? this.game.selectedIndex : this.game.selectedIndex + 4][1],
                    this.game.activeHero, this.game.targets);
            GameScreen.popMode();
            endTurn(2);
            return;
        }
        GameScreen.popMode();
        GameScreen.openDialog("内力不足", null);
    }

    /**
     * Row-wide version for combos: no energy check, and one mode popped.
     */
    private void castComboOnAll(boolean enemies) {
        this.game.targets = collectAlive(enemies);
        castSkill(this.game.activeHero.skills[!comboActive ? this.game.selectedIndex : this.game.selectedIndex + 4][0],
                this.game.activeHero.skills[!comboActive ? this.game.selectedIndex : this.game.selectedIndex + 4][1],
                this.game.activeHero, this.game.targets);
        GameScreen.popMode();
        endTurn(2);
    }

    /**
     * Skill menu keys. The visible count comes from the sum of the four itemTable levels for the
     * hero's kind. For normal skills: under 4 gives 1, 4–7 gives 2, 8–11 gives 3, 12–15 gives 4.
     * For combos: 16–19 gives 1 and exactly 20 gives 2. Other combinations keep getSkillCount's
     * value. Example: sum 10 outside a combo shows 3 skills.
     */
    final void handleSkillKey(int key) {
        int skillCount = GameScreen.getSkillCount(this.game.activeHero);
        if (this.game.activeHero.kind == 0) {
            if (GameScreen.itemTable[0][0].level + GameScreen.itemTable[0][1].level + GameScreen.itemTable[0][2].level + GameScreen.itemTable[0][3].level < 4 && !comboActive) {
                skillCount = 1;
            } else if (GameScreen.itemTable[0][0].level + GameScreen.itemTable[0][1].level + GameScreen.itemTable[0][2].level + GameScreen.itemTable[0][3].level >= 4
                    && GameScreen.itemTable[0][0].level + GameScreen.itemTable[0][1].level + GameScreen.itemTable[0][2].level + GameScreen.itemTable[0][3].level < 8 && !comboActive) {
                skillCount = 2;
            } else if (GameScreen.itemTable[0][0].level + GameScreen.itemTable[0][1].level + GameScreen.itemTable[0][2].level + GameScreen.itemTable[0][3].level >= 8
                    && GameScreen.itemTable[0][0].level + GameScreen.itemTable[0][1].level + GameScreen.itemTable[0][2].level + GameScreen.itemTable[0][3].level < 12 && !comboActive) {
                skillCount = 3;
            } else if (GameScreen.itemTable[0][0].level + GameScreen.itemTable[0][1].level + GameScreen.itemTable[0][2].level + GameScreen.itemTable[0][3].level >= 12
                    && GameScreen.itemTable[0][0].level + GameScreen.itemTable[0][1].level + GameScreen.itemTable[0][2].level + GameScreen.itemTable[0][3].level < 16 && !comboActive) {
                skillCount = 4;
            } else if (GameScreen.itemTable[0][0].level + GameScreen.itemTable[0][1].level + GameScreen.itemTable[0][2].level + GameScreen.itemTable[0][3].level >= 16
                    && GameScreen.itemTable[0][0].level + GameScreen.itemTable[0][1].level + GameScreen.itemTable[0][2].level + GameScreen.itemTable[0][3].level < 20 && comboActive) {
                skillCount = 1;
            } else if (GameScreen.itemTable[0][0].level + GameScreen.itemTable[0][1].level + GameScreen.itemTable[0][2].level + GameScreen.itemTable[0][3].level == 20 && comboActive) {
                skillCount = 2;
            }
        } else if (this.game.activeHero.kind == 1) {
            if (GameScreen.itemTable[1][0].level + GameScreen.itemTable[1][1].level + GameScreen.itemTable[1][2].level + GameScreen.itemTable[1][3].level < 4 && !comboActive) {
                skillCount = 1;
            } else if (GameScreen.itemTable[1][0].level + GameScreen.itemTable[1][1].level + GameScreen.itemTable[1][2].level + GameScreen.itemTable[1][3].level >= 4
                    && GameScreen.itemTable[1][0].level + GameScreen.itemTable[1][1].level + GameScreen.itemTable[1][2].level + GameScreen.itemTable[1][3].level < 8 && !comboActive) {
                skillCount = 2;
            } else if (GameScreen.itemTable[1][0].level + GameScreen.itemTable[1][1].level + GameScreen.itemTable[1][2].level + GameScreen.itemTable[1][3].level >= 8
                    && GameScreen.itemTable[1][0].level + GameScreen.itemTable[1][1].level + GameScreen.itemTable[1][2].level + GameScreen.itemTable[1][3].level < 12 && !comboActive) {
                skillCount = 3;
            } else if (GameScreen.itemTable[1][0].level + GameScreen.itemTable[1][1].level + GameScreen.itemTable[1][2].level + GameScreen.itemTable[1][3].level >= 12
                    && GameScreen.itemTable[1][0].level + GameScreen.itemTable[1][1].level + GameScreen.itemTable[1][2].level + GameScreen.itemTable[1][3].level < 16 && !comboActive) {
                skillCount = 4;
            } else if (GameScreen.itemTable[1][0].level + GameScreen.itemTable[1][1].level + GameScreen.itemTable[1][2].level + GameScreen.itemTable[1][3].level >= 16
                    && GameScreen.itemTable[1][0].level + GameScreen.itemTable[1][1].level + GameScreen.itemTable[1][2].level + GameScreen.itemTable[1][3].level < 20 && comboActive) {
                skillCount = 1;
            } else if (GameScreen.itemTable[1][0].level + GameScreen.itemTable[1][1].level + GameScreen.itemTable[1][2].level + GameScreen.itemTable[1][3].level == 20 && comboActive) {
                skillCount = 2;
            }
        } else if (this.game.activeHero.kind == 2) {
            if (GameScreen.itemTable[2][0].level + GameScreen.itemTable[2][1].level + GameScreen.itemTable[2][2].level + GameScreen.itemTable[2][3].level < 4 && !comboActive) {
                skillCount = 1;
            } else if (GameScreen.itemTable[2][0].level + GameScreen.itemTable[2][1].level + GameScreen.itemTable[2][2].level + GameScreen.itemTable[2][3].level >= 4
                    && GameScreen.itemTable[2][0].level + GameScreen.itemTable[2][1].level + GameScreen.itemTable[2][2].level + GameScreen.itemTable[2][3].level < 8 && !comboActive) {
                skillCount = 2;
            } else if (GameScreen.itemTable[2][0].level + GameScreen.itemTable[2][1].level + GameScreen.itemTable[2][2].level + GameScreen.itemTable[2][3].level >= 8
                    && GameScreen.itemTable[2][0].level + GameScreen.itemTable[2][1].level + GameScreen.itemTable[2][2].level + GameScreen.itemTable[2][3].level < 12 && !comboActive) {
                skillCount = 3;
            } else if (GameScreen.itemTable[2][0].level + GameScreen.itemTable[2][1].level + GameScreen.itemTable[2][2].level + GameScreen.itemTable[2][3].level >= 12
                    && GameScreen.itemTable[2][0].level + GameScreen.itemTable[2][1].level + GameScreen.itemTable[2][2].level + GameScreen.itemTable[2][3].level < 16 && !comboActive) {
                skillCount = 4;
            } else if (GameScreen.itemTable[2][0].level + GameScreen.itemTable[2][1].level + GameScreen.itemTable[2][2].level + GameScreen.itemTable[2][3].level >= 16
                    && GameScreen.itemTable[2][0].level + GameScreen.itemTable[2][1].level + GameScreen.itemTable[2][2].level + GameScreen.itemTable[2][3].level < 20 && comboActive) {
                skillCount = 1;
            } else if (GameScreen.itemTable[2][0].level + GameScreen.itemTable[2][1].level + GameScreen.itemTable[2][2].level + GameScreen.itemTable[2][3].level == 20 && comboActive) {
                skillCount = 2;
            }
        }
        if (skillCount <= 0) {
            return;
        }
        switch (key) {
            case -7:
                if (this.game.currentCommand != null) {
                    return;
                }
                SkillMenu.lines = null;
                GameScreen.popMode();
                return;
            case -6:
            case -5:
            case 53: {
                // Confirming records the index per kind and branches on range type. 0 and 2 open
                // target selection on enemies or heroes. 1 and 3 hit a whole row, or start the
                // combo. 4 targets the hero itself after an energy check.
                this.game.menuState[this.game.activeHero.kind][1] = (byte) this.game.selectedIndex;
                int skillId;
                int rangeType = SkillEffect.getRangeType(
                        skillId = this.game.activeHero.skills[!comboActive ? this.game.selectedIndex : this.game.selectedIndex + 4][0], this.game);
                // Kept for updateCombo, which casts later once the animation ends.
                comboRangeType = rangeType;
                GameScreen.pendingResult = false;
                switch (rangeType) {
                    case 0:
                        beginAction(1, true);
                        return;
                    case 1:
                        if (!comboActive) {
                            castOnAll(true);
                            return;
                        }
                        startCombo();
                        return;
                    case 2:
                        beginAction(1, false);
                        return;
                    case 3:
                        if (!comboActive) {
                            castOnAll(false);
                            return;
                        }
                        startCombo();
                        return;
                    case 4: {
                        Fighter[] targets = {this.game.activeHero};
                        int cost;
                        if ((cost = SkillEffect.getForceCost(skillId, this.game)) > this.game.activeHero.energy) {
                            GameScreen.popMode();
                            GameScreen.openDialog("内力不足", null);
                            return;
                        }
                        spendForce(this.game.activeHero, cost);
                        castSkill(skillId, this.game.activeHero.skills[!comboActive ? this.game.selectedIndex : this.game.selectedIndex + 4][1],
                                this.game.activeHero, targets);
                        GameScreen.popMode();
                        endTurn(2);
                        return;
                    }
                    default:
                        return;
                }
            }
            // These keys scroll the description lines of the highlighted skill, wrapping at both
            // ends.
            case -4:
            case 54:
                if (++SkillMenu.firstLine >= SkillMenu.lines.length) {
                    SkillMenu.firstLine = 0;
                    return;
                }
                break;
            case -3:
            case 52:
                if (--SkillMenu.firstLine < 0) {
                    SkillMenu.firstLine = SkillMenu.lines.length - 1;
                    return;
                }
                break;
            case -2:
            case 56:
                // Moving the highlight resets the scroll and clears lines for the next skill's
                // text.
                this.game.scrollY = 0;
                this.game.selectedIndex++;
                SkillMenu.lines = null;
                if (this.game.selectedIndex >= skillCount) {
                    this.game.selectedIndex = 0;
                    return;
                }
                break;
            case -1:
            case 50:
                this.game.scrollY = 0;
                this.game.selectedIndex--;
                SkillMenu.lines = null;
                if (this.game.selectedIndex < 0) {
                    this.game.selectedIndex = skillCount - 1;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads each asset group only if it is absent. headAnims holds six animations indexed by
     * skillId - 12 in updateCombo and paintCombo, so combo skills 12 to 17 map to entries 0 to 5.
     */
    final void loadComboAssets() {
        if (this.headImages == null) {
            this.headImages = new Image[3];
            for (int i = 0; i < this.headImages.length; i++) {
                this.headImages[i] = GameUtil.loadImage(this.headImages[i], new StringBuffer().append("/magic/head").append(i).append(".png").toString());
            }
        }
        if (this.headAnims == null) {
            this.headAnims = new Animation[6];
            for (int i = 0; i < this.headAnims.length; i++) {
                this.headAnims[i] = new Animation(new StringBuffer().append("/magic/heticg").append(i).append(".ani").toString());
            }
        }
        if (this.backgroundImage == null) {
            this.backgroundImage = GameUtil.loadImage(this.backgroundImage, "/magic/hetibeijing.png");
        }
    }

    /**
     * Drops the combo images and animations and requests garbage collection. loadComboAssets must
     * run again before the next combo is painted.
     */
    final void releaseComboAssets() {
        if (this.headImages != null) {
            for (int i = 0; i < this.headImages.length; i++) {
                this.headImages[i] = null;
            }
            this.headImages = null;
        }
        if (this.headAnims != null) {
            for (int i = 0; i < this.headAnims.length; i++) {
                Animation.clear(this.headAnims[i]);
            }
            this.headAnims = null;
        }
        if (this.backgroundImage != null) {
            this.backgroundImage = null;
        }
        System.gc();
    }

    /**
     * Checks and starts a combo. comboHits and comboPair are set from the skill id before any
     * check and stay set on refusal. Rage is checked first, then party size. A one-member party
     * cannot combo. Two members must both be alive, and some kind and skill pairs are refused.
     * Three members allow one dead member only for skills that do not need it. On success rage is
     * spent, comboReady is set and state 139 entered.
     */
    private void startCombo() {
        shakeX = 0;
        shakeY = 0;
        shakeStep = 0;
        this.animCounter = 0;
        int skillId = this.game.activeHero.skills[!comboActive ? this.game.selectedIndex : this.game.selectedIndex + 4][0];
        int rageCost = SkillTable.getRageCost(skillId);
        if (skillId == 12 || skillId == 14) {
            this.comboHits[0] = 1;
        }
        if (skillId == 13 || skillId == 16) {
            this.comboHits[1] = 1;
        }
        if (skillId == 15 || skillId == 17) {
            this.comboHits[2] = 1;
        }
        if (skillId == 14) {
            this.comboPair = true;
        } else {
            this.comboPair = false;
        }
        if (rageCost > this.game.activeHero.rage) {
            GameScreen.popMode();
            GameScreen.openDialog("怒气不足", null);
            return;
        }
        if (this.game.party.size() == 1) {
            GameScreen.openDialog("合体技能无法使用!", null);
            return;
        }
        // Two-member party: the listed kind pairs refuse the matching skills with a dialog; any
        // other skill needs both members alive.
        if (this.game.party.size() < 3) {
            Fighter party1 = (Fighter) this.game.party.elementAt(0);
            Fighter party2 = (Fighter) this.game.party.elementAt(1);
            if (party1.kind == 0 && party2.kind == 1 && skillId == 13 && party1.alive && party2.alive) {
                GameScreen.openDialog("丁剑不在队伍中,此技能无法使用!", null);
            } else if (party1.kind == 0 && party2.kind == 1 && skillId == 15 && party1.alive && party2.alive) {
                GameScreen.openDialog("丁剑不在队伍中,此技能无法使用!", null);
            } else if (party1.kind == 0 && party2.kind == 2 && skillId == 12 && party1.alive && party2.alive) {
                GameScreen.openDialog("青青不在队伍中,此技能无法使用!", null);
            } else if (party1.kind == 0 && party2.kind == 2 && skillId == 17 && party1.alive && party2.alive) {
                GameScreen.openDialog("青青不在队伍中,此技能无法使用!", null);
            } else if (party1.kind == 1 && party2.kind == 2 && skillId == 14 && party1.alive && party2.alive) {
                GameScreen.openDialog("秦峰不在队伍中,此技能无法使用!", null);
            } else if (party1.kind == 1 && party2.kind == 2 && skillId == 16 && party1.alive && party2.alive) {
                GameScreen.openDialog("秦峰不在队伍中,此技能无法使用!", null);
            } else {
                if (party1.alive && party2.alive) {
                    comboReady = true;
                    spendRage(this.game.activeHero, rageCost);
                    GameScreen.state = 139;
                    return;
                }
                GameScreen.openDialog("队伍中有死亡角色,技能无法使用", null);
            }
        } else {
            Fighter party1 = (Fighter) this.game.party.elementAt(0);
            Fighter party2 = (Fighter) this.game.party.elementAt(1);
            Fighter party3 = (Fighter) this.game.party.elementAt(2);
            // Three members with a dead one. A dead first member rules out 14 and 16, a dead
            // second member rules out 12 and 17, and a dead third member rules out 13 and 15. With
            // two or more dead the method returns without a message.
            if (!party1.alive || !party2.alive || !party3.alive) {
                if (!party1.alive && party2.alive && party3.alive) {
                    if (skillId != 14 && skillId != 16) {
                        comboReady = true;
                        spendRage(this.game.activeHero, rageCost);
                        GameScreen.state = 139;
                        return;
                    }
                    GameScreen.openDialog("队伍中有死亡角色,技能无法使用", null);
                    return;
                }
                if (party1.alive && !party2.alive && party3.alive) {
                    if (skillId != 12 && skillId != 17) {
                        comboReady = true;
                        spendRage(this.game.activeHero, rageCost);
                        GameScreen.state = 139;
                        return;
                    }
                    GameScreen.openDialog("队伍中有死亡角色,技能无法使用", null);
                    return;
                }
                if (!party1.alive || !party2.alive || party3.alive) {
                    return;
                }
                if (skillId == 15 || skillId == 13) {
                    GameScreen.openDialog("队伍中有死亡角色,技能无法使用", null);
                    return;
                }
            }
            comboReady = true;
            spendRage(this.game.activeHero, rageCost);
            GameScreen.state = 139;
        }
    }

    /**
     * Advances the combo intro once per frame. The heads slide in by 5 pixels, the flash runs
     * while shakeX is in [150, 180), and from 195, reached after 39 frames, the head animation
     * steps every fourth tick. On its last frame the cast method matching comboRangeType runs and
     * skillDone is set.
     */
    final void updateCombo() {
        int skillId = this.game.activeHero.skills[!comboActive ? this.game.selectedIndex : this.game.selectedIndex + 4][0];
        shakeX += 5;
        // Example: shakeX reaches 150 on the 30th frame. The flash grows on frames 30 to 35, and
        // shakeY reaches 120.
        if (shakeX >= 150 && shakeX < 180) {
            shakeStep++;
            if (shakeStep == 2) {
                shakeStep = 0;
            }
            shakeY += 20;
            if (shakeY >= 200) {
                shakeY = 0;
            }
        }
        if (shakeX >= 195) {
            shakeX = 195;
            if (GameScreen.animTick % 4 == 0) {
                this.animCounter++;
            }
            // Holding on the last index keeps the final frame on screen while the cast runs.
            if (this.animCounter >= Animation.getSequenceLength(this.headAnims[skillId - 12], 0) - 1) {
                this.animCounter = Animation.getSequenceLength(this.headAnims[skillId - 12], 0) - 1;
                switch (this.comboRangeType) {
                    case 0:
                        castComboSingle();
                        break;
                    case 1:
                        castComboOnAll(true);
                        break;
                    case 2:
                        castComboSingle();
                        break;
                    case 3:
                        castComboOnAll(false);
                        break;
                    // Self-target combos record the menu index here, because castComboSingle and
                    // castComboOnAll do not.
                    case 4: {
                        Fighter[] targets = {this.game.activeHero};
                        this.game.menuState[this.game.activeHero.kind][1] = (byte) this.game.selectedIndex;
                        castSkill(this.game.activeHero.skills[this.game.selectedIndex + 4][0], this.game.activeHero.skills[this.game.selectedIndex + 4][1],
                                this.game.activeHero, targets);
                        GameScreen.popMode();
                        endTurn(2);
                        break;
                    }
                    default:
                        break;
                }
                this.skillDone = true;
            }
        }
    }

    /**
     * Draws the combo scene: a black screen with a purple band that leaves 40 pixels at top and
     * bottom, and the flash from shakeX 150. From 180 a black fill covers that, and the background
     * is drawn at the band's top-left with three more copies at the other corners. Head pairs
     * follow the skill: 12 or 14 uses pair 0, 13 or 16 pair 2, 15 or 17 pair 1. The head animation
     * is drawn centred from 195.
     */
    final void paintCombo(Graphics g) {
        int skillId = this.game.activeHero.skills[!comboActive ? this.game.selectedIndex : this.game.selectedIndex + 4][0];
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(62, 17, 83);
        g.fillRect(0, 40, GameCanvas.screenWidth, GameCanvas.screenHeight - 80);
        if (shakeX >= 150) {
            drawComboFlash(g, true);
        }
        if (shakeX >= 180) {
            drawComboFlash(g, false);
            g.drawImage(this.backgroundImage, 0, 40, 0);
            GameUtil.drawImageRegion(g, this.backgroundImage, 0, 0, this.backgroundImage.getWidth(), this.backgroundImage.getHeight(), 2,
                    GameCanvas.screenWidth, 40, 24);
            GameUtil.drawImageRegion(g, this.backgroundImage, 0, 0, this.backgroundImage.getWidth(), this.backgroundImage.getHeight(), 1, 0,
                    GameCanvas.screenHeight - 40, 36);
            GameUtil.drawImageRegion(g, this.backgroundImage, 0, 0, this.backgroundImage.getWidth(), this.backgroundImage.getHeight(), 7,
                    GameCanvas.screenWidth, GameCanvas.screenHeight - 40, 40);
        }
        if (skillId == 12 || skillId == 14) {
            drawComboHeads(g, 0);
        }
        if (skillId == 13 || skillId == 16) {
            drawComboHeads(g, 2);
        }
        if (skillId == 15 || skillId == 17) {
            drawComboHeads(g, 1);
        }
        if (shakeX >= 195) {
            Animation.paint(this.headAnims[skillId - 12], g, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 0, this.animCounter, false);
        }
    }

    /**
     * pair picks two of the three head images: 0 uses images 0 and 1, 1 uses 0 and 2, 2 uses 1 and
     * 2. The left image is anchored RIGHT|BOTTOM (40) at x = shakeX, and the right one LEFT|TOP
     * (20) at width - shakeX, so both slide in from the edges. Example: width 240 at shakeX 195
     * puts the anchors at 195 and 45, so they overlap.
     */
    private void drawComboHeads(Graphics g, int pair) {
        if (pair == 0) {
            g.drawImage(this.headImages[0], 0 + shakeX, GameCanvas.screenHeight >> 1, 40);
            g.drawImage(this.headImages[1], GameCanvas.screenWidth - shakeX, GameCanvas.screenHeight >> 1, 20);
            return;
        }
        if (pair == 1) {
            g.drawImage(this.headImages[0], 0 + shakeX, GameCanvas.screenHeight >> 1, 40);
            g.drawImage(this.headImages[2], GameCanvas.screenWidth - shakeX, GameCanvas.screenHeight >> 1, 20);
            return;
        }
        if (pair == 2) {
            g.drawImage(this.headImages[1], 0 + shakeX, GameCanvas.screenHeight >> 1, 40);
            g.drawImage(this.headImages[2], GameCanvas.screenWidth - shakeX, GameCanvas.screenHeight >> 1, 20);
        }
    }

    /**
     * colorful draws a pale yellow disc of diameter 10 + 2 × shakeY around the centre, plus three
     * rays chosen by shakeStep; otherwise it blacks out the screen. Because the arcs are at least
     * as large as the square, fillRoundRect draws a circle. Example: shakeY 60 gives diameter 130.
     */
    private void drawComboFlash(Graphics g, boolean colorful) {
        if (colorful) {
            g.setColor(255, 255, 171);
            g.fillRoundRect((GameCanvas.screenWidth >> 1) - 5 - shakeY, (GameCanvas.screenHeight >> 1) - 5 - shakeY, 10 + (shakeY << 1), 10 + (shakeY << 1), 360, 360);
            switch (this.shakeStep) {
                case 0:
                    g.fillTriangle(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, -10, GameCanvas.screenHeight >> 1, -10, (GameCanvas.screenHeight >> 1) - 50);
                    g.fillTriangle(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth + 30, 50, GameCanvas.screenWidth + 30, (GameCanvas.screenHeight >> 1) - 30);
                    g.fillTriangle(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight + 30, (GameCanvas.screenWidth >> 1) + 50,
                            GameCanvas.screenHeight + 30);
                    return;
                case 1:
                    g.fillTriangle(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 50, -50, -50, 50);
                    g.fillTriangle(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth + 30, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth + 30,
                            (GameCanvas.screenHeight >> 1) + 50);
                    g.fillTriangle(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 30, GameCanvas.screenHeight + 30, (GameCanvas.screenWidth >> 1) - 50, GameCanvas.screenHeight + 30);
                    return;
                case 2:
                    g.fillTriangle(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, -10, GameCanvas.screenHeight >> 1, -10, (GameCanvas.screenHeight >> 1) + 50);
                    g.fillTriangle(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth >> 1, -10, GameCanvas.screenWidth - 50, -10);
                    g.fillTriangle(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth + 10, GameCanvas.screenHeight - 30, GameCanvas.screenWidth - 30,
                            GameCanvas.screenHeight + 10);
                    return;
                default:
                    return;
            }
        }
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * True when no living fighter in the array is still waiting to act and able to. A living
     * fighter that has not acted but has status 32 counts as done, and the last such fighter by
     * slot has status 32 removed by this call.
     */
    private boolean allActed(Fighter[] fighters) {
        byte statusIdx = -1;
        for (int i = 0; i < fighters.length; i++) {
            if (fighters[i] != null) {
                if (fighters[i].alive && !fighters[i].acted && canAct(fighters[i])) {
                    return false;
                }
                if (fighters[i].alive && !fighters[i].acted && Fighter.hasStatus(fighters[i], 32)) {
                    statusIdx = (byte) i;
                }
            }
        }
        if (statusIdx != -1) {
            Fighter.removeEffect(fighters[statusIdx], 32);
        }
        return true;
    }

    /**
     * Returns the first living fighter. When none is alive it returns slot 0, which may be dead or
     * null, so callers check alive afterwards.
     */
    private static Fighter firstAlive(Fighter[] fighters) {
        int index = 0;
        for (int i = 0; i < fighters.length; i++) {
            if (fighters[i] != null && fighters[i].alive) {
                index = i;
                break;
            }
        }
        return fighters[index];
    }

    /**
     * Applies one effect's per-round change to a fighter and queues a floating number for it. 5
     * takes a percent of current hp; 6 and 44 heal by durationValue; 11, 12 and 41 change hp by
     * rangeValue. 27 and 29 take a percent of maxHp, with extras for skills 3 and 11 above level
     * 1; 34 restores energy, capped at maxEnergy. Any application ends the battle if the enemy
     * side is gone.
     */
    private void applyEffect(Fighter fighter, EffectIconDrawer effect) {
        switch (effect.effectId) {
            case 5: {
                int change = -1 * (fighter.hp * effect.durationValue / 100);
                Charge charge = new Charge();
                // At 1 hp the change is still applied, but the number keeps Charge's default
                // value.
                if (fighter.hp > 1) {
                    charge.value = change;
                }
                fighter.charges.addElement(charge);
                Fighter.changeHp(fighter, change);
                break;
            }
            case 6:
            case 44: {
                int change = effect.durationValue;
                Charge charge = new Charge();
                charge.value = change;
                fighter.charges.addElement(charge);
                Fighter.changeHp(fighter, change);
                break;
            }
            case 11:
            case 12: {
                int change = effect.rangeValue;
                Charge charge = new Charge();
                charge.value = change;
                fighter.charges.addElement(charge);
                Fighter.changeHp(fighter, change);
                break;
            }
            case 27:
            case 29: {
                // Example: maxHp 1000, percent 5, skill 3 at level 2 gives -50 - (20 + 160) =
                // -230.
                int change = -1 * (fighter.maxHp * effect.durationValue / 100);
                if (effect.skillLevel > 1) {
                    switch (effect.skillId) {
                        case 3:
                            change -= 20 + 80 * effect.skillLevel;
                            break;
                        case 11:
                            change -= 50 * effect.skillLevel;
                            break;
                        default:
                            break;
                    }
                }
                Charge charge = new Charge();
                charge.value = change;
                fighter.charges.addElement(charge);
                Fighter.changeHp(fighter, change);
                break;
            }
            case 34: {
                fighter.energy += effect.durationValue;
                if (fighter.energy > fighter.maxEnergy) {
                    fighter.energy = fighter.maxEnergy;
                }
                Charge charge = new Charge();
                // The number shown is a tenth of maxEnergy, not the amount actually restored.
                charge.value = fighter.maxEnergy / 10;
                charge.forceGain = true;
                fighter.charges.addElement(charge);
                break;
            }
            case 41: {
                int change = effect.rangeValue;
                Charge charge = new Charge();
                charge.value = change;
                fighter.charges.addElement(charge);
                Fighter.changeHp(fighter, change);
                break;
            }
            default:
                break;
        }
        if (!this.game.sideAlive(false)) {
            this.game.endBattle();
        }
    }

    /**
     * Lists reserve fighters in an 80-pixel window of 80 / font height rows. Past that, the window
     * scrolls so the selection is the last row. Example: font height 16 gives 5 rows, and
     * selection 7 shows rows 3 to 7. Fighters that canSwap allows are white and the rest grey; an
     * empty list shows a single placeholder string.
     */
    final void paintReserveList(Graphics g) {
        int oldColor = g.getColor();
        g.setColor(255, 255, 255);
        int size = this.game.reserveList.size();
        int boxWidth = GameCanvas.screenWidth - 20;
        int left = (GameCanvas.screenWidth - boxWidth) / 2;
        int top = (GameCanvas.screenHeight - 80) / 2;
        GameScreen.drawFrame(g, left, top - 8, true);
        if (size > 0) {
            int lineH = GameCanvas.font.getHeight();
            int visible = 80 / lineH;
            int first;
            int last;
            if (this.game.selectedIndex < visible) {
                first = 0;
                last = visible + 0 < size ? visible + 0 : size;
            } else {
                last = (first = this.game.selectedIndex - (visible - 1)) + visible < size ? first + visible : size;
            }
            int ly = top + 3;
            for (int i = first; i < last; i++) {
                Fighter fighter = (Fighter) this.game.reserveList.elementAt(i);
                if (this.game.selectedIndex == i) {
                    g.drawImage(GameScreen.cellImage, left + GameScreen.animTick / 6 % 2 * 3, ly + (lineH - GameScreen.cellImage.getHeight()) / 2, 0);
                }
                String str = new StringBuffer().append(this.game.describeUnit(fighter, true)).append(" LV:").append(fighter.level).toString();
                if (this.game.canSwap(fighter)) {
                    g.setColor(255, 255, 255);
                    GameUtil.drawShadowedString(g, str, left + 18, ly, 255, 255, 255, 21, 2, 52, GameCanvas.font, 0);
                } else {
                    g.setColor(200, 200, 200);
                    GameUtil.drawShadowedString(g, str, left + 18, ly, 200, 200, 200, 21, 2, 52, GameCanvas.font, 0);
                }
                ly += lineH;
            }
        } else {
            String mt = "无";
            g.drawString(mt, left + (boxWidth - GameCanvas.font.stringWidth(mt) >> 1), top + 20, 0);
        }
        g.setColor(oldColor);
        GameScreen.drawOverlay(g, true);
    }

    /**
     * Box width is the width of the fixed swap label plus 40, even when the list has only two
     * entries. Height is one line per option plus 20, and the box is centred on the screen.
     */
    final void paintReserveOptions(Graphics g) {
        int optH = GameCanvas.font.getHeight();
        int rackWidth = GameCanvas.font.stringWidth("更换出战") + 40;
        int boxHeight = optH * this.game.reserveOptions.length + 20;
        int left = GameCanvas.screenWidth - rackWidth >> 1;
        int top = GameCanvas.screenHeight - boxHeight >> 1;
        this.game.drawScrollList(g, this.game.reserveOptions, left, top, rackWidth, boxHeight, GameScreen.reserveOptionIndex);
        GameScreen.drawOverlay(g, true);
    }
}

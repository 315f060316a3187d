/*
 * Runs the in-game purchase menu and its paid features. Most purchase methods follow one pattern:
 * they set the payment canvas's trialMode and adUrl, build a prompt and a payment code ending in
 * codeSuffix, and call showPayment. If showPayment returns true, they change static GameScreen
 * state, usually save through SaveManager, sometimes write a marker key under storePrefix, and
 * open a dialog. Otherwise they open a failure dialog. resetState opens the menu, drawMenu paints
 * it on each frame, and handleMenuKey moves the selection or runs a purchase. loadPurchaseState
 * rebuilds the purchase flags from the stored keys.
 */
import javax.microedition.lcdui.Graphics;

public final class PurchaseMenu {
    static boolean soundOn = false;
    static String pendingText;
    /**
     * Appended to every payment code built here, so "##6" plus this value gives "##601".
     */
    private static String codeSuffix = "01";
    static boolean dirty;
    static boolean hasChanged;
    static boolean menuOpen = false;
    static String pendingTitle;
    static boolean isPaid;
    static int pendingIndex = -1;
    static boolean skipFlag;
    /**
     * The highlighted row, kept between 0 and menuItems.length - 1. handleMenuKey wraps it,
     * resetState sets it to 0, and drawMenu places the cursor from it.
     */
    private static int selectedIndex = 0;
    static boolean menuReady;
    static boolean optionFlag;
    static int pendingCount;
    /**
     * Holds the fighter passed to reviveTeam while the payment prompt is open; it is set back to
     * null on both outcomes.
     */
    static Fighter targetUnit = null;
    /**
     * Controls the level-up warning on row 5. While true, the next confirm shows the warning
     * instead of the payment prompt. Navigation and cancel set it back to true.
     */
    private static boolean canRepeat = true;
    static String lastText;
    /**
     * Suffix of the activation key "jqid" + count. loadPurchaseState resets it to 0 and each
     * successful activation increments it, so the next check reads a different key.
     */
    static int purchaseCount = 0;
    static int slotId;
    static int extraCount = 0;
    
    /**
     * Index order matters. handleMenuKey picks the action by index 0 to 5, and drawMenu draws
     * label i from strip i of titleImages[16]. The length also sets the wrap-around and the panel
     * height.
     */
    private static String[] menuItems = {"开启轻功", "购买金钱", "双倍资源", "内功经验","妙手空空", "等级提升"};
    
    /**
     * If the key for the current purchaseCount already holds "true", payment is skipped. Otherwise
     * the prompt is shown, and on success the key is written and purchaseCount advances. Every
     * path ends in branchOnFlag toward GameScreen.nextScreen: true if activated or already
     * activated, false if the payment failed.
     */
    static void activateGame(GameScreen gs) {
        String activationCode, paymentCode, description;
        if ((activationCode = GameUtil.readUtf(GameCanvas.storePrefix + "jqid" + purchaseCount)) == null || (!activationCode.equals("true"))) {
            SystemHub.paymentCanvas.trialMode = 2;
            SystemHub.paymentCanvas.adUrl = "01 07";
            description = "发送信息激活游戏！";
            paymentCode = "##01" + codeSuffix;
            boolean success;
            if (success = SystemHub.paymentCanvas.showPayment(GameScreen.canvas.midlet, GameScreen.canvas, description, 2, 0, GameCanvas.storePrefix, paymentCode)) {
                GameScreen.needsSave = true;
                GameUtil.writeUtf(GameCanvas.storePrefix + "jqid" + purchaseCount, "true");
                // Incremented after the write, so the key just stored uses the old count.
                purchaseCount++;
                gs.branchOnFlag(gs.originX, gs.originY, GameScreen.nextScreen, true);
            } else {
                gs.branchOnFlag(gs.originX, gs.originY, GameScreen.nextScreen, false);
            }
        } else {
        	gs.branchOnFlag(gs.originX, gs.originY, GameScreen.nextScreen, true);
        }
    }
    
    
    /**
     * Keys -1 and '2' move up, -2 and '8' move down, and -5, -6 and '5' buy the selected row. Key
     * -7 clears blockInput, which lets drawMenu pop this mode. Any other key does nothing.
     */
    static void handleMenuKey(int key, GameScreen gs) {
        switch (key) {
            case -1:
            case '2':
                // Wraps around: pressing up on row 0 selects row 5 (menuItems.length - 1).
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = menuItems.length - 1;
                }
                canRepeat = true;
                break;
            case -2:
            case '8':
                selectedIndex++;
                if (selectedIndex >= menuItems.length) {
                    selectedIndex = 0;
                }
                canRepeat = true;
                break;
            case -5:
            case -6:
            case '5':
                String desc, payId;
                boolean ok;
                // Actions by row: 0 calls unlockNoEncounter, 1 adds 10000 silver, 2 sets
                // expMultiplier to 3, 3 calls addTrainingPoints, 4 sets treasureOpened, and 5
                // calls activateAll on the party. The cases appear out of order, but dispatch goes
                // by value.
                switch (selectedIndex) {
                    case 0:
                        // paused2 is the flag that unlockNoEncounter sets and loadPurchaseState
                        // restores, so once it is bought this row only shows a dialog.
                        if (GameScreen.paused2) {
                            GameScreen.openDialog("已经学会不遇敌功能！无需重复学习,按3键使用！", null);
                            return;
                        }
                        unlockNoEncounter(gs);
                        return;
                
                    case 1:
                        SystemHub.paymentCanvas.trialMode = 3;
                        SystemHub.paymentCanvas.adUrl = "06 02";
                        desc = "增加10000银两！";
                        payId = "##6" + codeSuffix;
                        if (ok = SystemHub.paymentCanvas.showPayment(GameScreen.canvas.midlet, GameScreen.canvas, desc, 2, 0, GameCanvas.storePrefix, payId)) {
                            // Both the held and the lifetime silver counters grow. The save that
                            // follows makes the grant survive a restart.
                            GameScreen.silverHeld += 10000L;
                            GameScreen.silverEarned += 10000L;
                            (new SaveManager(gs, GameScreen.canvas)).saveGame(false);
                            GameScreen.openDialog("增加10000银两！自动保存完毕", null);
                            return;
                        }
                        GameScreen.openDialog("信息发送失败，请重新发送。", null);
                        return;
                
                    case 3:
                        addTrainingPoints(gs);
                        return;
                    case 4:
                   
                    	// treasureOpened is restored from the "mskk" key by loadPurchaseState, so
                    	// after purchase this row only shows a dialog.
                    	if (GameScreen.treasureOpened) {
                            GameScreen.openDialog("已经开启妙手空空！无需重复开启！", null);
                            return;
                        }
                        GameScreen gameScreen = gs;
                        SystemHub.paymentCanvas.trialMode = 1;
                        SystemHub.paymentCanvas.adUrl = "10 05";
                        desc = "";
                        // When licenseStatus is 1, an extra sentence is appended to the prompt;
                        // the other purchases repeat this step.
                        if (SystemHub.paymentCanvas.licenseStatus == 1) {
                            desc = "购买此特殊技能。";
                        }
                        desc = "开始妙手空空！开启宝箱无需钥匙，助您一臂之力！" + desc;
                        payId = "##18" + codeSuffix;
                        if (ok = SystemHub.paymentCanvas.showPayment(GameScreen.canvas.midlet, GameScreen.canvas, desc, 2, 0, GameCanvas.storePrefix, payId)) {
                            GameScreen.treasureOpened = true;
                            (new SaveManager(gameScreen, GameScreen.canvas)).saveGame(false);
                            // Only the key's presence matters, because loadPurchaseState checks
                            // for a non-empty value and not its content.
                            GameUtil.writeUtf(GameCanvas.storePrefix + "mskk", "开启");
                            GameScreen.openDialog("已经成功开始妙手空空！自动保存完毕", null);
                            GameScreen.needsSave = true;
                            return;
                        }
                        GameScreen.openDialog("信息发送失败，请重新发送。", null);
                        return;
                 
                    case 5:
                        // If allReady() is true, no prompt appears and the final dialog of this
                        // case is opened instead.
                        if (!gs.allReady()) {
                            if (!gs.allReady()) {
                                GameScreen partyScreen = gs;
                                SystemHub.paymentCanvas.trialMode = 1;
                                SystemHub.paymentCanvas.adUrl = "15 06";
                                desc = "";
                                if (SystemHub.paymentCanvas.licenseStatus == 1) {
                                    desc = "购买此特殊技能。";
                                }
                        
                                desc = "所有角色等级提升10级！" + desc;
                                payId = "##15" + codeSuffix;
                                // warn once before buying when a member is already high level
                                if (canRepeat && partyScreen.hasHighLevelMember()) {
                                    GameScreen.openDialog("等级提升10级，队伍中已经有角色大于89级不能完全享受等级提升", null);
                                    // With canRepeat cleared, the next confirm skips this warning
                                    // and goes to payment. Moving the selection or cancelling sets
                                    // it back to true.
                                    canRepeat = false;
                                    return;
                                }
                                // Reset before paying, so a later attempt shows the warning again.
                                canRepeat = true;
                                if (ok = SystemHub.paymentCanvas.showPayment(GameScreen.canvas.midlet, GameScreen.canvas, desc, 2, 0, GameCanvas.storePrefix, payId)) {
                                    // activateAll is called ten times, matching the ten-level
                                    // grant named in the prompt.
                                    for (byte i = 0; i < 10; i++) {
                                        partyScreen.activateAll();
                                    }
                                    (new SaveManager(partyScreen, GameScreen.canvas)).saveGame(false);
                                    // Checked after the grant: if allReady() now holds, the dialog
                                    // says that capped members did not get the full ten levels.
                                    if (partyScreen.allReady()) {
                                        GameScreen.openDialog("队伍中已有达到满级角色，将不享受等级提升,其他角色等级提升10级！自动保存完毕", null);
                                    } else {
                                        GameScreen.openDialog("所有角色等级提升10级！自动保存完毕", null);
                                    } 
                                    return;
                                } 
                                GameScreen.openDialog("信息发送失败，请重新发送。", null);
                                return;
                            } 
                            GameScreen.openDialog("信息发送失败，请重新发送。", null);
                            return;
                        } 
                        GameScreen.openDialog("所有角色已经到达等级上限，无需继续购买！", null);
                        return;
                    case 2:
                        // An expMultiplier of 3 marks this purchase as done. loadPurchaseState
                        // also sets it from "jyfb".
                        if (GameScreen.expMultiplier == 3) {
                            GameScreen.openDialog("已经开启战斗胜利后获得的经验三倍，银两双倍！无需开通", null);
                            return;
                        }
                        GameScreen gameScreen1 = gs;

                        SystemHub.paymentCanvas.trialMode = 1;
                        SystemHub.paymentCanvas.adUrl = "13 03";
                        desc = "";
                        if (SystemHub.paymentCanvas.licenseStatus == 1) {
                            desc = "购买此特殊技能。";
                        }
                        desc = "战斗胜利后获得的经验三倍，银两双倍！" + desc;
                        payId = "##13" + codeSuffix;
                        if (ok = SystemHub.paymentCanvas.showPayment(GameScreen.canvas.midlet, GameScreen.canvas, desc, 2, 0, GameCanvas.storePrefix, payId)) {
                            GameScreen.expMultiplier = 3;
                            GameScreen.bonusPoints++;
                            GameScreen.bonusPointsTotal++;
                            (new SaveManager(gameScreen1, GameScreen.canvas)).saveGame(false);
                            // Stores the multiplier as decimal text, for example "3".
                            // loadPurchaseState parses it back into expMultiplier and both bonus
                            // counters.
                            GameUtil.writeUtf(GameCanvas.storePrefix + "jyfb", (new StringBuffer()).append("").append(GameScreen.expMultiplier).toString());
                            GameScreen.openDialog("已经开启战斗胜利后获得的经验三倍，银两双倍！自动保存完毕", null);
                            return;
                        }
                        GameScreen.openDialog("信息发送失败，请重新发送。", null);
                        return;
                }
                        
                // Reached only if selectedIndex is outside the six cases, because each case
                // returns.
                break;
            case -7:
                // Once blockInput is false, drawMenu pops the mode pushed by resetState on a paint
                // where phase is 1.
                gs.blockInput = false;
                canRepeat = true;
                break;
        }
    }
    
    /**
     * Restores flags from the store. A non-empty "jqnt" or "mskk" value turns its flag on, "jyfb"
     * is parsed as an integer, and "key" must equal "1". Missing keys leave the current values
     * alone, so a flag that is already true stays true.
     */
    static void loadPurchaseState() {
        purchaseCount = 0;
        String text;
        if ((text = GameUtil.readUtf(GameCanvas.storePrefix + "jyfb")) != null && !text.equals("")) {
            // parseInt throws NumberFormatException if the text is not a decimal integer. The
            // writer in handleMenuKey stores only the digits of expMultiplier.
            GameScreen.expMultiplier = Integer.parseInt(text);
            GameScreen.bonusPointsTotal = GameScreen.bonusPoints = Integer.parseInt(text);
        }

        if ((text = GameUtil.readUtf(GameCanvas.storePrefix + "jqnt")) != null && !text.equals("")) {
            GameScreen.paused2 = true;
        }

        if ((text = GameUtil.readUtf(GameCanvas.storePrefix + "mskk")) != null && !text.equals("")) {
            GameScreen.treasureOpened = true;
        }

        if ((text = GameUtil.readUtf(GameCanvas.storePrefix + "key")) != null && !text.equals("") && text.equals("1")) {
            GameScreen.autoSave2 = true;
        }
    }
    
    /**
     * Row 0 of the menu also reaches this method. It sets paused2, saves, then writes the "jqnt"
     * marker so that loadPurchaseState restores paused2 on the next load.
     */
    public static void unlockNoEncounter(GameScreen gs) {
        SystemHub.paymentCanvas.trialMode = 1;
        SystemHub.paymentCanvas.adUrl = "10 01";
        String desc = "";

        if (SystemHub.paymentCanvas.licenseStatus == 1) {
            desc = "购买此特殊技能。";
        }

        desc = "开启不遇敌功能，按3键可以使用！" + desc;
        String paymentCode = "##21" + codeSuffix;
        boolean success;
        if (success = SystemHub.paymentCanvas.showPayment(GameScreen.canvas.midlet, GameScreen.canvas, desc, 2, 0, GameCanvas.storePrefix, paymentCode)) {
            GameScreen.paused2 = true;
            (new SaveManager(gs, GameScreen.canvas)).saveGame(false);
            GameUtil.writeUtf(GameCanvas.storePrefix + "jqnt", "开启");
            GameScreen.openDialog("已经成功开启不遇敌功能，按3键可以使用！自动保存完毕", null);
            GameScreen.needsSave = true;
            return;
        } 
        GameScreen.openDialog("信息发送失败，请重新发送。", null);
    }
    
    /**
     * Panel height is a 40-pixel header plus the rows plus a 20-pixel footer, with a minimum of
     * 208. When that minimum applies, 148 pixels are shared evenly among the rows. For example, a
     * font height of 12 gives lineHeight 16 and 40 + 96 + 20 = 156, so the height becomes 208 and
     * lineHeight becomes 148 / 6 = 24.
     */
    static void drawMenu(Graphics g) {
        GameScreen.paintBackground(g);
        int lineHeight = GameCanvas.font.getHeight() + 4;
        int panelHeight = 40 + menuItems.length * lineHeight + 20;
        if (panelHeight < 208) {
            panelHeight = 208;
            lineHeight = 148 / menuItems.length;
        }
        int panelWidth = 176;
        // Centres the panel: subtraction binds tighter than the shift, so this is (screenWidth -
        // 176) / 2, which gives 32 on a 240-pixel-wide screen.
        int panelX = GameCanvas.screenWidth - panelWidth >> 1;
        int panelY = GameCanvas.screenHeight - panelHeight >> 1;
        // The panel contents and phase 5 are only applied when beginPanel returns true. The pop
        // check and the overlay below run on every call.
        if (GameScreen.beginPanel(g, panelWidth, panelHeight)) {
            GameScreen.phase = 5;
            GameScreen.drawFrame(g, panelX, panelY, false);
    
            int titleX = (GameCanvas.screenWidth - 33) / 2;
            int titleY = panelY + 15;
            int titleWidth = 33;
            int titleHeight = 14;
            // Copies the 33x14 title region at (33, 70) of titleImages[0], centred horizontally
            // and 15 pixels below the panel top.
            GameUtil.drawImageRegion(g, GameScreen.titleImages[0], 33, 70, titleWidth, titleHeight, 0, titleX, titleY, 0);
            
            int labelX = panelX + 45;
            int labelY = panelY + 50;
            for (byte i = 0; i < menuItems.length; i++) {
                int rowY = labelY + i * lineHeight;
                g.drawImage(GameScreen.icons[4], labelX, rowY - 15, 0);
                
                int textWidth = 43;
                int textHeight = 10;
                int textX = labelX + 20;
                int textY = rowY - 12;
                // Label i comes from y = i * 10 of titleImages[16], so the strip holds one 43x10
                // label per menu entry, in menu order.
                GameUtil.drawImageRegion(g, GameScreen.titleImages[16], 0, i * textHeight, textWidth, textHeight, 0, textX, textY, 0);
            }

            // The cursor advances one frame every 4 ticks and wraps at the length of animation
            // sequence 0.
            if (GameScreen.animTick % 4 == 0) {
                GameScreen.cursorFrame++;
                if (GameScreen.cursorFrame >= Animation.getSequenceLength(GameScreen.animation, 0)) {
                    GameScreen.cursorFrame = 0;
                }
            }
            
            
            // The cursor's y position uses the same lineHeight spacing as the rows, so it lines up
            // with row selectedIndex.
            Animation.paint(GameScreen.animation, g, (GameCanvas.screenWidth >> 1) + 45, labelY - 12 + selectedIndex * lineHeight, 0, GameScreen.cursorFrame, false);
            GameScreen.drawDivider(g, true, 3, 32, 251);
            
        }
        if(!GameScreen.blockInput && GameScreen.phase == 1) {
        	GameScreen.popMode();
        }
        GameScreen.drawOverlay(g, true);
    }
    
    /**
     * On success, adds 200 progress and 2000 to both silver counters, then starts the kill through
     * gs.battle. This method does no save and writes no store key.
     */
    static void unlockOneHitKill(GameScreen gs) {
        SystemHub.paymentCanvas.trialMode = 1;
        SystemHub.paymentCanvas.adUrl = "10 16";
        String desc = "";

        if (SystemHub.paymentCanvas.licenseStatus == 1) {
            desc = "购买此特殊技能。";
        }

        desc = "敌人太难了？试试看灭吧，一键秒杀！并可以获得200内功点数以及2000银两," + desc;
        String paymentCode = "##20" + codeSuffix;
        boolean success;
        if (success = SystemHub.paymentCanvas.showPayment(GameScreen.canvas.midlet, GameScreen.canvas, desc, 2, 0, GameCanvas.storePrefix, paymentCode)) {
            gs.addProgress(200);
            GameScreen.silverHeld += 2000L;
            GameScreen.silverEarned += 2000L;
            gs.battle.startKill();
            return;
        } 
        GameScreen.openDialog("信息发送失败，请重新发送。", null);
        
    }
    
    public static void resetState() {
        // Pushes the current state as "<state>@0", so state 12 becomes "12@0". The drawMenu pop
        // returns to that state.
        GameScreen.modeStack.addElement((new StringBuffer()).append("").append(GameScreen.state).append("@0").toString());
        GameScreen.state = 84;
        selectedIndex = 0;
        GameScreen.phase = 1;
        // Blocks input from closing the menu until the cancel key in handleMenuKey clears it.
        GameScreen.blockInput = true;
    }
    
    /**
     * Row 3's action. On payment it adds 1000 through addProgress and saves. No store key is
     * written, so nothing limits repeat purchases.
     */
    public static void addTrainingPoints(GameScreen gs) {
    	String paymentCode;
        String desc;
        SystemHub.paymentCanvas.trialMode = 1;
        SystemHub.paymentCanvas.adUrl = "03 04";
        desc = "";
        if (SystemHub.paymentCanvas.licenseStatus == 1) {
            desc = "购买此特殊技能。";
        }
        desc = "修炼点数1000点！" + desc;
        paymentCode = "##17" + codeSuffix;
        boolean success;
        if (success = SystemHub.paymentCanvas.showPayment(GameScreen.canvas.midlet, GameScreen.canvas, desc, 2, 0, GameCanvas.storePrefix, paymentCode)) {
            gs.addProgress(1000);
            (new SaveManager(gs, GameScreen.canvas)).saveGame(false);
            GameScreen.openDialog("获得修炼点数1000点，谢谢！自动保存完毕", null);
            GameScreen.needsSave = true;
            return;
        } 
        GameScreen.openDialog("信息发送失败，请重新发送。", null);
    }
    
    
    /**
     * Grants the same 10000 silver to both counters as menu row 1, but with trialMode 2 and its
     * own prompt text.
     */
    public static void grantSilver(GameScreen gs) {
        SystemHub.paymentCanvas.trialMode = 2;
        SystemHub.paymentCanvas.adUrl = "06 02";
        String desc = "银两已经增加，谢谢！";
        String paymentCode = "##6" + codeSuffix;
        boolean success;
        if (success = SystemHub.paymentCanvas.showPayment(GameScreen.canvas.midlet, GameScreen.canvas, desc, 2, 0, GameCanvas.storePrefix, paymentCode)) {
            GameScreen.silverHeld += 10000L;
            GameScreen.silverEarned += 10000L;
            (new SaveManager(gs, GameScreen.canvas)).saveGame(false);
            GameScreen.openDialog("银两已经增加，谢谢！自动保存完毕", null);
            GameScreen.needsSave = true;
            return;
        } 
        GameScreen.openDialog("信息发送失败，请重新发送。", null);
    }
    
    /**
     * Shows no payment prompt. It gives the four items of the set chosen by gs.selectedIndex,
     * which must be 0, 1 or 2 or the array lookup throws. Each item is built by newItem from its
     * id and WeaponTable.getUseCount and added to gs. The game is then saved and the "jqtz" key is
     * set to "true".
     */
    public static void buyOutfitSet(GameScreen gs) {
        int[][] equipmentIds = {{130, 215, 218, 221}, {132, 217, 220, 223}, {131, 216, 219, 222}};
        // For example, gs.selectedIndex 1 picks items 132, 217, 220 and 223.
        int[] selectedEquipment = equipmentIds[gs.selectedIndex];

        for (byte i = 0; i < selectedEquipment.length; i++) {
            int equipmentId = selectedEquipment[i];
            int attackValue = WeaponTable.getUseCount(equipmentId, gs);
            WeaponTable newFighter = gs.newItem(equipmentId, attackValue);
            gs.addItem(newFighter);
        }

        (new SaveManager(gs, GameScreen.canvas)).saveGame(false);
        GameUtil.writeUtf(GameCanvas.storePrefix + "jqtz", "true");
        GameScreen.openDialog("已经成功购买套装！自动保存完毕", null);
    }
    
    /**
     * On success, every party member is revived with full hp and energy, its effects and rage are
     * cleared and its action is reset, and moveCount becomes 1. On failure, Fighter.startDeath
     * runs on the fighter that was passed in.
     */
    public static void reviveTeam(GameScreen gs, Fighter fighter) {
    	String description;
        String paymentCode;
        targetUnit = fighter;
        SystemHub.paymentCanvas.trialMode = 1;
        SystemHub.paymentCanvas.adUrl = "02 08";
        description = "";
        if (SystemHub.paymentCanvas.licenseStatus == 1) {
            description = "购买此特殊技能。";
        }
        description = "我方全体阵亡，发送短信可使我方全体复活，生命全满，本次战斗强制胜利，并可获赠200点内功点数以及2000银两,"+description;
        paymentCode = "##6" + codeSuffix;
        boolean success;
        if (success = SystemHub.paymentCanvas.showPayment(GameScreen.canvas.midlet, GameScreen.canvas, description, 2, 0, GameCanvas.storePrefix, paymentCode)) {
        	gs.addProgress(200);
            GameScreen.silverHeld += 2000L;
            GameScreen.silverEarned += 2000L;
            for (byte j = 0; j < gs.party.size(); j++) {
                Fighter updatedFighter = (Fighter)gs.party.elementAt(j);
                updatedFighter.alive = true;
                updatedFighter.hp = updatedFighter.maxHp;
                updatedFighter.energy = updatedFighter.maxEnergy;
                updatedFighter.effectList.removeAllElements();
                updatedFighter.rage = 0;
                Fighter.phase = 0;
                Fighter.clearAction(updatedFighter);
                // heroShiftX may be shorter than the party, and this guard keeps extra members
                // from indexing past its end.
                if (j < gs.heroShiftX.length) {
                    gs.heroShiftX[j] = 0;
                }
                
                // Opens one dialog for each revived member.
                GameScreen.openDialog(gs.describeUnit(updatedFighter, true) + "已经复活", null);
            }
            gs.moveCount = 1;
            targetUnit = null;
        } else {
        	Fighter.startDeath(targetUnit);
            targetUnit = null;
        }
    }
}

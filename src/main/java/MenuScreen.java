/*
 * Runs the game's front end: the splash prompt, the main menu with falling petals, the save-slot
 * picker, the help and about pages, the music settings panel, the scrolling intro and credits
 * text, and the confirm screens that leave the game or open a link. Every entry point dispatches
 * on the shared GameScreen.state. keyPressed changes that state and the fields below, update
 * advances the per-frame counters and scroll offsets, and paint draws whatever the current state
 * shows. State codes are the numbers in the switches, for example 21 for the menu, 80 for settings
 * and 122 for save slots. Some painters also step animation counters as they draw, so the look
 * depends on how often paint runs.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Kept as a single instance per run. getInstance builds it and release clears it. Key handling,
 * updating and painting are all chosen by GameScreen.state rather than by anything held in this
 * object.
 */
public final class MenuScreen implements Renderable {
   private GameCanvas host;
   private Image splashImage = null;
   private Image titleImage;
   private Image petalImage;
   private Image[] menuImages;
   private Vector petals;
   /**
    * Number of main-menu entries, fixed at construction: 7 when GameCanvas.hasGameCenter is set,
    * otherwise 6. The extra entry is selection 6, which opens state 142. The menu cursor wraps
    * within 0 to optionCount - 1.
    */
   private final int optionCount;
   private int selection = 0;
   /**
    * Top of the promotional body text in state 93. update moves it up one pixel per tick, and
    * paint draws the title image just above it.
    */
   private int scrollY = 0;
   /**
    * Frames left in the opening wipe of the intro and credits screens. While it is 0 or more,
    * paint draws the wipe instead of the text.
    */
   private int countdown;
   private int totalTicks;
   private int animTick = 0;
   private int spacing = 20;
   /**
    * Link chosen in state 141 from urls at the same random index as the image and body. Confirming
    * in state 93 passes it to platformRequest.
    */
   private String url = "";
   /**
    * First wrapped line shown on the help and about pages. The credits painter also adds it to
    * each line index, so it must be 0 or small enough to keep that index inside wrappedLines.
    */
   static int scrollIndex;
   /**
    * Vertical offset of the intro and credits text. It starts at 0 and drops by 2 per painted
    * frame.
    */
   private int textScroll;
   private String[] lines = null;
   private static MenuScreen instance = null;
   /**
    * State to return to when the help, about, exit-confirm or link-confirm screen is left.
    */
   private static int savedMode;
   /**
    * Row of the settings panel: 0 is the music volume and 1 is the back entry. It wraps between
    * the two rows.
    */
   private static int settingsCursor;
   /**
    * Shared frame counter. update raises it by one each tick and wraps it past 1000. The help
    * arrows bob on frame / 6 % 2. In state 122 it is also the scroll offset of the selected save
    * name, so a key press there resets it.
    */
   static int frame = 0;
   /**
    * Lazily wrapped text for the help, about and credits screens. Setting it to null makes the
    * next help paint re-wrap GameScreen.pageText.
    */
   static String[] wrappedLines = null;
   /**
    * imagePaths, urls and bodies are parallel arrays, read at one shared index. A non-empty
    * imagePaths makes menu option 5 ask for confirmation instead of quitting at once.
    */
   static String[] imagePaths = null;
   static String[] urls = null;
   static String[] bodies = null;
   /**
    * Upper clamp for the music volume, which the settings keys change in steps of 20.
    */
   private static int maxVolume = 100;

   private MenuScreen(GameCanvas host) {
      this.host = host;
      // optionCount is final, so it is decided once here. A later change to hasGameCenter only
      // takes effect after release lets a new instance be built.
      if(GameCanvas.hasGameCenter) {
         this.optionCount = 7;
      } else {
         this.optionCount = 6;
      }

   }

   /**
    * The host argument is used only when no instance exists yet. After release sets instance to
    * null, the next call builds a fresh menu bound to the host passed in then.
    */
   public static MenuScreen getInstance(GameCanvas host) {
      if(instance == null) {
         instance = new MenuScreen(host);
      }

      return instance;
   }

   public final void onShow() {
   }

   /**
    * Prepares the main menu. It restores the payment record, loads the five menu images and the
    * petal sheet, creates 25 petals and resets the cursor. It then asks GameScreen for screen 5
    * and starts or stops the music to match musicVolume, so musicVolume must be set before this
    * runs. The splash image is dropped because state 0 no longer needs it.
    */
   private void loadResources() {
      this.splashImage = null;
      String payData;
      // Pay record format: "<status>&<value>"
      if((payData = GameUtil.readUtf(new StringBuffer().append(GameCanvas.storePrefix).append("pay").toString())) != null && !payData.equals("")) {
         int separator = payData.indexOf("&");
         String status = "0";
         // With no '&' the separator is -1, so status stays "0" and valueStart becomes 0. The
         // whole string is then parsed as the value, so "30" gives status 0 and value 30, while
         // "1&30" gives status 1 and value 30.
         if(separator > 0) {
            status = payData.substring(0, separator);
         }

         Payment.status = Integer.parseInt(status);
         int valueStart = separator + 1;
         int length;
         // Nothing follows the '&' in a record such as "1&", so Payment.value keeps its old value.
         if((length = payData.length()) > valueStart) {
            Payment.value = Integer.parseInt(payData.substring(valueStart, length));
         }
      }

      this.menuImages = new Image[5];

      // Fills m0.png to m4.png. paint uses index 0 as the background, 1 as the strip of seven
      // option labels and 2 as the arrow graphic.
      for(byte i = 0; i < this.menuImages.length; ++i) {
         this.menuImages[i] = GameUtil.loadImage(this.menuImages[i], new StringBuffer().append("/mainmenu/m").append(i).append(".png").toString());
      }

      this.petalImage = GameUtil.loadImage(this.petalImage, "/mainmenu/taohua.png");
      this.petals = new Vector();

      for(byte i = 0; i < 25; ++i) {
         this.petals.addElement(new Snowflake());
      }

      this.selection = 0;
      GameScreen.showLoading(false);
      GameScreen.pendingScreen = 5;
      if(GameScreen.musicVolume > 0) {
         // Uses loop count 1 here, while the settings keys use -1 when they turn the music back
         // on.
         GameScreen.sound.setLoop(1);
         GameScreen.sound.setVolume(GameScreen.musicVolume);
         SoundPlayer.play();
      } else {
         GameScreen.sound.stop();
      }
   }

   public final void keyPressed(int key) {
      switch(GameScreen.state) {
      case 0:
         // splash: left soft key turns the music on, everything else keeps it off
         switch(key) {
         // The three "no" keys and the "yes" key differ only in the volume they set. Each then
         // loads the menu, which starts or stops the music from that value.
         case -7:
         case -5:
         case 53:
            GameScreen.musicVolume = 0;
            this.loadResources();
            break;
         case -6:
            GameScreen.musicVolume = 40;
            this.loadResources();
         }
         return;
      case 21:
         switch(key) {
         case -6:
         case -5:
         case 53:
            switch(this.selection) {
            // Option 0 opens the save-slot picker on slot 0, with the three save names freshly
            // read by loadSaves.
            case 0:
               loadSaves();
               GameScreen.state = 122;
               GameScreen.saveSlot = 0;
               break;
            // Option 1 starts from slot 0 with progress reset and leaves pendingAction 0 for the
            // host to act on.
            case 1:
               GameScreen.saveSlot = 0;
               loadSaves();
               GameScreen.progress = 0;
               this.host.pendingAction = 0;
               break;
            case 2:
               openSettings(GameScreen.state);
               break;
            case 3:
               showHelp(this.host);
               break;
            case 4:
               savedMode = GameScreen.state;
               // Option 4 shows the "about" setting through the help page painter in state 79.
               // Clearing wrappedLines makes it re-wrap the new text.
               GameScreen.pageText = this.host.setting("about");
               GameScreen.state = 79;
               wrappedLines = null;
               break;
            case 5:
               // Option 5 asks for confirmation in state 141 only when promotional entries exist.
               // Otherwise it quits at once.
               if(imagePaths != null && imagePaths.length > 0) {
                  savedMode = GameScreen.state;
                  GameScreen.state = 141;
                  break;
               }

               this.host.quit();
               break;
            case 6:
               savedMode = GameScreen.state;
               GameScreen.state = 142;
               return;
            }
            break;
         case -4:
         case -2:
         case 54:
         case 56:
            // Moving down wraps past the last option to 0, and moving up wraps below 0 to
            // optionCount - 1. With 6 options, moving down from 5 gives 0.
            ++this.selection;
            if(this.selection >= this.optionCount) {
               this.selection = 0;
            }
            break;
         case -3:
         case -1:
         case 50:
         case 52:
            --this.selection;
            if(this.selection < 0) {
               this.selection = this.optionCount - 1;
            }
         }
         return;
      case 78:
      case 79:
         handleHelpKey(key);
         return;
      case 80:
         handleSettingsKey(key);
         return;
      case 93:
         switch(key) {
         // In the promotional screen the right soft key leaves the game. Confirming opens the
         // chosen url first. A failed request is ignored, and the quit still runs.
         case -7:
            try {
               this.host.quit();
            } catch(Exception e) {
               return;
            }
            break;
         case -6:
         case -5:
         case 53:
            try {
               this.host.midlet.platformRequest(this.url);
            } catch(ConnectionNotFoundException e) {
            }

            try {
               this.host.quit();
            } catch(Exception e) {
            }
         }
         break;
      case 122:
         // Any key restarts the scroll of the selected save name, so a newly chosen slot shows its
         // text from the top.
         frame = 0;
         switch(key) {
         case -7:
            GameScreen.saveSlot = 0;
            GameScreen.state = 21;
            break;
         case -6:
         case -5:
         case 53:
            // Only a slot with a non-empty saved name can be loaded, through pendingAction 10. An
            // empty slot opens a dialog instead.
            if(!GameScreen.saveNames[GameScreen.saveSlot].equals("")) {
               this.host.pendingAction = 10;
            } else {
               GameScreen.openDialog("\u6ca1\u6709\u8bb0\u5f55", null);
            }
            break;
         case -4:
         case -2:
         case 54:
         case 56:
            // Slots wrap within 0 to 2, matching the three save stores.
            if(++GameScreen.saveSlot >= 3) {
               GameScreen.saveSlot = 0;
            }
            break;
         case -3:
         case -1:
         case 50:
         case 52:
            if(--GameScreen.saveSlot < 0) {
               GameScreen.saveSlot = 2;
            }
         }
         return;
      case 141:
         switch(key) {
         case -7:
            GameScreen.state = savedMode;
            break;
         case -6:
         case -5:
         case 53:
            // Picks one promotional entry at random. Its text starts at the bottom of the screen
            // and wraps to the screen width minus a 10 px margin, measured by the width of one
            // wide character.
            int index = GameUtil.nextRandom(GameScreen.random, imagePaths.length);
            this.scrollY = GameCanvas.screenHeight;
            this.url = urls[index];
            String body = bodies[index];
            this.titleImage = GameUtil.loadImage(this.titleImage, imagePaths[index]);
            this.lines = GameUtil.wrapText(body, GameCanvas.screenWidth - 10, GameCanvas.font.stringWidth("一"));
            GameScreen.state = 93;
         }
         return;
      case 142:
         switch(key) {
         case -7:
            GameScreen.state = savedMode;
            break;
         case -6:
         case -5:
         case 53:
            try {
               // Same flow as state 93: the link request is attempted, any failure to open it is
               // ignored, and the game then quits.
               this.host.midlet.platformRequest(GameCanvas.gameCenterUrl);
            } catch(ConnectionNotFoundException e) {
            }

            try {
               this.host.quit();
               return;
            } catch(Exception e) {
               return;
            }
         }
         break;
      default:
         break;
      }
   }

   /**
    * Counts which of the three Game stores hold records, then reads the three save names from
    * record 1 of the "save" store. The names are cleared to "" first, so a missing or unreadable
    * record leaves all of them empty. It returns true only when the store of the currently
    * selected slot has records. Any failure gives false.
    */
   private static boolean loadSaves() {
      try {
         int[] found = new int[]{0, 0, 0};
         RecordStore store;
         // Opening with create set to true makes the store exist even on a first run, so a missing
         // save shows up as zero records rather than an exception.
         if((store = RecordStore.openRecordStore(new StringBuffer().append(GameCanvas.storePrefix).append("Game0").toString(), true)).getNumRecords() > 0) {
            store.closeRecordStore();
            store = null;
            ++found[0];
         }

         if(found[0] == 0) {
            store.closeRecordStore();
         }

         if((store = RecordStore.openRecordStore(new StringBuffer().append(GameCanvas.storePrefix).append("Game1").toString(), true)).getNumRecords() > 0) {
            store.closeRecordStore();
            store = null;
            ++found[1];
         }

         if(found[1] == 0) {
            store.closeRecordStore();
         }

         if((store = RecordStore.openRecordStore(new StringBuffer().append(GameCanvas.storePrefix).append("Game2").toString(), true)).getNumRecords() > 0) {
            store.closeRecordStore();
            store = null;
            ++found[2];
         }

         if(found[2] == 0) {
            store.closeRecordStore();
         }

         for(byte i = 0; i < 3; ++i) {
            GameScreen.saveNames[i] = "";
         }

         store = RecordStore.openRecordStore(new StringBuffer().append(GameCanvas.storePrefix).append("save").toString(), true);

         try {
            byte[] record = store.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(byteStream);

            // The names are read as three consecutive UTF strings in slot order. A record shorter
            // than that throws, and the catch below leaves the remaining names as "".
            for(byte i = 0; i < 3; ++i) {
               GameScreen.saveNames[i] = in.readUTF();
            }

            store.closeRecordStore();
         } catch(Exception e) {
            store.closeRecordStore();
         }

         if(found[GameScreen.saveSlot] != 1) {
            return false;
         }

         return true;
      } catch(Exception e) {
         return false;
      }
   }

   /**
    * Advances animation once per tick. The fade states hand over to GameScreen, the menu counts
    * its ticks, the settings panel wraps the shared arrow counter, and state 93 scrolls its text.
    */
   public final void update() {
      if(++frame > 1000) {
         frame = 0;
      }

      switch(GameScreen.state) {
      case 7:
         GameScreen.updateFadeOut();
         return;
      case 8:
         GameScreen.updateFadeIn();
         return;
      case 21:
         ++this.animTick;
         if(this.animTick > 1000) {
            this.animTick = 0;
         }

         ++this.totalTicks;
         break;
      case 80:
         if(++GameScreen.animTick > 1000) {
            GameScreen.animTick = 0;
            return;
         }
         break;
      case 93:
         --this.scrollY;
         int lineHeight = GameCanvas.font.getHeight();
         // The text restarts from the bottom once its last line has risen past the 60 px band
         // masked at the top. With 10 lines of 16 px, it restarts when scrollY drops below -100.
         if(this.scrollY < 60 - this.lines.length * lineHeight) {
            this.scrollY = GameCanvas.screenHeight;
         }
         return;
      default:
         return;
      }
   }

   final void start() {
      this.loadResources();
   }

   public final void keyReleased(int key) {
   }

   /**
    * Must run before the splash is painted, since paint in state 0 reads the image's size.
    */
   final void showSplash() {
      GameScreen.state = 0;
      this.splashImage = GameUtil.loadImage(this.splashImage, "/es.png");
   }

   public final void paint(Graphics g) {
      switch(GameScreen.state) {
      case 0:
         g.setColor(255, 255, 255);
         g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         g.setColor(4801660);
         int splashLineHeight = GameCanvas.font.getHeight();
         // Subtraction binds tighter than >>, so each coordinate is half the free space and the
         // image is centred.
         g.drawImage(this.splashImage, GameCanvas.screenWidth - this.splashImage.getWidth() >> 1, GameCanvas.screenHeight - this.splashImage.getHeight() >> 1, 0);
         g.drawString("\u662f", 0, GameCanvas.screenHeight - splashLineHeight, 0);
         String noLabel = "\u5426";
         g.drawString(noLabel, GameCanvas.screenWidth - GameCanvas.font.stringWidth(noLabel), this.host.getHeight() - splashLineHeight, 0);
         String defaultLabel = "\u9ed8\u8ba4\u5426";
         g.drawString(defaultLabel, GameCanvas.screenWidth - GameCanvas.font.stringWidth(defaultLabel) >> 1, GameCanvas.screenHeight - splashLineHeight, 0);
         return;
      case 7:
         GameScreen.paintTransition(g);
         return;
      case 8:
         GameScreen.paintTransition(g);
         return;
      case 15:
         new GameScreen(this.host).paintLoading(g);
         return;
      case 21:
         int menuColor = g.getColor();
         // The background colour is given as one packed RGB value. The caller's colour is restored
         // after the menu images are drawn.
         g.setColor(260);
         int width = GameCanvas.screenWidth;
         int height = GameCanvas.screenHeight;
         g.fillRect(0, 0, width, height);
         g.drawImage(this.menuImages[0], 0, 0, 0);
         // the first two options are stored swapped in the strip image
         int stripIndex = this.selection;
         if(this.selection == 0) {
            stripIndex = 1;
         } else if(this.selection == 1) {
            stripIndex = 0;
         }

         // The option label sits 44 px above the bottom edge. Each strip frame is one seventh of
         // the image's height, and frame 6 is centred on a 92 px width instead of 75 px.
         int barY = height - 44;
         if(stripIndex == 6) {
            GameUtil.drawImageRegion(g, this.menuImages[1], 0, this.menuImages[1].getHeight() / 7 * stripIndex, this.menuImages[1].getWidth(), this.menuImages[1].getHeight() / 7, 0, width - 92 >> 1, barY, 0);
         } else {
            GameUtil.drawImageRegion(g, this.menuImages[1], 0, this.menuImages[1].getHeight() / 7 * stripIndex, this.menuImages[1].getWidth(), this.menuImages[1].getHeight() / 7, 0, width - 75 >> 1, barY, 0);
         }

         g.drawImage(this.menuImages[2], width / 2 - 60, barY + 2, 0);
         // Draws the 13 x 16 corner of the arrow image again with transform 2, mirroring it on the
         // right side of the label.
         GameUtil.drawImageRegion(g, this.menuImages[2], 0, 0, 13, 16, 2, width / 2 + 48, barY + 2, 0);
         g.setColor(menuColor);

         // Each petal falls 2 to 4 px and drifts 1 to 4 px left per painted frame. When one leaves
         // past x = -10, or its travel exceeds 1320, it restarts at a random x below 480 and up to
         // 320 px above the top.
         for(byte i = 0; i < this.petals.size(); ++i) {
            Snowflake flake = (Snowflake)this.petals.elementAt(i);
            flake.y += GameUtil.nextRandom(GameScreen.random, 3) + 2;
            flake.x -= GameUtil.nextRandom(GameScreen.random, 4) + 1;
            if(flake.x < -10 || flake.travel > 1320) {
               flake.x = GameUtil.nextRandom(GameScreen.random, 480);
               flake.y = -GameUtil.nextRandom(GameScreen.random, 320);
            }

            int px = flake.x;
            int py = flake.y;
            // The petal kind picks a sub-image of the petal sheet. A clip of that sub-image's size
            // is set at the petal position, and the sheet is drawn shifted left by the sub-image's
            // offset. For example, kind 2 shows the 13 x 10 region starting 28 px into the sheet.
            switch(flake.kind) {
            case 0:
               g.setClip(px, py, 11, 14);
               g.drawImage(this.petalImage, px, py, 0);
               break;
            case 1:
               g.setClip(px, py, 15, 9);
               g.drawImage(this.petalImage, px - 12, py, 0);
               break;
            case 2:
               g.setClip(px, py, 13, 10);
               g.drawImage(this.petalImage, px - 28, py, 0);
               break;
            case 3:
               g.setClip(px, py, 9, 7);
               g.drawImage(this.petalImage, px - 42, py, 0);
               break;
            case 4:
               g.setClip(px, py, 15, 12);
               g.drawImage(this.petalImage, px - 52, py, 0);
               break;
            case 5:
               g.setClip(px, py, 11, 16);
               g.drawImage(this.petalImage, px - 68, py, 0);
               break;
            default:
               g.setClip(px, py, 12, 13);
               g.drawImage(this.petalImage, px - 80, py, 0);
               break;
            }

            // The clip is reset after every petal so the next one, and later drawing, is not cut
            // to the previous petal's box.
            g.setClip(0, 0, this.host.getWidth(), this.host.getHeight());
         }

         return;
      case 78:
      case 79:
         paintHelp(g);
         return;
      case 80:
         paintSettings(g);
         return;
      case 81:
      case 82:
         int creditsColor = g.getColor();
         g.setColor(0, 0, 0);
         g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         int creditsLineHeight = GameCanvas.font.getHeight();
         int textWidth = GameCanvas.screenWidth - 10;
         // Number of 10 px columns that cover the width, rounded up. A width of 176 gives 18.
         int columns = GameCanvas.screenWidth / 10;
         if(GameCanvas.screenWidth % 10 != 0) {
            ++columns;
         }

         // During the wipe, each column gets a black bar as wide as the countdown, which narrows
         // each frame. The text only starts once the countdown passes below 0.
         if(this.countdown >= 0) {
            for(int i = 0; i < columns; ++i) {
               g.fillRect(i * 10, 0, this.countdown, 5);
            }

            --this.countdown;
            break;
         }

         int clipHeight = GameCanvas.screenHeight - 5;
         int textX = GameCanvas.screenWidth - textWidth >> 1;
         if(this.textScroll > -900) {
            g.setClip(0, 5, GameCanvas.screenWidth, clipHeight);
            g.setColor(255, 255, 255);

            for(int i = 0; i < wrappedLines.length; ++i) {
               // Only lines that would land inside the clip, or within one line of it, are drawn.
               if(this.textScroll + i * creditsLineHeight > 5 - creditsLineHeight && this.textScroll + i * creditsLineHeight < GameCanvas.screenHeight + creditsLineHeight) {
                  g.drawString(wrappedLines[scrollIndex + i], textX, this.textScroll + i * creditsLineHeight, 0);
               }
            }

            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         }

         this.textScroll -= 2;
         // The screen ends once the last line has scrolled above the 5 px top band. It then clears
         // the text and asks the host for action 1 with state 21, the main menu.
         if(this.textScroll < 5 - wrappedLines.length * creditsLineHeight) {
            wrappedLines = null;
            this.host.pendingAction = 1;
            this.host.pendingState = 21;
         }

         GameScreen.drawOverlay(g, true);
         g.setColor(creditsColor);
         return;
      case 83:
         return;
      case 93:
         int adColor = g.getColor();
         g.setColor(0, 0, 0);
         g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         g.setColor(255, 255, 255);
         int adLineHeight = GameCanvas.font.getHeight();
         // The title image sits one line height above the first body line and scrolls with it.
         g.drawImage(this.titleImage, (GameCanvas.screenWidth >> 1) - (this.titleImage.getWidth() >> 1), this.scrollY - adLineHeight - this.titleImage.getHeight(), 0);

         for(int i = 0; i < this.lines.length; ++i) {
            g.drawString(this.lines[i], 5, this.scrollY + i * adLineHeight, 0);
         }

         // Black bands over the top 60 px and the bottom line hide the text scrolling beneath
         // them, and the two soft-key labels are drawn on the bottom band.
         g.setColor(0, 0, 0);
         g.fillRect(0, 0, GameCanvas.screenWidth, 60);
         g.fillRect(0, GameCanvas.screenHeight - adLineHeight, GameCanvas.screenWidth, adLineHeight);
         g.setColor(255, 255, 255);
         g.drawString("\u53bb\u770b\u770b", 0, GameCanvas.screenHeight - adLineHeight, 0);
         g.drawString("\u9000\u51fa", GameCanvas.screenWidth - GameCanvas.font.stringWidth("\u9000\u51fa"), GameCanvas.screenHeight - adLineHeight, 0);
         g.setColor(adColor);
         return;
      case 122:
         paintSaveSlots(g);
         return;
      case 141:
         g.setColor(0);
         g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         g.setColor(16777215);
         int exitCenterX = GameCanvas.screenWidth >> 1;
         // The prompt is centred on its width without the final question mark, and its bottom edge
         // sits at the screen's middle.
         g.drawString("\u786e\u8ba4\u9000\u51fa\uff1f", exitCenterX - (GameCanvas.font.stringWidth("\u786e\u8ba4\u9000\u51fa") >> 1), GameCanvas.screenHeight >> 1, Graphics.BOTTOM | Graphics.LEFT);
         g.drawString("\u786e\u5b9a", 0, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
         g.drawString("返回", GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
         return;
      case 142:
         g.setColor(0);
         g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         g.setColor(16777215);
         int centerX = GameCanvas.screenWidth >> 1;
         g.drawString("\u662f\u5426\u8fde\u63a5\u5230QQ\u6e38\u620f\u4e2d\u5fc3\uff1f", centerX - (GameCanvas.font.stringWidth("\u662f\u5426\u8fde\u63a5\u5230QQ\u6e38\u620f\u4e2d\u5fc3") >> 1), GameCanvas.screenHeight >> 1, Graphics.BOTTOM | Graphics.LEFT);
         g.drawString("\u786e\u5b9a", 0, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
         g.drawString("返回", GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
         break;
      default:
         break;
      }
   }

   /**
    * Drops the menu images and help text and clears the singleton, so the next getInstance builds
    * a fresh menu.
    */
   public final void release() {
      System.gc();
      this.menuImages = null;
      wrappedLines = null;
      instance = null;
      System.gc();
   }

   /**
    * Remembers where to return, puts the cursor on the music row and starts the panel's grow
    * animation at phase 1.
    */
   static void openSettings(int returnState) {
      GameScreen.settingsReturnState = returnState;
      settingsCursor = 0;
      GameScreen.state = 80;
      GameScreen.phase = 1;
   }

   static void showHelp(GameCanvas host) {
      savedMode = GameScreen.state;
      String text;
      // Taking a substring from 0 to the length yields the whole help text.
      GameScreen.pageText = (text = host.readText("help")).substring(0, text.length());
      GameScreen.state = 78;
      wrappedLines = null;
      GameScreen.phase = 1;
   }

   /**
    * Any confirm or back key closes the page and returns to savedMode. The up and down keys move
    * one line, wrapping at both ends. They do nothing until the first paint has wrapped the text.
    */
   static void handleHelpKey(int key) {
      switch(key) {
      case -7:
      case -6:
      case -5:
      case 53:
         GameScreen.pageText = null;
         wrappedLines = null;
         GameScreen.state = savedMode;
         return;
      default:
         return;
      case -1:
      case 50:
         if(wrappedLines != null) {
            --scrollIndex;
            if(scrollIndex < 0) {
               scrollIndex = wrappedLines.length - 1;
               return;
            }
         }
         break;
      case -2:
      case 56:
         if(wrappedLines == null) {
            return;
         }

         ++scrollIndex;
         if(scrollIndex > wrappedLines.length - 1) {
            scrollIndex = 0;
         }
      }

   }

   final void startScrollCredits() {
      GameScreen.state = 82;
      wrappedLines = null;
      this.textScroll = 0;
      this.countdown = 10;
   }

   final void startScrollIntro() {
      GameScreen.state = 81;
      wrappedLines = null;
      this.textScroll = 0;
      this.countdown = 10;
   }

   static void paintHelp(Graphics g) {
      int width = GameCanvas.screenWidth;
      int height = GameCanvas.screenHeight;
      int left = width - 176 >> 1;
      int top = height - 208 >> 1;
      int lineHeight = GameCanvas.font.getHeight();
      GameScreen.drawFrame(g, left, top, false);
      GameScreen.drawBox(g, left + 18, top + 35, 140, 153);
      if(GameScreen.state == 78) {
         GameUtil.drawImageRegion(g, GameScreen.titleImages[6], 0, 10, 43, 10, 0, (width - 66) / 2, top + 15, 0);
      }

      if(wrappedLines == null) {
         String message = GameScreen.pageText;
         String body = message.substring(1, message.length());
         wrappedLines = GameUtil.wrapText(body, 136, GameCanvas.font.stringWidth("一"));
         scrollIndex = 0;
      }

      // Arrow icons appear only when lines exist above or below the current position, and they bob
      // by 1 px every 6 frames.
      if(scrollIndex > 0) {
         GameUtil.drawImageRegion(g, GameScreen.icons[11], 0, 0, 6, 10, 5, left + 81, top + 32 - 7 + frame / 6 % 2, 0);
      }

      if(scrollIndex < wrappedLines.length - 1) {
         GameUtil.drawImageRegion(g, GameScreen.icons[11], 0, 0, 6, 10, 6, left + 81, top + 208 - 20 - frame / 6 % 2, 0);
      }

      // The text area holds as many whole lines as fit in 157 px, and the spare height is split
      // above and below. With 16 px lines that is 9 lines and 61 px of padding, or 30 px on top.
      int visibleLines = 157 / lineHeight;
      int padding = 205 - visibleLines * lineHeight;
      g.setColor(0);

      for(int i = 0; i < visibleLines; ++i) {
         if(scrollIndex + i < wrappedLines.length) {
            GameUtil.drawMarkupText(g, wrappedLines[scrollIndex + i], left + 20, top + 10 + i * lineHeight + padding / 2, 0, GameCanvas.font);
         }
      }

      GameScreen.drawOverlay(g, true);
   }

   /**
    * Back and confirm both leave the panel. Left and right change the volume only on the music
    * row. Up and down switch rows and wrap.
    */
   static void handleSettingsKey(int key) {
      switch(key) {
      case -7:
      case -6:
      case -5:
      case 53:
         GameScreen.state = GameScreen.settingsReturnState;
         break;
      case -4:
      case 54:
         if(settingsCursor == 0) {
            // Volume rises in steps of 20 and is clamped at maxVolume: 80 goes to 100, and 100
            // stays at 100.
            if((GameScreen.musicVolume += 20) >= maxVolume) {
               GameScreen.musicVolume = (byte)maxVolume;
            }

            if(GameScreen.musicVolume > 0) {
               GameScreen.sound.setLoop(-1);
               GameScreen.sound.setVolume(GameScreen.musicVolume);
               SoundPlayer.play();
               return;
            }

            GameScreen.sound.stop();
            return;
         }
         break;
      case -3:
      case 52:
         if(settingsCursor == 0) {
            // Volume falls in steps of 20 and is clamped at 0, and reaching 0 stops the music. A
            // value of 20 goes to 0 and stops it.
            if((GameScreen.musicVolume -= 20) < 0) {
               GameScreen.musicVolume = 0;
            }

            if(GameScreen.musicVolume > 0) {
               GameScreen.sound.setLoop(-1);
               GameScreen.sound.setVolume(GameScreen.musicVolume);
               SoundPlayer.play();
               return;
            }

            GameScreen.sound.stop();
            return;
         }
         break;
      case -2:
      case 56:
         ++settingsCursor;
         if(settingsCursor > 1) {
            settingsCursor = 0;
            return;
         }
         break;
      case -1:
      case 50:
         --settingsCursor;
         if(settingsCursor < 0) {
            settingsCursor = 1;
            return;
         }
         break;
      default:
         break;
      }

   }

   static void paintSettings(Graphics g) {
      int color = g.getColor();
      int lineHeight;
      int panelHeight = ((lineHeight = GameCanvas.font.getHeight()) << 1) + 30;
      int left = GameCanvas.screenWidth - 140 >> 1;
      int top = GameCanvas.screenHeight - panelHeight >> 1;
      // the panel grows over five frames before its contents appear
      GameScreen.drawPanel(g, left + (140 - 140 * GameScreen.phase / 5) / 2, top + (panelHeight - panelHeight * GameScreen.phase / 5) / 2, 140 * GameScreen.phase / 5, panelHeight * GameScreen.phase / 5);
      if(GameScreen.phase < 5) {
         ++GameScreen.phase;
      }

      if(GameScreen.phase >= 5) {
         int x = left + 20;
         String musicLabel = "音乐";
         g.setColor(16729444);
         g.drawString(musicLabel, x, top + 13, 0);
         x += 50;
         if(settingsCursor == 0) {
            GameUtil.drawImageRegion(g, GameScreen.icons[11], 0, 0, 6, 10, 0, x + GameScreen.animTick / 5 % 2, top + 13 + (20 - GameScreen.icons[11].getHeight() >> 1), 0);
         }

         x += 10;
         byte volume = GameScreen.musicVolume;
         int barTop = top + 14;
         int barLeft = x;
         // Five bars rise as a staircase. Bar n is 4 px wide and 4n px tall, sits 6n px from the
         // left and shares one baseline. The first volume / 20 bars are filled, so volume 60 fills
         // three.
         int filledBars = volume / 20;
         int previousColor = g.getColor();

         for(byte bar = 1; bar < 6; ++bar) {
            if(bar <= filledBars) {
               g.setColor(16729444);
               g.fillRect(barLeft + (bar * 3 << 1), barTop + (5 - bar << 2), 4, bar << 2);
            } else {
               g.setColor(16729444);
               g.drawRect(barLeft + (bar * 3 << 1), barTop + (5 - bar << 2), 4, bar << 2);
            }
         }

         g.setColor(previousColor);
         x += 42;
         if(settingsCursor == 0) {
            GameUtil.drawImageRegion(g, GameScreen.icons[11], 0, 0, 6, 10, 2, x - GameScreen.animTick / 5 % 2, top + 13 + (20 - GameScreen.icons[11].getHeight() >> 1), 0);
         }

         String backLabel = "返回";
         g.setColor(16729444);
         g.drawString(backLabel, left + 20, top + 13 + lineHeight, 0);
         // The cursor cell marks the music row or the back row, one line height apart.
         g.drawImage(GameScreen.cellImage, left, top + 14 + settingsCursor * lineHeight, 0);
      }

      GameScreen.drawOverlay(g, true);
      g.setColor(color);
   }

   /**
    * Draws the three save slots in 46 px steps. The selected slot gets a double outline, and its
    * name scrolls upward inside a clip box.
    */
   static void paintSaveSlots(Graphics g) {
      GameScreen.paintBackground(g);
      int width = GameCanvas.screenWidth;
      int height = GameCanvas.screenHeight;
      int lineHeight = GameCanvas.font.getHeight();
      int left = width - 176 >> 1;
      int top = height - 208 >> 1;
      GameScreen.drawFrame(g, left, top, false);
      g.drawImage(GameScreen.icons[4], (width - 90) / 2, top + 15, 0);
      g.drawImage(GameScreen.titleImages[12], (width - 30) / 2, top + 17, 0);

      for(byte slot = 0; slot < 3; ++slot) {
         GameScreen.drawBox(g, left + 22, top + 44 + slot * 46, 132, 41);
         if(slot == GameScreen.saveSlot) {
            g.setColor(6291446);
            g.drawRect(left + 21, top + 43 + slot * 46, 134, 43);
            g.drawRect(left + 20, top + 42 + slot * 46, 136, 45);
         }

         g.setColor(8279354);
         if(GameScreen.saveNames[slot] != null && !GameScreen.saveNames[slot].equals("")) {
            String saveName = GameScreen.saveNames[slot];
            String[] nameLines = GameUtil.wrapText(saveName, width - 50, GameCanvas.font.stringWidth("一"));
            g.setClip(left + 23, top + 45 + slot * 46, 130, 39);
            g.setColor(5401979);

            // the selected slot scrolls its text upwards
            for(byte line = 0; line < nameLines.length; ++line) {
               GameUtil.drawMarkupTextAt(g, nameLines[line], left + 25, top + 49 + slot * 46 + line * lineHeight - (slot == GameScreen.saveSlot ? frame : 0), 0, GameCanvas.font);
            }

            if(slot == GameScreen.saveSlot) {
               // The selected slot's name moves up one pixel per paint. Once it has fully scrolled
               // out, frame becomes -41, the box height, so the text re-enters from below.
               ++frame;
            }

            if(frame > nameLines.length * lineHeight) {
               frame = -41;
            }

            g.setClip(0, 0, width, height);
         } else {
            g.setColor(5401979);
            // Empty slots show a placeholder, and slot 2 has its own label.
            if(slot == 2) {
               g.drawString("自动存档", (width - GameCanvas.font.stringWidth("自动存档")) / 2, top + 44 + slot * 46 + (41 - lineHeight >> 1), 0);
            } else {
               g.drawString("空", (width - GameCanvas.font.stringWidth("空")) / 2, top + 44 + slot * 46 + (41 - lineHeight >> 1), 0);
            }
         }
      }

   }
}

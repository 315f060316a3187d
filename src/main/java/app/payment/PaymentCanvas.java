/*
 * Runs a full-screen payment screen on two threads: showPayment builds the canvas, whose
 * constructor starts run() on a new thread, then blocks the caller, advancing animTick and
 * repainting every 50 ms until running goes false. run() turns the single pendingKey left by
 * keyPressed or pointerPressed into moves between numbered states and hands timed work to
 * UiHelper, while paint draws whatever the current state shows. Screen state lives in static
 * fields shared with UiHelper and AdFetchTask. init separately reads license data and a four-entry
 * price table from LicenseCore, and showPayment returns paymentOk as it stands when the loops
 * stop.
 */
package app.payment;

import java.util.Calendar;
import java.util.Date;

import app.payment.billing.license.LicenseCore;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class PaymentCanvas extends Canvas implements Runnable {
   private static Display display;
   private Thread gameThread;
   public static boolean running = true;
   public static int screenWidth;
   public static int screenHeight;
   /**
    * Screen state read by paint and run: -1 and 8 are loading, 0 is the info page, 1 to 4 are
    * payment method screens, and 5, 6 and 9 are ad page screens.
    */
   public static int state = -1;
   /**
    * Frame length for run(); 40 ms gives about 25 frames a second.
    */
   private static int frameMillis = 40;
   /**
    * Action the UI thread leaves for run(): 100 up, 101 down, 102 left, 103 right, 104 select, 105
    * left soft key, 106 right soft key; -99 means none and is restored every frame.
    */
   private int pendingKey = -99;
   public static Font smallFont;
   public static Font boldFont;
   public static int colorPrimary = 2661079;
   public static int colorMuted;
   public static int colorBorder = 6734061;
   public static int colorText = 0;
   public static int colorLight = 16777215;
   public static int scrollStep;
   public static int pageCount;
   public static boolean paymentOk = false;
   /**
    * Advanced by showPayment's loop every 50 ms and wrapped from 1000 to 0; the sending bar uses
    * it modulo 6.
    */
   public static int animTick = 0;
   public static String paymentCode;
   public static String[] labels = new String[]{"支付信息", "支付方式", "短信支付", "确定", "返回", "确定"};
   public static String[] messages = new String[]{"发送中", "发送错误,是否重试？&&按“确定”键继续。", "感谢您对游戏的支持,请注意及时存档。&&按“确定”键返回游戏。"};
   public static String statusText = "初始化中";
   public static String productName;
   public static int payMode;
   public static String[] adLines;
   public static String[] entries;
   public static String[] pageLines;
   public static String keyPrefix = "";
   public static int smsLimit;
   public static int smsSent = 0;
   public static int layoutMode = 2;
   public static int scrollMax;
   public static int maxScroll;
   public static int scrollPos;
   /**
    * Set to 2 by AdFetchTask when the ad fetch throws IOException; state 6 checks for that value.
    */
   public static int errorState = 0;
   /**
    * 1 maps raw key codes in keyPressed; any other value maps through getGameAction. showPayment
    * sets it to 0.
    */
   public static byte keyMode;
   /**
    * adFetchStarted makes AdFetchTask return at once; adFetchPending asks it to fetch, and it
    * clears that flag when done.
    */
   public static boolean adFetchStarted = false;
   public static boolean adFetchPending = false;
   public static boolean adShown = false;
   public static boolean firstRun = true;
   public static String deviceId = "";
   public static String channelId = "";
   public static String imei;
   public static String sessionId = "";
   public static String orderId = "";
   public static boolean paymentDone = false;
   public static String adBody = "";
   public static boolean debugMode;
   public static long startTime;
   public static long lastTime;
   public static boolean busy = false;
   public static int licenseStatus;
   static String primaryCode;
   static String secondaryCode;
   static String imsiCode;
   static String operatorCode;
   static String serialNo;
   static String versionCode;
   static String[][] priceTable;
   public static String platformCode = "72";
   public static String productCode = "171";
   public static String deviceModel = "N73";
   public static int trialMode;
   public static String adUrl;
   public static PaymentCanvas instance = null;

   /**
    * The canvas is made current and full screen before its size is read, and fonts and sizes are
    * set before the thread starts, because run() begins painting at once.
    */
   private PaymentCanvas(MIDlet midlet) {
      smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
      running = true;
      display = Display.getDisplay(midlet);
      display.setCurrent(this);
      this.setFullScreenMode(true);
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      UiHelper.resetScreen();
      this.gameThread = new Thread(this);
      this.gameThread.start();
   }

   /**
    * Re-reads the canvas size each frame and clears the whole screen before drawing by state; a
    * state with no case, such as 7, shows only the cleared background.
    */
   protected final void paint(Graphics graphics) {
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      switch(state) {
      case -1:
      case 8:
         UiHelper.drawLoading(graphics);
         break;
      case 0:
         // The info page is a list of equal rows scrolled by whole rows: rowY starts at -scrollPos
         // * rowHeight and a row is drawn only when it lies fully on screen. With a 14 px bold
         // font rowHeight is 24, so scrollPos 2 puts the title at -48 and hides it.
         int rowHeight = boldFont.getHeight() + 10;
         int rowWidth = screenWidth - 2;
         int rowY;
         if ((rowY = -scrollPos * rowHeight) >= 0 && rowY <= screenHeight - rowHeight) {
            graphics.setColor(colorPrimary);
            graphics.fillRect(1, rowY, rowWidth, rowHeight);
            graphics.setColor(colorLight);
            graphics.setFont(boldFont);
            graphics.drawString(labels[0], 5, rowY + 5, 0);
         }

         rowY += rowHeight;
         graphics.setColor(colorText);
         graphics.setFont(smallFont);
         if (adLines != null) {
            for(byte line = 0; line < adLines.length; ++line) {
               if (rowY >= 0 && rowY <= screenHeight - rowHeight) {
                  graphics.drawString(adLines[line], 10, rowY + 5, 0);
               }

               rowY += rowHeight;
            }
         }

         if (rowY >= 0 && rowY <= screenHeight - rowHeight) {
            graphics.setColor(colorPrimary);
            graphics.fillRect(0, rowY, rowWidth, rowHeight);
            graphics.setColor(colorLight);
            graphics.setFont(boldFont);
            graphics.drawString(labels[1], 5, rowY + 5, 0);
         }

         graphics.setColor(colorText);
         rowY += rowHeight;
         // The SMS label sits one row below the second heading, leaving an empty row between them.
         int smsRowY = rowY + rowHeight;
         graphics.setFont(boldFont);
         if (smsRowY >= 0 && smsRowY <= screenHeight - rowHeight) {
            // Subtraction binds tighter than >>, so x is half the width left over, which centres
            // the label.
            graphics.drawString(labels[2], screenWidth - smallFont.stringWidth(labels[2]) >> 1, smsRowY + 5, 0);
         }

         UiHelper.drawSoftKeys(graphics, 0);
         UiHelper.drawScrollBar(graphics, scrollPos, maxScroll);
         break;
      case 1:
         UiHelper.drawPayMethod(graphics);
         break;
      case 2:
         UiHelper.drawPayMethod(graphics);
         // A centred box two text lines high plus 20 px padding, with a colorPrimary shadow offset
         // by 3 px.
         int boxWidth = boldFont.stringWidth(messages[0]) + 20;
         int boxHeight = (boldFont.getHeight() << 1) + 20;
         int boxX = screenWidth - boxWidth >> 1;
         int boxY = screenHeight - boxHeight >> 1;
         graphics.setColor(colorPrimary);
         graphics.fillRect(boxX + 3, boxY + 3, boxWidth, boxHeight);
         graphics.setColor(16777215);
         graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
         graphics.setColor(colorBorder);
         graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
         graphics.setFont(boldFont);
         graphics.setColor(colorText);
         graphics.drawString(messages[0], boxX + 10, boxY + 10, 0);
         graphics.setColor(colorPrimary);
         // Clipping to a 5 px strip under the text keeps the shifted stripes from spilling outside
         // the box.
         graphics.setClip(boxX, boxY + 15 + boldFont.getHeight(), boxWidth, 5);

         // moving striped progress bar under the "sending" text
         for(int cell = 0; cell <= boxWidth / 3 + 1; ++cell) {
            if (cell % 2 == 0) {
               graphics.fillRect(boxX + cell * 3 + animTick % 6, boxY + 15 + boldFont.getHeight(), 3, 5);
            }
         }

         // Restores the full clip so later drawing is not cut to the strip.
         graphics.setClip(0, 0, screenWidth, screenHeight);
         break;
      case 3:
         UiHelper.drawPayMethod(graphics);
         UiHelper.drawDialog(graphics);
         break;
      case 4:
         UiHelper.drawPayMethod(graphics);
         UiHelper.drawDialog(graphics);
         break;
      case 5:
         UiHelper.drawAdPage(graphics);
         // While waiting, the ad page gets a bottom bar in colorBorder holding a centred waiting
         // text, then the loading indicator.
         int barHeight = smallFont.getHeight() + 10;
         graphics.setColor(colorBorder);
         graphics.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
         graphics.setColor(colorLight);
         graphics.setFont(boldFont);
         graphics.drawString("请稍候", screenWidth - smallFont.stringWidth("请稍候") >> 1, screenHeight - barHeight + 5, 0);
         UiHelper.drawLoading(graphics);
         break;
      case 6:
         UiHelper.drawAdPage(graphics);
         UiHelper.drawDialog(graphics);
         break;
      case 9:
         UiHelper.drawAdPage(graphics);
      }

   }

   /**
    * Loop on the thread started by the constructor: paint, apply the pending action for the
    * current state, clear it, run timed per-state work, then sleep out the rest of the 40 ms
    * frame. Clearing running ends both this loop and the one in showPayment.
    */
   public final void run() {
      while (running) {
         long start = System.currentTimeMillis();
         this.repaint();
         this.serviceRepaints();
         switch(state) {
         // Info page: up and down scroll within 0..maxScroll, select or the left soft key goes on
         // through UiHelper.proceed, and the right soft key ends with paymentOk false.
         case 0:
            switch(this.pendingKey) {
            case 100:
               if (scrollPos > 0) {
                  --scrollPos;
               }
               break;
            case 101:
               if (scrollPos < maxScroll) {
                  ++scrollPos;
               }
               break;
            case 104:
            case 105:
               UiHelper.proceed();
               break;
            case 106:
               running = false;
               paymentOk = false;
            }
            break;
         case 1:
            switch(this.pendingKey) {
            case 100:
               if (scrollPos > 0) {
                  --scrollPos;
               }
               break;
            case 101:
               if (scrollPos < maxScroll) {
                  ++scrollPos;
               }
               break;
            case 105:
               // The left soft key starts sending; state 2 is then driven by
               // UiHelper.updateSending.
               state = 2;
               break;
            case 106:
               UiHelper.resetScreen();
            }
            break;
         case 3:
            switch(this.pendingKey) {
            case 104:
            case 105:
            case 106:
               // Any confirming key in state 3 ends the screen reporting success; the case falls
               // into default, which only breaks.
               paymentOk = true;
               running = false;
            default:
               break;
            }
            break;
         case 4:
            switch(this.pendingKey) {
            case 104:
            case 105:
            case 106:
               // In state 4 any of these keys goes through UiHelper.proceed again.
               UiHelper.proceed();
            default:
               break;
            }
            break;
         case 6:
            switch(this.pendingKey) {
            case 104:
            case 105:
            case 106:
               // If the ad fetch failed (errorState 2), the ad is marked shown and the loop goes
               // to state 8; otherwise the screen closes with paymentOk false.
               pageLines = null;
               if (errorState == 2) {
                  adShown = true;
                  state = 8;
               } else {
                  paymentOk = false;
                  running = false;
               }
            default:
               break;
            }
            break;
         case 9:
            switch(this.pendingKey) {
            case 100:
               if (scrollPos > 0) {
                  --scrollPos;
               }
               break;
            case 101:
               if (scrollPos < maxScroll) {
                  ++scrollPos;
               }
               break;
            case 104:
            case 105:
               UiHelper.closeAd();
               break;
            case 106:
               running = false;
               paymentOk = false;
            default:
               break;
            }
            break;
         default:
            break;
         }

         // Cleared so each action is applied in one frame only.
         this.pendingKey = -99;
         switch(state) {
         case 2:
            UiHelper.updateSending();
            break;
         case 5:
            UiHelper.updateWaiting();
            break;
         case 8:
            // The date check runs only while firstRun is true; showPayment sets it false, so on
            // that path state 8 goes straight to closeAd.
            if (firstRun) {
               Calendar calendar = Calendar.getInstance();
               calendar.setTime(new Date());
               int year = calendar.get(1);
               // Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH; MONTH counts from 0,
               // hence the + 1.
               int month = calendar.get(2) + 1;
               int day = calendar.get(5);
               String saved;
               // A missing or empty record, or one ending in "null", falls back to the date held
               // in /ad.
               if ((saved = UiHelper.readRecord(keyPrefix + "DATE")) != null && !saved.equals("") && !saved.endsWith("null")) {
                  // stored date: three numbers separated by '#'
                  int first = saved.indexOf("#", 0);
                  int savedYear = Integer.parseInt(saved.substring(0, first));
                  int second = saved.indexOf("#", first + 1);
                  // When isDatePassed returns true for today against the stored date, adShown is
                  // set.
                  if (UiHelper.isDatePassed(year, month, day, savedYear, Integer.parseInt(saved.substring(first + 1, second)), Integer.parseInt(saved.substring(second + 1, saved.length())))) {
                     adShown = true;
                  }
               } else {
                  // the line after the first one in /ad holds a date: three numbers separated by '-'
                  String ad = UiHelper.readResource("/ad");
                  // lineStart is the CRLF that ends line one, so the year starts two characters
                  // later, and the day runs from the second dash to the next CRLF or to the end.
                  int lineStart = ad.indexOf("\r\n", 0);
                  int dash = ad.indexOf("-", lineStart);
                  int adYear = Integer.parseInt(ad.substring(lineStart + 2, dash));
                  int dash2 = ad.indexOf("-", dash + 1);
                  int adMonth = Integer.parseInt(ad.substring(dash + 1, dash2));
                  int lineEnd;
                  if (ad.indexOf("\r\n", dash2) == -1) {
                     lineEnd = ad.length();
                  } else {
                     lineEnd = ad.indexOf("\r\n", dash2);
                  }

                  if (UiHelper.isDatePassed(year, month, day, adYear, adMonth, Integer.parseInt(ad.substring(dash2 + 1, lineEnd)))) {
                     adShown = true;
                  }
               }

               // The ad text is the third line of /ad: from skips past the first CRLF, textStart
               // finds the CRLF ending line two, and the text runs to the next CRLF or to the end.
               if (adShown) {
                  String ad = UiHelper.readResource("/ad");
                  int from = ad.indexOf("\r\n", 0) + 1;
                  int textStart = ad.indexOf("\r\n", from);
                  int textEnd;
                  if (ad.indexOf("\r\n", textStart + 1) == -1) {
                     textEnd = ad.length();
                  } else {
                     textEnd = ad.indexOf("\r\n", textStart + 1);
                  }

                  // Wrapped to the screen width less 20 px, matching the 10 px left inset used
                  // when paint draws adLines.
                  adLines = UiHelper.wrapText(ad.substring(textStart + 2, textEnd), screenWidth - 20);
                  int rowHeight = boldFont.getHeight() + 10;
                  // Guards the divisions below against a zero row height.
                  if (rowHeight <= 0) {
                     rowHeight = 14;
                  }

                  // maxScroll first holds how many rows fit below one row, then the scroll range
                  // for 5 fixed rows plus the ad lines. For screenHeight 208 and rowHeight 24, 184
                  // / 24 = 7 rows fit; with 4 ad lines there are 9 rows, so maxScroll = 9 - 7 - 1
                  // = 1.
                  maxScroll = (screenHeight - rowHeight) / rowHeight;
                  int rows = 5 + adLines.length;
                  if (maxScroll < rows) {
                     maxScroll = rows - maxScroll - 1;
                  } else {
                     maxScroll = 0;
                  }

                  scrollPos = 0;
                  // Breaking here skips the closeAd call below while the ad page is shown.
                  state = 9;
                  break;
               }
            }

            UiHelper.closeAd();
            break;
         default:
            break;
         }

         long elapsed;
         // Sleeps only for the rest of the frame: 15 ms of work is followed by 25 ms of sleep, and
         // a frame over 40 ms does not sleep.
         if ((elapsed = System.currentTimeMillis() - start) < frameMillis) {
            try {
               Thread.sleep(frameMillis - elapsed);
            } catch (InterruptedException e) {
            }
         }
      }

   }

   /**
    * Turns a key into one pendingKey action. keyMode 1 maps raw codes, otherwise game actions are
    * used; if neither matches, the soft-key codes below are checked. In game-action mode an
    * unmatched key leaves its game action value, which no state handles unless a soft-key code
    * overwrites it.
    */
   protected final void keyPressed(int keyCode) {
      if (keyMode == 1) {
         switch(keyCode) {
         case -4:
            this.pendingKey = 104;
            return;
         case -3:
            this.pendingKey = 102;
            return;
         case -2:
            this.pendingKey = 101;
            return;
         case -1:
            this.pendingKey = 100;
            return;
         case 5:
            this.pendingKey = 103;
            return;
         }
      } else {
         this.pendingKey = this.getGameAction(keyCode);
         switch(this.pendingKey) {
         case UP:
            this.pendingKey = 100;
            return;
         case LEFT:
            this.pendingKey = 102;
            return;
         case RIGHT:
            this.pendingKey = 103;
            return;
         case DOWN:
            this.pendingKey = 101;
            return;
         case FIRE:
            this.pendingKey = 104;
            return;
         }
      }

      // left and right soft keys on different handsets
      if (keyCode != -21 && keyCode != 21 && keyCode != -6) {
         if (keyCode == -22 || keyCode == 22 || keyCode == -7) {
            this.pendingKey = 106;
         }

      } else {
         this.pendingKey = 105;
      }
   }

   /**
    * Touch map: the bottom 30 px within 40 px of the left edge is the left soft key, and within 40
    * px of the right edge the right soft key; elsewhere the upper half scrolls up and the lower
    * half down. Points exactly on the middle line or an edge set nothing.
    */
   protected final void pointerPressed(int x, int y) {
      if (x > 0 && x < 40 && y < this.getHeight() && y > this.getHeight() - 30) {
         this.pendingKey = 105;
      } else if (x > this.getWidth() - 40 && x < this.getWidth() && y < this.getHeight() && y > this.getHeight() - 30) {
         this.pendingKey = 106;
      } else if (x > 0 && x < this.getWidth() && y < this.getHeight() / 2 && y > 0) {
         this.pendingKey = 100;
      } else {
         if (x > 0 && x < this.getWidth() && y > this.getHeight() / 2 && y < this.getHeight()) {
            this.pendingKey = 101;
         }

      }
   }

   /**
    * Releasing clears any action run() has not yet taken.
    */
   protected final void pointerReleased(int x, int y) {
      this.pendingKey = -99;
   }

   /**
    * Reads license data once through LicenseCore. Status 0 copies each non-empty code into static
    * fields and calls finish; any other status loads four price entries for platformCode 72 and
    * falls back to a built-in table when any entry is null. Any exception is swallowed, leaving
    * fields as far as they had been set.
    */
   public static void init(MIDlet midlet) {
      try {
         LicenseCore core = new LicenseCore(midlet);
         if ((licenseStatus = LicenseCore.getStatus()) == 0) {
            String[] codes;
            if ((codes = LicenseCore.getCodePair(2)) != null) {
               if (codes[1] != null && !codes[1].equals("")) {
                  secondaryCode = codes[1];
               }

               if (codes[0] != null && !codes[0].equals("")) {
                  primaryCode = codes[0];
               }
            }

            String[] extra;
            if ((extra = LicenseCore.getExtraPair()) != null) {
               if (extra[1] != null) {
                  extra[1].equals("");
               }

               if (extra[0] != null) {
                  extra[0].equals("");
               }
            }

            String value;
            if ((value = LicenseCore.getImsi()) != null && !value.equals("")) {
               imsiCode = value;
            }

            if ((value = LicenseCore.getOperator()) != null && !value.equals("")) {
               operatorCode = value;
            }

            if ((value = LicenseCore.getSerial()) != null && !value.equals("")) {
               serialNo = value;
            }

            if ((value = LicenseCore.getVersion()) != null && !value.equals("")) {
               versionCode = value;
            }

            LicenseCore.finish();
            return;
         }

         // Entries 1 to 4 for the platform go to rows 0 to 3, and all four must be non-null to be
         // kept.
         priceTable = new String[4][2];
         priceTable[0] = core.getPriceEntry(1, Integer.parseInt(platformCode));
         priceTable[1] = core.getPriceEntry(2, Integer.parseInt(platformCode));
         priceTable[2] = core.getPriceEntry(3, Integer.parseInt(platformCode));
         priceTable[3] = core.getPriceEntry(4, Integer.parseInt(platformCode));
         if (priceTable[0] != null && priceTable[1] != null && priceTable[2] != null && priceTable[3] != null) {
            return;
         }

         // fall back to built-in SMS instructions
         priceTable = new String[4][2];
         int row = 0;

         // Every cell first gets an empty string, then after row 3 both columns of all four rows
         // are written.
         while(true) {
            if (row >= 4) {
               priceTable[0][0] = "YX,<APP_ID>,1,fee6,<CHANNEL_ID>";
               priceTable[0][1] = "10600000000000";
               priceTable[1][0] = "YX,<APP_ID>,2,1dd0,<CHANNEL_ID>";
               priceTable[1][1] = "10600000000000";
               priceTable[2][0] = "YX,<APP_ID>,3,e7f2,<CHANNEL_ID>";
               priceTable[2][1] = "10600000000000";
               priceTable[3][0] = "YX,<APP_ID>,4,cd16,<CHANNEL_ID>";
               priceTable[3][1] = "10600000000000";
               break;
            }

            for(int col = 0; col < 2; ++col) {
               priceTable[row][col] = new String();
            }

            ++row;
         }
      } catch (Exception e) {
      }

   }

   /**
    * Shows the canvas and blocks the calling thread until run() clears running, then restores
    * previous and returns paymentOk; busy stays true the whole time.
    */
   public static boolean showPayment(MIDlet midlet, Displayable previous, String name, int price, int count, String prefix, String code) {
      busy = true;
      firstRun = false;
      paymentCode = code;
      keyMode = 0;
      productName = name;
      payMode = 2;
      // Layout 4 is used when the license status is non-zero and trialMode is 0, otherwise 2.
      if (licenseStatus != 0 && trialMode == 0) {
         layoutMode = 4;
      } else {
         layoutMode = 2;
      }

      // Creating the canvas makes it current and starts run().
      instance = new PaymentCanvas(midlet);
      keyPrefix = prefix;
      // saved SMS counters: sent#limit
      String smsRecord = UiHelper.readRecord(prefix + "SMS");
      if (smsRecord != null && !smsRecord.equals("")) {
         // For "3#10", smsSent is 3 and smsLimit is 10; with no record both start at 0.
         int separator = smsRecord.indexOf("#", 0);
         smsSent = Integer.parseInt(smsRecord.substring(0, separator));
         smsLimit = Integer.parseInt(smsRecord.substring(separator + 1, smsRecord.length()));
      } else {
         smsLimit = 0;
         smsSent = 0;
      }

      paymentOk = false;

      // Drives the animation from the caller's thread: every 50 ms animTick advances and the
      // canvas repaints, until run() sets running false.
      while(running) {
         try {
            Thread.sleep(50L);
         } catch (InterruptedException e) {
         }

         if (animTick < 1000) {
            ++animTick;
         } else {
            animTick = 0;
         }

         instance.repaint();
         instance.serviceRepaints();
      }

      // Drops the instance and returns the display to the screen the caller passed in.
      instance = null;
      display.setCurrent(previous);
      busy = false;
      return paymentOk;
   }
}

/*
 * Runs the SMS payment screen as a state machine kept in PaymentCanvas's static fields: state 0 is
 * the first page, 8 an ad page that is due, 5 waiting for the ad text, 9 the ad text, 1 the
 * payment page, 3 and 4 the send result, and 6 the fetch error. resetScreen builds the first page.
 * proceed and closeAd move on from it, and updateWaiting and updateSending advance the waiting and
 * sending states. The draw methods paint the current page. The ad date and the message count live
 * in record stores named from keyPrefix, each holding one "#"-joined text record.
 */
package app.payment;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// Drawing, records, dates, text and the steps of the SMS payment screen (PaymentCanvas).
public final class UiHelper {

   // back to the first page: the product and its price
   static void resetScreen() {
      PaymentCanvas.scrollPos = 0;
      // The "&" puts the price on a line of its own when the text is wrapped.
      PaymentCanvas.adLines = wrapText(PaymentCanvas.productName + "&资费：" + PaymentCanvas.payMode + "元", PaymentCanvas.screenWidth - 20);
      int rowHeight = PaymentCanvas.boldFont.getHeight() + 10;
      // The page has the product lines plus five rows, with one row reserved as a header; with 4
      // product lines, 30-pixel rows and a 320-pixel screen, rows is 9 and visible is
      // (320-30)/30=9, so maxScroll is 0.
      int rows = PaymentCanvas.adLines.length + 5;
      int visible = (PaymentCanvas.screenHeight - rowHeight) / rowHeight;
      PaymentCanvas.maxScroll = rows > visible ? rows - visible : 0;
      PaymentCanvas.state = 0;
   }

   // OK on the first page or on the send error: the ad page when one is due, else the payment page
   static void proceed() {
      // Only the first page with no ad shown yet goes to the ad page; the send error, or a first
      // page whose ad was already shown, goes straight to the payment page.
      if (PaymentCanvas.state == 0 && !PaymentCanvas.adShown) {
         PaymentCanvas.firstRun = true;
         PaymentCanvas.state = 8;
         return;
      }
      PaymentCanvas.scrollPos = 0;
      PaymentCanvas.state = 1;
   }

   // the ad page was shown or not due: the first time its full text is fetched, then the payment goes on
   static void closeAd() {
      PaymentCanvas.firstRun = false;
      // The first time through state 9 with no text yet and no fetch error, AdFetchTask runs on a
      // Timer thread while the screen waits in state 5; the flag is set before scheduling, so
      // updateWaiting cannot see a fetch that has not begun as finished.
      if (PaymentCanvas.state == 9 && PaymentCanvas.pageLines == null && PaymentCanvas.errorState != 2) {
         PaymentCanvas.adFetchPending = true;
         new Timer().schedule(new AdFetchTask(), 0);
         PaymentCanvas.state = 5;
         return;
      }
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(new Date());
      // Stored as "year#month#day"; Calendar counts months from zero, hence the plus one.
      writeRecord(PaymentCanvas.keyPrefix + "DATE", calendar.get(Calendar.YEAR) + "#" + (calendar.get(Calendar.MONTH) + 1) + "#" + calendar.get(Calendar.DAY_OF_MONTH));
      PaymentCanvas.adShown = true;
      PaymentCanvas.pageLines = null;
      // resetScreen rebuilds the product lines and scroll limits; the state 0 it sets is replaced
      // at once by the payment page.
      resetScreen();
      PaymentCanvas.state = 1;
   }

   // sends the SMS of the product; the phone answers whether it went out
   static void updateSending() {
      // The modulo keeps trialMode inside the table; row[1] is the number sent to and row[0] the
      // text that comes before paymentCode.
      String[] row = PaymentCanvas.priceTable[PaymentCanvas.trialMode % PaymentCanvas.priceTable.length];
      MessageConnection connection = null;
      try {
         connection = (MessageConnection) Connector.open("sms://" + row[1]);
         TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
         message.setPayloadText(row[0] + PaymentCanvas.paymentCode);
         connection.send(message);
         // The count rises and is saved only after send returns, as "sent#limit".
         ++PaymentCanvas.smsSent;
         writeRecord(PaymentCanvas.keyPrefix + "SMS", PaymentCanvas.smsSent + "#" + PaymentCanvas.smsLimit);
         PaymentCanvas.state = 3;
      } catch (Exception e) {
         // Any failure, whether in opening, building or sending, leads to the send error box.
         PaymentCanvas.state = 4;
      }
      // Closing sits outside the first try, so the connection is closed after a failure too.
      try {
         if (connection != null) {
            connection.close();
         }
      } catch (IOException e) {
      }
   }

   // waits for AdFetchTask; then its text, or the error box
   static void updateWaiting() {
      // Called each frame; it keeps returning until the fetch task clears the flag.
      if (PaymentCanvas.adFetchPending) {
         return;
      }
      if (PaymentCanvas.errorState == 2) {
         PaymentCanvas.state = 6;
         return;
      }
      PaymentCanvas.pageLines = wrapText(PaymentCanvas.adBody, PaymentCanvas.screenWidth - 20);
      PaymentCanvas.scrollPos = 0;
      // Two rows are kept for the header and the soft key bar: with 20-pixel rows on a 320-pixel
      // screen, 14 lines fit, so 20 lines give a maxScroll of 6.
      int rowHeight = PaymentCanvas.smallFont.getHeight() + 4;
      int visible = (PaymentCanvas.screenHeight - 2 * rowHeight) / rowHeight;
      PaymentCanvas.maxScroll = PaymentCanvas.pageLines.length > visible ? PaymentCanvas.pageLines.length - visible : 0;
      PaymentCanvas.state = 9;
   }

   static void drawLoading(Graphics g) {
      int w = PaymentCanvas.screenWidth;
      int y = PaymentCanvas.screenHeight >> 1;
      g.setFont(PaymentCanvas.smallFont);
      g.setColor(PaymentCanvas.colorText);
      // In state 5 only the dots are drawn, with no status text.
      if (PaymentCanvas.state != 5) {
         g.drawString(PaymentCanvas.statusText, w - PaymentCanvas.smallFont.stringWidth(PaymentCanvas.statusText) >> 1, y - 20, 0);
      }
      g.setColor(PaymentCanvas.colorPrimary);
      // Five 6-pixel boxes 10 pixels apart around the centre; the one at animTick % 5 is filled,
      // so the filled box walks right as the tick grows.
      for (int i = 0; i < 5; ++i) {
         if (PaymentCanvas.animTick % 5 == i) {
            g.fillRect((w >> 1) - 25 + i * 10, y, 6, 6);
         } else {
            g.drawRect((w >> 1) - 25 + i * 10, y, 6, 6);
         }
      }
   }

   static void drawSoftKeys(Graphics g, int page) {
      int barHeight = PaymentCanvas.smallFont.getHeight() + 10;
      int y = PaymentCanvas.screenHeight - barHeight;
      g.setColor(PaymentCanvas.colorBorder);
      g.fillRect(0, y, PaymentCanvas.screenWidth, barHeight);
      g.setColor(PaymentCanvas.colorLight);
      g.setFont(PaymentCanvas.boldFont);
      // Page 0 shows label 3 on the left and any other page shows label 5; the right label is
      // always 4.
      g.drawString(PaymentCanvas.labels[page == 0 ? 3 : 5], 5, y + 5, 0);
      g.drawString(PaymentCanvas.labels[4], PaymentCanvas.screenWidth - 5 - PaymentCanvas.boldFont.stringWidth(PaymentCanvas.labels[4]), y + 5, 0);
   }

   static void drawScrollBar(Graphics g, int pos, int max) {
      // With nothing to scroll no bar is drawn, which also keeps max out of the division below.
      if (max <= 0) {
         return;
      }
      int barHeight = PaymentCanvas.screenHeight - PaymentCanvas.smallFont.getHeight() - 10;
      // The thumb is barHeight/(max+1) high, and pos = max puts it at the bottom: with a 300-pixel
      // bar and max 5 the thumb is 50 high and reaches y 250.
      int thumb = barHeight / (max + 1);
      g.setColor(PaymentCanvas.colorBorder);
      g.drawRect(PaymentCanvas.screenWidth - 4, 0, 3, barHeight - 1);
      g.fillRect(PaymentCanvas.screenWidth - 4, pos * (barHeight - thumb) / max, 3, thumb);
   }

   // the payment page: the product, its price, the messages sent, and the keys
   static void drawPayMethod(Graphics g) {
      int rowHeight = PaymentCanvas.boldFont.getHeight() + 10;
      int w = PaymentCanvas.screenWidth;
      g.setColor(PaymentCanvas.colorPrimary);
      g.fillRect(1, 0, w - 2, rowHeight);
      g.setColor(PaymentCanvas.colorLight);
      g.setFont(PaymentCanvas.boldFont);
      g.drawString(PaymentCanvas.labels[1], 5, 5, 0);
      g.setColor(PaymentCanvas.colorText);
      g.drawString(PaymentCanvas.labels[2], 10, rowHeight + 5, 0);
      g.setFont(PaymentCanvas.smallFont);
      // Product lines begin below the header row and the label row.
      int y = 2 * rowHeight + 5;
      for (int i = 0; i < PaymentCanvas.adLines.length; ++i) {
         g.drawString(PaymentCanvas.adLines[i], 10, y, 0);
         y += PaymentCanvas.smallFont.getHeight() + 4;
      }
      g.drawString("已发送：" + PaymentCanvas.smsSent + "/" + PaymentCanvas.smsLimit, 10, y, 0);
      drawSoftKeys(g, 1);
   }

   // the box over the page: thanks, the send error, or the ad fetch error
   static void drawDialog(Graphics g) {
      // State 3 gives messages[2], state 4 messages[1], and any other state the network error
      // text.
      String text = PaymentCanvas.state == 3 ? PaymentCanvas.messages[2] : PaymentCanvas.state == 4 ? PaymentCanvas.messages[1] : "网络连接失败。&&按“确定”键继续。";
      String[] lines = wrapText(text, PaymentCanvas.screenWidth - 40);
      int lineHeight = PaymentCanvas.smallFont.getHeight() + 2;
      int boxWidth = PaymentCanvas.screenWidth - 20;
      int boxHeight = lines.length * lineHeight + 20;
      int x = 10;
      int y = PaymentCanvas.screenHeight - boxHeight >> 1;
      g.setColor(PaymentCanvas.colorPrimary);
      // Drawing the primary colour offset by 3 pixels first leaves it showing as a shadow under
      // the light box.
      g.fillRect(x + 3, y + 3, boxWidth, boxHeight);
      g.setColor(PaymentCanvas.colorLight);
      g.fillRect(x, y, boxWidth, boxHeight);
      g.setColor(PaymentCanvas.colorBorder);
      g.drawRect(x, y, boxWidth, boxHeight);
      g.setColor(PaymentCanvas.colorText);
      g.setFont(PaymentCanvas.smallFont);
      for (int i = 0; i < lines.length; ++i) {
         g.drawString(lines[i], x + 10, y + 10 + i * lineHeight, 0);
      }
   }

   // the ad page: the fetched text, or the notice of /ad
   static void drawAdPage(Graphics g) {
      // The fetched text once it exists, otherwise the product lines.
      String[] lines = PaymentCanvas.pageLines != null ? PaymentCanvas.pageLines : PaymentCanvas.adLines;
      int rowHeight = PaymentCanvas.smallFont.getHeight() + 4;
      g.setColor(PaymentCanvas.colorPrimary);
      g.fillRect(0, 0, PaymentCanvas.screenWidth, rowHeight);
      g.setColor(PaymentCanvas.colorText);
      g.setFont(PaymentCanvas.smallFont);
      for (int i = PaymentCanvas.scrollPos; lines != null && i < lines.length; ++i) {
         // Lines are drawn from scrollPos onward, the first of them one row below the header.
         g.drawString(lines[i], 10, (i - PaymentCanvas.scrollPos + 1) * rowHeight + 2, 0);
      }
      if (PaymentCanvas.state == 9) {
         drawSoftKeys(g, 0);
         drawScrollBar(g, PaymentCanvas.scrollPos, PaymentCanvas.maxScroll);
      }
   }

   // first record of a store as UTF, null when there is none
   static String readRecord(String store) {
      try {
         // Passing true creates the store when it is absent; record 1 is the first record ever
         // added to it.
         RecordStore records = RecordStore.openRecordStore(store, true);
         String value = null;
         if (records.getNumRecords() > 0) {
            value = new DataInputStream(new java.io.ByteArrayInputStream(records.getRecord(1))).readUTF();
         }
         records.closeRecordStore();
         return value;
      } catch (Exception e) {
         return null;
      }
   }

   private static void writeRecord(String store, String value) {
      try {
         RecordStore records = RecordStore.openRecordStore(store, true);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         new DataOutputStream(bytes).writeUTF(value);
         byte[] data = bytes.toByteArray();
         // Record 1 is overwritten when present, so each store keeps a single record.
         if (records.getNumRecords() > 0) {
            records.setRecord(1, data, 0, data.length);
         } else {
            records.addRecord(data, 0, data.length);
         }
         records.closeRecordStore();
      } catch (Exception e) {
      }
   }

   static String readResource(String path) {
      try {
         return readAll(UiHelper.class.getResourceAsStream(path));
      } catch (Exception e) {
         // Unlike readRecord, a missing resource gives an empty string, not null.
         return "";
      }
   }

   // the whole stream as UTF-8 text (the game's resources too)
   public static String readAll(InputStream in) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] chunk = new byte[256];
      int read;
      while ((read = in.read(chunk)) != -1) {
         out.write(chunk, 0, read);
      }
      // The stream is closed here on success, so callers must not reuse it.
      in.close();
      return new String(out.toByteArray(), "UTF-8");
   }

   // true when the day (y, m, d) comes after the day (y2, m2, d2)
   static boolean isDatePassed(int y, int m, int d, int y2, int m2, int d2) {
      // A day weighs at most 31 and a month at most 12*32=384, both below the next unit, so the
      // sums order days as the calendar does: (y,1,31) gives 400y+63 and (y,2,1) gives 400y+65.
      return (y * 400 + m * 32 + d) > (y2 * 400 + m2 * 32 + d2);
   }

   // lines that fit the width in the small font; "&" starts a new line
   static String[] wrapText(String text, int width) {
      Vector lines = new Vector();
      StringBuffer line = new StringBuffer();
      for (int i = 0; i < text.length(); ++i) {
         char c = text.charAt(i);
         // "&" or a newline always ends the line, even an empty one; "\r" is dropped.
         if (c == '&' || c == '\n') {
            lines.addElement(line.toString());
            line.setLength(0);
         } else if (c != '\r') {
            // A character that would push the line past the width starts the next line.
            if (PaymentCanvas.smallFont.stringWidth(line.toString() + c) > width) {
               lines.addElement(line.toString());
               line.setLength(0);
            }
            line.append(c);
         }
      }
      // The last unfinished line is kept, but a trailing "&" adds no empty line; empty text gives
      // an empty array.
      if (line.length() > 0) {
         lines.addElement(line.toString());
      }
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   // body of http://host/path
   static String fetch(String host, String path) throws IOException {
      HttpConnection connection = (HttpConnection) Connector.open("http://" + host + "/" + path);
      try {
         // Any status other than 200 becomes an IOException carrying the code, and finally closes
         // the connection on both paths.
         if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode());
         }
         return readAll(connection.openInputStream());
      } finally {
         connection.close();
      }
   }
}

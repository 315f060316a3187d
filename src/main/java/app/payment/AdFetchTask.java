/*
 * Timer task: once adFetchPending is set, it fetches the URL on the first line of /ad into adBody;
 * when nothing is pending it sets adFetchStarted so later runs return at once.
 */
package app.payment;

import java.io.IOException;
import java.util.TimerTask;

final class AdFetchTask extends TimerTask {
   public final void run() {
      if (PaymentCanvas.adFetchStarted) {
         return;
      }
      if (!PaymentCanvas.adFetchPending) {
         PaymentCanvas.adFetchStarted = true;
      }

      if (PaymentCanvas.adFetchPending) {
         // the ad resource starts with a URL; split it into host and path
         String ad = UiHelper.readResource("/ad");
         int schemeEnd = ad.indexOf("//", 0);
         int pathStart = ad.indexOf("/", schemeEnd + 3);
         String host = ad.substring(schemeEnd + 2, pathStart);
         int lineEnd;
         if (ad.indexOf("\r\n", pathStart) == -1) {
            lineEnd = ad.length();
         } else {
            lineEnd = ad.indexOf("\r\n", pathStart);
         }

         String path = ad.substring(pathStart + 1, lineEnd);
         try {
             PaymentCanvas.adBody = UiHelper.fetch(host, path);
         } catch (IOException e) {
             PaymentCanvas.errorState = 2;
         }
         PaymentCanvas.adFetchPending = false;
      }

   }
}

// Stand-in for the billing vendor's licence SDK, which cannot be had here. It answers as a phone
// without a licence would: the status is "not licensed" and it hands out no codes and no prices.
package app.payment.billing.license;

import javax.microedition.midlet.MIDlet;

public final class LicenseCore {
    // any status but 0 means the game holds no licence
    private static final int NOT_LICENSED = 1;

    public LicenseCore(MIDlet midlet) {
    }

    public static int getStatus() {
        return NOT_LICENSED;
    }

    public static String[] getCodePair(int kind) {
        return null;
    }

    public static String[] getExtraPair() {
        return null;
    }

    public static String getImsi() {
        return null;
    }

    public static String getOperator() {
        return null;
    }

    public static String getSerial() {
        return null;
    }

    public static String getVersion() {
        return null;
    }

    public static void finish() {
    }

    public String[] getPriceEntry(int row, int platform) {
        return null;
    }
}

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import app.payment.PaymentCanvas;

// The SMS payment screen that a purchase opens over the game, driven through its own keys.
public abstract class PaymentDriver extends BattleDriver {

    // a key that starts a purchase: the game waits on the payment screen
    static void buy(int key) {
        canvas.keyPressed(key);
        waitFor("the payment screen", new Check() {
            public boolean done() {
                // busy alone is not enough: the instance must exist and state must have reached
                // its first page (0 or more).
                return PaymentCanvas.busy && PaymentCanvas.instance != null && PaymentCanvas.state >= 0;
            }
        });
    }

    static void pay(int key) {
        try {
            // The payment screen's keyPressed is not public, so it is called by reflection, with
            // 250 ms after each key rather than counting game frames.
            Method pressed = PaymentCanvas.class.getDeclaredMethod("keyPressed", int.class);
            pressed.setAccessible(true);
            pressed.invoke(PaymentCanvas.instance, key);
            Thread.sleep(250);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void untilPage(final int page) {
        waitFor("payment page " + page, new Check() {
            public boolean done() {
                return PaymentCanvas.state == page;
            }
        });
    }

    // back to the game from the payment screen
    static void untilBack() {
        waitFor("the game again", new Check() {
            public boolean done() {
                return !PaymentCanvas.busy;
            }
        });
        // Two frames let the game take the payment's result before the test reads it.
        frames(2);
    }

    // through the payment screen's pages (the ad page on the first payment) until the SMS went out and was thanked for
    static void payAndConfirm() {
        // At most eight presses to reach page 3, passing the ad page that only the first payment
        // shows.
        for (int i = 0; i < 8 && PaymentCanvas.state != 3; i++) {
            pay(LEFT_SOFT);
        }
        untilPage(3);
        pay(LEFT_SOFT);
        untilBack();
    }

    // the product page left: the purchase is not made
    static void cancel() {
        pay(RIGHT_SOFT);
        untilBack();
        // With no SMS sent, the game reports a failed send in a box, closed with FIRE.
        assertEquals("信息发送失败，请重新发送。", GameScreen.popup.elementAt(0));
        press(FIRE);
    }

    // the paid shop from the scene's menu
    static void openPaidShop() {
        // LEFT_SOFT opens the scene's menu, and DOWN and FIRE pick its second entry, the paid shop
        // (state 84).
        press(LEFT_SOFT, DOWN, FIRE);
        assertEquals(84, GameScreen.state);
        frames(6);
    }

    static int paidShopEntry() {
        try {
            java.lang.reflect.Field index = PurchaseMenu.class.getDeclaredField("selectedIndex");
            index.setAccessible(true);
            // selectedIndex is static, so it is read with no owner.
            return index.getInt(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

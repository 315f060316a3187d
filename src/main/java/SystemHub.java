import app.payment.PaymentCanvas;

// Where the game reaches the SMS payment screen.
public final class SystemHub {
    static PaymentCanvas paymentCanvas;
}

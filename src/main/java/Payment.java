// Payment status kept in the record store storePrefix + "pay" as "status&value".
public final class Payment {
    static int status;
    static int value;
}

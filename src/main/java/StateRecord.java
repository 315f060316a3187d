/**
 * Data holder for one record: money, an image id, item pairs, name and intro text, plus unlocked
 * and cleared flags.
 */
public final class StateRecord {

    int addMoney;
    int imgId = 0;
    byte addYin = 0;
    int[][] addItems = null;
    String name = "";
    String intro = "";
    boolean unlocked = false;
    boolean cleared = false;
}

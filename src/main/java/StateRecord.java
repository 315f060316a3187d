public final class StateRecord {

    int count;
    int index = 0;
    byte mode = 0;
    int[][] grid = null;
    String title = "";
    String note = "";
    boolean isLoaded = false;
    boolean isDirty = false;
}

/**
 * A Message subclass that carries the payload of one dialogue or script step, with one constructor
 * per payload shape. Each constructor sets the Message value through super and then fills only its
 * own fields: text and label for strings, param and index for numbers, target for an Actor,
 * visible for a flag, and values and tag for a position. Fields a constructor leaves alone keep
 * their Java defaults.
 */
public final class Dialog extends Message {
    String text;
    String label;
    int param;
    boolean visible;
    Actor target;
    int index;
    boolean enabled;
    boolean selected;
    boolean pressed;
    int[] values;
    String tag;

    /**
     * Passes the fixed value 68 to Message; yesTalk is kept in param and the question in text.
     */
    Dialog(int messageId, int yesTalk, String question) {
        super(68);
        text = "";
        label = "";
        this.target = null;
        enabled = true;
        selected = false;
        text = question;
        param = yesTalk;
    }

    Dialog(int messageId, String text, Actor target) {
        super(messageId);
        this.text = "";
        label = "";
        this.target = null;
        enabled = true;
        selected = false;
        this.text = text;
        this.target = target;
    }

    Dialog(int messageId, String text, int index) {
        super(messageId);
        this.text = "";
        label = "";
        this.index = 0;
        target = null;
        enabled = true;
        selected = false;
        pressed = false;
        this.text = text;
        this.index = index;
    }

    Dialog(int messageId, int index, String text, Actor target) {
        super(0);
        this.text = "";
        label = "";
        this.index = 0;
        this.target = null;
        enabled = true;
        selected = false;
        this.text = text;
        this.target = target;
        this.index = index;
    }

    Dialog(int messageId, String actorName, String sequence, int animationindex) {
        super(messageId);
        text = "";
        label = "";
        target = null;
        enabled = true;
        selected = false;
        pressed = false;
        text = actorName;
        label = sequence;
        param = animationindex;
    }

    /**
     * Only visible is set here, so text, label and target stay null rather than the empty strings
     * the other forms start from.
     */
    Dialog(int messageId, boolean isVisible) {
        super(3);
        visible = false;
        visible = isVisible;
    }

    Dialog(int messageId, int[] position) {
        super(4);
        // Keeps the caller's array reference, so later changes to that array show through values.
        values = position;
    }

    Dialog(int messageId, int[] position, String tag) {
      super(700);
      values = position;
      this.tag = tag;
    }
}

// One command of a scene or battle script; its type says what it does.
public class Message {
    int type;

    Message(int type) {
        this.type = type;
    }
}

import java.util.Vector;

public class Actor {
    GameScreen world = null;

    int state = 0;
    int direction;
    boolean moving;
    Message behavior = null;

    int phase;
    int frame;
    int timer = 0;
    boolean active = true;
    int originX = 0;
    int originY = 0;
    int rank;
    Vector messages;
    Vector queues;

    int cellWidth;
    int cellHeight;
    int cellCount;
    int animStep = 0;
    int animCount = 0;
    int lastAnim = 0;

    int[] cache;
    boolean flipped = false;
    boolean dead = false;

  void updateAnim(int reference, Animation animation) {
      if (reference >= Animation.getSequenceCount(animation)) {
          animCount = 0;
          animStep = 0;
          return;
      }
      if (reference != animStep) {
          animCount = 0;
      }
      animStep = reference;
  }

    public Actor(GameScreen world, int originX, int originY, int cellWidth, int cellHeight,
        Vector animationIndices, int cellCount) {
        this.world = null;
        state = 0;
        behavior = null;
        timer = 0;
        active = true;
        this.originX = 0;
        this.originY = 0;
        animStep = 0;
        animCount = 0;

        this.world = world;
        this.originX = originX;
        this.originY = originY;
        this.messages = null;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.cellCount = cellCount;
    }

    // Adds a dialogue queue to this actor
    final void addQueue(Vector dialogQueue) {
        if (queues == null) {
            queues = new Vector();
        }
        queues.addElement(dialogQueue);
    }

    // Searches through this actor's dialog queues for the one matching the message ID
    final Vector findQueue(int messageId) {
        // If none exist, return null
        if (queues == null) {
            return null;
        }
        // Get the count
        int messageCount = queues.size();
        Vector currentQueue = null;
        int entryCount = 0;
        int storedMessageId = 0;
        // Go through all the dialog queues
        for (int i = 0; i < messageCount; i++) {
            // Get the queue at this index,
            if ( (currentQueue = (Vector)queues.elementAt(i)) != null) {
                // Get the entry count,
                if ( (entryCount = currentQueue.size()) != 0) {
                    // Get the stored message id of the first queue entry,
                    storedMessageId = Integer.parseInt(
                        (String)currentQueue.elementAt(0));
                    // and if it matches the message id...
                    if (storedMessageId == messageId) {
                        // ...end here,
                        return currentQueue;
                    }
                }

            }


        }
        return null;
    }
}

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
    int manId;
    int animSequence = 0;
    int animFrame = 0;
    int lastAnim = 0;

    int[] cache;
    boolean flipped = false;
    boolean dead = false;

  /**
   * An out-of-range sequence falls back to sequence 0, frame 0. Switching to a different sequence
   * restarts its frame at 0. Passing the current sequence keeps the frame.
   */
  void updateAnim(int sequence, Animation animation) {
      if (sequence >= Animation.getSequenceCount(animation)) {
          animFrame = 0;
          animSequence = 0;
          return;
      }
      if (sequence != animSequence) {
          animFrame = 0;
      }
      animSequence = sequence;
  }

    public Actor(GameScreen world, int originX, int originY, int cellWidth, int cellHeight,
        Vector animationIndices, int manId) {
        // Fields are first set to defaults, then overwritten by the arguments. messages is left
        // null, and queues stays null until addQueue runs.
        this.world = null;
        state = 0;
        behavior = null;
        timer = 0;
        active = true;
        this.originX = 0;
        this.originY = 0;
        animSequence = 0;
        animFrame = 0;

        this.world = world;
        this.originX = originX;
        this.originY = originY;
        this.messages = null;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.manId = manId;
    }

    // Adds a dialogue queue to this actor
    final void addQueue(Vector dialogQueue) {
        // Created on first use, so findQueue must handle a null list.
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
        int queueCount = queues.size();
        Vector currentQueue = null;
        int entryCount = 0;
        int storedMessageId = 0;
        // Go through all the dialog queues
        for (int i = 0; i < queueCount; i++) {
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

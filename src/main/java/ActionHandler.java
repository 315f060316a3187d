// Walking animation of the people of a scene and of the hero on the world map: the sequence
// follows the direction (0 down, 1 up, 2 sideways, mirrored for left) and the frames step on.
public final class ActionHandler {

    // after the direction changed: the sequence of that direction, from its first frame
    static void refresh(Actor actor) {
        // Direction 2 plays sequence 0 and direction 0 plays sequence 1; 1 and -1 share sequence
        // 2, which is drawn mirrored for -1.
        int sequence = actor.direction == 2 ? 0 : actor.direction == 0 ? 1 : 2;
        actor.updateAnim(sequence, actor.world.walkAnim(actor));
    }

    // the next frame of the sequence
    static void tick(Actor actor) {
        int length = Animation.getSequenceLength(actor.world.walkAnim(actor), actor.animSequence);
        // A sequence of no frames leaves the frame alone, so the modulo never divides by zero.
        if (length > 0) {
            actor.animFrame = (actor.animFrame + 1) % length;
        }
    }
}

// Data of a single frame.
public final class FrameData {
    /**
     * Size and duration are shorts; parts lists the cells drawn for this frame.
     */
    short width;
    short height;
    short duration;
    Cell[] parts;
}

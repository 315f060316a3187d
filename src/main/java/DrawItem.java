/**
 * Holds position, start delay, finished flag and two frame counters for one drawn item.
 */
public final class DrawItem
{
    int x;
    int y;
    int delay = 0;
    boolean finished = false;
    int frame = 0;
    int animFrame = 0;
    
    public DrawItem()
    {
        this.frame = 0;
        this.animFrame = 0;
    }
}

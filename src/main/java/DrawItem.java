public final class DrawItem
{
    int x;
    int y;
    int life = 0;
    boolean finished = false;
    int frame = 0;
    int layer = 0;
    
    public DrawItem()
    {
        this.frame = 0;
        this.layer = 0;
    }
}

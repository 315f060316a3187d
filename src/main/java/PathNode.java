/**
 * Grid cell for path search, holding a parent link and cost, estimate and total scores.
 */
final class PathNode
{
    public int x;
    public int y;
    public PathNode parent;
    public int cost = 0;
    public int estimate = 0;
    public int total = 0;
    
    public PathNode(PathFinder finder, int x, int y)
    {
        this.x = x;
        this.y = y;
    }
}

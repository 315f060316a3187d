final class PathNode
{
    public int x;
    public int y;
    public PathNode parent;
    public int cost = 0;
    public int heat = 0;
    public int visited = 0;
    
    public PathNode(PathFinder finder, int x, int y)
    {
        this.x = x;
        this.y = y;
    }
}

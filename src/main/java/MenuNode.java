public final class MenuNode
{
    MenuNode[] children;
    GameScreen owner;
    Animation icon = null;
    String align = "middle";
    int x = 0;
    int y = 0;
    boolean visible = false;
    
    public MenuNode(GameScreen owner)
    {
        this.owner = owner;
    }
}

/**
 * Tree node holding child nodes, an icon animation, placement text, a count, a frame step and a
 * mirror flag.
 */
public final class MenuNode
{
    MenuNode[] children;
    GameScreen game;
    Animation icon = null;
    String placement = "middle";
    int count = 0;
    int frameStep = 0;
    boolean mirrored = false;
    
    public MenuNode(GameScreen game)
    {
        this.game = game;
    }
}

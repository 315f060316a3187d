/*
 * Draws one small status icon and a number beside a fighter for a given effect id. The static
 * method picks a frame from the 15x15 sheet gameScreen.stateImages[0] and a position offset for
 * each effect id, then draws the value with GameScreen.drawNumber. The instance fields store one
 * effect's id, range, duration, turns left, skill id and level, plus two flags.
 */
import javax.microedition.lcdui.Graphics;

public final class EffectIconDrawer
{
    int effectId = 0;
    int rangeValue;
    int durationValue;
    int turnsLeft;
    int skillId;
    int skillLevel;
    boolean available = false;
    boolean forceGain = false;
    
    /**
     * Returns without drawing for a value of zero or less, and for any effect id not listed below.
     * Apart from 26, every listed id draws only when gameScreen.turn is 1. Id 41 passes that check
     * but draws nothing. The last drawImageFrame argument selects the frame, so ids 31 and 45 draw
     * the same frame at the same offsets.
     */
    static void drawEffectIcon(Graphics g, GameScreen gameScreen, int effectId, int x, int y, int value)
    {
        if (value <= 0)
        {
            return;
        }
        
        int turn = gameScreen.turn;
        switch (effectId)
        {
            // Drawn on any turn. The number sits 10 right of and 8 below the icon's corner: the
            // icon is at (x+10, y+17) and the number at (x+20, y+25).
            case 26:
                GameUtil.drawImageFrame(g, gameScreen.stateImages[0], x + 10, y + 17, 15, 15, 4);
                GameScreen.drawNumber(g, value, x + 20, y + 25, (byte)2);
                break;
            case 7:
                if (turn != 1)
                {
                    return;
                }
                
                // The icon is drawn 45 pixels above y. The number's y + 8 - 40 puts it at y - 32,
                // which is 13 pixels below the icon's top.
                GameUtil.drawImageFrame(g, gameScreen.stateImages[0], x - 5, y - 45, 15, 15, 1);
                GameScreen.drawNumber(g, value, x + 10, y + 8 - 40, (byte)2);
                break;
            case 25:
                if (turn != 1)
                {
                    return;
                }
                
                GameUtil.drawImageFrame(g, gameScreen.stateImages[0], x, y, 15, 15, 0);
                GameScreen.drawNumber(g, value, x + 12, y + 8, (byte)2);
                break;
            case 5:
                if (turn != 1)
                {
                    return;
                }
                
                GameUtil.drawImageFrame(g, gameScreen.stateImages[0], x + 10, y + 17, 15, 15, 3);
                GameScreen.drawNumber(g, value, x + 20, y + 25, (byte)2);
                break;
            case 41:
                if (turn != 1)
                {
                    return;
                }
                
                break;
            case 45:
                if (turn != 1)
                {
                    return;
                }
                
                GameUtil.drawImageFrame(g, gameScreen.stateImages[0], x - 5, y, 15, 15, 1);
                GameScreen.drawNumber(g, value, x + 5, y + 8, (byte)2);
                break;
            case 43:
                if (turn != 1)
                {
                    return;
                }
                
                GameUtil.drawImageFrame(g, gameScreen.stateImages[0], x - 5, y, 15, 15, 2);
                GameScreen.drawNumber(g, value, x + 5, y + 8, (byte)2);
                break;
            case 38:
                if (turn != 1)
                {
                    return;
                }
                
                GameUtil.drawImageFrame(g, gameScreen.stateImages[0], x, y, 15, 15, 2);
                GameScreen.drawNumber(g, value, x + 12, y + 8, (byte)2);
                break;
            case 35:
                if (turn != 1)
                {
                    return;
                }
                
                GameUtil.drawImageFrame(g, gameScreen.stateImages[0], x - 5, y, 15, 15, 0);
                GameScreen.drawNumber(g, value, x + 5, y + 8, (byte)2);
                break;
            case 31:
                if (turn != 1)
                {
                    return;
                }
                
                GameUtil.drawImageFrame(g, gameScreen.stateImages[0], x - 5, y, 15, 15, 1);
                GameScreen.drawNumber(g, value, x + 5, y + 8, (byte)2);
                break;
        }
    }
}

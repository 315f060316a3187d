/**
 * Looks up image entries by id in a shared static table and builds each entry's image animation
 * only once. getCachedImage maps a sprite id through Fighter.infos to its imageId. It then returns
 * the cached Animation, creating it from the entry path on first use.
 */
public final class ImageTable
{
    
    public ImageTable(GameScreen gameScreen)
    {
        
    }
    static ImageEntry[] entries;
    
    static ImageEntry findEntry(int id)
    {
        for (int i = 0; i < entries.length; i++)
        {
            if (entries[i].id == id)
            {
                return entries[i];
            }
        }
        
        return null;
    }
    
    static Animation getCachedImage(int id)
    {
        SpriteInfo info = Fighter.infos[id];
        ImageEntry entry = findEntry(info.imageId);
        
        if (entry.image == null)
        {
            entry.image = new Animation(entry.path);
        }
        
        return entry.image;
    }
}

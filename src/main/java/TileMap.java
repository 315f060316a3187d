/*
 * Loads a tile map from a SpriteData file and draws it cell by cell, loading tileset images
 * lazily. load copies the tile size, tilesets, tile frames, regions and parts, then flattens the
 * placed pieces into layout[layer][column][row] of tile ids. drawTiles and blockValue look tiles
 * up by id and load a tileset's image on first use, turning it gray while GameScreen.tickCount is
 * 2. clearCache drops the images for reloading, and release drops all map data, so load must run
 * again before drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
    /**
     * Parallel static tables: tileData[i] holds one value per tile of the tileset whose path
     * matches mapNames[i].
     */
    static String[] mapNames = null;
    static byte[][] tileData = null;
    public int pixelWidth;
    public int pixelHeight;
    /**
     * Static, so each load overwrites the tile size for every TileMap.
     */
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    public int columns;
    public int rows;
    private Bitmap[] tilesets;
    private Frame2[] mapTiles;
    private PieceInfo[][] objects;
    public FrameData[][] events;
    public ObjectData[] regions;
    private int[] pixelBuffer;
    private Bitmap currentTileset = null;
    private int gray;
    /**
     * Tile ids indexed by [layer][column][row], where 0 marks an empty cell.
     */
    public short[][][] layout;
    
    final int blockValue(int tileId)
    {
        if (tileId == 0)
        {
            return 0;
        }
        
        if (mapNames == null)
        {
            return 0;
        }
        
        Frame2 frame = findTile(tileId);
        Bitmap tileset = findTileset(frame.tilesetId);
        
        // A tileset matches when either path contains the other. The first match wins, and no
        // match returns 0.
        int tilesetIndex = -1;
        for (int i = 0; i < mapNames.length; i++)
        {
            if (tileset.path.indexOf(mapNames[i]) == -1 && mapNames[i].indexOf(tileset.path) == -1)
            {
                continue;
            }
            
            tilesetIndex = i;
            break;
        }
        
        if (tilesetIndex == -1)
        {
            return 0;
        }
        byte[] blockValues = tileData[tilesetIndex];
        // The image is needed here for its width, used in the index below. Loading it here also
        // applies the gray conversion when tickCount is 2.
        if (tileset.image == null)
        {
            tileset.image = GameUtil.loadImage(tileset.image, tileset.path);
            if (GameScreen.tickCount == 2)
            {
                pixelBuffer = new int[tileset.image.getWidth() * tileset.image.getHeight()];
                tileset.image.getRGB(pixelBuffer, 0, tileset.image.getWidth(), 0, 0, tileset.image.getWidth(), tileset.image.getHeight());
                for (int i = 0; i < pixelBuffer.length; i++)
                {
                    int alpha = pixelBuffer[i] >>> 24;
                    //grayscale conversion
                    gray = ((pixelBuffer[i] >>> 16) & 0xFF) * 3 / 10 +
                            ((pixelBuffer[i] >>> 8) & 0xFF) * 59 / 100 +
                                (pixelBuffer[i] & 0xFF) * 11 / 100;
                    // The gray weights are 30%, 59% and 11% of red, green and blue, with integer
                    // division in each term. For example, red 200, green 100 and blue 50 give 60 +
                    // 59 + 5 = 124. Alpha is kept.
                    pixelBuffer[i] = ((alpha & 0xFF) << 24) | ((gray & 0xFF) << 16) | ((gray & 0xFF) << 8) | (gray & 0xFF);
                }
                tileset.image = Image.createRGBImage(pixelBuffer, tileset.image.getWidth(), tileset.image.getHeight(), true);
                pixelBuffer = null;
                // The full-size pixel buffer is released and a collection is requested once the
                // gray image exists.
                System.gc();
            }
        }
        
        int imageWidth = tileset.image.getWidth();
        // Index example: a 128-pixel-wide tileset has 8 tiles per row, so a tile at srcX 32, srcY
        // 16 is column 2, row 1, and index 2 + 1*8 = 10.
        int tilesPerRow = imageWidth / TileMap.tileWidth;
        int tileX = frame.srcX / TileMap.tileWidth;
        int tileY = frame.srcY / TileMap.tileHeight;
        return blockValues[tileX + tileY * tilesPerRow];
    }
    
    final void clearCache()
    {
        if (tilesets != null)
        {
            for (int i = 0; i < tilesets.length; i++)
            {
                // Only the images are dropped; drawTiles and blockValue reload them on their next
                // use.
                tilesets[i].image = null;
            }
        }
    }
    
    final void release()
    {
        if (tilesets != null)
        {
            for (int i = 0; i < tilesets.length; i++)
            {
                tilesets[i].image = null;
            }
            tilesets = null;
        }
        mapTiles = null;
        objects = null;
        layout = null;
        regions = null;
        events = null;
    }
    
    final Bitmap findTileset(int id)
    {
        for (int i = 0; i < tilesets.length; i++)
        {
            if (tilesets[i].id == id)
            {
                return tilesets[i];
            }
        }
        return null;
    }
    
    final Frame2 findTile(int id )
    {
        for (int i = 0; i < mapTiles.length; i++)
        {
            if (mapTiles[i].id == id)
            {
                return mapTiles[i];
            }
        }
        return null;
    }
    
    public final void drawTiles(Graphics g, int startX, int startY, int column, int row)
    {
        // Draws every layer in layout except the last one.
        for (int layer = 0; layer < layout.length - 1; layer++)
        {
            // An empty base-layer cell is filled black, and the previous color is restored
            // afterwards so later drawing is unaffected.
            if ((layer == 0) && (layout[layer][column][row] == 0))
            {
                int oldColor = g.getColor();
                g.setColor(0, 0, 0);
                g.fillRect(startX, startY, tileWidth, tileHeight);
                g.setColor(oldColor);
            }
            
            short tileID = layout[layer][column][row];
            if (tileID == 0)
            {
                continue;
            }
            
            Frame2 tile = findTile(tileID);
            if (tile == null)
            {
                continue;
            }
            
            this.currentTileset = findTileset(tile.tilesetId);
            byte transform = GameUtil.flipTransform(tile.flipX, tile.flipY);
            // Same lazy load and gray conversion as in blockValue.
            if (currentTileset.image == null)
            {
                currentTileset.image = GameUtil.loadImage(this.currentTileset.image, this.currentTileset.path);
                if (GameScreen.tickCount == 2)
                {
                    pixelBuffer = new int[currentTileset.image.getWidth() * currentTileset.image.getHeight()];
                    currentTileset.image.getRGB(pixelBuffer, 0, currentTileset.image.getWidth(), 0, 0, currentTileset.image.getWidth(), currentTileset.image.getHeight());
                    for (int i = 0; i < pixelBuffer.length; i++)
                    {
                        int alpha = pixelBuffer[i] >>> 24;
                        gray = ((pixelBuffer[i] >>> 16) & 0xFF) * 3 / 10 +
                            ((pixelBuffer[i] >>> 8) & 0xFF) * 59 / 100 +
                                (pixelBuffer[i] & 0xFF) * 11 / 100;
                        pixelBuffer[i] = ((alpha & 0xFF) << 24) | ((gray & 0xFF) << 16) | ((gray & 0xFF) << 8) | (gray & 0xFF);
                    }
                    currentTileset.image = Image.createRGBImage(pixelBuffer, currentTileset.image.getWidth(), currentTileset.image.getHeight(), true);
                    pixelBuffer = null;
                    System.gc();
                }
            }
            
            GameUtil.drawImageRegion(g, currentTileset.image, tile.srcX, tile.srcY, tile.width, tile.height, transform, startX, startY, 0);
        }
    }
    
    public final void load(String mapPath)
    {
        SpriteData map = new SpriteData();
        map.setPath(mapPath);
        map.loadHeader();
        map.loadTilesets();
        map.loadFrames();
        map.loadRegions();
        map.loadPieces();
        map.loadParts();
        map.loadBoxes();
        
        this.pixelWidth = map.mapWidth;
        this.pixelHeight = map.mapHeight;
        tileWidth = map.tileWidth;
        tileHeight = map.tileHeight;
        
        // Columns and rows truncate. For example, a 330-pixel width with 16-pixel tiles gives 20
        // columns.
        this.columns = (this.pixelWidth / tileWidth);
        this.rows = (this.pixelHeight / tileHeight);
        
        this.tilesets = map.tilesets;
        this.mapTiles = map.frames;
        this.events = map.parts;
        this.regions = map.regions;
        this.objects = map.pieces;
        // One layout layer per piece list. Pieces outside the grid are skipped below.
        this.layout = new short[objects.length][columns][rows];
        
        for (int i = 0; i < objects.length; i++)
        {
            for (int j = 0; j < objects[i].length; j++)
            {
                if ((objects[i][j] != null) && (objects[i][j].x < columns) && (objects[i][j].x >= 0) && (objects[i][j].y < rows) && (objects[i][j].y >= 0))
                {
                    // Only the low 9 bits of the piece's tile value are kept, giving ids 0 to 511.
                    // A later piece at the same cell overwrites an earlier one.
                    layout[i][objects[i][j].x][objects[i][j].y] = (short)(objects[i][j].tile & 0x1FF);
                }
            }
        }
        // The pieces are not kept once they are flattened into layout.
        this.objects = null;
    }
}

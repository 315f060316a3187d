/*
 * Static helpers shared by the game's drawing and saving code. A string persists in an RMS record
 * store as one UTF record: writeUtf stores it and readUtf reads it back. Text goes through
 * wrapText, which splits it into lines narrower than a pixel width while carrying color markers.
 * drawMarkupText or drawMarkupTextAt then turn those markers into color changes through
 * applyMarkupColor. The remaining methods load, slice, clip and transform images and read their
 * pixels.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameUtil {
    static byte mode;
    // Returns the parent folder of a virtual file path
    static String parentPath(String path) {
        // chunk is a one-character window that starts on the last character and moves left; an
        // empty path throws here because substring(-1, 0) is out of range, and a path with no
        // slash ends with pos at -1 and an empty result.
        int pos = path.length() - 1;
        int end = path.length();
        String chunk = path.substring(pos, end);

        // Scan backward until we find "/" (start of the filename part) or hit
        // the start of the string.
        while ( !chunk.equals("/") && --pos >= 0) {
            // end trails pos by one so the window stays exactly one character wide.
            end--;
            chunk = path.substring(pos, end);
        }

        String parent = "";

        // If we found a slash and there is something before it, keep that part.
        // Example: "/data/save.txt" -> pos points at the "/", so substring(0, pos)
        // returns "/data". If pos is 0, parent stays empty.
        if (pos > 0) {
            parent = path.substring(0, pos);
        }

        return parent;
    }

    static String readUtf(String spacename) {
        RecordStore store = null;
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        try {
            // The store is created if absent; only record 1 is read, as one writeUTF-encoded
            // string, and an empty store or any exception gives null.
            store = RecordStore.openRecordStore(spacename, true);
            int numRecords;
            if ( (numRecords = store.getNumRecords()) > 0) {
                byte[] record = store.getRecord(1);
                byteArrayInputStream = new ByteArrayInputStream(record);
                dataInputStream = new DataInputStream(byteArrayInputStream);
                // The parameter is reused to hold the decoded text that is returned.
                spacename = dataInputStream.readUTF();
                byteArrayInputStream.close();
                dataInputStream.close();
                store.closeRecordStore();
                return spacename;
            }
            store.closeRecordStore();
        } catch (Exception e) {}
        return null;
    }

    static void writeUtf(String storeName, String value) {
        RecordStore store = null;
        ByteArrayOutputStream byteStream = null;
        DataOutputStream dataStream = null;
        try {
            int numRecords = ( (store = RecordStore.openRecordStore(storeName, true)).getNumRecords());
            byteStream = new ByteArrayOutputStream();
            dataStream = new DataOutputStream(byteStream);
            dataStream.writeUTF(value);
            byte[] bytes = byteStream.toByteArray();
            dataStream.close();
            byteStream.close();
            // An empty store gets its first record; otherwise record 1, the one readUtf reads, is
            // overwritten, so the store holds one value, and any exception means nothing is saved.
            if (numRecords == 0) {
                store.addRecord(bytes, 0, bytes.length);
            }
            else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // Draw text with an offset shadow for readability
    public static void drawShadowedString(Graphics graphics, String text, int x, int y, int colorR,
        int colorG, int colorB, int spare1, int spare2, int spare3, Font font, int shiftSource) {
        // Remember the old font
        Font font1 = graphics.getFont();
        // The caller's font is saved above and restored at the end, so drawing with another font
        // leaves the Graphics font unchanged.
        graphics.setFont(font);

        // First pass: dark shadow at the four diagonal offsets
        graphics.setColor(21, 2, 52);
        // Anchor 0 is treated by MIDP as TOP|LEFT, so x and y give the text's top-left corner.
        graphics.drawString(text, x - 1, y - 1, 0);
        graphics.drawString(text, x - 1, y + 1, 0);
        graphics.drawString(text, x + 1, y - 1, 0);
        graphics.drawString(text, x + 1, y + 1, 0);

        // Second pass: the actual text color sits on top of the shadow
        graphics.setColor(colorR, colorG, colorB);
        graphics.drawString(text, x, y, 0);
        graphics.setFont(font1);
    }

    public static Image loadImage(Image image, String resourcePath) {
        // Returning a non-null image untouched lets callers pass a cached field and load it only
        // on first use; a failed load returns null.
        if (image != null) {
            return image;
        }
        try {
            image = Image.createImage(resourcePath);
        } catch (Exception e) {}

        return image;
    }

    public static void drawImageFrame(Graphics g, Image image, int x, int y, int frameWidth,
        int frameHeight, int index) {
        // Frames are packed row-major in the sheet: with a 96-pixel-wide image and 32-pixel frames
        // there are 3 per row, so index 4 is column 1, row 1, and the image is shifted left by 32
        // and up by one frameHeight.
        int framesPerRow = image.getWidth();
        framesPerRow /= frameWidth;
        // The clip shows only the wanted frame of the shifted sheet; frameWidth wider than the
        // image makes framesPerRow 0 and the modulo throws.
        g.setClip(x, y, frameWidth, frameHeight);
        g.drawImage(image, x - index % framesPerRow * frameWidth, y - index / framesPerRow * frameHeight, 0);
        // The clip is reset to the full GameCanvas screen size, not to whatever clip the caller
        // had before.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public static int nextRandom(Random random, int range) {
        if (random != null) {
            // Masking clears the sign bit so the value is non-negative and the result falls in 0
            // to range-1; range must be positive, and a null Random gives -1.
            return (random.nextInt() & Integer.MAX_VALUE) % range;
        }
        return -1;
    }

    public static byte flipTransform(int flipX, int flipY) {
        // flipX:  0, flipY:  0 -> 0
        byte transform = 0;
        // The results match the MIDP Sprite transforms: 0 TRANS_NONE, 2 TRANS_MIRROR, 1
        // TRANS_MIRROR_ROT180 and 3 TRANS_ROT180; any other input pair gives 0.
        if (flipX == 0 && flipY == 0) {
            transform = 0;
        }
        // flipX:  1, flipY:  0 -> 2
        else if (flipX == 1 && flipY == 0) {
            transform = 2;
        }
        // flipX:  0, flipY:  1 -> 1
        else if (flipX == 0 && flipY == 1) {
            transform = 1;
        }
        // flipX:  1, flipY:  1 -> 3
        else if (flipX == 1 && flipY == 1) {
            transform = 3;
        }
        return transform;
    }

    public static void drawTransformed(Graphics graphics, int transform, Image image, int destX, int destY,
        int spare1, int spare2, int width, int height, int spare3) {
        // Draws the image from its top-left corner at width by height with the given transform and
        // anchor 0; only these values reach drawImageRegion.
        drawImageRegion(graphics, image, 0, 0, width, height, transform, destX, destY, 0);
    }

    static String[] wrapText(String text, int maxWidth, int mode) {
        Vector pendingSegments = new Vector();
        String colorMarker = null;
        String leadingMarker = null;

        // leadingMarker records whether the text opens with a color marker; it is cleared at the
        // first width break.
        if (text.length() > 0) {
            leadingMarker = text.substring(0, 1);
            if (!leadingMarker.equals("#") && !leadingMarker.equals("$") && !leadingMarker.equals("*")) {
                leadingMarker = null;
            }
        }

        do {
            String currentChunk = "";
            int charCounter = 0;

            // Carry the active color marker over to the next line
            if (colorMarker != null && leadingMarker == null) {
                currentChunk = (new StringBuffer()).append(colorMarker).append(currentChunk).toString();
            }

            while (text.length() > 0) {
                String textCacheForEntry = currentChunk;
                String currentToken = text.substring(0, 1);
                boolean specialCharFound = true;
                // The markers #, $ and * set the active color and / ends it; they are still copied
                // into the line so the drawing code can act on them.
                if (currentToken.equals("#")) {
                    colorMarker = currentToken;
                }
                else if (currentToken.equals("$")) {
                    colorMarker = currentToken;
                }
                else if (currentToken.equals("*")) {
                    colorMarker = currentToken;
                }
                else if (currentToken.equals("/")) {
                    colorMarker = null;
                }
                else if (currentToken.equals("&")) {
                    text = text.substring(1, text.length());
                    if ( !(currentChunk).equals("")) {
                        pendingSegments.addElement(currentChunk);
                        currentChunk = "";
                        charCounter = 0;
                    }
                    continue;
                }
                else {
                    specialCharFound = false;
                }
                currentToken = text.substring(0, 1);
                currentChunk = (new StringBuffer()).append(currentChunk).append(currentToken).toString();
                // Only ordinary characters add width, measured with GameCanvas.font, so markers
                // take up no space.
                if ( !specialCharFound) {
                    charCounter += GameCanvas.font.stringWidth(currentToken);
                }

                // With maxWidth 20 and 6-pixel characters, the fourth character brings the width
                // to 24, so the line keeps three and the fourth starts the next line; a line
                // therefore stays narrower than maxWidth.
                if (charCounter >= maxWidth) {
                    // Line is full: leave this character for the next line
                    currentChunk = textCacheForEntry;
                    leadingMarker = null;
                    break;
                }

                text = text.substring(1, text.length());
            }
            if ( !(currentChunk).equals("")) {
                pendingSegments.addElement(currentChunk);
            }
        }
        while (text.length() > 0);

        // Text that yields no segments, such as an empty string, returns null instead of an empty
        // array.
        int size = pendingSegments.size();
        String arrayBuffer[] = null;
        if (size > 0) {
            arrayBuffer = new String[size];
            pendingSegments.copyInto(arrayBuffer);
        }
        return arrayBuffer;
    }

    static void drawMarkupText(Graphics graphics, String text, int x, int y, int maxWidth, Font font) {
        // Always start from black
        graphics.setColor(0);
        int originalColor = graphics.getColor();
        // Any slash counts as markup, because in the markup path / only resets the color; a
        // literal slash must be written as ^.
        boolean hasMarkup = text.indexOf("#") != -1 || text.indexOf("$") != -1
            || text.indexOf("*") != -1 || text.indexOf("/") != -1 || text.indexOf("^") != -1;
        if ( !hasMarkup) {
            // Just draw the plain text offset by one pixel
            graphics.drawString(text, x + 1, y + 1, 0);
        }
        else {
            // Markup supported
            int length = text.length();
            // Spacing is measured with the font argument but glyphs are drawn with the Graphics'
            // current font, so the two should match.
            int cursor = x;
            for (int index = 0; index < length; index++) {
                String ch = text.substring(index, index + 1);
                boolean appliedColor = applyMarkupColor(graphics, ch, originalColor);
                if ( !appliedColor) {
                    if (ch.equals("^")) {
                        // A caret stands for a literal slash
                        graphics.drawString("/", cursor, y, 0);
                    }
                    else {
                        graphics.drawString(ch, cursor, y, 0);
                    }
                    // Markers do not move the cursor because applyMarkupColor consumed them.
                    cursor += font.stringWidth(ch);
                }
            }
        }
        graphics.setColor(originalColor);
    }

    // Same as drawMarkupText, but starts from the current color
    static void drawMarkupTextAt(Graphics graphics, String text, int x, int y, int maxWidth, Font font) {
        // Unlike drawMarkupText, / returns to the color the Graphics had on entry.
        int originalColor = graphics.getColor();
        boolean hasMarkup = text.indexOf("#") != -1 || text.indexOf("$") != -1
            || text.indexOf("*") != -1 || text.indexOf("/") != -1 || text.indexOf("^") != -1;
        if ( !hasMarkup) {
            graphics.drawString(text, x + 1, y + 1, 0);
        }
        else {
            int length = text.length();
            int cursor = x;
            for (int index = 0; index < length; index++) {
                String ch = text.substring(index, index + 1);
                boolean appliedColor = applyMarkupColor(graphics, ch, originalColor);
                if ( !appliedColor) {
                    if (ch.equals("^")) {
                        graphics.drawString("/", cursor, y, 0);
                    }
                    else {
                        graphics.drawString(ch, cursor, y, 0);
                    }
                    cursor += font.stringWidth(ch);
                }
            }
        }
        graphics.setColor(originalColor);
    }

    // Updates the draw color for supported markup characters.
    // Returns true if the glyph was a marker and we applied a color change.
    private static boolean applyMarkupColor(Graphics graphics, String glyph, int baseColor) {
        // A true return tells the caller the glyph was only a color command and must not be drawn
        // or advance the cursor.
        if (glyph.equals("#")) {
            graphics.setColor(0xff3f4d);
            return true;
        }
        if (glyph.equals("$")) {
            graphics.setColor(0x35eeff);
            return true;
        }
        if (glyph.equals("*")) {
            graphics.setColor(0x3dffb8);
            return true;
        }
        if (glyph.equals("/")) {
            graphics.setColor(baseColor);
            return true;
        }
        return false;
    }

    public static final boolean isMinusOne(int value) {
        if (value == -1) {
            return true;
        }
        return false;
    }

    public static final boolean isMirroredKind(int kind) {
        // A linear scan over 14 fixed codes; the array is rebuilt on each call.
        int[] mirroredKinds = {
            9, 10, 42, 43, 38,
            24, 28, 29, 36, 48,
            51, 52, 53, 54
        };
        for (byte index = 0; index < mirroredKinds.length; index++) {
            if (kind == mirroredKinds[index]) {
                return true;
            }
        }
        return false;
    }

    // Safely draw an image region (clipping width and height if needed)
    public static void drawImageRegion(Graphics graphics, Image image, int x, int y, int width,
        int height, int transform, int destX, int destY, int anchor) {
        // Width and height are clamped so the source region stays inside the image: for a
        // 50-pixel-wide image with x 40 and width 20, width becomes 10; zero or negative sizes
        // draw nothing.
        if (width > 0 && height > 0) {
            if (width > image.getWidth()) {
                width = image.getWidth();
            }

            if (height > image.getHeight()) {
                height = image.getHeight();
            }

            if (x + width > image.getWidth()) {
                width = image.getWidth() - x;
            }

            if (y + height > image.getHeight()) {
                height = image.getHeight() - y;
            }

            graphics.drawRegion(image, x, y, width, height, transform, destX, destY, anchor);
        }
    }

    // Return an ARGB int buffer for the image; null if the image is missing
    public static int[] getPixels(Image image) {
        if (image == null) {
            return null;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        // Pixels are stored row-major with scanlength equal to the width, so pixel (px, py) is at
        // index py * width + px.
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }
}

package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import base.GameLoop;
import com.device.ui.lcd.Font;
import com.device.ui.lcd.Graphics;
import com.device.ui.lcd.Image;
import com.app.platform.storage.RecordStore;

/**
 * Static drawing, record store, text and math helpers; the only shared state is the Random used by
 * randomRange.
 */
public final class GameUtil {
    // Fixed visual color values used by frame decorations.
    private static final int FRAME_OUTLINE_COLOR  = 0x004550;
    private static final int FRAME_HIGHLIGHT_COLOR = 0xEA8624;
    private static final int FRAME_INNER_BORDER_COLOR = 0x205C73;
    // Shared random generator for randomRange.
    private static Random random = new Random();

    /**
     * Draws a decorated frame whose straight edges stop nine pixels short of each corner.
     *
     * @param g current graphics context
     * @param x top-left x coordinate
     * @param y top-left y coordinate
     * @param width frame width
     * @param height frame height
     */
    public static void drawFrame(Graphics g, int x, int y, int width, int height) {
        // Resets the clip to the full screen so a clip left by an earlier draw cannot cut the
        // frame.
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

        // Outer border
        g.setColor(FRAME_OUTLINE_COLOR);
        // Straight edges stop 9 pixels from each corner, where the 9x9 corner sprites are drawn.
        final int radius = 9; // corner size of the decorative frame

        // Top, left, right, bottom edges.
        g.drawLine(x + radius, y, x + width - radius, y);
        g.drawLine(x, y + radius, x, y + height - radius);
        // x + width - 1 is the last column inside the frame, so the right and bottom edges stay
        // within width by height.
        g.drawLine(x + width - 1, y + radius, x + width - 1, y + height - radius);
        g.drawLine(x + radius, y + height - 1, x + width - radius, y + height - 1);

        // Filled thin line just inside the border.
        g.setColor(FRAME_HIGHLIGHT_COLOR);
        // These strips are width - 18 and height - 18 long, so the frame needs at least 18 pixels
        // in each direction to show them.
        g.fillRect(x + radius, y + 1, width - (radius * 2), 1);
        g.fillRect(x + 1, y + radius, 1, height - (radius * 2));
        g.fillRect(x + width - 3, y + radius, 1, height - (radius * 2));
        g.fillRect(x + radius, y + height - 3, width - (radius * 2), 1);

        // Inner border
        g.setColor(FRAME_OUTLINE_COLOR);
        g.drawLine(x + radius, y + 3, x + width - radius, y + 3);
        g.drawLine(x + 3, y + radius, x + 3, y + height - radius);
        g.drawLine(x + width - 4, y + radius, x + width - 4, y + height - radius);
        g.drawLine(x + radius, y + height - 4, x + width - radius, y + height - 4);

        g.setColor(FRAME_INNER_BORDER_COLOR);
        g.drawRect(x + 4, y + 4, width - 8, height - 8);

        // Decorative corner pieces using the shared angle sprite.
        drawSprite(g, GameLoop.cornerImage, x, y, 0, 0, radius, radius, 0);
        drawSprite(g, GameLoop.cornerImage, x + width - radius, y, 0, 0, radius, radius, 5);
        drawSprite(g, GameLoop.cornerImage, x, y + height - radius, 0, 0, radius, radius, 1);
        drawSprite(g, GameLoop.cornerImage, x + width - radius, y + height - radius, 0, 0, radius, radius, 7);

        // Restore the default clip rectangle.
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    // Draws a numeric value as a sequence of fixed-width sprite digits.
    public static void drawDigits(Graphics g, Image digitsSheet, int x, int y, int value) {
        // Each digit d is read from column d * 7 of the sheet; for 305 the source x values are 21,
        // 0, 35 and the digits land at x, x + 7, x + 14.
        StringBuffer buffer = new StringBuffer();
        buffer.append(value);
        int digitWidth = 7;

        for (int i = 0, len = buffer.length(); i < len; i++) {
            char digit = buffer.charAt(i);
            int sourceX = (digit - '0') * digitWidth;
            drawSprite(g, digitsSheet, x + (i * digitWidth), y, sourceX, 0, digitWidth, 7, 0);
        }
    }

    /**
     * Draws a clipped source region of a sprite sheet into a rotated or mirrored destination area.
     */
    public static void drawSprite(Graphics g, Image source,
            int x, int y, int srcX, int srcY, int width, int height, int transform) {
        try {
            // Transforms above 7 fall back to 0.
            if (transform > 7) {
                transform = 0;
            }

            // Preserve the caller's clipping region before changing it for this draw.
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();

            // Rotated draws swap the clip dimensions to match the transformed region.
            if (transform < 4) {
                g.setClip(x, y, width, height);
            } else {
                g.setClip(x, y, height, width);
            }

            g.drawRegion(source, srcX, srcY, width, height, transform, x, y, 0);
            g.setClip(clipX, clipY, clipW, clipH);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws outlined text by rendering the glyphs multiple times and then fills the center pass.
     */
    public static void drawOutlinedText(Graphics g, String text,
            int x, int y, int anchor, int outlineColor, int fillColor) {
        // Empty text draws nothing.
        if (text.length() > 0) {
            // A negative outlineColor skips the outline passes, so -1 means no outline, while
            // 0x000000 still draws black.
            if (outlineColor >= 0) {
                // Draw the outline with four offset passes before filling the main text.
                g.setColor(outlineColor);
                g.drawString(text, x - 1, y, anchor);
                g.drawString(text, x + 1, y, anchor);
                g.drawString(text, x, y - 1, anchor);
                g.drawString(text, x, y + 1, anchor);
            }

            g.setColor(fillColor);
            g.drawString(text, x, y, anchor);
        }
    }

    // Writes one record of the named record store, appending it when the store does not hold that id yet.
    public static void writeRecord(byte[] buffer, String storeName, int recordId) {
        // Any failure is logged and swallowed; the caller cannot tell whether the write happened.
        try {
            // Open or create the named store before writing records.
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            // Ids below store.getNextRecordID() are overwritten in place; any other id takes the append path.
            if (store.getNextRecordID() > recordId) {
                // Requested record already exists, so overwrite it.
                store.setRecord(recordId, buffer, 0, buffer.length);
            } else {
                // Append one-byte placeholder records for missing ids before appending this one.
                if (recordId > 1) {
                    // Each id from 1 to recordId - 1 that reads back as null gets a one-byte zero
                    // record first; recordId 3 with neither id 1 nor 2 readable appends two
                    // placeholders, then the buffer.
                    byte[] fillZeros = new byte[1];
                    for (int i = 1; i < recordId; i += 1) {
                        byte[] temp = readRecordBytes(storeName, i);
                        if (temp == null) {
                            store.addRecord(fillZeros, 0, fillZeros.length);
                        }
                    }
                }
                store.addRecord(buffer, 0, buffer.length);
            }

            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Splits text on an explicit '|' line-break marker while honoring the available pixel width.
    public static String[] wrapText(Font font, String text, int width) {
        // The '|' marker never reaches the output; each one ends a line, and two in a row give an
        // empty line.
        final char newLine = '|';
        Vector lines = new Vector();
        StringBuffer segment = new StringBuffer();
        for (int i = 0; i < text.length(); i += 1) {
            StringBuffer temp = new StringBuffer(segment.toString());
            temp.append(text.charAt(i));
            // Width is checked per character, not per word, so a word can split across lines; a
            // character wider than width by itself emits an empty line before it.
            if (font.stringWidth(temp.toString()) <= width && text.charAt(i) != newLine) {
                // Still fits on the current line, so keep accumulating characters.
                segment.append(text.charAt(i));

            } else {
                // Flush the current line and start the next one either after a break marker or at capacity.
                lines.addElement(segment.toString());
                segment.delete(0, segment.toString().length());
                if (text.charAt(i) != newLine) {
                    segment.append(text.charAt(i));

                }

            }

        }
        // Flush the final line.
        lines.addElement(segment.toString());
        String lineArray[] = new String[lines.size()];
        lines.copyInto(lineArray);
        return lineArray;
    }

    /**
     * Swaps direction 0 with 1 and 2 with 3; other values are returned unchanged.
     */
    public static int mirrorDirection(int inDirection) {
        switch (inDirection) {
            case 0:
                inDirection = 1;
                break;
            case 1:
                inDirection = 0;
                break;
            case 2:
                inDirection = 3;
                break;
            case 3:
                inDirection = 2;
                break;
        }
        return inDirection;
    }

    // Returns how many decimal digits are needed to render the supplied value.
    public static int digitCount(int value) {
        int ret = 0;
        if (value >= 0 && value < 10) {
            ret = 1;

        } else if (value >= 10 && value < 100) {
            ret = 2;
        } else if (value >= 100 && value < 1000) {
            ret = 3;

        } else if (value >= 1000 && value < 10000) {
            ret = 4;

        } else if (value >= 10000 && value < 100000) {
            ret = 5;
        }
        return ret;
    }

    // Loads an image, appending `.png` when the caller omits it.
    public static Image loadImage(String path) {
        return loadPngImage(path, true);
    }

    // Loads an image and returns null when loading fails.
    public static Image loadPngImage(String path, boolean appendPng) {
        Image image = null;
        try {
            // ".png" anywhere in the path counts, so "a.png.bak" is left unchanged.
            if (appendPng && path.indexOf(".png") == -1) {
                path = new StringBuffer(path).append(".png").toString();

            }
            // A missing or unreadable image gives null, which callers must check.
            image = Image.createImage(path);
        } catch (Exception ex) {
        }

        return image;
    }
    
    // Reads a length-prefixed UTF-16 string written one char at a time.
    public static String readUtfString(DataInputStream in) throws IOException {
        // The prefix counts chars (0 to 65535), and each char takes two bytes, so the payload is 2
        // * len bytes.
        int len = in.readUnsignedShort();
        StringBuffer stringBuffer = new StringBuffer(len);
        for (int i = 0; i < len; i++) {
            stringBuffer.append(in.readChar());
        }
        return stringBuffer.toString();
    }

    // Computes an integer square root using a classic bitwise algorithm.
    public static long sqrt(long x) {
        long squaredbit, remainderval, rootval;

        //this algorithm is based on classical sqrt calculation algorithm
        squaredbit = 0x4000000000000000L;
        remainderval = x;

        // get msb for divisor

        while (squaredbit > remainderval) {
            squaredbit >>>= 2;

        }

        rootval = 0;

        // Each pass settles one root bit from high to low; for x = 10: squaredbit 4 gives root 4
        // and remainder 6, then squaredbit 1 gives root 3 and remainder 1.
        while (squaredbit != 0) {
            if (remainderval >= (rootval + squaredbit)) {
                remainderval = remainderval - (rootval + squaredbit);
                rootval = (rootval >>> 1) + squaredbit;
            } else {
                rootval >>>= 1;
            }
            squaredbit >>>= 2;
        }

        return rootval;
    }

    // Reads a UTF-8 string with a two-byte length prefix.
    public static String readUtf8(DataInputStream in) {
        try {
            // The prefix counts bytes, unlike readUtfString, and is signed. On any failure an
            // empty string comes back and the stream may be left partly read.
            int length = in.readShort();
            byte b[] = new byte[length];
            for (int i = 0; i < b.length; i++) {
                b[i] = in.readByte();
            }
            return new String(b, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return new String("");
    }

    // Reads one raw record payload from the record store.
    public static byte[] readRecordBytes(String storeName, int recordId) {
        byte data[] = null;
        try {
            // Opens without creating, so a missing store or record gives null.
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            data = store.getRecord(recordId);
            store.closeRecordStore();
        } catch (Exception ex) {
            }
        return data;
    }

    // Formats a timestamp as `M-D H:M:S` using the local time zone.
    public static String formatDate(long time) {
        final char symbol[] = {'-', ' ', ':', ':'};
        Date date = new Date(time);
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTime(date);
        StringBuffer strBuffer = new StringBuffer();
        // Calendar.MONTH starts at 0. Fields are not zero-padded, so 5 March 09:07:03 gives "3-5
        // 9:7:3".
        strBuffer.append(calendar.get(Calendar.MONTH) + 1);
        strBuffer.append(symbol[0]);
        strBuffer.append(calendar.get(Calendar.DATE));
        strBuffer.append(symbol[1]);
        strBuffer.append(calendar.get(Calendar.HOUR_OF_DAY));
        strBuffer.append(symbol[2]);
        strBuffer.append(calendar.get(Calendar.MINUTE));
        strBuffer.append(symbol[3]);
        strBuffer.append(calendar.get(Calendar.SECOND));
        return strBuffer.toString();
    }

    // Returns true when the given record store name already exists.
    public static boolean containsName(String storeName) {
        boolean ret = false;
        String array[] = RecordStore.listRecordStores();
        // A null name list counts as no stores.
        if (array != null) {
            for (int i = array.length - 1; i >= 0; i -= 1) {
                if (array[i].equals(storeName)) {
                    ret = true;
                    break;
                }
            }

        }
        return ret;
    }

    // Returns the truncated Euclidean distance between two points.
    public static int distance(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        // The squared sum is computed in int before widening, so it must fit in an int; dx 3 and
        // dy 4 give 5.
        return (int) sqrt(dx * dx + dy * dy);
    }

    // Splits a string on a delimiter sequence without using regular expressions.
    public static String[] splitString(String string, String delim) {
        String[] values = null;
        // A null or empty string or delimiter returns a one-element array holding the string
        // itself, which may be null.
        if (string == null || string.length() <= 0 || delim == null || delim.length() <= 0) {
            values = new String[] {string};
            return values;
        }

        int len = string.length();
        // dlen is the delimiter length minus one, the offset from the delimiter's last char back
        // to its first.
        int dlen = delim.length() - 1;
        Vector vect = new Vector();

        int index = 0; // start of the current segment
        int index2 = 0; // delimiter characters matched so far
        int ipos = 0; // string position recorder

        // Empty segments are dropped: "a,,b" with "," gives "a" and "b", and a string of only
        // delimiters returns null rather than an empty array.
        while (ipos < len) {
            if (string.charAt(ipos) == delim.charAt(index2)) {
                if (index2 < dlen) {
                    // intermediate
                    ++index2;
                    ++ipos;
                } else {
                    // complete
                    if (index < (ipos - dlen)) {
                        vect.addElement(string.substring(index, (ipos - dlen)));
                    }
                    index = ++ipos;
                    index2 = 0;
                }

            } else if (string.charAt(ipos) == delim.charAt(0)) {
                index2 = 1;
                ++ipos;
            } else {
                index2 = 0;
                ++ipos;
            }
        }

        // fill my array
        if (index < len) {
            vect.addElement(string.substring(index));
        }
        if (vect.isEmpty()) {
            return null;
        }
        values = new String[vect.size()];
        for (int i = 0; i < vect.size(); ++i) {
            values[i] = (String) vect.elementAt(i);
        }

        return values;
    }

    // Returns a random integer inside the inclusive range provided by the caller.
    public static int randomRange(int start, int end) {
        // The shift pair clears the sign bit, giving 0 to 2^31 - 1 before the modulo;
        // randomRange(3, 5) yields 3 to 5. When start > end, start is returned.
        return start <= end ? start + ((random.nextInt() << 1) >>> 1) % ((end - start) + 1) : start;
    }
}

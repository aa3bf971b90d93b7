/*
 * Reads device settings from /device.bin into static fields: screen and view rectangles, font
 * choice and metrics, direction and soft key codes, the digit key table, touch zones and memory
 * tuning values. load must run before anything reads these fields. It reads values in one fixed
 * order, so the file layout and this sequence must match exactly. Any failure is printed and
 * rethrown as a RuntimeException, and fields already read keep their new values.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;

public final class GameConfig {
    
    public static int viewWidth;
    public static int viewHeight;
    public static int screenWidth;
	public static int screenHeight;
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;
    public static boolean viewChanged = false;
    public static boolean viewScaled;
    public static int viewScale;
    public static int fontHeight;
    public static int fontPadding;
    public static int lineGap;
    public static int lineHeight;
    public static Font font;
    public static int[] digitCodes;
    public static int digitCount;
    public static int keyLeft;
    public static int keyRight;
    public static int keyUp;
    public static int keyDown;
    public static int keyFire;
    public static int keyA;
    public static int keyB;
    public static int primaryKey;
    public static int secondaryKey;
    public static int primaryDirection;
    public static int secondaryDirection;
    public static boolean swapKeys;
    public static short[] touchZones;
    public static boolean touchEnabled;
    public static boolean showTouchHint;
    public static int gcInterval;
    public static int readBufferSize;
    public static final byte[] speedTable;
    public static final byte[] frameDelayTable;

    public static final void load() {
        try {
            GameUtil.openStream("/device.bin", -1);
            DataInputStream dis;
            (dis = GameUtil.reader).readInt();
            screenWidth = dis.readInt();
			screenHeight = dis.readInt();
            viewLeft = dis.readInt();
            viewTop = dis.readInt();
            viewRight = dis.readInt();
            viewBottom = dis.readInt();
            // The view is the rectangle from viewLeft,viewTop to viewRight,viewBottom; for example
            // 0,20,240,300 gives a 240 by 280 view.
            viewWidth = viewRight - viewLeft;
            viewHeight = viewBottom - viewTop;
            // viewChanged compares the unscaled view with the screen, before the division below.
            viewChanged = viewWidth != screenWidth ||
            	viewHeight != screenHeight;
            viewScaled = dis.readBoolean();
            viewScale = dis.readByte();
            if (viewScaled) {
                // Integer division: a 240 wide view with scale 2 gives 120, and so does 241.
                viewWidth /= viewScale;
                viewHeight /= viewScale;
            }
            // Values other than 1, 2 or 3 leave font unchanged.
            switch(dis.readByte()) {
            case 1:
                font = Font.getFont(Font.FACE_SYSTEM, 0,
                	Font.SIZE_LARGE);
                break;
            
            case 2:
                font = Font.getFont(Font.FACE_SYSTEM, 0, 
                	Font.SIZE_MEDIUM);
                break;
            
            case 3:
                font = Font.getFont(Font.FACE_SYSTEM, 0,
                	Font.SIZE_SMALL);
                break;

            }
            fontPadding = dis.readByte();
            fontHeight = dis.readByte();
            lineGap = dis.readByte();
            // lineHeight is fontHeight plus two and does not use lineGap.
            lineHeight = fontHeight + 2;
            digitCount = dis.readByte();
            // A flag of zero or less fills only the first ten entries with '0' to '9', so with
            // digitCount 1 entry i holds the code for digit i and further slots stay 0.
            if (dis.readByte() <= 0) {
                digitCodes = new int[digitCount * 10];
                digitCodes[0] = '0';
                digitCodes[1] = '1';
                digitCodes[2] = '2';
                digitCodes[3] = '3';
                digitCodes[4] = '4';
                digitCodes[5] = '5';
                digitCodes[6] = '6';
                digitCodes[7] = '7';
                digitCodes[8] = '8';
                digitCodes[9] = '9';
            } else {
                digitCodes = new int[digitCount * 10];
                // Otherwise digitCount signed codes per digit are read in digit order, matching
                // matchesKey, where digit k's codes start at k * digitCount.
                for (int a = 0; a < digitCount * 10; a++) {
                    digitCodes[a] = dis.readByte();
                }
            }
            // Key codes are read as signed bytes, so negative device key codes keep their sign.
            keyLeft = dis.readByte();
            keyRight = dis.readByte();
            keyUp = dis.readByte();
            keyDown = dis.readByte();
            keyFire = dis.readByte();
            keyA = dis.readByte();
            keyB = dis.readByte();
            swapKeys = dis.readBoolean();
            // the directions are digit key layers into digitCodes
            if (swapKeys) {
                primaryKey = keyA;
                secondaryKey = keyB;
                primaryDirection = 1;
                secondaryDirection = 3;
            } else {
                primaryKey = keyB;
                secondaryKey = keyA;
                primaryDirection = 3;
                secondaryDirection = 1;
            }
            touchEnabled = dis.readBoolean();
            showTouchHint = dis.readBoolean();
            int zoneCount;
            // Each zone takes five shorts: four passed to GameUtil.inRect as the area, then the
            // key code it sends; with no zones touchZones is left as it was.
            if ((zoneCount = dis.readUnsignedByte()) > 0) {
                touchZones = new short[zoneCount * 5];
                for (int a = 0; a < zoneCount; ++a) {
                    touchZones[a * 5] = dis.readShort();
                    touchZones[a * 5 + 1] = dis.readShort();
                    touchZones[a * 5 + 2] = dis.readShort();
                    touchZones[a * 5 + 3] = dis.readShort();
                    touchZones[a * 5 + 4] = dis.readShort();
                }
            }
            gcInterval = dis.readByte();
            // The stored size is in kilobytes, so 16 becomes 16384 bytes.
            readBufferSize = (dis.readInt() * 1024);
            GameUtil.closeStream();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException();
        }
    }

    static {
        speedTable = new byte[] {
            0, 2, 4, 8, 16
        };
        frameDelayTable = new byte[] {
            0, 1, 2, 3, 4
        };
    }
}

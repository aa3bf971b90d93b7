/*
 * Tracks which logical keys are held as boolean slots shared by hardware keys and touch input.
 * setKeyState maps a raw key code to a slot by comparing it with the GameConfig key codes and
 * digit-key layers. handleZoneTouch first turns a touch point into such a code through the
 * configured zones. Game code polls isKeyDown or firstKeyDown and clears everything with
 * releaseAllKeys, while drawTouchHint loads /touch.png on first use and draws it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TouchInput {
    
    private static boolean[] keyStates;
    private static Image touchImage;
    private static boolean imageAvailable;

    static {
        // Slots 0 and 1 mark the primary and secondary soft keys, 2 to 5 up, down, left and right,
        // 6 and 7 the primary and secondary actions, and 8 to 10 digits 7, 9 and 0.
        keyStates = new boolean[12];
        touchImage = null;
        imageAvailable = true;
    }

    public static void setKeyState(boolean state, int key) {
        int slotIndex = -1;
        // Branches are tried in order and the first match wins, so a code that is both keyUp and
        // in a later digit layer counts as up.
        if (matchesKey(2, key) || key == GameConfig.keyUp) {
            slotIndex = 2;
        } else if (key == GameConfig.keyDown ||
                matchesKey(8, key)) {
            slotIndex = 3;
        } else if (key == GameConfig.keyLeft ||
                matchesKey(4, key)) {
            slotIndex = 4;
        } else if (key == GameConfig.keyRight ||
                matchesKey(6, key)) {
            slotIndex = 5;
        } else if (key == GameConfig.primaryKey ||
                matchesKey(GameConfig.primaryDirection, key) || 
                matchesKey(5, key) || 
                key == GameConfig.keyFire) {
            // The primary soft key also sets slot 0, so callers can tell it apart from fire or a
            // digit sharing slot 6.
            if (key == GameConfig.primaryKey) {
                keyStates[0] = state;
            }
            
            slotIndex = 6;
        } else if (key == GameConfig.secondaryKey ||
                matchesKey(GameConfig.secondaryDirection, 
                key)) {
            if (key == GameConfig.secondaryKey) {
                keyStates[1] = state;
            }
            
            slotIndex = 7;
        } else if (matchesKey(7, key)) {
            slotIndex = 8;
        } else if (matchesKey(9, key)) {
            slotIndex = 9;
        } else if (matchesKey(0, key)) {
            slotIndex = 10;
        }
        if (slotIndex < 0) {
            return;
        }
        keyStates[slotIndex] = state;
    }

    public static boolean isKeyDown(int keyIndex) {
        return keyStates[keyIndex];
    }

    public static byte firstKeyDown() {
        // Returns the lowest held slot, so slot 0 is reported before slot 6 while the primary soft
        // key is down.
        for (byte a = 0; a < keyStates.length; ++a) {
            if (keyStates[a]) {
                return a;
            }
            
        }
        return -1;
    }

    public static void releaseAllKeys() {
        for (int a = 0; a < keyStates.length; ++a) {
            keyStates[a] = false;
        }
    }

    // digitCodes holds digitCount key codes per digit key
    private static boolean matchesKey(int layer, int keyCode) {
        // With digitCount 2, layer 5 checks digitCodes[10] and digitCodes[11].
        for (int d = 0; d < GameConfig.digitCount; d++) {
            if (keyCode == GameConfig.digitCodes[layer * GameConfig.digitCount +
                    d])
                return true;
        }
        return false;
    }

    public static void handleZoneTouch(int x, int y, 
    boolean state) {
        if (!GameConfig.touchEnabled) {
            return;
        }
        int key;
        // A result of 0 means no zone matched, so a zone cannot send key code 0.
        if ((key = findZoneKey(x, y)) != 0) {
            setKeyState(state, key);
        }
    }

    private static int findZoneKey(int x, int y) {
        short[] zones;
        int count = (zones = GameConfig.touchZones).length;
        // The first zone containing the point wins when zones overlap.
        for (int a = 0; a < count; a += 5) {
            if (GameUtil.inRect(x, y, zones[a], zones[a + 1], zones[a +
                    2], zones[a + 3]))
                return zones[a + 4];
        }
        return 0;
    }

    public static void drawTouchHint(Graphics g) {
        if (!(GameConfig.showTouchHint) || 
        !imageAvailable) {
            return;
        }
        if (touchImage == null) {
            if (imageAvailable) {
				try {
					touchImage = Image.createImage("/touch.png");
				} catch (Exception e) {
					// Clearing imageAvailable after a failed load makes later frames skip the hint
					// instead of retrying.
					imageAvailable = false;
					return;
				}
            } else {
                return;
            }
        }
        // Centered horizontally with its bottom on the screen's bottom edge; anchor 0 is treated
        // as TOP|LEFT.
        g.drawImage(touchImage, (GameConfig.screenWidth - 
        		touchImage.getWidth()) / 2, GameConfig.screenHeight - 
        		touchImage.getHeight(), 0);
    }
}

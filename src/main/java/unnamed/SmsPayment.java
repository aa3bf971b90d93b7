/*
 * Static bridge between the game and SMSLib's payment flow. initSms passes a string array whose
 * layout depends on GameData flags. beginPay marks a payment as in progress and starts it.
 * pollPayment, called by the canvas each frame, hands keys to SMSLib while it is in payment; once
 * that ends, it stores SMSLib's result code and notifies the engine given to setOwner, so setOwner
 * must be called before a beginPay completes. paintPayment draws the library's screen in place of
 * the game.
 */
package unnamed;

import com.npc.lib.SMSLib;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class SmsPayment {

    /**
     * Set by beginPay and cleared by pollPayment once the library leaves payment, so each result
     * is read once.
     */
    private static boolean paying = false;
    /**
     * Last result code from SMSLib; isPaying is true for 1 and 3.
     */
    private static int payState = 0;
    public static boolean pending = false;
    public static int payAmount = 0;
    private static ScriptEngine engine = null;

    public static void initSms(MIDlet midlet) {
        if (GameData.soundEnabled) {
            String startArg = String.valueOf(GameData.startMap);
            SMSLib.init(midlet, new String[]{startArg}, GameConfig.viewWidth, GameConfig.viewHeight, GameConfig.lineGap, GameConfig.lineHeight, GameConfig.swapKeys);
        } else if (GameData.debugMode) {
            // Four values: the three start coordinates and a fixed 60000.
            SMSLib.init(midlet, new String[]{
                    String.valueOf(GameData.startX),
                    String.valueOf(GameData.startY),
                    String.valueOf(GameData.startZ),
                    String.valueOf(60000)
            }, GameConfig.viewWidth, GameConfig.viewHeight, GameConfig.lineGap, GameConfig.lineHeight, GameConfig.swapKeys);
        } else {
            // Three header strings, then four per entry (key, value, id, flag as 1 or 0); with 2
            // entries the array holds 11 strings and entry 1 fills indices 7 to 10.
            String[] parts;
            (parts = new String[GameData.entryCount * 4 + 3])[0] = GameData.subtitle;
            parts[1] = String.valueOf(GameData.entryCount);
            parts[2] = GameData.description;
            for (int i = 0; i < GameData.entryCount; i++) {
                parts[i * 4 + 3] = GameData.entryKeys[i];
                parts[i * 4 + 4] = GameData.entryValues[i];
                parts[i * 4 + 5] = String.valueOf(GameData.entryIds[i]);
                parts[i * 4 + 6] = GameData.entryFlags[i] ? "1" : "0";
            }
            SMSLib.init(midlet, parts, GameConfig.viewWidth, GameConfig.viewHeight, GameConfig.lineGap, GameConfig.lineHeight, GameConfig.swapKeys);
        }
    }

    public static void setOwner(ScriptEngine owner) {
        engine = owner;
    }

    public static boolean isPaying() {
        if (payState == 1 || payState == 3) {
            return true;
        }
        return false;
    }

    public static void startPayment(int amount, int code, boolean flag) {
        int units;
        int count;
        int total;
        // Rounds amount down to a whole number of GameData.extraCount units, at least one: with 5
        // per unit, 12 gives 10 and 3 gives 5.
        SMSLib.prePay(total = ((count = (units = amount / GameData.extraCount) > 0 ? units : 1) * GameData.extraCount), code, flag);
    }

    public static boolean pollPayment() {
        if (SMSLib.inPay()) {
            byte key;
            // Only the first pressed key goes to the library, and all keys are then released, so
            // the game sees none this frame.
            SMSLib.input(key = TouchInput.firstKeyDown());
            SMSLib.update();
            TouchInput.releaseAllKeys();
            return true;
        }
        if (paying) {
            paying = false;
            payState = SMSLib.paycode();
            engine.accumulateTime(true);
        }
        return false;
    }

    public static boolean paintPayment(Graphics graphics) {
        if (SMSLib.inPay()) {
            SMSLib.paint(graphics);
            return true;
        }
        return false;
    }

    public static void beginPay(boolean pending, int amount, int code, boolean flag) {
        paying = true;
        SmsPayment.pending = pending;
        int units;
        int count;
        // Same rounding as startPayment; the rounded value is kept in payAmount.
        payAmount = ((count = (units = amount / GameData.extraCount) > 0 ? units : 1) * GameData.extraCount);
        SMSLib.prePay(payAmount, code, flag);
        SMSLib.pay();
    }

    public static String getBlankText() {
        return "";
    }

    public static void setPayState(boolean value) {
        payState = value ? 1 : 0;
    }
}

/*
 * Stand-in for the SMS billing library com.npc.lib.SMSLib, which cannot be had.
 * It sends nothing: while a payment is open it shows the amount and waits for the
 * confirm or back key, then answers unpaid. Only a test may set another answer.
 */
package com.npc.lib;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class SMSLib {

    /** Answer of a confirmed payment: 2 (failed), never paid unless a test sets it. */
    private static int confirmAnswer = 2;
    private static int width;
    private static int height;
    private static int lineHeight;
    private static int amount;
    private static boolean open;
    private static int code;

    public static void init(MIDlet midlet, String[] texts, int viewWidth, int viewHeight, int charWidth, int textHeight, boolean swapKeys) {
        width = viewWidth;
        height = viewHeight;
        lineHeight = textHeight;
    }

    public static void prePay(int total, int payCode, boolean proxy) {
        amount = total;
    }

    public static void pay() {
        open = true;
    }

    public static boolean inPay() {
        return open;
    }

    /** key is the game's key slot: 6 confirm, 7 back. */
    public static void input(byte key) {
        if (key == 6) {
            code = confirmAnswer;
            open = false;
        } else if (key == 7) {
            code = 0;
            open = false;
        }
    }

    public static void update() {
    }

    public static void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.drawString("短信支付 " + amount + "元", 4, height / 2 - lineHeight, 0);
        g.drawString("确定          返回", 4, height - lineHeight - 2, 0);
    }

    public static int paycode() {
        return code;
    }

    /** For tests only: the answer a confirmed payment gives. */
    public static void setAnswer(int answer) {
        confirmAnswer = answer;
    }
}

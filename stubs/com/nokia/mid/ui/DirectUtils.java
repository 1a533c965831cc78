/*
 * Stand-in for the phone's com.nokia.mid.ui.DirectUtils, which no package registry serves. It
 * gives the game the DirectGraphics it draws mirrored sprites with, on top of MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}

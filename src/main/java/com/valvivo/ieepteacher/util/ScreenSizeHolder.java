/*
 * Holds the screen size in static fields for code such as the tab line positioning. Both values
 * stay 0 until setScreenSize is called.
 */
package com.valvivo.ieepteacher.util;

public class ScreenSizeHolder {
    public static int screenWidth = 0;
    public static int screenHeight = 0;

    public static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }
}

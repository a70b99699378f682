/*
 * Holds a base colour in HSV plus a hue spread, and hands out randomly hue-shifted variants of it.
 */
package com.landevio.simplepatterns;

import android.graphics.Color;

import java.util.Random;

class BgColor {
    static Random random = new Random();

    float[] hsv = new float[3];
    int vary;

    public BgColor(float[] c, int vary) {
        hsv = c;
        this.vary = vary;
    }

    public BgColor(int c, int vary) {
        Color.colorToHSV(c, hsv);
        this.vary = vary;
    }

    public BgColor(String c, int vary) {
        this(Color.parseColor(c), vary);
    }

    public int getColor() {
        float[] sec = hsv.clone();
        // vary must be positive for nextInt. The shift uses integer halving, so with vary 20 the
        // hue moves by -10 to 9 degrees.
        sec[0] = (sec[0] - vary / 2 + random.nextInt(vary)) % 360f;
        return Color.HSVToColor(sec);
    }
}

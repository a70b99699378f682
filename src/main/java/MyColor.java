/*
 * Holds one colour both as a packed ARGB int and as an HSV array, and keeps the two in step. Each
 * setter changes one form and then rebuilds the other from it, so the getters can read the int
 * directly.
 */
import android.graphics.Color;

public class MyColor {
    float[] hsv = new float[3];
    int color;

    public MyColor(int c) {
        color = c;
        setHSV();
    }

    public MyColor(String c) {
        color = Color.parseColor(c);
        setHSV();
    }

    /**
     * The array is cloned, so later writes by the caller do not reach this object. HSV carries no
     * alpha, so the colour is opaque.
     */
    public MyColor(float[] c) {
        assert c.length == 3;
        hsv = c.clone();
        setColor(Color.HSVToColor(hsv));
    }

    /**
     * Rebuilds the int from hsv while keeping the current alpha, so hue, saturation and value
     * changes leave transparency alone. It then goes through setColor(int), which re-derives hsv
     * from the packed result.
     */
    private void setColor() {
        setColor(Color.HSVToColor(Color.alpha(color), hsv));
    }

    private void setHSV() {
        Color.colorToHSV(color, hsv);
    }

    int getColor() {
        return color;
    }

    void setColor(int c) {
        color = c;
        setHSV();
    }

    void setHue(float value) {
        hsv[0] = value;
        setColor();
    }

    void setSaturation(float value) {
        hsv[1] = value;
        setColor();
    }

    void setValue(float value) {
        hsv[2] = value;
        setColor();
    }

    int getRed() {
        return Color.red(color);
    }

    int getGreen() {
        return Color.green(color);
    }

    int getBlue() {
        return Color.blue(color);
    }

    int getAlpha() {
        return Color.alpha(color);
    }

    /**
     * Each channel setter repacks the int from its new value and the other three current channels,
     * then refreshes hsv. Under setAlpha that refresh leaves hsv unchanged, since HSV carries no
     * alpha.
     */
    void setRed(int c) {
        color = Color.argb(getAlpha(), c, getGreen(), getBlue());
        setHSV();
    }

    void setGreen(int c) {
        color = Color.argb(getAlpha(), getRed(), c, getBlue());
        setHSV();
    }

    void setBlue(int c) {
        color = Color.argb(getAlpha(), getRed(), getGreen(), c);
        setHSV();
    }

    void setAlpha(int c) {
        color = Color.argb(c, getRed(), getGreen(), getBlue());
        setHSV();
    }
}

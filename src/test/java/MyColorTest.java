/*
 * Checks that MyColor keeps its ARGB value and its hsv array in agreement as alpha, hue and one
 * channel are set in turn.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyColorTest {

    @Test
    public void keepsArgbAndHsvInStep() {
        MyColor color = new MyColor(new float[]{0, 1, 1});
        assertEquals(0xffff0000, color.getColor());

        color.setAlpha(0x80);
        color.setHue(120);
        assertEquals(0x8000ff00, color.getColor());

        // Full blue added to full green gives cyan, hue 180, and the alpha set earlier stays 0x80.
        color.setBlue(0xff);
        assertArrayEquals(new float[]{180, 1, 1}, color.hsv, .001f);
        assertEquals(0x80, color.getAlpha());
    }
}

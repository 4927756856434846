import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.IndexColorModel;

import org.junit.jupiter.api.Test;

public class PaletteTest {

    static int rgb(IndexColorModel cm, int index) {
        // The mask drops the alpha byte so colours compare as 0xRRGGBB.
        return cm.getRGB(index) & 0xffffff;
    }

    @Test
    void stretchesTheRampOverMinToMax() {
        IndexColorModel cm = Palette.getPalette("Grey", 100, 200);
        assertEquals(256, cm.getMapSize());
        assertEquals(0x000000, rgb(cm, 50));
        assertEquals(0x000000, rgb(cm, 100));
        // Half way: 127.5 rounds to 128, 0x80 in each component.
        assertEquals(0x808080, rgb(cm, 150));
        assertEquals(0xffffff, rgb(cm, 200));
        assertEquals(0xffffff, rgb(cm, 250));

        // With min at max there is no ramp between them, only its two ends.
        cm = Palette.getPalette("Grey", 100, 100);
        assertEquals(0x000000, rgb(cm, 100));
        // One above max is already at the far end of the ramp.
        assertEquals(0xffffff, rgb(cm, 101));
    }

    @Test
    void namedPalettesAndTheDefault() {
        // The viewer starts with the empty name; it and unknown names are Grey over 0..255.
        assertEquals(0x000000, rgb(Palette.getPalette(""), 0));
        assertEquals(0xffffff, rgb(Palette.getPalette("none"), 255));
        assertEquals(0xffffff, rgb(Palette.getPalette("Inverted"), 0));
        assertEquals(0x000000, rgb(Palette.getPalette("Inverted"), 255));

        // Over 0..4 each of the 5 colours falls exactly on one index.
        IndexColorModel rainbow = Palette.getPalette("Rainbow", 0, 4);
        int[] ramp = { 0x0000ff, 0x00ffff, 0x00ff00, 0xffff00, 0xff0000 };
        for (int i = 0; i < ramp.length; i++) assertEquals(ramp[i], rgb(rainbow, i));
    }
}

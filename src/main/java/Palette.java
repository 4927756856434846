import java.awt.image.IndexColorModel;

/**
 * The colour palettes of the 8-bit indexed spectrum image. Each palette is a ramp of colours
 * spaced evenly along it; the empty name and any unknown name give the first one, Grey.
 */
public class Palette {

    public static final String[] NAMES = { "Grey", "Inverted", "Rainbow" };

    /**
     * Indexed like NAMES: RAMPS[i] belongs to NAMES[i].
     */
    private static final int[][] RAMPS = {
        { 0x000000, 0xffffff },
        { 0xffffff, 0x000000 },
        { 0x0000ff, 0x00ffff, 0x00ff00, 0xffff00, 0xff0000 } };

    public static IndexColorModel getPalette(String name) {
        return getPalette(name, 0, 255);
    }

    /**
     * Stretches the ramp over min..max: an index at or below min gets the first colour, at or
     * above max the last, and between them the ramp at (index - min) / (max - min).
     */
    public static IndexColorModel getPalette(String name, int min, int max) {
        int[] ramp = RAMPS[0];
        for (int i = 0; i < NAMES.length; i++) {
            // Names are distinct, so at most one matches; a null name matches none and keeps Grey.
            if (NAMES[i].equals(name)) ramp = RAMPS[i];
        }
        byte[] r = new byte[256];
        byte[] g = new byte[256];
        byte[] b = new byte[256];

        for (int i = 0; i < 256; i++) {
            // With min equal to max, indices up to min get 0 and the rest 1, so the division is
            // never reached.
            float f = (i <= min) ? 0 : (i >= max) ? 1 : (float)(i - min) / (max - min);
            float pos = f * (ramp.length - 1);
            // The clamp keeps k + 1 inside the ramp at f = 1: with 5 colours pos is 4, k becomes 3
            // and t is 1, giving the last colour.
            int k = Math.min((int)pos, ramp.length - 2);
            float t = pos - k;
            r[i] = mix(ramp[k], ramp[k+1], 16, t);
            g[i] = mix(ramp[k], ramp[k+1], 8, t);
            b[i] = mix(ramp[k], ramp[k+1], 0, t);
        }
        return new IndexColorModel(8, 256, r, g, b);
    }

    /** One colour component, at the given bit shift, a fraction t of the way from c0 to c1. */
    private static byte mix(int c0, int c1, int shift, float t) {
        // Rounded, so Grey half way gives 127.5, which becomes 128, 0x80.
        return (byte)Math.round(((c0 >> shift) & 255) * (1 - t) + ((c1 >> shift) & 255) * t);
    }
}

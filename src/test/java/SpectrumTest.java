/*
 * Writes one small file per format with TestFiles and checks what Spectrum makes of it: raster
 * size, the row order of the display image, light curves and spectra read back as bytes, whether
 * rescaling is offered, and the axes and flux that Info derives. The cases are 8-bit FITS with a
 * time and frequency table, 16-bit FITS with axes from header keys, raw station files both gzipped
 * and plain, and P3 text.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reading the three file formats through new Spectrum(file), as JCSpectrum opens a file. */
public class SpectrumTest {

    /**
     * JUnit supplies a fresh temporary directory for each test.
     */
    @TempDir
    File dir;

    /**
     * Each int is cast to a byte, so values above 127 become the same negative bytes the raster
     * returns.
     */
    static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte)v[i];
        return b;
    }

    @Test
    void fits8BitWithAxisTable() throws Exception {
        // 3 channels (file rows) of 4 time steps; the display image has the last file row on top.
        byte[][] rows = { bytes(45, 45, 45, 45), bytes(10, 20, 30, 40), bytes(90, 91, 92, 93) };
        // The table's time column is scaled by 0.25, so time step 3 is 0.75 s after TIME-OBS
        // 12:30:15; frequencies follow file rows, so display row 0, the last file row, is 300 MHz.
        Spectrum s = new Spectrum(TestFiles.fits(new File(dir, "test.fits"), rows, "log(sfu)",
                                                 new int[] { 0, 1, 2, 3 },
                                                 new int[] { 100, 200, 300 }).getPath());
        Info info = s.getInfo();

        assertEquals(4, s.getRaster().getWidth());
        assertEquals(3, s.getRaster().getHeight());
        assertArrayEquals(bytes(90, 91, 92, 93), s.getLightcurve(0, 0, 4));
        // getSpectrum(x, y, n) reads column x downward from display row y; column 2 gives 92, 30,
        // 45 from the top.
        assertArrayEquals(bytes(92, 30, 45), s.getSpectrum(2, 0, 3));
        assertFalse(s.allowRescale());

        assertEquals("Test spectrum", info.content);
        assertEquals(12*3600 + 30*60 + 15 + 0.75, info.getTime(3), 1e-9);
        assertEquals(300f, info.getFreq(0));
        assertEquals(100f, info.getFreq(2));
        assertEquals("Flux =", info.getFluxTitle());
        assertEquals("sfu", info.getFluxUnit());
        // Stored 90 is 10^2 - 10 sfu, stored 45 is 0.
        assertEquals(90f, info.getFlux(0, 0), 1e-3);
        assertEquals(0f, info.getFlux(0, 2), 1e-3);
    }

    @Test
    void fits16BitWithoutAxisTable() throws Exception {
        short[][] rows = { { 0, 8, 16 }, { 800, 808, 816 } };
        Spectrum s = new Spectrum(TestFiles.fits(new File(dir, "test.fits"), rows, "digits",
                                                 null, null).getPath());
        Info info = s.getInfo();

        // ((v + 32768) & 65535) / 8, low byte: 0 -> 0, 8 -> 1, 800 -> 100.
        assertArrayEquals(bytes(100, 101, 102), s.getLightcurve(0, 0, 3));
        assertArrayEquals(bytes(0, 1, 2), s.getLightcurve(0, 1, 3));
        // Unlike the 8-bit FITS file, 16-bit data offers rescaling with another factor.
        assertTrue(s.allowRescale());
        // Axes from CRVAL/CDELT: 0.5 s a column from TIME-OBS, 10 MHz + 2 MHz a row.
        assertEquals(12*3600 + 30*60 + 15 + 1.0, info.getTime(2), 1e-9);
        assertEquals(10f, info.getFreq(0));
        assertEquals(12f, info.getFreq(1));
        assertEquals("digit", info.getFluxUnit());
    }

    @Test
    void rawGzippedWith2ByteValues() throws Exception {
        // 3 time steps of 2 channels.
        int[][] values = { { 800, 8 }, { 808, 16 }, { 816, 24 } };
        // The .gz ending makes TestFiles gzip the file; content word 5 gives the station content
        // string checked below.
        Spectrum s = new Spectrum(TestFiles.raw(dir, "station.raw.gz", 5, values).getPath());
        Info info = s.getInfo();

        assertEquals(3, s.getRaster().getWidth());
        // Time steps become the width and channels the height.
        assertEquals(2, s.getRaster().getHeight());
        // Channel c is display row c.
        assertArrayEquals(bytes(100, 101, 102), s.getLightcurve(0, 0, 3));
        assertArrayEquals(bytes(1, 2, 3), s.getLightcurve(0, 1, 3));
        assertTrue(s.allowRescale());
        assertEquals("IRASEB Station 5 ", info.content);
        // The end time lies 3 s after the start for these three time steps.
        assertEquals("10:00:30.0000", info.timeObs);
        assertEquals("10:00:33.0000", info.timeEnd);
        assertEquals("2026-3-7", info.date);
        assertEquals("channel", info.axisUnit2);
        // Raw values are shown as they are stored.
        assertEquals(808f, info.getFlux(1, 0));
    }

    @Test
    void rawPlainContent44KeepsTheUpperByte() throws Exception {
        // With content 44 each word keeps its upper byte: 0x3412 gives 0x34 and 0x35ff gives 0x35.
        int[][] values = { { 0x3412, 0x0501 }, { 0x35ff, 0x0600 } };
        Spectrum s = new Spectrum(TestFiles.raw(dir, "station.raw", 44, values).getPath());

        assertArrayEquals(bytes(0x34, 0x35), s.getLightcurve(0, 0, 2));
        assertArrayEquals(bytes(0x05, 0x06), s.getLightcurve(0, 1, 2));
        assertFalse(s.allowRescale());
        assertEquals("Phoenix-2 RAW Data", s.getInfo().content);
    }

    @Test
    void ppmText() throws Exception {
        int[][] rows = { { 128, 129, 130 }, { 200, 0, 255 } };
        // Each text row holds one value per pixel, with 255 written as the maximum.
        Spectrum s = new Spectrum(TestFiles.ppm(dir, rows).getPath());

        assertEquals(3, s.getRaster().getWidth());
        assertEquals(2, s.getRaster().getHeight());
        // Values are kept as they are, and the last text row is shown on top.
        assertArrayEquals(bytes(200, 0, 255), s.getLightcurve(0, 0, 3));
        assertArrayEquals(bytes(128, 129, 130), s.getLightcurve(0, 1, 3));
        // The flux at display (0, 0) is the first value of the last text row, 200, unscaled.
        assertEquals(200f, s.getInfo().getFlux(0, 0));
    }
}

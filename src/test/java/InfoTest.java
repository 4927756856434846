/*
 * Checks Info's time conversions in both directions and how a stored byte becomes a flux for each
 * kind of BUNIT, using an Info built straight from an in-memory FITS header rather than from a
 * file.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.DataBufferByte;

import nom.tam.fits.Header;
import org.junit.jupiter.api.Test;

public class InfoTest {

    @Test
    void timeStrings() {
        Info info = new Info(1, 1, 8, 1);
        assertEquals(45015.0, info.timeStringToDouble("12:30:15"), 1e-9);
        assertEquals(45015.123, info.timeStringToDouble("12:30:15.123"), 1e-9);
        assertEquals("01:02:05.5000", info.getTimeString(3725.5));
        // A fraction that rounds to a whole second carries into the seconds.
        assertEquals("01:02:06.0000", info.getTimeString(3725.99999));
    }

    /** An Info read from a header with this BUNIT, holding one row of two stored values. */
    static Info info(String bunit, int v0, int v1) throws Exception {
        // The header describes a 2 by 1 image, matching the one row of two bytes attached below;
        // axes are made from the header before the data is set.
        Header h = new Header();
        h.addValue("NAXIS1", 2, null);
        h.addValue("NAXIS2", 1, null);
        h.addValue("TIME-OBS", "12:30:15", null);
        h.addValue("BUNIT", bunit, null);
        Info info = new Info(h);
        info.createAxes();
        info.setDataBuffer(new DataBufferByte(new byte[][] { { (byte)v0, (byte)v1 } }, 2));
        return info;
    }

    @Test
    void polarizationIsShownInPercent() throws Exception {
        // Stored 192 and 64 lie 64 above and below 128 and read as +50 and -50 percent; the info
        // line shows the first as the integer 50.
        Info info = info("circular pol", 192, 64);

        assertEquals(50f, info.getFlux(0, 0), 1e-4);
        assertEquals(-50f, info.getFlux(1, 0), 1e-4);
        JCSpectrumInfo line = new JCSpectrumInfo(info);
        assertEquals("12:30:15.0000 at 0.0 MHz  Polarization =50 %", line.lSecondLine.getText());
    }

    @Test
    void aBunitNamingNeitherSfuNorPolShowsTheStoredValue() throws Exception {
        // Neither value is scaled: 200 reads back as 200.
        Info info = info("digits", 200, 7);

        assertEquals(200f, info.getFlux(0, 0));
    }
}

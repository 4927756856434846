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

    @Test
    void polarizationIsShownInPercent() throws Exception {
        Header h = new Header();
        h.addValue("NAXIS1", 2, null);
        h.addValue("NAXIS2", 1, null);
        h.addValue("TIME-OBS", "12:30:15", null);
        h.addValue("BUNIT", "circular pol", null);
        Info info = new Info(h);
        info.createAxes();
        info.setDataBuffer(new DataBufferByte(new byte[][] { { (byte)192, 64 } }, 2));

        assertEquals(50f, info.getFlux(0, 0), 1e-4);
        assertEquals(-50f, info.getFlux(1, 0), 1e-4);
        JCSpectrumInfo line = new JCSpectrumInfo(info);
        assertEquals("12:30:15.0000 at 0.0 MHz  Polarization =50 %", line.lSecondLine.getText());
    }
}

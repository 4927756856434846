import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.function.IntBinaryOperator;
import java.util.zip.GZIPOutputStream;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.BinaryTable;
import nom.tam.fits.Fits;
import nom.tam.fits.Header;
import nom.tam.util.BufferedFile;

/** Writes the small spectrum files that the tests open. */
public class TestFiles {

    /**
     * A FITS image (byte[][] for 8 bits, short[][] for 16), rows in file order. With times and
     * freqs, a binary table HDU with one row of two int columns holds the axes.
     */
    public static File fits(File file, Object rows, String bunit, int[] times, int[] freqs)
        throws Exception {
        Fits f = new Fits();
        // The array type picks the image depth: byte[][] gives 8 bits, short[][] 16.
        BasicHDU<?> image = Fits.makeHDU(rows);
        Header h = image.getHeader();
        // The tests' expected times, axes, unit and content come from these values.
        h.addValue("TIME-OBS", "12:30:15", null);
        h.addValue("TIME-END", "12:30:17", null);
        h.addValue("BUNIT", bunit, null);
        h.addValue("CONTENT", "Test spectrum", null);
        h.addValue("CRVAL1", 0.0, null);
        h.addValue("CDELT1", 0.5, null);
        h.addValue("CRVAL2", 10.0, null);
        h.addValue("CDELT2", 2.0, null);
        f.addHDU(image);
        if (times != null) {
            // A single row whose two cells each hold a whole int array.
            BasicHDU<?> table = Fits.makeHDU(new BinaryTable(new Object[][] { { times, freqs } }));
            Header t = table.getHeader();
            t.addValue("TTYPE1", "Time", null);
            t.addValue("TTYPE2", "Frequency", null);
            // Scales the time column: stored 3 reads as 0.75 s.
            t.addValue("TSCAL1", 0.25, null);
            t.addValue("TZERO1", 0.0, null);
            t.addValue("TSCAL2", 1.0, null);
            t.addValue("TZERO2", 0.0, null);
            f.addHDU(table);
        }
        try (BufferedFile bf = new BufferedFile(file, "rw")) {
            f.write(bf);
        }
        return file;
    }

    /**
     * An 8-bit FITS image without the axis table, whose display row r (the last file row on
     * top) holds value(x, r).
     */
    public static File fits(File file, int width, int height, IntBinaryOperator value)
        throws Exception {
        // Indexed [file row][column].
        byte[][] rows = new byte[height][width];
        for (int r = 0; r < height; r++)
            for (int x = 0; x < width; x++) rows[height - 1 - r][x] = (byte)value.applyAsInt(x, r);
        return fits(file, rows, "log(sfu)", null, null);
    }

    /**
     * A raw station file: 0xFF, a 96-byte header of 16-bit little-endian words, then one row of
     * channels.length 2-byte values for each time step. values[t][c] is channel c at time t.
     */
    public static File raw(File dir, String name, int content, int[][] values) throws Exception {
        File file = new File(dir, name);
        // Channels per time step; every row of values must have this length and at least one row
        // is needed.
        int depth = values[0].length;
        // 96 header bytes plus 2 per value: 3 steps of 2 channels take 108 bytes.
        byte[] b = new byte[96 + 2 * depth * values.length];
        int[] words = new int[48];
        // Words 3..5 are read back as info.date and words 6..8 as info.timeObs.
        words[3] = 2026; words[4] = 3; words[5] = 7;
        words[6] = 10; words[7] = 0; words[8] = 30;
        // words[44] is the content code, such as 5 or 44 in the tests.
        words[10] = 2; words[14] = depth; words[16] = depth; words[44] = content;
        for (int i = 0; i < 48; i++) {
            // Little-endian: low byte first.
            b[2*i] = (byte)words[i];
            b[2*i+1] = (byte)(words[i] >> 8);
        }
        // After the loop, which would otherwise write over it with the low byte of word 0.
        b[0] = (byte)0xFF;
        for (int t = 0; t < values.length; t++)
            for (int c = 0; c < depth; c++) {
                // Values run time step by time step, channels within a step.
                b[96 + 2*(t*depth+c)] = (byte)values[t][c];
                b[96 + 2*(t*depth+c) + 1] = (byte)(values[t][c] >> 8);
            }
        // A ".gz" name writes the same bytes gzip-compressed.
        try (OutputStream os = name.endsWith(".gz")
             ? new GZIPOutputStream(new FileOutputStream(file)) : new FileOutputStream(file)) {
            os.write(b);
        }
        return file;
    }

    /** A P3 text image: "P3", a comment line, the size, the maximum, then a line for each row. */
    public static File ppm(File dir, int[][] rows) throws Exception {
        File file = new File(dir, "test.ppm");
        try (PrintWriter w = new PrintWriter(file)) {
            w.println("P3");
            w.println("# test");
            // Width, then height.
            w.println(rows[0].length + " " + rows.length);
            // The maximum is 255 and values are written as given.
            w.println("255");
            for (int[] row : rows) {
                StringBuilder sb = new StringBuilder();
                for (int v : row) sb.append(v).append(' ');
                w.println(sb.toString().trim());
            }
        }
        return file;
    }
}

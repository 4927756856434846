/*
 * Drives the real Viewer through its main method, menus, mouse and dialogs, then checks the
 * spectrum's state. One shared Robot moves and clicks the pointer in screen coordinates, while
 * menu clicks and component changes run on the event dispatch thread through invokeAndWait; idle()
 * lets both settle before anything is read. Modal dialogs are opened with invokeLater, so the test
 * thread stays free to find them by polling. Components are found by class in tree order, tests
 * tell sliders and scroll bars apart by that order, and every window is disposed after each test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntBinaryOperator;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The viewer's jobs, driven as a user drives them, under Xvfb. */
public class ViewerTest {

    /**
     * JUnit gives each test a fresh directory for the files it writes.
     */
    @TempDir
    File dir;

    /**
     * Created on the first start and then shared by every test here and by SynthTest; the 20 ms
     * auto delay follows each generated event so windows have time to react.
     */
    static Robot robot;

    @AfterEach
    void close() throws Exception {
        disposeWindows();
    }

    /**
     * Disposes every window, dialogs and the synthesizer included, on the event thread; otherwise
     * a frame from one test would still be found by the next test's search of the frames.
     */
    static void disposeWindows() throws Exception {
        onEdt(() -> { for (Window w : Window.getWindows()) w.dispose(); });
    }

    /**
     * Blocks until r has run on the event dispatch thread; an exception thrown there comes back
     * wrapped in InvocationTargetException.
     */
    static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /**
     * waitForIdle flushes native input; the empty task then returns only after every event posted
     * before it has been handled.
     */
    static void idle() throws Exception {
        robot.waitForIdle();
        onEdt(() -> { });
    }

    /** Starts the program as its main does, and returns its window. */
    static Viewer start(String... args) throws Exception {
        // The Robot is made lazily, on the first call that needs the screen.
        if (robot == null) {
            robot = new Robot();
            robot.setAutoDelay(20);
        }
        // main only queues the window's creation with invokeLater, so idle must run before the
        // frame can be found.
        Viewer.main(args);
        idle();
        // Frames from earlier starts are skipped once disposed, since they no longer show.
        for (Frame f : Frame.getFrames())
            if (f instanceof Viewer && f.isShowing()) return (Viewer)f;
        throw new AssertionError("no viewer window");
    }

    /**
     * Depth first, adding each child before its descendants, in container index order; tests pick
     * sliders and scroll bars by position in this list.
     */
    static <T> List<T> findAll(Container c, Class<T> cls) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (cls.isInstance(child)) found.add(cls.cast(child));
            if (child instanceof Container) found.addAll(findAll((Container)child, cls));
        }
        return found;
    }

    /**
     * The first match in that order; with no match, get(0) throws IndexOutOfBoundsException.
     */
    static <T> T find(Container c, Class<T> cls) {
        return findAll(c, cls).get(0);
    }

    /**
     * Searches every menu for an item with this text; the first match wins, and none fails the
     * test.
     */
    static JMenuItem item(Viewer v, String text) {
        JMenuBar jmb = v.getJMenuBar();
        for (int i = 0; i < jmb.getMenuCount(); i++)
            for (int j = 0; j < jmb.getMenu(i).getItemCount(); j++)
                if (jmb.getMenu(i).getItem(j).getText().equals(text)) return jmb.getMenu(i).getItem(j);
        throw new AssertionError("no menu item " + text);
    }

    /**
     * doClick fires the item's action on the event thread, the same path as a user's choice; idle
     * waits for its effects before returning.
     */
    static void click(Viewer v, String text) throws Exception {
        onEdt(() -> item(v, text).doClick());
        idle();
    }

    /** Clicks a menu item that opens a modal dialog, and returns the dialog. */
    static JDialog clickForDialog(Viewer v, String text) throws Exception {
        // invokeLater rather than onEdt, because the item's action blocks in the modal dialog and
        // waiting for it would not return until the dialog closes.
        SwingUtilities.invokeLater(() -> item(v, text).doClick());
        return dialog();
    }

    /**
     * Polls every 50 ms, at most 100 times, about 5 s in all, for the first showing JDialog.
     */
    static JDialog dialog() throws Exception {
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing()) return (JDialog)w;
        }
        throw new AssertionError("no dialog");
    }

    /** Drags the pointer over the image from one point to another, in image component pixels. */
    static Rectangle drag(Viewer v, int x0, int y0, int x1, int y1) throws Exception {
        // The drag is given in component pixels, but the returned region comes from the spectrum,
        // in image pixels.
        JCSpectrumImage image = find(v, JCSpectrumImage.class);
        Point p = image.getLocationOnScreen();
        robot.mouseMove(p.x + x0, p.y + y0);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        // The middle move happens with the button held, so it arrives as a drag before the
        // release.
        robot.mouseMove(p.x + (x0 + x1) / 2, p.y + (y0 + y1) / 2);
        robot.mouseMove(p.x + x1, p.y + y1);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        idle();
        return spectrum(v).getRoi();
    }

    static JCSpectrum spectrum(Viewer v) {
        // The cast holds only once a file has opened; before that the content pane is the frame's
        // own.
        return (JCSpectrum)v.getContentPane();
    }

    /**
     * Each byte is masked with 0xff, so stored 128..255 read as positive values.
     */
    static int[] column(Viewer v, int x, int height) {
        byte[] b = spectrum(v).getSpectrum(x, 0, height);
        int[] c = new int[height];
        for (int i = 0; i < height; i++) c[i] = b[i] & 0xff;
        return c;
    }

    static int[] row(Viewer v, int y, int width) {
        int[] r = new int[width];
        // One getSpectrum call per column, of length 1, reads display row y.
        for (int x = 0; x < width; x++) r[x] = spectrum(v).getSpectrum(x, y, 1)[0] & 0xff;
        return r;
    }

    File fits(String name, int width, int height, IntBinaryOperator value) throws Exception {
        return TestFiles.fits(new File(dir, name), width, height, value);
    }

    @Test
    void opensTheArgumentAndKeepsItWhenAnotherCannotBeRead() throws Exception {
        // With no argument the window starts empty, and a spectrum command returns before touching
        // anything.
        Viewer empty = start();
        click(empty, "Integrate");   // nothing open: the items do nothing
        assertFalse(empty.getContentPane() instanceof JCSpectrum);
        onEdt(empty::dispose);

        Viewer v = start(fits("a.fits", 200, 100, (x, r) -> x).getPath());
        JCSpectrum shown = spectrum(v);
        assertEquals(new Rectangle(0, 0, 200, 100), find(v, JCSpectrumImage.class).getView());

        File bad = new File(dir, "bad.fits");
        Files.writeString(bad.toPath(), "not a spectrum");
        // open is queued, not waited for, since its error message is a modal dialog that holds the
        // event thread until dismissed.
        SwingUtilities.invokeLater(() -> v.open(bad.getPath()));
        JDialog d = dialog();
        assertEquals("Cannot read " + bad.getPath(), find(d, JOptionPane.class).getMessage());
        onEdt(d::dispose);
        idle();
        // The failed open kept the very same spectrum object as the content pane.
        assertSame(shown, spectrum(v));

        // A file wider than the screen gives a window no larger than the screen.
        File wide = fits("wide.fits", 3000, 50, (x, r) -> x);
        onEdt(() -> v.open(wide.getPath()));
        idle();
        assertTrue(v.getWidth() <= Toolkit.getDefaultToolkit().getScreenSize().width);
        // The view still covers the whole image although the window was clamped.
        assertEquals(new Rectangle(0, 0, 3000, 50), find(v, JCSpectrumImage.class).getView());
    }

    @Test
    void pointerShowsTimeFrequencyAndValueAndAClickPinsIt() throws Exception {
        Viewer v = start(fits("a.fits", 200, 100, (x, r) -> x + r).getPath());
        JCSpectrumImage image = find(v, JCSpectrumImage.class);
        JCSpectrumInfo line = find(v, JCSpectrumInfo.class);
        Point p = image.getLocationOnScreen();
        // The pointer first rests near the corner, so the info line holds an earlier text to
        // compare against.
        robot.mouseMove(p.x + 1, p.y + 1);
        idle();
        String before = line.lSecondLine.getText();

        int x = image.getWidth() * 3 / 4, y = image.getHeight() / 3;
        robot.mouseMove(p.x + x, p.y + y);
        idle();
        // Component pixels are mapped to image pixels through the image itself, so the expected
        // time, frequency and flux match what the info line uses.
        int px = image.pixToImageX(x), py = image.pixToImageY(y);
        Info info = line.mInfo;
        String text = line.lSecondLine.getText();
        assertNotEquals(before, text);
        assertTrue(text.startsWith(info.getTimeString(info.getPixelTime(px, py))), text);
        assertTrue(text.contains(" at " + info.getFreq(py) + " MHz"), text);
        // The flux follows "Flux =" as an int, with no space.
        assertTrue(text.endsWith("Flux =" + (int)info.getFlux(px, py) + " sfu"), text);

        // The first click pins the point, the second releases it.
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        idle();
        assertTrue(image.isPointSelected());
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        idle();
        assertFalse(image.isPointSelected());
    }

    @Test
    void zoomToTheRegionScrollAndUnzoomAll() throws Exception {
        Viewer v = start(fits("a.fits", 200, 100, (x, r) -> x).getPath());
        JCSpectrumImage image = find(v, JCSpectrumImage.class);
        int w = image.getWidth(), h = image.getHeight();
        Rectangle roi = drag(v, w / 4, h / 4, w / 2, h / 2);
        // Loose bounds, since the pixels a drag covers depend on the size the window gave the
        // image component.
        assertTrue(roi.width > 10 && roi.width < 100 && roi.height > 5 && roi.height < 50, "" + roi);

        click(v, "Zoom");
        assertEquals(roi, image.getView());
        List<JScrollBar> bars = findAll(v, JScrollBar.class);
        // By component order the vertical bar comes first; after Zoom each bar's value and visible
        // amount equal the region's position and size.
        JScrollBar vert = bars.get(0), horiz = bars.get(1);
        assertEquals(roi.x, horiz.getValue());
        assertEquals(roi.width, horiz.getVisibleAmount());
        assertEquals(roi.y, vert.getValue());
        assertEquals(roi.height, vert.getVisibleAmount());

        // Moving the horizontal bar by 10 moves the view by 10 and keeps its size.
        onEdt(() -> horiz.setValue(roi.x + 10));
        assertEquals(new Rectangle(roi.x + 10, roi.y, roi.width, roi.height), image.getView());

        click(v, "Unzoom all");
        assertEquals(new Rectangle(0, 0, 200, 100), image.getView());
        assertEquals(200, horiz.getVisibleAmount());
    }

    @Test
    void coloursFollowTheSlidersRescaleAndPalette() throws Exception {
        Viewer v = start(fits("a.fits", 200, 100, (x, r) -> x < 100 ? 50 : 150).getPath());
        JCSpectrumImage image = find(v, JCSpectrumImage.class);
        List<JSlider> sliders = findAll(v, JSlider.class);
        // The first slider found sets the maximum, the second the minimum.
        JSlider max = sliders.get(0), min = sliders.get(1);

        // The left half stores 50, below min 100, so black; the right half stores 150, half way
        // from 100 to 200, where 255 times 0.5 rounds to grey 0x80.
        onEdt(() -> { min.setValue(100); max.setValue(200); });
        assertEquals(0x000000, paintedAt(image, 0.25));
        assertEquals(0x808080, paintedAt(image, 0.75));

        // Rescale colours sets the sliders to the image's least and greatest values, 50 and 150,
        // so the halves take the two ends of the ramp.
        click(v, "Rescale colours");
        assertEquals(50, min.getValue());
        assertEquals(150, max.getValue());
        assertEquals(0x000000, paintedAt(image, 0.25));
        assertEquals(0xffffff, paintedAt(image, 0.75));

        click(v, "Inverted");
        assertEquals(0xffffff, paintedAt(image, 0.25));
        assertEquals(0x000000, paintedAt(image, 0.75));
    }

    /** The colour the image paints at a fraction of its width, half way down. */
    static int paintedAt(JCSpectrumImage image, double fx) throws Exception {
        // Paints into an off-screen RGB image on the event thread, so the colour read does not
        // depend on the screen.
        BufferedImage b = new BufferedImage(image.getWidth(), image.getHeight(),
                                            BufferedImage.TYPE_INT_RGB);
        onEdt(() -> image.paint(b.getGraphics()));
        return b.getRGB((int)(image.getWidth() * fx), image.getHeight() / 2) & 0xffffff;
    }

    @Test
    void integrateBackgroundAndShiftChannelWorkOnTheRegion() throws Exception {
        // Each display row r repeats r, r+40, r+80, r+120 across x, so a run's average differs
        // from its pixels; row 30 repeats 30, 70, 110, 150.
        String file = fits("a.fits", 200, 100, (x, r) -> r + 40 * (x % 4)).getPath();
        Viewer v = start(file);
        JCSpectrumImage image = find(v, JCSpectrumImage.class);
        int w = image.getWidth(), h = image.getHeight();

        // Integrate: each run of roi.width pixels in a row becomes its average.
        Rectangle roi = drag(v, w / 8, h / 4, w / 3, h / 2);
        int[] before = row(v, 30, 200);
        click(v, "Integrate");
        int[] after = row(v, 30, 200);
        // Runs start at 0, not at the region's x, and step by its width; a tail shorter than one
        // run stays unchanged.
        for (int start = 0; start + roi.width <= 200; start += roi.width) {
            long sum = 0;
            for (int x = start; x < start + roi.width; x++) sum += before[x];
            for (int x = start; x < start + roi.width; x++)
                assertEquals(Math.round((double)sum / roi.width), after[x], "x " + x);
        }
        int rest = 200 % roi.width;
        for (int x = 200 - rest; x < 200; x++) assertEquals(before[x], after[x]);

        // Background: each channel less its average over the region's columns, not below 0.
        onEdt(() -> v.open(file));
        roi = drag(v, w / 8, h / 4, w / 3, h / 2);
        before = row(v, 30, 200);
        click(v, "Background");
        after = row(v, 30, 200);
        long sum = 0;
        for (int x = roi.x; x < roi.x + roi.width; x++) sum += before[x];
        long avg = Math.round((double)sum / roi.width);
        // Where the average exceeds a pixel, the result is clamped to 0.
        for (int x = 0; x < 200; x++) assertEquals(Math.max(0, before[x] - avg), after[x]);

        // Shift channel: the region's rows y..y+height move, in order, to the end.
        onEdt(() -> v.open(file));
        roi = drag(v, w / 8, h / 4, w / 3, h / 2);
        int[] col = column(v, 0, 100);
        click(v, "Shift channel");
        List<Integer> expected = new ArrayList<>();
        // The bounds are inclusive: with roi.y 25 and height 24, rows 25..49 are 25 rows, one more
        // than the height, and they follow rows 0..24 and 50..99.
        for (int y = 0; y < 100; y++)
            if (y < roi.y || y > roi.y + roi.height) expected.add(col[y]);
        for (int y = roi.y; y <= roi.y + roi.height; y++) expected.add(col[y]);
        int[] shifted = column(v, 0, 100);
        for (int y = 0; y < 100; y++) assertEquals(expected.get(y), shifted[y], "row " + y);
    }

    @Test
    void rescaleA16BitImageWithAnotherFactor() throws Exception {
        // Every stored value is 6400, so any pixel shows the effect of the factor.
        short[][] rows = new short[20][50];
        for (short[] r : rows) Arrays.fill(r, (short)6400);
        File f = TestFiles.fits(new File(dir, "a.fits"), rows, "digits", null, null);
        Viewer v = start(f.getPath());
        // ((6400 + 32768) / 8) & 255 = 32
        assertEquals(32, column(v, 0, 1)[0]);

        JDialog d = clickForDialog(v, "Rescale image...");
        JTextField factor = find(d, JTextField.class);
        assertEquals("8.0", factor.getText());
        // The first button found is the dialog's OK; its value, 64, goes back to actionPerformed,
        // which stores the factor and rescales.
        onEdt(() -> { factor.setText("64"); find(d, JButton.class).doClick(); });
        idle();
        // ((6400 + 32768) / 64) & 255 = 100
        assertEquals(64f, spectrum(v).getScaleFactorShort());
        assertEquals(100, column(v, 0, 1)[0]);
        // The last column's bottom row changes too, so the whole image was rescaled, not only the
        // visible part.
        assertEquals(100, column(v, 49, 20)[19]);
    }
}

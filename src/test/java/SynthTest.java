import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.IntStream;

import javax.swing.JButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The synthesizer as the viewer opens it, on a file with a bright left half and a dark right
 * half. Sound goes to the ALSA stand-in in stubs/asound.conf, which keeps it in
 * target/played.raw.
 */
public class SynthTest {

    @TempDir
    File dir;

    Viewer viewer;
    Synth synth;
    int w, h;

    @BeforeEach
    void open() throws Exception {
        // Columns below 100 hold 200, the rest 0, on every row.
        File f = TestFiles.fits(new File(dir, "a.fits"), 200, 100, (x, r) -> x < 100 ? 200 : 0);
        viewer = ViewerTest.start(f.getPath());
        ViewerTest.click(viewer, "Synthesizer...");
        // Frame.getFrames also lists disposed frames, so only the showing Synth is taken.
        for (Frame fr : Frame.getFrames())
            if (fr instanceof Synth && fr.isShowing()) synth = (Synth)fr;
        // Beside the viewer, as a user moves it, so that it does not cover the image.
        ViewerTest.onEdt(() -> synth.setLocation(viewer.getWidth(), 0));
        JCSpectrumImage image = ViewerTest.find(viewer, JCSpectrumImage.class);
        w = image.getWidth();
        h = image.getHeight();
    }

    @AfterEach
    void close() throws Exception {
        ViewerTest.disposeWindows();
    }

    /** Saves the region to a WAVE file and returns its bytes; checks the size. */
    byte[] save(Rectangle roi) throws Exception {
        File wav = new File(dir, "out.wav");
        // save works on synthThread; the loop below waits for it to end before the file is read.
        synth.save(wav.getPath());
        while (synth.synthThread.isAlive()) Thread.sleep(20);
        byte[] b = Files.readAllBytes(wav.toPath());
        // 44 header bytes, then a tone a column of 0.1 s at 22050 frames/s, 4 bytes a frame.
        assertEquals(44 + roi.width * 2205 * 4, b.length);
        assertEquals("RIFF", new String(b, 0, 4));
        // Only the samples, without the header, so play can be compared with them.
        return Arrays.copyOfRange(b, 44, b.length);
    }

    static int distinctSamples(byte[] data) {
        // Reads little-endian 16-bit samples; the short cast restores the sign.
        return (int)IntStream.range(0, data.length / 2)
            .map(i -> (short)((data[2*i] & 0xff) | (data[2*i+1] << 8))).distinct().count();
    }

    @Test
    void saveGivesSoundForABrightRegionAndSilenceForADarkOne() throws Exception {
        Rectangle bright = ViewerTest.drag(viewer, w / 10, h / 4, w / 4, h / 2);
        // Over 100 distinct samples means a changing wave, not a constant level.
        assertTrue(distinctSamples(save(bright)) > 100);

        Rectangle dark = ViewerTest.drag(viewer, w * 3 / 4, h / 4, w * 9 / 10, h / 2);
        byte[] silence = save(dark);
        // A dark region gives only zero bytes.
        assertArrayEquals(new byte[silence.length], silence);
    }

    @Test
    void playSendsTheSamplesToTheSoundLine() throws Exception {
        Rectangle roi = ViewerTest.drag(viewer, w / 10, h / 4, w / 5, h / 2);
        byte[] saved = save(roi);

        File played = new File("target/played.raw");
        // Deleted first so a file left by an earlier run cannot pass the comparison.
        played.delete();
        // play also runs on synthThread; the loop below waits for it.
        synth.play();
        while (synth.synthThread.isAlive()) Thread.sleep(20);
        assertArrayEquals(saved, Files.readAllBytes(played.toPath()));
    }

    @Test
    void baseSliderAtZeroStillGivesATone() throws Exception {
        // Set on the event thread, as a user's drag would be.
        ViewerTest.onEdt(() -> synth.jBase.setValue(0));
        Rectangle roi = ViewerTest.drag(viewer, w / 10, h / 4, w / 5, h / 2);
        assertTrue(distinctSamples(save(roi)) > 100);
    }

    @Test
    void closeHidesTheSynthesizer() throws Exception {
        ViewerTest.onEdt(() -> {
            for (JButton b : ViewerTest.findAll(synth.getContentPane(), JButton.class))
                if (b.getText().equals("Close")) b.doClick();
        });
        assertFalse(synth.isVisible());
    }
}

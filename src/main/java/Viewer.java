/*
 * Opens a spectrum file into a JCSpectrum that becomes the frame's content pane, and sends every
 * menu item through one listener that matches on the item's text. Menu labels also serve as
 * command strings, so a label in the constructor and its string in actionPerformed must change
 * together; the palette menu uses Palette.NAMES for both. The one Synth lives as long as the frame
 * and is given each newly opened spectrum, so it works on what is shown. Until a file opens, only
 * Open and Quit do anything.
 */
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The start: a window that shows one spectrum file as a JCSpectrum, with menus for every job on
 * it and the synthesizer. The file named as the first argument is opened at start.
 */
public class Viewer extends JFrame implements ActionListener {

    /**
     * Null until the first readable file opens; actionPerformed returns before any spectrum
     * command while it is null.
     */
    private JCSpectrum mSpectrum = null;
    /**
     * One synthesizer for the whole window; open() rebinds it rather than making a new one.
     */
    private Synth      mSynth = new Synth();

    public Viewer() {
        setTitle("Spectrum Viewer");

        JMenuBar jmb = new JMenuBar();
        jmb.add(createMenu("File", new String[] { "Open...", "Quit" }));
        jmb.add(createMenu("View", new String[] { "Zoom", "Unzoom", "Unzoom all",
                                                  "Rescale colours" }));
        jmb.add(createMenu("Palette", Palette.NAMES));
        jmb.add(createMenu("Process", new String[] { "Integrate", "Background",
                                                     "Shift channel", "Rescale image..." }));
        jmb.add(createMenu("Synthesizer", new String[] { "Synthesizer..." }));
        setJMenuBar(jmb);

        setSize(400, 300);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }

    /**
     * This frame listens to every item, so each item's text arrives as the action command compared
     * in actionPerformed.
     */
    private JMenu createMenu(String title, String[] items) {
        JMenu jm = new JMenu(title);
        for (int i = 0; i < items.length; i++) {
            JMenuItem jmi = new JMenuItem(items[i]);
            jmi.addActionListener(this);
            jm.add(jmi);
        }
        return jm;
    }

    /**
     * Shows the file in this window. A file that can't be read is reported, and what was open
     * stays.
     */
    public final void open(String fileName) {
        JCSpectrum spectrum;
        // The spectrum is built into a local first, so a failed read leaves mSpectrum, the
        // synthesizer and the content pane as they were.
        try {
            spectrum = new JCSpectrum(fileName);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Cannot read " + fileName,
                                          "Open", JOptionPane.ERROR_MESSAGE);
            return;
        }
        mSpectrum = spectrum;
        mSynth.setSpectrum(mSpectrum);
        setContentPane(mSpectrum);

        // pack sizes the window to the content's preferred size, then each side is clamped to the
        // screen; a preferred width of 3000 on a 1920-pixel screen leaves 1920.
        pack();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        setSize(Math.min(getWidth(), screen.width), Math.min(getHeight(), screen.height));
        // Layout is redone at the clamped size, and only after that does unzoomAll reset the view.
        validate();
        mSpectrum.unzoomAll();
    }

    public final void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();

        if (cmd.equals("Open...")) {
            FileDialog fdFileDialog = new FileDialog(this, "Open Spectrum File ...",
                                                     FileDialog.LOAD);
            fdFileDialog.setVisible(true);
            // getFile is null when the dialog is cancelled; otherwise directory and name are
            // joined into one path.
            if (fdFileDialog.getFile() != null)
                open(new File(fdFileDialog.getDirectory(), fdFileDialog.getFile()).getPath());
            return;
        }
        if (cmd.equals("Quit"))
            System.exit(0);

        if (mSpectrum == null)
            return;

        // Each palette name is its own command, and a match passes that same name to the spectrum.
        for (int i = 0; i < Palette.NAMES.length; i++) {
            if (cmd.equals(Palette.NAMES[i])) mSpectrum.setPaletteName(cmd);
        }
        if (cmd.equals("Zoom")) mSpectrum.zoom();
        if (cmd.equals("Unzoom")) mSpectrum.unzoom();
        if (cmd.equals("Unzoom all")) mSpectrum.unzoomAll();
        if (cmd.equals("Rescale colours")) mSpectrum.rescaleColor();
        if (cmd.equals("Integrate")) mSpectrum.integrate();
        if (cmd.equals("Background")) mSpectrum.background();
        if (cmd.equals("Shift channel")) mSpectrum.shiftChannel();
        // The prompt appears only when the spectrum allows rescaling, with the current factor as
        // default text; Cancel gives null and changes nothing, and text that is not a number makes
        // parseFloat throw NumberFormatException.
        if (cmd.equals("Rescale image...") && mSpectrum.allowRescale()) {
            String factor = JOptionPane.showInputDialog(this, "Scale factor",
                                                        Float.toString(mSpectrum.getScaleFactorShort()));
            if (factor == null)
                return;
            mSpectrum.setScaleFactorShort(Float.parseFloat(factor));
            mSpectrum.rescaleImage();
        }
        if (cmd.equals("Synthesizer...")) mSynth.openDialog();
    }

    public static void main(final String[] args) {
        // The frame is built, shown and given its file on the event dispatch thread, as Swing
        // requires.
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Viewer viewer = new Viewer();
                    viewer.setVisible(true);
                    if (args.length > 0)
                        viewer.open(args[0]);
                }
            });
    }
}

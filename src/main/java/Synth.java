/*
 * Turns a rectangle selected in a spectrum image into sound by additive synthesis, either played
 * through the sound card or written to a WAVE file. Each image column becomes one tone of fixed
 * length, and each row drives one sine oscillator whose loudness follows that pixel's value. The
 * frame holds sliders for tone length, attack, frequency mapping and gain, plus Play, Save, Stop
 * and Close buttons. Play and Save each build a SynthThread that starts itself at once. That
 * thread reads the outer object's slider fields and writes its sizes and oscillator arrays back
 * into it, so only one thread may run at a time.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.RandomAccessFile;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Synth extends JFrame {
    /**
     * Holds one tone of interleaved 16-bit stereo frames; initSynthThread sizes it to
     * nFramesPerTone * nFrameSize bytes, and addSpectrum refills it for each column.
     */
    byte sound[];
    double omega[];         // Angular frequencies of the tones per sample
    /**
     * Indexed by image row, like omega: phase offset, target amplitude, the previous tone's
     * amplitude, and the per-frame attack slope between them.
     */
    double phi[], amp[], ampLast[], ampAttack[];
    int nFramesPerTone;     // Number of frames per tone
    int nSampleFrequency = 22050;  // Samples per second (44100 for CD quality)
    /**
     * The float literal widens to roughly 0.1000000015, so the default gives (int)(22050 * 0.1) =
     * 2205 frames per tone.
     */
    double fToneDuration = 0.1f;  // ToneDuration in seconds;
    JSlider jToneDuration;
    double fAttackFraction = 0.1f;  // Fraction of the tone duration used for the attack
    JSlider jAttackFraction;
    int nAChannel;               // Channel [A]
    JSlider jAChannel;
    int nBase;                   // Base for cordwise frequency scale
    JSlider jBase;
    int nGain;                   // Gain factor in percent
    JSlider jGain;
    String audioFileName;        // Name of the last saved audio file
    int nFramesAttack;           // Number of frames for the attack range

    int nSampleSizeBits = 16;
    int nChannels = 2;
    /**
     * Two channels of 16-bit samples, so 4 bytes per frame; addSpectrum advances its write index
     * by this amount.
     */
    int nFrameSize = 4;
    int nFrameRate = nSampleFrequency;
    /**
     * Left false, so the format is little-endian, which matches the low-byte-first order
     * addSpectrum writes.
     */
    boolean bBigEndian;

    /**
     * Set from the height of the selected rectangle in initSynthThread: one oscillator per image
     * row.
     */
    int nFreq;
    int nTones;
    int nMinAmp, nMaxAmp;  // range of spectrum image

    int nFrames;
    int nToneBuffer = 20;

    /**
     * Written by the Stop button on the event thread and read by the synthesis loop in run, so
     * volatile makes the change visible between the threads.
     */
    volatile boolean playContinue;
    JCSpectrum spectrum;
    SynthThread synthThread;

    /**
     * Builds the control window hidden; openDialog shows it, and setSpectrum must be called before
     * Play, Save or Stop do anything.
     */
    public Synth() {
        setTitle("RAPP Syntesizer");

        nGain = 50;           // Gain factor
        nToneBuffer = 20;     // Number of tones to buffer
        nBase = 7;            // Base for frequency scale
        nAChannel = 0;        // Channel of tone A

        // Tone duration
        JLabel lToneDuration = new JLabel("Tone Duration = ");
        JLabel lToneUnit = new JLabel("ms");
        final JLabel lToneDuration_value = new
                JLabel(Integer.toString((int)(fToneDuration * 1000)));

        jToneDuration = new JSlider(JSlider.HORIZONTAL, 0, 1000,
                (int)(fToneDuration * 1000));
        jToneDuration.setMajorTickSpacing(200);
        jToneDuration.setMinorTickSpacing(50);
        jToneDuration.setPaintTicks(true);
        jToneDuration.setPaintLabels(true);
        jToneDuration.setSize(100, 10);
        jToneDuration.setBorder(BorderFactory.createEmptyBorder(0, 0, 3, 0));
        jToneDuration.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // Duration is read only when a SynthThread is created, so moving this slider
                // during playback affects only the next Play or Save.
                int nNew = jToneDuration.getValue();
                if( nNew == 0 )
                    nNew = 1;   // We may not use 0ms tone duration :-(
                fToneDuration = nNew / 1000.0;
                lToneDuration_value.setText(Integer.toString(nNew));
                lToneDuration_value.validate();
            }
        });
        JPanel pToneDurationTextPanel = new JPanel();
        pToneDurationTextPanel.setLayout(
                new BoxLayout(pToneDurationTextPanel, BoxLayout.X_AXIS));
        pToneDurationTextPanel.add(lToneDuration);
        pToneDurationTextPanel.add(lToneDuration_value);
        pToneDurationTextPanel.add(lToneUnit);

        JPanel pToneDurationPanel = new JPanel();
        pToneDurationPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        pToneDurationPanel.setLayout(
                new BoxLayout(pToneDurationPanel, BoxLayout.Y_AXIS));
        pToneDurationPanel.add(pToneDurationTextPanel);
        pToneDurationPanel.add(jToneDuration);
        // Tone duration - end

        // Attack rate
        JLabel lAttackFraction = new JLabel("Attack = ");
        final JLabel lAttackFraction_value = new
                JLabel(Integer.toString((int)(fAttackFraction * 100)));
        JLabel lPercent = new JLabel("%");
        jAttackFraction = new JSlider(JSlider.HORIZONTAL, 0, 100,
                (int)(fAttackFraction * 100));
        jAttackFraction.setMajorTickSpacing(20);
        jAttackFraction.setMinorTickSpacing(5);
        jAttackFraction.setPaintTicks(true);
        jAttackFraction.setPaintLabels(true);
        jAttackFraction.setSize(100, 10);
        jAttackFraction.setBorder(BorderFactory.createEmptyBorder(0, 0, 3, 0));
        jAttackFraction.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // Slider value 0 becomes 1%, which keeps the attack a fraction of the tone above
                // zero; at 100 ms it is still (int)(2205 * 0.01) = 22 frames.
                int nNew = jAttackFraction.getValue();
                if( nNew == 0 )
                    nNew = 1;   // We may not use 0ms attack duration :-(
                fAttackFraction = nNew / 100.0;
                lAttackFraction_value.setText(Integer.toString(nNew));
                lAttackFraction_value.validate();
            }
        });
        JPanel pAttackFractionTextPanel = new JPanel();
        pAttackFractionTextPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        pAttackFractionTextPanel.setLayout(
                new BoxLayout(pAttackFractionTextPanel, BoxLayout.X_AXIS));
        pAttackFractionTextPanel.add(lAttackFraction);
        pAttackFractionTextPanel.add(lAttackFraction_value);
        pAttackFractionTextPanel.add(lPercent);

        JPanel pAttackFractionPanel = new JPanel();
        pAttackFractionPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        pAttackFractionPanel.setLayout(
                new BoxLayout(pAttackFractionPanel, BoxLayout.Y_AXIS));
        pAttackFractionPanel.add(pAttackFractionTextPanel);
        pAttackFractionPanel.add(jAttackFraction);
        // Attack rate - end

        // Channel A
        JLabel lAChannel = new JLabel("A is on channel ");
        final JLabel lAChannel_value = new JLabel(Integer.toString(nAChannel));
        // Picks which image row sounds at 440 Hz; negative values put 440 Hz below row 0, so every
        // row sounds higher.
        jAChannel = new JSlider(JSlider.HORIZONTAL, -20, 20, nAChannel);
        jAChannel.setMajorTickSpacing(10);
        jAChannel.setMinorTickSpacing(2);
        jAChannel.setPaintTicks(true);
        jAChannel.setPaintLabels(true);
        jAChannel.setSize(100, 10);
        jAChannel.setBorder(BorderFactory.createEmptyBorder(0, 0, 3, 0));
        jAChannel.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                nAChannel = jAChannel.getValue();
                lAChannel_value.setText(Integer.toString(nAChannel));
            }
        });
        JPanel pAChannelTextPanel = new JPanel();
        pAChannelTextPanel.setLayout(
                new BoxLayout(pAChannelTextPanel, BoxLayout.X_AXIS));
        pAChannelTextPanel.add(lAChannel);
        pAChannelTextPanel.add(lAChannel_value);

        JPanel pAChannelPanel = new JPanel();
        pAChannelPanel.setLayout(
                new BoxLayout(pAChannelPanel, BoxLayout.Y_AXIS));
        pAChannelPanel.add(pAChannelTextPanel);
        pAChannelPanel.add(jAChannel);
        // Channel A - end

        // Base for cordwise frequency scale
        //   BASE:
        //       12    Standard scale
        JLabel lBase = new JLabel("Frequency Base = ");
        final JLabel lBase_value = new JLabel(Integer.toString(nBase));
        // Number of rows per octave in initFreq: 12 gives semitone steps, and the default of 7
        // doubles the frequency every 7 rows.
        jBase = new JSlider(JSlider.HORIZONTAL, 0, 20, nBase);
        jBase.setMajorTickSpacing(5);
        jBase.setMinorTickSpacing(1);
        jBase.setPaintTicks(true);
        jBase.setPaintLabels(true);
        jBase.setSize(100, 10);
        jBase.setBorder(BorderFactory.createEmptyBorder(0, 0, 3, 0));
        jBase.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                nBase = jBase.getValue();
                // Slider position 0 is mapped to 1, because initFreq divides by the base.
                if( nBase == 0 )
                    nBase = 1;
                lBase_value.setText(Integer.toString(nBase));
                lBase_value.validate();
            }
        });
        JPanel pBaseTextPanel = new JPanel();
        pBaseTextPanel.setLayout(
                new BoxLayout(pBaseTextPanel, BoxLayout.X_AXIS));
        pBaseTextPanel.add(lBase);
        pBaseTextPanel.add(lBase_value);
        JPanel pBasePanel = new JPanel();
        pBasePanel.setLayout(
                new BoxLayout(pBasePanel, BoxLayout.Y_AXIS));
        pBasePanel.add(pBaseTextPanel);
        pBasePanel.add(jBase);
        // Base for frequency scale - end

        // Gain factor for playback components
        JLabel lGain = new JLabel("Gain = ");
        final JLabel lGain_value = new JLabel(Integer.toString(nGain));
        JLabel lGainPercent = new JLabel("%");
        // Gain is read again in addSpectrum for every column, so this slider takes effect while a
        // tone sequence is playing.
        jGain = new JSlider(JSlider.HORIZONTAL, 0, 100, nGain);
        jGain.setMajorTickSpacing(20);
        jGain.setMinorTickSpacing(5);
        jGain.setPaintTicks(true);
        jGain.setPaintLabels(true);
        jGain.setSize(100, 10);
        jGain.setBorder(BorderFactory.createEmptyBorder(0, 0, 3, 0));
        jGain.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                nGain = jGain.getValue();
                lGain_value.setText(Integer.toString(nGain));
                lGain_value.validate();
            }
        });
        JPanel pGainTextPanel = new JPanel();
        pGainTextPanel.setLayout(
                new BoxLayout(pGainTextPanel, BoxLayout.X_AXIS));
        pGainTextPanel.add(lGain);
        pGainTextPanel.add(lGain_value);
        pGainTextPanel.add(lGainPercent);
        JPanel pGainPanel = new JPanel();
        pGainPanel.setLayout(
                new BoxLayout(pGainPanel, BoxLayout.Y_AXIS));
        pGainPanel.add(pGainTextPanel);
        pGainPanel.add(jGain);
        // Gain factor for playback components - end

        //
        // Buttons
        //
        JButton bPlay = new JButton("Play");
        bPlay.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if( spectrum == null )
                    return;

                // Ignores the press while a synthesis thread runs, because a new thread would
                // overwrite the shared arrays and sizes the running one uses.
                if( synthThread != null && synthThread.isAlive() )
                    return;

                play();
            }
        });

        JButton bSave = new JButton("Save");
        bSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if( spectrum == null )
                    return;

                if( synthThread != null && synthThread.isAlive() )
                    return;

                // The dialog is modal, so show() returns only after the user picks a file or
                // cancels.
                FileDialog fdFileDialog = new FileDialog(Synth.this,
                        "Save Audio File ...", FileDialog.SAVE);
                fdFileDialog.show();
                // A cancelled dialog yields a null file name, and nothing is saved.
                if( fdFileDialog.getFile() == null )
                    return;

                String audioFileName = new File(fdFileDialog.getDirectory(),
                        fdFileDialog.getFile()).getPath();
                save(audioFileName);
                Synth.this.audioFileName = audioFileName;
            }
        });

        JButton bStop = new JButton("Stop");
        bStop.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if( spectrum == null )
                    return;

                if( synthThread != null ) {
                    synthThread.interrupt();
                    // Spins until run has finished the current column and closed its line or file;
                    // closing an output line drains it, so this can wait up to the length of the
                    // buffered tones.
                    while( synthThread.isAlive() )
                        ;
                }
            }
        });

        JButton bClose = new JButton("Close");
        bClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only hides the frame; the window-close handler below ends the whole program
                // instead.
                setVisible(false);
            }
        });

        JPanel pButtons = new JPanel();
        pButtons.setLayout(
                new BoxLayout(pButtons, BoxLayout.X_AXIS));
        pButtons.add(bPlay);
        pButtons.add(bSave);
        pButtons.add(bStop);
        pButtons.add(bClose);
        //
        // Buttons - end
        //

        //
        // Create Main Pane
        //
        JPanel pControlPanel = new JPanel();
        pControlPanel.setLayout(
                new BoxLayout(pControlPanel, BoxLayout.Y_AXIS));

        pControlPanel.add(pToneDurationPanel);
        pControlPanel.add(pAttackFractionPanel);
        pControlPanel.add(pAChannelPanel);
        pControlPanel.add(pBasePanel);
        pControlPanel.add(pGainPanel);

        pControlPanel.add(pButtons);
        setContentPane(pControlPanel);
        //
        // Create Main - end
        //

        pack();
        setVisible(false);

        addWindowListener(
                new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        System.exit(0);
                    }
                }
        );
    } // Synth Constructor

    public void setSpectrum(JCSpectrum spectrum) {
        this.spectrum = spectrum;
    }

    public void openDialog() {
        setVisible(true);
    }

    /**
     * Maps row i to 440 * 2^((i - nAChannel) / nBase) Hz. With base 12 and A on channel 3, row 3
     * gives 440 Hz, row 15 gives 880 Hz, and row 0 gives about 370 Hz.
     */
    public double[] initFreq() {
        double dBase = nBase;
        double dFreq[];

        dFreq = new double[nFreq];
        for( int i = 0; i < nFreq; i++ ) {
            dFreq[i] = 440 * Math.exp(Math.log(2.0) * (i - nAChannel) / dBase);
        }
        return dFreq;
    }    // initFreq

    /**
     * Gives each oscillator a different starting phase of i radians, so the rows are not all in
     * phase at the first frame.
     */
    public void initPhi() {
        phi = new double[nFreq];
        for( int i = 0; i < nFreq; i++ )
            phi[i] = i;
    }

    /**
     * Starts every amplitude at zero, so the first column's attack ramps up from silence.
     */
    public void initAmp() {
        amp = new double[nFreq];
        ampLast = new double[nFreq];
        ampAttack = new double[nFreq];
        for( int i = 0; i < nFreq; i++ ) {
            amp[i] = 0.0;
            ampLast[i] = 0.0;
            ampAttack[i] = 0.0;
        }
    }

    public void initOmega() {
        int i;
        double dFrequency = nSampleFrequency;

        omega = initFreq();
        for( i = 0; i < nFreq; i++ ) {
            // Converts Hz to radians per sample: 440 Hz at 22050 samples per second advances about
            // 0.1254 radians per frame.
            omega[i] = (omega[i] * 2 * Math.PI) / dFrequency;
        }
    }

    /**
     * Same as play, but the new thread writes to the named file instead of the sound card.
     */
    public void save(String audioFileName) {
        if( spectrum == null )
            return;

        Rectangle roi = spectrum.getRoi();
        // A negative y is taken to mean no usable region, and nothing happens.
        if( roi.y < 0 )
            return;

        int minColorValue = spectrum.getMinColorValue();
        int maxColorValue = spectrum.getMaxColorValue();
        // The constructor starts the thread itself, so this call returns while synthesis runs in
        // the background.
        synthThread = new SynthThread(roi, minColorValue, maxColorValue,
                audioFileName);
    }

    public void play() {
        if( spectrum == null )
            return;

        Rectangle roi = spectrum.getRoi();
        if( roi.y < 0 )
            return;

        int minColorValue = spectrum.getMinColorValue();
        int maxColorValue = spectrum.getMaxColorValue();
        synthThread = new SynthThread(roi, minColorValue, maxColorValue);
    }

    /**
     * One synthesis run over the selected rectangle: the constructor sets up sizes, format and
     * destination, then run turns each column into one tone through addSpectrum and closes the
     * destination at the end.
     */
    public class SynthThread implements Runnable {
        Thread t;
        SourceDataLine outLine;
        RandomAccessFile fileLine;
        AudioFormat format;
        Rectangle roi;
        DataLine.Info info;

        public SynthThread(Rectangle roi, int minColor, int maxColor) {
            initSynthThread(roi, minColor, maxColor);

            info = new DataLine.Info(SourceDataLine.class, format);
            initOutLine();
            // Estimated length is the column count times the tone duration, cut down to whole
            // seconds; 300 columns at 0.1 s print 30 s.
            System.out.println("Playtime: " + ((int)(nTones * fToneDuration)) + "s");

            t.start();
        }

        public SynthThread(Rectangle roi, int minColor, int maxColor,
                           String destFn) {
            initSynthThread(roi, minColor, maxColor);

            // A capture-line description is used here only to build an AudioInputStream, so that
            // AudioSystem can write the WAVE header to the new file.
            info = new DataLine.Info(TargetDataLine.class, format);
            initFileLine(destFn);

            System.out.println("Playtime: " + ((int)(nTones * fToneDuration)) + "s");

            t.start();
        }

        /**
         * Must run before either destination is opened, because it fixes the frame counts and the
         * format that initOutLine and initFileLine use. nFreq has to be set before initOmega,
         * initPhi and initAmp, which size their arrays from it.
         */
        public void initSynthThread(Rectangle roi, int minColor, int maxColor) {
            t = new Thread(this, "SynthThread");
            this.roi = roi;
            outLine = null;    // if not initialized well,
            fileLine = null;   // close method will crash
            nTones = roi.width;
            nFreq = roi.height;
            nMinAmp = minColor;
            nMaxAmp = maxColor;   // range of spectrum image
            // Default 0.1 s gives 2205 frames per tone and a 10% attack of 220 frames; the buffer
            // then holds 2205 * 4 = 8820 bytes.
            nFramesPerTone = (int)(nSampleFrequency * fToneDuration);
            nFramesAttack = (int)(nFramesPerTone * fAttackFraction);

            sound = new byte[nFramesPerTone * nFrameSize];

            format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, // coding
                    nSampleFrequency,                 // sampling rate
                    nSampleSizeBits,                  // number of bits
                    nChannels,                        // Mono / stereo
                    nFrameSize,                       // number of bytes per frame
                    nFrameRate,
                    bBigEndian);                      // big/little endian

            initOmega();
            initPhi();
            initAmp();
        }  // initSynthThread

        /**
         * Unlike interrupt, this interrupts the Java thread and closes the destination directly
         * from the calling thread.
         */
        public void stop() {
            t.interrupt();
            close();
            System.out.println("In stop");
            synthThread = null;
        }

        public boolean isAlive() {
            return t.isAlive();
        }

        /**
         * Stops the run loop without touching the Java thread: the loop checks the flag before
         * each column and then closes normally.
         */
        public void interrupt() {
            playContinue = false;
        }

        /**
         * The line buffer holds nToneBuffer tones (20 * 8820 bytes by default);
         * SourceDataLine.write blocks while it is full, so synthesis runs at most about that far
         * ahead of playback.
         */
        public void initOutLine() {
            if (!AudioSystem.isLineSupported(info))
                System.out.println("Line Error");
            try {
                outLine = (SourceDataLine)AudioSystem.getLine(info);
                outLine.open(format, nFramesPerTone * nFrameSize * nToneBuffer);
                outLine.start();
            } catch (LineUnavailableException e) {
                System.out.println("Line not available");
            }
        }  // init Output Line

        /**
         * Creates the file with a WAVE header through AudioSystem, then reopens it for raw writes
         * starting at byte 44, right after a standard 44-byte header; fileLineClose later patches
         * the length fields in that header.
         */
        public void initFileLine(String destFn) {
            if (!AudioSystem.isLineSupported(info))
                System.out.println("Line Error");
            try {
                TargetDataLine line = (TargetDataLine)AudioSystem.getLine(info);
                line.open(format);
                AudioInputStream audio = new AudioInputStream(line);

                File destFile = new File(destFn);
                try {
                    AudioSystem.write(audio, AudioFileFormat.Type.WAVE, destFile);
                } finally {
                    line.close();
                }

                fileLine = new RandomAccessFile(destFn, "rw");
                fileLine.seek(44);
            } catch (Exception e) {
                System.out.println("Troubles opening write line" + e);
                e.printStackTrace();
            }
        }

        /**
         * Turns one image column, one byte per row, into nFramesPerTone stereo frames and sends
         * them to whichever destination is open. Amplitudes ramp linearly from the previous
         * column's values during the attack, and phases carry over so each sine continues smoothly
         * into the next tone.
         */
        public void addSpectrum(byte[] color) {
            final double dMaxSignal = 32000;
            int index, value;
            double dGain, dMul;

            dGain = (nGain * dMaxSignal) / 100.0;   // Gain setting from slider bar
            // Scales so that all rows at full brightness sum to at most nGain percent of 32000.
            // Gain 50, range 0..255 and 100 rows give 16000 / 25500 = 0.627, so a pixel of 255
            // gets amplitude 160 and 100 such rows peak at 16000.
            dGain /= ((double)(nMaxAmp - nMinAmp) * nFreq);

            // Recomputed for each column so that base and channel slider changes are heard on the
            // next tone.
            initOmega();   // Recompute Frequencies - that's uhh, not quick

            for( int x = 0; x < nFreq; x++ ) {
                value = color[x] & 0xff;      // Index range is 0 to 255;
                                              // The byte type has -128 to +127;

                if( value > nMaxAmp )
                    value = nMaxAmp;
                // Pixels are clipped to nMaxAmp, and pixels at or below nMinAmp stay silent, so
                // only the chosen colour range produces sound.
                value = value - nMinAmp;
                if( value > 0 )
                    amp[x] = dGain * value;
                else
                    amp[x] = 0.0;
            }

            // Compute the rates for the attack
            for( index = 0; index < nFreq; index++ ) {
                // Slope per frame from the previous tone's amplitude to the new one: going from 0
                // to 160 over 220 frames rises about 0.727 per frame, reaching 80 at frame 110.
                ampAttack[index] =
                        (amp[index] - ampLast[index]) / nFramesAttack;
            }

            index = 0;
            for( int i = 0; i < nFramesPerTone; i++ ) {
                dMul = 0.0;
                if( i < nFramesAttack ) {
                    for( int j = 0; j < nFreq; j++ ) {
                        // During the attack the amplitude is ampLast + i * slope; after it the
                        // steady target amplitude is used.
                        dMul += ((i * ampAttack[j]) + ampLast[j]) *
                                Math.sin(omega[j] * i + phi[j]);
                    }
                } else {
                    for( int j = 0; j < nFreq; j++ ) {
                        dMul += amp[j] * Math.sin(omega[j] * i + phi[j]);
                    }
                }

                // Now, we have a long floating point.
                // To be converted to 2 * 8Bit

                if( dMul < 32767 )
                    value = (int)dMul;
                else
                    value = 32767;

                // Low byte first to match the little-endian format, and the same sample goes to
                // both channels.
                sound[index + 0] = (byte)(value & 0xff);
                sound[index + 1] = (byte)((value >>> 8) & 0xff);

                sound[index + 2] = (byte)(value & 0xff);
                sound[index + 3] = (byte)((value >>> 8) & 0xff);
                index += nFrameSize;   // Stereo: same sample on both channels
            }

            if( outLine != null )
                outLine.write(sound, 0, index);
            if( fileLine != null ) {
                try {
                    fileLine.write(sound, 0, index);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Moves each phase to where its sine ended at frame nFramesPerTone, so the next tone's
            // frame 0 carries on without a jump.
            for( int j = 0; j < nFreq; j++ )
                phi[j] = omega[j] * nFramesPerTone + phi[j];

            // Saved as the starting point for the next tone's attack ramp.
            for( int j = 0; j < nFreq; j++ )
                ampLast[j] = amp[j];
        }  // addSpectrum

        public void outLineClose() {
            // Output Line
            outLine.drain(); // Blocks until remaining samples at play speed
            // Stopped and closed only after drain has played out the queued tones, so the end of
            // the sound is not cut off.
            outLine.stop();
            outLine.close();
            outLine = null;
        }

        public void fileLineClose() {
            // Input Line. Write needs to set the header
            try {
                // Patches the header after all samples are written. Offset 4 receives the RIFF
                // chunk length (the file less its first 8 bytes) and offset 40 the data chunk
                // length, both little-endian as the WAVE format requires.
                int nFileLen = (int)fileLine.length();
                // Example: two default tones give 2 * 8820 = 17640 data bytes and a 17684-byte
                // file, so offset 4 gets 17676 and offset 40 gets 17640.
                int nDataLen = nFileLen - 44;

                // File Len
                fileLine.seek(4);
                writeLSBInt(fileLine, nFileLen - 8);

                // Data Len
                fileLine.seek(40);
                writeLSBInt(fileLine, nDataLen);
                fileLine.close();
                fileLine = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /*
        * Close the file line and/or the output line.
        */
        public void close() {
            if( fileLine != null )
                fileLineClose();
            if( outLine != null )
                outLineClose();
        }

        /**
         * The thread body: it stops at the last column of the rectangle or when playContinue is
         * cleared, and closes the destination in both cases.
         */
        public void run() {
            System.out.println("start run");

            playContinue = true;
            for( int nColumn = 0; nColumn < roi.width && playContinue; nColumn++ ) {
                // Fetches the column at image x = roi.x + nColumn, rows roi.y to roi.y +
                // roi.height - 1, so its length matches nFreq.
                addSpectrum( spectrum.getSpectrum(roi.x + nColumn, roi.y, roi.height) );
            }

            // Done on this thread, so output drains and the WAVE header is patched before isAlive
            // turns false, which the Stop button's wait relies on.
            close();
            System.out.println("End of start");
        }

        /**
         * Writes a 32-bit value lowest byte first at the file's current position: 17676 (0x450C)
         * is written as 0C 45 00 00.
         */
        public void writeLSBInt(RandomAccessFile fileOut, int nValue) {
            byte bBuffer[] = new byte[4];

            bBuffer[3] = (byte)((nValue >> 24) & 0xff);
            bBuffer[2] = (byte)((nValue >> 16) & 0xff);
            bBuffer[1] = (byte)((nValue >> 8) & 0xff);
            bBuffer[0] = (byte)(nValue & 0xff);
            try {
                fileOut.writeByte(bBuffer[0]);
                fileOut.writeByte(bBuffer[1]);
                fileOut.writeByte(bBuffer[2]);
                fileOut.writeByte(bBuffer[3]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }   // SynthThread
}

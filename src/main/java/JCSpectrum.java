/*
 * Assembles a spectrogram viewer. It loads a Spectrum from a file and shows its raster as a
 * colour-mapped image in the centre, with an info header above. To the right sit a per-column
 * spectrum graph, a vertical axis, a scroll bar and two colour sliders; below sit a per-row
 * lightcurve graph, a horizontal axis and a scroll bar. The image owns the view rectangle and
 * reports changes through updateView, which moves the scroll bars, resets the axes and redraws the
 * graphs, while moving a scroll bar builds a new view and hands it to the image. The sliders set
 * the palette bounds and graph limits, and the data commands change the Spectrum and then push its
 * raster back into the image.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.image.IndexColorModel;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JCSpectrum
    extends JComponent
    implements AdjustmentListener, ChangeListener {

    /**
     * Data source, set first in the constructor; createUI reads its Info for the axes and every
     * data command goes through it.
     */
    private Spectrum          mSpectrum = null;
    private JCSpectrumImage mJCSpectrumImage = null;
    private JCSpectrumInfo  mJCSpectrumInfo = null;

    /**
     * The scroll bars mirror the image view in image pixels: the value is the view origin and the
     * visible amount is the view size.
     */
    private JScrollBar        horizSB, vertSB;
    private JCAxis            vertAxis, horizAxis;
    /**
     * Colour-range sliders limited to 0–255; their values are the palette bounds and the graphs' y
     * limits.
     */
    private JSlider           minColor, maxColor;

    private JCGraph           mJCLightcurve;
    private JCGraph           mJCSpectrum;

    /**
     * Palette lookup key; it starts empty until setPaletteName is called.
     */
    private String            mPaletteName = "";

    /**
     * Lays out the viewer for an image w by h pixels and must run after mSpectrum,
     * mJCSpectrumImage and mJCSpectrumInfo exist, since it reads and adds them. Each scroll bar
     * starts with range 0..size and an extent equal to it, so the whole image is in view.
     */
    public void createUI(int w, int h) {
        vertSB = new JScrollBar(JScrollBar.VERTICAL,
                                0,
                                h,
                                0,
                                h);
        vertSB.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        vertSB.addAdjustmentListener(this);
        vertSB.setVisibleAmount(h);

        // The max slider starts at 255 and sits above the min slider, which starts at 0, so the
        // first palette spans the full range.
        maxColor = new JSlider(JSlider.VERTICAL, 0, 255, 255);
        maxColor.addChangeListener(this);
        minColor = new JSlider(JSlider.VERTICAL, 0, 255, 0);
        minColor.addChangeListener(this);
        JPanel jplColor = new JPanel();
        jplColor.setPreferredSize(new Dimension(15, h));
        jplColor.setLayout(new GridLayout(2, 1));
        jplColor.add(maxColor);
        jplColor.add(minColor);

        mJCSpectrum = new JCGraph(70, h, JCAxis.VERTICAL);
        mJCSpectrum.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1,
							      Color.black));

        JPanel jplSpectrum = new JPanel();
        jplSpectrum.setLayout(new BoxLayout(jplSpectrum, BoxLayout.X_AXIS));
        jplSpectrum.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 2));
        jplSpectrum.add(mJCSpectrum);
        jplSpectrum.add(vertAxis = new JCAxis(mJCSpectrumImage, mSpectrum.getInfo(),
                                              JCAxis.VERTICAL, h));
        jplSpectrum.add(vertSB);
        jplSpectrum.add(jplColor);

	horizSB = new JScrollBar(JScrollBar.HORIZONTAL,
				 0,
				 w,
				 0,
				 w);
        horizSB.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        horizSB.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
	horizSB.addAdjustmentListener(this);
	horizSB.setVisibleAmount(w);

	mJCLightcurve = new JCGraph(w, 70, JCAxis.HORIZONTAL);
	mJCLightcurve.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1,
								Color.black));

        JPanel jplLightcurve = new JPanel();
        jplLightcurve.setLayout(new BoxLayout(jplLightcurve, BoxLayout.X_AXIS));
        jplLightcurve.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 0));
        jplLightcurve.add(mJCLightcurve);


	JPanel jpl=new JPanel();
        jpl.setLayout(new BoxLayout(jpl,BoxLayout.Y_AXIS));
        jpl.add(jplLightcurve);
        jpl.add(horizAxis = new JCAxis(mJCSpectrumImage, mSpectrum.getInfo(),
				       JCAxis.HORIZONTAL, w));
	jpl.add(horizSB);

        JPanel jplBottom = new JPanel();
        jplBottom.setLayout(new BoxLayout(jplBottom, BoxLayout.X_AXIS));
        // The right padding equals the east panel's width less one, so the lightcurve, horizontal
        // axis and scroll bar line up under the image and not under the east panel.
        jplBottom.setBorder(BorderFactory.createEmptyBorder(0,
				0,
				0,
				jplSpectrum.getPreferredSize().width-1));
	jplBottom.add(jpl);

	mJCSpectrumImage.setBorder(BorderFactory.createMatteBorder(1, 1, 0, 0,
								   Color.black));
        JPanel jpli = new JPanel();
        jpli.setLayout(new BoxLayout(jpli, BoxLayout.X_AXIS));
        jpli.setBorder(BorderFactory.createEmptyBorder(0,1,0,0));
        jpli.add(mJCSpectrumImage);

	setLayout(new BorderLayout());
        add(mJCSpectrumInfo, BorderLayout.NORTH);
        add(jplSpectrum, BorderLayout.EAST);
	add(jplBottom,BorderLayout.SOUTH);
	add(jpli,BorderLayout.CENTER);
	validate();
    }


    /**
     * Order matters: the image needs the spectrum's raster, the info panel needs its Info, and
     * createUI needs the image's pixel size. The first palette is looked up with the empty initial
     * name.
     */
    public JCSpectrum(String fileName) {

        Runtime.getRuntime().gc();
        mSpectrum = new Spectrum(fileName);

        Runtime.getRuntime().gc();
        mJCSpectrumImage = new JCSpectrumImage(mSpectrum.getRaster(),
                                     Palette.getPalette(mPaletteName),this);
        Runtime.getRuntime().gc();
        mJCSpectrumInfo = new JCSpectrumInfo(mSpectrum.getInfo());
        Runtime.getRuntime().gc();

	createUI(mJCSpectrumImage.getImageWidth(),
		 mJCSpectrumImage.getImageHeight());

        validate();
    }

    /**
     * Keeps the current slider bounds and only swaps the palette.
     */
    public final void setPaletteName(String palName) {
        mPaletteName = palName;
        updateColor();
	repaint();
    }


    public void finalize(){

    }

    public final void zoom() {
        mJCSpectrumImage.zoom();
    }

    public final void unzoom() {
        mJCSpectrumImage.unzoom();
    }

    public final void unzoomAll() {
        mJCSpectrumImage.unzoomAll();
    }

    /**
     * Uses only the ROI width in image pixels, which is the image width less one when no ROI is
     * drawn, then shows the new raster.
     */
    public final void integrate() {
        Rectangle roi = getRoi();
        mSpectrum.integrate(roi.width);
        mJCSpectrumImage.setRaster(mSpectrum.getRaster());
    }

    public final void background() {
        Rectangle roi = getRoi();
        mSpectrum.background(roi);
        mJCSpectrumImage.setRaster(mSpectrum.getRaster());
    }

    public final float getScaleFactorShort() {
	return mSpectrum.getScaleFactorShort();

    }

    public final void setScaleFactorShort(float f) {
	mSpectrum.setScaleFactorShort(f);
    }

    public final boolean allowRescale() {
	return mSpectrum.allowRescale();
    }

    /**
     * The colour range is refitted after the new raster is shown, so it matches the rescaled
     * values in view.
     */
    public final void rescaleImage() {
	mSpectrum.rescaleImage();
	mJCSpectrumImage.setRaster(mSpectrum.getRaster());
	rescaleColor();
	repaint();
    }

    /**
     * Fits the colours to the values inside the current view: the extrema of that rectangle become
     * both the slider positions and the palette bounds. Each slider setValue that changes a value
     * fires stateChanged, which rebuilds the palette from the slider values and updates the graph
     * limits. The final setColorModel then installs the palette built from the raw min and max.
     */
    public final void rescaleColor() {
        Rectangle rc = mJCSpectrumImage.getView();

	mSpectrum.computeExtrema(rc);

	int min = mSpectrum.getMinValue();
	int max = mSpectrum.getMaxValue();
        IndexColorModel palette = Palette.getPalette(mPaletteName,
						     min,
						     max);
	minColor.setValue(min);
	maxColor.setValue(max);

	mJCSpectrumImage.setColorModel(palette);
    }

    /**
     * Does nothing when the ROI top is negative. Otherwise it shifts at row roi.y once per ROI row
     * plus one, so a ROI 3 rows high gives 4 calls. The saved view is then set again, which
     * resyncs the scroll bars and axes and clears the ROI.
     */
    public final void shiftChannel() {
        Rectangle roi = getRoi();
        Rectangle rc  = mJCSpectrumImage.getView();

        if (roi.y < 0) return;

        int i;

        for (i=0; i <= roi.height; i++) {
            mSpectrum.shiftChannel(roi.y);
        }
	mJCSpectrumImage.setRaster(mSpectrum.getRaster());
        mJCSpectrumImage.setView(rc);
    }

    public final byte[] getSpectrum(int pixelX, int low, int w) {
        return mSpectrum.getSpectrum(pixelX, low, w);
    }

    public final Rectangle getRoi() {
        return mJCSpectrumImage.getRoi();
    }

    /**
     * While a click has selected a point the graphs stay frozen. Otherwise the lightcurve is row
     * pxlY across the horizontally visible columns, and the spectrum is column pxlX across the
     * vertically visible rows, both drawn against the slider range.
     */
    public final void updateGraph(int pxlX, int pxlY) {
	if (mJCSpectrumImage.isPointSelected()) return;
	mJCLightcurve.setData(mSpectrum.getLightcurve(horizSB.getValue(), pxlY,
						      horizSB.getVisibleAmount()),
			      minColor.getValue(), maxColor.getValue());
	mJCSpectrum.setData(mSpectrum.getSpectrum(pxlX, vertSB.getValue(),
						  vertSB.getVisibleAmount()),
			    minColor.getValue(), maxColor.getValue());
    }

    /**
     * Called by the image on mouse movement, with coordinates already converted to image pixels.
     */
    public final void setPositionInfo(int pixelX, int pixelY) {
	mJCSpectrumInfo.setPositionInfo(pixelX, pixelY);
	updateGraph(pixelX, pixelY);
    }

    /**
     * Returns rc unchanged when it is called before createUI has built the scroll bars.
     */
    public final Rectangle updateView(Rectangle rc) {
        if (horizSB == null || vertSB == null)
            return rc;

        // The value is set both before and after the extent because the scroll bar model keeps
        // value plus extent within the maximum. With maximum 100 and extent 100, setValue(40) is
        // clamped to 0; once the extent drops to 50, the second setValue(40) holds.
        horizSB.setValue(rc.x);
        vertSB.setValue(rc.y);
        horizSB.setVisibleAmount(rc.width);
        vertSB.setVisibleAmount(rc.height);
        horizSB.setValue(rc.x);
        vertSB.setValue(rc.y);
        // One page step moves by a full view.
        horizSB.setBlockIncrement(rc.width);
        vertSB.setBlockIncrement(rc.height);

	vertAxis.setRange(rc.y,rc.y+rc.height);
	horizAxis.setRange(rc.x,rc.x+rc.width);

	// The graphs are refreshed at the view's top-left corner.
	updateGraph(rc.x, rc.y);
        repaint();
        return rc;
    }

    /**
     * Rebuilds the palette for the current name over the slider range and installs it in the
     * image.
     */
    public final void updateColor(){
        IndexColorModel palette = Palette.getPalette(mPaletteName,
						     minColor.getValue(),
						     maxColor.getValue());

        mJCSpectrumImage.setColorModel(palette);
    }

    public final int getMinColorValue() {
        return minColor.getValue();
    }

    public final int getMaxColorValue() {
        return maxColor.getValue();
    }

    /**
     * Each setValue that changes a slider also fires stateChanged, so updateColor may run up to
     * three times here.
     */
    public final void setColorValues(int min, int max) {
	minColor.setValue(min);
	maxColor.setValue(max);
        updateColor();
    }

    /**
     * Any scroll bar move builds the view from both bars. The image's setView then clears the ROI
     * and calls back updateView.
     */
    public final void adjustmentValueChanged(AdjustmentEvent e) {
        Rectangle rectView = new Rectangle(horizSB.getValue(),
                                 vertSB.getValue(),
                                 horizSB.getVisibleAmount(),
                                 vertSB.getVisibleAmount());

        mJCSpectrumImage.setView(rectView);
    }

    /**
     * Only the two colour sliders are handled here; any other source is ignored.
     */
    public final void stateChanged(ChangeEvent e) {
	if (e.getSource() == minColor || e.getSource() == maxColor) {
	    updateColor();
	    mJCLightcurve.updateExtremaY(minColor.getValue(),
					 maxColor.getValue());
	    mJCSpectrum.updateExtremaY(minColor.getValue(),
				   maxColor.getValue());
	}
    }
}

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;

import javax.swing.JComponent;

/**
 * Draws one profile of the spectrum image as a line, scaled to the component's size. Orientation
 * as in JCAxis: HORIZONTAL is the light curve (data index along x, value upward), VERTICAL is the
 * spectrum (data index downward along y, value to the right). Values outside min..max are drawn at
 * the edge.
 */
public class JCGraph extends JComponent {

    /**
     * Compared with JCAxis.HORIZONTAL; any other value draws the VERTICAL layout.
     */
    private int    mOrientation;
    private byte[] mData;
    private int    mMin, mMax;

    public JCGraph(int width, int height, int orientation) {
        mOrientation = orientation;
        setPreferredSize(new Dimension(width, height));
    }

    public final void setData(byte[] data, int min, int max) {
        mData = data;
        updateExtremaY(min, max);
    }

    public final void updateExtremaY(int min, int max) {
        mMin = min;
        mMax = max;
        repaint();
    }

    public final void paintComponent(Graphics g) {
        if (mData == null) return;

        Graphics2D g2 = (Graphics2D)g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Insets ins = getInsets();
        int w = getWidth() - ins.left - ins.right;
        int h = getHeight() - ins.top - ins.bottom;
        GeneralPath gpLine = new GeneralPath();

        for (int i = 0; i < mData.length; i++) {
            // The mask reads the byte as 0..255; without it stored values above 127 would be
            // negative and drawn at the min edge.
            int v = mData[i] & 0xff;
            // When min equals max every value is at or below min or at or above max, so the
            // division is never reached.
            float f = (v <= mMin) ? 0 : (v >= mMax) ? 1 : (float)(v - mMin) / (mMax - mMin);
            float x, y;
            if (mOrientation == JCAxis.HORIZONTAL) {
                // Each point sits in the middle of its slot: 4 values over w = 100 fall at x =
                // 12.5, 37.5, 62.5 and 87.5.
                x = ins.left + (i + 0.5f) * w / mData.length;
                // Screen y grows downward, so 1 - f puts max at the top.
                y = ins.top + (1 - f) * h;
            } else {
                x = ins.left + f * w;
                y = ins.top + (i + 0.5f) * h / mData.length;
            }
            // The first point starts the path; the rest join it.
            if (i == 0) gpLine.moveTo(x, y); else gpLine.lineTo(x, y);
        }
        g2.draw(gpLine);
    }
}

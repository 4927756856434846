/*
 * Shows two text lines above the spectrum image: the data's content with its observation start and
 * end, then the time, frequency and flux at the hovered image pixel. setPositionInfo stores that
 * pixel and rebuilds both labels, while the flux unit and title are read once at construction.
 */
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.RectangularShape;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JCSpectrumInfo
    extends JPanel {

    int curX, curY;
    int mouseX, mouseY;

    Info mInfo;
    Font mFont;
    float mFontSize;
    String mFontName;

    String fluxUnits;
    String fluxTitle;

    JLabel lFirstLine;
    JLabel lSecondLine;

    public JCSpectrumInfo(Info myInfo){
	mInfo = myInfo;
        mouseX = 0;
        mouseY = 0;

	mFontSize = 14;
	mFontName = "Lucida Sans Bold";

        mFont = new Font(mFontName, Font.PLAIN, 14);
        mFont = mFont.deriveFont(mFontSize);

	fluxUnits = myInfo.getFluxUnit();
	fluxTitle = myInfo.getFluxTitle();

	lFirstLine = new JLabel();
	lSecondLine = new JLabel();

	setLabels();

	setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
	add(lFirstLine);
	add(lSecondLine);
    }

  public final void setLabels() {
      lFirstLine.setText(mInfo.content + " " +
                         mInfo.timeObs + " - " +
                         mInfo.timeEnd);

      // The flux is truncated to an integer before it is shown.
      lSecondLine.setText(mInfo.getTimeString(mInfo.getPixelTime(mouseX, mouseY)) +
                          " at " +
                          mInfo.getFreq(mouseY) + " " +
                          mInfo.axisUnit2 +
                          "  " +
                          fluxTitle +
                          (int)mInfo.getFlux(mouseX, mouseY) + " " +
                          fluxUnits);
  }

    public final void setPositionInfo(int pixelX, int pixelY) {
        mouseX = pixelX; mouseY = pixelY;
        setLabels();
        validate();
    }

    /**
     * Draws name on the next line: curY grows by the string's height in the graphics' current font
     * and x resets to 10.
     */
    public final void nextLine(String name, Graphics g) {
            Graphics2D g2d = (Graphics2D)g;
            FontRenderContext frc = g2d.getFontRenderContext();
            RectangularShape r = g2d.getFont().getStringBounds(name, frc);

            curY += r.getHeight();
            curX = 10;
            g.drawString(name, curX, curY);
    }
}

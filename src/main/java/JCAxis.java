/*
 * Draws tick marks and labels along one edge of the spectrum image. The horizontal form labels
 * time through Info.getTime and getTimeString, and the vertical form labels rounded frequencies
 * from getFreq. Tick positions for each index in low..high come from imageXToPix or imageYToPix on
 * JCSpectrumImage, and a tick is skipped when it is within 1.5 label sizes of the last drawn one.
 * Info's axes must exist before construction, since setRange reads their lengths.
 */
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.GeneralPath;
import java.awt.geom.RectangularShape;

import javax.swing.JComponent;

//**
//** JCAxis shows the tick marks and tick values for one axis of the spectrum image.
//** It can be oriented vertically or horizontally
//**

public class JCAxis extends JComponent
{
   public final static int HORIZONTAL = 0;
   public final static int VERTICAL   = 1;
   JCSpectrumImage mJCSpectrumImage;
   Info      info;
   private   int orientation;
   private   int low,high;
   private   Font mFont;
   private   float mFontSize;
   private   String mFontName;


/**
 * The width argument is the length along the axis. The depth across it is three font ascents when
 * horizontal and seven digit widths otherwise.
 */
public JCAxis(JCSpectrumImage mJCSpectrumImage, Info info, int orientation, int width)
{
   this.orientation = orientation;
   this.mJCSpectrumImage = mJCSpectrumImage;
   this.info = info;
   setRange();
   mFontSize  = 14.0f;
   mFontName  = "Lucida Sans Bold";
   mFont      = new Font(mFontName , Font.PLAIN, 14 ).deriveFont(mFontSize); 
   int maxfW = 7 * getFontMetrics(mFont).charWidth('0');
   int maxfH = 3 * getFontMetrics(mFont).getAscent();
   switch (this.orientation) 
   {
      case HORIZONTAL:
      {
         setPreferredSize(new Dimension(width, maxfH));
         break;
      }
      case VERTICAL:
      {
         setPreferredSize(new Dimension(maxfW, width));
         break;
      }
      // Any orientation other than HORIZONTAL is laid out, ranged and painted as vertical.
      default:
      {
         setPreferredSize(new Dimension(maxfW, width));
      }
   }
}


public final void setRange()
{
   switch (orientation) 
   {
      case HORIZONTAL: high = info.axis1.length; break;
      case VERTICAL  : high = info.axis2.length; break;
      default        : high = info.axis2.length;
   }
   // The default range covers every index of the matching axis.
   setRange(0,high);
}


public final void setRange(int low, int high)
{
   this.low  = low;
   this.high = high;
   repaint();
}


public final void paintVertical(Graphics graphics) 
{
   Graphics2D g2 = (Graphics2D)graphics;
   Dimension dim = getSize();
   g2.setRenderingHint(RenderingHints. KEY_ANTIALIASING, RenderingHints. VALUE_ANTIALIAS_ON);
   g2.setFont(mFont);
   FontRenderContext frc = g2.getFontRenderContext();
   GeneralPath    gpTicks  = new GeneralPath();
   RectangularShape bbox       = g2.getFont().getStringBounds("0", frc);
   float height = (float)bbox.getHeight();
   float width  = (float)bbox.getWidth();
   float minDY  = height * 1.5f;
   float tickX  = width  / 2;
   float tickW  = width  / 2;
   // Starting at minus half the gap lets the first tick through once y exceeds half of minDY.
   float lastY  = -minDY/2;
   for ( int i=low; i<high; i++ )
   {     
      float y = mJCSpectrumImage.imageYToPix(i);
      if ( y - lastY > minDY )
      {
         // Skips labels whose baseline would fall below the component's bottom edge.
         if ((y + height/2 - 1) < dim.height)
         {
           gpTicks.moveTo( tickX,     y );
           gpTicks.lineTo( tickX+tickW, y );
           lastY = y;
           // The label starts at 1.5 digit widths, right of the tick, with its baseline offset so
           // the text sits centred on the tick.
           g2.drawString( Integer.toString(Math.round(info.getFreq(i))), 2*tickX+tickW, y + height / 2 - 1);
         }
      }
   }
   g2.draw( gpTicks );
}


public final void paintHorizontal(Graphics graphics) 
{
   Graphics2D g2 = (Graphics2D)graphics;
   g2.setRenderingHint(RenderingHints. KEY_ANTIALIASING, RenderingHints. VALUE_ANTIALIAS_ON);
   g2.setFont(mFont);
   FontRenderContext frc = g2.getFontRenderContext();
   GeneralPath    gpTicks = new GeneralPath();
   // Spacing is sized from a full time label, the widest text this axis draws.
   RectangularShape bbox      = g2.getFont().getStringBounds("00:00:00.0000", frc);
   float height = (float)bbox.getHeight();
   float width  = (float)bbox.getWidth();
   float minDX  = width  * 1.5f;
   float tickY  = height * 0.1f;
   float tickH  = height * 0.25f;
   float lastX  = -minDX/2;
   for ( int i=low; i<high; i++ )
   {     
      float x = mJCSpectrumImage.imageXToPix(i);
      if ( x - lastX > minDX ) 
      {
        gpTicks.moveTo( x, tickY     );
        gpTicks.lineTo( x, tickY+tickH );
        lastX = x;
        String timeString = info.getTimeString ( info.getTime( i ) );
        // Centres the label under its tick, below the tick's lower end.
        g2.drawString( timeString, x - (float)g2.getFont().getStringBounds(timeString, frc).getWidth() / 2.0f, 2*tickY+tickH+height );
      }
   }
   g2.draw( gpTicks );
}


public final void paintComponent(Graphics graphics) 
{
   switch (orientation) 
   {
      case HORIZONTAL:
      {
         paintHorizontal(graphics);
         break;
      }
      case VERTICAL:
      {
         paintVertical(graphics);
         break;
      }
      default:
      {
         paintVertical(graphics);
      }
   }
}


}

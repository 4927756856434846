/*
 * Draws a raster as an indexed-colour image scaled to fill the component, showing only the view
 * rectangle mView, and turns mouse input into a region of interest, a point selection and position
 * reports to the owning JCSpectrum. Three spaces meet here: component pixels (mRoi, mouse events),
 * the displayed area size im, and image pixels (mView). pixToImage and imageToPix convert between
 * them using the ratio of view size to displayed size, and both return 0 until a paint or
 * removeRoi sets im. Every view change is sent back to the parent through updateView and clears
 * the ROI.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;

import javax.swing.JComponent;

public class JCSpectrumImage extends JComponent {

    private BufferedImage mImage;

    /**
     * Drawing area inside the insets, in component pixels.
     */
    private Rectangle im = new Rectangle();
    private Rectangle mView = new Rectangle();
    /**
     * Mouse-drawn region in component pixels; width and height go negative while dragging up or
     * left, and -1 in every field means no ROI.
     */
    Rectangle mRoi = new Rectangle();
    JCSpectrum parent;
    /**
     * Non-null while a click has frozen the graphs; it holds the click point.
     */
    Rectangle mPointSelected;

    public JCSpectrumImage(WritableRaster r, IndexColorModel cm,
                           JCSpectrum p) {
        parent = p;
        createImage(r, cm);
	addMouseMotionListener(new MouseMotionAdapter() {
		public void mouseDragged(MouseEvent e) {
		    // The corner opposite the press point follows the mouse only while a ROI is being
		    // drawn.
		    if (mRoi.x != -1 && mRoi.y != -1) {
			int new_w = e.getX() - mRoi.x;
			int new_h = e.getY() - mRoi.y;
			mRoi.width = new_w;
			mRoi.height = new_h;
			repaint();
		    }
		}
		public void mouseMoved(MouseEvent e) {
		    parent.setPositionInfo(pixToImageX(e.getX()), pixToImageY(e.getY()));
		}
	    });

	addMouseListener(new MouseAdapter() {
		// A press starts a new ROI at the press point, replacing any previous one.
		public void mousePressed(MouseEvent e) {
		    mRoi.x = e.getX();
		    mRoi.y = e.getY();
		    mRoi.width = mRoi.height = 0;
		    repaint();
		}
		public void mouseReleased(MouseEvent e) {
		    if (mRoi.x != -1 && mRoi.y != -1) {
			int new_w = e.getX() - mRoi.x;
			int new_h = e.getY() - mRoi.y;

			mRoi.width = new_w;
			mRoi.height = new_h;

			// Stores the normalized rectangle so that getRoi and setRoitoView see positive sizes.
			mRoi=cleanRoi();
		    }
		}
		// Each click toggles the selection: one click freezes the graphs at this point and the
		// next releases them.
		public void mouseClicked(MouseEvent e) {
		    mPointSelected =
			(mPointSelected == null) ? new Rectangle(e.getX(),
								 e.getY(),
								 0, 0) : null;
		    repaint();
		}
            });
        validate();
    }

    public void finalize(){

    }

    /**
     * Wraps the same raster in a new image with the new colour model, so the pixel data stays and
     * only the colours change.
     */
    public final void setColorModel(IndexColorModel icm) {
        mImage = new BufferedImage(icm,mImage.getRaster(),false,null);
        repaint();
    }

    /**
     * Copies the raster's samples into the image's own raster; the image keeps the size it was
     * created with.
     */
    public final void attachRaster(WritableRaster r) {
        mImage.setData(r);
    }

    public final void setRaster(WritableRaster r) {
        attachRaster(r);
        repaint();
    }

    public final void createImage(WritableRaster raster, IndexColorModel cm){
        mImage = new BufferedImage(raster.getWidth(), raster.getHeight(),
                                   BufferedImage.TYPE_BYTE_INDEXED,cm);
        attachRaster(raster);
    }

  /**
   * Maps a component x to an image column as view.x plus floor(x times view width over display
   * width), clamped to the image. With view x 100 and width 200 on a 400-pixel display, x 101
   * gives 100 + floor(50.5) = 150.
   */
  public final int pixToImageX(int x) {
      if (im.width <= 0) return 0;

      float scl = (float)mView.width / im.width;
      int new_x = (int)Math.round(mView.x + Math.floor(scl * x));

      int img_max = mImage.getWidth()-1;

      if (new_x > img_max) new_x = img_max;
      if (new_x < 0) new_x = 0;
      return new_x;
  }

  public final int pixToImageY(int y) {
      if (im.height <= 0) return 0;

      float scl = (float)mView.height / im.height;
      int new_y = (int)Math.round(mView.y + Math.floor(scl * y));

      int img_max = mImage.getHeight()-1;

      if (new_y > img_max) new_y = img_max;
      if (new_y < 0) new_y = 0;
      return new_y;
  }


  /**
   * Inverse of pixToImageX, aimed at the pixel centre: in that same view, column 150 gives (50 +
   * 0.5) / 0.5 = 101.
   */
  public final float imageXToPix(int x) {
      if (im.width <= 0) {
	  return 0;
      }
      float scl = (float)mView.width/im.width;
      return ((x-mView.x) + 0.5f) / scl;
  }

  public final float imageYToPix(int y) {
      if (im.height <= 0) return 0;

      float scl = (float)mView.height / im.height;
      return ((y-mView.y) + 0.5f) / scl;
  }

  public final int getImageWidth() {
      return mImage.getWidth();
  }

  public final int getImageHeight() {
      return mImage.getHeight();
  }

  /**
   * The parent syncs its scroll bars and axes, and whatever rectangle it returns becomes the view.
   */
  public final void updateView() {
      mView = parent.updateView(mView);
  }

  public final Rectangle getView() {
      return mView;
  }

  public final int getGraphicsWidth() {
     Insets i = getInsets();
     return (getSize().width - i.left - i.right);
  }

  public final int getGraphicsHeight() {
     Insets i = getInsets();
     return (getSize().height - i.top - i.bottom);
  }

  public final boolean isPointSelected() {
      return (mPointSelected != null);
  }

  /**
   * Besides clearing the ROI, this refreshes the displayed size from the current component size.
   */
  public final void removeRoi() {
      mRoi.x = mRoi.y = mRoi.width = mRoi.height = -1;
      im.width = getGraphicsWidth();
      im.height = getGraphicsHeight();
  }

  /**
   * Normalizes a dragged rectangle to a positive size: x 50 with width -20 becomes x 30 with width
   * 20.
   */
  public final Rectangle cleanRoi() {
      Rectangle nroi = new Rectangle();
      nroi.x = (mRoi.width > 0) ? mRoi.x : mRoi.x + mRoi.width;
      nroi.y = (mRoi.height > 0) ? mRoi.y : mRoi.y + mRoi.height;
      nroi.width  = (mRoi.width > 0) ? mRoi.width  : -mRoi.width;
      nroi.height = (mRoi.height > 0) ? mRoi.height : -mRoi.height;
      return nroi;
  }

  /**
   * Both corners go through pixToImage, and the width and height are kept at least 1.
   */
  public final Rectangle getRoi() {
      if (mRoi.x < 0 && mRoi.y < 0) {
          return new Rectangle(0, 0,
                               mImage.getWidth()-1,
                               mImage.getHeight()-1);
      } else {
          int rx = pixToImageX(mRoi.x );
          int ry = pixToImageY(mRoi.y);

          int rw = pixToImageX(mRoi.x + mRoi.width);
          rw -= rx;

          int rh = pixToImageY(mRoi.y + mRoi.height);
          rh -= ry;

          if (rw < 1) rw = 1;
          if (rh < 1) rh = 1;

          Rectangle r = new Rectangle(rx, ry, rw, rh);
          return r;
      }
  }

  /**
   * Zooms out so the current view fits inside the ROI box. With a 400-pixel display, view x 100
   * width 200 and ROI x 100 width 200, the factor is 2 and x = pixToImageX(-200) clamps to 0. Then
   * w = pixToImageX(800) - 100 = 400, so view 0..400 shows the old columns 100..300 where the box
   * was.
   */
  public final void setRoitoView() {
      if (mImage == null || im == null)  return;

      if (!(mRoi.x >= 0 && mRoi.y >= 0)) {
	  unzoomAll();
      } else {
	  float f_x = (float)im.width / (float)mRoi.width;
	  float f_y = (float)im.height / (float)mRoi.height;
	  
	  int x = pixToImageX((int)(-mRoi.x * f_x));
	  int y = pixToImageY((int)(-mRoi.y * f_y));

	  int w = pixToImageX((int)(im.width * f_x)) - mView.x;
	  int h = pixToImageY((int)(im.height * f_y)) - mView.y;

	  // The result is clipped to the image and kept at least 1 pixel in each direction.
	  if (x < 0) x = 0;
	  if (y < 0) y = 0;

	  if (x + w > mImage.getWidth())
	      w = mImage.getWidth() - x;
	  if (y + h > mImage.getHeight())
	      h = mImage.getHeight() - y;
	  
	  if (w < 1) w = 1;
	  if (h < 1) h = 1;
	  mView = new Rectangle(x, y, w, h);
      }
  }

  public final void setViewtoRoi() {
      if (mImage == null || im == null)  return;
      mView = getRoi();
  }

  /**
   * The ROI must be copied into the view before removeRoi clears it.
   */
  public final void zoom() {
      setViewtoRoi();
      removeRoi();
      updateView();
      repaint();
  }

  public final void setView(Rectangle r) {
      mView = r;
      updateView();
      removeRoi();
      repaint();
  }

  public final void unzoom() {
      setRoitoView();
      removeRoi();

      updateView();
      repaint();
  }

  public final void unzoomAll() {
      mView.x = mView.y = 0;

      // the view width is capped at 32000 pixels
      mView.width = mImage.getWidth()<32000 ? mImage.getWidth() : 32000;
      mView.height = mImage.getHeight();

      removeRoi();

      updateView();
      repaint();
  }

  /**
   * Scales the view's sub-image by display size over view size so it fills the area. The ROI
   * outline and the selected-point circle are drawn on top in component pixels, and the circle is
   * drawn only while a ROI exists.
   */
  public final void paintComponent(Graphics g) {
      Graphics2D   g2d = (Graphics2D)g;
      Insets        ins = getInsets();
      Dimension     dim = getSize();

      if (mImage != null) {
	  im.width = dim.width - ins.left - ins.right;
	  im.height = dim.height - ins.top - ins.bottom;

	  float f_x = (float)im.width / (float)mView.width;
	  float f_y = (float)im.height / (float)mView.height;

	  g2d.drawImage(mImage.getSubimage(mView.x, mView.y,
					   mView.width, mView.height),
			new AffineTransform(f_x, 0.0f, 0.0f, f_y, 0.0f, 0.0f),
			null);
      }

      if (mRoi.x != -1 || mRoi.y != -1) {
          Rectangle rr = cleanRoi();
	  g2d.setColor(Color.white);
          g2d.drawRect(rr.x, rr.y, rr.width, rr.height);

	  if (mPointSelected != null)
	      g2d.drawArc(mPointSelected.x, mPointSelected.y, 10, 10, 0, 360);
      }
  }
}

import java.awt.Rectangle;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferShort;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.Header;
import nom.tam.fits.ImageHDU;

/**
 *
 * Spectrum and lightcurve class that reads data from FITS, raw
 * (optionally gzipped) and PPM format.
 *
 */

public class Spectrum {

    private WritableRaster raster;
    private Info info;
    
    /* dataBuffer holds the original data, imageBuffer the 8-bit display image */
    private DataBuffer dataBuffer=null;
    private DataBufferByte imageBuffer=null;

    private int currentMinVal = 255;
    private int currentMaxVal = 0;
    private float scaleFactorShort = 8;
    private boolean allowRescale = false;

    public void ReadFits (String filename) {
        ImageHDU hdu;
        Header header;

        try {
            Fits f = new Fits(filename);

	    /*
	     * Get the actual data. It is designed to read
	     * multi-dimenstional data from an array. The
	     * routine assumes a 2-dimenstional image for
	     * the moment
	     *
	     */
            hdu =(ImageHDU)f.readHDU();
            header =hdu.getHeader();
            info =new Info(header);
	    
	    switch(info.bitsPerPixel) {
	    case 8: readByteImage (hdu); break;
	    case 16: readShortImage(hdu); break;
	    default: break;
	    }
	 
	    /*
	     * next HDU contains the extra info about the axes etc.
	     */
	    
	    try {
	        BinaryTableHDU axesHDU = (BinaryTableHDU)f.readHDU();
	        info.readAxes(axesHDU);
	    } catch (Exception e) {
	        // Axes are synthesized whenever the second HDU is missing or is not a binary table.
	        info.createAxes();
	    }
	    f.close();

	    // imageBuffer is set only for 8- or 16-bit images. Other depths leave it null, and the
	    // exception is printed by the outer catch.
	    raster = Raster.createPackedRaster(imageBuffer, info.width, info.height, info.bitsPerImagePixel, null);
	    
        }
        catch(Exception e) {
            System.out.println("Spectrum.ReadFits: "+e);
        }
    }
    
    
    public Spectrum(String filename) {
        
        Runtime.getRuntime().gc();
        
        // Matching is by substring anywhere in the file's name (not its folder's), not only the
        // extension, so any name containing "fit" goes to the FITS reader.
        String name = new File(filename).getName();
        if (name.indexOf("fit") != -1) { // FITS file
            ReadFits(filename);
        } else {
            try {
                // a stream is what this comes down to in the end. However,
                // I have to detect whether it is the raw format or the
                // pixel format.

                InputStream is;
	
                if (name.indexOf("gz") != -1) {
                    is = new GZIPInputStream(new FileInputStream(filename));
                } else { // check whether it is the uncompressed format or not
                    is = new FileInputStream(filename);
                }
	 
                // Raw files begin with the byte 0xFF. Anything else means the file is reopened
                // from the start and tried as a text PPM.
                if (is.read() == 0xFF) // raw byte format
	  	    readRAWImage(is);
                else { // reopen it
                    is.close();
                    is= new FileInputStream(filename);
                    BufferedReader r = new BufferedReader(new InputStreamReader(is));
                    if (r.readLine().equals("P3")) { // PPM ascii format
                        readPPMImage(r);
                    }
                }
                is.close();
            }
            catch (Exception e) {
                System.out.println("There is a problem: "+e);
                return;
            }
        }
        // If no reader set info (for example a PPM file without the "P3" line), this throws a
        // NullPointerException. After an exception in the non-FITS branch it is skipped by the
        // return.
        info.setDataBuffer(dataBuffer);
    }
  
    int getHeaderInt(byte [] b, int i) {	/* obs. unsigned byte */
        // Header fields are 16-bit little-endian words. Index i addresses the word at bytes 2i and
        // 2i+1.
        return ( (256*unsignedByteToInt(b[2*i+1])) + unsignedByteToInt(b[2*i]));
    }

    /*
     *
     * Raw data format (bytes-wise).
     *
     * First 96 bytes are the header, then the data follows, row-by-row
     * as 2-byte little-endian values.
     *
     */
  
  
    void readRAWImage(InputStream is) {
      
        // 96-element array, but we have read the first element validated.
    
        int headerSize = 96;
        byte [] header = new byte[headerSize];
    
        /* Specific variable for splitting the header into parts */
    
        int date_year = 0;
        int date_month = 0;
        int date_day = 0;
        int time_hour = 0;
        int time_minute = 0;
        int time_second = 0;
        int buffer_depth = 0;    // in bytes
        int depth = 0;
        int width = 0;
        int height = 0;
        int content = 0;
    
        try {
            int i,j;
	
            // The signature byte 0xFF was already consumed by the caller's read(), so it is put
            // back here, and only the remaining 95 header bytes are read.
            header[0] = (byte)255; // already part of header, read by .read()
            // At the second read (next line), the pointer in the stream
            // is positioned properly, but not, if we had not read
            // this header part.
            is.read(header, 1, 95);
      
            // parse out some header data
            date_year = getHeaderInt(header, 3);
            date_month = getHeaderInt(header, 4);
            date_day = getHeaderInt(header, 5);
            time_hour = getHeaderInt(header, 6);
            time_minute = getHeaderInt(header, 7);
            time_second = getHeaderInt(header, 8);
      
            buffer_depth = getHeaderInt(header, 10);
            depth = getHeaderInt(header, 14);
            width = getHeaderInt(header, 16);
            content =  getHeaderInt(header, 44);
      
            // read the rest.

            int xRead, sizeTotal = 0;

            int bufferSize = 5000000;
            byte buffer[] = new byte[bufferSize];
            byte readBuffer[] = new byte[8192];
	
            if (buffer_depth != 2) {
                System.out.println("Non 2-Byte Raw data not yet supported");
                return;
            }
      
            // A width of 16 in the header is replaced by a full frame of 2000.
      
            if (width == 16) {
                width = 2000;
            }
      
	
            // -------------------------------------------------------------
	    
            while ( (xRead = is.read(readBuffer)) > 0) {
                // The whole remaining stream must fit in the 5,000,000-byte buffer. A larger file
                // makes arraycopy throw, and the exception is caught below.
                System.arraycopy(readBuffer, 0, buffer, sizeTotal, xRead);
                sizeTotal += xRead;
            }

            // Each channel uses buffer_depth bytes per value, so the row count is the byte total
            // over depth*buffer_depth. For example, 4,000,000 bytes with depth 1000 and 2-byte
            // values gives 2000 rows. A depth of 0 throws here.
            height = sizeTotal/(depth*buffer_depth);
	    
            info = new Info(height, depth , 8 ,width);
            info.setContent(content);
            info.setTimeObs(time_hour, time_minute, time_second);
            info.setTimeEnd(time_hour, time_minute, time_second);
            info.setDate(date_year, date_month, date_day);
            info.setAxisUnit2("channel");
	    
            byte[] image_Data;
	    
            if (content == 44) {
	
                /*
                 * Only take the upper byte of each value
                 */
                byte[][] bank0 = new byte[depth][height];
	      	      
                for(i=0;i<height;++i)
                    for(j=0;j<depth;++j) {
                        // Keeps only the high byte of each little-endian 2-byte value, and stores
                        // channel j at row depth-j-1 so the highest channel ends up in row 0 of
                        // the bank.
                        bank0[depth-j-1][i] = buffer[2*(i*depth+j)+1];
                        // Flip on Y because of FITS format/Spectral visualisation
                    }
	      
                image_Data = new byte [height*depth];
                copyByteBuffer(bank0, image_Data);
	      
                dataBuffer = new DataBufferByte(bank0, bank0[0].length);
            } else {
	      
                short[][] bank1 = new short[depth][height];
	      
                for(i=0;i<height;++i)
                    for(j=0;j<depth;++j) {
                        int i1=2*i*depth+2*j;
                        // Rebuilds the little-endian value, e.g. bytes 0x34,0x12 give
                        // 256*0x12+0x34 = 0x1234. Values above 32767 wrap to negative shorts.
                        bank1[depth-j-1][i] = (short)(256*unsignedByteToInt(buffer[i1+1]) + unsignedByteToInt(buffer[i1]));
                        // Flip on Y because of FITS format/Spectral visualisation
                    }

                image_Data = new byte [height*depth];
	      
                scaleShortBuffer(bank1, scaleFactorShort, image_Data);
	      
                dataBuffer = new DataBufferShort(bank1, bank1[0].length);
            }

            imageBuffer = new DataBufferByte(image_Data, image_Data.length);
            info.createAxes();
	    
            raster = Raster.createPackedRaster(
                imageBuffer, info.width, info.height, info.bitsPerImagePixel, null);
      
        } catch(Exception e) {
            System.out.println("Houston, we have a problem: "+e);
        }    
    }
  
    void readPPMImage(BufferedReader is) {
      
        int xsize,ysize;
        int i,j;
        String token;
        StringTokenizer tk;

        try {
            is.readLine();
            token = is.readLine();
            int index = token.indexOf(' ');
            xsize = Integer.parseInt(token.substring(0,index));
            ysize = Integer.parseInt(token.substring(index+1));
        }
        catch (Exception e) {
            // A malformed size line yields a 0x0 image, and bank0[0] below then throws.
            xsize = ysize = 0;
        }
        
        byte[][] bank0 = new byte[ysize][xsize];
        byte[] image_Data = new byte [xsize*ysize];

        try {
            Integer.parseInt(is.readLine());
            int val;	    
            for(i=0 ; i<ysize ; i++) {
                tk = new StringTokenizer(is.readLine()," ");
                for (j=0 ; j<xsize && tk.hasMoreTokens() ; j++) {
                    token = tk.nextToken();
                    val = Short.parseShort(token);

                    // Values 0..255 are kept as they are; the byte holds them
                    // unsigned, as the palette and the read-out use them.
                    bank0[i][j] = (byte)val;	
                }
            }
        } catch (Exception e) {
            System.out.println("Spectrum.readPPMImage: "+e);
        }
        
        copyByteBuffer(bank0, image_Data);
        dataBuffer = new DataBufferByte(bank0, bank0[0].length);
        imageBuffer = new DataBufferByte(image_Data, image_Data.length);
        // Width and height in the same order as the raw reader, with a time step divisor of 1.
        info = new Info(xsize, ysize , 8, 1);
        info.createAxes();

        raster = Raster.createPackedRaster(
            imageBuffer, info.width, info.height, info.bitsPerImagePixel, null);
    }
  
  

    void readByteImage(ImageHDU imageHDU) {
        byte[][] id = (byte [][]) imageHDU.getKernel();
        byte[] id1 = new byte[id[0].length * id.length];
        for (int i=0; i<id.length; i++) {
            // Rows are copied in reverse order so the display image has Y=0 at the bottom.
            // dataBuffer keeps the original row order.
            System.arraycopy(id[i],0,id1, (id.length-(i+1))*id[0].length, id[0].length);
        }
        dataBuffer = new DataBufferByte(id, id[0].length);
        imageBuffer = new DataBufferByte(id1, id1.length);
    }
  
    void readShortImage(ImageHDU imageHDU) {
        short[][] id=null;
        try {
            id = (short [][]) imageHDU.getKernel();
	    
            byte[] id1 = new byte [id[0].length * id.length];
            scaleShortBuffer(id, scaleFactorShort, id1);
            dataBuffer = new DataBufferShort(id, id[0].length);
            imageBuffer = new DataBufferByte(id1, id1.length);
            
        }
        catch (Exception e) {
            System.out.println("Spectrum.readShortImage: "+e);
        }
    }

    public WritableRaster getRaster() {
        return raster;
    }

    public Info getInfo() {
        return info;
    }

    /**
     *
     * x - starting bin position
     * y - row
     * length - bins to pack.
     *
     */

    public byte[] getLightcurve(int x, int y, int length) {
        byte[] bank = imageBuffer.getData();
        int h = raster.getHeight();
        int w = raster.getWidth();
        byte[] result = new byte[length];
        
        if (y >= h)
            y = h-1;
 
        for (int i=0; i<length; i++) {
            // Only y is clamped. x+length past the row end runs into the next row or beyond the
            // array.
            result[i] = bank[y*w+x+i];
        }
        return result;
    }
  
    public byte[] getSpectrum(int x, int y, int length) {
        byte[] bank = imageBuffer.getData();
        int w = raster.getWidth();
        byte[] result = new byte[length];

        if (x >= w)
            x = w-1;
    
        for (int i=0; i<length; i++) {
            // Only x is clamped. y+length must not exceed the height.
            result[i] = bank[(y+i)*w+x];
        }
        return result;
    }
  
	
    /** Scale the short values of a bank so they become bytes.
    *  As is, black corresponds to -32768 or 0 (byte) and 32768 or 255. This range is simply
    *  restricted.
    */
  
    public void scaleShortBuffer(short[][] id, float scale, byte[] target) {
    
        int length=id[0].length;
        int height=id.length;
      
        for(int i=0;i<length;++i)
            for(int j=0;j<height;++j) {
                // Adding 32768 and masking maps the signed short range onto 0..65535, so -32768
                // becomes 0 and 32767 becomes 65535. With scale 8, 65535/8 = 8191 and the cast to
                // byte keeps only the low 8 bits, so values above 255 wrap instead of saturating.
                int gray=(id[j][i] + 32768) & 65535;
                // Row j of the source is written to row height-j-1 of the target, so the image has
                // Y=0 at the bottom.
                target[(height-(j+1))*length + i] = (byte)(gray/scale); // Y flip because axis Y=0 on the bottom
            }
        
        // Set on every scaling, so rescaleImage and allowRescale only see true once short data has
        // been loaded.
        allowRescale=true;
    }

    /*
     * Y-flip the data cube to make it compatible with the data
     * writen to file, i.e. Y=0 at the bottom
     *
     */
  
    public void copyByteBuffer(byte[][] source, byte[] target) {
        int length = source[0].length;
        int height = source.length;
    
        for(int i=0;i<height;++i) { // Flip Y=0 to bottom
            System.arraycopy (source [height-i-1], 0, target, i*length, length);
        }
    }
  
    /** Byte to int converter. */
    public final int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }

    public final int unsignedByteToInt(short b) {
        return b & 0xFFFF;
    }
  
    public final byte intToUnsignedByte(int b) {
        // Negative inputs are not clamped and wrap through the low 8 bits, so -1 becomes 255.
        return (byte) ((b > 255 ? 255 : b) & 0xFF);
    }
  
    /** Utility method for finding extreme values of the
     * image array inside the given rectangle.
     * @param rect  area to search.
     */
    public void computeExtrema (Rectangle rect) {
        byte[] bank = imageBuffer.getData();
        int w = raster.getWidth();
        int currentValue = 0;
        currentMinVal = 255;
        currentMaxVal = 0;

        // The rectangle must lie inside the raster; nothing here clips it. An empty rectangle
        // leaves min 255 and max 0.
        for (int y = rect.y; y<rect.y+rect.height; y++) {
            int t = y*w;
            for (int x = rect.x; x<rect.x+rect.width; x++) {
                currentValue = unsignedByteToInt(bank[t+x]);
                if (currentValue < currentMinVal)
                    currentMinVal = currentValue;
                if (currentValue > currentMaxVal)
                    currentMaxVal = currentValue;
            }
        }
    }
  
    public int getMinValue() {
        return currentMinVal;
    }

    public int getMaxValue() {
        return currentMaxVal;
    }
  
  
    public boolean allowRescale() {
        return allowRescale; // if we have short data
    }
  
    public float getScaleFactorShort () {
        return scaleFactorShort;
    }
  
    public void setScaleFactorShort (float f) {
        scaleFactorShort = f;
    }
  
    /* Moves channel y to the last row of the image and shifts the
     * following channels up by one. Destructive to the image data.
     */

    public void shiftChannel (int y) {
        // y-axis = channels
        int h = raster.getHeight();
        int w = raster.getWidth();
        byte [] bank;
	
        // The last row is already in place.
        if (y == h-1) return;
	
        bank = imageBuffer.getData();
        byte [] tmp = new byte [w];
	
        System.arraycopy(bank, y*w, tmp, 0, w); // backup at top

        // shift all back one lower.
        System.arraycopy(bank, (y+1)*w, bank, y*w, (h-y-1)*w);

        // update the one at the end.
        System.arraycopy(tmp, 0, bank, (h-1)*w, w);

        imageBuffer = new DataBufferByte(bank, bank.length);
        raster = Raster.createPackedRaster(
            imageBuffer, info.width, info.height, info.bitsPerImagePixel, null);
    
        // Infobar needs updating since it doees integral calculations
        // on this as well.
	
        info.shiftChannel(y);
    }
  
    /** Recompute the bytearray from the shortarray with the current
     *  scaling value if short data lies underneath.
     *  Destructive to the current byte array.
     */
    public void rescaleImage () {
        // Byte data has no higher-precision source, so there is nothing to rescale.
        if (dataBuffer.getDataType() != DataBuffer.TYPE_SHORT) {
            return;
        }
        short bank[][] = ((DataBufferShort)dataBuffer).getBankData();
        byte[] newImage = imageBuffer.getData();

        // The existing byte array is overwritten in place, so earlier background or integrate
        // results are lost.
        scaleShortBuffer (bank, scaleFactorShort, newImage);
	
        imageBuffer = new DataBufferByte(newImage, newImage.length);

        raster = Raster.createPackedRaster(
            imageBuffer, info.width, info.height, info.bitsPerImagePixel, null);
    }
  

    /* Background removing by subtracting the channel average from each
     * channel, so row average of the spectral range given by the
     *  rectangle should be subtracted. It will be destructive to the
     * original data (like the integrate) so when the channel average is
     * needed, it has to be recomputed.
     */

    public void background(Rectangle rect) {
        byte [] bank = imageBuffer.getData();
        int h = raster.getHeight();
        int w = raster.getWidth();
    
        int p; // row offset
        int t;
        long sum;
        int avg;
        short[] big;

        if (dataBuffer.getDataType() == DataBuffer.TYPE_SHORT) { // short values are signed
            for(int y=0; y<h; y++) {
                p = y*w;
	    
                sum = 0;
                // dataBuffer banks are stored in file order, so display row y reads bank h-y-1 to
                // match the Y-flipped image.
                big = ((DataBufferShort)dataBuffer). getData(h-y-1);
                for(int x=rect.x; x < rect.x+rect.width; x++)
                    sum+=big[x];
                // A rect.width of 0 divides to NaN, which Math.round turns into 0.
                avg = (int) Math.round((double)sum/rect.width);

                for (int x=0; x<w; x++) {
                    t = big[x]-avg;
                    // Negative differences clamp to 0, and values above 255 after scaling clamp to
                    // 255.
                    bank[p + x] = intToUnsignedByte (t > 0? (int)(t/scaleFactorShort): 0);
                }
            }
        } else {
            byte[] b;
            for(int y=0; y<h; y++) {
                p = y*w;
	    
                sum = 0;
                // The average is computed from the original data, not the display bank, so
                // repeated calls do not accumulate.
                b = ((DataBufferByte)dataBuffer). getData(h-y-1);
                for(int x=rect.x; x < rect.x+rect.width; x++)
                    sum+=unsignedByteToInt(b[x]);
                avg = (int) Math.round((double)sum/rect.width);

                for (int x=0; x<w; x++) {
                    t = unsignedByteToInt(b[x])-avg;
                    bank[p + x] = intToUnsignedByte(t>0?t:0);
                }
            }
        }

        imageBuffer = new DataBufferByte(bank, bank.length);
        raster = Raster.createPackedRaster(imageBuffer, info.width, info.height, info.bitsPerImagePixel, null);
    }

    
    
    // Replaces each run of x pixels in a row by the run's average.

    public void integrate(int x) {
        byte [] bank = imageBuffer.getData();
        int h = raster.getHeight();
        int w = raster.getWidth();
        int p; // row offset
        long sum = 0;
        int avg=0;
        int n=0;

        // Runs of 0 or 1 pixels would leave the row unchanged.
        if (x < 2)
            return;
	
        for(int y=0;y<h;y++) {
            p = y*w;
            sum = 0;
            n = 0;
            for(int i=0; i < w; i++) {
                sum+=unsignedByteToInt(bank[p+i]);
                n++;
                // A trailing run shorter than x at the end of a row is left unaveraged.
                if (n == x)	{
                    avg = (int) Math.round((double)sum/x);
                    int j=0;
                    while (j<n) {
                        // This writes back over the x pixels just summed, ending at i.
                        bank[p+i-j] = intToUnsignedByte(avg);
                        j++;
                    }
                    sum = 0;
                    n = 0;
                }
            }
        }

        imageBuffer = new DataBufferByte(bank, bank.length);
        raster = Raster.createPackedRaster(imageBuffer, info.width, info.height, info.bitsPerImagePixel, null);
    }
  
  
}

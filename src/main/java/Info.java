/*
 * Holds the description of one spectrum image: its size, FITS header values, time and frequency
 * axes, and the raster whose elements getFlux reads. It is filled either from a FITS header or
 * from raw sizes plus the setters, and axes come from createAxes (from CRVALn and CDELTn) or
 * readAxes (from a binary table). Both axis paths end in setAxes, which adds TIME-OBS to every
 * time value, so timeObs must be set first. getTime and getFreq clamp their index, and
 * getTimeString and timeToString turn second counts into HH:MM:SS.ffff labels.
 */
import java.awt.image.DataBuffer;

import nom.tam.fits.BinaryTable;
import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.Header;

//**
//** This class stores all meaningful Information for one IRASEB image.
//**

public class Info
{
public int width;
public int height;
public int bitsPerPixel;
public int bitsPerImagePixel = 8;
public String timeObs;
public String timeEnd;
public String ctype1;
public String ctype2;
public double bzero;
public double bscale;
public String bunit;
public double datamin;
public double datamax;
public String date;
public String content;
public String origin;
public String telescop;
public String instrume;
public double crval1;
public double crval2;
public double crpix1;
public double crpix2;
public double cdelt1;
public double cdelt2;
public String axisTitle1;
public String axisTitle2;
public double   axis1[];
public double   axis2[];
public String fluxUnit;
public String fluxTitle;
public String axisUnit2;
      String mName;
      String mDate;
      String mCreator;
      DataBuffer dataBuffer;
public boolean convertFlux;
public int     contentData;
public int     CONTENTDATA_UNKNOWN      = 0;
public int     CONTENTDATA_FLUX         = 1;
public int     CONTENTDATA_POLARIZATION = 2;


/**
 * initInfo runs first so every field has its default before the setters overwrite size and step.
 */
public Info( int width, int height, int bitsPerPixel, int timeStepDivisor )
{
  initInfo();
  setWidth( width );
  setHeight( height );
  setBitsPerPixel( bitsPerPixel );
  // Time step per column is height over the divisor, e.g. 200 rows and divisor 4 give 50.0. The
  // cast to double comes first, so a divisor of 0 gives infinity rather than an exception.
  setCdelt1( ((double)height) / timeStepDivisor );
}


public Info( Header header )
{
  width        = header.getIntValue   ("NAXIS1");
  height       = header.getIntValue   ("NAXIS2");
  bitsPerPixel = header.getIntValue   ("BITPIX");
  timeObs      = header.getStringValue("TIME-OBS");
  timeEnd      = header.getStringValue("TIME-END");
  ctype1       = header.getStringValue("CTYPE1");
  ctype2       = header.getStringValue("CTYPE2");
  bzero        = header.getDoubleValue("BZERO");
  bscale       = header.getDoubleValue("BSCALE");
  bunit        = header.getStringValue("BUNIT");
  datamin      = header.getDoubleValue("DATAMIN");
  datamax      = header.getDoubleValue("DATAMAX");
  date         = header.getStringValue("DATE");
  content      = header.getStringValue("CONTENT");
  origin       = header.getStringValue("ORIGIN");
  telescop     = header.getStringValue("TELESCOP");
  instrume     = header.getStringValue("INSTRUME");
  crval1       = header.getDoubleValue("CRVAL1");
  crval2       = header.getDoubleValue("CRVAL2");
  crpix1       = header.getDoubleValue("CRPIX1");
  crpix2       = header.getDoubleValue("CRPIX2");
  cdelt1       = header.getDoubleValue("CDELT1");
  cdelt2       = header.getDoubleValue("CDELT2");
               
  axisUnit2    = "MHz";
  fluxTitle    = "Value =";
  fluxUnit     = "digit";
  if (bunit == null) bunit = "";   // BUNIT is optional
  // If BUNIT holds both markers, the sfu check below runs last and wins.
  if (bunit.indexOf("pol") > 0) { fluxUnit = "%";  fluxTitle = "Polarization ="; contentData = CONTENTDATA_POLARIZATION; }
  if (bunit.indexOf("sfu") > 0) { fluxUnit = "sfu"; fluxTitle = "Flux ="; contentData = CONTENTDATA_FLUX; }
  // getFlux converts stored values to physical units only when BUNIT named sfu or pol.
  convertFlux = (contentData != CONTENTDATA_UNKNOWN);
}


/**
 * Resets all fields to placeholders; cdelt1 and cdelt2 of 1.0 make createAxes step by one unit
 * when no step was set.
 */
public
void initInfo()
{
  width        = 0;
  height       = 0;
  bitsPerPixel = 0;
  timeObs      = "00:00:00";
  timeEnd      = "00:00:00";
  ctype1       = "?String?";
  ctype2       = "?String?";
  bzero        = 0;
  bscale       = 0;
  bunit        = "?String?";
  datamin      = 0;
  datamax      = 0;
  date         = "?String?";
  content      = "?String?";
  origin       = "?String?";
  telescop     = "?String?";
  instrume     = "?String?";
  crval1       = 0;
  crval2       = 0;
  crpix1       = 0;
  crpix2       = 0;
  cdelt1       = 1.0;
  cdelt2       = 1.0;
  axisUnit2    = "?String?";
  fluxUnit     = "digits";
  fluxTitle    = "Value =";
  contentData  = CONTENTDATA_UNKNOWN;
  convertFlux  = false;
}

public
void setConvertFlux( boolean convertFlux )
{
  this.convertFlux = convertFlux;
}

public
boolean getConvertFlux()
{
  return convertFlux;
}

public
String getFluxUnit()
{
  return fluxUnit;
}

public
String getFluxTitle()
{
  return fluxTitle;
}

public
void setWidth( int width )
{
  this.width = width;
}

public
void setHeight( int height )
{
  this.height = height;
}

public
void setBitsPerPixel( int bitsPerPixel )
{
  this.bitsPerPixel = bitsPerPixel;
}

public
void setCdelt1( double cdelt1 )
{
  this.cdelt1 = cdelt1;
}


public
void setCdelt2( double cdelt2 )
{
  this.cdelt2 = cdelt2;
}


/**
 * Codes 1, 10, 11 and 44 have fixed texts, 2 to 9 become station texts, e.g. 5 gives "IRASEB
 * Station 5 ", and every other code gives "Observatory " plus the number.
 */
public
void setContent(int codeObservatory )
{
  switch ( codeObservatory )
  { 
    case 1                                    : content = "Apraxos RAW Data ";     break;
    case 10                                   : content = "AOS RAW Data ";         break;
    case 11                                   : content = "Argos RAW Data ";       break;
    case 44                                   : content = "Phoenix-2 RAW Data";    break;
    default                                   :
                          if ((codeObservatory > 1) && (codeObservatory < 10))
                          {
                            content = "IRASEB Station " + codeObservatory + " "; 
                          }
                          else
                          {
                            content = "Observatory " + codeObservatory + " "; 
                          }
                          break;
  }
}

public
void setTimeObs( int hour, int min, int sec )
{
  timeObs = timeToString( hour, min, sec, 0 );
}


public
void setTimeEnd( int hour, int min, int sec )
{
  // The end time is the start in seconds plus width times cdelt1, e.g. 10:00:00 with width 3600
  // and cdelt1 0.25 gives 36900 s, "10:15:00.0000". So width and cdelt1 must be set before this
  // call.
  timeEnd = getTimeString( hour * 3600.0 + min * 60.0 + sec + width * cdelt1 );
}


public
void setDate( int year, int month, int day )
{
  // Month and day are not zero-padded, unlike the time strings.
  date = new StringBuffer().append(Integer.toString(year)).append("-").
                            append(Integer.toString(month)).append("-").
                            append(Integer.toString(day)).toString();
}


public
void setAxisUnit2( String unit )
{
  axisUnit2 = unit;
}


public
void setDataBuffer( DataBuffer dataBuffer )
{
   this.dataBuffer = dataBuffer;
}


public
void createAxes()
{
  String title1     = "Time";
  String title2     = "Frequency";
  double axis1[] = new double[width];
  double axis2[] = new double[height];
  
  for (int i=0;i<width;i++)
  {
    // Time for column i is crval1 plus i steps; setAxes later adds TIME-OBS.
    axis1[i] = i*cdelt1+crval1;
  }
  for (int i=0;i<height;i++)
  {
    // Fills frequencies high to low, and setAxes reverses them again. So with height 3, crval2 100
    // and cdelt2 10, the local array is [120,110,100] and the stored axis2 is [100,110,120].
    axis2[height-i-1] = i*cdelt2+crval2;
  }
  setAxes( title1, axis1, title2, axis2 );
}


public
void readAxes( BinaryTableHDU bt )
{
  Header     hdrAxes = bt.getHeader();
  double tscal1      = hdrAxes.getDoubleValue("TSCAL1");
  double tzero1      = hdrAxes.getDoubleValue("TZERO1");
  double tscal2      = hdrAxes.getDoubleValue("TSCAL2");
  double tzero2      = hdrAxes.getDoubleValue("TZERO2");
  String ttype1      = hdrAxes.getStringValue("TTYPE1");
  String ttype2      = hdrAxes.getStringValue("TTYPE2");
  BinaryTable    bt2 = (BinaryTable) bt.getData();

  try
  {
    // Both axes come from the first table row, column 0 for time and column 1 for frequency, as
    // int arrays scaled by TSCALn and TZEROn. Any exception, including a column that is not int[],
    // is printed and leaves the previous axes in place.
    int[] axis1 = (int[]) bt2.getElement( 0, 0 );
    int[] axis2 = (int[]) bt2.getElement( 0, 1 );
    double[] axisTime = new double[axis1.length];
    for (int i=0;i<axis1.length;i++) axisTime[i] = axis1[i] * tscal1 + tzero1;
    double[] axisFreq = new double[axis2.length];
    for (int i=0;i<axis2.length;i++) axisFreq[i] = axis2[i] * tscal2 + tzero2;
    setAxes( ttype1, axisTime, ttype2, axisFreq );
  }
  catch (Exception ex)
  {
    System.out.println( "Problem in Info.readAxes: " + ex );
  }
}

/**
 * Expects HH:MM:SS with an optional fraction, e.g. "12:30:15.5000" gives 45015.5 seconds.
 */
public
double timeStringToDouble(String time)
{
    // Fields are read at fixed positions, so hours and minutes must be two digits. A string
    // shorter than six characters makes substring throw.
    return  Double.parseDouble( time.substring(0,2) ) * 3600.0 +
            Double.parseDouble( time.substring(3,5) ) *   60.0 +
            Double.parseDouble( time.substring(6) );
}
            
public
void setAxes( String title1, double[] axis1, String title2, double[] axis2 )
{
  //---
  //--- Calculate Absolute Time relative to TIME-OBS
  //---
  this.axisTitle1 = title1;
  // The caller's array is stored and shifted in place, so its values change too.
  this.axis1 = axis1;
  double offset1 = timeStringToDouble( timeObs );
  for (int i=0;i<this.axis1.length;i++) this.axis1[i] += offset1;
  
  //---
  //--- Reverse axis2-Direction
  //---
  this.axisTitle2 = title2;
  this.axis2 = new double[axis2.length];
  // Stores axis2 in reverse order, so index 0 gets the caller's last value.
  for (int i=0;i<axis2.length;i++) this.axis2[i] = axis2[axis2.length-i-1];
}
  

public
double getTime( int index )
{
  // Out-of-range indexes are clamped, e.g. with 100 entries, 150 reads entry 99 and -3 reads entry
  // 0.
  if ( index > (axis1.length-1) ) index = axis1.length - 1;
  if ( index < 0                ) index = 0;
  return axis1[index];
}

public
double getPixelTime( int index, int pixel )
{
  // Adds pixel/height of one column's time step, e.g. cdelt1 50, height 200, pixel 20 adds 5 s.
  return getTime( index ) + ( pixel * cdelt1 / height );
}

public
float getFreq( int index )
{
  if ( index > (axis2.length-1) ) index = axis2.length-1;
  if ( index < 0           )  index = 0;
  return (float)axis2[index];
}


public
float getFlux( int element, int bank )
{
  if ( dataBuffer==null ) return 0;
  // Banks are read in reverse, so with 3 banks, bank 0 reads bank 2. A result below zero falls
  // back to bank 0.
  bank = dataBuffer.getNumBanks() - bank - 1;
  if ( bank < 0 ) bank = 0;
  double flux = dataBuffer.getElemDouble( bank, element );
  if ( !convertFlux  ) return (float)flux;
      { 
	if      ( contentData == CONTENTDATA_POLARIZATION ) 
	{
	  // Maps stored 0..255 to about -100..100 %, e.g. 192 gives 50.
	  return ((float)flux - 128.0f) / 1.28f;
	}
	else 
	{
	  // Any content other than polarization gets this formula, even when convertFlux was forced on
	  // with unknown content. For example, 45 gives 0 and 90 gives 90.
	  return (float)Math.pow( 10, flux / 45 ) - 10.0f;
	}
      }
}


public
void shiftChannel(int channel)
{
    // Moves the frequency at channel to the end and shifts later ones down, e.g. [a,b,c,d] with
    // channel 1 gives [a,c,d,b].
    double t = axis2[channel];
    for (int k = channel+1; k < axis2.length; k++)
    {
	 axis2[k-1] = axis2[k];
    }
    axis2[axis2.length-1] = t;
}


public
String timeToString( int hour, int min, int sec, int fraction )
{
  // Pads hour, minute and second to two digits and the fraction to four, e.g. 9, 5, 3, 42 gives
  // "09:05:03.0042".
  return (new StringBuffer()).append(hour < 10 ? "0" : "").append(Integer.toString(hour)).append(':')
                              .append(min < 10 ? "0" : "").append(Integer.toString(min)).append(':')
                              .append(sec < 10 ? "0" : "").append(Integer.toString(sec)).append('.')
                              .append(fraction < 10 ? "0" : "").append(fraction < 100 ? "0" : "")
                              .append(fraction < 1000 ? "0" : "").append(Integer.toString(fraction)).toString();
}


public
String getTimeString( double offsetSec )
{
  int h  = (int)Math.floor( offsetSec      / 3600 );
  int m  = (int)Math.floor((offsetSec-h*3600.0) / 60 );
  int s  = (int)Math.floor( offsetSec-(h*3600.0+m*60.0) );
  // The fraction is in ten-thousandths of a second, e.g. 45015.5 gives 12, 30, 15 and 5000.
  int ms = (int)Math.round( (offsetSec - Math.floor(offsetSec)) * 10000.0 );
  // Rounding can reach 10000, e.g. 59.99996 s, so it carries into the seconds.
  if ( ms >= 10000 ) { s++; ms = 0; }
  return timeToString( h, m, s, ms );
}

}

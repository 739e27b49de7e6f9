import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that also holds shared key codes, screen size and image helpers. Its update
 * and paint do nothing here.
 */
public class GameCanvas extends Canvas
{
    /**
     * Codes 48 to 57, 42 and 35 are the character values of '0' to '9', '*' and '#', which MIDP
     * reports for the number keys. The negative codes are the phone's arrow, fire and soft keys;
     * -11 is a second back key that closes panels like the left soft key.
     */
    public static final byte key0 = 48;
    public static final byte key1 = 49;
    public static final byte key2 = 50;
    public static final byte key3 = 51;
    public static final byte key4 = 52;
    public static final byte key5 = 53;
    public static final byte key6 = 54;
    public static final byte key7 = 55;
    public static final byte key8 = 56;
    public static final byte key9 = 57;
    public static final byte keyStar = 42;
    public static final byte keyPound = 35;
    public static final byte keyBack = -11;
    public static final byte keyUp = -1;
    public static final byte keyDown = -6;
    public static final byte keyLeft = -2;
    public static final byte keyRight = -5;
    public static final byte keyFire = -20;
    public static final byte keySoftRight = -22;
    public static final byte keySoftLeft = -21;
    /**
     * The static block below sets these to 176 wide by 208 high, not to the canvas's measured
     * size.
     */
    public static int screenHeight;
    public static int screenWidth;
    public static int ARGB_WHITE = 0xffffffff;
    /**
     * Graphics.TOP (16) plus Graphics.LEFT (4).
     */
    public static final byte anchorTopLeft = 20;
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Random random = new Random( );
    
    static { GameCanvas.screenHeight = 208; GameCanvas.screenWidth = 176;}
    public static int transparentMask = -1;
    public static boolean sfxEnabled = true;
    

    
    public GameCanvas( ) { this.setFullScreenMode( true); }	
    
    public void collectGarbage() { System.gc(); }

    public void update() { }
      
    public void paint(Graphics g) { }
    
    /**
     * Returns the w by h region of src that starts at (x, y), with every opaque white pixel made
     * fully transparent. A new mutable image starts all white, so any part of the region outside
     * src also ends up transparent.
     */
    public Image cropImage(Image src, int x, int y, int w, int h) {
       
        // create final image
        Image cropped = Image.createImage( w, h );
        
        // reverse coordinates
        x *= -1;
        // Drawing src at (-x, -y) puts the requested corner at the crop's origin.
        y *= -1;
        
        final int size = w * h;
      
        cropped.getGraphics().drawImage( src, x, y, anchorTopLeft );
          
        int[] rgb = new int[ size ];		
        cropped.getRGB( rgb, 0, w, 0, 0, w, h );
                
        // This is the largest multiple of ten not above size. For example, 37 pixels gives 30, so
        // the unrolled loop covers 0..29 and the tail loop covers 30..36.
        final int unrolledEnd = ( size / 10 ) * 10;
        
        // Each pass tests ten pixels: nine explicit decrements plus the loop's own. unrolledEnd
        // must stay a multiple of ten or the index drops below zero.
        int counter;
      
        // make white pixels transparent, ten at a time
        for ( counter = unrolledEnd - 1; counter >= 0; counter-- ) { if ( rgb[ counter ] == ARGB_WHITE ) rgb[ counter ] = 0; counter--;
	    
            if ( rgb[ counter ] == ARGB_WHITE ) rgb[ counter ] = 0; counter--;
	    
            if ( rgb[ counter ] == ARGB_WHITE ) rgb[ counter ] = 0; counter--;
	    
            if ( rgb[ counter ] == ARGB_WHITE ) rgb[ counter ] = 0; counter--;
	    
            if ( rgb[ counter ] == ARGB_WHITE ) rgb[ counter ] = 0; counter--;
	    
            if ( rgb[ counter ] == ARGB_WHITE ) rgb[ counter ] = 0; counter--;
	    
            if ( rgb[ counter ] == ARGB_WHITE ) rgb[ counter ] = 0; counter--;
	    
            if ( rgb[ counter ] == ARGB_WHITE ) rgb[ counter ] = 0; counter--;
	    
            if ( rgb[ counter ] == ARGB_WHITE ) rgb[ counter ] = 0; counter--;
	    
            if ( rgb[ counter ] == ARGB_WHITE ) rgb[ counter ] = 0;
        }
      
        // These are the leftover pixels past the last full group of ten.
        for ( counter = size - 1; counter >= unrolledEnd; counter-- ) if ( rgb[ counter ] == ARGB_WHITE ) rgb[ counter ] = 0;
      
        // set transparency
    
        cropped = Image.createRGBImage( rgb, w, h, true);
          
        return cropped;		
    }
    
    /**
     * Cuts image into frameWidth by frameHeight frames, left to right and then top to bottom, with
     * white made transparent. Partial frames at the right or bottom edge are dropped, and a null
     * image returns null.
     */
    public Image[] splitImage( Image image, int frameWidth, int frameHeight ) {
	
	    // check input image
	  if ( image == null ) return null;
		
	  // obtain area of one frame (in pixels)
	  final int frameArea = frameWidth * frameHeight;
	
	  Image[] clips;
	
	  Graphics g;
	
	  Image clip = Image.createImage( frameWidth, frameHeight );
	  g = clip.getGraphics();
	  // Fills with white (0xFFFFFF) to clear the previous frame. The fill itself becomes
	  // transparent in the white-removal step.
	  g.setColor( 16777215 );
	
	  // obtain the width of the source image
	  int sourceOffsetX = image.getWidth();
	  int imageWidth = image.getWidth() / frameWidth * frameWidth;
	
	  // calculate number of clips by dividing area of image to frame
	  int numberOfClips = ( sourceOffsetX / frameWidth ) * ( image.getHeight() / frameHeight );
	  // For example, a 64x32 image with 16x16 frames gives 4 * 2 = 8 clips.
	  clips = new Image[ numberOfClips ];
	  int[] pixels = new int[ frameArea ];
	  int i, srcY, srcX, curClip;
	
	  sourceOffsetX = 0; 
	  int sourceOffsetY = 0;
	
	  final int unrolledEnd = ( frameArea / 10 ) * 10;
	
	  // for each clip
	
	  for ( curClip = 0; curClip < numberOfClips; curClip++ ) {
	
	    // find the desired position on image
	    srcX = sourceOffsetX % ( imageWidth );
	    // sourceOffsetX runs 0, -frameWidth, and so on. Java's remainder keeps the dividend's
	    // sign, so srcX stays in (-imageWidth, 0], and each full image width steps down one row.
	    // With width 64 and 16-wide frames, offset -64 gives srcX 0 and srcY -frameHeight. The
	    // negative draw position shifts the wanted frame onto the clip's origin.
	    srcY = ( sourceOffsetX / imageWidth ) * frameHeight;
	
	    // draw the portion of image to clip
	    g.fillRect( 0, 0, frameWidth, frameHeight );
	    g.drawImage( image, srcX, srcY, anchorTopLeft );
	
	    // retrieve the pixels of the clip
	    clip.getRGB( pixels, 0, frameWidth, 0, 0, frameWidth, frameHeight );
	
	    // remove white
	
	    for ( i = unrolledEnd - 1; i >= 0; i-- ) {
	
	      // check each color from array
	      if ( pixels[ i ] == ARGB_WHITE ) {
	
	        // this is white, so remove it
	        pixels[ i ] = 0;
	      }
	      // Nine pre-decrements plus the loop's own make ten pixels per pass.
	      if ( pixels[ --i ] == ARGB_WHITE ) {
	
	        // this is white, so remove it
	        pixels[ i ] = 0;
	      }
	      if ( pixels[ --i ] == ARGB_WHITE ) {
	
	        // this is white, so remove it
	        pixels[ i ] = 0;
	      }
	      if ( pixels[ --i ] == ARGB_WHITE ) {
	
	        // this is white, so remove it
	        pixels[ i ] = 0;
	      }
	      if ( pixels[ --i ] == ARGB_WHITE ) {
	
	        // this is white, so remove it
	        pixels[ i ] = 0;
	      }
	      if ( pixels[ --i ] == ARGB_WHITE ) {
	
	        // this is white, so remove it
	        pixels[ i ] = 0;
	      }
	      if ( pixels[ --i ] == ARGB_WHITE ) {
	
	        // this is white, so remove it
	        pixels[ i ] = 0;
	      }
	      if ( pixels[ --i ] == ARGB_WHITE ) {
	
	        // this is white, so remove it
	        pixels[ i ] = 0;
	      }
	      if ( pixels[ --i ] == ARGB_WHITE ) {
	
	        // this is white, so remove it
	        pixels[ i ] = 0;
	      }
	      if ( pixels[ --i ] == ARGB_WHITE ) {
	
	        // this is white, so remove it
	        pixels[ i ] = 0;
	      }
	    }
	    // Pixels past the last full group of ten.
	    for ( i = frameArea - 1; i >= unrolledEnd; i-- ) {
	
	      // check each color from array
	      if ( pixels[ i ] == ARGB_WHITE ) {
	
	        // this is white, so remove it
	        pixels[ i ] = 0;
	      }
	    }
	    // draw output array as image
	    clips[ curClip ] = Image.createRGBImage( pixels, frameWidth, frameHeight, true );
	    
	    // move to the next position
	    sourceOffsetX -= frameWidth;
	  }  
	
	  return clips;
	}
    
}

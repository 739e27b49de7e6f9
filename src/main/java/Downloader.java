/*
 * Downloads an HTTP resource on a background thread into a byte array and reports start, progress,
 * completion or error codes to a GameListener. download encodes the URL, resets progress and
 * starts a thread whose run calls fetch. fetch fills data and byteCount, which getText and
 * getDataString read afterwards. A listener set through setListener before download receives every
 * event; without one the events are dropped.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

public class Downloader extends Thread { 

	/**
	 * Read buffer; it can be longer than the bytes received, which byteCount counts.
	 */
	public byte[] data;
	public String encodedUrl; 
	/**
	 * Last reported percentage, 0 to 100, compared in fetch so each whole percent is sent once.
	 */
	private int progress; 
	GameListener listener; 
	private boolean cancelled;
	private int byteCount;
        
        public static final byte CODE_START = 0;
        public static final byte CODE_DONE = 1;
        public static final byte CODE_PROGRESS = 2;
        public static final byte CODE_ERROR = 3;
        public static final byte ERROR_CODE = 101;
        
	/**
	 * Returns at once while the fetch runs on a new thread; if encoding throws, encodedUrl keeps
	 * its earlier value.
	 */
	public void download( String url ) {
		try {
			encodedUrl = encodeUrl( url );
System.out.println( encodedUrl );
		} catch ( Exception e ) { }
		progress = 0; 
		new Thread( this ).start();
	}

	/**
	 * Keeps ASCII as is and writes other chars as percent-encoded UTF-8 bytes in lowercase hex;
	 * for example 'é' (233) gives (233>>6)&0x1f|0xc0 = 0xc3 and (233&0x3f)|0x80 = 0xa9, so
	 * "%c3%a9".
	 */
	public static String encodeUrl(String url) { 
		char[] strCh = new char[url.length()]; 
		url.getChars(0, url.length(), strCh, 0);
		StringBuffer sbBuffer = new StringBuffer(); 
		String sUrl = ""; 
		for ( int i = 0 ; i < strCh.length; i++ ) {
			// A NUL char ends the encoding and drops the rest of the string.
			if ( strCh[ i ] == 0 ) break;
			if ( strCh[ i ] < 128 ) {
				sbBuffer.append( strCh[ i ] );
			} else if ( strCh[ i ] < 2048 ) { 
				sbBuffer.append( "%" ).append( Integer.toHexString( ( strCh[ i ] >> 6 ) & 0x1f | 0xc0 ) ); 
				sbBuffer.append( "%" ).append( Integer.toHexString( ( strCh[ i ] & 0x3f ) | 0x80 ) ); 
			} else if ( strCh[ i ] < 65536 ) { 
				sbBuffer.append( "%" ).append( Integer.toHexString( ( strCh[ i ] >> 12 ) & 0x0f | 0xe0 ) ); 
				sbBuffer.append( "%" ).append( Integer.toHexString( ( strCh[ i ] >> 6 ) & 0x3f | 0x80 ) ); 
				sbBuffer.append( "%" ).append( Integer.toHexString( ( strCh[ i ] & 0x3f ) | 0x80 ) ); 
			} else if ( strCh[ i ] < 2097152 ) { 
				sbBuffer.append( "%" ).append( Integer.toHexString( ( strCh[ i ] >> 18 ) & 0x07 | 0xf8 ) ); 
				sbBuffer.append( "%" ).append( Integer.toHexString( ( strCh[ i ] >> 12 ) & 0x3f | 0x80 ) ); 
				sbBuffer.append( "%" ).append( Integer.toHexString( ( strCh[ i ] >> 6 ) & 0x3f | 0x80 ) ); 
				sbBuffer.append( "%" ).append( Integer.toHexString( (strCh[ i ] & 0x3f ) | 0x80 ) ); 
			} 
			// Refreshed on each pass, so an empty input or a leading NUL returns "".
			sUrl = sbBuffer.toString(); 
		} 
		return sUrl; 
	}

	/**
	 * Percent-encodes the ASCII characters other than letters and digits, so that a query value
	 * keeps its spaces, '&' and '='; non-ASCII chars are left to encodeUrl.
	 */
	public static String encodeParam( String value ) {
		StringBuffer sb = new StringBuffer();
		for ( int i = 0; i < value.length(); i++ ) {
			char c = value.charAt( i );
			// OR-ing 0x100 forces three hex digits before the first is cut, so ' ' (32) gives
			// "120" and then "20", and '\n' gives "0a".
			if ( c < 128 && !( c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' ) )
				sb.append( "%" ).append( Integer.toHexString( 0x100 | c ).substring( 1 ) );
			else
				sb.append( c );
		}
		return sb.toString();
	}

	public void setProgress( int progress ) { this.progress = progress; }
        
        public int getProgress() { return progress; }
        
	public void run() {
		try {
			fetch( encodedUrl );
		} catch ( IOException e ) { }
	}
	
   /**
    * Events go out in the order CODE_START, CODE_PROGRESS values, then CODE_DONE or CODE_ERROR.
    */
   public void fetch( final String url ) throws IOException {
        HttpConnection conn = null;
	InputStream in = null;	
        reportStatus( CODE_START, 0 );
    	progress = 0;	  	       
    try {
        conn = (HttpConnection) Connector.open( url, Connector.READ_WRITE );
            
        // Server index 0 sends only the X-Online-Host header; any other index sends the three
        // headers below instead.
        if( App.game.serverIndex == 0 )
        { conn.setRequestProperty( "X-Online-Host", "gateway.example:8080" ); } else {
          conn.setRequestProperty( "Connection", "Close" );
          conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
          conn.setRequestProperty( "Accept-Language", "zh-cn" );
        }
            
        in = conn.openInputStream(); 		
            // A non-OK status is a failure, also when it comes with no body to read.
            if( conn.getResponseCode() != HttpConnection.HTTP_OK ) throw new IOException( "HTTP " + conn.getResponseCode() );
            int length;
            final long rawlen = conn.getLength();
            // Clamps the long content length so the int arithmetic below stays in range.
            length = ( rawlen > Integer.MAX_VALUE ) ? Integer.MAX_VALUE : (int)rawlen;
                  
            // An unknown length (-1) becomes 1024, so in that case at most 1024 bytes are read.
            if( length < 0 )
            { length = 1024; }

            // The buffer starts at up to 1024 bytes and grows on demand toward length.
            data = new byte[ Math.min( length, 1024 ) ];
            int ctr = 0, ch;
            byteCount = 0;
            
            while( ( ch = in.read() ) != -1 ) {
                if( conn.getResponseCode() != HttpConnection.HTTP_OK ) {                   
                    in.close();
                    conn.close();           
                    data = null;
                    System.gc();
                    reportStatus( CODE_ERROR, ERROR_CODE );
                    return;
                }
                ++byteCount;                
                if( ctr >= data.length ) data = grow( data, length );
                data[ ctr ] = (byte)ch;
                // Stops at the expected length without waiting for end of stream.
                if ( ++ctr >= length ) break;
                // A cancel ends the loop but still reports 100 percent and CODE_DONE.
                if ( cancelled ) break;
                // With length 1024, byte 512 gives 512*100/1024 = 50; the event fires only when
                // this whole percent changes.
                if ( ( ctr * 100 / length ) != progress ) {
                    progress = ( ctr * 100 / length );
                    reportStatus( CODE_PROGRESS, ( ctr * 100 / length ) );
                }
            }			           
            progress = 100;            					
            reportStatus( CODE_PROGRESS, progress );
            reportStatus( CODE_DONE, 0 );
        } catch( Exception e ) {
            e.printStackTrace();
            reportStatus( CODE_ERROR, ERROR_CODE );
        } finally {
            // Runs after success and after errors; streams are closed here.
            if( in != null ) in.close();
            else { reportStatus( CODE_ERROR, ERROR_CODE ); }
            if( conn != null ) conn.close();	
            else { reportStatus( CODE_ERROR, ERROR_CODE ); }
        System.gc();
        }
    }
    
   /**
    * Doubles the buffer until doubling would pass limit, then jumps to limit: with limit 3000,
    * 1024 becomes 2048, then 3000.
    */
   private static byte[] grow( byte[] buf, int limit ) {
     int size = ( buf.length > ( limit - buf.length ) ) ? limit : buf.length * 2;
     byte[] bigger = new byte[ size ];
     System.arraycopy( buf, 0, bigger, 0, buf.length );
     return bigger;
   }

   /**
    * Decodes only the first byteCount bytes, so any unused buffer tail is left out.
    */
   public String getText()
   { return new String( GameCanvas2.decodeUtf8( data, 0, byteCount ) ).trim(); }
        
   protected final void reportStatus( int status, int value ) {
     if ( listener != null ) { listener.onStatus( status, value ); }
   }
        
   /**
    * Converts the whole array with the platform default encoding, including any tail past
    * byteCount.
    */
   public String getDataString() { return new String( data ); }	
        
   public void setListener( GameListener listener ) { this.listener = listener; }
}

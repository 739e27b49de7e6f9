/*
 * Plays one of three bundled audio resources and restarts looping tracks when they end. playTrack
 * picks a resource by number, loadTrack builds, realizes and prefetches a player with this object
 * as its listener, and playTrack then starts it. playerUpdate closes the finished player and calls
 * playTrack again when loop is set. The player field and loop flag are replaced on each load.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class MusicPlayer implements PlayerListener {
	
	Player player = null;
	InputStream is = null;
	public int currentTrack;
	boolean loop;
	  	
	void playTrack( final int track ) {	
	
	  // Tracks 0 and 1 are MIDI and loop; track 2 is a WAV played once.
	  if ( track == 0 ) loadTrack( "/menu.mid", true, true );
	    else if ( track == 1 ) loadTrack( "/game.mid", true, true );
	      else if ( track == 2 ) loadTrack( "/si.wav", false, false );
	// if no player was created, stop here
	
	  if ( player == null ) return;
	
	  // setup current track if success
	
	  currentTrack = track;
	
	  // startup the player
	
	  try { player.realize(); } catch ( MediaException e ) { System.out.println( "Start realize exc: " + e ); }
	  
	  // start playback
	  try { player.start(); } catch ( MediaException e ) { System.out.println( "Start musix exc: " + e ); }
		
	}   
	
	void stopPlayer(final int track) {
            try {
    	         player.deallocate();
                 player.close();
            } catch ( Exception e ) { System.out.println( "Stop musix exc: " + e ); }
	}
	
	void loadTrack( String source, final boolean midi, final boolean loop ) {
	this.loop = loop;
	  try {
	    is = this.getClass().getResourceAsStream( source );
	    if ( midi )
	      this.player = Manager.createPlayer( is, "audio/midi" );
	    else   
	      this.player = Manager.createPlayer( is, "audio/x-wav" );
	    this.player.addPlayerListener( this );
	    this.player.realize();
	    // every track plays once; looping tracks are restarted in playerUpdate
	    if ( loop )
	      this.player.setLoopCount( 1 );
	    else   
	      this.player.setLoopCount( 1 );
	    this.player.prefetch();
	  } catch ( javax.microedition.media.MediaException e ) {
	    // On failure the player is null, so playTrack returns without changing currentTrack.
	    this.player = null;
	  } catch ( java.io.IOException e ) {
	    this.player = null;
	  }
        }
	
	public void playerUpdate( final Player player, final String event, final Object eventData ) {
	  // The player argument is the one that ended; a loop reloads the resource into a fresh
	  // player.
	  if ( event.equals ( PlayerListener.END_OF_MEDIA ) ) {
	    player.deallocate();
	    player.close();
	    if ( loop )
	      playTrack( currentTrack );
	  }
        }
	
}

/*
 * Holds one MIDP Player for looping audio loaded from /sound/ resources. play(name, contentType)
 * closes any previous player, then creates, realizes and prefetches a new one, sets it to loop
 * without end and sets its volume from GameScreen2.volume. stop pauses a started player, the
 * no-argument play starts a prefetched one again, and close releases the player.
 */
package base;

import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

	/**
	 * Null until play(name, contentType) creates a player, and again after close.
	 */
	private Player player;

	private VolumeControl volumeControl;
	
	public final void stop() {
		// Only a playing player is stopped.
		if(player != null && player.getState() == Player.STARTED) {
			try {
				player.stop();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}
		
	public final void close() {
		if(player != null) {
			// Releasing the player frees its resources, so only play(name, contentType) can play
			// sound afterwards.
			player.close();
			player = null;
		}
	}
		
	public final void play() {
		// At volume step 0 nothing is restarted.
		if(GameScreen2.volume != 0) {
			// Under MIDP, stopping a started player returns it to PREFETCHED, so this restarts
			// after stop(); a player that is already STARTED is left alone.
			if(player != null && player.getState() == Player.PREFETCHED) {
				try {
					player.stop();
					player.start();
				} catch (MediaException e) {
					e.printStackTrace();
				}
			}
		}
	}
		
	public final void play(String name, String contentType) {
		close();
		InputStream inputstream = MIDPHelper.getResourceAsStream((new StringBuffer()).append("/sound/").append(name).toString());
		try {
			player = Manager.createPlayer(inputstream, contentType);
			player.realize();
			player.prefetch();
			// A loop count of -1 repeats without end.
			player.setLoopCount(-1);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		// Volume steps 0 to 4 map to levels 0, 25, 50, 75 and 100; any other value leaves the
		// player's default level.
		int j = GameScreen2.volume;
		if(player != null) {
			volumeControl = (VolumeControl)player.getControl("javax.microedition.media.control.VolumeControl");
			switch(j) {
            case 0:
            	volumeControl.setLevel(0);
                break;
            case 1:
            	volumeControl.setLevel(25);
                break;
            case 2:
            	volumeControl.setLevel(50);
                break;
            case 3:
            	volumeControl.setLevel(75);
                break;
            case 4:
            	volumeControl.setLevel(100);
            	break;
			}
		}
	}
}

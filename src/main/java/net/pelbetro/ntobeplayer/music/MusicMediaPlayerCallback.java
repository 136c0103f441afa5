/*
 * Lets the player ask its owner to start playback of the current index and refresh what it shows.
 */
package net.pelbetro.ntobeplayer.music;

public interface MusicMediaPlayerCallback {
	
	public abstract void play();
	public abstract void changeCenterContentName();
	public abstract void renewCoverFlowContent();
}

/*
 * Holds one song's file name and absolute path, which playSong matches by name and then parses as
 * a Uri to play.
 */
package de.valrivo.cordova.plugins.medialibrary;

public class SongModel {
	private String songName;

	public String getSongName() {
		return songName;
	}

	public void setSongName(String songName) {
		this.songName = songName;
	}

	public String getSongURI() {
		return songURI;
	}

	public void setSongURI(String songURI) {
		this.songURI = songURI;
	}

	private String songURI;
	public SongModel(String songName, String songURI){
		this.songName = songName;
		this.songURI = songURI;
	}
}

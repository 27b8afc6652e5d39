package de.valrivo.cordova.plugins.medialibrary;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class MediaLibraryPlugin extends CordovaPlugin {
	ArrayList<SongModel> songList = new ArrayList<SongModel>();
    JSONArray songJSONArray = new JSONArray();
	MediaPlayer mediaPlayer = new MediaPlayer();

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// false only for unknown actions.
		boolean persist = true;

		if (action.equals("GetSongList")) {
			getSongList(callbackContext);
		}else if(action.equals("PlaySong")){
			String selectedSongName = args.getString(0);
			playSong(selectedSongName,callbackContext);
		}else if(action.equals("StopSong")){
            stopSong();
            callbackContext.success();
		}else{
			persist =  false;
		}
		return persist;
	}


	private void getSongList(CallbackContext callbackContext){
		Log.d("MediaLibrary", "Trying to get songlist...");
		// The file scan runs on the Cordova thread pool, and the result is sent from that thread.
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {

				File mountDirectory;

				//Define mount directory of media storage volume (noticed a difference on some devices)
				if (new File("/mnt").isDirectory()) {
					mountDirectory = new File("/mnt");
				} else {
					mountDirectory = new File("/mnd");
				}

				//Check if mount directory exists and is readable
				if (mountDirectory.isDirectory() && mountDirectory.canRead()) {
					File[] mountDirectoryContent = mountDirectory.listFiles();

					songList.clear();
					songJSONArray = new JSONArray();

					//Fill arraylist with songmodels
					listAllFiles(mountDirectoryContent);

					//Send result back
					callbackContext.success(songJSONArray);
				} else {
					callbackContext.error("Can't access MediaStorage");
				}
			}
		});
	}

	/**
	 * Only songs found by an earlier GetSongList can be played. The first exact name match wins,
	 * and with no match nothing plays and the callback gets an error.
	 */
	private void playSong(String selectedSongName, CallbackContext callbackContext){
		String selectedSongURI = "";

		//Search for song
		for(SongModel tmpSong:songList){
			if(tmpSong.getSongName().equals(selectedSongName)){
				selectedSongURI = tmpSong.getSongURI();
				break;
			}
		}

		if(selectedSongURI.length() > 0){
			//Stop previous song
			if(mediaPlayer != null){
				stopSong();
				mediaPlayer.release();
			}
			Uri myUri = Uri.parse(selectedSongURI);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			try {
				// A file that can't be opened gives the callback an error.
				mediaPlayer.setDataSource(cordova.getActivity().getApplicationContext(), myUri);
				mediaPlayer.prepare();
				mediaPlayer.start();
				callbackContext.success();
			} catch (IOException e) {
				e.printStackTrace();
				callbackContext.error("Can't play " + selectedSongName);
			}
		} else {
			callbackContext.error("No song " + selectedSongName);
		}
	}

	/**
	 * Stops only while playing; a paused or merely prepared player is left as it is.
	 */
	private void stopSong(){

		//if currently playing, stop song
		if(mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
	}


	/**
	 * Recursive method which runs trough the directory structure and fills the songlist
	 * @param currentDirectoryContent Files in current directory
	 */
	private void listAllFiles(File[] currentDirectoryContent) {
		//Controleer of array readable is
		if (currentDirectoryContent == null) return;
		for (File currentFile : currentDirectoryContent) {
			if (currentFile.canRead()) {

				//Maak van controlefile een absolute file
				File tmpFile = currentFile.getAbsoluteFile();

				//Controleer of file directory is
				if (tmpFile.isDirectory()) {
					//Maak array van files in map
					File[] tmpDirectory = tmpFile.listFiles();
					//Doorloop folder ook
					listAllFiles(tmpDirectory);
				} else {
					//Add file to songlist when file is mp3 song
					if (tmpFile.getName().endsWith(".mp3") || tmpFile.getName().endsWith(".MP3")) {
						SongModel tmpSongModel = new SongModel(tmpFile.getName(), tmpFile.getAbsolutePath());
						songList.add(tmpSongModel);
                        songJSONArray.put(tmpSongModel.getSongName());
					}
				}
			}
		}
	}
}

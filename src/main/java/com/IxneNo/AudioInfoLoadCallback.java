/*
 * Takes the loaded track info, closes the loading dialog and fills the audio screen's shared track
 * info fields, then shows the track info dialog.
 */
package com.IxneNo;

final class AudioInfoLoadCallback implements AudioInfoListener
{

	final Audio505902 audio;
	final AudioItem item;

	AudioInfoLoadCallback(Audio505902 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	public final void onInfoLoaded(TrackInfo trackInfo)
	{
		audio.removeDialog(Audio505902.DIALOG_GETTING_TRACK_INFO);
		Audio505902.endTrackInfoLoad(audio);
		audio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with the artist, album and year left blank.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio505902.resetTrackInfoScroll(audio);
		audio.trackInfoShowing = true;
		Audio505902.prepareTrackInfoDialog(audio);
		audio.showDialog(Audio505902.DIALOG_TRACK_INFO);
	}

}

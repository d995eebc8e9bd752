/*
 * Shows the track info dialog with only the item's title and description, blanking the artist,
 * album, year and shoutcast fields. Before that it closes the loading dialog and ends the load.
 */
package com.IxneNo;

final class AudioInfoFallbackRunnable implements Runnable
{

	final Audio505902 audio;
	final AudioItem item;

	AudioInfoFallbackRunnable(Audio505902 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	public final void run()
	{
		audio.removeDialog(Audio505902.DIALOG_GETTING_TRACK_INFO);
		Audio505902.endTrackInfoLoad(audio);
		Audio505902.prepareTrackInfoDialog(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio505902.resetTrackInfoScroll(audio);
		audio.trackInfoShowing = true;
		audio.showDialog(Audio505902.DIALOG_TRACK_INFO);
	}

}

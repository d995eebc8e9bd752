/*
 * Passes stream metadata results to the audio screen: on success it shows the item's track info,
 * and on error it ends the load and shows the failure message.
 */
package com.IxneNo;

final class AudioSourceCallback implements StreamMetadataTask.AudioStreamListener
{

	final Audio505902 audio;
	final AudioItem item;

	AudioSourceCallback(Audio505902 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	public final void onStreamInfo(TrackData trackData)
	{
		audio.showTrackInfo(item, trackData);
	}

	public final void onStreamError(String streamUrl, int errorCode)
	{
		// Only these two error codes record the stream URL in lastBadHtml.
		if ((errorCode == StreamMetadataTask.ERROR_UNREADABLE) || (errorCode == StreamMetadataTask.ERROR_NO_STATUS_PAGE))
		{
			audio.lastBadHtml = streamUrl;
		}
		Audio505902.endTrackInfoLoad(audio);
		new TrackInfoErrorRunnable(audio).run();
	}

}

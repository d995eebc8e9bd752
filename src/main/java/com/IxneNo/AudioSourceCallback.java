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

	public final void onStreamError(String streamUrl, int messageId)
	{
		// Only codes -3 and -1 record the URL; all other codes are ignored.
		if ((messageId == -3) || (messageId == -1))
		{
			audio.lastBadHtml = streamUrl;
		}
		Audio505902.clearTrackInfo(audio);
		new TrackInfoErrorRunnable(audio).run();
	}

}

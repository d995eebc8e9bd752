/*
 * Reads a track's artist, album and year off the main thread, then passes the result, or null on
 * failure, to the listener on the main thread. The form of the path decides how the retriever is
 * given its source.
 */
package com.IxneNo;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the artist, album and year of a track given by a file path, a file URL or an http(s) URL
 * (a remote file, read by the retriever over the network).
 */
final class FileMetadataTask extends MetadataTask<String, TrackInfo> {

    private final AudioInfoListener listener;

    FileMetadataTask(AudioInfoListener listener) {
        this.listener = listener;
    }

    /** Returns the track's information, or null when the retriever can't read it. */
    @Override
    protected TrackInfo doInBackground(String... params) {
        String url = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else if (url.startsWith("file:")) {
                retriever.setDataSource(Uri.parse(url).getPath());
            } else {
                retriever.setDataSource(url);
            }
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onInfoLoaded(trackInfo);
    }
}

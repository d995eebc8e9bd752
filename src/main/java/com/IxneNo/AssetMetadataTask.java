/*
 * Loads an asset's track metadata off the main thread. doInBackground points a
 * MediaMetadataRetriever at the asset's byte range and reads it with the inherited readTrackInfo.
 * onPostExecute then passes the result, or null on failure, to the listener on the main thread.
 * Only params[0] is used.
 */
package com.IxneNo;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year of an asset of the app, given as the AssetFileDescriptor the
 * screen opened; the descriptor is closed when the read ends.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

    private final AudioInfoListener listener;

    AssetMetadataTask(AudioInfoListener listener) {
        this.listener = listener;
    }

    /** Returns the asset's information, or null when the retriever can't read it. */
    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The descriptor's offset and length select the asset's bytes inside the larger file
            // that holds it, so all three values are needed.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The finally block runs on both success and failure, so every run releases the
            // retriever and closes the descriptor.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onInfoLoaded(trackInfo);
    }
}

/*
 * Gives the metadata tasks two shared helpers: one fills a TrackInfo from a
 * MediaMetadataRetriever's artist, album and year keys, and one releases the retriever.
 * FileMetadataTask calls readTrackInfo after setting the source and calls release in a finally
 * block.
 */
package com.IxneNo;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that read a track's information off the main thread for the "Track info"
 * dialog. The screen keeps the running task in {@code metadataTask} and cancels it with
 * {@code cancel(true)}; a cancelled task delivers nothing, as AsyncTask then skips
 * onPostExecute.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads the artist, album and year of the retriever's data source; a field the source does not
     * hold is null.
     */
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata returns strings, so the year stays as text, such as "1999".
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    /** Frees the retriever's native resources. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            // The catch is needed because release declares IOException; a failure is only printed.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

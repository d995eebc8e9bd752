package com.IxneNo;

/**
 * Receives what AssetMetadataTask or FileMetadataTask read, on the main thread.
 */
interface AudioInfoListener {

    /** Called with the track's information, or null when it could not be read. */
    void onInfoLoaded(TrackInfo trackInfo);
}

/*
 * Plain holder of three public string fields with no behaviour.
 */
package com.IxneNo;

/**
 * The artist, album and year read from an audio file's own metadata; each is null when the file
 * does not hold it.
 */
final class TrackInfo {

    public String artist;
    public String album;
    public String year;
}

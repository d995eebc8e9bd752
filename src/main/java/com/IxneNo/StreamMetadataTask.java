/*
 * Reads a stream's listener statistics and current song in the background, then reports them to a
 * listener. doInBackground derives the status page URL from the stream URL, fetches the page with
 * readAll and turns its body into a TrackData with parse. It stores the URL and, on failure, an
 * error code in fields. onPostExecute reads those fields when it receives a null result, so the
 * error code only matters when no TrackData came back. parse is static, so it works on any page
 * text without a task or a network connection.
 */
package com.IxneNo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a stream's statistics from its SHOUTcast (v1) status page, {@code /7.html} on the stream's
 * own scheme, host and port. The page's body is one comma-separated line: current listeners, status
 * (1 online, 0 offline), peak listeners, maximum listeners, unique listeners, bitrate, song title.
 */
final class StreamMetadataTask extends MetadataTask<String, TrackData> {

    /** Receives the task's outcome on the main thread. */
    interface AudioStreamListener {

        /** The status page was read. */
        void onStreamInfo(TrackData data);

        /**
         * The status page was not read: code -1 when the URL answers with no status page (an HTTP
         * error, or a page that is not a status page), -3 when it can't be reached or read at all.
         */
        void onStreamError(String url, int code);
    }

    /** The URL answers, but with no status page. */
    static final int ERROR_NO_STATUS_PAGE = -1;
    /** The status page can't be reached or read. */
    static final int ERROR_UNREADABLE = -3;

    /**
     * Case-insensitive, and DOTALL lets the body span line breaks. The lazy group stops at the
     * first closing tag, and group 1 is the text between the tags.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final AudioStreamListener listener;
    /**
     * Set by doInBackground so that onPostExecute can name the failing URL.
     */
    private String url;
    /**
     * Only read when the result is null; it is left unchanged on success.
     */
    private int errorCode;

    StreamMetadataTask(AudioStreamListener listener) {
        this.listener = listener;
    }

    /** Fetches and parses the status page beside the stream URL; null on failure (see errorCode). */
    @Override
    protected TrackData doInBackground(String... params) {
        // At least one parameter is required; params[0] is the stream URL.
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(),
                "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            // SHOUTcast answers a player's user agent with the stream itself; a browser's gets the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 means the page is absent; a failure while getResponseCode
            // connects lands in the IOException branch instead.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_NO_STATUS_PAGE;
                return null;
            }
            // readAll closes the response stream; parse returns null for a body that is not a
            // status page.
            TrackData data = parse(readAll(connection.getInputStream()));
            if (data == null) {
                errorCode = ERROR_NO_STATUS_PAGE;
            }
            return data;
        } catch (IOException e) {
            errorCode = ERROR_UNREADABLE;
            return null;
        } finally {
            // Runs on every path, including the early returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackData data) {
        if (data != null) {
            listener.onStreamInfo(data);
        } else {
            listener.onStreamError(url, errorCode);
        }
    }

    /**
     * Parses a SHOUTcast v1 status page. Returns null when the page is not one: no body, fewer than
     * seven fields, or a non-number among the first six. The song title, the last field, keeps any
     * commas it holds.
     */
    static TrackData parse(String html) {
        Matcher matcher = BODY.matcher(html);
        if (!matcher.find()) {
            return null;
        }
        // The limit of 7 leaves any further commas inside the title. For example,
        // "12,1,30,100,9,128,A, B" gives the title "A, B". A body with only six fields yields six
        // entries and is rejected below.
        String[] fields = matcher.group(1).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackData data = new TrackData();
        try {
            // trim tolerates spaces around the numbers. Values are stored as read, so online is
            // not checked to be 0 or 1.
            data.currentListeners = Integer.parseInt(fields[0].trim());
            data.online = Integer.parseInt(fields[1].trim());
            data.peakListeners = Integer.parseInt(fields[2].trim());
            data.maxListeners = Integer.parseInt(fields[3].trim());
            data.totalListeners = Integer.parseInt(fields[4].trim());
            data.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // Never null here, but it may be empty when the seventh field is blank.
        data.songTitle = fields[6].trim();
        return data;
    }

    /** Reads a stream to its end as UTF-8 text and closes it. */
    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies 4096 bytes at a time until read returns -1 at end of stream.
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decodes only after all bytes are collected, so a multi-byte character split across
            // two reads still decodes correctly.
            return out.toString("UTF-8");
        } finally {
            // Closes the stream even when a read throws.
            in.close();
        }
    }
}

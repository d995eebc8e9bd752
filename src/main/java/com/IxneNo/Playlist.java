/*
 * Holds an ordered list of tracks with a current index, repeat and shuffle settings and
 * descriptive fields, and moves the current index through the tracks in sequential or shuffled
 * order. PlaylistBuilder gathers fields and tracks while another thread may cancel it, and build()
 * copies them into a Playlist whose first track becomes current. PlaylistFile copies a Playlist
 * and writes it as JSON to an app-private file, or reads such a file back so the file constructor
 * can rebuild it. The movement methods get the play order from playOrder, which may reshuffle, and
 * map the chosen entry back to an index in items with indexOf. Every constructor ends by writing
 * the volatile counter that beginSync reads.
 */
package com.IxneNo;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with the track that is current, how the player moves through it
 * (repeat and shuffle) and who it belongs to. Indices are always indices into {@link #items};
 * {@link #shuffledItems} only gives the order in which tracks play while shuffling.
 */
public class Playlist {

    /** Why the player moves to another track. */
    public enum AdvanceReason {
        /** The user asked for the next track. */
        MANUAL,
        /** The current track played to its end. */
        TRACK_ENDED
    }

    /** What happens when a track ends. */
    public enum RepeatMode {
        /** Play on, and stop after the last track. */
        OFF,
        /** Play the same track again. */
        ONE_TRACK,
        /** Play on, and start again from the first track after the last. */
        ALL_TRACKS
    }

    /** The order in which tracks play. */
    public enum ShuffleMode {
        /** The order of the items. */
        SEQUENTIAL,
        /** The order of the shuffled items. */
        SHUFFLE
    }

    /** How the playlist gets its tracks. */
    public enum LoadMode {
        /** Loaded from its saved file or expanded from the resource arrays without asking. */
        AUTOMATIC
    }

    /** Identifies the playlist; the builder's context constructor makes it the owner's class name. */
    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    public String language;
    /** The class name of the screen that owns the playlist, or null when not known. */
    public String ownerClass;
    /** Where the owner keeps this playlist, e.g. "Audio505902/playlist_0", or null. */
    public String path;
    /** The asset folder that local asset tracks are in; null or "" for the top level. */
    public String folder;
    /**
     * A builder sets AUTOMATIC, SEQUENTIAL and OFF, but a playlist read from a file may carry null
     * here. playOrder treats a null shuffle mode as sequential, and advance treats a null repeat
     * mode like OFF, because it is neither ONE_TRACK nor ALL_TRACKS.
     */
    public LoadMode loadMode;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /** When the tracks were built, in ms since the epoch, or 0. */
    public long timestamp;
    /** The playback position within the current track, in ms. */
    public int position;
    /**
     * May be null; size() then reports 0 and every index is invalid.
     */
    public List<AudioItem> items;
    /** The items in the order they play while shuffling, or null before the first shuffle. */
    public List<AudioItem> shuffledItems;
    /** The player's state for this playlist; never null. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The raw value can go stale when items changes, because items is public. currentIndex()
     * checks it against the size again before use.
     */
    private int currentIndex = -1;

    /**
     * Written at the end of every constructor and read by beginSync, so that what one thread
     * built is seen by another.
     */
    private static volatile int published;

    /**
     * The builder has no folder or position, so a built playlist starts with folder null and
     * position 0.
     */
    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        title = builder.title;
        description = builder.description;
        author = builder.author;
        category = builder.category;
        language = builder.language;
        ownerClass = builder.ownerClass;
        path = builder.path;
        loadMode = builder.loadMode;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        timestamp = builder.timestamp;
        // The builder's list is copied, so tracks it adds later do not reach this playlist.
        items = builder.items != null ? new ArrayList<AudioItem>(builder.items) : null;
        // A playlist with tracks starts on its first track; an empty one has no current track.
        currentIndex = size() > 0 ? 0 : -1;
        // This volatile write comes after every field write, so a thread that later reads
        // published in beginSync also sees these fields.
        published++;
    }

    /**
     * Makes the playlist that a playlist file read holds: every field the file saved, and its
     * current track.
     */
    public Playlist(PlaylistFile file, Context context) {
        id = file.id;
        title = file.title;
        description = file.description;
        author = file.author;
        category = file.category;
        language = file.language;
        ownerClass = file.ownerClass;
        path = file.path;
        folder = file.folder;
        loadMode = file.loadMode;
        shuffleMode = file.shuffleMode;
        repeatMode = file.repeatMode;
        timestamp = file.timestamp;
        position = file.position;
        // The playlist keeps the file's own lists rather than copies.
        items = file.items;
        shuffledItems = file.shuffledItems;
        // This runs after items is assigned because setCurrentIndex checks the index against
        // size(). A saved index outside the tracks, for example 5 with 3 items, becomes -1.
        setCurrentIndex(file.currentIndex);
        published++;
    }

    /**
     * Says whether this app keeps its playlist in a saved file (the bool resource
     * playlist_is_saved), rather than building it from the resource arrays each time.
     */
    public static boolean isSaved(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_is_saved);
    }

    /**
     * Call before comparing playlists field by field: makes the fields of every playlist
     * constructed so far on another thread (the playlist manager builds and reads them on its
     * worker thread) visible to the calling thread.
     */
    public static void beginSync() {
        // Only the volatile read matters; the value is never used.
        int ignored = published;
    }

    /** Returns the number of tracks. */
    public int size() {
        return items != null ? items.size() : 0;
    }

    /**
     * Returns true when both are the same playlist of the same owner: the ids are equal, and so
     * are the owner classes and the paths where both playlists know them.
     */
    public boolean isSameAs(Playlist other) {
        // Equal ids are required. A null owner class or path on either side matches anything: for
        // example, id "A" with owner null is the same as id "A" with owner "X". A null id is only
        // ever the same as the playlist itself.
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        return id != null && id.equals(other.id)
                && (ownerClass == null || other.ownerClass == null || ownerClass.equals(other.ownerClass))
                && (path == null || other.path == null || path.equals(other.path));
    }

    /** Returns true when index is the index of a track. */
    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /** Returns the track at index, or null when there is none. */
    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** Returns the url of the track at index, or null when there is none. */
    public String urlAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.url : null;
    }

    /** Returns true when there is a track at index with something to play (a url). */
    public boolean isPlayable(int index) {
        AudioItem item = itemAt(index);
        // A track with an empty url, "", counts as not playable.
        return item != null && item.url != null && item.url.length() > 0;
    }

    /** Returns the index of the current track, or -1 when there is none. */
    public int currentIndex() {
        // The raw index is checked again here, so callers never get an index past the end of a
        // list that has shrunk.
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    /** Returns the current track, or null when there is none. */
    public AudioItem currentItem() {
        return itemAt(currentIndex());
    }

    /** Makes the track at index the current one; an invalid index leaves no current track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /**
     * Moves to the track before the current one in the play order, from the first to the last.
     * With no current track it moves to the last. Returns false when there are no tracks.
     */
    public boolean moveToPrevious() {
        // There are no tracks when items is null or empty. Returning here also means playOrder is
        // only ever called while items is non-null.
        int count = size();
        if (count == 0) {
            return false;
        }
        // In shuffle mode this can create or redo shuffledItems as a side effect.
        List<AudioItem> order = playOrder();
        int pos = positionInOrder(order);
        // The move wraps. With 4 tracks, position 0 goes to position 3, and no current track (-1)
        // also goes to position 3.
        int previous = pos > 0 ? pos - 1 : count - 1;
        currentIndex = indexOf(items, order.get(previous));
        return true;
    }

    /**
     * Moves to the next track to play in the play order (the shuffled order when shuffling).
     * With no current track it moves to the first. A MANUAL move always moves, from the last
     * track to the first. When a track ended, ONE_TRACK stays on it, ALL_TRACKS moves on from the
     * last to the first, and OFF has nothing after the last. Returns false when there is no track
     * to move to; the current track then stays.
     */
    public boolean advance(AdvanceReason reason) {
        // Worked case with 3 tracks and the current track at position 2 in the order. TRACK_ENDED
        // with OFF returns false; TRACK_ENDED with ALL_TRACKS goes to position 0; MANUAL goes to
        // position 0 whatever the repeat mode is; TRACK_ENDED with ONE_TRACK stays at position 2.
        int count = size();
        if (count == 0) {
            return false;
        }
        // The order always has count entries: it is either items itself, or a shuffled list whose
        // size playOrder has matched to items.
        List<AudioItem> order = playOrder();
        int pos = positionInOrder(order);
        int next;
        // With no current track the first in the order is chosen, even under ONE_TRACK.
        if (pos == -1) {
            next = 0;
        } else if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            next = pos;
        } else if (pos + 1 < count) {
            next = pos + 1;
        } else if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            next = 0;
        } else {
            return false;
        }
        // The chosen entry is mapped back to its index in items, because currentIndex always
        // indexes items and never the shuffled list.
        currentIndex = indexOf(items, order.get(next));
        return true;
    }

    /** Puts the items in a new random order in shuffledItems. */
    public void shuffle() {
        // The items are copied, so the playlist's own order is left alone. With null items,
        // shuffledItems becomes an empty list.
        List<AudioItem> shuffled = items != null
                ? new ArrayList<AudioItem>(items) : new ArrayList<AudioItem>();
        Collections.shuffle(shuffled);
        shuffledItems = shuffled;
    }

    /**
     * Returns the items in play order: the items, or while shuffling the shuffled items, which are
     * shuffled first when they are not an order of the items.
     */
    private List<AudioItem> playOrder() {
        // Any mode other than SHUFFLE, null included, plays in the order of items.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return items;
        }
        // A reshuffle happens when there is no shuffled order yet, or when items changed size or
        // holds tracks the shuffled list lacks. containsAll compares by equals. items is non-null
        // here because both callers return first when size() is 0.
        if (shuffledItems == null || shuffledItems.size() != items.size()
                || !items.containsAll(shuffledItems)) {
            shuffle();
        }
        return shuffledItems;
    }

    /** Returns where the current track is in the order, or -1 when there is no current track. */
    private int positionInOrder(List<AudioItem> order) {
        AudioItem current = currentItem();
        // The position is looked up in the given order, not in items, so under shuffle it is the
        // place in the shuffled sequence.
        return current != null ? indexOf(order, current) : -1;
    }

    /** Returns the index of the item itself in the list, else of an equal item, else -1. */
    private static int indexOf(List<AudioItem> list, AudioItem item) {
        // Identity is tried first so that duplicates keep their place. With equal tracks at
        // indices 1 and 3 and the current one being the object at 3, an equals-only search would
        // return 1.
        for (int i = 0, len = list.size(); i < len; i++) {
            if (list.get(i) == item) {
                return i;
            }
        }
        // The equals-based search finds a track that was replaced by an equal copy, for example
        // one read back from a file.
        return list.indexOf(item);
    }

    /**
     * Collects a playlist's fields and tracks and builds it. The manager keeps one in a field
     * while it expands, so that another thread can cancel it.
     */
    public static class PlaylistBuilder {

        /** Where a build is. */
        public enum BuildState {
            /** Not building. */
            IDLE,
            /** Made; no tracks added yet. */
            PENDING,
            /** Adding tracks. */
            RUNNING,
            /** The tracks were added. */
            FINISHED,
            /** Cancelled; no more tracks are added. */
            CANCELLED
        }

        public String id;
        public String title;
        public String description;
        public String author;
        public String category;
        public String language;
        public String ownerClass;
        public String path;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public long timestamp;
        public List<AudioItem> items;
        /**
         * Volatile, so a cancel() made on another thread is seen by the loop in addTracks on its
         * next check.
         */
        public volatile BuildState buildState = BuildState.PENDING;

        /**
         * A builder for the playlist of the given owner: the id is the context's class name, the
         * title is empty.
         */
        public PlaylistBuilder(Context context) {
            // The id is the owner's class name, which matches the owner class that isSameAs
            // compares.
            this(context.getClass().getName(), "");
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds a track for each entry of the four parallel arrays (the type is an
         * {@link AudioItem.ItemType} constant's name), stopping when cancelled. Nothing is added
         * when an array is missing or their lengths differ. When not cancelled, the timestamp is
         * set to now and the build is FINISHED.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // A builder cancelled before the call is left untouched and stays CANCELLED.
            if (isCancelled()) {
                return this;
            }
            buildState = BuildState.RUNNING;
            // When an array is missing or the lengths differ, no track is added, yet the build
            // still ends FINISHED with a new timestamp. A built playlist then has 0 tracks unless
            // earlier calls added some.
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                // A second call adds to the tracks already collected rather than replacing them.
                if (items == null) {
                    items = new ArrayList<AudioItem>(files.length);
                }
                for (int i = 0; i < files.length; i++) {
                    // This is checked before each track, so a cancel stops the build partway. The
                    // tracks added so far stay, and the timestamp is not set.
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
                    itemBuilder.url = files[i];
                    itemBuilder.title = titles[i];
                    itemBuilder.description = descriptions[i];
                    // valueOf throws IllegalArgumentException for a name that is no ItemType
                    // constant. That ends the call with the tracks added so far and the state
                    // RUNNING.
                    itemBuilder.type = AudioItem.ItemType.valueOf(types[i]);
                    items.add(itemBuilder.build());
                }
            }
            // A cancel that came in during the loop wins, so the state is never moved from
            // CANCELLED to FINISHED.
            if (!isCancelled()) {
                timestamp = System.currentTimeMillis();
                buildState = BuildState.FINISHED;
            }
            return this;
        }

        /** Makes a playlist of the fields set; its first track, if any, is the current one. */
        public Playlist build() {
            return new Playlist(this);
        }

        /** Stops adding tracks. */
        public void cancel() {
            buildState = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return buildState == BuildState.CANCELLED;
        }
    }

    /**
     * A playlist saved as JSON in a file among the app's private files. Reading fills the fields,
     * from which {@link Playlist#Playlist(PlaylistFile, Context)} makes the playlist; another
     * thread may cancel a read by setting the state to CANCELLED.
     */
    public static class PlaylistFile {

        /** Where a read or write is. */
        public enum PlaylistFileState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile, so a CANCELLED set by another thread is seen by the checks inside read and
         * readItems.
         */
        public volatile PlaylistFileState state = PlaylistFileState.PENDING;
        /** When the file was written, in ms since the epoch. */
        public long savedTime;

        /**
         * These are package-private and are read straight by the Playlist file constructor.
         */
        String id;
        String title;
        String description;
        String author;
        String category;
        String language;
        String ownerClass;
        String path;
        String folder;
        LoadMode loadMode;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        long timestamp;
        int position;
        int currentIndex = -1;
        List<AudioItem> items;
        List<AudioItem> shuffledItems;

        /** A file to read. */
        public PlaylistFile() {
        }

        /** A file to write the playlist to. */
        public PlaylistFile(Playlist playlist) {
            id = playlist.id;
            title = playlist.title;
            description = playlist.description;
            author = playlist.author;
            category = playlist.category;
            language = playlist.language;
            ownerClass = playlist.ownerClass;
            path = playlist.path;
            folder = playlist.folder;
            loadMode = playlist.loadMode;
            shuffleMode = playlist.shuffleMode;
            repeatMode = playlist.repeatMode;
            timestamp = playlist.timestamp;
            position = playlist.position;
            // The checked accessor is used, so a stale index is saved as -1.
            currentIndex = playlist.currentIndex();
            // The lists are copied, so changes made to the playlist after this do not alter what
            // write stores.
            items = playlist.items != null ? new ArrayList<AudioItem>(playlist.items) : null;
            shuffledItems = playlist.shuffledItems != null
                    ? new ArrayList<AudioItem>(playlist.shuffledItems) : null;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * Reads the named file of the app's private files into the fields. Returns early, leaving
         * the state CANCELLED, when it finds the read cancelled.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file can't be read or holds no playlist
         */
        public void read(Context context, String name) throws IOException {
            // A read cancelled before it starts opens no file and leaves every field as it was.
            if (isCancelled()) {
                return;
            }
            state = PlaylistFileState.RUNNING;
            try {
                // A missing file throws FileNotFoundException, an IOException. The catch below
                // marks it FAILED and throws it again.
                InputStream in = context.openFileInput(name);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (isCancelled()) {
                            // The finally still closes the stream. The state stays CANCELLED and
                            // no field has been filled yet.
                            return;
                        }
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // The text is decoded as UTF-8, the same encoding write uses.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // getLong and getInt throw JSONException when a key is missing, so a file without
                // these numbers fails as "Not a playlist file".
                savedTime = json.getLong("savedTime");
                id = getString(json, "id");
                title = getString(json, "title");
                description = getString(json, "description");
                author = getString(json, "author");
                category = getString(json, "category");
                language = getString(json, "language");
                ownerClass = getString(json, "ownerClass");
                path = getString(json, "path");
                folder = getString(json, "folder");
                String s = getString(json, "loadMode");
                // An enum name that matches no constant throws IllegalArgumentException, which is
                // also reported as not a playlist file.
                loadMode = s != null ? LoadMode.valueOf(s) : null;
                s = getString(json, "shuffleMode");
                shuffleMode = s != null ? ShuffleMode.valueOf(s) : null;
                s = getString(json, "repeatMode");
                repeatMode = s != null ? RepeatMode.valueOf(s) : null;
                timestamp = json.getLong("timestamp");
                position = json.getInt("position");
                // The index is not checked here; the Playlist file constructor turns one that is
                // out of range into -1.
                currentIndex = json.getInt("currentIndex");
                items = readItems(json, "items");
                // A cancel during readItems leaves a partial items list and the later fields
                // unread. The state then stays CANCELLED instead of becoming FINISHED.
                if (isCancelled()) {
                    return;
                }
                shuffledItems = readItems(json, "shuffledItems");
                if (isCancelled()) {
                    return;
                }
                state = PlaylistFileState.FINISHED;
            } catch (IOException e) {
                state = PlaylistFileState.FAILED;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                state = PlaylistFileState.FAILED;
                throw new IOException("Not a playlist file: " + name, e);
            }
        }

        /**
         * Writes the fields to the named file of the app's private files, replacing it, with
         * savedTime set to now.
         */
        public void write(Context context, String name) throws IOException {
            // Unlike read, write never checks for a cancel, so it always runs to FINISHED or
            // FAILED.
            state = PlaylistFileState.RUNNING;
            try {
                savedTime = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("savedTime", savedTime);
                // putOpt leaves out a key whose value is null. read's getString then sees the key
                // as absent and gives back null, so nulls survive a round trip.
                json.putOpt("id", id);
                json.putOpt("title", title);
                json.putOpt("description", description);
                json.putOpt("author", author);
                json.putOpt("category", category);
                json.putOpt("language", language);
                json.putOpt("ownerClass", ownerClass);
                json.putOpt("path", path);
                json.putOpt("folder", folder);
                json.putOpt("loadMode", loadMode != null ? loadMode.name() : null);
                json.putOpt("shuffleMode", shuffleMode != null ? shuffleMode.name() : null);
                json.putOpt("repeatMode", repeatMode != null ? repeatMode.name() : null);
                json.put("timestamp", timestamp);
                json.put("position", position);
                json.put("currentIndex", currentIndex);
                // A null list leaves the key out, and readItems reads it back as null rather than
                // as an empty list.
                json.putOpt("items", writeItems(items));
                json.putOpt("shuffledItems", writeItems(shuffledItems));

                // MODE_PRIVATE replaces any earlier content of the file instead of appending to
                // it.
                OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = PlaylistFileState.FINISHED;
            } catch (IOException e) {
                state = PlaylistFileState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = PlaylistFileState.FAILED;
                throw new IOException("Can't write playlist file: " + name, e);
            }
        }

        /** Returns the string under key, or null when it is absent. */
        private static String getString(JSONObject json, String key) throws JSONException {
            // isNull is true both for a missing key and for a JSON null, and both give null.
            return json.isNull(key) ? null : json.getString(key);
        }

        /** Returns the items under key, or null when absent; stops early when cancelled. */
        private List<AudioItem> readItems(JSONObject json, String key) throws JSONException {
            if (json.isNull(key)) {
                return null;
            }
            JSONArray array = json.getJSONArray(key);
            List<AudioItem> list = new ArrayList<AudioItem>(array.length());
            // A cancel ends the loop early, and the partial list is still returned. read checks
            // for the cancel afterwards.
            for (int i = 0; i < array.length() && !isCancelled(); i++) {
                JSONObject o = array.getJSONObject(i);
                String type = getString(o, "type");
                // A track's type is rebuilt from its constant name; a type key that was left out
                // gives a null type.
                AudioItem item = new AudioItem(getString(o, "url"), getString(o, "title"),
                        getString(o, "description"),
                        type != null ? AudioItem.ItemType.valueOf(type) : null);
                item.artist = getString(o, "artist");
                item.album = getString(o, "album");
                item.year = getString(o, "year");
                list.add(item);
            }
            return list;
        }

        /** Returns the items as a JSON array, or null for null. */
        private static JSONArray writeItems(List<AudioItem> list) throws JSONException {
            if (list == null) {
                return null;
            }
            JSONArray array = new JSONArray();
            for (AudioItem item : list) {
                JSONObject o = new JSONObject();
                o.putOpt("url", item.url);
                o.putOpt("title", item.title);
                o.putOpt("description", item.description);
                o.putOpt("artist", item.artist);
                o.putOpt("album", item.album);
                o.putOpt("year", item.year);
                // The type is stored by constant name, which is what readItems passes to valueOf.
                o.putOpt("type", item.type != null ? item.type.name() : null);
                array.put(o);
            }
            return array;
        }
    }
}

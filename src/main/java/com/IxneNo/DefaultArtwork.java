/*
 * Supplies the fallback artwork, which is the launcher icon, and its display name, which is the
 * app's name; getArtwork ignores its context and getArtworkName ignores its id.
 */
package com.IxneNo;

import android.content.Context;

/**
 * The artwork shown for a track that has none of its own: the app's icon. Its name, for the share
 * text "Listening to ...", is the app's name.
 */
final class DefaultArtwork {

    /**
     * Has only static helpers, so it is never instantiated.
     */
    private DefaultArtwork() {
    }

    /** The drawable resource id of the default artwork. */
    static int getArtwork(Context context) {
        return R.drawable.ic_launcher;
    }

    /**
     * A name a person understands for the artwork with the given id; the only artwork is the app's
     * icon, named by the app's name.
     */
    static String getArtworkName(Context context, int id) {
        return context.getString(R.string.app_name);
    }
}

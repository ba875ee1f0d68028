/*
 * Reads the song_texts array resource once, at construction, into a mutable list.
 */
package com.velvazo.songs.forkids;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

/** Song lyrics, indexed by the song number. */
public class SongsTextList {
    private final ArrayList<String> songsText;

    public SongsTextList(Context context) {
        songsText = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.song_texts)));
    }

    /**
     * Returns the held list itself, not a copy, so caller changes are shared.
     */
    public ArrayList<String> getSongsText() { return songsText; }
}

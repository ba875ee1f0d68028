/*
 * Loads the song list from parallel resource arrays of names, times and pictures, marks each liked
 * song from the saved comma-separated list, and serves the list to a grid through the inner
 * SongsAdapter. Likes are kept on each Model. getStringFromLikeSongsArray writes them back in the
 * same "0,2," form that the constructor reads, so the two must stay in step. SongsAdapter builds
 * its list again on each call, so a change to Player.likeList or to a like shows up on the next
 * count or getView.
 */
package com.velvazo.songs.forkids;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Builds the songs from resources with the likes saved in "likeSongList" and feeds the grid. */
public class ListPrefAdapter {
    private final Context context;
    private final ArrayList<Model> songs = new ArrayList<>();
    private final ArrayList<String> songTexts;
    private final SongsAdapter songsAdapter = new SongsAdapter();

    public ListPrefAdapter(Context context, SharedPreferences preferens) {
        this.context = context;
        Resources res = context.getResources();
        String[] names = res.getStringArray(R.array.song_names);
        String[] times = res.getStringArray(R.array.song_times);
        TypedArray pictures = res.obtainTypedArray(R.array.song_pictures);
        // Liked song numbers are stored as "0,2,".
        List<String> liked = Arrays.asList(preferens.getString("likeSongList", "").split(","));
        // names sets the count, so song_times and song_pictures need at least as many entries.
        for (int i = 0; i < names.length; i++) {
            // A missing picture entry gives resource id 0.
            songs.add(new Model(i, names[i], times[i], pictures.getResourceId(i, 0), liked.contains(String.valueOf(i))));
        }
        // The TypedArray is recycled once all the ids have been read, so it must not be used after
        // this point.
        pictures.recycle();
        songTexts = new SongsTextList(context).getSongsText();
    }

    public SongsAdapter getAdapter() { return songsAdapter; }

    public ArrayList<String> getSongTextArray() { return songTexts; }

    public String getStringFromLikeSongsArray() {
        StringBuilder list = new StringBuilder();
        // A comma follows every number: likes on songs 0 and 2 give "0,2,", and no likes give "".
        for (Model model : songs) if (model.isLikeSong()) list.append(model.getsNo()).append(',');
        return list.toString();
    }

    /** Grid adapter over all songs, or only the liked ones while Player.likeList is set. */
    public class SongsAdapter extends BaseAdapter {
        public ArrayList<Model> getSongsArray() {
            // In liked mode a new filtered list is built on every call, so positions index that
            // list, not the song numbers.
            if (!Player.likeList) return songs;
            ArrayList<Model> likedSongs = new ArrayList<>();
            for (Model model : songs) if (model.isLikeSong()) likedSongs.add(model);
            return likedSongs;
        }

        @Override
        public int getCount() { return getSongsArray().size(); }

        @Override
        public Model getItem(int position) { return getSongsArray().get(position); }

        /**
         * The id is the position in the current list, not the song number.
         */
        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A row view that is passed in is reused. Every field is set again below, so no data
            // from an earlier row stays on it.
            if (view == null) view = LayoutInflater.from(context).inflate(R.layout.song_item, parent, false);
            Model model = getItem(position);
            ((ImageView) view.findViewById(R.id.songPic)).setImageResource(model.getSongResID());
            ((TextView) view.findViewById(R.id.songName)).setText(model.getsNo() + 1 + ". " + model.getSongName());
            ((ImageView) view.findViewById(R.id.likeSong)).setImageResource(model.getLikeSongDraw());
            return view;
        }
    }
}

/*
 * Holds one song's fixed data plus a like flag, the only mutable field; the heart drawable
 * returned for the song follows that flag.
 */
package com.velvazo.songs.forkids;

/** One song: number (zero-based, also its asset name), name, time, picture and like mark. */
public class Model {
    private final int sNo;
    private final String songName;
    private final String songTime;
    private final int songResID;
    private boolean likeSong;

    public Model(int sNo, String songName, String songTime, int songResID, boolean likeSong) {
        this.sNo = sNo;
        this.songName = songName;
        this.songTime = songTime;
        this.songResID = songResID;
        this.likeSong = likeSong;
    }

    public int getsNo() { return sNo; }

    public String getSongName() { return songName; }

    public String getSongTime() { return songTime; }

    public int getSongResID() { return songResID; }

    public boolean isLikeSong() { return likeSong; }

    /**
     * Flips the flag in place, so every holder of this object sees the change and getLikeSongDraw
     * switches to the other heart.
     */
    public void swichLikeSong() { likeSong = !likeSong; }

    public int getLikeSongDraw() { return likeSong ? R.drawable.hart_on : R.drawable.hart_off; }
}

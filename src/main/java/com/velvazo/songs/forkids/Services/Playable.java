/*
 * Declares four no-argument callbacks; implementers keep whatever playback state they need.
 */
package com.velvazo.songs.forkids.Services;

/** Track controls shared by the player buttons and the notification actions. */
public interface Playable {
    void onTrackPrevious();

    void onTrackPlay();

    void onTrackPause();

    void onTrackNext();
}

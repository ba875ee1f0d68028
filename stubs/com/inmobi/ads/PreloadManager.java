// Stand-in for the InMobi preload manager: preload() fetches the bid, load() the ad content.
package com.inmobi.ads;

public interface PreloadManager {
    void preload();

    void load();
}

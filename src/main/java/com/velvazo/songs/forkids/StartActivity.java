/*
 * Runs once at launch: stores the package name, builds the mediation manager with it as id, starts
 * Player and finishes, so back never returns here.
 */
package com.velvazo.songs.forkids;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velvovik.sdk.CAS;
import com.velvovik.sdk.MediationManager;

/** Launcher: builds the ad manager with the app's own id, then opens the player. */
public class StartActivity extends Activity {
    /**
     * Static, so later screens reach the same manager after this activity is gone.
     */
    public static MediationManager manager;
    public static String keyID = "";
    public static boolean show_ads = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        keyID = getPackageName();
        manager = CAS.buildManager().withManagerId(keyID).initialize(this);
        startActivity(new Intent(this, Player.class));
        finish();
    }
}

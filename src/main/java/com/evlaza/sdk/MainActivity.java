/*
 * Forwards lifecycle calls to one delegate: after super on the way up and before super on the way
 * down, so the delegate works only while the activity is fully set up.
 */
package com.evlaza.sdk;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

// The game's activity: forwards its lifecycle to the delegate, where the game's scripts call game* methods.
public class MainActivity extends UnityPlayerActivity {
    /**
     * Public so tests reach it through the activity.
     */
    public final UnityPlayerDelegate delegate = new UnityPlayerDelegate();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate.onCreate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        delegate.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        delegate.onResume();
    }

    @Override
    protected void onPause() {
        delegate.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        delegate.onDestroy();
        super.onDestroy();
    }
}

/*
 * Lets the ads code read the content's position, length and volume, pause and seek it, and find
 * where to attach its view.
 */
package com.solvevia.playerads.events;

import android.widget.FrameLayout;

/**
 * The host app's content player, with the container that the ads go into. Times are in
 * milliseconds.
 */
public interface IPlayer {

    FrameLayout getAdsContainer();

    int getCurentTime();

    int getDurationPlayer();

    void pause();

    void seekTo(int millisecond);

    float getCurrentVolumePlayer();
}

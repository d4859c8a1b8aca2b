/*
 * Acts as both the content player and the ads event listener for tests: onCreate builds the ads
 * container, the player getters return public fields the test can set, and pause, seekTo and
 * delivered events are recorded for the test to check afterwards.
 */
package com.solvevia.playerads;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.solvevia.playerads.events.AdsEvent;
import com.solvevia.playerads.events.IPlayer;
import com.solvevia.playerads.events.OnAdsEventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What a host app writes: its content player, whose time, duration and volume the test sets, and
 * the container the ads go into.
 */
public class HostActivity extends Activity implements IPlayer, OnAdsEventListener {
    public FrameLayout container;
    public int contentTime;
    public int duration = 60000;
    public float volume = 0.8f;
    public int pauses;
    /**
     * Copy-on-write lists let the test iterate seeks and events while callbacks on another thread
     * add to them, without ConcurrentModificationException.
     */
    public final List<Integer> seeks = new CopyOnWriteArrayList<>();
    public final List<AdsEvent> events = new CopyOnWriteArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The container is null until onCreate runs, so getAdsContainer returns null before then.
        container = new FrameLayout(this);
        setContentView(container);
    }

    @Override
    public FrameLayout getAdsContainer() {
        return container;
    }

    @Override
    public int getCurentTime() {
        return contentTime;
    }

    @Override
    public int getDurationPlayer() {
        return duration;
    }

    @Override
    public void pause() {
        pauses++;
    }

    @Override
    public void seekTo(int millisecond) {
        seeks.add(millisecond);
        // Moving contentTime as well makes later getCurentTime calls report the seek target: after
        // seekTo(15000) it returns 15000.
        contentTime = millisecond;
    }

    @Override
    public float getCurrentVolumePlayer() {
        return volume;
    }

    @Override
    public void onAdsEventListener(AdsEvent event) {
        events.add(event);
    }
}

/*
 * One call per event; getAds on the event gives the ad concerned, or null.
 */
package com.solvevia.playerads.events;

/**
 * Implemented by the host app to receive every ad event.
 */
public interface OnAdsEventListener {

    void onAdsEventListener(AdsEvent event);
}

/*
 * A fixed loadError event: getType always gives loadError and getAds always gives null, so a
 * listener that reads the ad must check for null before using it.
 */
package app.ads.vast;

import com.solvevia.playerads.events.AdsEvent;
import com.solvevia.playerads.manager.ISHAdsManager;
import com.solvevia.playerads.models.AdsModel;

/**
 * Sent by the manager that could not load the native library: a loadError that concerns no ad.
 */
public class AdsErrorEvent implements AdsEvent {

    public AdsErrorEvent(ISHAdsManager manager) {
    }

    @Override
    public AdsEventType getType() {
        return AdsEventType.loadError;
    }

    @Override
    public AdsModel getAds() {
        return null;
    }
}

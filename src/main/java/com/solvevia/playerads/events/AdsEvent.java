/*
 * Describes an ad event delivered to listeners: a type from the fixed AdsEventType set, plus the
 * AdsModel it concerns. The model may be null, as in the linkRequestEmpty event that SHAdsManager
 * sends.
 */
package com.solvevia.playerads.events;

import com.solvevia.playerads.models.AdsModel;

public interface AdsEvent {

    public enum AdsEventType {

        creativeView,
        start,
        midpoint,

        firstQuartile,
        thirdQuartile,

        complete,
        mute,
        unmute,
        pause,
        resume,
        rewind,
        fullscreen,
        expand,
        collapse,
        close,
        loadError,
        gotAds,
        alladscompleted,
        noAdsToShow,
        playError,
        clicked,
        contentpauserequested,
        contentresumerequested,
        log,
        adbreakready,
        skipped,
        loaded,
        adprogress,
        adbuffering,
        linkRequestEmpty

    }

    AdsEventType getType();
    AdsModel getAds();
}

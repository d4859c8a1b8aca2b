package com.solvevia.playerads.manager;

import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.solvevia.playerads.events.OnAdsEventListener;
import com.solvevia.playerads.models.AdsModel;

import java.util.List;

/**
 * Controls one ad view laid over the content player. In SHAdsManager, every call does nothing or
 * returns a default when there is no ad view.
 */
public interface ISHAdsManager {

    /**
     * Same as requestAds(true) in SHAdsManager.
     */
    void requestAds();

    /**
     * create chain vastAds for play
     * @param force : force ads play request , default use force = true.
     */
    void requestAds(boolean force);

    /**
     * resume ads
     */
    void resumeAds();

    /**
     * Pause ads.
     */
    void pauseAds();

    /**
     * @param isSkipAllAds : params for skip all ads show
     */
    void setSkipAllAds(boolean isSkipAllAds);

    /**
     * Sets whether several ads are played, not just one.
     */
    void setPlayMultiAds(boolean isPlayMultiAds);

    /**
     * Asks the view to sync its volume with the player.
     */
    void setVolumeAds();

    /**
     * The view's default skip duration, or 0 when there is no ad view.
     */
    int getTimeOffsetDefault();

    /**
     * @param timeOffSetDefault : set timeOffSet
     */
    void setTimeOffsetDefault(int timeOffSetDefault);

    /**
     *  setMute ads : update volume UI if  config show volume
     */
    void setMuteAds(boolean mute);

    /**
     * skip Ads if ads.
     */
    void skipAds();

    /**
     * release all ads if destroy ads.
     */
    void releaseAds();

    /**
     * @param urlRequest : adsTag string
     */
    void setUrlRequest(String urlRequest);

    /***
     * @param container: switch container Ads View if need. fullscreen or video.
     */
    void switchTargetView(FrameLayout container);

    /**
     * True while an ad is playing.
     */
    boolean isPlayingAds(); // state play ads
    /**
     * Reports the view's midRoll flag.
     */
    boolean isPrepareAds(); // state prepare ads

    /**
     * Create listener for ads events statement :
     * complete, click, cree, mute ,unmute ,pause, resume.
     * @param eventListener : interface listener
     */
    void setOnAdsEventListener(OnAdsEventListener eventListener);

    /**
     * get marker events.
     */
    List<String> getMarkerShowAds();

    /**
     * get marker events has showed.
     */
    List<String> getListAdsShowed();

    /**
     * The time offset string of the current ad, or "" when there is none.
     */
    String getType();
    /**
     * get duration ads if ads region.
     */
    String getDurationAds();

    /**
     * get time current ads if ads region.
     */
    int getCurrentTimeAds();

    /**
     * get progress plays ads.
     */
    int getProgressAds();

    /**
     * get id ads region serving.
     */
    String getAdsId();

    /**
     * get volume ads if ads region.
     */
    float getVolumeAds();

    /**
     * get container view ads.
     */
    RelativeLayout getViewAds();

    /**
     * The ad now shown, or the ad at the current index of the list, or null.
     */
    AdsModel getCurrentAds();

    /**
     * Takes the content seek target in milliseconds.
     */
    void seekVideo(int millisecond);

    /**
     * Null when no impression URL yields an id, "" when there is no ad view or current ad.
     */
    String getCampaignAdmicro();

    // track url ads.
    List<String> getRewindUrlTracking();
    List<String> getExpandUrlTracking();
    List<String> getFullScreenUrlTracking();
    List<String> getCollapseUrlTracking();
}

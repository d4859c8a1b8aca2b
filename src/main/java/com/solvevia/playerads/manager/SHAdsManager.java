/*
 * Implements ISHAdsManager by forwarding nearly every call to one VastPlayerView, which it creates
 * and attaches to the player's ads container. The constructor first loads the native APIRequest
 * library. If that fails, it reports an AdsErrorEvent and returns with every field unset, so later
 * calls see a null view and return empty or zero results. Callers set the request URL, then call
 * requestAds, which gives the URL to the view and starts the view's fetch runnable on a new
 * thread. Playback state, indexes and offsets live in public fields of the view, which this class
 * reads and writes directly.
 */
package com.solvevia.playerads.manager;

import app.ads.view.AdsVideoView;
import app.ads.vast.AdsErrorEvent;
import app.ads.vast.ShowOrderComparator;
import app.ads.vast.VastPlayerView;
import app.ads.util.AdsLogger;
import app.ads.util.TimeFormatter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.solvevia.playerads.R;
import com.solvevia.playerads.events.AdsEvent;
import com.solvevia.playerads.events.IPlayer;
import com.solvevia.playerads.events.OnAdsEventListener;
import com.solvevia.playerads.models.AdsModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class SHAdsManager implements ISHAdsManager {

    public Context context;
    public String urlRequest;
    /**
     * Taken from the player at construction. It stays null when there is no player, and then no ad
     * view is created.
     */
    public FrameLayout adsContainer;
    public IPlayer player;
    /**
     * Created only when a container exists. While it is null, every method below does nothing or
     * returns a default.
     */
    public VastPlayerView adsView;
    public OnAdsEventListener listener;
    @Override
    public void setUrlRequest(String urlRequest) {
        this.urlRequest = urlRequest;
    }

    /**
     * setOnAdsEventListener runs before the view exists, so at that point it only stores the
     * listener. The view receives it afterwards through setAdsEventListener.
     */
    public SHAdsManager(Context context, IPlayer player, OnAdsEventListener listener) {
        try {
            // UnsatisfiedLinkError is an Error, not an Exception, so it has to be named to be
            // caught when the library cannot be loaded.
            System.loadLibrary("APIRequest");
        } catch (Exception | UnsatisfiedLinkError e) {
            if (listener != null) {
                listener.onAdsEventListener(new AdsErrorEvent(this));
            }
            return;
        }

        if(player != null)
        {
            adsContainer = player.getAdsContainer();
        }
        this.player = player;
        this.context = context;
        this.urlRequest = "";

        this.setOnAdsEventListener(listener);

        if (adsContainer == null) {
            Log.e("VideoAdManager", "No container view for advert.");
        } else {
            if (adsView == null) {
                adsView = new VastPlayerView(this.context);
                // The view gets the content player so that it can act on the content while ads
                // run.
                adsView.contentPlayer = this.player;
                adsView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                adsContainer.addView(adsView);

                if (listener != null) {
                    adsView.setAdsEventListener(listener);
                }
            }
        }
    }

    @Override
    public void switchTargetView(FrameLayout targetView) {
        if (adsView != null) {
            ViewGroup viewGroup = (ViewGroup) adsView.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(adsView);
            }

            targetView.addView(adsView);
            targetView.bringChildToFront(adsView);

            // recreate the video surface inside the moved view
            if (adsView.player != null && adsView.videoView != null) {
                // Errors while clearing adContainer are ignored, so the new surface is still
                // created.
                try {
                    adsView.adContainer.removeView(adsView.videoView);
                    adsView.adContainer.removeAllViews();
                } catch (Exception ex) {
                }
                adsView.videoView = new AdsVideoView(adsView.getContext());
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.CENTER;
                adsView.adContainer.addView(adsView.videoView, params);
                // Points the player at the new view so that video renders into the surface that
                // now lives in targetView.
                adsView.player.setVideoTextureView(adsView.videoView);
            }
        }
    }

    @Override
    public void requestAds() {
        requestAds(true);
    }

    @Override
    public void requestAds(boolean forced) {
        // callback if link ads null
        if(TextUtils.isEmpty(urlRequest)) {
            if(listener != null)
            {
                AdsEvent event = new AdsEvent() {
                    @Override
                    public AdsEventType getType() {
                        return AdsEventType.linkRequestEmpty;
                    }

                    @Override
                    public AdsModel getAds() {
                        return null;
                    }
                };

                listener.onAdsEventListener(event);
            }
        }
        else
        {
            if (adsView != null) {
                adsView.adsUrl = urlRequest;
                // forced resets the view and rebuilds its player before fetching. Without it, the
                // existing player and state are reused.
                if (forced) {
                    adsView.reset();
                    adsView.initPlayer();
                }
                // Pending checker and progress callbacks are removed before the new fetch, so
                // callbacks from an earlier run do not fire during it. Failures here are ignored.
                try {
                    adsView.adContainer.removeCallbacks(adsView.adsChecker);
                    adsView.removeCallbacks(adsView.progressUpdater);
                } catch (Exception ex) {
                }
                // Each call starts a fresh thread, and any earlier adsThread is neither stopped
                // nor joined.
                adsView.adsThread = new Thread(adsView.adsFetcher, "ThreadRequestAds");
                adsView.adsThread.start();
            }
        }
    }

    @Override
    public void resumeAds() {
        if (adsView != null) {
            adsView.post(adsView.progressUpdater);
            adsView.adContainer.post(adsView.adsChecker);
            // the resume counter stops at 5
            if (adsView.countdownSeconds != 5) {
                adsView.countdownSeconds = adsView.countdownSeconds + 1;
            }
            AdsLogger.log(VastPlayerView.logTag, "TIME_CHECK_ADS_BEFORE: resumeAds " + adsView.midRoll + " time : " + adsView.countdownSeconds);
            if (adsView.player != null && adsView.videoView != null && adsView.currentAds != null) {
                adsView.trackEvent(AdsEvent.AdsEventType.resume);
                adsView.player.setPlayWhenReady(true);
            }
        }
    }

    @Override
    public String getCampaignAdmicro() {
       if(adsView != null)
       {
           AdsModel adsModel = adsView.currentAd;
           if(adsModel != null)
           {
                for(final String impression : adsModel.getImpressions())
                {
                    if(adsView.extractAdIdFromUrl(impression) != null)
                    {
                        return adsView.extractAdIdFromUrl(impression);
                    }
                }

                return null;

           }
           else
           {
               return "";
           }

       }
       else
       {
           return "";
       }
    }

    @Override
    public List<String> getRewindUrlTracking() {
        List<String> list = new ArrayList<>();
        if (adsView != null) {
            list = adsView.getRewindUrls();
        }
        return list;
    }

    @Override
    public List<String> getExpandUrlTracking() {
        List<String> list = new ArrayList<>();
        if (adsView != null) {
            list = adsView.getExpandUrls();
        }
        return list;
    }

    @Override
    public List<String> getFullScreenUrlTracking() {
        List<String> list = new ArrayList<>();
        if (adsView != null) {
            list = adsView.getFullscreenUrls();
        }
        return list;
    }

    @Override
    public List<String> getCollapseUrlTracking() {
        List<String> list = new ArrayList<>();
        if (adsView != null) {
            list = adsView.getCollapseUrls();
        }
        return list;
    }

    @Override
    public void pauseAds() {
        if (adsView != null) {
            adsView.pauseAds();
        }
    }

    @Override
    public void setSkipAllAds(boolean isSkipAllAds) {
        if (adsView != null) {
            adsView.skipAllAds = isSkipAllAds;
        }
    }

    @Override
    public void skipAds() {
        if (adsView != null) {
            if (adsView.skipAllAds) {
                adsView.adIndex = adsView.currentAds.size();
            }
            adsView.trackEvent(AdsEvent.AdsEventType.skipped);
            adsView.advanceAd();
        }
    }

    @Override
    public void releaseAds() {
        // Only resets the view. The view stays attached and can be reused by a later requestAds.
        if (adsView != null) {
            adsView.reset();
        }
    }

    @Override
    public List<String> getMarkerShowAds() {
        return adsView != null ? adsView.getSortedOffsets() : new CopyOnWriteArrayList<>();
    }

    @Override
    public List<String> getListAdsShowed() {
         List<String> listOffSets = new CopyOnWriteArrayList<>();
         if (adsView != null)
         {
            Collections.sort(adsView.shownOffsets, new ShowOrderComparator(adsView));
            listOffSets = adsView.shownOffsets;
         }

        return listOffSets;
    }

    @Override
    public void setPlayMultiAds(boolean isPlayMultiAds) {
        if (adsView != null) {
            adsView.playMultiAds = isPlayMultiAds;
        }
    }

    @Override
    public int getTimeOffsetDefault() {
        if(adsView != null)
        {
            return adsView.getDefaultSkipDuration();
        }

        return 0;
    }

    @Override
    public void setTimeOffsetDefault(int timeOffSetDefault) {
        if(adsView != null)
        {
            adsView.setOffsetKey(timeOffSetDefault);
        }
    }

    @Override
    public String getType() {
        if (adsView != null) {
            if (adsView.currentAds != null && adsView.currentAds.size() > 0) {
                try {
                    return adsView.currentAds.get(adsView.adIndex).getTimeOffset();
                } catch (Exception ex) {
                }
            }
            return "";
        }
        return "";
    }

    @Override
    public String getDurationAds() {
        if (adsView != null) {
            if (adsView.currentAds != null && adsView.currentAds.size() > 0) {
                try {
                    String durationAd = adsView.currentAds.get(adsView.adIndex).getDuration();
                    String[] parts = durationAd.split(":");
                    int hours = Integer.parseInt(parts[0]) * 60 * 60;
                    int minutes = Integer.parseInt(parts[1]) * 60;
                    int seconds = Integer.parseInt(parts[2]);
                    int totalSeconds = hours + minutes + seconds;
                    return String.valueOf(totalSeconds);
                } catch (Exception ex) {
                    return "0";
                }
            }

            return "0";
        }

        return "";
    }

    @Override
    public int getCurrentTimeAds() {
        if (adsView != null && adsView.player != null && adsView.currentAds != null && adsView.currentAds.size() > 0) {
            try {
                return (int) adsView.player.getCurrentPosition() / 1000;
            } catch (Exception ex) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    @Override
    public int getProgressAds() {
        return adsView != null ? adsView.getProgressPercent() : 0;
    }

    @Override
    public String getAdsId() {
        if (adsView != null) {
            if (adsView.currentAds != null && adsView.currentAds.size() > 0) {
                try {
                    return adsView.currentAds.get(adsView.adIndex).getIdAds();
                } catch (Exception ex) {
                    return "";
                }
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    @Override
    public float getVolumeAds() {
        // Returns 0 without a view, and full volume 1.0 when the view has no player yet.
        return adsView != null ? (adsView.player == null ? 1.0f : adsView.player.getVolume()) : 0;
    }

    @Override
    public void setVolumeAds() {
        if (adsView != null) {
            adsView.syncVolume();
        }
    }


    @Override
    public RelativeLayout getViewAds() {
        return adsView;
    }

    @Override
    public AdsModel getCurrentAds() {
       if (adsView != null) {
           if (adsView.currentAd != null) {
               return adsView.currentAd;
           } else {
               if (adsView.currentAds != null && adsView.currentAds.size() > 0) {
                   return adsView.currentAds.get(adsView.adIndex);
               } else {
                   return null;
               }
           }
        } else {
            return null;
        }
    }

    @Override
    public void seekVideo(int millisecond) {
        if (adsView != null) {
            if (adsView.pendingAds != null) {
                adsView.pendingAds.clear();
            }
            else
            {
                adsView.pendingAds = new ArrayList<>();
            }
            adsView.seekPending = millisecond;
            int startSecond = adsView.seekPending / 1000;

            // contentPlayer must be non-null here, since it is not checked.
            int currentSecond = adsView.contentPlayer.getCurentTime() / 1000;
            for (int index = currentSecond; index >= startSecond; index--) {
                // quy đổi second thành mặc định hh:mm:ss
                String timeOffset = TimeFormatter.format(index);

                // kiểm tra các key offset
                for (int i = 0; i < adsView.adsByOffset.size(); i++) {
                    // A key matches only if it is written exactly as TimeFormatter.format
                    // produces it.
                    if (Objects.requireNonNull(adsView.adsByOffset.keySet().toArray())[i].equals(timeOffset)) {
                        adsView.pendingAds.add(TimeFormatter.format(index));
                        break;
                    }
                }
            }

            if (adsView.pendingAds != null && adsView.pendingAds.size() > 0) {
                // Set only when at least one key matched. Otherwise the previous fallbackOffsetKey
                // stays.
                adsView.fallbackOffsetKey = adsView.pendingAds.get(0).toString();
            }
        }
    }
    @Override
    public boolean isPlayingAds() {
        return adsView != null && adsView.adPlaying;
    }

    @Override
    public boolean isPrepareAds() {
        return adsView != null && adsView.midRoll;
    }

    public OnAdsEventListener getOnAdsEventListener() {
        return listener;
    }

    @Override
    public void setOnAdsEventListener(OnAdsEventListener eventListener) {
        if (adsView != null) {
            adsView.adsEventListener = eventListener;
        }
        this.listener = eventListener;
    }

    @Override
    public void setMuteAds(boolean isMuteAds) {
        if (adsView != null) {
            if (adsView.videoView != null && adsView.showVolume && adsView.player != null) {
                if (isMuteAds) {
                    adsView.muteButton.setImageDrawable(adsView.getResources().getDrawable(R.drawable.icon_mute));
                    adsView.player.setVolume(0.0f);
                    adsView.trackEvent(AdsEvent.AdsEventType.mute);
                } else {
                    adsView.muteButton.setImageDrawable(adsView.getResources().getDrawable(R.drawable.icon_unmute));
                    adsView.player.setVolume(adsView.volume);
                    adsView.trackEvent(AdsEvent.AdsEventType.unmute);
                }
            }
            adsView.muted = isMuteAds;
        }
    }
}

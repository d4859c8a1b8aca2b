/*
 * Plays video ads over a host content player. It fetches VAST or VMAP XML, files the parsed ads by
 * content time offset in adsByOffset, and polls the content position once a second through
 * checkAds to decide when a break starts. Each ad is prepared on one ExoPlayer.
 * PlayerEventListener's READY and ENDED callbacks drive the ad UI, the per-second updateProgress
 * loop, and advanceAd, which either moves to the next ad or ends the break and resumes content.
 * trackEvent reports every step to the listener and posts the matching tracking URLs of currentAd.
 * Instances share the static cache, the bandwidth meter and MediaConfig.skipOffsetSeconds.
 */
package app.ads.vast;

import app.ads.util.AdsLogger;
import app.ads.util.AdsXmlUtils;
import app.ads.util.MediaConfig;
import app.ads.util.TimeFormatter;
import app.ads.view.AdsVideoView;
import app.ads.vmap.MediaFile;
import app.ads.vmap.VmapParser;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.solvevia.playerads.R;
import com.solvevia.playerads.customviews.CircularProgressBar;
import com.solvevia.playerads.events.AdsEvent;
import com.solvevia.playerads.events.IPlayer;
import com.solvevia.playerads.events.OnAdsEventListener;
import com.solvevia.playerads.models.AdsModel;
import com.solvevia.playerads.natives.APIRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Document;

/**
 * VastPlayerView
 * - Dùng APIRequest.getRequest(...) để tải VAST/VMAP, APIRequest.postRequest(...) cho tracking
 */
public class VastPlayerView extends RelativeLayout implements Player.EventListener {
    public static final String logTag = VastPlayerView.class.getName();
    /**
     * One object receives both player-state and video-size callbacks. It is removed before each
     * stop(true) and added back afterwards, so the state changes caused by the stop are not
     * delivered to it.
     */
    public PlayerEventListener playerListener;
    public TextView adCounterText;
    public TextView skipText;
    /**
     * Mid-roll countdown value. checkAds lowers it once per tick, and the break starts when it
     * drops below 0. It goes back to 5 when a countdown finishes and in reset.
     */
    public int countdownSeconds = 5;
    /**
     * Seconds until the skip button unlocks. updateProgress recomputes it every tick from the
     * player position.
     */
    public long remainingSkipSeconds = MediaConfig.skipOffsetSeconds;
    /**
     * Bound to updateProgress in setupListeners. It reposts itself every second until it is
     * removed or no ad view exists.
     */
    public Runnable progressUpdater;
    public TextView adTitleText;
    public FrameLayout adContainer;
    public String adsUrl;
    /**
     * Bound to checkAds in setupListeners and posted on adContainer, so it runs on the UI thread
     * once a second.
     */
    public Runnable adsChecker;
    public ProgressBar positionProgressBar;
    public ProgressBar loadingProgress;
    /**
     * adIndex indexes into this list. advanceAd sets it to null at the end of a break, which is
     * why readers check for null first.
     */
    public List<AdsModel> currentAds =  new CopyOnWriteArrayList<>();  // Temporary list to hold ready ads
    public TextView learnMoreText;
    public ImageView muteButton;
    public boolean muted = false;
    /**
     * Content volume copied by syncVolume. Unmute restores this value rather than full volume.
     */
    public float volume;
    /**
     * Key that handleAdResponse uses to file a plain VAST response. It stays "start" unless
     * setOffsetKey receives 6 or more.
     */
    public String offsetKey = "start";
    public LinearLayout skipLayout;
    /**
     * Set on an ad's first READY and cleared whenever an ad is advanced. It makes the READY setup
     * run once per ad, not on every rebuffer.
     */
    public boolean adPlaying;
    public SimpleExoPlayer player;
    public AdsVideoView videoView;
    public IPlayer contentPlayer;
    /**
     * The ad whose tracking, impression and error URLs trackEvent posts. advanceAd leaves it
     * unchanged.
     */
    public AdsModel currentAd;
    public int adIndex;
    public OnAdsEventListener adsEventListener;
    public String skipFormat;
    /**
     * checkAds only tests whether this is non-empty. When it is and no countdown is showing, the
     * break under fallbackOffsetKey is chosen.
     */
    public ArrayList<Object> pendingAds;
    /**
     * Offsets whose break has started. checkAds compares their count with the number of
     * adsByOffset keys to decide that every break is done.
     */
    public List<String> shownOffsets = new ArrayList<>();
    /**
     * Re-entry guard around the body of checkAds.
     */
    public boolean checkingAds = false;
    /**
     * Ads grouped by break. Keys are "start", "end" or TimeFormatter output; a key's list holds
     * one or more ads played in order.
     */
    public Map<String, List<AdsModel>> adsByOffset = new HashMap<>();
    /**
     * True while a preloaded mid-roll counts down. The READY handler then skips pausing content
     * and showing the UI, and checkAds does that when the countdown ends.
     */
    public boolean midRoll;
    // Cache và dataSourceFactory
    public static Cache cache;
    /**
     * Built in initPlayer and used by buildMediaSource for every ad URL.
     */
    public DataSource.Factory dataSourceFactory;
    public File cacheDir;
    public CircularProgressBar countdownProgress;
    /**
     * True from the moment an ad is set up until advanceAd. While it is set, checkAds only
     * reschedules itself.
     */
    public boolean adActive;
    /**
     * True when the response held inline VAST ads. getMediaUrl then takes the first media file
     * instead of choosing by size.
     */
    public boolean vastMode;
    public int adBreakCount = 0;

    /**
     * The four quartile flags let each progress event be sent once per ad. advanceAd and reset
     * clear them.
     */
    public boolean startSent;
    public boolean thirdQuartileSent;
    public boolean midpointSent;
    public boolean firstQuartileSent;
    public String fallbackOffsetKey;
    /**
     * Keeps a second adsFetcher run from starting while one is in progress.
     */
    public boolean fetchingAds;

    /**
     * Offset of the break preloaded during the countdown. It is added to shownOffsets when the
     * countdown ends.
     */
    public String currentOffset = "";
    /**
     * On by default, so the skip button ends the whole break, not just the current ad.
     */
    public boolean skipAllAds = true;
    public boolean playMultiAds = true;
    public Thread adsThread;
    public int seekPending;
    /**
     * Lets setMuteAds mute the ad. The mute button itself always stays hidden.
     */
    public boolean showVolume = true;

    /**
     * One static meter serves every player built here, so its bandwidth estimate carries across
     * instances.
     */
    @SuppressLint("StaticFieldLeak")
    public static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

    /**
     * The layout is inflated and every view bound before setupListeners, because setupListeners
     * configures those views. The creativeView event fires while currentAd is still null, so only
     * the listener receives it and no URL is posted.
     */
    public VastPlayerView(Context context) {
        super(context, null, 0);
        inflate(getContext(), R.layout.video_player_vast, this);

        TextView textWillShow = findViewById(R.id.text_ads_will_show);
        loadingProgress = findViewById(R.id.prgress_loading_ads);
        muteButton = findViewById(R.id.image_mute);
        adCounterText = findViewById(R.id.text_number_of_ads);
        adTitleText = findViewById(R.id.text_ads_title);
        countdownProgress = findViewById(R.id.progress_time_before);
        learnMoreText = findViewById(R.id.text_learn_more);
        adContainer = findViewById(R.id.view_container_ads);
        skipLayout = findViewById(R.id.linear_progress_show_ads_before);
        skipText = findViewById(R.id.text_skip_ads);
        positionProgressBar = findViewById(R.id.progress_current_position);
        skipFormat = getResources().getString(R.string.string_can_skip_after);
        setupListeners();
        trackEvent(AdsEvent.AdsEventType.creativeView);
    }

    /**
     * Builds the player first, then the widgets and click handlers. The two runnables are bound
     * last, so neither exists before this returns. The countdown circle's maximum of 5 matches the
     * starting countdownSeconds.
     */
    public final void setupListeners() {
        initPlayer();
        loadingProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.color_progress_ads), PorterDuff.Mode.SRC_IN);
        positionProgressBar.setMax(100);
        positionProgressBar.setProgress(0);
        countdownProgress.setmMaxProgress(5);
        countdownProgress.setTextColor(Color.WHITE);
        countdownProgress.setProgress(5);

        learnMoreText.setOnClickListener(v -> openClickThrough());

        // The skipped event is sent while currentAd is still the skipped ad; advanceAd then moves
        // the index on.
        skipText.setOnClickListener(v -> {
            if(skipAllAds){
                // With skipAllAds, skipping jumps past the last ad so the whole break ends.
                // Otherwise only the current ad is left.
                adIndex = currentAds.size();
            }
            trackEvent(AdsEvent.AdsEventType.skipped);
            advanceAd();
        });

        //Mute
        muteButton.setOnClickListener(v -> {

            if (currentAds != null && currentAds.size() > 0) {
                AdsModel adsModel = currentAds.get(adIndex);
            }
            if (videoView == null || !adPlaying || player == null) return;
            if (!muted) {
                muteButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_mute));
                player.setVolume(0f);
                trackEvent(AdsEvent.AdsEventType.mute);
            } else {
                muteButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_unmute));
                player.setVolume(volume);
                trackEvent(AdsEvent.AdsEventType.unmute);
            }
            muted = !muted;
        });

        // Tapping anywhere on the ad surface opens the click-through, as the learn-more text does.
        adContainer.setOnClickListener(v -> openClickThrough());

        progressUpdater = this::updateProgress;
        adsChecker = this::checkAds;
    }

    /**
     * Sorts by pixel area, smaller first. Equal areas return 1 in either order, so ties never
     * compare as 0. For example, 640x360 (230400) sorts before 1280x720 (921600).
     */
    public static int compareByArea(MediaFile f1, MediaFile f2) {
        int a1 = f1.width * f1.height;
        int a2 = f2.width * f2.height;
        return (a1 >= a2) ? 1 : -1;
    }

    /**
     * Loads and parses the ad response. A valid URL in adsUrl is fetched with
     * APIRequest.getRequest. Any other non-empty text is treated as the XML itself and parsed
     * directly. An empty fetch result gives noAdsToShow and an empty adsUrl gives
     * linkRequestEmpty. If parsing fetched XML throws, the ad view is released.
     */
    public Runnable adsFetcher = new Runnable() {
        @Override
        public void run() {
            if (fetchingAds) return;
            fetchingAds = true;

            if (!TextUtils.isEmpty(adsUrl)) {

                if (URLUtil.isValidUrl(adsUrl)) {
                    String responseAds = APIRequest.getRequest(adsUrl);
                    if (!TextUtils.isEmpty(responseAds)) {
                        AdsLogger.log(logTag,"runableRequestAds xml " + responseAds );
                        try {
                            handleAdResponse(responseAds);

                        } catch (Exception ex) {
                            releaseAdView();
                        }
                    } else {
                        AdsLogger.log(logTag,"runableRequestAds xml isEmpty");
                        trackEvent(AdsEvent.AdsEventType.noAdsToShow);
                    }
                } else {
                    handleAdResponse(adsUrl);
                }
            } else {
                trackEvent(AdsEvent.AdsEventType.linkRequestEmpty);
                AdsLogger.log(logTag,"runableRequestAds xml isEmpty");
            }

            fetchingAds = false;
        }
    };

    //main player
    public final void initPlayer() {
        Context context = getContext();
        DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(System.getProperty("http.agent"), null, 8000, 8000, true);
        DefaultDataSourceFactory upStreamFactory = new DefaultDataSourceFactory(getContext(), null, httpDataSourceFactory);
        Cache cache = getCache();
        CacheDataSourceFactory cacheDataSourceFactory = new CacheDataSourceFactory(cache, upStreamFactory, new FileDataSourceFactory(), null, CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR, null);
        dataSourceFactory = cacheDataSourceFactory;

        AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        // EXTENSION_RENDERER_MODE_ON allows extension decoders but ranks them after the core
        // decoders of the same type.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
        DefaultTrackSelector.Parameters trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder().build();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(adaptiveTrackSelectionFactory);
        trackSelector.setParameters(trackSelectorParameters);

        // Adaptive track selection, default load control and the shared static bandwidth meter.
        // One player serves every ad; sources are swapped with stop and prepare.
        player = new SimpleExoPlayer.Builder(context, renderersFactory).setTrackSelector(trackSelector).setLoadControl(new DefaultLoadControl()).setBandwidthMeter(bandwidthMeter).build();
        playerListener = new PlayerEventListener();
        player.addListener(playerListener);
        player.addVideoListener(playerListener);
    }

    /**
     * Connects player callbacks to the ad flow. READY sets up and starts the ad, ENDED completes
     * it and moves on, and errors skip it.
     */
    private class PlayerEventListener  implements  Player.EventListener, VideoListener  {

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            if (videoView == null) return;
            // Display ratio is width times pixel ratio over height. For example, 1280x720 with
            // square pixels gives about 1.78, and a zero dimension falls back to 1.
            float videoAspectRatio = (height == 0 || width == 0) ? 1 : (width * pixelWidthHeightRatio) / height;
            // A 90 or 270 degree rotation the player has not applied swaps the axes, so 1.78
            // becomes about 0.56.
            if (unappliedRotationDegrees == 90 || unappliedRotationDegrees == 270) {
                videoAspectRatio = 1f / videoAspectRatio;
            }
            videoView.setAspectRatio(videoAspectRatio);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            switch (playbackState) {

                case Player.STATE_IDLE:
                    break;
                case Player.STATE_BUFFERING:
                    // Reported on every entry into buffering, including rebuffers during an ad.
                    trackEvent(AdsEvent.AdsEventType.adbuffering);
                    break;
                case Player.STATE_READY:
                  // Volume is re-synced on every READY so the ad follows the current content
                  // volume.
                  syncVolume();
                  if (!adPlaying) {
                      adPlaying = true;
                     // A preloaded mid-roll only marks adPlaying here. The countdown end in
                     // checkAds pauses content, shows the controls and starts playback.
                     if(!midRoll) {
                         updateAdCounter();

                         if(loadingProgress!=null) loadingProgress.setVisibility(View.GONE);

                         if (player != null) {
                             contentPlayer.pause();
                             // Only the first ad of a break fades in; later ads replace it in a
                             // container that is already visible.
                             if(adIndex <= 0) {
                                 Animation inAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_ads);
                                 adContainer.startAnimation(inAnim);
                             }
                             trackEvent(AdsEvent.AdsEventType.contentpauserequested);
                             if(positionProgressBar !=null){
                                 positionProgressBar.setProgress(0);
                                 positionProgressBar.setVisibility(VISIBLE);
                             }
                             if(loadingProgress!=null) loadingProgress.setVisibility(View.GONE);
                             if(muteButton!=null) muteButton.setVisibility(GONE);
                             if(learnMoreText!=null) learnMoreText.setVisibility(VISIBLE);
                             if(adContainer!=null) adContainer.setVisibility(VISIBLE);
                             if(videoView!=null) videoView.setVisibility(VISIBLE);

                             if(adTitleText!=null) {
                                 adTitleText.setVisibility(VISIBLE);
                                 // The title comes from currentAds at adIndex, so the list must
                                 // still hold the ad that became ready.
                                 adTitleText.setText(currentAds.get(adIndex).getAdsTitles());
                             }

                             // Playback starts only here. showAd and the countdown prepare with
                             // playWhenReady false.
                             player.setPlayWhenReady(true);
                         }


                         trackEvent(AdsEvent.AdsEventType.loaded);

                     }

                      // Progress polling starts one second after the first READY in both cases.
                      // Removing it first keeps only one pending copy.
                      removeCallbacks(progressUpdater);
                      postDelayed(progressUpdater, 1000);

                  }

                    break;
                case Player.STATE_ENDED:
                    // After complete, progress polling is removed so no tick runs between this ad
                    // and the next.
                    trackEvent(AdsEvent.AdsEventType.complete);
                    // Without playMultiAds, one finished ad ends the whole break.
                    if(!playMultiAds) {
                        if(currentAds!=null) adIndex = currentAds.size();
                    }
                    removeCallbacks(progressUpdater);
                    if (currentAds != null) {
                        advanceAd();
                    }
                    break;
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            AdsLogger.log(logTag, "onPlayerError: " + error.getLocalizedMessage());
            advanceAd();
            trackEvent(AdsEvent.AdsEventType.playError);
            AdsLogger.log(logTag, "onError Exception: " + error.getMessage());
            try {
                for (int i = 0; i < currentAd.getErrorUrl().size(); i++) {
                    String link = currentAd.getErrorUrl().get(i);
                    boolean result = APIRequest.postRequest(link);
                    AdsLogger.log("AdsDebug", "result tracking: " + result + " - eventType Error: " + currentAd.getErrorUrl().get(i));
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * A null document gives loadError. A null VAST list gives noAdsToShow. An empty list is read
     * as VMAP and a non-empty one as VAST. contentPlayer must be set, since the duration lookup
     * uses it; any exception here is reported as loadError. Posting adsChecker at the end starts
     * the polling loop.
     */
    public final void handleAdResponse(String response) {
        Document doc = AdsXmlUtils.parse(response);
        if (doc != null) {
            AdsModel adModel  = new AdsModel(doc);
            try {
                List<AdsModel> vastModels = adModel.getAllVASTModels();
                if (vastModels == null) {
                    trackEvent(AdsEvent.AdsEventType.noAdsToShow);
                    return;
                }
                if (vastModels.isEmpty()) {
                    // Vmap
                    vastMode = false;
                    VmapParser parser = new VmapParser(doc);
                    List<AdsModel> adBreaks =  parser.parseAdBreaks();
                    if (adBreaks.size() <= 0) {
                        trackEvent(AdsEvent.AdsEventType.noAdsToShow);
                        return;
                    }
                    // Each VMAP break is filed under its offset, and breaks with the same offset
                    // share one list. An offset equal to the formatted content duration in whole
                    // seconds is renamed "end". For example, a 600000 ms duration gives the
                    // formatted 600, so checkAds' end check finds that break.
                    for (AdsModel vastModel : adBreaks) {
                        String timeOffset = vastModel.getTimeOffset();
                        if (timeOffset.equals(TimeFormatter.format(contentPlayer.getDurationPlayer() / 1000))) {
                            timeOffset = "end";
                        }
                        List<AdsModel> currentList;
                        if (adsByOffset.containsKey(timeOffset)) {
                            currentList = adsByOffset.get(timeOffset);
                            if (currentList == null)
                                currentList = new CopyOnWriteArrayList<>();
                            currentList.add(vastModel);
                            // Removing and then putting again leaves the same key, now holding the
                            // extended list.
                            adsByOffset.remove(timeOffset);
                        } else {
                            currentList = new CopyOnWriteArrayList<>();
                            currentList.add(vastModel);
                        }
                        adsByOffset.put(timeOffset, currentList);
                    }
                } else {
                    // Vast
                    vastMode = true;
                    String timeOffset = offsetKey;
                    if (timeOffset.equals(TimeFormatter.format(contentPlayer.getDurationPlayer() / 1000))) {
                        timeOffset = "end";
                    }
                    // The whole VAST ad list is stored under one key and replaces any list already
                    // stored under that key.
                    adsByOffset.put(timeOffset, vastModels);
                    AdsLogger.log(logTag, "getMediaFiles keyTimOffset " + offsetKey);
                }

                // The event reflects every break held so far, not only those parsed from this
                // response.
                AdsEvent.AdsEventType type = AdsEvent.AdsEventType.noAdsToShow;
                if (!adsByOffset.isEmpty()) {
                    type = AdsEvent.AdsEventType.gotAds;
                }
                trackEvent(type);
                adContainer.post(adsChecker);
            } catch (Exception e) {
                trackEvent(AdsEvent.AdsEventType.loadError);
            }
        } else {
            trackEvent(AdsEvent.AdsEventType.loadError);
        }
    }


    /**
     * Returns the part of query parameter "p" before its first semicolon, for example "abc" from
     * p=abc;def. This happens only when the URL's authority equals the one fixed host. A missing
     * or empty parameter, no semicolon, another host or a parse exception gives null.
     */
    public final String extractAdIdFromUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            try {
                Uri uri = Uri.parse(url);
                String queryParam = uri.getQueryParameter("p");
                if (queryParam == null) {
                    return null;
                }
                if (TextUtils.isEmpty(queryParam)) {
                    return null;
                }

                int index = queryParam.indexOf(";");
                if (index == -1) {
                    return null;
                }
                if (uri.getAuthority() == null) {
                    return null;
                }

                if (!uri.getAuthority().equals("tracking.example")) {
                    return null;
                }
                return queryParam.substring(0, index);
            } catch (Exception ex) {
                AdsLogger.log("AdsDebug", "Exception + " + ex.getLocalizedMessage());
            }
        }
        return null;
    }

    /**
     * Records the ad's offset as shown, makes the ad current and swaps the player onto its URL
     * with playWhenReady false; the READY handler starts it. An unsupported stream type makes
     * buildMediaSource throw out of here, and checkAds catches that and advances. adActive is set
     * at the end, which pauses checkAds until advanceAd.
     */
    public final void showAd(AdsModel adsModel) {
        String selectedUrl = getMediaUrl(adsModel);
        AdsLogger.log(logTag, "checkScreenForAdsAndShow: " + selectedUrl);
        final String timeOffset = adsModel.getTimeOffset();
        if(skipText!=null) skipText.setVisibility(GONE);

        boolean hasOffset = hasOffset(timeOffset);
        if (!hasOffset) this.shownOffsets.add(timeOffset);

        adsModel.setCurrentUrlVideo(selectedUrl);

        currentAd = adsModel;
        if (videoView == null) {
            createAdView();
        }
        if(player != null){
            player.setPlayWhenReady(false);
            player.removeListener(playerListener);
            // stop(true) also drops the previous ad's media before the new source is prepared.
            player.stop(true);
            player.addListener(playerListener);
        }

        try {
            Uri uri = Uri.parse(selectedUrl);
            if (uri == null ) {
                throw new NullPointerException("Adverts uri is null.");
            }
        } catch (Exception e) {
            advanceAd();
            adActive =true;
            return;
        }
        // parse skip offset when an ad is start showing
        MediaSource mediaSource = buildMediaSource(selectedUrl);

        if(player!=null) {
            player.prepare(mediaSource);

        }
        try{
            // skipOffset is "HH:MM:SS". For example "00:00:05" gives 0*3600 + 0*60 + 5 = 5
            // seconds. This writes the shared static MediaConfig.skipOffsetSeconds, which later ads
            // and other instances also read.
            String[] split = adsModel.getSkipOffset().split(":");
            //Convert this to second:
            MediaConfig.skipOffsetSeconds = Integer.parseInt(split[0])* 3600+Integer.parseInt(split[1])*60+Integer.parseInt(split[2]);

        }catch (Exception ex){
            // Any parse failure, including a missing skip offset or fewer than three parts, falls
            // back to 6 seconds.
            MediaConfig.skipOffsetSeconds = 6;
        }
        remainingSkipSeconds = MediaConfig.skipOffsetSeconds;
        adActive =true;
    }

    /**
     * VMAP ads are matched to this view's current size. VAST ads take the first media file, which
     * throws on an empty list.
     */
    public final String getMediaUrl(AdsModel adsModel) {
        if (!vastMode) {
            int screenWidth = getWidth();
            int screenHeight = getHeight();
            List<MediaFile> sortedFiles = adsModel.getMediaFiles();
            MediaFile selectedMedia = selectBestMediaFile(screenWidth, screenHeight, sortedFiles);
            return selectedMedia.url;
        } else {
            return adsModel.getMediaFiles().get(0).url;
        }
    }

    /**
     * Recreates the list if it is null, so callers can add to it afterwards.
     */
    public final boolean hasOffset(String offset) {
        if (this.shownOffsets != null) {
            return this.shownOffsets.contains(offset);
        }
        this.shownOffsets = new CopyOnWriteArrayList<>();
        return false;
    }

    /**
     * Picks a break in priority order: an unshown "start", then "end" within a second of the
     * content end, then an offset 5 seconds ahead, then the current offset, then the fallback.
     * currentAds and midRoll keep their values when nothing matches. That lets a countdown
     * continue on ticks where neither offset key matches.
     */
    public final void checkAds() {
        if (adActive) {
            adContainer.postDelayed(adsChecker, 1000);
            return;
        }

        if (!checkingAds && contentPlayer != null) {
            checkingAds = true;
            boolean finish = false;
            int duration = contentPlayer.getDurationPlayer();
            int currentPosition = contentPlayer.getCurentTime();
            // offsetAhead looks 5 seconds ahead so a mid-roll can count down before its offset.
            // At 115000 ms offsetAhead is the formatted 120 and offsetNow the formatted 115.
            String offsetAhead = TimeFormatter.format(contentPlayer.getCurentTime() / 1000 + 5);
            String offsetNow = TimeFormatter.format(contentPlayer.getCurentTime() / 1000);
            if (adsByOffset.get("start") != null && !this.shownOffsets.contains("start")) {
                midRoll = false;
                currentAds = adsByOffset.get("start");
            } else if ((currentPosition / 1000 + 1 >= duration / 1000) && duration != -1) {
                midRoll = false;
                currentAds = adsByOffset.get("end");
            } else if (adsByOffset.containsKey(offsetAhead)) {
                midRoll = true;
                currentAds = adsByOffset.get(offsetAhead);
            } else if (adsByOffset.containsKey(offsetNow)) {
                midRoll = true;
                currentAds = adsByOffset.get(offsetNow);
            } else if (pendingAds != null && pendingAds.size() > 0) {
                if (this.skipLayout.getVisibility() != View.VISIBLE) {
                    midRoll = false;
                    currentAds = adsByOffset.get(fallbackOffsetKey);
                }
            }
            if (currentAds != null && !currentAds.isEmpty()) {
                AdsLogger.log("AdsDebug", "data: " + currentAds.get(0).getMediaFiles());
                // Only a mid-roll whose first media URL contains ".mp4" gets the countdown. Other
                // breaks go straight to showAd below.
                if (midRoll && currentAds.get(0).getMediaFiles() != null && !currentAds.get(0).getMediaFiles().isEmpty()
                        && (currentAds.get(0).getMediaFiles().get(0).url != null && !TextUtils.isEmpty(currentAds.get(0).getMediaFiles().get(0).url) && currentAds.get(0).getMediaFiles().get(0).url.contains(".mp4"))) {
                    if (skipLayout!=null && skipLayout.getVisibility() != View.VISIBLE) {
                        skipLayout.setVisibility(View.VISIBLE);
                    }
                    countdownProgress.setProgress(countdownSeconds);
                    AdsLogger.log(logTag, "checkAdsBefore TIME_CHECK_ADS_BEFORE: " + countdownSeconds);

                    // The first countdown tick slides the countdown in and preloads the break's
                    // first ad, so it can buffer while the countdown runs.
                    if (countdownSeconds == 5) {
                        Animation slideIn = AnimationUtils.loadAnimation(getContext(), R.anim.translate_left_right);
                        skipLayout.startAnimation(slideIn);
                        if (player==null) {
                            createAdView();
                        }
                        if(player!=null){
                            player.setPlayWhenReady(false);
                            player.removeListener(playerListener);
                            player.stop(true);
                            player.addListener(playerListener);
                        }

                        adPlaying = false;
                        adIndex = 0;
                        if (currentAds != null && adIndex < currentAds.size()) {
                            AdsModel adsModel = currentAds.get(adIndex);
                            currentAd = adsModel;
                            currentOffset = adsModel.getTimeOffset();
                            String selectedUrl = getMediaUrl(adsModel);
                            if (!TextUtils.isEmpty(selectedUrl) && this.player != null) {
                                MediaSource mediaSource = buildMediaSource(selectedUrl);
                                this.player.prepare(mediaSource);
                                trackEvent(AdsEvent.AdsEventType.adbreakready);
                            }
                        }
                    }
                    // The count runs 5, 4, 3, 2, 1, 0 and then -1, so the break starts on the
                    // seventh tick. midRoll is cleared here. If the preloaded ad is not READY yet,
                    // its later READY runs the full setup instead.
                    if (countdownSeconds < 0) {
                        Animation slideOut = AnimationUtils.loadAnimation(getContext(), R.anim.translate_right_left);
                        skipLayout.startAnimation(slideOut);
                        if (videoView == null) {
                            createAdView();
                        }
                        midRoll = false;
                        if (!hasOffset(currentOffset)) {
                            this.shownOffsets.add(currentOffset);
                        }
                        countdownSeconds = 5;

                        if (skipLayout!=null) {
                            skipLayout.setVisibility(View.GONE);
                        }

                        // Only an ad that has already reached READY is started here, together with
                        // progress polling.
                        if (adPlaying && videoView != null && player != null) {
                            contentPlayer.pause();
                            setControlsVisibility(View.VISIBLE);
                            if(loadingProgress!=null) loadingProgress.setVisibility(View.GONE);
                            updateAdCounter();
                            adActive =true;
                            post(progressUpdater);
                            player.setPlayWhenReady(true);
                        }
                        if (skipLayout!=null) {
                            skipLayout.setVisibility(View.GONE);
                        }
                    } else {
                        countdownSeconds--;
                    }
                } else {
                    // Shows the ad at adIndex when the container is hidden or the index is still
                    // inside the list. If showing it throws, the ad is skipped.
                    if ((adContainer.getVisibility() != View.VISIBLE
                            && currentAds != null)
                            ||
                            (currentAds != null && adIndex < currentAds.size() && currentAds.size() > 0)) {
                        try {
                            AdsLogger.log(logTag, "checkAds numberOfAds multi " + adIndex + " of " + currentAds.size());
                            AdsModel adsModel = currentAds.get(adIndex);
                            if (adsModel != null) {
                                showAd(adsModel);
                            }
                        } catch (Exception ex) {
                            advanceAd();
                        }
                    }
                }
            }
            checkingAds = false;
            // Everything is done when no break is active or the index has passed the list, and
            // every offset key has been marked as shown. Polling then stops, and trackEvent posts
            // close URLs for alladscompleted.
            if ((currentAds == null || (adIndex >= currentAds.size() && currentAds.size() > 0))
                    && shownOffsets != null && shownOffsets.size() >= adsByOffset.keySet().size()) {
                finish = true;
                adContainer.removeCallbacks(adsChecker);
                if (currentAds != null && !currentAds.isEmpty()) {
                    AdsLogger.log(logTag, "checkAdsRealTime alladscompleted 1 ");
                    trackEvent(AdsEvent.AdsEventType.alladscompleted);
                } else {
                    AdsLogger.log(logTag, "currentListVast nul");
                    trackEvent(AdsEvent.AdsEventType.alladscompleted);
                }
            }
            if (finish) {
                return;
            }
        }
        adContainer.postDelayed(adsChecker, 1000);
    }

    /**
     * Shown only for a break of two or more ads when playMultiAds is on. For example, adIndex 1 of
     * three ads gives "2 of 3 Ads".
     */
    public final void updateAdCounter() {
        if (currentAds != null && currentAds.size() > 1) {
            if(playMultiAds) {
                if (adCounterText != null) {
                    adCounterText.setVisibility(View.VISIBLE);
                    adCounterText.setText(String.format("%d of %d Ads", adIndex + 1, currentAds.size()));
                }
            } else {
                if (adCounterText != null) {
                    adCounterText.setVisibility(View.GONE);
                }
            }
        } else {
            if (adCounterText != null) {
                adCounterText.setVisibility(View.GONE);
               adCounterText.setText("");
            }
        }
    }

    /**
     * Sorts the list in place and returns the smallest file covering both dimensions, or the
     * largest file if none does. An empty list gives a new MediaFile. For a 1280x720 view,
     * 1280x720 wins over 1920x1080. Before layout both sizes are 0, so the smallest file wins.
     */
    public final MediaFile selectBestMediaFile(int screenWidth, int screenHeight, List<MediaFile> sortedFiles) {
        Collections.sort(sortedFiles, VastPlayerView::compareByArea);
        MediaFile emptyMediaFile = new MediaFile();
        for (MediaFile file : sortedFiles) {
            if (file.width >= screenWidth && file.height >= screenHeight) {
                return file;
            }
        }
        if (emptyMediaFile.url == null && sortedFiles.size() > 0) {
            try {
                return sortedFiles.get(sortedFiles.size() - 1);
            } catch (Exception e) {

            }
        }
        return emptyMediaFile;
    }

    @SuppressLint("SetTextI18n")
    public final void updateProgress() {
        if (videoView == null) return;
        int progress = getProgressPercent();
        // A drop in progress means a new ad has started, so the bar restarts from 0 instead of
        // animating backwards.
        if (positionProgressBar.getProgress() > progress) {
            positionProgressBar.setProgress(0);
        }

        trackEvent(AdsEvent.AdsEventType.adprogress);
        // Thresholds are checked from highest to lowest. A first tick at 80% therefore sends
        // thirdQuartile, midpoint, firstQuartile and start, in that order.
        if (progress >= 75 && !thirdQuartileSent) {
            AdsLogger.log(logTag, "checkProgressAds : >= 75 : " + progress + "%" + "   numberAdsShow: " + adIndex);
            trackEvent(AdsEvent.AdsEventType.thirdQuartile);
            thirdQuartileSent = true;
        }
        if (progress >= 50 && !midpointSent) {
            AdsLogger.log(logTag, "checkProgressAds : >= 50 : " + progress + "%" + "   numberAdsShow: " + adIndex);
            trackEvent(AdsEvent.AdsEventType.midpoint);
            midpointSent = true;
        }

        if (progress >= 25 && !firstQuartileSent) {
            AdsLogger.log(logTag, "checkProgressAds : >= 25 : " + progress + "%" + "   numberAdsShow: " + adIndex);
            trackEvent(AdsEvent.AdsEventType.firstQuartile);
            firstQuartileSent = true;
        }

        if (progress >= 0&& !startSent) {
            AdsLogger.log(logTag, "checkProgressAds : >= 0 : " + progress + "%" + "   numberAdsShow: " + adIndex);
            trackEvent(AdsEvent.AdsEventType.start);
            startSent = true;
        }

        // The bar animates over one second, the length of the poll interval, so it moves smoothly
        // between ticks.
        ObjectAnimator animator = ObjectAnimator.ofInt(positionProgressBar, "progress", progress);
        animator.setDuration(1000);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();

        // Seconds until skip unlocks, from whole seconds played. With skipOffsetSeconds 5 and
        // position 3200 ms this gives 5 - 3 = 2.
        if(player!=null) remainingSkipSeconds = MediaConfig.skipOffsetSeconds - (player.getCurrentPosition() / 1000);

        // The countdown text shows only while the ad is actually playing. Until it reaches zero,
        // the button stays disabled.
        if (remainingSkipSeconds > 0) {
            if (player!=null && player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_ENDED && player.getPlaybackState() != Player.STATE_IDLE) {
                if(skipText!=null) skipText.setVisibility(View.VISIBLE);
            } else {
                if(skipText!=null) skipText.setVisibility(View.GONE);
            }
            skipText.setText(skipFormat + " " + remainingSkipSeconds);
            skipText.setEnabled(false);
        } else {
            skipText.setText(getContext().getString(R.string.string_skipable));
            skipText.setEnabled(true);
        }
        postDelayed(progressUpdater, 1000);

    }

    /**
     * Clears all break state, removes both polling loops and the ad view, and releases the player.
     * It also releases and nulls the static cache shared by every instance. In this class
     * initPlayer runs only from setupListeners, so player stays null afterwards.
     */
    public void reset() {
       try{
           adsThread.stop();
       } catch (Exception e){}
        fetchingAds = false;
        adContainer.removeCallbacks(adsChecker);
        this.removeCallbacks(progressUpdater);
        if (pendingAds != null) pendingAds.clear();
        this.shownOffsets.clear();
        adsByOffset.clear();
        if (currentAds != null) currentAds.clear();
        adActive =false;
        adPlaying = false;
        adIndex = 0;
        currentOffset = "";
        countdownSeconds = 5;
        if (videoView != null) {
            try {
                adContainer.removeView(videoView);
                adContainer.removeAllViews();
                videoView = null;
            } catch (Exception e) {

            }
        }
        vastMode = false;
        checkingAds = false;
        midRoll = false;
        remainingSkipSeconds = MediaConfig.skipOffsetSeconds;
        adActive =false;
        startSent = false;
        thirdQuartileSent =false;
        midpointSent =false;
        firstQuartileSent =false;
        setControlsVisibility(View.GONE);
        if(player !=null){
            player.removeListener(playerListener);
            player.removeVideoListener(playerListener);
            player.setPlayWhenReady(false);
            player.stop(true);
            player.release();
            try{
                cache.release();
            } catch (Exception e){

            }
            cache = null;
            player = null;
        }


    }

    /**
     * Moves to the next ad and resets the per-ad quartile flags. After the last one it clears the
     * list, resumes content, removes the ad view and clears the break state. Otherwise it stops
     * the player.
     */
    public void advanceAd() {
        adIndex++;
        thirdQuartileSent =false;
        midpointSent =false;
        firstQuartileSent =false;
        startSent = false;
        // At the end of a break, the list is dropped and content resumes. When the player is null,
        // this end-of-break branch is not taken.
        if (player != null && currentAds != null && adIndex >= currentAds.size()) {
            currentAds.clear();currentAds = null; adIndex = 0;
            if (!midRoll) {
                int position = contentPlayer.getCurentTime();
                int durationPlayer = contentPlayer.getDurationPlayer();
                // Content seeks back 2 seconds: position 65000 gives 63000, and 1500 gives 0. At
                // or past the duration in whole seconds, the -1000 marker skips the seek because
                // content has finished.
                int seekToIndex = position - 2000 <= 0 ? 0 : (position / 1000 < durationPlayer / 1000 ? position - 2000 : -1000);
                if (seekToIndex != -1000) {
                    contentPlayer.seekTo(seekToIndex);
                    trackEvent(AdsEvent.AdsEventType.contentresumerequested);
                }
            }

            releaseAdView();
            Animation outAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_ads);
            adContainer.startAnimation(outAnim);
            setControlsVisibility(View.GONE);
            player.setPlayWhenReady(false);
            // The listener stays removed after a break; showAd and the countdown add it back
            // before the next ad.
            player.removeListener(playerListener);

            adActive =false;
            midRoll = false;
            adPlaying = false;
        } else {
            // Mid-break, the current ad is stopped and the flags cleared, so the next checkAds
            // tick shows the ad at the new index.
            if(player!=null) {
                player.setPlayWhenReady(false);
                player.removeListener(playerListener);
                player.stop(true);
                player.addListener(playerListener);
            }
            adPlaying = false;
            adActive =false;
            AdsLogger.log(logTag, "checkProgressAds : >= 99 : " + "99%" + "   currentListVast: " + currentAds.get(0).getAdsTitles());
        }
    }


    /**
     * Truncated percentage. For example, 7500 ms of 30000 gives 25. Without a player it returns 0.
     */
    public int getProgressPercent() {
        if (player != null) {

            return (int) ((player.getCurrentPosition() / (float) player.getDuration()) * 100);
        }
        return 0;
    }

    /**
     * Opens the ad at adIndex with an ACTION_VIEW intent and sends clicked. Any exception, such as
     * a list cleared after the break, is only logged.
     */
    public void openClickThrough() {
        try {
            AdsModel adsModel = currentAds.get(adIndex);
            if (!TextUtils.isEmpty(adsModel.getVideoClicks().clickThrough)) {
                Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(adsModel.getVideoClicks().clickThrough));
                getContext().startActivity(open);
                trackEvent(AdsEvent.AdsEventType.clicked);
            }
        } catch (Exception ex) {
            AdsLogger.log("AdsDebug", "Exception + " + ex.getLocalizedMessage());
        }
    }

    public void setAdsEventListener(OnAdsEventListener listener) {
        this.adsEventListener = listener;
    }

    public int getDefaultSkipDuration() {
        return MediaConfig.defaultSkipDuration;
    }


    /**
     * Offsets under 6 seconds count as a pre-roll. Larger ones are stored in TimeFormatter form,
     * so they can match the keys checkAds builds.
     */
    public void setOffsetKey(int timeOffset) {
        if( timeOffset < 6) {
            this.offsetKey = "start";
        } else {
            this.offsetKey = TimeFormatter.format(timeOffset);
        }
    }

    /**
     * Plain string order, with "start" sorted as "00:00:00". "end" sorts after any key that begins
     * with a digit.
     */
    public List<String> getSortedOffsets()   {
        List<String> offsets = new ArrayList<>(adsByOffset.keySet());
        Collections.sort(offsets, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                String first = o1.equals("start") ? "00:00:00" : o1;
                String second = o2.equals("start") ? "00:00:00" : o2;
                return first.compareTo(second);
            }
        });
        return this.adsByOffset != null ? offsets : new CopyOnWriteArrayList<>();
    }

    //Ở trạng thái ad
    public void pauseAds() {
        try{
            adContainer.removeCallbacks(adsChecker);
            this.removeCallbacks(progressUpdater);
        }catch (Exception ex){

        }

        AdsLogger.log(logTag, "TIME_CHECK_ADS_BEFORE: pauseAds "+ midRoll + " time : " + countdownSeconds);
        if(player==null || videoView==null || currentAds==null) return;
        player.setPlayWhenReady(false);
        trackEvent(AdsEvent.AdsEventType.pause);
    }

    /**
     * Copies the content player's volume onto the ad player. If contentPlayer's implementation
     * lacks the method, volume keeps its last value.
     */
    public void syncVolume() {
        if(contentPlayer ==null) return;
        try {
           volume = contentPlayer.getCurrentVolumePlayer();
        }catch (AbstractMethodError error){
        }
       if(player!=null) player.setVolume(volume);
    }


    /**
     * The listener receives every event, even with no current ad. Posting URLs needs currentAd.
     * alladscompleted is posted as close, start also posts every impression and wrapper
     * impression, and the inline and wrapper maps each post only their first URL for the event.
     * Failures are caught.
     */
    public final void trackEvent(AdsEvent.AdsEventType eventType) {
        try {
            final AdsEvent.AdsEventType type = eventType;
            final AdsModel ad = currentAd;
            AdsEvent adsEvent = new AdsEvent() {
                @Override
                public AdsEvent.AdsEventType getType() {
                    return type;
                }

                @Override
                public AdsModel getAds() {
                    return ad;
                }
            };
            if (adsEventListener != null) {
                adsEventListener.onAdsEventListener(adsEvent);
            }
        } catch (Exception ex) {
            AdsLogger.log("AdsDebug", "Exception + " + ex.getLocalizedMessage());
        }
        if (currentAd == null) return;

        if(eventType == AdsEvent.AdsEventType.alladscompleted) eventType = AdsEvent.AdsEventType.close;

        if (eventType == AdsEvent.AdsEventType.start) {
            if (currentAd.getListWrapperImpression()!=null && currentAd.getListWrapperImpression().size() > 0) {
                for (int i = 0; i < currentAd.getListWrapperImpression().size(); i++) {
                    String link = currentAd.getListWrapperImpression().get(i);
                    boolean result = APIRequest.postRequest(link);
                    AdsLogger.log("AdsDebug", "result tracking: getImpressions" + result + " - eventType " + currentAd.getListWrapperImpression().get(i));
                }
            }
            try {
                for (int i = 0; i < currentAd.getImpressions().size(); i++) {
                    String link = currentAd.getImpressions().get(i);
                    boolean result = APIRequest.postRequest(link);
                    AdsLogger.log("AdsDebug", "result tracking: getImpressions" + result + " - eventType " + currentAd.getImpressions().get(i));
                }
            } catch (Exception ex) {

            }
        }

        Map<AdsEvent.AdsEventType, List<String>> trackingUrls = currentAd.getTrackingUrls();

        if (trackingUrls != null && trackingUrls.containsKey(eventType)
                && trackingUrls.get(eventType) !=null
                && trackingUrls.get(eventType).size() > 0) {
            try {
                String link = trackingUrls.get(eventType).get(0);
                boolean result = APIRequest.postRequest(link);
                AdsLogger.log("AdsDebug", "result tracking: " + result + " - eventType: " + eventType +"--result: "+ result);
            } catch (Exception e) {
            }
        }

        Map<AdsEvent.AdsEventType, List<String>> trackingUrlsWrapper = currentAd.getTrackingWrapper();
        if (trackingUrlsWrapper != null && trackingUrlsWrapper.containsKey(eventType)
                && trackingUrlsWrapper.get(eventType)!=null
                && trackingUrlsWrapper.get(eventType).size() > 0) {
            try {
                String link = trackingUrlsWrapper.get(eventType).get(0);
                boolean result = APIRequest.postRequest(link);
                AdsLogger.log("AdsDebug", "result tracking wrapper: " + result + " - eventType: " + eventType + "result: " + result);
            } catch (Exception ex) {

            }
        }

    }

    /**
     * Returns the stored list, or null when the event has no entry.
     */
    public final List<String> getUrlsForEvent(AdsModel adsModel, AdsEvent.AdsEventType eventType) {
        Map<AdsEvent.AdsEventType, List<String>> trackingUrls = adsModel.getTrackingUrls();
        return trackingUrls.get(eventType);
    }

    /**
     * Gives an empty list when there is no current ad. Otherwise it returns the stored list, which
     * may be null. The expand, fullscreen and collapse getters below work the same way.
     */
    public List<String> getRewindUrls() {
        List<String> rewindUrls = new ArrayList<>();
        if(currentAd != null) {
            rewindUrls = getUrlsForEvent(currentAd, AdsEvent.AdsEventType.rewind);
        }
        return rewindUrls;
    }

    public List<String> getExpandUrls() {
        List<String> expandUrls = new ArrayList<>();
        if(currentAd != null) {
            expandUrls = getUrlsForEvent(currentAd, AdsEvent.AdsEventType.expand);
        }
        return expandUrls;
    }


    public List<String> getFullscreenUrls() {
        List<String> fullscreenUrls = new ArrayList<>();
        if(currentAd != null) {
            fullscreenUrls = getUrlsForEvent(currentAd, AdsEvent.AdsEventType.fullscreen);
        }
        return fullscreenUrls;
    }

    public List<String> getCollapseUrls() {
        List<String> collapseUrls = new ArrayList<>();
        if(currentAd != null) {
            collapseUrls = getUrlsForEvent(currentAd, AdsEvent.AdsEventType.collapse);
        }
        return collapseUrls;
    }

    /**
     * A full-size, centered texture view receives the player's output. The mute icon is reset to
     * unmuted.
     */
    public final void createAdView() {
        videoView = new AdsVideoView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        adContainer.addView(videoView, params);
        if(player!=null) player.setVideoTextureView(videoView);
        muteButton.setImageResource(R.drawable.icon_unmute);
    }

    /**
     * Applies one visibility to every ad control, except the mute button, which always stays
     * hidden.
     */
    public final void setControlsVisibility(int visibility) {
        if (loadingProgress != null) loadingProgress.setVisibility(visibility);
        if (positionProgressBar != null) positionProgressBar.setVisibility(visibility);
        if (skipLayout != null) skipLayout.setVisibility(visibility);
        if (muteButton != null) muteButton.setVisibility(View.GONE);
        if (learnMoreText != null) learnMoreText.setVisibility(visibility);
        if (skipText != null) skipText.setVisibility(visibility);
        if (adCounterText != null) adCounterText.setVisibility(visibility);
        if (adContainer != null) adContainer.setVisibility(visibility);
        if (adTitleText != null) adTitleText.setVisibility(visibility);

    }

    /**
     * Detaches the player's video output before removing the view and clearing the container. Any
     * exception is swallowed.
     */
    public final void releaseAdView() {

        try {
            if(player!=null) player.setVideoTextureView(null);
            adContainer.removeView(videoView);
            adContainer.removeAllViews();
            videoView = null;

        } catch (Exception ex) {

        }
    }

    /**
     * Only progressive files are supported. inferContentType reads the URL's extension, so a DASH,
     * HLS or SmoothStreaming URL throws IllegalStateException. An empty URL gives null.
     */
    public final MediaSource buildMediaSource(String url) {
        if(TextUtils.isEmpty(url)) return null;
        String name = MimeTypeMap.getFileExtensionFromUrl(url);
        Uri uri = Uri.parse(url);
        int type = Util.inferContentType(uri, name);
        switch (type) {
            case C.TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    /**
     * Uses the app-specific external folder, or internal files when external storage is
     * unavailable. SimpleCache allows one instance per folder, so every view shares one, built
     * once and only released in reset.
     */
    public final synchronized Cache getCache() {
        if (cache == null) {
            if (cacheDir == null) {
                cacheDir = getContext().getExternalFilesDir( "Downloaded/videoplayer-ads/ads/");
                if(cacheDir==null) cacheDir = getContext().getFilesDir();
            }

            // The cache lives in the "Addownloads" subfolder of the chosen folder.
            File file = new File(cacheDir, "Addownloads");
            ExoDatabaseProvider database = new ExoDatabaseProvider(getContext());
            // NoOpCacheEvictor never removes entries, so the folder grows until the cache is
            // cleared.
            cache = new SimpleCache(file, new NoOpCacheEvictor(), database);
        }
        return cache;
    }

}

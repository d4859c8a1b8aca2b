/*
 * Runs the ads manager end to end under Robolectric against a local ad server. Each test builds a
 * host activity, passes it as all three constructor arguments, sets a URL or raw XML, and then
 * advances the paused main-looper clock in 10 ms steps until an expected event shows up.
 * Assertions read the host's recorded events, pause count, seeks, content time and volume, the
 * server's request log in "METHOD path" form, and the view's public widgets and player. tearDown
 * releases the manager and closes the server after every test.
 */
package com.solvevia.playerads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.solvevia.playerads.events.AdsEvent;
import com.solvevia.playerads.events.AdsEvent.AdsEventType;
import com.solvevia.playerads.manager.SHAdsManager;

import adserver.AdServer;
import app.ads.vast.VastPlayerView;
import app.ads.view.AdsVideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * One test per job of ../shared/JOBS.md, driven as a host app drives the library.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsJobsTest {
    private AdServer server;
    private HostActivity host;
    private SHAdsManager manager;
    /**
     * Cast to the concrete view so tests can reach its widgets, player, pendingAds and videoView
     * directly.
     */
    private VastPlayerView view;

    @Before
    public void setUp() throws Exception {
        // Frames run as the clock reaches them: the progress animation does not push the clock on.
        ShadowChoreographer.setPaused(true);
        server = new AdServer();
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        // The host then serves as content player, ads container source and event listener. Tests
        // change its contentTime and volume to steer the ads.
        manager = new SHAdsManager(host, host, host);
        view = (VastPlayerView) manager.getViewAds();
    }

    @After
    public void tearDown() {
        // releaseAds is asserted elsewhere to null the view's player, so a test's player does not
        // carry over into the next one.
        manager.releaseAds();
        server.close();
    }

    /** Ten milliseconds of the fake clock, with time for the player's and the request's threads. */
    private void step() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Thread.sleep(2);
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 4000 steps of 10 ms give 40 seconds of fake clock, enough for a pod of two seven-second
        // ads plus loading. The loop also ends as soon as the condition holds.
        for (int step = 0; step < 4000 && !condition.getAsBoolean(); step++) {
            step();
        }
        // The condition is checked again because the loop may have stopped at the step limit. The
        // message lists every event seen, in order.
        assertTrue("timed out; events: " + types(), condition.getAsBoolean());
    }

    private void waitFor(AdsEventType type, int times) throws InterruptedException {
        // At least, not exactly: extra events of the type do not fail the wait.
        waitFor(() -> count(type) >= times);
    }

    private void idle(int millis) throws InterruptedException {
        // Whole 10 ms steps only: idle(2000) runs 200 steps, and a remainder under 10 ms is
        // dropped.
        for (int step = 0; step < millis / 10; step++) {
            step();
        }
    }

    private int count(AdsEventType type) {
        // host.events is filled from the library's threads while the test reads it.
        return (int) host.events.stream().filter(e -> e.getType() == type).count();
    }

    private List<AdsEventType> types() {
        List<AdsEventType> types = new ArrayList<>();
        host.events.forEach(e -> types.add(e.getType()));
        return types;
    }

    /** The events that a break shows a host, without the repeated progress and buffering ones. */
    private List<AdsEventType> breakEvents() {
        List<AdsEventType> types = types();
        // removeAll drops every occurrence of both types, not just the first.
        types.removeAll(Arrays.asList(AdsEventType.adprogress, AdsEventType.adbuffering));
        return types;
    }

    private void request(String urlOrXml) {
        // setUrlRequest accepts either a URL or raw XML; both forms are used below.
        manager.setUrlRequest(urlOrXml);
        manager.requestAds();
    }

    private boolean posted(String path) {
        // Matches the exact logged string, so the path must include its leading slash.
        return server.requests.contains("POST " + path);
    }

    @Test
    public void attachPutsTheAdViewInTheHostContainer() {
        assertSame(host.container, view.getParent());
        assertEquals(1, host.container.getChildCount());
        // A second view in the same process, while the first still holds the media cache.
        HostActivity second = Robolectric.buildActivity(HostActivity.class).setup().get();
        SHAdsManager other = new SHAdsManager(second, second, second);
        assertSame(second.container, other.getViewAds().getParent());
        other.releaseAds();
    }

    @Test
    public void requestReportsWhatTheAnswerHolds() throws Exception {
        // The empty request is expected to give linkRequestEmpty at once and load nothing. The
        // others give loadError, noAdsToShow for a VAST with no Ad, and gotAds. subList(0, 4) lets
        // the last request's later events follow without failing the check.
        request("");
        request("this is not XML");
        waitFor(AdsEventType.loadError, 1);
        request("<VAST version=\"3.0\"/>");
        waitFor(AdsEventType.noAdsToShow, 1);
        request(server.base + "/vast.xml");
        waitFor(AdsEventType.gotAds, 1);
        assertEquals(Arrays.asList(AdsEventType.linkRequestEmpty, AdsEventType.loadError, AdsEventType.noAdsToShow, AdsEventType.gotAds),
                breakEvents().subList(0, 4));
    }

    @Test
    public void vastPodPlaysEachAdThenResumesContent() throws Exception {
        request(server.base + "/vast.xml");
        waitFor(AdsEventType.loaded, 1);
        assertEquals("First ad", view.adTitleText.getText().toString());
        // The counter reads position over pod size while ad 1 plays.
        assertEquals("1 of 2 Ads", view.adCounterText.getText().toString());
        assertEquals(View.VISIBLE, view.adContainer.getVisibility());
        waitFor(AdsEventType.alladscompleted, 1);

        // Each ad of the pod repeats this whole sequence, including its own contentpauserequested.
        // Content is resumed once, after both ads.
        List<AdsEventType> oneAd = Arrays.asList(AdsEventType.contentpauserequested, AdsEventType.loaded, AdsEventType.start,
                AdsEventType.firstQuartile, AdsEventType.midpoint, AdsEventType.thirdQuartile, AdsEventType.complete);
        List<AdsEventType> expected = new ArrayList<>();
        expected.add(AdsEventType.gotAds);
        expected.addAll(oneAd);
        expected.addAll(oneAd);
        expected.add(AdsEventType.contentresumerequested);
        expected.add(AdsEventType.alladscompleted);
        assertEquals(expected, breakEvents());
        // The host is paused once per ad and sought once, to 0 ms, after the pre-roll.
        assertEquals(2, host.pauses);
        assertEquals(Arrays.asList(0), host.seeks);
        // Ad 2 lists only start and complete tracking, so its quartiles are not checked.
        for (String path : new String[] {"impression/1", "start/1", "firstQuartile/1", "midpoint/1", "thirdQuartile/1",
                "complete/1", "impression/2", "start/2", "complete/2"}) {
            assertTrue(path, posted("/track/" + path));
        }
        assertEquals(View.GONE, view.adContainer.getVisibility());
    }

    @Test
    public void vmapPlaysEachBreakAtItsOffset() throws Exception {
        request(server.base + "/vmap.xml");
        waitFor(AdsEventType.contentresumerequested, 1);
        assertEquals(Arrays.asList("start", "00:00:10", "end"), manager.getMarkerShowAds());
        assertEquals(1, count(AdsEventType.complete));

        host.contentTime = 5000;
        waitFor(AdsEventType.adbreakready, 1);
        assertEquals(View.VISIBLE, view.skipLayout.getVisibility());
        // isPrepareAds is true while a break is loaded and waiting for its offset.
        assertTrue(manager.isPrepareAds());
        host.contentTime = 12000;
        waitFor(AdsEventType.contentresumerequested, 2);
        assertEquals(2, count(AdsEventType.complete));
        // The mid-roll comes through the wrapper, so the wrapper's own impression is posted too.
        assertTrue(posted("/track/wrapper-impression"));

        host.contentTime = 59000;
        waitFor(AdsEventType.alladscompleted, 1);
        assertEquals(3, count(AdsEventType.complete));
        assertEquals(Arrays.asList("start", "00:00:10", "end"), manager.getListAdsShowed());
        // One seek per break, in milliseconds; the second equals the 00:00:10 offset.
        assertEquals(Arrays.asList(0, 10000, 57000), host.seeks);
        for (String path : new String[] {"/vmap.xml", "/vast.xml", "/wrapper.xml"}) {
            assertTrue(path, server.requests.contains("GET " + path));
        }
    }

    @Test
    public void wrapperPlaysTheWrappedAdAndTracksBoth() throws Exception {
        request(server.base + "/wrapper.xml");
        waitFor(AdsEventType.alladscompleted, 1);
        assertEquals(1, count(AdsEventType.complete));
        assertTrue(server.requests.contains("GET /vast.xml"));
        assertTrue(server.requests.contains("GET /ad.mp4"));
        for (String path : new String[] {"wrapper-impression", "wrapper-start", "wrapper-complete", "impression/1", "start/1", "complete/1"}) {
            assertTrue(path, posted("/track/" + path));
        }
    }

    @Test
    public void skipUnlocksAtTheOffsetAndEndsTheAdOrTheBreak() throws Exception {
        request(server.base + "/vast.xml");
        waitFor(() -> view.skipText.getVisibility() == View.VISIBLE);
        assertFalse(view.skipText.isEnabled());
        assertTrue(view.skipText.getText().toString().startsWith("Skip in "));
        waitFor(() -> view.skipText.isEnabled());
        assertEquals("Skip Ad", view.skipText.getText().toString());

        manager.setSkipAllAds(false);
        view.skipText.performClick();
        assertEquals(1, count(AdsEventType.skipped));
        waitFor(AdsEventType.loaded, 2);
        assertEquals("2 of 2 Ads", view.adCounterText.getText().toString());

        manager.setSkipAllAds(true);
        manager.skipAds();
        waitFor(AdsEventType.alladscompleted, 1);
        assertEquals(2, count(AdsEventType.skipped));
        assertEquals(0, count(AdsEventType.complete));
        assertEquals(1, count(AdsEventType.contentresumerequested));
    }

    @Test
    public void muteAndVolumeFollowTheCalls() throws Exception {
        request(server.base + "/vast.xml");
        waitFor(AdsEventType.loaded, 1);
        assertEquals(0.8f, manager.getVolumeAds(), 0.001f);
        manager.setMuteAds(true);
        assertEquals(0f, manager.getVolumeAds(), 0.001f);
        manager.setMuteAds(false);
        assertEquals(0.8f, manager.getVolumeAds(), 0.001f);
        host.volume = 0.3f;
        manager.setVolumeAds();
        assertEquals(0.3f, manager.getVolumeAds(), 0.001f);
        assertEquals(1, count(AdsEventType.mute));
        assertEquals(1, count(AdsEventType.unmute));
        assertTrue(posted("/track/mute/1"));
        assertTrue(posted("/track/unmute/1"));
    }

    @Test
    public void pauseHoldsTheAdUntilResume() throws Exception {
        request(server.base + "/vast.xml");
        waitFor(AdsEventType.start, 1);
        manager.pauseAds();
        assertFalse(view.player.getPlayWhenReady());
        idle(100);
        long position = view.player.getCurrentPosition();
        int progressEvents = count(AdsEventType.adprogress);
        idle(3000);
        assertEquals(position, view.player.getCurrentPosition());
        assertEquals(progressEvents, count(AdsEventType.adprogress));
        assertTrue(posted("/track/pause/1"));

        manager.resumeAds();
        assertTrue(view.player.getPlayWhenReady());
        waitFor(AdsEventType.complete, 1);
        assertTrue(posted("/track/resume/1"));
        List<AdsEventType> types = types();
        types.retainAll(Arrays.asList(AdsEventType.pause, AdsEventType.resume));
        assertEquals(Arrays.asList(AdsEventType.pause, AdsEventType.resume), types);
    }

    @Test
    public void clickOpensTheClickThrough() throws Exception {
        request(server.base + "/vast.xml");
        waitFor(AdsEventType.loaded, 1);
        view.learnMoreText.performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://advertiser.example/landing", intent.getDataString());
        view.adContainer.performClick();
        assertEquals("https://advertiser.example/landing", shadowOf(host).getNextStartedActivity().getDataString());
        assertEquals(2, count(AdsEventType.clicked));
        assertTrue(posted("/track/click/1"));
    }

    @Test
    public void statusCallsDescribeThePlayingAd() throws Exception {
        request(server.base + "/vast.xml");
        waitFor(AdsEventType.firstQuartile, 1);
        assertTrue(manager.isPlayingAds());
        assertFalse(manager.isPrepareAds());
        assertEquals("start", manager.getType());
        assertEquals("7", manager.getDurationAds());
        assertTrue(manager.getCurrentTimeAds() >= 1);
        assertEquals(view.player.getCurrentPosition() / 1000, manager.getCurrentTimeAds());
        assertEquals(view.player.getCurrentPosition() * 100 / 7000, manager.getProgressAds(), 1);
        assertEquals("ad-1", manager.getAdsId());
        assertEquals("First ad", manager.getCurrentAds().getAdsTitles());
        assertNull(manager.getCampaignAdmicro());
        assertEquals(20, manager.getTimeOffsetDefault());
        assertEquals(Arrays.asList(server.base + "/track/rewind/1"), manager.getRewindUrlTracking());
        assertEquals(Arrays.asList(server.base + "/track/fullscreen/1"), manager.getFullScreenUrlTracking());
        assertNull(manager.getExpandUrlTracking());
        assertNull(manager.getCollapseUrlTracking());
    }

    @Test
    public void seekMakesThePassedOffsetPending() throws Exception {
        request(server.base + "/vmap.xml");
        waitFor(AdsEventType.contentresumerequested, 1);
        host.contentTime = 30000;
        manager.seekVideo(5000);
        assertEquals(Arrays.asList("00:00:10"), view.pendingAds);
        waitFor(AdsEventType.loaded, 2);
        assertEquals(0, count(AdsEventType.adbreakready));
        assertEquals(Arrays.asList("start", "00:00:10"), manager.getListAdsShowed());
    }

    @Test
    public void switchTargetMovesTheAdViewWithANewSurface() throws Exception {
        request(server.base + "/vast.xml");
        waitFor(AdsEventType.loaded, 1);
        FrameLayout fullscreen = new FrameLayout(host);
        host.addContentView(fullscreen, new FrameLayout.LayoutParams(100, 100));
        AdsVideoView surface = view.videoView;
        manager.switchTargetView(fullscreen);
        assertSame(fullscreen, view.getParent());
        assertEquals(0, host.container.getChildCount());
        assertTrue(view.videoView != surface);
        assertSame(view.adContainer, view.videoView.getParent());
        waitFor(AdsEventType.complete, 1);
    }

    @Test
    public void timeOffsetDefaultMakesAVastAMidRoll() throws Exception {
        manager.setTimeOffsetDefault(10);
        request(server.base + "/vast.xml");
        waitFor(AdsEventType.gotAds, 1);
        assertEquals(Arrays.asList("00:00:10"), manager.getMarkerShowAds());
        idle(2000);
        assertEquals(0, host.pauses);
        host.contentTime = 5000;
        waitFor(AdsEventType.adbreakready, 1);
        host.contentTime = 12000;
        waitFor(AdsEventType.start, 1);
        assertEquals(1, host.pauses);
        assertEquals(0, count(AdsEventType.contentpauserequested));
    }

    @Test
    public void playMultiAdsOffEndsTheBreakAfterOneAd() throws Exception {
        manager.setPlayMultiAds(false);
        request(server.base + "/vast.xml");
        waitFor(AdsEventType.alladscompleted, 1);
        assertEquals(1, count(AdsEventType.loaded));
        assertEquals(1, count(AdsEventType.complete));
        assertEquals(View.GONE, view.adCounterText.getVisibility());
    }

    @Test
    public void mediaThatFailsSendsPlayErrorAndPlaysTheNextAd() throws Exception {
        request(server.text("vast.xml").replaceFirst("/ad.mp4", "/missing.mp4"));
        waitFor(AdsEventType.playError, 1);
        assertTrue(posted("/track/error/1"));
        assertEquals("ad-1", host.events.stream().filter(e -> e.getType() == AdsEventType.playError).findFirst().get().getAds().getIdAds());
        waitFor(AdsEventType.alladscompleted, 1);
        assertEquals(1, count(AdsEventType.loaded));
        assertEquals("ad-2", manager.getCurrentAds().getIdAds());
        assertFalse(posted("/track/error/2"));
    }

    @Test
    public void adWithoutMediaIsPassedOverForTheNextAd() throws Exception {
        // (?s) lets .*? span lines, and being lazy with replaceFirst removes only ad 1's
        // MediaFiles block. Ad 1 is then passed over without an event, and ad 2 loads.
        request(server.text("vast.xml").replaceFirst("(?s)<MediaFiles>.*?</MediaFiles>", ""));
        waitFor(AdsEventType.alladscompleted, 1);
        assertEquals(1, count(AdsEventType.loaded));
        assertEquals("ad-2", manager.getCurrentAds().getIdAds());
    }

    @Test
    public void releaseStopsTheAdsAndANewRequestWorks() throws Exception {
        request(server.base + "/vast.xml");
        waitFor(AdsEventType.loaded, 1);
        manager.releaseAds();
        assertNull(view.player);
        assertFalse(manager.isPlayingAds());
        assertEquals(View.GONE, view.adContainer.getVisibility());
        assertEquals(View.GONE, view.skipText.getVisibility());
        manager.requestAds();
        waitFor(AdsEventType.loaded, 2);
        assertTrue(view.player.getPlayWhenReady());
    }

    @Test
    public void newListenerGetsTheLaterEventsWithTheirAd() throws Exception {
        request(server.base + "/vast.xml");
        waitFor(AdsEventType.loaded, 1);
        List<AdsEvent> later = new CopyOnWriteArrayList<>();
        manager.setOnAdsEventListener(later::add);
        int before = host.events.size();
        waitFor(() -> later.stream().anyMatch(e -> e.getType() == AdsEventType.complete));
        assertEquals(before, host.events.size());
        AdsEvent complete = later.stream().filter(e -> e.getType() == AdsEventType.complete).findFirst().get();
        assertEquals("ad-1", complete.getAds().getIdAds());
    }
}

package com.solvevia.playerads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.solvevia.playerads.events.AdsEvent;
import com.solvevia.playerads.events.AdsEvent.AdsEventType;
import com.solvevia.playerads.manager.SHAdsManager;

import adserver.AdServer;
import app.ads.vast.VastPlayerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * One test per job of ../shared/JOBS.md, driven as a host app drives the library.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsJobsTest {
    private AdServer server;
    private HostActivity host;
    private SHAdsManager manager;
    private VastPlayerView view;

    @Before
    public void setUp() throws Exception {
        server = new AdServer();
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        manager = new SHAdsManager(host, host, host);
        view = (VastPlayerView) manager.getViewAds();
    }

    @After
    public void tearDown() {
        manager.releaseAds();
        server.close();
    }

    /** Ten milliseconds of the fake clock, with time for the player's and the request's threads. */
    private void step() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Thread.sleep(2);
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int step = 0; step < 4000 && !condition.getAsBoolean(); step++) {
            step();
        }
        assertTrue("timed out; events: " + types(), condition.getAsBoolean());
    }

    private void waitFor(AdsEventType type, int times) throws InterruptedException {
        waitFor(() -> count(type) >= times);
    }

    private void idle(int millis) throws InterruptedException {
        for (int step = 0; step < millis / 10; step++) {
            step();
        }
    }

    private int count(AdsEventType type) {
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
        types.removeAll(Arrays.asList(AdsEventType.adprogress, AdsEventType.adbuffering));
        return types;
    }

    private void request(String urlOrXml) {
        manager.setUrlRequest(urlOrXml);
        manager.requestAds();
    }

    private boolean posted(String path) {
        return server.requests.contains("POST " + path);
    }

    @Test
    public void attachPutsTheAdViewInTheHostContainer() {
        assertSame(host.container, view.getParent());
        assertEquals(1, host.container.getChildCount());
    }

    @Test
    public void requestReportsWhatTheAnswerHolds() throws Exception {
        request("");
        assertEquals(AdsEventType.linkRequestEmpty, host.events.get(0).getType());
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
        assertEquals("1 of 2 Ads", view.adCounterText.getText().toString());
        assertEquals(View.VISIBLE, view.adContainer.getVisibility());
        waitFor(AdsEventType.alladscompleted, 1);

        List<AdsEventType> oneAd = Arrays.asList(AdsEventType.contentpauserequested, AdsEventType.loaded, AdsEventType.start,
                AdsEventType.firstQuartile, AdsEventType.midpoint, AdsEventType.thirdQuartile, AdsEventType.complete);
        List<AdsEventType> expected = new ArrayList<>();
        expected.add(AdsEventType.gotAds);
        expected.addAll(oneAd);
        expected.addAll(oneAd);
        expected.add(AdsEventType.contentresumerequested);
        expected.add(AdsEventType.alladscompleted);
        assertEquals(expected, breakEvents());
        assertEquals(2, host.pauses);
        assertEquals(Arrays.asList(0), host.seeks);
        for (String path : new String[] {"impression/1", "start/1", "firstQuartile/1", "midpoint/1", "thirdQuartile/1",
                "complete/1", "impression/2", "start/2", "complete/2"}) {
            assertTrue(path, posted("/track/" + path));
        }
        assertEquals(View.GONE, view.adContainer.getVisibility());
    }
}

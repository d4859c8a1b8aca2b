/*
 * Tests the parsing and fetching layer directly, without a manager. It loads the native request
 * library itself, parses the local server's VAST, VMAP and wrapper files into models, checks that
 * requests reach the server, and checks the view's media-size choice. Each test starts its own
 * server and closes it afterwards.
 */
package com.solvevia.playerads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.StrictMode;

import com.solvevia.playerads.events.AdsEvent.AdsEventType;
import com.solvevia.playerads.models.AdsModel;
import com.solvevia.playerads.natives.APIRequest;

import adserver.AdServer;
import app.ads.util.AdsXmlUtils;
import app.ads.vast.VastPlayerView;
import app.ads.vmap.MediaFile;
import app.ads.vmap.VmapParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The parsing rules of the VAST model, the native requests it rests on, and the media choice.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsModelTest {
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        // APIRequest is native, and no manager is built here to load the library, so the test
        // loads it before any request or wrapper parse.
        System.loadLibrary("APIRequest");
        server = new AdServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void inlineAdsAreReadInOrder() throws Exception {
        // Both Ads of the served pod come back in document order, the first being the model the
        // constructor read.
        List<AdsModel> ads = new AdsModel(AdsXmlUtils.parse(server.text("vast.xml"))).getAllVASTModels();
        assertEquals(2, ads.size());
        AdsModel first = ads.get(0);
        assertEquals("ad-1", first.getIdAds());
        assertEquals("First ad", first.getAdsTitles());
        assertEquals("00:00:07", first.getDuration());
        assertEquals("00:00:02", first.getSkipOffset());
        assertEquals("start", first.getTimeOffset());
        assertEquals(Arrays.asList(server.base + "/track/impression/1"), first.getImpressions());
        assertEquals(Arrays.asList(server.base + "/track/error/1"), first.getErrorUrl());
        MediaFile media = first.getMediaFiles().get(0);
        assertEquals(server.base + "/ad.mp4", media.url);
        assertEquals(64, media.width);
        assertEquals(36, media.height);
        assertEquals("https://advertiser.example/landing", first.getVideoClicks().clickThrough);
        // Twelve event types carry tracking in ad 1, clicked among them from its ClickTracking
        // element.
        assertEquals(12, first.getTrackingUrls().size());
        assertEquals(Arrays.asList(server.base + "/track/click/1"), first.getTrackingUrls().get(AdsEventType.clicked));
        assertTrue(first.getListWrapperImpression().isEmpty());
        assertTrue(first.getTrackingWrapper().isEmpty());

        AdsModel second = ads.get(1);
        assertEquals("ad-2", second.getIdAds());
        // Ad 2 lists only start and complete tracking, so it has exactly those two keys.
        assertEquals(EnumSet.of(AdsEventType.start, AdsEventType.complete), second.getTrackingUrls().keySet());
    }

    @Test
    public void wrapperTakesTheWrappedInLineAndKeepsItsOwnTracking() throws Exception {
        // The constructor fetches the wrapped VAST over the network, which the server log then
        // shows. The id stays the wrapper's while the title and media come from the wrapped
        // InLine.
        AdsModel ad = new AdsModel(AdsXmlUtils.parse(server.text("wrapper.xml")));
        assertTrue(server.requests.contains("GET /vast.xml"));
        assertEquals("wrapper-1", ad.getIdAds());
        assertEquals("First ad", ad.getAdsTitles());
        assertEquals(server.base + "/ad.mp4", ad.getMediaFiles().get(0).url);
        assertEquals(Arrays.asList(server.base + "/track/wrapper-impression"), ad.getListWrapperImpression());
        assertEquals(Arrays.asList(server.base + "/track/wrapper-start"), ad.getTrackingWrapper().get(AdsEventType.start));
        assertEquals(Arrays.asList(server.base + "/track/start/1"), ad.getTrackingUrls().get(AdsEventType.start));
    }

    @Test
    public void documentKindsDecideTheList() throws Exception {
        // VMAP, a VAST without Ad, and empty text give empty, null and empty respectively. The
        // empty model also has empty lists rather than null ones.
        assertTrue(new AdsModel(AdsXmlUtils.parse(server.text("vmap.xml"))).getAllVASTModels().isEmpty());
        assertNull(new AdsModel(AdsXmlUtils.parse("<VAST version=\"3.0\"/>")).getAllVASTModels());
        AdsModel empty = new AdsModel(AdsXmlUtils.parse(""));
        assertTrue(empty.getAllVASTModels().isEmpty());
        assertTrue(empty.getImpressions().isEmpty());
        assertTrue(empty.getMediaFiles().isEmpty());
        assertNull(AdsXmlUtils.parse("not XML"));
    }

    @Test
    public void vmapParsingLeavesTheThreadPolicyAsItWas() throws Exception {
        // A network-detecting policy is set first, so the check shows whether VmapParser leaves it
        // in place after parsing.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectNetwork().penaltyLog().build());
        String policy = StrictMode.getThreadPolicy().toString();
        // The served VMAP holds three breaks.
        assertEquals(3, new VmapParser(AdsXmlUtils.parse(server.text("vmap.xml"))).parseAdBreaks().size());
        assertEquals(policy, StrictMode.getThreadPolicy().toString());
    }

    @Test
    public void nativeRequestsGetAndPost() throws Exception {
        // The GET body must equal the file byte for byte.
        assertEquals(server.text("vast.xml"), APIRequest.getRequest(server.base + "/vast.xml"));
        assertTrue(APIRequest.postRequest(server.base + "/track/start/1"));
        assertTrue(server.requests.contains("POST /track/start/1"));
        // A missing file gets a non-2xx answer, so getRequest gives "".
        assertEquals("", APIRequest.getRequest(server.base + "/missing.xml"));
        server.close();
        // With the server closed the POST cannot connect and gives false.
        assertFalse(APIRequest.postRequest(server.base + "/track/start/1"));
    }

    @Test
    public void vmapMediaIsTheSmallestThatCoversTheView() {
        VastPlayerView view = new VastPlayerView(RuntimeEnvironment.getApplication());
        List<MediaFile> files = new ArrayList<>();
        for (int[] size : new int[][] {{1920, 1080}, {640, 360}, {1280, 720}}) {
            MediaFile file = new MediaFile();
            file.width = size[0];
            file.height = size[1];
            files.add(file);
        }
        // For a 1080x608 view, 640x360 is too small and 1280x720 is the smallest that covers it.
        // For 3840x2160 none covers, so the largest, 1920x1080, is taken.
        assertEquals(1280, view.selectBestMediaFile(1080, 608, files).width);
        assertEquals(1920, view.selectBestMediaFile(3840, 2160, files).width);
        // The view is built without a manager, so the test resets it itself.
        view.reset();
    }
}

/*
 * Turns one VAST Ad element into flat fields and URL lists that the player reads through getters.
 * The public constructor reads the document's first Ad, and getAllVASTModels reuses that model and
 * builds one more for each later Ad. read does the work. It resolves a Wrapper by fetching and
 * parsing its VASTAdTagURI on the calling thread, then takes the title, impressions, error URLs,
 * the Linear's duration and skip offset, the media files, the click-through and the tracking URLs
 * from the InLine. Text fields start as "" so a missing value reads as empty, but clickThrough
 * stays null when no InLine is read.
 */
package com.solvevia.playerads.models;

import app.ads.util.AdsXmlUtils;
import app.ads.vmap.MediaFile;

import com.solvevia.playerads.events.AdsEvent;
import com.solvevia.playerads.natives.APIRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One VAST Ad, read from its InLine. A Wrapper Ad is followed through its VASTAdTagURI to the
 * InLine of the wrapped VAST, and keeps its own impressions and tracking apart.
 */
public class AdsModel {

    public static class VideoClicks {
        public String clickThrough;
    }

    /**
     * Kept so that getAllVASTModels can find the other Ad elements after construction.
     */
    private final Document document;
    private String idAds = "";
    private String adsTitles = "";
    private String duration = "";
    private String skipOffset = "";
    /**
     * A model whose break nobody sets is a pre-roll.
     */
    private String timeOffset = "start";
    private String currentUrlVideo;
    private final List<String> impressions = new ArrayList<>();
    private final List<String> errorUrl = new ArrayList<>();
    private final List<MediaFile> mediaFiles = new ArrayList<>();
    private final VideoClicks videoClicks = new VideoClicks();
    /**
     * Keyed by event type, each key with every URL listed for it in document order. Only types
     * that appear in the XML have a key.
     */
    private final Map<AdsEvent.AdsEventType, List<String>> trackingUrls = new HashMap<>();
    /**
     * Filled only when the Ad is a Wrapper, so an InLine ad leaves this list and trackingWrapper
     * empty.
     */
    private final List<String> listWrapperImpression = new ArrayList<>();
    private final Map<AdsEvent.AdsEventType, List<String>> trackingWrapper = new HashMap<>();

    /**
     * Reads the first Ad of the document. A null or empty document gives a model with empty lists.
     */
    public AdsModel(Document document) {
        this.document = document;
        if (document != null) {
            NodeList ads = document.getElementsByTagName("Ad");
            // getElementsByTagName searches the whole tree in document order, so this is the first
            // Ad wherever it is nested.
            if (ads.getLength() > 0) read((Element) ads.item(0));
        }
    }

    /**
     * Used for the second Ad onward of a pod, sharing the one parsed document.
     */
    private AdsModel(Document document, Element ad) {
        this.document = document;
        read(ad);
    }

    /**
     * One model per Ad of a VAST document, in order; null for a VAST without Ad; an empty list for
     * a document that is not VAST.
     */
    public List<AdsModel> getAllVASTModels() {
        List<AdsModel> models = new ArrayList<>();
        // The root name check turns a VMAP, or any other root, into an empty list even when Ad
        // elements are nested inside it.
        if (document == null || !"VAST".equals(document.getDocumentElement().getNodeName())) {
            return models;
        }
        NodeList ads = document.getElementsByTagName("Ad");
        // A VAST root with no Ad gives null rather than an empty list, so callers can tell "no
        // ads" from "not VAST".
        if (ads.getLength() == 0) return null;
        // The first Ad is the one this model has read already.
        models.add(this);
        // Each call builds fresh models from the second Ad onward, so a Wrapper among them is
        // fetched again on every call.
        for (int i = 1; i < ads.getLength(); i++) {
            models.add(new AdsModel(document, (Element) ads.item(i)));
        }
        return models;
    }

    /**
     * Reads into this model's fields and lists; it adds to the lists and does not clear them. A
     * Wrapper with no reachable InLine keeps only its id and its wrapper impressions and tracking.
     */
    private void read(Element ad) {
        idAds = ad.getAttribute("id");
        Element inLine = first(ad, "InLine");
        Element wrapper = first(ad, "Wrapper");
        // An Ad holding both an InLine and a Wrapper is read as InLine, and its Wrapper is
        // ignored.
        if (inLine == null && wrapper != null) {
            texts(wrapper, "Impression", listWrapperImpression);
            readTracking(wrapper, trackingWrapper);
            // This is a blocking network request. getRequest gives "" on any failure, parse turns
            // that into null, and the checks below then leave inLine null.
            Document wrapped = AdsXmlUtils.parse(APIRequest.getRequest(text(first(wrapper, "VASTAdTagURI"))));
            // Only the first Ad of the wrapped response is used, and a wrapped response that is
            // itself a Wrapper finds no InLine here.
            Element wrappedAd = wrapped == null ? null : first(wrapped.getDocumentElement(), "Ad");
            inLine = wrappedAd == null ? null : first(wrappedAd, "InLine");
        }
        if (inLine == null) return;

        adsTitles = text(first(inLine, "AdTitle"));
        texts(inLine, "Impression", impressions);
        texts(inLine, "Error", errorUrl);
        Element linear = first(inLine, "Linear");
        if (linear != null) {
            // The attribute is read as written, for example "00:00:02", and is "" when absent.
            skipOffset = linear.getAttribute("skipoffset");
            duration = text(first(linear, "Duration"));
        }
        // MediaFile is searched anywhere under the InLine, so files of every creative are
        // collected, in document order.
        NodeList files = inLine.getElementsByTagName("MediaFile");
        for (int i = 0; i < files.getLength(); i++) {
            Element file = (Element) files.item(i);
            MediaFile mediaFile = new MediaFile();
            mediaFile.url = text(file);
            mediaFile.width = number(file.getAttribute("width"));
            mediaFile.height = number(file.getAttribute("height"));
            mediaFiles.add(mediaFile);
        }
        // Only the first ClickThrough is kept; with none, the value becomes "".
        videoClicks.clickThrough = text(first(inLine, "ClickThrough"));
        readTracking(inLine, trackingUrls);
    }

    /**
     * Each Tracking whose event is one of creativeView ... close, and ClickTracking as clicked.
     */
    private static void readTracking(Element element, Map<AdsEvent.AdsEventType, List<String>> tracking) {
        NodeList nodes = element.getElementsByTagName("Tracking");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element node = (Element) nodes.item(i);
            for (AdsEvent.AdsEventType type : AdsEvent.AdsEventType.values()) {
                // Only enum constants up to close are accepted, so this relies on the declared
                // order of AdsEventType. The event attribute must match a constant name exactly,
                // including case. Tracking does not match ClickTracking elements, which are read
                // below.
                if (type.ordinal() <= AdsEvent.AdsEventType.close.ordinal() && type.name().equals(node.getAttribute("event"))) {
                    add(tracking, type, text(node));
                }
            }
        }
        // Every ClickTracking is filed under clicked, whichever creative it comes from.
        NodeList clicks = element.getElementsByTagName("ClickTracking");
        for (int i = 0; i < clicks.getLength(); i++) {
            add(tracking, AdsEvent.AdsEventType.clicked, text(clicks.item(i)));
        }
    }

    private static void add(Map<AdsEvent.AdsEventType, List<String>> tracking, AdsEvent.AdsEventType type, String url) {
        // A type's list is created on first use; a URL listed twice is stored twice.
        if (!tracking.containsKey(type)) tracking.put(type, new ArrayList<String>());
        tracking.get(type).add(url);
    }

    /**
     * The first match at any depth, not only a direct child; null when there is none.
     */
    private static Element first(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
    }

    private static void texts(Element parent, String tag, List<String> into) {
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            into.add(text(nodes.item(i)));
        }
    }

    private static String text(Node node) {
        // Surrounding whitespace and newlines around URLs in the XML are dropped; a missing node
        // gives "".
        return node == null ? "" : node.getTextContent().trim();
    }

    /**
     * "64" gives 64. "", "64px" or "1e3" give 0 because NumberFormatException is caught.
     */
    private static int number(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    public String getIdAds() {
        return idAds;
    }

    public String getAdsTitles() {
        return adsTitles;
    }

    public String getDuration() {
        return duration;
    }

    public String getSkipOffset() {
        return skipOffset;
    }

    public List<String> getImpressions() {
        return impressions;
    }

    public List<String> getErrorUrl() {
        return errorUrl;
    }

    public List<MediaFile> getMediaFiles() {
        return mediaFiles;
    }

    public VideoClicks getVideoClicks() {
        return videoClicks;
    }

    public Map<AdsEvent.AdsEventType, List<String>> getTrackingUrls() {
        return trackingUrls;
    }

    public List<String> getListWrapperImpression() {
        return listWrapperImpression;
    }

    public Map<AdsEvent.AdsEventType, List<String>> getTrackingWrapper() {
        return trackingWrapper;
    }

    public String getTimeOffset() {
        return timeOffset;
    }

    public void setTimeOffset(String timeOffset) {
        this.timeOffset = timeOffset;
    }

    public void setCurrentUrlVideo(String currentUrlVideo) {
        this.currentUrlVideo = currentUrlVideo;
    }
}

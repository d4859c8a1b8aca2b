/*
 * Turns a parsed VMAP document into a list of AdsModel entries, one for each ad source of each ad
 * break. The text of each source is fetched over the network and handed to AdsXmlUtils.parse, and
 * each result is tagged with its break's timeOffset. The document is given at construction and is
 * read again on every parseAdBreaks call.
 */
package app.ads.vmap;

import app.ads.util.AdsXmlUtils;

import android.os.StrictMode;

import com.solvevia.playerads.models.AdsModel;
import com.solvevia.playerads.natives.APIRequest;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VmapParser implements Serializable {
    /**
     * Marked transient, so it is not written when the parser is serialized and is null after
     * deserialization until it is assigned again.
     */
    public transient Document document;

    public VmapParser(Document document) {
        this.document = document;
    }

    /**
     * Fetches run one after another on the calling thread, so the call blocks until every ad
     * source has answered or failed. The list keeps document order: breaks first, then sources
     * within each break.
     */
    public List<AdsModel> parseAdBreaks() {
        List<AdsModel> adsModelList = new CopyOnWriteArrayList<>();
        NodeList adBreakNodeList = document.getElementsByTagName("vmap:AdBreak");
        for (int i = 0; i < adBreakNodeList.getLength(); i++) {
            Node breakNode = adBreakNodeList.item(i);
            String breakTimeOffset = AdsXmlUtils.getAttribute(breakNode, "timeOffset");
            NodeList breakChildNodes = breakNode.getChildNodes();

            // Only direct children of the break are scanned, so an AdSource nested deeper is not
            // found.
            for (int index = 0; index < breakChildNodes.getLength(); index++)
            {
                Node adSourceNode = breakChildNodes.item(index);
                if (adSourceNode.getNodeName().equalsIgnoreCase("vmap:AdSource")) {
                    String urlAdsSource = adSourceNode.getTextContent();
                    // Trimming removes the whitespace and line breaks that surround the URL text
                    // in the XML.
                    urlAdsSource = urlAdsSource.trim();

                    StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
                    try {
                        // This lifts StrictMode checks on the calling thread so the request below
                        // can run, and the old policy comes back once it has.
                        StrictMode.ThreadPolicy policy = new  StrictMode.ThreadPolicy.Builder().permitAll().build();
                        StrictMode.setThreadPolicy(policy);
                        // vast as string
                        urlAdsSource = APIRequest.getRequest(urlAdsSource);

                    } catch (Exception e) {
                        // A failed fetch leaves an empty string, which is still passed to
                        // AdsXmlUtils.parse below.
                        urlAdsSource = "";
                    } finally {
                        // Because this runs in finally, the old policy is restored even when the
                        // request throws.
                        StrictMode.setThreadPolicy(oldPolicy);
                    }

                    AdsModel adsModel = new AdsModel(AdsXmlUtils.parse(urlAdsSource));
                    // Every model built from the same break carries that break's timeOffset
                    // string.
                    adsModel.setTimeOffset(breakTimeOffset);
                    adsModelList.add(adsModel);


                }
            }
        }

        return adsModelList;
    }



}

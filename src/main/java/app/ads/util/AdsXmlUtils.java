/*
 * Small DOM helpers for the ads code: parse turns response text into a Document, or null when it
 * cannot, and getAttribute reads an attribute from any Node. Neither one throws, so callers only
 * need to check for null and for "".
 */
package app.ads.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class AdsXmlUtils {

    /**
     * The parser is not namespace aware, so prefixed tags are looked up with their prefix, as
     * "vmap:AdBreak". Text that is not XML, empty text included, gives null.
     */
    public static Document parse(String xml) {
        // A blank string returns early without building a parser, and it gives the same null that
        // the catch below gives for text that is not XML.
        if (xml == null || xml.trim().isEmpty()) return null;
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * An attribute that is missing gives "".
     */
    public static String getAttribute(Node node, String name) {
        // Anything that is not an Element, a text node for example, counts as having no
        // attributes.
        return node instanceof Element ? ((Element) node).getAttribute(name) : "";
    }
}

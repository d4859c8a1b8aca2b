/*
 * A plain holder that AdsModel fills field by field; a size that does not parse as a number is
 * stored as 0.
 */
package app.ads.vmap;

/**
 * One MediaFile of a Linear creative: its trimmed URL and its size in pixels.
 */
public class MediaFile {
    public String url;
    public int width;
    public int height;
}

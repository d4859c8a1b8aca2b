/*
 * A TextureView that first measures as usual and then shrinks one side, so the box keeps the
 * aspect ratio last given. The other side keeps its full size and the view is never made larger.
 */
package app.ads.view;

import android.content.Context;
import android.view.TextureView;

/**
 * The surface the ad player renders into. It keeps the video's shape: the largest box of its
 * aspect ratio that fits the space given.
 */
public class AdsVideoView extends TextureView {
    private float aspectRatio;

    public AdsVideoView(Context context) {
        super(context);
    }

    /**
     * @param aspectRatio width over height; 0 or less fills the space given.
     */
    public void setAspectRatio(float aspectRatio) {
        // Only a real change starts a new layout pass, so setting the same ratio each frame costs
        // nothing.
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // A zero side would make the ratio below divide by zero or give an empty box, so the plain
        // measure stands.
        if (aspectRatio <= 0 || width == 0 || height == 0) return;
        // Space of 1920x800 (2.4) against 16/9 (1.78) is too wide, so the width becomes 800 × 1.78
        // = 1422. Space of 1000x1000 is too tall, so the height becomes 1000 / 1.78 = 562.
        if (width / (float) height > aspectRatio) {
            width = (int) (height * aspectRatio);
        } else {
            height = (int) (width / aspectRatio);
        }
        setMeasuredDimension(width, height);
    }
}

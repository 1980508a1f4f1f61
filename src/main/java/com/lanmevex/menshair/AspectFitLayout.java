/*
 * Holds the sizes needed to fit an image of imageWidth by imageHeight into a FrameLayout container
 * without changing its aspect ratio, and builds centered layout parameters for that fit. The
 * camera-style methods do no work: openCamera only returns 0, and setFrontFacing records the flag
 * and then calls it. The image size starts at zero, and with both sides zero computeLayoutParams
 * just fills the container, so the size must be set before it gives a fitted result.
 */
package com.lanmevex.menshair;

import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class AspectFitLayout {

    protected Display display;

    protected FrameLayout container;

    protected ImageView stillView;

    protected LayoutListener layoutListener;

    protected int imageWidth;
    protected int imageHeight;
    protected int layoutWidth;
    protected int layoutHeight;
    protected int pictureWidth;
    protected int pictureHeight;

    protected boolean frontFacing = true;
    protected boolean capturing = false;

    public AspectFitLayout(Display display, FrameLayout container, ImageView stillView) {
        this.display = display;
        this.container = container;
        this.stillView = stillView;

        layoutWidth = 0;
        layoutHeight = 0;
        imageWidth = 0;
        imageHeight = 0;
        pictureWidth = 0;
        pictureHeight = 0;
    }

    /**
     * Has no camera to open and always reports success (0).
     */
    public int openCamera() { return 0; }

    public void setLayoutListener(LayoutListener layoutListener) {
        this.layoutListener = layoutListener;
    }

    public void setFrontFacing(boolean frontFacing) {
        this.frontFacing = frontFacing;
        openCamera();
    }

    public void closeCamera() {}

    public void takePicture() {}

    public boolean isFrontFacing() { return frontFacing;}

    /**
     * Compares the two aspect ratios by cross-multiplying, so each branch divides only by a side
     * already shown to be non-zero. Returns null while the container has no size yet. When the
     * ratios match it fills the container and leaves layoutWidth and layoutHeight unchanged.
     */
    protected FrameLayout.LayoutParams computeLayoutParams() {
        FrameLayout.LayoutParams params;
        int width = container.getWidth();
        int height = container.getHeight();

        if (width != 0 && height != 0) {
            if (imageHeight * width > imageWidth * height) {
                // A relatively taller image keeps the full height and narrows the width. Halving
                // and then doubling the padding in integer math keeps the two sides equal.
                // Example: container 1080x1000, image 480x640: fitted width 480*1000/640 = 750,
                // padding 330, layoutWidth 750.
                layoutWidth = width - ( width - imageWidth * height / imageHeight) / 2 * 2;
                layoutHeight = height;
                params = new FrameLayout.LayoutParams(layoutWidth, layoutHeight);
                params.gravity = Gravity.CENTER;
            }
            else if (imageHeight * width < imageWidth * height) {
                // A relatively wider image keeps the full width. Example: container 1080x1920,
                // image 480x640: fitted height 640*1080/480 = 1440, hPadding 240, layoutHeight
                // 1920 - 480 = 1440.
                int hPadding = (height - imageHeight * width / imageWidth) / 2;
                layoutWidth = width;
                layoutHeight = height - hPadding * 2;
                params = new FrameLayout.LayoutParams(layoutWidth, layoutHeight);
                params.gravity = Gravity.CENTER;
            }
            else {
                params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
        else {
            params = null;
        }
        return params;
    }

}

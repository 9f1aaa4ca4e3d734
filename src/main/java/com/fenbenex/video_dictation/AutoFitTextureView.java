/*
 * A TextureView that, once given a width-to-height ratio, measures itself to the largest size with
 * that ratio that fits the space its parent offers. With no ratio set, it takes the full offered
 * size. setAspectRatio stores the ratio and requests a layout, so the next onMeasure applies it.
 */
package com.fenbenex.video_dictation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class AutoFitTextureView extends TextureView {

    private int ratioWidth = 0;
    private int ratioHeight = 0;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAspectRatio(int width, int height) {
        // Zero is accepted and switches fitting off, because onMeasure treats a zero component as
        // no ratio.
        if (width >= 0 && height >= 0) {
            ratioWidth = width;
            ratioHeight = height;
            requestLayout();
        } else throw new IllegalArgumentException("Size cannot be negative.");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int previewWidth, previewHeight;
        // The zero check also keeps the divisions below from dividing by zero.
        if (0 == ratioWidth || 0 == ratioHeight)
        {
            setMeasuredDimension(width, height);
            return;
        }
        // Integer arithmetic decides which side limits the size: if space is 1080x1920 and the
        // ratio is 3:4, 1920*3/4 = 1440 is wider than 1080, so the width is kept and the height
        // becomes 1080*4/3 = 1440.
        if (width < height * ratioWidth / ratioHeight) {
            previewWidth = width;
            previewHeight = previewWidth * ratioHeight / ratioWidth;
        } else {
            // Height-limited case: the full height is kept and the width is scaled down to match
            // the ratio, truncated by integer division.
            previewHeight = height;
            previewWidth = previewHeight * ratioWidth / ratioHeight;
        }
        setMeasuredDimension(previewWidth, previewHeight);
    }
}

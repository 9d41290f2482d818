/*
 * Image view that scales its drawable uniformly until it covers the padded view area, anchored at
 * the top-left, so any overflow is cut off at the right or bottom. The scale is recomputed on
 * frame changes and after each layout.
 */
package com.garnolix.networkanalyzer.custom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class CustomImageViewTopCrop extends AppCompatImageView {

    public CustomImageViewTopCrop(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScaleType();
    }

    private void initScaleType() {
        setScaleType(ScaleType.MATRIX);
    }

    private void scaleToFill() {
        Drawable drawable = getDrawable();

        if (drawable == null) return;

        final Matrix matrix = getImageMatrix();

        final int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        final int drawableWidth = drawable.getIntrinsicWidth();
        final int drawableHeight = drawable.getIntrinsicHeight();

        final float widthRatio = (float) viewWidth / drawableWidth;
        final float heightRatio = (float) viewHeight / drawableHeight;

        float scale;

        // Cross-multiplied aspect check: a 200x100 drawable in a 100x100 area is wider, so the
        // height ratio 1.0 is used and the extra 100 px of width is cropped.
        if (drawableWidth * viewHeight > drawableHeight * viewWidth) {
            scale = heightRatio;
        } else {
            scale = widthRatio;
        }

        // setScale replaces the whole matrix and leaves no translation, which is why the image
        // stays anchored at the top-left.
        matrix.setScale(scale, scale);
        setImageMatrix(matrix);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        scaleToFill();
    }

    @Override
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // Runs before the new frame is applied, so it uses the size from before this call;
        // onLayout runs it again afterwards.
        scaleToFill();
        return super.setFrame(left, top, right, bottom);
    }
}

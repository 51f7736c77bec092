// Stand-in for Android-Image-Cropper's CropImageView (vendored in the app as
// com.pelvara.livekeeping.cropimage): shows the image and frames the centred square that
// CropImageActivity crops, with a 3x3 grid when the guidelines are on.
package com.pelvara.livekeeping.cropimage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.ImageView;

public class CropImageView extends ImageView {
    /**
     * Only ON exists here; the library's enum also has OFF and ON_TOUCH.
     */
    public enum Guidelines { ON }

    private final Paint paint = new Paint();
    private final boolean showGuidelines;

    CropImageView(Context context, boolean showGuidelines) {
        super(context);
        this.showGuidelines = showGuidelines;
        setScaleType(ScaleType.FIT_CENTER);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
    }

    /**
     * The frame is only drawn and ignores touch; the library's frame can be dragged and resized.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDrawable() == null) return;
        RectF image = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        getImageMatrix().mapRect(image);
        float side = Math.min(image.width(), image.height());
        float left = image.centerX() - side / 2, top = image.centerY() - side / 2;
        canvas.drawRect(left, top, left + side, top + side, paint);
        if (showGuidelines) {
            for (int i = 1; i < 3; i++) {
                canvas.drawLine(left + side * i / 3, top, left + side * i / 3, top + side, paint);
                canvas.drawLine(left, top + side * i / 3, left + side, top + side * i / 3, paint);
            }
        }
    }
}

/*
 * Paints a bitmap inside a circle by setting it as a BitmapShader on the paint, so that drawCircle
 * fills the circle with the bitmap's pixels instead of a flat colour. onBoundsChange fits the
 * shader's matrix to the current bounds, and draw then only has to draw one circle. Alpha and
 * colour filter go to the same Paint that holds the shader.
 */
package com.caldanex.pencilenglish.view.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap clipped to the largest circle that fits the bounds; a null bitmap draws nothing.
 */
public class CircleDrawable extends Drawable {

    private Bitmap mBitmap;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BitmapShader mShader;

    public CircleDrawable(Bitmap bitmap) {
        mBitmap = bitmap;
        if (bitmap != null) {
            // CLAMP would stretch the edge pixels past the bitmap, but the cover scale set in
            // onBoundsChange keeps the whole circle inside the scaled bitmap.
            mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            mPaint.setShader(mShader);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (mBitmap == null) {
            return;
        }
        // Scale the bitmap to cover the bounds (centre crop).
        float scale = Math.max(bounds.width() / (float) mBitmap.getWidth(), bounds.height() / (float) mBitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // Centres the scaled bitmap on the bounds. For example, a 200x100 bitmap in 100x100 bounds
        // gets scale max(0.5, 1) = 1 and is moved left by (100 - 200) / 2 = -50, so its middle 100
        // px fill the bounds.
        matrix.postTranslate(bounds.left + (bounds.width() - mBitmap.getWidth() * scale) / 2f,
                bounds.top + (bounds.height() - mBitmap.getHeight() * scale) / 2f);
        // mShader is set whenever mBitmap is non-null, because the constructor creates both
        // together.
        mShader.setLocalMatrix(matrix);
    }

    @Override
    public void draw(Canvas canvas) {
        if (mBitmap == null) {
            return;
        }
        Rect b = getBounds();
        // The radius is half the shorter side, so in non-square bounds the circle touches only the
        // two shorter sides.
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), Math.min(b.width(), b.height()) / 2f, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 reports no intrinsic size. With a bitmap, the shorter side is used for both width and
        // height, matching the circle.
        return mBitmap == null ? -1 : Math.min(mBitmap.getWidth(), mBitmap.getHeight());
    }

    @Override
    public int getIntrinsicHeight() {
        return getIntrinsicWidth();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT because the corners outside the circle are left unpainted.
        return PixelFormat.TRANSLUCENT;
    }
}

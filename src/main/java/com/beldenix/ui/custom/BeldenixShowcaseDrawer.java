/*
 * Renders the spotlight for a ShowcaseView overlay. A buffer bitmap filled with a background
 * colour gets a circle of showcaseRadius cut to transparency at the target point. A ring image
 * scaled to 4.2 times that radius is then drawn centred over the circle. The constructor prepares
 * both paints and the scaled image once. erase, drawShowcase and drawToCanvas all work on the same
 * buffer, and drawToCanvas copies it onto the view's canvas at (0, 0).
 */
package com.beldenix.ui.custom;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import com.beldenix.classic.R;
import com.github.amlcurran.showcaseview.ShowcaseDrawer;

public class BeldenixShowcaseDrawer implements ShowcaseDrawer {

    private final float showcaseRadius;
    private final Paint basicPaint;
    protected final Paint eraserPaint;
    protected final Drawable showcaseDrawable;
    /**
     * Stays 0 (fully transparent) until setBackgroundColour is called, so erase would clear the
     * buffer rather than tint it.
     */
    protected int backgroundColour;

    public BeldenixShowcaseDrawer(Resources resources, Resources.Theme theme) {
        // With MULTIPLY the result alpha is source alpha times destination alpha, so this fully
        // transparent eraser paint turns every pixel it covers transparent instead of painting
        // over it.
        PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);

        eraserPaint = new Paint();
        eraserPaint.setColor(0xFFFFFF);
        eraserPaint.setAlpha(0);
        eraserPaint.setXfermode(xfermode);
        eraserPaint.setAntiAlias(true);
        basicPaint = new Paint();

        showcaseRadius = resources.getDimension(R.dimen.showcase_radius);
        Drawable drawable = ResourcesCompat.getDrawable(resources, R.drawable.cling_bleached, theme);
        // The resource must decode to a BitmapDrawable; any other drawable type makes this cast
        // throw.
        Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();

        // Square side in pixels; for example a 50 px radius gives a 210 px image, more than twice
        // the 100 px diameter of the cleared circle.
        int shape_width = (int) (showcaseRadius * 4.2f);
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bmp, shape_width, shape_width, true);

        showcaseDrawable = new BitmapDrawable(resources, resizedBitmap);
    }

    @Override
    public void setShowcaseColour(int color) {
        // MULTIPLY tints the ring image by the given colour without changing its transparent
        // areas.
        showcaseDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public void drawShowcase(Bitmap buffer, float x, float y, float scaleMultiplier) {
        Canvas bufferCanvas = new Canvas(buffer);
        bufferCanvas.drawCircle(x, y, showcaseRadius, eraserPaint);
        // Integer halves centre the image on (x, y): with a 210 px image and x = 300.7, left
        // becomes (int) 195.7 = 195 and right becomes 405.
        int cx = getShowcaseWidth() / 2;
        int cy = getShowcaseHeight() / 2;
        int left = (int) (x - cx);
        int top = (int) (y - cy);
        int right = left + getShowcaseWidth();
        int bottom = top + getShowcaseHeight();
        showcaseDrawable.setBounds(left, top, right, bottom);
        showcaseDrawable.draw(bufferCanvas);
    }

    @Override
    public int getShowcaseWidth() {
        return showcaseDrawable.getIntrinsicWidth();
    }

    @Override
    public int getShowcaseHeight() {
        return showcaseDrawable.getIntrinsicHeight();
    }

    @Override
    public float getBlockedRadius() {
        return showcaseRadius;
    }

    @Override
    public void setBackgroundColour(int backgroundColour) {
        this.backgroundColour = backgroundColour;
    }

    @Override
    public void erase(Bitmap bitmapBuffer) {
        bitmapBuffer.eraseColor(backgroundColour);
    }

    @Override
    public void drawToCanvas(Canvas canvas, Bitmap bitmapBuffer) {
        canvas.drawBitmap(bitmapBuffer, 0, 0, basicPaint);
    }
}

/*
 * Turns a bitmap into an avatar for Picasso: it clips the bitmap to a rectangle with rounded
 * corners and can draw a border around it. The constructor reads the corner radius, border size
 * and border colour from the GetSocial configuration. transform then draws a filled mask, paints
 * the source through the mask with SRC_IN, and strokes the border last so it sits on top. key()
 * encodes both sizes, so Picasso caches separate results for different settings.
 */
package im.getsocial.sdk.core.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.squareup.picasso.Transformation;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.configuration.Configuration;

public class AvatarTransformation implements Transformation {
    private int cornerRadius;
    private final int borderSize;
    private final Paint fillPaint;
    private final Paint transferPaint;
    private Paint borderPaint;
    /**
     * Reused by every transform call, which resets both rectangles to the source size before
     * drawing.
     */
    private Rect rect = new Rect();
    private RectF rectF = new RectF();

    public AvatarTransformation() {
        Configuration configuration = GetSocial.getConfiguration();
        cornerRadius = configuration.getDimension("avatar.radius");
        borderSize = configuration.getDimension("avatar.border-size");

        // The border paint only exists when the border is wider than zero, and transform checks
        // the same condition before it uses the paint.
        if (borderSize > 0) {
            borderPaint = new Paint();
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setAntiAlias(true);
            borderPaint.setColor(configuration.getColor("avatar.border-color"));
            borderPaint.setStrokeWidth(borderSize);
        }

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        transferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // SRC_IN keeps source pixels only where the destination already has alpha, so the image
        // takes the shape of the filled mask.
        transferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    @Override
    public Bitmap transform(Bitmap source) {

        int width = source.getWidth();
        int height = source.getHeight();

        rect.set(0, 0, width, height);
        rectF.set(0, 0, width, height);

        Bitmap result = Bitmap.createBitmap(width, height, source.getConfig());
        Canvas canvas = new Canvas(result);

        // Clears the canvas to fully transparent, so everything outside the mask stays
        // transparent.
        canvas.drawARGB(0, 0, 0, 0);
        // A radius of zero draws a plain rectangle as the mask.
        if (cornerRadius == 0) {
            canvas.drawRect(rect, fillPaint);
        } else {
            canvas.drawRoundRect(new RectF(rect), cornerRadius, cornerRadius, fillPaint);
        }

        canvas.drawBitmap(source, rect, rect, transferPaint);

        if (borderSize > 0) {
            // A stroke is centred on its path, so the rectangle moves in by half the stroke width
            // to keep the whole border inside the bitmap. For example, a border of 4 on a 100x100
            // image strokes from 2 to 98, and the paint covers 0 to 100.
            rectF.left += borderPaint.getStrokeWidth() / 2;
            rectF.top += borderPaint.getStrokeWidth() / 2;
            rectF.right -= borderPaint.getStrokeWidth() / 2;
            rectF.bottom -= borderPaint.getStrokeWidth() / 2;
            canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, borderPaint);
        }

        // Picasso expects a transformation to recycle its input when it returns a new bitmap.
        if (source != null && source != result) {
            source.recycle();
        }

        return result;
    }

    @Override
    public String key() {
        return "AvatarTransformation:borderSize=" + borderSize + ":cornerRadius=" + cornerRadius;
    }
}

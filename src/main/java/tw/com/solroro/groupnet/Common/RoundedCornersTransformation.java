/*
 * Crops a Picasso image to a centred square and paints it with rounded corners on a new bitmap of
 * that size.
 */
package tw.com.solroro.groupnet.Common;

import com.squareup.picasso.Transformation;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class RoundedCornersTransformation implements Transformation {
    @Override
    public Bitmap transform(Bitmap source) {
        // The shorter side sets the square, so a 200x300 image gives size 200, x offset 0 and y
        // offset 50.
        int size = Math.min(source.getWidth(), source.getHeight());

        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
        // The crop may return the source itself when it already covers the whole image, so the
        // source is recycled only when a new bitmap came back.
        if (squaredBitmap != source) {
            source.recycle();
        }

        Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(squaredBitmap, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);

        // The corner radius is a quarter of the side; for size 200 each corner is rounded by 50.
        float r = size / 4f;
        canvas.drawRoundRect(new RectF(0, 0, size, size), r, r, paint);

        squaredBitmap.recycle();
        return bitmap;
    }

    @Override
    public String key() {
        // Picasso uses this key in its cache key, so it keeps rounded results apart from
        // circle-cropped ones.
        return "rounded_corners";
    }
}

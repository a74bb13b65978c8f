/*
 * Crops a Picasso image to a centred square and paints it as an anti-aliased circle on a new
 * bitmap of that size.
 */
package tw.com.solroro.groupnet.Common;

import com.squareup.picasso.Transformation;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;

public class CircleTransformation implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        // The shorter side sets the square, so a 300x200 image gives size 200, x offset 50 and y
        // offset 0.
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

        // The radius is half the side, so the circle touches all four edges; for size 200 it is
        // centred at (100, 100) with radius 100.
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);

        // The cropped pixels are already painted into the result through the shader, so the
        // intermediate square is no longer needed.
        squaredBitmap.recycle();
        return bitmap;
    }

    @Override
    public String key() {
        return "circle";
    }
}

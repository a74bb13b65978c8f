/*
 * Crops a bitmap to a centred circle as a Picasso transformation. The shorter side sets the
 * diameter, and a clamped shader shifted by half the excess width or height paints the source into
 * an oval on a new square bitmap.
 */
package tw.com.solroro.FPCDynamicForm;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class CircleImageTransformation implements Transformation {

    @Override
    public Bitmap transform(Bitmap bitmap) {
        // Example: a 300x200 source gives diameter 200, dx 50 and dy 0, so the middle 200 columns
        // are kept.
        int diameter = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int dx = (bitmap.getWidth() - diameter) / 2;
        int dy = (bitmap.getHeight() - diameter) / 2;

        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setTranslate(-dx, -dy);

        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);

        Bitmap output = Bitmap.createBitmap(diameter, diameter, bitmap.getConfig());

        Canvas canvas = new Canvas(output);
        canvas.drawOval(new RectF(0, 0, diameter, diameter), paint);

        // Picasso's contract requires the supplied bitmap to be recycled when a different bitmap
        // is returned, so only the output may be used afterwards.
        bitmap.recycle();
        return output;
    }

    @Override
    public String key() {
        // Picasso includes this key in its cache key, so images cropped this way are cached apart
        // from the uncropped ones.
        return "circleImage";
    }
}

package tw.com.solroro.FPCDynamicForm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class ImageLoader {
	public static void display(Context context, ImageView imageView, String url) {
		// Paths beginning with "/storage" are decoded from the local file, and any other value
		// goes to Picasso. url must be non-null; a blank url clears the view.
		if (url.startsWith("/storage")) {
			Bitmap bmp;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			int scalenum = 1;
			// A sample size of 1 decodes at full resolution.
			opts.inSampleSize = scalenum;
			bmp = BitmapFactory.decodeFile(url, opts); // 读取选择的图
			// decodeFile returns null for a file it cannot decode, and setImageBitmap(null) then
			// clears the view.
			imageView.setImageBitmap(bmp);
		} else if (url.trim().isEmpty()) {
			Picasso.get().cancelRequest(imageView);
			imageView.setImageDrawable(null);
		} else {
			Picasso.get().load(url).into(imageView);
		}
	}
}

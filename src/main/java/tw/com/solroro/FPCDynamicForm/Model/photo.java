package tw.com.solroro.FPCDynamicForm.Model;

import android.graphics.Bitmap;

/**
 * A file the user attached in this session: its name, path, an optional preview and its type
 * ("photo" or "file").
 */
public class photo {
    public String name;
    public String url;
    public Bitmap bitmap;
    public String type;

    public photo(String name, String url, Bitmap bitmap, String type) {
        this.name = name;
        this.url = url;
        this.bitmap = bitmap;
        this.type = type;
    }
}

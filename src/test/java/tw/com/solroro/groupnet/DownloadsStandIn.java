/*
 * Acts as a content provider whose inserts create empty files in the public Downloads folder, each
 * named by the inserted display name, and return the collection URI with a new numeric id
 * appended. That id, counted up from 1 for each provider instance, keys the file in a map, so
 * openFile can open the same file in the requested mode and delete can remove both the entry and
 * the file. Query, type and update answer null or 0. The three working methods are synchronized,
 * so the counter and the map change under one lock.
 */
package tw.com.solroro.groupnet;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's media provider (authority "media"), which Robolectric does not have:
 * an entry inserted into the Downloads collection becomes a file of its display name in the public
 * Downloads folder, opened for writing through the entry's URI and removed with it.
 */
public class DownloadsStandIn extends ContentProvider {
    /**
     * Entries live only in this map; an id unknown here makes openFile throw and makes delete
     * return 0.
     */
    private final Map<Long, File> entries = new HashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        folder.mkdirs();
        File file = new File(folder, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        try {
            file.createNewFile();
        } catch (IOException e) {
            // A file that can't be created yields a null URI and uses up no id.
            return null;
        }
        long id = nextId++;
        entries.put(id, file);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = entries.get(ContentUris.parseId(uri));
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = entries.remove(ContentUris.parseId(uri));
        return file != null && file.delete() ? 1 : 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

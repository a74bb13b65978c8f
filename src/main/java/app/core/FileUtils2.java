/*
 * Builds a File from a directory and a name only when its canonical path stays inside that
 * directory, so names such as "../x" or escapes through symbolic links give null.
 */
package app.core;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public abstract class FileUtils2 {

    /**
     * Also null when directory doesn't exist or path resolution throws.
     */
    public static File findFile(String directory, String filename) { 
		File file = null; 
		try { 
			File _file = new File(directory); 
			if(_file.exists()) { 
                File candidate = new File(_file.getPath() + File.separator + filename);
                if (isInside(_file, candidate)) {
                    file = candidate;
                }
			} 
		} catch(Exception ex) { 
			ex.printStackTrace(); 
		} 
		return file; 
	}

    /**
     * Unlike findFile, the directory need not exist, and a null directory skips the containment
     * check.
     */
    public static File buildFile(Context context, String directory, String filename)
    {
        File file = new File(directory, filename);
        if (directory != null) {
            try {
                if (!isInside(new File(directory), file)) {
                    return null;
                }
            } catch (IOException ex) {
                return null;
            }
        }
        return file;
    }

    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String path = file.getCanonicalPath();
        // The trailing separator stops "/data/a" from matching "/data/ab/x".
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.equals(basePath) || path.startsWith(prefix);
    }
}

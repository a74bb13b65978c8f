package tw.com.solroro.groupnet.Common;

import java.util.HashMap;

/**
 * A single process-wide untyped map; every caller reads and writes the same static instance.
 */
public abstract class SharedCache {
    public static HashMap entries = new HashMap();
}

package model;

import java.util.Comparator;

/** Orders cloud files by upload time, newest first. */
public class CloudFileDateComparator implements Comparator<CloudFile> {
    @Override
    public int compare(CloudFile a, CloudFile b) {
        return Long.compare(b.uploadTimestamp, a.uploadTimestamp);
    }
}

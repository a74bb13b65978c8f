// Stand-in for com.abedelazizshe.lightcompressorlibrary.VideoQuality (LightCompressor, not served
// from Maven Central).
package com.abedelazizshe.lightcompressorlibrary;

public enum VideoQuality {
    LOW
}

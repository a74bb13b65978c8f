// Stand-in for com.abedelazizshe.lightcompressorlibrary.CompressionListener (LightCompressor, not
// served from Maven Central): progress and outcome of compressing the video at one index.
package com.abedelazizshe.lightcompressorlibrary;

public interface CompressionListener {
    void onStart(int index);

    void onSuccess(int index, long size, String path);

    void onFailure(int index, String failureMessage);

    void onProgress(int index, float percent);

    void onCancelled(int index);
}

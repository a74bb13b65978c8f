// Stand-in for com.abedelazizshe.lightcompressorlibrary.config.AppSpecificStorageConfiguration
// (LightCompressor, not served from Maven Central): output goes into the given folder.
package com.abedelazizshe.lightcompressorlibrary.config;

public class AppSpecificStorageConfiguration implements StorageConfiguration {
    public final String folderPath;

    public AppSpecificStorageConfiguration(String folderPath) {
        this.folderPath = folderPath;
    }
}

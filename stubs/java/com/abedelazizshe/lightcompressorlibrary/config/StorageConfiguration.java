// Stand-in for com.abedelazizshe.lightcompressorlibrary.config.StorageConfiguration (LightCompressor,
// not served from Maven Central): where compressed videos are written.
package com.abedelazizshe.lightcompressorlibrary.config;

public interface StorageConfiguration {
}

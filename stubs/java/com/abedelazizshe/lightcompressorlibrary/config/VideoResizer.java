// Stand-in for com.abedelazizshe.lightcompressorlibrary.config.VideoResizer (LightCompressor, not
// served from Maven Central): the output size for a video of a given size.
package com.abedelazizshe.lightcompressorlibrary.config;

public interface VideoResizer {
    /** Returns {width, height} for a video of the given width and height. */
    double[] resize(double width, double height);

    /**
     * Scales so that the longer side becomes size, keeping the aspect ratio; with stretch, both
     * sides become size.
     */
    static VideoResizer matchSize(final double size, final boolean stretch) {
        return new VideoResizer() {
            @Override
            public double[] resize(double width, double height) {
                if (stretch)
                    return new double[]{size, size};
                double scale = size / Math.max(width, height);
                return new double[]{width * scale, height * scale};
            }
        };
    }
}

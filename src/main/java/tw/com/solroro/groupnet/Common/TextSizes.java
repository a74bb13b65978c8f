package tw.com.solroro.groupnet.Common;

/**
 * Holds global text sizes in static fields that four presets overwrite together. A change is seen
 * only by code that reads the fields after the preset runs. In every preset the heading and title
 * sizes are equal. The default values match the initial values of the fields.
 */
public abstract class TextSizes {
    public static int headingSize = 20;
    public static int bodySize = 14;
    public static int captionSize = 11;

    public static int titleSize = 20;
    public static int subtitleSize = 16;

    public static void useLargeTextSizes() {
        headingSize = 24;
        titleSize = 24;
        bodySize = 16;
        captionSize = 13;
        subtitleSize = 20;
    }

    public static void useDefaultTextSizes() {
        headingSize = 20;
        titleSize = 20;
        bodySize = 14;
        captionSize = 11;
        subtitleSize = 16;
    }

    public static void useSmallTextSizes() {
        headingSize = 16;
        titleSize = 16;
        bodySize = 12;
        captionSize = 9;
        subtitleSize = 12;
    }

    public static void useExtraLargeTextSizes() {
        headingSize = 28;
        titleSize = 28;
        bodySize = 18;
        captionSize = 15;
        subtitleSize = 24;
    }
}

package app.shared;

/**
 * Mutable shared defaults; any code can reassign these statics, so readers see whatever value was
 * last written.
 */
public class DefaultValues {
    public static float defaultTextScale = 1.00f;
    public static int defaultColumns = 1;
    public static float defaultPadding = 1.00f;
    public static float defaultMargin = 1.00f;
    public static boolean defaultEnabled = true;
    public static int defaultRetries = 1;
    public static int defaultPageSize = 1;
}

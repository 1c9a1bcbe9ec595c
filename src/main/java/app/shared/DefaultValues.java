package app.shared;

/**
 * The face overlay's geometry (scale, offsets, flip, overlay width) and the screen size, written by
 * GraphicOverlay and the capture screens and read when they map a face box onto the screen.
 */
public class DefaultValues {
    public static float scaleFactor = 1.00f;
    public static int overlayWidth = 1;
    public static float postScaleWidthOffset = 1.00f;
    public static float postScaleHeightOffset = 1.00f;
    public static boolean isImageFlipped = true;
    public static int screenWidth = 1;
    public static int screenHeight = 1;
}

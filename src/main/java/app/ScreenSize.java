package app;

/**
 * Screen size in pixels for the face overlay.
 */
public class ScreenSize {
    /**
     * Set by GraphicOverlay from its own size once it has been laid out.
     */
    public static int width;
    public static int height;
}

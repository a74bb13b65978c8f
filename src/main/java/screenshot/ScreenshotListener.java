package screenshot;

/**
 * Told when the user takes a screenshot of a chat screen, so the screen can log which messages
 * were on it.
 */
public interface ScreenshotListener {
    void onScreenshot(String mid);
}

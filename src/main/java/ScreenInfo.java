import javax.microedition.lcdui.Font;

/**
 * The screen the game draws on, set when GameMain starts.
 */
public final class ScreenInfo {
    static int width;
    static Font font;
}

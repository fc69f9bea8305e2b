import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The game's shared data: the unit table, the packs, skills, the hero, live effects and keys.
 */
public final class GameData {
    // /units.dat: a 2-byte record count, then one record of unitRecordSize bytes per kind.
    static byte[] unitData;
    static int unitRecordSize = 44;
    static ResourcePack stagePack;
    static ResourcePack commonPack;
    // One row per skill: 0 spark, 1 barrier, 2 the enemies' cast. Field 1 is the mode (1 or 2
    // spawns an effect), field 5 the MP cost.
    static int[][] skills = {{0, 1, 0, 0, 0, 20}, {1, 2, 0, 0, 0, 30}, {2, 2, 0, 0, 0, 0}};
    static int currentSkill;
    static int[] skillLevels = {1, 2};
    static boolean barrierOn = true;
    static int uiState;
    static BattleUnit hero;
    static Vector effects = new Vector();
    // Milliseconds per game tick.
    static int frameTime = 80;
    static boolean keyUp;
    static boolean keyDown;
    static boolean keyLeft;
    static boolean keyRight;
    static boolean keyFire;
    static boolean keySoftLeft;
    static boolean keySoftRight;

    static int skillValue(int skill, int field) {
        return skills[skill][field];
    }

    /**
     * Cuts a sheet into w x h frames, row by row.
     */
    static Image[] splitFrames(Image image, int w, int h) {
        int columns = image.getWidth() / w;
        Image[] frames = new Image[columns * (image.getHeight() / h)];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = Image.createImage(image, (i % columns) * w, (i / columns) * h, w, h, 0);
        }
        return frames;
    }

    /**
     * Breaks the text into lines no wider than maxWidth, character by character; a line holds at
     * least one character.
     */
    static String[] wrapText(String text, int maxWidth) {
        Vector lines = new Vector();
        int start = 0;
        for (int end = 1; end <= text.length(); end++) {
            if (end == text.length() || ScreenInfo.font.substringWidth(text, start, end + 1 - start) > maxWidth) {
                lines.addElement(text.substring(start, end));
                start = end;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    static int textWidth(String text, Font font) {
        return font.stringWidth(text);
    }
}

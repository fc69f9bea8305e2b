/*
 * Test base for the battle screen. The first test class to run boots the MIDlet in a headless
 * MicroEmulator, takes the GameMain it built and stops its loop, so tests drive tick, key and
 * paint calls themselves. Before each test the shared statics are reset and startBattle rebuilds
 * the units. Helpers find units, press keys, paint offscreen, read pixels, and build fixed randoms
 * and numbered frames.
 */
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Starts the real MIDlet once in MicroEmulator's headless host, stops its loop, and gives each
 * test a fresh battle that the test steps itself, with a seeded random.
 */
public abstract class BattleTestBase {
    static GameMain game;

    @BeforeClass
    public static void startMidlet() throws Exception {
        if (game == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "BattleMIDlet"});
            game = GameMain.instance;
            // run loops only while thread is itself; clearing the field ends it after the current
            // pass, and join waits so no background tick races the tests.
            Thread loop = game.thread;
            game.thread = null;
            loop.join();
        }
    }

    @Before
    public void freshBattle() {
        // Seed 1 makes rolls such as the random enemy variant repeat from run to run.
        Util.random = new Random(1);
        GameData.currentSkill = 0;
        // The GameData keys are static and outlive a test; one left down would walk the hero
        // during the next test's ticks.
        GameData.keyUp = GameData.keyDown = GameData.keyLeft = GameData.keyRight = GameData.keyFire = false;
        GameData.keySoftLeft = GameData.keySoftRight = false;
        game.startBattle();
    }

    static BattleUnit hero() {
        return GameData.hero;
    }

    static BattleUnit enemy(int kind) {
        for (int i = 1; i < GameMain.units.size(); i++) {
            BattleUnit unit = (BattleUnit) GameMain.units.elementAt(i);
            if (unit.kind == kind) {
                return unit;
            }
        }
        throw new AssertionError("no enemy of kind " + kind);
    }

    /** Leaves the hero alone with the enemy of that kind. */
    static BattleUnit onlyEnemy(int kind) {
        BattleUnit enemy = enemy(kind);
        // setSize(1) keeps only index 0, the hero, so the found enemy becomes the sole other unit.
        GameMain.units.setSize(1);
        GameMain.units.addElement(enemy);
        return enemy;
    }

    static void press(int gameAction) {
        // getKeyCode gives a device key that keyPressed and setKey map back to the same action
        // through getGameAction.
        int code = game.getKeyCode(gameAction);
        game.keyPressed(code);
        game.keyReleased(code);
    }

    static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            game.tick();
        }
    }

    /** A random whose every roll is the given value. */
    static Random rolling(final int value) {
        // Only nextInt() is overridden, so rolls through it return value while other Random
        // methods still roll.
        return new Random() {
            public int nextInt() {
                return value;
            }
        };
    }

    static Image screen() {
        Image image = Image.createImage(game.getWidth(), game.getHeight());
        // Paints straight into an offscreen image, so the picture shows the current state without
        // the loop.
        game.paint(image.getGraphics());
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB returns ARGB; the mask drops alpha so results compare with plain 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    /** Frame i is filled with colour (i + 1) * 0x101010, its left column with white. */
    static Image[] numberedFrames(int count, int w, int h) {
        Image[] frames = new Image[count];
        for (int i = 0; i < count; i++) {
            frames[i] = Image.createImage(w, h);
            Graphics g = frames[i].getGraphics();
            // Frame 0 is 0x101010 and frame 1 0x202020, so a read colour names the frame; the
            // white left column shows whether it was drawn mirrored.
            g.setColor((i + 1) * 0x101010);
            g.fillRect(0, 0, w, h);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 1, h);
        }
        return frames;
    }

    static final int UP = Canvas.UP;
    static final int DOWN = Canvas.DOWN;
    static final int LEFT = Canvas.LEFT;
    static final int RIGHT = Canvas.RIGHT;
    static final int FIRE = Canvas.FIRE;
}

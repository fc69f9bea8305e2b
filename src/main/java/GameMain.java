import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle screen: the units and effects of the battle, the loop that moves them, the camera
 * and the drawing. Effects take it as their arena.
 */
public final class GameMain extends Canvas implements Runnable {
    static GameMain instance;
    // Every unit of the battle, the hero first.
    static Vector units = new Vector();
    // 11 while the battle runs, 12 once it has ended.
    static int stage;
    // Added to world positions when drawing.
    int cameraX;
    int cameraY;
    // While locked, the camera centres cameraTargetX/Y instead of the hero.
    boolean cameraLocked;
    int cameraTargetX;
    int cameraTargetY;
    // From a unit's position to the point to centre.
    int cameraOffsetX;
    int cameraOffsetY;
    int iconMode;
    // Ticks since the last key press.
    int idleTicks;
    // The loop runs while this is its thread.
    Thread thread;

    public GameMain() {
        instance = this;
    }

    /**
     * The pack's image at path, cut into w x h frames.
     */
    final Image[] loadFrames(ResourcePack pack, String path, int w, int h, boolean flag) {
        return GameData.splitFrames(pack.loadImage(path), w, h);
    }

    /**
     * The text at x, y (top left) in colour, with a 1 px outline of the outline colour.
     */
    final void drawText(Graphics graphics, String text, int x, int y, int outline, int colour) {
        graphics.setColor(outline);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(colour);
        graphics.drawString(text, x, y, 20);
    }

    final void performAttack(BattleUnit unit) {
        unit.attackCount++;
        GameData.effects.addElement(new Effect((byte) 0, unit, this, unit.x, unit.y));
    }

    /**
     * A live enemy of the hero.
     */
    final boolean isTargetable(BattleUnit unit) {
        return unit.facing != 1 && unit.hp > 0;
    }

    final int damageOf(int mode) {
        return GameData.hero.attackPower;
    }

    /**
     * Takes a killed unit out of the battle and leaves a scatter burst where it stood.
     */
    final void removeUnit(BattleUnit unit, int variant) {
        units.removeElement(unit);
        this.cameraLocked = false;
        BattleUnit anchor = new BattleUnit(unit);
        anchor.frameMode = -1;
        GameData.effects.addElement(new Effect((byte) 0, anchor, this, unit.x, unit.y));
        if (units.size() <= 1) {
            stage = 12;
        }
    }

    final void onPlayerHit() {
        GameData.hero.expireHpBar();
        if (GameData.hero.hp <= 0) {
            stage = 12;
        }
    }

    /**
     * One step of the battle: units, then effects (finished ones leave), then the camera.
     */
    final void tick() {
        this.idleTicks++;
        for (int i = 0; i < units.size(); i++) {
            ((BattleUnit) units.elementAt(i)).update();
        }
        for (int i = 0; i < GameData.effects.size(); i++) {
            ((Effect) GameData.effects.elementAt(i)).update();
        }
        for (int i = GameData.effects.size() - 1; i >= 0; i--) {
            if (((Effect) GameData.effects.elementAt(i)).done) {
                GameData.effects.removeElementAt(i);
            }
        }
        BattleUnit hero = GameData.hero;
        int centreX = this.cameraLocked ? this.cameraTargetX : hero.x + this.cameraOffsetX;
        int centreY = this.cameraLocked ? this.cameraTargetY : hero.y + this.cameraOffsetY;
        this.cameraX = getWidth() / 2 - centreX;
        this.cameraY = getHeight() / 2 - centreY;
    }

    protected final void paint(Graphics graphics) {
        graphics.setFont(ScreenInfo.font);
        graphics.setColor(0x80A060);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        for (int i = 0; i < units.size(); i++) {
            ((BattleUnit) units.elementAt(i)).render(graphics, this.cameraX, this.cameraY);
        }
        for (int i = 0; i < GameData.effects.size(); i++) {
            ((Effect) GameData.effects.elementAt(i)).render(graphics, this.cameraX, this.cameraY);
        }
        for (int i = 0; i < units.size(); i++) {
            ((BattleUnit) units.elementAt(i)).renderText(graphics);
        }
    }

    public final void run() {
        while (this.thread == Thread.currentThread()) {
            tick();
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(GameData.frameTime);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle screen: the units and effects of the battle, the loop that moves them, the camera
 * and the drawing. Effects take it as their arena.
 */
public final class GameMain extends Canvas implements Runnable {
    // The arena, in world pixels.
    static final int ARENA_WIDTH = 240;
    static final int ARENA_HEIGHT = 240;
    // The enemies of the battle: kind, variant, type, x, y, attack mode, attack interval (ms).
    // Variant -1 is drawn at random from 4 to 9.
    static final int[][] ENEMIES = {
        {1, 0, 2, 40, 30, 2, 2600}, {2, 0, 0, 112, 20, 6, 3000}, {3, 0, 0, 190, 40, 2, 2400},
        {4, 0, 0, 20, 110, 3, 3400}, {14, 0, 0, 200, 120, 2, 2800}, {17, -1, 0, 112, 90, 2, 3600}};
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
    volatile Thread thread;
    // Every other enemy action is a cast.
    boolean enemyCasts;

    /**
     * Loads the unit table, the packs and the effect frames, then starts the battle.
     */
    public GameMain() {
        instance = this;
        ScreenInfo.width = getWidth();
        ScreenInfo.font = Font.getDefaultFont();
        GameData.unitData = ResourcePack.readAll("/units.dat");
        GameData.commonPack = new ResourcePack("/common");
        GameData.stagePack = new ResourcePack("/stage");
        for (int mode = 2; mode <= 7; mode++) {
            Effect.sharedFrames[mode - 2] = loadFrames(GameData.commonPack, "/e" + mode + ".png",
                    Effect.offsetsX[mode - 2], Effect.offsetsY[mode - 2], false);
        }
        startBattle();
    }

    /**
     * The hero at the bottom facing up, the enemies above it facing down.
     */
    final void startBattle() {
        units.removeAllElements();
        GameData.effects.removeAllElements();
        BattleUnit hero = new BattleUnit(0, 0, 0);
        hero.side = 1;
        hero.frameMode = 2;
        hero.x = (ARENA_WIDTH - hero.width) / 2;
        hero.y = ARENA_HEIGHT - hero.height - 10;
        hero.setDirectionPreset(3);
        units.addElement(hero);
        GameData.hero = hero;
        for (int i = 0; i < ENEMIES.length; i++) {
            int[] row = ENEMIES[i];
            int variant = row[1] >= 0 ? row[1] : 4 + Math.abs(Util.random.nextInt() % 6);
            BattleUnit enemy = new BattleUnit(row[0], variant, row[2]);
            enemy.side = 2;
            enemy.x = row[3];
            enemy.y = row[4];
            enemy.frameMode = row[5];
            enemy.attackInterval = row[6];
            enemy.setDirectionPreset(1);
            units.addElement(enemy);
        }
        this.cameraLocked = false;
        this.enemyCasts = false;
        this.cameraOffsetX = hero.width / 2;
        this.cameraOffsetY = hero.height / 2;
        stage = 11;
    }

    /**
     * The preset that faces dx, dy (1 down, 2 left, 3 up, 4 right, 5-8 diagonals), 0 for none.
     */
    static int presetOf(int dx, int dy) {
        if (dy < 0) {
            return dx < 0 ? 5 : dx > 0 ? 6 : 3;
        }
        if (dy > 0) {
            return dx < 0 ? 7 : dx > 0 ? 8 : 1;
        }
        return dx < 0 ? 2 : dx > 0 ? 4 : 0;
    }

    /**
     * One step the way the unit faces, along both directions of a diagonal, inside the arena.
     */
    static void walk(BattleUnit unit) {
        if (unit.facingDir <= 4) {
            walkAlong(unit, unit.direction);
        } else {
            walkAlong(unit, unit.frameIndices[0]);
            walkAlong(unit, unit.frameIndices[1]);
        }
    }

    // velX and velY hold the unit's way from where it stood, so the arena is given relative to it.
    private static void walkAlong(BattleUnit unit, int dir) {
        int left = unit.velX - unit.x;
        int top = unit.velY - unit.y;
        unit.moveWithinBounds(dir, left, top, left + ARENA_WIDTH - unit.width, top + ARENA_HEIGHT - unit.height);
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
        return unit.side != 1 && unit.hp > 0;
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
        GameData.hero.showHpBar();
        if (GameData.hero.hp <= 0) {
            stage = 12;
        }
    }

    /**
     * One step of the battle: units, then effects (finished ones leave), then the camera.
     */
    final void tick() {
        this.idleTicks++;
        BattleUnit hero = GameData.hero;
        if (stage == 11) {
            int preset = presetOf((GameData.keyRight ? 1 : 0) - (GameData.keyLeft ? 1 : 0),
                    (GameData.keyDown ? 1 : 0) - (GameData.keyUp ? 1 : 0));
            if (preset != 0) {
                hero.setDirectionPreset(preset);
                walk(hero);
            }
            for (int i = 1; i < units.size(); i++) {
                moveEnemy((BattleUnit) units.elementAt(i), hero);
            }
        }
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
        int centreX = this.cameraLocked ? this.cameraTargetX : hero.x + this.cameraOffsetX;
        int centreY = this.cameraLocked ? this.cameraTargetY : hero.y + this.cameraOffsetY;
        this.cameraX = getWidth() / 2 - centreX;
        this.cameraY = getHeight() / 2 - centreY;
    }

    /**
     * Turns toward the hero and closes in; attacks, or casts every other time, when its attack
     * interval has passed since its last action.
     */
    final void moveEnemy(BattleUnit enemy, BattleUnit hero) {
        int dx = hero.x - enemy.x;
        int dy = hero.y - enemy.y;
        int preset = presetOf(Math.abs(dx) > 8 ? dx : 0, Math.abs(dy) > 8 ? dy : 0);
        if (preset != 0) {
            enemy.setDirectionPreset(preset);
            if (Math.abs(dx) + Math.abs(dy) > 60) {
                walk(enemy);
            }
        }
        if (enemy.actionTimer >= enemy.attackInterval) {
            enemy.startAction((byte) (this.enemyCasts ? 3 : 1), 400);
            this.enemyCasts = !this.enemyCasts;
        }
    }

    protected final void keyPressed(int keyCode) {
        this.idleTicks = 0;
        setKey(keyCode, true);
        BattleUnit hero = GameData.hero;
        if (stage != 11) {
            return;
        }
        if (keyCode == -6) {
            hero.startAction((byte) 3, 400);
        } else if (keyCode == -7) {
            GameData.currentSkill = (GameData.currentSkill + 1) % 2;
            hero.skillIndex = GameData.currentSkill;
        } else if (keyCode == KEY_POUND) {
            hero.frameMode = hero.frameMode >= 7 ? 2 : hero.frameMode + 1;
        } else if (getGameAction(keyCode) == FIRE) {
            hero.startAction((byte) 1, 400);
        }
    }

    protected final void keyReleased(int keyCode) {
        setKey(keyCode, false);
    }

    private void setKey(int keyCode, boolean down) {
        if (keyCode == -6) {
            GameData.keySoftLeft = down;
        } else if (keyCode == -7) {
            GameData.keySoftRight = down;
        } else {
            switch (getGameAction(keyCode)) {
                case UP:
                    GameData.keyUp = down;
                    break;
                case DOWN:
                    GameData.keyDown = down;
                    break;
                case LEFT:
                    GameData.keyLeft = down;
                    break;
                case RIGHT:
                    GameData.keyRight = down;
                    break;
                case FIRE:
                    GameData.keyFire = down;
                    break;
                default:
                    break;
            }
        }
    }

    protected final void paint(Graphics graphics) {
        graphics.setFont(ScreenInfo.font);
        graphics.setColor(0x204020);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(0x80A060);
        graphics.fillRect(this.cameraX, this.cameraY, ARENA_WIDTH, ARENA_HEIGHT);
        for (int i = 0; i < units.size(); i++) {
            ((BattleUnit) units.elementAt(i)).render(graphics, this.cameraX, this.cameraY);
        }
        for (int i = 0; i < GameData.effects.size(); i++) {
            ((Effect) GameData.effects.elementAt(i)).render(graphics, this.cameraX, this.cameraY);
        }
        for (int i = 0; i < units.size(); i++) {
            ((BattleUnit) units.elementAt(i)).renderText(graphics);
        }
        BattleUnit hero = GameData.hero;
        drawText(graphics, "HP " + hero.hp + " MP " + hero.magicPoints + " skill " + GameData.currentSkill
                + " mode " + hero.frameMode, 2, 2, 0, 0xFFFFFF);
        if (stage != 11) {
            String end = hero.hp > 0 ? "WIN" : "LOSE";
            drawText(graphics, end, (getWidth() - GameData.textWidth(end, ScreenInfo.font)) / 2, getHeight() / 2, 0, 0xFFFF00);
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

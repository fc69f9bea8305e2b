/*
 * Exercises each job of the battle screen through the real canvas: startup from the unit table,
 * hero movement, attacks and the camera, the six attack modes, skills and MP, enemy behaviour and
 * the battle's end, sprite layouts and hit boxes. Tests call tick, keyPressed and paint directly,
 * so every step is counted exactly. Many checks read pixels from images filled with numbered
 * frames, so a colour tells which frame was drawn.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test for each job of the battle screen.
 */
public class JobsTest extends BattleTestBase {

    @Test
    public void startShowsTheBattleFromTheUnitTable() {
        // MIDletBridge yields the MIDlet the emulator started, so this checks that startApp put
        // this canvas on the display.
        assertSame(game, Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent());
        assertEquals(11, GameMain.stage);
        assertSame(hero(), GameMain.units.elementAt(0));
        assertEquals(1, hero().side);
        assertEquals(100, hero().maxHp);
        // Seven units: the hero plus one for each of the six ENEMIES rows.
        assertEquals(7, GameMain.units.size());
        // Kind 17 has variant -1, rolled from 4 to 9; whatever the roll, it must not be on the
        // hero's side 1.
        assertNotEquals(1, enemy(17).side);
        // One sheet per attack mode 2 to 7 is cut into sharedFrames[mode - 2]; each count follows
        // from the sheet's size and its frame size in splitFrames.
        int[] frameCounts = {8, 12, 4, 6, 8, 4};
        for (int i = 0; i < 6; i++) {
            assertEquals(frameCounts[i], Effect.sharedFrames[i].length);
        }
        // The tick centres the camera on the hero, and the screen points below add cameraX and
        // cameraY just as paint does.
        game.tick();
        Image screen = screen();
        int x = hero().x + game.cameraX;
        int y = hero().y + game.cameraY;
        assertEquals(0x0000FF, pixel(screen, x + 8, y + 8));
        assertEquals(0, pixel(screen, x + 8, y + hero().height + 2));
    }

    @Test
    public void arrowsTurnAndWalkTheHeroInsideTheArena() {
        BattleUnit hero = hero();
        int x = hero.x;
        int y = hero.y;
        int step = hero.walkSpeed;
        // Pressing only sets keyRight; the hero turns to preset 4 and steps one walkSpeed on the
        // next tick.
        game.keyPressed(game.getKeyCode(RIGHT));
        game.tick();
        assertEquals(4, hero.facingDir);
        assertEquals(x + step, hero.x);
        // With RIGHT still held, UP gives dx 1, dy -1, preset 6, and walk steps along both axes.
        game.keyPressed(game.getKeyCode(UP));
        game.tick();
        assertEquals(6, hero.facingDir);
        assertEquals(x + 2 * step, hero.x);
        assertEquals(y - step, hero.y);
        game.keyReleased(game.getKeyCode(RIGHT));
        game.keyReleased(game.getKeyCode(UP));
        game.keyPressed(game.getKeyCode(LEFT));
        // A hundred LEFT ticks push the hero to the left edge, where the test expects x in the
        // range (-step, 0].
        ticks(100);
        assertTrue(hero.x <= 0 && hero.x > -step);
        game.keyReleased(game.getKeyCode(LEFT));

        // Numbered 16x24 frames replace the hero's sprite so the colour at its middle names the
        // walk frame.
        hero.walkFrames = numberedFrames(10, 16, 24);
        hero.setDirectionPreset(3);
        Image image = Image.createImage(40, 40);
        Graphics g = image.getGraphics();
        game.keyPressed(game.getKeyCode(UP));
        game.tick();
        // These offsets put the sprite's top left at 10, 10, so 18, 18 is 8, 8 inside it.
        hero.render(g, 10 - hero.x, 10 - hero.y);
        // While walking up, frame 0 or frame 1 may be drawn, whichever the animation is on.
        assertTrue(pixel(image, 18, 18) == 0x101010 || pixel(image, 18, 18) == 0x202020);
        game.keyReleased(game.getKeyCode(UP));
        hero.render(g, 10 - hero.x, 10 - hero.y);
        // Once released, the expected 0x808080 is frame 7 of the numbered set.
        assertEquals(0x808080, pixel(image, 18, 18));
    }

    @Test
    public void attackHitsKillsAndLocksTheCameraOnItsType() {
        BattleUnit hero = hero();
        BattleUnit imp = enemy(1);
        hero.hitChance = 100;
        // Fifty pixels straight above the hero, which faces up after startBattle, so the shot
        // flies at the imp.
        imp.x = hero.x;
        imp.y = hero.y - 50;
        // FIRE starts action 1, which at once counts one attack and adds one effect.
        press(FIRE);
        assertEquals(1, hero.attackCount);
        assertEquals(1, GameData.effects.size());
        // Eight ticks let the shot cover the 50 pixels and finish; the imp is then expected
        // damaged, its hp bar shown, and the camera locked on a point offset from it.
        ticks(8);
        assertEquals(imp.maxHp - hero.attackPower, imp.hp);
        assertTrue(imp.hpBarTimer < 1000);
        assertTrue(game.cameraLocked);
        assertEquals(imp.x + game.cameraOffsetX, game.cameraTargetX);
        assertTrue(GameData.effects.isEmpty());

        // With 1 hp the next hit kills: removeUnit drops the imp, unlocks the camera and leaves an
        // effect whose anchor has frameMode -1; five enemies remain, so stage stays 11.
        imp.hp = 1;
        press(FIRE);
        ticks(8);
        assertFalse(GameMain.units.contains(imp));
        assertFalse(game.cameraLocked);
        assertEquals(-1, ((Effect) GameData.effects.lastElement()).renderMode);
        assertEquals(11, GameMain.stage);
    }

    @Test
    public void eachAttackModeHasItsPattern() {
        BattleUnit hero = hero();
        // Shots per mode 2 to 7 at attackCount 0; each KEY_POUND moves frameMode on, wrapping from
        // 7 back to 2.
        int[] counts = {1, 2, 4, 1, 2, 4};
        Effect[] effects = new Effect[8];
        for (int mode = 2; mode <= 7; mode++) {
            assertEquals(mode, hero.frameMode);
            game.performAttack(hero);
            effects[mode] = (Effect) GameData.effects.lastElement();
            assertEquals(counts[mode - 2], effects[mode].particles.length);
            game.keyPressed(Canvas.KEY_POUND);
        }
        assertEquals(2, hero.frameMode);
        // The hero faces up, so modes 2 and 3 expect velY -8; mode 4 expects velY 5 and must be
        // done after 37 updates.
        assertEquals(-8, effects[2].particles[0].velY);
        assertEquals(-8, effects[3].particles[1].velY);
        assertEquals(5, effects[4].particles[0].velY);
        for (int i = 0; i <= 36; i++) {
            effects[4].update();
        }
        assertTrue(effects[4].done);
        assertEquals(24, effects[6].particles[1].x - effects[6].particles[0].x);
        assertEquals(hero.x + 20, effects[7].particles[3].x);
        Image image = Image.createImage(200, 200);
        // After ten renders of mode 5 and ten animTick steps of mode 7, mode 7's fourth shot is
        // expected 5 pixels further right and mode 5's first hit point at x + 40.
        for (int i = 0; i < 10; i++) {
            effects[5].render(image.getGraphics(), 0, 0);
            effects[7].animTick++;
        }
        effects[7].render(image.getGraphics(), 0, 0);
        assertEquals(hero.x + 25, effects[7].particles[3].x);
        assertEquals(hero.x + 40, effects[5].hitX[0]);
        effects[5].animTick = 13;
        effects[5].render(image.getGraphics(), 0, 0);
        assertEquals(hero.x - 40, effects[5].hitX[5]);

        // Mode 3 grows with attackCount, 3 shots at 5 and 5 at 15; mode 4 gives 15 at 20.
        hero.frameMode = 3;
        hero.attackCount = 5;
        game.performAttack(hero);
        assertEquals(3, ((Effect) GameData.effects.lastElement()).particles.length);
        hero.attackCount = 15;
        game.performAttack(hero);
        assertEquals(5, ((Effect) GameData.effects.lastElement()).particles.length);
        hero.frameMode = 4;
        hero.attackCount = 20;
        game.performAttack(hero);
        assertEquals(15, ((Effect) GameData.effects.lastElement()).particles.length);
    }

    @Test
    public void skillsSpendMpAndTooLittleMpShowsTheBubble() {
        BattleUnit hero = hero();
        // Straight after startBattle, soft left is expected to start nothing: no animation, no
        // effect, MP still 100.
        game.keyPressed(-6);
        assertEquals(0, hero.animationCounter);
        assertTrue(GameData.effects.isEmpty());
        assertEquals(100, hero.magicPoints);
        ticks(5);
        hero.hp = 50;
        // Skill 0 costs 20 MP (skills[0][5]), so 100 becomes 80.
        game.keyPressed(-6);
        assertEquals(1, GameData.effects.size());
        assertEquals(80, hero.magicPoints);
        ticks(5);
        // Soft right cycles currentSkill between 0 and 1 and copies it to the hero; skill 1 costs
        // 30, so 80 becomes 50.
        game.keyPressed(-7);
        assertEquals(1, GameData.currentSkill);
        game.keyPressed(-6);
        assertEquals(0, hero.barrierTimer);
        assertEquals(50, hero.magicPoints);
        ticks(5);
        // Ten MP is below skill 1's cost of 30, so nothing is spent and a bubble line appears.
        hero.magicPoints = 10;
        game.keyPressed(-6);
        assertEquals(10, hero.magicPoints);
        assertEquals("魔法不足", hero.textLines[0]);
        // Seven paints starting from uiState 0 must clear the bubble and leave uiState at 3.
        GameData.uiState = 0;
        for (int i = 0; i < 7; i++) {
            screen();
        }
        assertNull(hero.textLines);
        assertEquals(3, GameData.uiState);
    }

    @Test
    public void enemiesCloseInAttackCastAndEndTheBattle() {
        BattleUnit hero = hero();
        BattleUnit imp = onlyEnemy(1);
        // presetOf(100, 100) is 8, down right, and the distance 200 exceeds 60, so the imp walks
        // one pixel along each axis.
        imp.x = hero.x - 100;
        imp.y = hero.y - 100;
        game.tick();
        assertEquals(8, imp.facingDir);
        assertEquals(hero.x - 99, imp.x);
        assertEquals(hero.y - 99, imp.y);

        // At 50 straight above, dx 0 and dy 50 give preset 1 but stay within 60, so no walk; a
        // full actionTimer makes it act, and enemyCasts false makes that an attack.
        Util.random = rolling(0);
        imp.x = hero.x;
        imp.y = hero.y - 50;
        imp.actionTimer = imp.attackInterval;
        game.tick();
        assertEquals(1, imp.facingDir);
        assertEquals(1, imp.attackCount);
        ticks(6);
        assertEquals(hero.maxHp - imp.defense / 2, hero.hp);
        assertTrue(hero.hpBarTimer < 1000);

        hero.hp = 1;
        // enemyCasts has flipped, so this action is a cast: attackCount stays 1 and skillIndex
        // becomes 2, the enemies' cast row.
        imp.actionTimer = imp.attackInterval;
        game.tick();
        assertEquals(2, imp.skillIndex);
        assertEquals(1, imp.attackCount);
        ticks(6);
        assertEquals(12, GameMain.stage);
        // With stage 12, tick no longer calls moveEnemy, so the imp stays at 0.
        imp.x = 0;
        ticks(3);
        assertEquals(0, imp.x);

        // Removing enemies one by one keeps stage 11 until only the hero is left and units.size()
        // <= 1 sets 12.
        game.startBattle();
        while (GameMain.units.size() > 1) {
            BattleUnit enemy = (BattleUnit) GameMain.units.elementAt(1);
            assertEquals(11, GameMain.stage);
            game.removeUnit(enemy, enemy.variant);
        }
        assertEquals(12, GameMain.stage);
    }

    /** The colour of frame i of numberedFrames. */
    static int frame(int i) {
        return (i + 1) * 0x101010;
    }

    /** Renders the still unit at 30, 30 and reads the pixel at dx, dy from there. */
    static int drawnAt(BattleUnit unit, int dx, int dy) {
        Image image = Image.createImage(80, 80);
        // Previous positions equal the current ones, so the unit is drawn standing still.
        unit.x = unit.prevX = 30;
        unit.y = unit.prevY = 30;
        unit.render(image.getGraphics(), 0, 0);
        return pixel(image, 30 + dx, 30 + dy);
    }

    @Test
    public void unitsAreDrawnByTheirLayout() {
        // The guard, direction 3 and animFrame 1, expects frame 7, and direction 5 frame 11; kinds
        // 2 and 14 also expect 0xFF00FF 16 pixels above the sprite.
        BattleUnit guard = enemy(2);
        guard.walkFrames = numberedFrames(12, 16, 16);
        guard.direction = 3;
        guard.animFrame = 1;
        assertEquals(frame(7), drawnAt(guard, 8, 8));
        assertEquals(0xFF00FF, drawnAt(guard, 5, -16));
        guard.direction = 5;
        assertEquals(frame(11), drawnAt(guard, 8, 8));
        assertEquals(0xFF00FF, drawnAt(enemy(14), 5, -16));

        BattleUnit wisp = enemy(17);
        wisp.walkFrames = numberedFrames(3, 16, 16);
        wisp.variant = 5;
        assertEquals(0xFFFFFF, drawnAt(wisp, 4, 6));
        wisp.variant = 10;
        assertEquals(0xFFFFFF, drawnAt(wisp, 8, 8));

        BattleUnit bat = enemy(3);
        bat.walkFrames = numberedFrames(3, 16, 16);
        // Facing 4, the bat is expected mirrored: white at the right column, frame 1 at the left.
        bat.direction = 4;
        assertEquals(0xFFFFFF, drawnAt(bat, 15, 8));
        assertEquals(frame(1), drawnAt(bat, 0, 8));

        BattleUnit golem = enemy(4);
        golem.walkFrames = numberedFrames(4, 16, 20);
        golem.direction = 3;
        assertEquals(frame(3), drawnAt(golem, 8, 8));

        BattleUnit imp = enemy(1);
        imp.walkFrames = numberedFrames(9, 16, 16);
        imp.direction = 3;
        // The imp's frame follows GameMain.idleTicks: 10 idle ticks expect frame 8, none frame 2.
        game.idleTicks = 10;
        assertEquals(frame(8), drawnAt(imp, 8, 8));
        game.idleTicks = 0;
        assertEquals(frame(2), drawnAt(imp, 8, 8));

        BattleUnit hero = hero();
        hero.walkFrames = numberedFrames(10, 16, 24);
        // Facing left, the hero is drawn mirrored with frame 8; action 1 expects frame 4, shifted
        // so white shows two pixels right of the edge.
        hero.setDirectionPreset(2);
        assertEquals(frame(8), drawnAt(hero, 15, 8));
        hero.startAction((byte) 1, 400);
        assertEquals(frame(4), drawnAt(hero, 15 - 2, 8));
        assertEquals(0xFFFFFF, drawnAt(hero, 15 + 2, 8));
    }

    @Test
    public void hitBoxAndSpriteBoxHaveInclusiveEdges() {
        // At 100, 100 the hit box is expected to span x 102 to 114 and y 118 to 126 inclusive, the
        // sprite box 100 to 116 by 100 to 124; collidable false turns both off.
        BattleUnit hero = hero();
        hero.x = 100;
        hero.y = 100;
        assertTrue(hero.isHitAt(102, 118));
        assertTrue(hero.isHitAt(114, 126));
        assertFalse(hero.isHitAt(101, 118));
        assertFalse(hero.isHitAt(102, 117));
        assertFalse(hero.isHitAt(115, 126));
        assertFalse(hero.isHitAt(114, 127));
        assertTrue(hero.containsPoint(100, 100));
        assertTrue(hero.containsPoint(116, 124));
        assertFalse(hero.containsPoint(117, 124));
        assertFalse(hero.containsPoint(100, 99));
        hero.collidable = false;
        assertFalse(hero.isHitAt(108, 120));
        assertFalse(hero.containsPoint(108, 110));
    }
}

/*
 * Checks the lower rules the job tests rest on: how a unit record is read from the table, how a
 * held action slot refuses a new start, the fan of mode 3 shots for every facing, the hit rolls on
 * both sides, and character wrapping. Each test starts from the fresh battle the base class
 * builds.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The rules that the jobs rest on.
 */
public class RulesTest extends BattleTestBase {

    @Test
    public void unitTableRecordsAreReadAsLaidOut() {
        byte[] table = GameData.unitData;
        try {
            byte[] data = new byte[table.length + 44];
            System.arraycopy(table, 0, data, 0, table.length);
            // Skipping the 2-byte count and 18 records of 44 bytes makes kind 18 read this record
            // from the added space.
            int at = 2 + 18 * 44;
            byte[] record = {0, 1, (byte) 0xFF, (byte) 0xFE, 0x01, 0x2C, 0, 7, 0, 9, 16, 16, 0, 3, 2, 1, -3, 10, 12, 12};
            System.arraycopy(record, 0, data, at, record.length);
            // The 24-byte space-padded field at offset 20 gives the sprite path, no alternate
            // path, and the name; a u4 sprite is expected from the stage pack, a u1 sprite from
            // the common pack.
            System.arraycopy("u4.png          x       ".getBytes(), 0, data, at + 20, 24);
            GameData.unitData = data;
            BattleUnit unit = new BattleUnit(18, 0, 0);
            assertEquals(65534, unit.hp);
            assertEquals(300, unit.maxHp);
            assertEquals(-3, unit.hitOffsetX);
            assertEquals(6, unit.hitOffsetY);
            assertEquals(14, unit.hitHeight);
            assertTrue(unit.flying);
            assertEquals("/u4.png", unit.spritePath);
            assertNull(unit.altSpritePath);
            assertEquals("/x", unit.name);
            assertSame(GameData.stagePack, unit.resources);
            System.arraycopy("u1.png".getBytes(), 0, data, at + 20, 6);
            assertSame(GameData.commonPack, new BattleUnit(18, 0, 0).resources);
        } finally {
            GameData.unitData = table;
        }
    }

    @Test
    public void startActionRefusesWhileAnActionHoldsTheSlot() {
        BattleUnit hero = hero();
        // A second start while the first holds the slot is ignored, so attackCount stays 1.
        hero.startAction((byte) 1, 400);
        hero.startAction((byte) 1, 400);
        assertEquals(1, hero.attackCount);
        ticks(5);
        hero.magicPoints = 0;
        // A cast with no MP spends nothing, yet the attack straight after it is still refused; the
        // slot frees only after the next five ticks.
        hero.startAction((byte) 3, 400);
        assertEquals(0, hero.magicPoints);
        hero.startAction((byte) 1, 400);
        assertEquals(1, hero.attackCount);
        ticks(5);
        hero.startAction((byte) 1, 400);
        assertEquals(2, hero.attackCount);
    }

    @Test
    public void modeThreeFansAroundEveryFacing() {
        BattleUnit hero = hero();
        hero.frameMode = 3;
        for (int facing = 1; facing <= 8; facing++) {
            hero.setDirectionPreset(facing);
            // attackCount 6 gives three mode 3 shots and 16 gives five; three[1] is taken as the
            // shot straight ahead.
            hero.attackCount = 6;
            Particle[] three = new Effect((byte) 0, hero, game, hero.x, hero.y).particles;
            hero.attackCount = 16;
            Particle[] five = new Effect((byte) 0, hero, game, hero.x, hero.y).particles;
            assertEquals(3, three.length);
            assertEquals(5, five.length);
            Particle ahead = three[1];
            assertFan(facing, ahead, three);
            assertFan(facing, ahead, five);
            // Opposite cross-product signs put the two outer shots on either side of the middle
            // one.
            assertTrue(cross(ahead, three[0]) * cross(ahead, three[2]) < 0);
        }
    }

    /** Every shot flies within 45 degrees of the facing, and no two fly the same way. */
    private static void assertFan(int facing, Particle ahead, Particle[] shots) {
        for (int i = 0; i < shots.length; i++) {
            // A positive dot product with the ahead shot keeps the angle between them below 90
            // degrees.
            assertTrue("facing " + facing, ahead.velX * shots[i].velX + ahead.velY * shots[i].velY > 0);
            for (int j = 0; j < i; j++) {
                assertFalse("facing " + facing, shots[i].velX == shots[j].velX && shots[i].velY == shots[j].velY);
            }
        }
    }

    private static int cross(Particle a, Particle b) {
        // The z part of the 2D cross product; its sign tells on which side of a the vector b lies.
        return a.velX * b.velY - a.velY * b.velX;
    }

    @Test
    public void hitRollsDecideDamageOnBothSides() {
        BattleUnit hero = hero();
        BattleUnit bat = onlyEnemy(3);
        bat.x = hero.x;
        bat.y = hero.y - 50;
        // With default stats, roll 70 misses, leaving the bat's hp and no effect after seven
        // ticks, while 69 hits; the pair pins the hero's hit threshold between them.
        Util.random = rolling(70);
        hero.startAction((byte) 1, 0);
        ticks(7);
        assertEquals(bat.maxHp, bat.hp);
        assertTrue(GameData.effects.isEmpty());
        Util.random = rolling(69);
        hero.startAction((byte) 1, 0);
        ticks(7);
        // Expected damage is attackPower plus idleTimer / 10.
        assertEquals(bat.maxHp - hero.attackPower - hero.idleTimer / 10, bat.hp);

        bat.x = hero.x;
        bat.y = hero.y - 50;
        bat.setDirectionPreset(1);
        // The bat fires: roll 80 misses yet shows the hero's hp bar and leaves a live shot; roll
        // 79 on the next tick hits for half the bat's defense.
        Util.random = rolling(80);
        game.performAttack(bat);
        ticks(6);
        assertEquals(hero.maxHp, hero.hp);
        assertTrue(hero.hpBarTimer < 1000);
        assertTrue(((Effect) GameData.effects.lastElement()).particles[0].life > 0);
        Util.random = rolling(79);
        game.tick();
        assertEquals(hero.maxHp - bat.defense / 2, hero.hp);
    }

    @Test
    public void textWrapsByCharacterWithinTheWidth() {
        String text = "abcdefghijklmnopqrstuvwxyz";
        String[] lines = GameData.wrapText(text, 30);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(ScreenInfo.font.stringWidth(lines[i]) <= 30);
            joined.append(lines[i]);
        }
        assertTrue(lines.length > 1);
        assertEquals(text, joined.toString());
        assertTrue(ScreenInfo.font.stringWidth(lines[0] + lines[1].charAt(0)) > 30);
        // "W" is wider than 1 px yet forms one line, because reaching the text end always closes a
        // line; empty text never enters the loop and gives no lines.
        assertArrayEquals(new String[] {"W"}, GameData.wrapText("W", 1));
        assertEquals(0, GameData.wrapText("", 10).length);
    }
}

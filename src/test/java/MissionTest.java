/*
 * Starts missions on a fresh phone and checks the briefing, flight, firing and enemy behaviour
 * through the static fields of Game3DCanvas. Flight and firing are driven with Phone's held keys
 * and checked frame by frame. The terrain and hit rules are also called directly, the terrain one
 * after halting the game thread and swapping in a crafted height map.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// 任务6-9：新游戏与简报、飞行、开火、敌人行动，以及它们依赖的规则
public class MissionTest extends PhoneTest
{
    @Test
    public void newGameShowsTheBriefingAndTheSoftKeysStartOrLeave() throws Exception
    {
        phone.menu(0);
        phone.await(0);
        assertEquals(0, phone.num("chapter"));
        assertArrayEquals((byte[][]) phone.call("loadTextBlock", 5), (byte[][]) phone.get("textLines"));
        assertNotNull(phone.get("heightMap"));
        assertTrue(phone.enemies().length > 0);
        // The left soft key on the briefing returns to the menu, and a second New Game with the
        // right soft key starts the mission.
        phone.go(Phone.SOFT_LEFT, 110);
        phone.menu(0);
        phone.await(0);
        phone.go(Phone.SOFT_RIGHT, 1);
        assertTrue(phone.num("gameInProgress") == 1);
    }

    @Test
    public void throttleAndTurnMoveTheHelicopterAndTheHeightFollowsTheGround() throws Exception
    {
        phone.mission();
        int x = phone.num("camX");
        int y = phone.num("camY");
        // Both '2' and UP raise the throttle.
        phone.hold('2', () -> phone.num("throttle") >= 4);
        phone.hold(Phone.UP, () -> phone.num("throttle") >= 5);
        int throttle = phone.num("throttle");
        phone.frames(20);
        // 航向90：向北（y减小）
        assertTrue(phone.num("camY") < y - 20 * 256);
        // Over 20 frames camY must fall by more than 256 per frame, since positions keep 8
        // fraction bits (see camX >> 8), while camX may drift by less than one whole unit.
        assertEquals(x, phone.num("camX"), 256);
        for (int i = 0; i < 30; i++)
        {
            phone.frames(1);
            int above = phone.num("groundHeight") - phone.num("altitude");
            // groundHeight - altitude must lie in 0 to 8 * throttle + 8, for example 0 to 48 at
            // throttle 5.
            assertTrue("height above ground " + above, above >= 0 && above <= 8 * throttle + 8);
        }
        phone.hold('4', () -> phone.num("heading") > 90);
        phone.hold(Phone.RIGHT, () -> phone.num("heading") < 90);
        // compassIndex is (16 - (heading * 16 + 180) / 360) & 15; heading 60 gives 1140 / 360 = 3,
        // and 16 - 3 = 13.
        assertEquals(16 - (phone.num("heading") * 16 + 180) / 360 & 15, phone.num("compassIndex"));
    }

    @Test
    public void theAreaBorderStopsTheHelicopter() throws Exception
    {
        phone.mission();
        // At full throttle 10 the border is reached, shown by message 2 with a running timer; camY
        // then stays fixed and non-negative.
        phone.hold('2', () -> phone.num("throttle") == 10);
        byte[][] messages = (byte[][]) phone.get("messages");
        Phone.waitFor("the border", () -> phone.get("messageText") == messages[2] && phone.num("messageTimer") > 0);
        int y = phone.num("camY");
        phone.frames(5);
        assertEquals(y, phone.num("camY"));
        assertTrue(y >= 0);
    }

    @Test
    public void aBurstCostsThreeRoundsAndDestroysTheTargetInTheSight() throws Exception
    {
        phone.mission();
        short[] tank = phone.enemies()[0];
        assertEquals(60, ((short[][]) phone.get("weapons"))[0][1]);
        phone.fire();
        // One burst takes 3 of 60 rounds and lowers enemy[12] from 90 (see
        // aTargetOutOfTheSightIsNotHit) to 40; after enemy[15] reaches 3840, a second burst brings
        // it to 0.
        Phone.waitFor("the hit", () -> tank[12] == 40);
        assertEquals(57, ((short[][]) phone.get("weapons"))[0][1]);
        Phone.waitFor("the flash", () -> tank[15] == 3840);
        phone.fire();
        Phone.waitFor("the kill", () -> tank[12] == 0);
        short[] kills = (short[]) phone.get("killCounts");
        // The kill is counted in killCounts index 0 or 1, adds 10 to the score and starts an
        // explosion; enemy[14] reaching 3 is awaited before the wreck is hit again.
        assertEquals(1, kills[0] + kills[1]);
        assertEquals(1, phone.num("killTotal"));
        assertEquals(10, phone.num("score"));
        assertNotNull(phone.get("explosion"));
        Phone.waitFor("the wreck", () -> tank[14] == 3);
        // 残骸再被击中也不再计分
        phone.call("hitTest", 88, 55, -1, 20, 20);
        assertEquals(10, phone.num("score"));
        assertEquals(1, phone.num("killTotal"));
    }

    @Test
    public void enemiesFlyTurnAndFireMissilesThatCostArmour() throws Exception
    {
        phone.mission();
        short[][] enemies = phone.enemies();
        int[][] positions = (int[][]) phone.get("enemyPos");
        int heli = -1;
        int gun = -1;
        // The loop keeps the last enemy of kind 2 and the last of kind 3.
        for (int e = 0; e < enemies.length; e++)
        {
            heli = enemies[e][10] == 2 ? e : heli;
            gun = enemies[e][10] == 3 ? e : gun;
        }
        int heliX = positions[heli][0];
        int heliY = positions[heli][1];
        short[] gunState = enemies[gun];
        // 向北飞过有炮守着的人质
        phone.throttle(3);
        // Armour below 255 means a hit; by then the kind-2 enemy has moved and the kind-3 one has
        // a non-zero enemy[5].
        Phone.waitFor("the armour", () -> phone.num("armor") < 255);
        assertTrue(phone.num("hitFlash") > 0);
        assertTrue(positions[heli][0] != heliX || positions[heli][1] != heliY);
        assertNotEquals(0, gunState[5]);
        // 景物放在视野周围
        byte[] slots = (byte[]) phone.get("objectSlots");
        int[][] scenery = (int[][]) phone.get("sceneryPos");
        int placed = 0;
        for (int s = 0; s < scenery.length; s++)
        {
            // A slot of -1 is empty, and every placed scenery item must lie within 216 units of
            // the camera's x, camX >> 8.
            if (slots[s] != -1)
            {
                placed++;
                assertTrue(Math.abs(scenery[s][0] - (phone.num("camX") >> 8)) <= 216);
            }
        }
        assertTrue(placed > 0);
    }

    @Test
    public void terrainHeightInterpolatesBetweenMapCellsAndWraps() throws Exception
    {
        phone.mission();
        phone.halt();
        // A 128 by 128 map of zeros, except cell 1 = 100 and cell 127 = 64.
        byte[] map = new byte[128 * 128];
        map[1] = 100;
        map[127] = 64;
        phone.set("heightMap", map);
        assertEquals((short) 0, phone.call("terrainHeight", 0, 0));
        // At a whole cell, x = 1 << 12, the height is 100 * 225 >> 7 = 175; halfway, at 8 << 8 =
        // 2048, it must fall strictly between 0 and 175.
        assertEquals((short) (100 * 225 >> 7), phone.call("terrainHeight", 1 << 12, 0));
        short half = (Short) phone.call("terrainHeight", 8 << 8, 0);
        assertTrue(half > 0 && half < 100 * 225 >> 7);
        // y方向的一半
        short down = (Short) phone.call("terrainHeight", 1 << 12, 8 << 8);
        assertTrue(down > 0 && down < 100 * 225 >> 7);
        // 第127列与第0列相邻
        short wrapped = (Short) phone.call("terrainHeight", (127 << 12) + (8 << 8), 0);
        assertTrue(wrapped > 0 && wrapped < 64 * 225 >> 7);
    }

    @Test
    public void aTargetOutOfTheSightIsNotHit() throws Exception
    {
        phone.mission();
        short[] tank = phone.enemies()[0];
        // Turned to heading 115 or more, the first enemy keeps 90 after a burst, and hitTest with
        // the same arguments as the wreck check returns -1.
        phone.hold(Phone.LEFT, () -> phone.num("heading") >= 115);
        phone.frames(2);
        phone.fire();
        phone.frames(2);
        assertEquals(90, tank[12]);
        assertEquals(-1, (int) (Integer) phone.call("hitTest", 88, 55, -1, 20, 20));
        assertEquals(0, phone.num("score"));
    }
}

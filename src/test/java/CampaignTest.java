/*
 * Drives whole missions on an emulated phone, from rescue and landing through failure, resuming,
 * sound, saving, cheat codes and pausing, and checks the outcome in the static fields of
 * Game3DCanvas. Each test gets a fresh phone at the menu from PhoneTest and moves it with Phone's
 * key helpers and cheat codes. Because the game loop runs on its own thread, every wait is a poll
 * through waitFor. Tests that check a single rule first halt that thread, then overwrite fields
 * and call the private rule methods directly, so the loop cannot change the state under them.
 * Messages are identified by reference into the game's messages table.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

// 任务10-17：营救、完成与失败、离开与继续、声音、存档、秘籍、暂停，以及它们依赖的规则
public class CampaignTest extends PhoneTest
{
    /**
     * Row of the game's static messages table; expected result lines are built from these same
     * rows.
     */
    private byte[] message(int index) throws Exception
    {
        return ((byte[][]) phone.get("messages"))[index];
    }

    /**
     * Reference comparison: true only while messageText points at that exact row, not at an equal
     * copy.
     */
    private boolean showing(int index) throws Exception
    {
        return phone.get("messageText") == message(index);
    }

    @Test
    public void flyingLowAndCloseRescuesEveryHostage() throws Exception
    {
        phone.mission();
        assertEquals(3, phone.num("rescueTotal"));
        phone.throttle(3);
        boolean[] near = new boolean[1];
        Phone.waitFor("the first rescue", () ->
        {
            // The OR keeps the flag once set, since message 3 may be replaced before the rescue
            // count changes and a single poll could miss it.
            near[0] |= showing(3);
            return phone.num("rescuedCount") == 1;
        });
        assertTrue(near[0]);
        Phone.waitFor("every rescue", () -> phone.num("rescuedCount") == 3);
        // Message 4 after the last rescue is the same signal the landing test waits for as the
        // objective being done.
        assertTrue(showing(4));
    }

    @Test
    public void landingWithTheObjectiveDoneGivesTheResultsAndTheNextChapters() throws Exception
    {
        phone.mission();
        // Code 1 1 sets rescuedCount to 3 (see eachCodeDoesItsJob), which completes the chapter 0
        // objective.
        phone.code(1, 1);
        Phone.waitFor("the objective", () -> showing(4));
        // Code 2 2 puts the helicopter on the landing zone; a positive endCountdown marks success,
        // while a negative one marks failure.
        phone.code(2, 2);
        Phone.waitFor("the landing", () -> phone.num("endCountdown") > 0);
        assertTrue(showing(1));
        phone.await(10);
        byte[][] lines = (byte[][]) phone.get("textLines");
        assertEquals(3, lines.length);
        // The results screen must hold three lines, and the first two are compared byte for byte
        // against message rows joined with fixed bytes.
        assertArrayEquals(join(message(10), message(9), new byte[]{21, 58, 37}), lines[0]);
        assertArrayEquals(join(message(5), new byte[]{34}), lines[1]);
        // The left soft key on the results moves to the next chapter's briefing, screen 0, which
        // shows text block 6.
        phone.press(Phone.SOFT_LEFT);
        phone.await(0);
        assertEquals(1, phone.num("chapter"));
        assertArrayEquals((byte[][]) phone.call("loadTextBlock", 6), (byte[][]) phone.get("textLines"));
        // 第3章之后是结束画面，然后回到菜单
        phone.go(Phone.SOFT_RIGHT, 1);
        // Code 0 2 jumps to chapter 2, again through its briefing.
        phone.code(0, 2);
        phone.await(0);
        phone.go(Phone.SOFT_RIGHT, 1);
        // In chapter 2, code 1 3 and a landing are enough to reach the results; the left soft key
        // then leads to screen 30, whose finalTexts match text block 3.
        phone.code(1, 3);
        phone.code(2, 2);
        phone.await(10);
        phone.go(Phone.SOFT_LEFT, 30);
        assertArrayEquals((byte[][]) phone.call("loadTextBlock", 3), (byte[][]) phone.get("finalTexts"));
        // Fire on the end screen returns to the menu, and a new game after it starts over at
        // chapter 0.
        phone.go(Phone.FIRE, 110);
        phone.mission();
        phone.frames(5);
        assertEquals(0, phone.num("chapter"));
    }

    @Test
    public void armourAtZeroFailsAndTheFailScreenRetriesOrReloadsTheSave() throws Exception
    {
        phone.mission();
        int startX = phone.num("camX");
        // Code 8 9 sets armour to 5 and code 5 5 takes 10 off it, so 5 - 10 is held at 0 rather
        // than going negative.
        phone.code(8, 9);
        phone.code(5, 5);
        // 装甲不会低于0；受击闪烁结束后任务才失败
        assertEquals(0, phone.num("armor"));
        assertEquals(0, phone.num("endCountdown"));
        // A negative endCountdown is the failure, shown with message 0.
        Phone.waitFor("the failure", () -> phone.num("endCountdown") < 0);
        assertTrue(showing(0));
        phone.await(10);
        // Reaching the results drops the enemy table.
        assertNull(phone.get("enemyState"));
        // From the results the left soft key goes to fail screen 20 with text block 2; the right
        // soft key there retries the chapter with armour 255, the start position and throttle 2.
        phone.go(Phone.SOFT_LEFT, 20);
        assertArrayEquals((byte[][]) phone.call("loadTextBlock", 2), (byte[][]) phone.get("textLines"));
        phone.go(Phone.SOFT_RIGHT, 1);
        assertEquals(255, phone.num("armor"));
        assertEquals(startX, phone.num("camX"));
        assertEquals(2, phone.num("throttle"));
        phone.code(8, 9);
        phone.code(5, 5);
        phone.await(10);
        // After a second failure, two left soft key presses lead to the menu, where index 1 is
        // selected and armour is back at 255.
        phone.go(Phone.SOFT_LEFT, 20);
        phone.go(Phone.SOFT_LEFT, 110);
        assertEquals(1, phone.num("menuIndex"));
        assertEquals(255, phone.num("armor"));
    }

    @Test
    public void theBriefingAndTheMenuResumeTheRunningMission() throws Exception
    {
        phone.mission();
        phone.throttle(3);
        phone.frames(5);
        // Throttle 2 is the level a retry starts with, and the recorded position is expected to
        // stay put across the screen switches below.
        phone.throttle(2);
        int x = phone.num("camX");
        int y = phone.num("camY");
        // The right soft key opens the briefing and then returns to the mission; only camY is
        // compared after this round trip, and both coordinates after the menu round trip.
        phone.go(Phone.SOFT_RIGHT, 0);
        phone.go(Phone.SOFT_RIGHT, 1);
        assertEquals(y, phone.num("camY"));
        // The left soft key leaves for the menu with index 1 selected, and Fire resumes at the
        // same place.
        phone.go(Phone.SOFT_LEFT, 110);
        assertEquals(1, phone.num("menuIndex"));
        phone.go(Phone.FIRE, 1);
        assertEquals(x, phone.num("camX"));
        assertEquals(y, phone.num("camY"));
    }

    @Test
    public void poundTogglesTheSoundAndShowsItsLabel() throws Exception
    {
        phone.mission();
        byte[][] labels = (byte[][]) phone.get("soundLabels");
        // The first press shows soundLabels[1], and once the label has cleared soundMode reads -1;
        // the second press shows soundLabels[0] and the mode becomes 1.
        phone.press(Phone.POUND);
        assertTrue(phone.get("soundLabel") == labels[1]);
        Phone.waitFor("the label to go", () -> phone.get("soundLabel") == null);
        assertEquals(-1, phone.num("soundMode"));
        phone.press(Phone.POUND);
        assertTrue(phone.get("soundLabel") == labels[0]);
        Phone.waitFor("the label to go", () -> phone.get("soundLabel") == null);
        assertEquals(1, phone.num("soundMode"));
    }

    @Test
    public void aSaveIsContinuedByTheNextStart() throws Exception
    {
        phone.mission();
        // Chapter 1 is reached through code 0 1 and its briefing.
        phone.code(0, 1);
        phone.await(0);
        phone.go(Phone.SOFT_RIGHT, 1);
        // Two bursts of three rounds kill the first enemy for 10 points and leave 60 - 2 * 3 = 54
        // rounds, the value checked after reloading.
        phone.fire();
        phone.fire();
        Phone.waitFor("the kill", () -> phone.num("score") == 10);
        phone.throttle(3);
        phone.frames(5);
        phone.throttle(2);
        int x = phone.num("camX");
        int y = phone.num("camY");
        phone.go(Phone.SOFT_LEFT, 110);
        // Exit from the menu saves before the MIDlet is destroyed.
        phone.menu(4);
        Phone.waitFor("the exit", phone::destroyed);
        // 新的虚拟机：游戏状态从存档中恢复
        phone.set("camX", 0);
        phone.set("camY", 0);
        phone.set("score", (short) 0);
        phone.set("chapter", (byte) 0);
        phone.set("gameInProgress", false);
        phone.set("enemyState", null);
        phone.restart();
        // With a save present the menu starts on index 1, and Fire restores the chapter, position,
        // score and ammo, and the killed enemy with enemy[12] at or below 0.
        assertEquals(1, phone.num("menuIndex"));
        phone.go(Phone.FIRE, 1);
        assertEquals(1, phone.num("chapter"));
        assertEquals(x, phone.num("camX"));
        assertEquals(y, phone.num("camY"));
        assertEquals(10, phone.num("score"));
        assertEquals(54, ((short[][]) phone.get("weapons"))[0][1]);
        assertTrue(phone.enemies()[0][12] <= 0);
    }

    @Test
    public void eachCodeDoesItsJob() throws Exception
    {
        phone.mission();
        // Code 0 d jumps to chapter d through its briefing, so 0 2 and then 0 0 ends back in
        // chapter 0.
        phone.code(0, 2);
        phone.await(0);
        assertEquals(2, phone.num("chapter"));
        phone.go(Phone.SOFT_RIGHT, 1);
        phone.code(0, 0);
        phone.await(0);
        phone.go(Phone.SOFT_RIGHT, 1);
        assertEquals(0, phone.num("chapter"));
        // 降落区离炮很远
        phone.code(2, 2);
        // camX holds landingX shifted left 8 bits, so the code places the helicopter exactly on
        // the zone; with no hostages rescued this does not end the mission.
        assertEquals(phone.num("landingX") << 8, phone.num("camX"));
        assertEquals(0, phone.num("endCountdown"));
        phone.throttle(2);
        // Code 5 5 takes 10 armour (255 to 245), 9 9 refills to 255, 8 9 sets 5, and 9 5 rescues
        // one hostage.
        phone.code(5, 5);
        assertEquals(245, phone.num("armor"));
        phone.code(9, 9);
        assertEquals(255, phone.num("armor"));
        phone.code(8, 9);
        assertEquals(5, phone.num("armor"));
        phone.code(9, 9);
        assertEquals(255, phone.num("armor"));
        phone.code(9, 5);
        assertEquals(1, phone.num("rescuedCount"));
        phone.code(1, 2);
        phone.code(1, 3);
        // After codes 1 2 and 1 3, every enemy of kind 0 to 2 must have enemy[12] at or below 0;
        // kind 3 may remain.
        for (short[] enemy : phone.enemies())
        {
            assertTrue(enemy[10] > 2 || enemy[12] <= 0);
        }
        // Code 1 1 finishes the rescues, after which the same landing code ends the mission.
        phone.code(1, 1);
        assertEquals(3, phone.num("rescuedCount"));
        phone.code(2, 2);
        Phone.waitFor("the landing", () -> phone.num("endCountdown") > 0);
    }

    @Test
    public void hidingTheCanvasStopsTheLoopAndReleasesTheControlsAndPauseSaves() throws Exception
    {
        phone.mission();
        phone.frames(3);
        // The '2' key is left pressed while the canvas is hidden, and hiding must clear
        // throttleKey.
        phone.call("keyPressed", (int) '2');
        phone.call("hideNotify");
        assertEquals(0, phone.num("throttleKey"));
        // The first sleep lets the loop notice the hide; missionTimer must then stay unchanged for
        // 300 ms.
        Thread.sleep(100);
        int timer = phone.num("missionTimer");
        Thread.sleep(300);
        assertEquals(timer, phone.num("missionTimer"));
        phone.call("showNotify");
        // frames waits for the loop to run again after showNotify.
        phone.frames(3);
        // recordData is cleared so that only what pauseApp writes is seen; its third byte is 1
        // here, against -1 in the record saved from the menu in MenuTest.
        phone.set("recordData", null);
        phone.loader.loadClass("SharkM3D").getMethod("pauseApp").invoke(phone.midlet("midlet"));
        byte[] record = (byte[]) phone.get("recordData");
        assertEquals(1, record[2]);
    }

    @Test
    public void eachChapterHasItsOwnObjective() throws Exception
    {
        phone.mission();
        // The enemy rows are taken before the halt and edited in place: enemy[10] selects the
        // kind, and enemy[12] falls to 0 when the enemy is destroyed (see MissionTest).
        short[][] enemies = phone.enemies();
        assertFalse((Boolean) phone.call("checkMissionComplete"));
        // Chapter 0 is complete at three rescues, but the same count does not complete chapter 1
        // or chapter 2.
        phone.set("rescuedCount", 3);
        assertTrue((Boolean) phone.call("checkMissionComplete"));
        phone.set("chapter", (byte) 1);
        assertFalse((Boolean) phone.call("checkMissionComplete"));
        phone.set("chapter", (byte) 2);
        assertFalse((Boolean) phone.call("checkMissionComplete"));
        // Halted so the loop cannot change the enemies or the chapter while the rule is checked.
        phone.halt();
        for (short[] enemy : enemies)
        {
            // Zeroing kinds 0 and 1 completes chapter 1 but not chapter 2, which turns true only
            // once kind 2 is zeroed as well.
            enemy[12] = enemy[10] <= 1 ? 0 : enemy[12];
        }
        phone.set("chapter", (byte) 1);
        assertTrue((Boolean) phone.call("checkMissionComplete"));
        phone.set("chapter", (byte) 2);
        assertFalse((Boolean) phone.call("checkMissionComplete"));
        for (short[] enemy : enemies)
        {
            enemy[12] = enemy[10] == 2 ? 0 : enemy[12];
        }
        assertTrue((Boolean) phone.call("checkMissionComplete"));
    }

    @Test
    public void resultLinesListOnlyNonZeroCounts() throws Exception
    {
        phone.mission();
        // Halted so buildResultText runs on the test thread against fixed values.
        phone.halt();
        // Three of the six counts are non-zero, yet two kill lines are expected, followed by the
        // score and time lines; no rescue line appears because rescuedCount is 0.
        phone.set("killCounts", new short[]{2, 1, 0, 3, 0, 0});
        phone.set("rescuedCount", 0);
        phone.set("score", (short) 123);
        phone.set("missionTimer", 3723000);
        phone.call("buildResultText");
        byte[][] lines = (byte[][]) phone.get("textLines");
        assertEquals(4, lines.length);
        assertArrayEquals(join(message(11), message(6), new byte[]{21, 58, 37}), lines[0]);
        assertArrayEquals(join(message(11), message(8), new byte[]{21, 58, 37}), lines[1]);
        assertArrayEquals(join(message(5), new byte[]{35, 36, 37}), lines[2]);
        assertArrayEquals(join(message(12), new byte[]{34, 35, 21, 34, 36, 21, 34, 37}), lines[3]);
        // With no kills, the rescue line comes first and the score line second, out of three lines
        // in all.
        phone.set("killCounts", new short[6]);
        phone.set("rescuedCount", 12);
        phone.set("score", (short) 0);
        phone.set("missionTimer", 0);
        phone.call("buildResultText");
        lines = (byte[][]) phone.get("textLines");
        assertEquals(3, lines.length);
        assertArrayEquals(join(message(10), message(9), new byte[]{21, 58, 35, 36}), lines[0]);
        assertArrayEquals(join(message(5), new byte[]{34}), lines[1]);
    }

    @Test
    public void aSavedGameLoadsBackAsItWas() throws Exception
    {
        phone.mission();
        // Each key waits two frames, so throttle and heading have moved before the save.
        phone.keys('2', '4', '8');
        phone.halt();
        // After the halt, the cleared camX, the cleared heading and the null enemy table must all
        // come back from the save.
        phone.call("saveGame");
        int x = phone.num("camX");
        int heading = phone.num("heading");
        short[][] enemies = phone.enemies();
        phone.set("camX", 0);
        phone.set("heading", 0);
        phone.set("enemyState", null);
        assertTrue((Boolean) phone.call("loadSavedGame"));
        assertEquals(x, phone.num("camX"));
        assertEquals(heading, phone.num("heading"));
        assertArrayEquals(enemies, phone.enemies());
        // No shots were fired, so the gun still has 60 rounds.
        assertEquals(60, ((short[][]) phone.get("weapons"))[0][1]);
    }

    /**
     * Concatenates the parts in order to build an expected text line from message rows and extra
     * bytes.
     */
    private static byte[] join(byte[]... parts)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
        {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}

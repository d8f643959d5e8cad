/*
 * Checks the boot sequence and the main menu on a freshly started phone, whose constructor has
 * already waited until the menu at screen 110 is settled. Menu moves go through Phone.press and
 * await, and the help and about pages share one helper that scrolls with raw key events.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

// 任务1-5：启动、主菜单、帮助、关于、退出
public class MenuTest extends PhoneTest
{
    @Test
    public void startPassesTheSplashAndShowsTheMenuWithItsName() throws Exception
    {
        // Screens seen while booting, with consecutive repeats dropped: 115, then 100, then the
        // menu.
        assertEquals(Arrays.asList(115, 100, 110), phone.screens);
        assertEquals(0, phone.num("menuIndex"));
        assertEquals(0, phone.num("leftSoftKey"));
        short[][] cells = (short[][]) phone.get("loadingCells");
        assertEquals(10, cells.length);
        // "NEW GAME"：第0格为空，第1格有字母N的笔画
        assertEquals(1, Arrays.stream(toInts(cells[0])).distinct().count());
        assertTrue(Arrays.stream(toInts(cells[1])).distinct().count() > 1);
    }

    @Test
    public void upAndDownMoveThroughTheItemsAndSkipContinueWithoutASave() throws Exception
    {
        // DOWN and '8' alternate; with no save, index 1 is skipped and 4 wraps to 0, which gives
        // 2, 3, 4, 0, 2.
        int[] down = new int[5];
        for (int i = 0; i < 5; i++)
        {
            phone.press(i % 2 == 0 ? Phone.DOWN : '8');
            // Checked straight after the press: the menu animation has started.
            assertTrue(phone.num("menuAnimStep") >= 0);
            phone.await(110);
            down[i] = phone.num("menuIndex");
        }
        assertArrayEquals(new int[]{2, 3, 4, 0, 2}, down);
        // UP from 2 skips 1 and lands on 0, and '2' wraps from 0 to 4.
        phone.go(Phone.UP, 110);
        phone.go('2', 110);
        assertEquals(4, phone.num("menuIndex"));
    }

    @Test
    public void helpShowsItsTextScrollsAndGoesBack() throws Exception
    {
        phone.menu(2);
        phone.await(2);
        textScrollsAndGoesBack(1, Phone.SOFT_LEFT);
    }

    @Test
    public void aboutShowsItsTextAndGoesBackWithFire() throws Exception
    {
        phone.menu(3);
        phone.await(3);
        textScrollsAndGoesBack(4, Phone.FIRE);
    }

    private void textScrollsAndGoesBack(int block, int back) throws Exception
    {
        assertArrayEquals((byte[][]) phone.call("loadTextBlock", block), (byte[][]) phone.get("textLines"));
        int top = phone.num("scrollPos");
        phone.call("keyPressed", Phone.DOWN);
        // Scrolling down must lower scrollPos unless the text is no taller than 158 and cannot
        // move; scrolling up must return to the starting position.
        Phone.waitFor("scrolling down", () -> phone.num("scrollPos") < top || phone.num("textHeight") <= 158);
        phone.call("keyReleased", Phone.DOWN);
        phone.call("keyPressed", Phone.UP);
        Phone.waitFor("scrolling up", () -> phone.num("scrollPos") == top);
        phone.call("keyReleased", Phone.UP);
        phone.go(back, 110);
    }

    @Test
    public void exitSavesAndDestroysTheMidlet() throws Exception
    {
        phone.menu(4);
        Phone.waitFor("the exit", phone::destroyed);
        assertNull(phone.midlet("gameCanvas"));
        // The menu-exit record, held both in recordData and as record 1 of the ka50_3d store.
        assertArrayEquals(new byte[]{0, 1, -1}, (byte[]) phone.get("recordData"));
        Object store = phone.loader.loadClass("javax.microedition.rms.RecordStore")
                .getMethod("openRecordStore", String.class, boolean.class).invoke(null, "ka50_3d", false);
        assertArrayEquals(new byte[]{0, 1, -1}, (byte[]) store.getClass().getMethod("getRecord", int.class).invoke(store, 1));
        assertNull(phone.get("sinValue"));
    }

    /**
     * Widens to int because Arrays.stream has no short[] overload.
     */
    private static int[] toInts(short[] pixels)
    {
        int[] values = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++)
        {
            values[i] = pixels[i];
        }
        return values;
    }
}

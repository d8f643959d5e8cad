/*
 * Boots the game under MicroEmulator's headless host in its own URLClassLoader, whose parent is
 * the platform loader, so every Phone has its own copy of the game's static state, and reaches
 * that state by reflection. Tests drive the canvas by calling keyPressed and keyReleased on their
 * own thread while the game loop runs on another. For that reason every step polls with waitFor,
 * and ready decides when a screen change has settled. Instance methods run on the canvas held in
 * SharkM3D.gameCanvas, and fields are read and written as statics.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

// 在 MicroEmulator 的无窗口宿主中启动真正的 SharkM3D（每部手机一个类加载器），用按键驱动画布
final class Phone
{
    /**
     * Negative codes for the soft, arrow and fire keys; STAR and POUND are the characters '*' and
     * '#'.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42,
            POUND = 35;

    final ClassLoader loader;
    final Class<?> game;
    // 启动时经过的画面
    final java.util.List<Integer> screens = new java.util.ArrayList<>();

    Phone() throws Exception
    {
        URL emulator = org.microemu.app.Headless.class.getProtectionDomain().getCodeSource().getLocation();
        // The game classes and the emulator are loaded only through this loader, not from the test
        // class path.
        loader = new URLClassLoader(new URL[]{new File("target/classes").toURI().toURL(), emulator},
                ClassLoader.getPlatformClassLoader());
        loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class)
                .invoke(null, (Object) new String[]{"--usesystemclassloader", "SharkM3D"});
        game = loader.loadClass("Game3DCanvas");
        // Records each new screen until the menu at 110 has settled.
        waitFor("the menu", () ->
        {
            int screen = num("screen");
            if (screens.isEmpty() || screens.get(screens.size() - 1) != screen)
            {
                screens.add(screen);
            }
            return ready(110);
        });
    }

    // 同一记录库上再启动一个新的 SharkM3D
    void restart() throws Exception
    {
        // Reuses the emulator's Common singleton to start a new MIDlet in the same class loader,
        // so statics persist and the same record store is read.
        Field instance = loader.loadClass("org.microemu.app.Common").getDeclaredField("instance");
        instance.setAccessible(true);
        Object common = instance.get(null);
        common.getClass().getMethod("initMIDlet", boolean.class).invoke(common, true);
        await(110);
    }

    void close() throws Exception
    {
        call("stopGame");
    }

    // 停下游戏线程，再直接检查它的规则
    void halt() throws Exception
    {
        // Calls stopGame first, then waits up to 10 s for the loop thread to end; join returns
        // quietly on timeout.
        close();
        ((Thread) midlet("gameCanvas").getClass().getField("gameThread").get(midlet("gameCanvas"))).join(10000);
    }

    Object midlet(String field) throws Exception
    {
        return loader.loadClass("SharkM3D").getField(field).get(null);
    }

    // MIDlet已调用notifyDestroyed
    boolean destroyed() throws Exception
    {
        Field destroyed = loader.loadClass("javax.microedition.midlet.MIDlet").getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        return (Boolean) destroyed.get(midlet("midlet"));
    }

    Object get(String field) throws Exception
    {
        Field f = game.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    int num(String field) throws Exception
    {
        Object value = get(field);
        // Booleans count as 1 or 0, and other numbers are widened to int.
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    void set(String field, Object value) throws Exception
    {
        Field f = game.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    Object call(String name, Object... args) throws Exception
    {
        for (Method m : game.getDeclaredMethods())
        {
            // Matched by name and argument count only; invoke unboxes the boxed arguments, and
            // instance methods run on the live canvas.
            if (m.getName().equals(name) && m.getParameterCount() == args.length)
            {
                m.setAccessible(true);
                return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : midlet("gameCanvas"), args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    short[][] enemies() throws Exception
    {
        return (short[][]) get("enemyState");
    }

    boolean ready(int screen) throws Exception
    {
        // Settled means the current and target screens match and switchPhase and nextScreen are
        // both 111. On the menu the animation must also be over, and index 1 only counts once a
        // game or chapter exists, since without a save the cursor passes over it.
        return num("screen") == screen && num("switchPhase") == 111 && num("nextScreen") == 111
                && num("targetScreen") == screen && (screen != 110 || num("menuAnimStep") < 0
                && (num("menuIndex") != 1 || num("gameInProgress") + num("chapter") > 0));
    }

    void press(int key) throws Exception
    {
        // Press and release happen in one call, so the loop can miss the key between frames;
        // throttle and fire retry for that reason.
        call("keyPressed", key);
        call("keyReleased", key);
    }

    // 按键并等待到达某个画面
    void go(int key, int screen) throws Exception
    {
        press(key);
        await(screen);
    }

    void await(int screen) throws Exception
    {
        waitFor("screen " + screen, () -> ready(screen));
    }

    void keys(int... keys) throws Exception
    {
        for (int key : keys)
        {
            press(key);
            // 每帧只接受一次按键
            frames(2);
        }
    }

    // 按住一个键直到条件成立
    void hold(int key, Callable<Boolean> until) throws Exception
    {
        call("keyPressed", key);
        waitFor("key " + key, until);
        call("keyReleased", key);
    }

    // 逐档调节油门（另一线程的按键可能被一帧吞掉）
    void throttle(int value) throws Exception
    {
        // One step per press, up or down, giving up after 50 tries.
        for (int tries = 0; num("throttle") != value; tries++)
        {
            assertTrue("throttle " + value, tries < 50);
            press(value > num("throttle") ? '2' : '8');
            frames(2);
        }
    }

    // 打出一个点射
    void fire() throws Exception
    {
        // The weapon row is read once and watched in place while the loop updates gun[1]; each try
        // waits for the cooldown before pressing '5'.
        short[] gun = ((short[][]) get("weapons"))[0];
        int ammo = gun[1];
        for (int tries = 0; gun[1] == ammo; tries++)
        {
            assertTrue("a burst", tries < 50);
            waitFor("the gun", () -> num("fireCooldown") == 0);
            press('5');
            frames(2);
        }
    }

    // 秘籍：# * d d *
    void code(int a, int b) throws Exception
    {
        // '0' + a gives the digit's key code.
        keys(POUND, STAR, '0' + a, '0' + b, STAR);
    }

    // 菜单上选中某一项
    void menu(int item) throws Exception
    {
        // Steps down and waits for the menu to settle after each move, then presses Fire.
        while (num("menuIndex") != item)
        {
            go(DOWN, 110);
        }
        press(FIRE);
    }

    // 新游戏直到任务画面
    Phone mission() throws Exception
    {
        menu(0);
        await(0);
        go(SOFT_RIGHT, 1);
        return this;
    }

    // 等待游戏的帧循环跑过若干帧
    void frames(int count) throws Exception
    {
        for (int i = 0; i < count; i++)
        {
            int timer = num("missionTimer");
            // A frame is a change of missionTimer; leaving the settled mission or a non-zero
            // endCountdown also ends the wait, since the timer may stop then.
            waitFor("a frame", () -> num("missionTimer") != timer || !ready(1) || num("endCountdown") != 0);
        }
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception
    {
        // Polls every 10 ms for up to 60 s, then fails with the description.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }
}

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: starts the built suite's PinballMIDlet in MicroEmulator's headless mode inside the
 * test JVM, presses keys on its canvas and reads the game's state. The game's classes live in the
 * emulator's MIDlet class loader, so they are reached by reflection through that loader.
 */
public final class Game {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT1 = -6, SOFT2 = -7;

    public final MIDlet midlet;
    public final ClassLoader loader;

    private Game(MIDlet midlet) {
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
    }

    /** Starts the game with empty record stores and waits until the MIDlet runs. */
    public static Game start() {
        return start(false);
    }

    /**
     * Starts the game with file-backed record stores (under the test JVM's user.home), keeping
     * those of the earlier start when asked, as a phone keeps them between runs.
     */
    public static Game start(boolean keepRecords) {
        stopAll();
        if (!keepRecords) {
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--quiet", "--resizableDevice", "208", "208", "--rms", "file",
                "--appclasspath", System.getProperty("suite.jar"), "PinballMIDlet"});
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m != before && m.getClass().getName().equals("PinballMIDlet")) {
                Game game = new Game(m);
                waitFor("the canvas", 5000, () -> game.canvas() != null);
                return game;
            }
            sleep(20);
        }
        throw new AssertionError("PinballMIDlet did not start");
    }

    /** Ends the game threads of earlier starts, so that one game runs at a time. */
    @SuppressWarnings("deprecation")
    public static void stopAll() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("PinballCanvas") && e.getMethodName().equals("run")) {
                    t.stop();
                    break;
                }
            }
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    /** The game thread's frames, innermost first, as Class.method. */
    public static List<String> stack() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            List<String> frames = new ArrayList<>();
            for (StackTraceElement e : t.getValue()) {
                frames.add(e.getClassName() + "." + e.getMethodName());
            }
            if (frames.contains("PinballCanvas.run")) {
                return frames;
            }
        }
        return new ArrayList<>();
    }

    private static final List<String> SCREENS = Arrays.asList("PinballCanvas.runMenu",
            "PinballCanvas.showSplashScreen", "Ticker.showDialog", "HighScores.enterName",
            "PinballCanvas.showHighScores", "PinballCanvas.enterMode", "PinballCanvas.updateFrame",
            "PinballCanvas.drawLoadProgress");

    /** What the game shows now: the innermost of its screen loops on the game thread's stack. */
    public static String screen() {
        for (String frame : stack()) {
            if (SCREENS.contains(frame)) {
                return frame.substring(frame.indexOf('.') + 1);
            }
        }
        return "";
    }

    /** Waits until a menu has faded in and takes keys. */
    public void menuReady() {
        waitFor("a menu", 30000, () -> {
            if (screen().equals("showSplashScreen") && read(canvas(), "loadingBackground") != null) {
                tap(SELECT);  // the main menu replays the splash when left idle
            }
            int v = (Integer) read(canvas(), "visibleItems");
            sleep(80);
            return screen().equals("runMenu") && v > 9 && v == (Integer) read(canvas(), "visibleItems");
        });
    }

    /** Picks item i of the menu on screen. */
    public void choose(int item) {
        menuReady();
        for (int i = 0; i < item; i++) {
            tap(DOWN);
        }
        tap(SELECT);
        sleep(300);
    }

    /** From the start: sound on at the prompt, past the splash, to the main menu. */
    public Game toMainMenu() {
        choose(0);
        waitFor("the splash", 20000, () -> read(canvas(), "loadingBackground") != null);
        sleep(300);
        tap(SELECT);
        menuReady();
        return this;
    }

    /** Starts a one-player game on the main table with the hint dialogs off. */
    public Game play() {
        set("Ticker", "infoShown", true);
        choose(0);
        ballOnPlunger();
        return this;
    }

    /** Waits until a ball rests on the plunger, in play. */
    public void ballOnPlunger() {
        waitFor("the ball on the plunger", 30000, () -> screen().equals("updateFrame")
                && getInt("RaceSimulator", "posX") >> 16 == 960 && (Boolean) get("RaceSimulator", "ballInPlay"));
    }

    /**
     * Puts the ball in play at a table position (units) with a speed (units, as RaceSimulator
     * keeps them), once the ball runs free: the table's segments and rules do the rest.
     */
    public void shoot(int x, int y, int speedX, int speedY) {
        waitFor("the ball in play", 30000, () -> screen().equals("updateFrame")
                && (Boolean) get("RaceSimulator", "ballInPlay") && !(Boolean) get("RaceSimulator", "pathRunning")
                && getInt("RaceSimulator", "stage") != 5);
        for (int i = 0; i < 10; i++) {
            set("RaceSimulator", "posX", x << 16);
            set("RaceSimulator", "posY", y << 16);
            set("RaceSimulator", "speedX", speedX << 16);
            set("RaceSimulator", "speedY", speedY << 16);
            sleep(3);
            if (Math.abs((getInt("RaceSimulator", "posX") >> 16) - x) < 30
                    && Math.abs((getInt("RaceSimulator", "posY") >> 16) - y) < 30) {
                return;
            }
        }
        throw new AssertionError("the ball did not take its place");
    }

    public boolean flag(int n) {
        return ((boolean[]) get("GameUtil", "flags"))[n];
    }

    public Object canvas() {
        return Display.getDisplay(midlet).getCurrent();
    }

    public Class<?> type(String name) {
        try {
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** A static field of a game class. */
    public Object get(String cls, String name) {
        try {
            return field(type(cls), name).get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public int getInt(String cls, String name) {
        return ((Number) get(cls, name)).intValue();
    }

    public void set(String cls, String name, Object value) {
        try {
            field(type(cls), name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** A field of a game object. */
    public static Object read(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public static void write(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public Object create(String cls) {
        try {
            return type(cls).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a public method by name (the first with that name and argument count). */
    public static Object call(Object target, String name, Object... args) {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : c.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(target instanceof Class ? null : target, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e.getCause() != null ? e.getCause() : e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    public void press(int key) {
        call(canvas(), "keyPressed", key);
    }

    public void release(int key) {
        call(canvas(), "keyReleased", key);
    }

    /** The key bit PinballCanvas.keyGroups gives a key code. */
    private static int bit(int key) {
        switch (key) {
            case SELECT: case SOFT1: return 1;
            case SOFT2: return 4;
            case LEFT: return 8;
            case RIGHT: return 16;
            case UP: return 32;
            default: return 64;
        }
    }

    /** Presses a key and waits until the game has polled it. */
    public void down(int key) {
        press(key);
        int bit = bit(key);
        waitFor("key " + key + " to be polled", 10000, () -> (getInt("PinballCanvas", "keyState") & bit) != 0
                || (getInt("PinballCanvas", "pendingKeys") & bit) == 0);
    }

    /** Releases a key and waits until the game has polled the release. */
    public void up(int key) {
        release(key);
        int bit = bit(key);
        waitFor("key " + key + " to be released", 10000, () -> (getInt("PinballCanvas", "keyState") & bit) == 0);
        sleep(40);
    }

    /** A press and release that the game sees once. */
    public void tap(int key) {
        down(key);
        up(key);
    }

    public void hold(int key, long ms) {
        down(key);
        sleep(ms);
        up(key);
    }

    /** Waits up to the given time for the condition; fails with the message when it stays false. */
    public static void waitFor(String what, long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}

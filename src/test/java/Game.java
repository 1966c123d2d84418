import java.lang.reflect.Field;
import java.lang.reflect.Method;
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

    /** Starts the game with a fresh in-memory record store and waits until the MIDlet runs. */
    public static Game start() {
        stopAll();
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--quiet", "--resizableDevice", "208", "208",
                "--appclasspath", System.getProperty("suite.jar"), "PinballMIDlet"});
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m != before && m.getClass().getName().equals("PinballMIDlet")) {
                return new Game(m);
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

    /** Presses and releases a key, holding it long enough for the game to poll it. */
    public void tap(int key) {
        press(key);
        sleep(120);
        release(key);
        sleep(120);
    }

    public void hold(int key, long ms) {
        press(key);
        sleep(ms);
        release(key);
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

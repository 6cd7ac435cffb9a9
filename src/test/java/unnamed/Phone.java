package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs GameMIDlet the way MicroEmulator's Headless does: its classes come through the emulator's
 * MIDlet class loader, so the game is reached by reflection, and keys go in as handset key codes.
 */
public final class Phone {
    /**
     * Key codes as handed to the canvas's keyPressed and keyReleased. The number keys are their
     * characters, so KEY_5 is '5', 53.
     */
    public static final int SOFT_LEFT = -21, SOFT_RIGHT = -22, SELECT = -20, UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5;
    public static final int KEY_5 = 53;
    /**
     * Values of the canvas's "state" field, as waitForState compares them.
     */
    public static final int STATE_LOADING = 1, STATE_MAIN_MENU = 2, STATE_STORY = 3, STATE_GAME = 4, STATE_HELP = 9,
            STATE_ABOUT = 10, STATE_SOUND_PROMPT = 16, STATE_SPLASH = 17, STATE_SETTINGS = 18;

    public final Common emulator;
    public MIDlet midlet;

    private Phone(Common emulator) {
        this.emulator = emulator;
    }

    public static Phone start() throws Exception {
        Headless headless = new Headless();
        // Headless keeps its Common in a private field. Reading it lets the test drive the
        // emulator Headless built.
        Phone phone = new Phone((Common) field(Headless.class, "emulator").get(headless));
        // Record stores live in this emulator's memory. A relaunch through launch() keeps them,
        // which SavesTest relies on. A new start() builds a new emulator.
        phone.emulator.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory", "com.sinaflying.engine.GameMIDlet" })),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        phone.launch();
        return phone;
    }

    /** Starts the MIDlet again in the same emulator, as a player does after leaving the game. */
    public void launch() throws Exception {
        // Taken before the start, so the wait below cannot pass on the MIDlet that was already
        // registered.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        emulator.initMIDlet(true);
        // The canvas is also awaited, because press, get and call all go through it.
        waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != before && canvasOf(MIDletBridge.getCurrentMIDlet()) != null);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the game and takes it through the logos, the sound prompt and the title screen. */
    public static Phone bootToMenu(boolean sound) throws Exception {
        Phone phone = start();
        phone.toMenu(sound);
        return phone;
    }

    public void toMenu(boolean sound) throws Exception {
        waitForState(STATE_SOUND_PROMPT);
        // At the sound prompt, SOFT_RIGHT turns sound on and SOFT_LEFT turns it off.
        press(sound ? SOFT_RIGHT : SOFT_LEFT);
        waitForState(STATE_SPLASH);
        press(KEY_5);
        waitForState(STATE_MAIN_MENU);
    }

    /** Moves the main menu's highlight to item and selects it. */
    public void choose(int item) throws Exception {
        // At most 7 presses. A frame passes after each press, so menuIndex shows the move before
        // it is read again.
        for (int i = 0; i < 7 && getInt("menuIndex") != item; i++) {
            press(getInt("menuIndex") < item ? DOWN : UP);
            frames(1);
        }
        // Fails when the item is more than 7 steps away or the highlight never lands on it.
        if (getInt("menuIndex") != item) {
            throw new AssertionError("menu item " + item + " cannot be reached");
        }
        press(KEY_5);
    }

    /** From the main menu, starts chapter 0 or loads a save of a later one, and waits for play. */
    public void playChapter(int chapter) throws Exception {
        // Record 0 becomes the chapter and record 7 becomes 3, the value a new game writes. Item 1
        // starts chapter 0; item 2 loads the record.
        call(null, "Display2", "setRecordValue", 0, chapter);
        call(null, "Display2", "setRecordValue", 7, 3);
        choose(chapter == 0 ? 1 : 2);
        waitForState(STATE_GAME);
        // One whole frame of play, so the level is set up before the test reads it.
        frames(1);
    }

    /**
     * The Graphics that step paints into. It is null until holdFrames runs, and step needs it.
     */
    private Object screen;

    /**
     * Stops the MIDlet's frame loop, so that the test paints each frame itself with step, as the
     * loop would: one paint of the canvas a frame.
     */
    public void holdFrames() throws Exception {
        // Destroying the MIDlet ends its loop. The canvas and its fields stay reachable. The pause
        // lets the loop thread come to rest before the test paints by itself.
        stop();
        screen = graphics(176, 204);
        Thread.sleep(200);
    }

    /** The Graphics of a new off-screen image of the given size, from the phone's own classes. */
    public Object graphics(int width, int height) throws Exception {
        // Loaded through the MIDlet's class loader, so the Graphics matches the one the canvas's
        // paint takes.
        Class<?> image = gameClass("javax.microedition.lcdui.Image");
        return image.getMethod("getGraphics").invoke(image.getMethod("createImage", int.class, int.class).invoke(null, width, height));
    }

    public void step(int frames) throws Exception {
        Method paint = canvas().getClass().getMethod("paint", gameClass("javax.microedition.lcdui.Graphics"));
        for (int i = 0; i < frames; i++) {
            paint.invoke(canvas(), screen);
        }
    }

    /** Steps frames until the check holds, failing after limit frames. */
    public void stepUntil(String what, int limit, Check check) throws Exception {
        // The check runs before each step. With limit 40 it fails only after 40 painted frames
        // still leave it false.
        for (int i = 0; !check.holds(); i++) {
            if (i == limit) {
                throw new AssertionError(what + " did not happen in " + limit + " frames");
            }
            step(1);
        }
    }

    /** From the main menu, holds the frame loop and loads a chapter frame by frame. */
    public void heldChapter(int chapter) throws Exception {
        holdFrames();
        call(null, "Display2", "setRecordValue", 0, chapter);
        call(null, "Display2", "setRecordValue", 7, 3);
        // One DOWN moves the highlight one item. From item 1 it reaches item 2, the load item. The
        // frame between lets the move register before the select.
        press(DOWN);
        step(1);
        press(KEY_5);
        stepUntil("the chapter to load", 40, () -> state() == STATE_GAME);
        step(1);
    }

    /** The attached sprites of the stage whose class has the given simple name. */
    public java.util.List<Object> sprites(String className) throws Exception {
        java.util.List<Object> found = new ArrayList<Object>();
        // Slots may be null.
        for (Object s : (Object[]) get("Level.sprites")) {
            if (s != null && s.getClass().getSimpleName().equals(className) && field(s.getClass(), "attached").getBoolean(s)) {
                found.add(s);
            }
        }
        return found;
    }

    public static int intOf(Object target, String name) throws Exception {
        Object value = field(target.getClass(), name).get(target);
        // Booleans come back as 1 or 0, so flags such as verticalActive compare like numbers.
        return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : ((Number) value).intValue();
    }

    public Object level() throws Exception {
        return get("level");
    }

    public Object hero() throws Exception {
        return field(level().getClass(), "hero").get(level());
    }

    public int hero(String name) throws Exception {
        return intOf(hero(), name);
    }

    public void stop() throws Exception {
        // After the MIDlet has ended, it has no context and stop does nothing. Calling it twice is
        // harmless.
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
    }

    private static Object canvasOf(MIDlet m) {
        try {
            // Any failure gives null, so waitFor keeps polling instead of throwing while the
            // MIDlet is still starting.
            return m == null ? null : field(m.getClass(), "canvas").get(m);
        } catch (Exception e) {
            return null;
        }
    }

    public Object canvas() {
        return canvasOf(midlet);
    }

    /**
     * Press and release at once. Use hold and release for a key that must stay down across frames.
     */
    public void press(int keyCode) throws Exception {
        Object c = canvas();
        c.getClass().getMethod("keyPressed", int.class).invoke(c, keyCode);
        c.getClass().getMethod("keyReleased", int.class).invoke(c, keyCode);
    }

    /** Presses a key and keeps it held until release is called, as the game's held key. */
    public void hold(int keyCode) throws Exception {
        Object c = canvas();
        c.getClass().getMethod("keyPressed", int.class).invoke(c, keyCode);
    }

    public void release(int keyCode) throws Exception {
        Object c = canvas();
        c.getClass().getMethod("keyReleased", int.class).invoke(c, keyCode);
    }

    public Class<?> gameClass(String name) throws Exception {
        // A name without a dot is a class of package unnamed.
        return midlet.getClass().getClassLoader().loadClass(name.indexOf('.') < 0 ? "unnamed." + name : name);
    }

    /** A field of the canvas, or of one of the game's classes when given as Class.field. */
    public Object get(String name) throws Exception {
        // Splits at the first dot. "Level.sprites" is the static field sprites of unnamed.Level; a
        // bare name is an instance field of the canvas.
        int dot = name.indexOf('.');
        if (dot < 0) {
            return field(canvas().getClass(), name).get(canvas());
        }
        return field(gameClass(name.substring(0, dot)), name.substring(dot + 1)).get(null);
    }

    public int getInt(String name) throws Exception {
        // Numbers only. A Boolean field needs get or intOf.
        return ((Number) get(name)).intValue();
    }

    public void set(String name, Object value) throws Exception {
        int dot = name.indexOf('.');
        if (dot < 0) {
            field(canvas().getClass(), name).set(canvas(), value);
        } else {
            field(gameClass(name.substring(0, dot)), name.substring(dot + 1)).set(null, value);
        }
    }

    /** Calls a static method of a game class, or an instance method when target is given. */
    public Object call(Object target, String className, String method, Object... args) throws Exception {
        // Walks up from the target's class, private methods included. The first method found with
        // that name and that many arguments wins, so overloads of equal length are not told apart.
        Class<?> c = target != null ? target.getClass() : gameClass(className);
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        // className is null when a target was given.
        throw new NoSuchMethodException(className + "." + method);
    }

    public int record(int key) throws Exception {
        return ((Integer) call(null, "Display2", "getRecordValue", key)).intValue();
    }

    public int state() throws Exception {
        return getInt("state");
    }

    public void waitForState(int state) throws Exception {
        waitFor("canvas state " + state, () -> state() == state);
    }

    public interface Check {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Check check) throws Exception {
        // Polls every 10 ms for up to 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Lets the game paint n more whole frames; a frame already being painted does not count. */
    public void frames(int n) throws Exception {
        // The count must pass start + n, not reach it. With start 10 and n 1 this waits for 12, so
        // a frame already under way at 10 is not counted.
        int start = ((Number) field(midlet.getClass(), "frameCount").get(null)).intValue();
        waitFor(n + " frames", () -> ((Number) field(midlet.getClass(), "frameCount").get(null)).intValue() > start + n);
    }

    /**
     * Searches superclasses too and opens private fields.
     */
    public static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}

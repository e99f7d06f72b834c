import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's Headless host, as the README starts it, and reaches the
 * running game's fields through the host's MIDlet class loader.
 */
final class Host {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int STAR = 42, POUND = 35;

    /** The path of the running stage's fields. */
    static final String STAGE = "GameCanvas.currentStage.";

    static MIDlet midlet;
    /** Where the host keeps record stores: "memory", or "file" under user.home. */
    static String rms = "memory";

    /** Starts a new game in the host, after stopping the threads of the one before. */
    static void start() {
        start(System.getProperty("midlet.jad"));
    }

    static void start(String jad) {
        if (midlet != null) {
            set("GameCanvas.exitRequested", true);
            set("GameCanvas.soundManager.finished", true);
        }
        MIDlet before = midlet;
        Headless.main(new String[] { "--rms", rms, "GloftSVPF", "--propertiesjad", jad });
        midlet = MIDletBridge.getCurrentMIDlet();
        // The same MIDlet as before means the host started nothing new.
        if (midlet == null || midlet == before) {
            throw new AssertionError("the host did not start the MIDlet");
        }
    }

    /** Starts a game and answers the first menus: English, the sound as asked, the title. */
    static void toMainMenu(boolean sound) {
        start();
        waitFor("GameCanvas.screenState", 24);
        pick(6, 233);
        waitFor("GameCanvas.screenState", 4);
        pick(0, sound ? 3 : 4);
        waitFor("GameCanvas.screenState", 25);
        press(FIRE);
        waitFor("GameCanvas.screenState", 5);
        waitUntil("the main menu takes keys", () -> i("GameCanvas.stateTimer") > 3);
    }

    /** From the main menu: New game, the given world and level, until play begins. */
    static void play(int world, int level) {
        pick(2, 23);
        choose(16, world);
        choose(17, level);
        playBegins();
    }

    /** Waits for the game screen and its first state of play. */
    static void playBegins() {
        waitFor("GameCanvas.screenState", 2);
        waitFor(STAGE + "state", 100);
    }

    static int stage(String field) {
        return i(STAGE + field);
    }

    /** In play: waits until a spin has ended and play takes keys again. */
    static void spinEnds() {
        waitUntil("the spin ends", () -> stage("state") == 100 && stage("spinLevel") == 0);
    }

    /** In play: the left soft key opens the game menu. */
    static void pauseMenu() {
        press(LEFT_SOFT);
        waitFor(STAGE + "state", 90);
    }

    /** In play: the game menu's save and quit, then back to the main menu. */
    static void saveAndQuit() {
        pauseMenu();
        pick(1, 34);
        waitFor(STAGE + "state", 127);
        press(FIRE);
        waitFor("GameCanvas.screenState", 5);
        waitUntil("the main menu takes keys", () -> i("GameCanvas.stateTimer") > 3);
    }

    /** On a picker (16 worlds, 17 levels): moves to an entry and fires. */
    static void choose(int screen, int index) {
        waitFor("GameCanvas.screenState", screen);
        waitUntil("the picker takes keys", () -> i("GameCanvas.stateTimer") > 3);
        while (i("GameCanvas.selectedIndex") != index) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /** On the menu of layout `menu`, moves the cursor to the entry with text id `entry` and fires. */
    static void pick(int menu, int entry) {
        int[] layout = ((int[][]) get("GameCanvas.menuLayouts"))[menu];
        // On screen state 5 the cursor is scrollOffset; elsewhere it is menuCursor.
        String cursor = i("GameCanvas.screenState") == 5 ? "GameCanvas.scrollOffset" : "GameCanvas.menuCursor";
        // On the game screen (state 2), readiness is read from the stage's frame counter rather
        // than stateTimer.
        waitUntil("the menu takes keys", () -> i(i("GameCanvas.screenState") == 2 ? "GameCanvas.currentStage.frame" : "GameCanvas.stateTimer") > 3);
        // A layout's entries start at index 2. Bounding the tries by the layout length makes a
        // missing entry fail instead of looping.
        for (int tries = 0; layout[i(cursor) + 2] != entry; tries++) {
            if (tries > layout.length) {
                throw new AssertionError("no entry " + entry + " in menu " + menu);
            }
            press(DOWN);
        }
        press(FIRE);
    }

    /**
     * A key pressed, held until a frame has seen it, and released, the way the host gives a key;
     * returns when the next frame has begun, so the frame that took the key is done.
     */
    static void press(int key) {
        // No lock and no key left over, so the press reaches a frame as a new key.
        waitUntil("input is unlocked", () -> i("GameCanvas.inputLockFrames") == 0 && i("GameCanvas.lastKeys") == 0);
        call("GloftSVPF.instance.gameCanvas", "keyPressed", key);
        waitUntil("a frame sees key " + key, () -> i("GameCanvas.lastKeys") != 0 || i("GameCanvas.currentKeys") == 0);
        call("GloftSVPF.instance.gameCanvas", "keyReleased", key);
        // lastKeys drops back to 0 only once a frame after the release has run.
        waitUntil("a frame after key " + key, () -> i("GameCanvas.lastKeys") == 0);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    interface Condition {
        boolean holds();
    }

    static void waitUntil(String what, Condition condition) {
        // Polls every 10 ms and gives up after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            sleep(10);
        }
    }

    static void waitFor(String path, int value) {
        try {
            // The null check comes first, so a field that is not yet set keeps the wait going
            // instead of failing in i().
            waitUntil(path + " is " + value, () -> get(path) != null && i(path) == value);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", it is " + get(path));
        }
    }

    static Class<?> type(String name) {
        try {
            // The game's classes must come from the MIDlet's loader. The same names loaded here
            // would be separate classes with their own statics.
            return midlet.getClass().getClassLoader().loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // Only fields declared on this exact class are found, not those of its superclasses.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The value at a path: a class of the game, then its static field, then fields of that. */
    static Object get(String path) {
        // The part up to the second dot is class and static field. "GameCanvas.currentStage.state"
        // reads the static currentStage and then its state.
        int dot = path.indexOf('.', path.indexOf('.') + 1);
        String first = dot < 0 ? path : path.substring(0, dot);
        try {
            Object value = field(type(first.substring(0, first.indexOf('.'))), first.substring(first.indexOf('.') + 1)).get(null);
            return dot < 0 ? value : get(value, path.substring(dot + 1));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The value at a path of fields from an object of the game. */
    static Object get(Object target, String path) {
        try {
            for (String name : path.split("\\.")) {
                // A null partway along the path gives null instead of an exception.
                target = target == null ? null : field(target.getClass(), name).get(target);
            }
            return target;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int i(String path) {
        // Fails with a NullPointerException when the value is null.
        return ((Number) get(path)).intValue();
    }

    static boolean b(String path) {
        return (Boolean) get(path);
    }

    static void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        // One dot means a static field; otherwise the field is set on the object at the prefix.
        if (path.indexOf('.') == dot) {
            try {
                field(type(path.substring(0, dot)), path.substring(dot + 1)).set(null, value);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        } else {
            set(get(path.substring(0, dot)), path.substring(dot + 1), value);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A new object of a class of the game. */
    static Object create(String name) {
        try {
            java.lang.reflect.Constructor<?> constructor = type(name).getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method, found by name and argument count, on the object at a path or on a class. */
    static Object call(String path, String name, Object... args) {
        // A path with no dot names a class, and the method is called as static.
        return path.indexOf('.') < 0 ? call(type(path), null, name, args) : call(get(path), name, args);
    }

    static Object call(Object target, String name, Object... args) {
        return call(target.getClass(), target, name, args);
    }

    static Object call(Class<?> type, Object target, String name, Object... args) {
        // The first method with this name and argument count wins, searching the class itself
        // before its superclasses.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    try {
                        return method.invoke(target, args);
                    } catch (ReflectiveOperationException e) {
                        // Reports the game's own exception rather than the reflection wrapper.
                        throw new AssertionError(e.getCause() != null ? e.getCause() : e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name + " on " + type.getName());
    }
}

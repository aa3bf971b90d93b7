package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;

/**
 * Runs the real MIDlet in MicroEmulator (headless) and plays it with its keys.
 * The game's classes are loaded by the emulator's MIDlet class loader, so they are
 * reached by reflection.
 */
final class Game {

    /**
     * Key codes passed to the canvas's keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * Indexes into the world's layers array, compared with its layer field.
     */
    static final int TITLE = 0, MENU = 1, BATTLE = 2, SHOP = 3, MAP = 4;
    /** What the emulator reports, such as URLs the game asks the device to open. */
    static final List<String> messages = new CopyOnWriteArrayList<>();

    static {
        // Collects the text of every emulator message for the whole test run. start() clears it.
        org.microemu.app.ui.Message.addListener((level, title, text, error) -> messages.add(text));
    }

    final Object midlet;
    final Object canvas;
    /** The dialog lines confirmed so far. */
    final List<String> lines = new CopyOnWriteArrayList<>();

    private Game(Object midlet) {
        this.midlet = midlet;
        this.canvas = get(midlet, "canvas");
    }

    static Game start() {
        messages.clear();
        org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320", "engine.GameMIDlet"});
        return new Game(MIDletBridge.getCurrentMIDlet());
    }

    /** Ends the MIDlet as the device would. */
    void stop() {
        set(canvas, "running", false);
        waitFor("the MIDlet to end", this::destroyed);
        sleep(500);
    }

    boolean destroyed() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    // ------------------------------------------------------------------ reaching the game

    Class<?> type(String name) {
        try {
            // The game's classes must come from the MIDlet's loader. The test's own loader would
            // give separate classes whose statics are not the running game's.
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    Object statics(String className, String field) {
        try {
            return field(type(className), field).get(null);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a static method of a game class. */
    Object callStatic(String className, String method, Object... args) {
        return invoke(type(className), null, method, args);
    }

    Object make(String className, Object... args) {
        try {
            // The first public constructor with a matching count wins. Argument types are not
            // compared, so overloads of equal arity may pick the wrong one.
            for (java.lang.reflect.Constructor<?> c : type(className).getConstructors()) {
                if (c.getParameterCount() == args.length) {
                    return c.newInstance(args);
                }
            }
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        throw new IllegalArgumentException("no constructor of " + className);
    }

    static Object get(Object o, String name) {
        try {
            return field(o.getClass(), name).get(o);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static int getInt(Object o, String name) {
        return ((Number) get(o, name)).intValue();
    }

    static void set(Object o, String name, Object value) {
        try {
            field(o.getClass(), name).set(o, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static Object call(Object o, String name, Object... args) {
        return invoke(o.getClass(), o, name, args);
    }

    private static Object invoke(Class<?> type, Object o, String name, Object... args) {
        // The method is matched by name and argument count only, searching from the class up
        // through its superclasses. The first match is called, including private ones.
        for (Class<?> k = type; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(o, args);
                    } catch (InvocationTargetException e) {
                        Throwable cause = e.getCause();
                        // The game's own runtime exceptions are rethrown unwrapped. Checked ones
                        // are wrapped.
                        throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + name + " in " + type);
    }

    private static Field field(Class<?> type, String name) {
        // A subclass field hides a superclass field of the same name.
        for (Class<?> k = type; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + type);
    }

    // ------------------------------------------------------------------ the game's state

    Object world() {
        return get(canvas, "world");
    }

    int layer() {
        Object world = world();
        // -1 until the world exists.
        return world == null ? -1 : getInt(world, "layer");
    }

    Object current() {
        return ((Object[]) get(world(), "layers"))[layer()];
    }

    /** The scene of the title layer: LogoScreen, TitleScreen or EndScreen. */
    String scene() {
        Object world = world();
        if (world == null || layer() != TITLE) {
            return null;
        }
        Object scene = get(current(), "scene");
        return scene == null ? null : scene.getClass().getSimpleName();
    }

    Object dialog() {
        return get(world(), "dialog");
    }

    boolean dialogOpen() {
        // false before the world exists, so polling loops can start early.
        return world() != null && (Boolean) get(dialog(), "open");
    }

    String dialogText() {
        return (String) get(dialog(), "text");
    }

    Object map() {
        return get(world(), "mapLayer");
    }

    Object sprite(int id) {
        return call(map(), "getSprite", id);
    }

    int[] position() {
        Object player = sprite(0);
        return new int[] {getInt(player, "tileCol"), getInt(player, "tileRow")};
    }

    int money() {
        return getInt(world(), "money");
    }

    Vector<?> party() {
        return (Vector<?>) get(world(), "fighters");
    }

    Object fighter(int index) {
        return party().elementAt(index);
    }

    int stat(Object fighter, int stat, int column) {
        return (Integer) call(fighter, "getStatValue", stat, column);
    }

    Object item(int id) {
        return callStatic("unnamed.GameData", "findItem", id);
    }

    int count(int itemId) {
        // hasItemCount(id, 1) guards the lookup. Fewer than one gives 0.
        return (Boolean) callStatic("unnamed.GameData", "hasItemCount", itemId, 1) ? getInt(item(itemId), "count") : 0;
    }

    // ------------------------------------------------------------------ playing

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, 15000, condition);
    }

    void waitFor(String what, long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        // Runtime exceptions from the condition count as not yet true and are retried every 20 ms.
        // AssertionErrors from the condition are not caught and end the wait at once.
        while (true) {
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException e) {
                // the game changed under the look; look again
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    void down(int key) {
        call(canvas, "keyPressed", key);
    }

    void up(int key) {
        call(canvas, "keyReleased", key);
    }

    /** Waits until the game has drawn n more frames. */
    void frames(int n) {
        for (int i = 0; i < n; i++) {
            // A frame is counted by a change of frameCount. Each frame gets the full default
            // timeout.
            int frame = getInt(canvas, "frameCount");
            waitFor("a frame", () -> getInt(canvas, "frameCount") != frame);
        }
    }

    /** A short press, held for two frames. */
    void press(int key) {
        down(key);
        frames(2);
        up(key);
        frames(2);
    }

    void touch(int x, int y) {
        call(canvas, "pointerPressed", x, y);
        frames(2);
        call(canvas, "pointerReleased", x, y);
        frames(2);
    }

    /** Waits through the logo pages and answers the sound prompt. */
    Game title(boolean sound) {
        // The logo pages can take longer than the default 15 seconds. On the prompt, cursor 0
        // turns sound on and DOWN moves to off.
        waitFor("the sound prompt", 30000, () -> "TitleScreen".equals(scene()));
        frames(2);
        if (!sound) {
            press(DOWN);
        }
        press(FIRE);
        // Reads TitleScreen.started, which the game sets once the prompt is answered.
        waitFor("the title menu", () -> (Boolean) statics("unnamed.TitleScreen", "started"));
        return this;
    }

    /** Starts a new game from the title and closes the opening line. */
    Game newGame() {
        title(true);
        frames(2);
        // The title cursor starts on entry 1 when a save record exists, so this picks whatever
        // entry that is.
        press(FIRE);
        waitFor("the village", () -> layer() == MAP && dialogOpen());
        closeDialogs();
        lines.clear();
        return this;
    }

    /** Confirms dialogs until none is open and the script queue is empty. */
    void closeDialogs() {
        long end = System.currentTimeMillis() + 20000;
        // Dialogs marked autoClose are waited out, not confirmed. The loop also waits for the
        // script queue to empty.
        while (dialogOpen() || !((Vector<?>) get(world(), "queue")).isEmpty()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("a dialog stays open: " + dialogText());
            }
            if (dialogOpen() && !(Boolean) get(dialog(), "autoClose")) {
                confirm();
            } else {
                sleep(50);
            }
        }
    }

    /** Presses fire on the open dialog, keeping its text. */
    void confirm() {
        String text = dialogText();
        // Repeated presses on the same text record it once.
        if (lines.isEmpty() || !lines.get(lines.size() - 1).equals(text)) {
            lines.add(text);
        }
        press(FIRE);
    }

    /** Waits for a dialog and answers it with the option at the given index. */
    void choose(int option) {
        long end = System.currentTimeMillis() + 15000;
        // Earlier plain dialogs are confirmed until one with options appears.
        while (!(dialogOpen() && get(dialog(), "options") != null)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no choice came");
            }
            if (dialogOpen()) {
                confirm();
            } else {
                sleep(30);
            }
        }
        lines.add(dialogText());
        end = System.currentTimeMillis() + 15000;
        while (true) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the question's text does not end: " + dialogText());
            }
            waitFor("the text shown", () -> !(Boolean) get(dialog(), "textComplete"));
            // While fewer characters are shown than the text holds, fire turns the page before the
            // options are chosen.
            if (!pageLeft()) {
                break;
            }
            press(FIRE);
        }
        for (int i = 0; i < option; i++) {
            // Options are reached by pressing RIGHT from the first one.
            press(RIGHT);
        }
        press(FIRE);
        waitFor("the choice taken", () -> !dialogOpen() || get(dialog(), "options") == null);
    }

    private boolean pageLeft() {
        return getInt(dialog(), "charsShown") < dialogText().length();
    }

    /** Runs one command through the game's script queue, as its events do. */
    void run(String... command) {
        call(world(), "pushArgs", command, false);
        waitFor("the command " + command[0], () -> ((Vector<?>) get(world(), "queue")).isEmpty());
        // The queue empties when the command is taken. The pause lets its effect show.
        sleep(100);
    }

    /** Puts the player on a map tile through the game's own map command. */
    void goTo(int mapId, int col, int row, int dir) {
        run("map", String.valueOf(mapId), String.valueOf(col), String.valueOf(row), String.valueOf(dir));
        waitFor("the map", () -> layer() == MAP && position()[0] == col && position()[1] == row);
    }

    /** Holds an arrow key until the player steps or bumps into what blocks it, then lets go. */
    void step(int key) {
        waitFor("the hero to stand", this::standing);
        int[] from = position();
        // A success is a change of tile, or a started step facing the key's direction. The key is
        // released after every try. After three failed tries no error is raised here.
        for (int attempt = 0; attempt < 3; attempt++) {
            down(key);
            try {
                frames(2);
                waitFor("a step", 700, () -> !java.util.Arrays.equals(position(), from)
                        || (Boolean) get(sprite(0), "moved") && getInt(sprite(0), "direction") == direction(key));
                break;
            } catch (AssertionError e) {
                // the first press after a pause may only turn the hero: press again
            } finally {
                up(key);
            }
        }
        waitFor("the step done", this::standing);
    }

    /** The hero has no step under way, or the map stands still for a dialog. */
    boolean standing() {
        // A pause or another layer counts as standing, so a step that opens a dialog does not time
        // out.
        return getInt(world(), "pauseCount") > 0 || layer() != MAP
                || !(Boolean) get(sprite(0), "moved") && getInt(sprite(0), "stepsLeft") == 0;
    }

    void walk(int key, int steps) {
        for (int i = 0; i < steps; i++) {
            step(key);
        }
    }

    static int direction(int key) {
        // 0 up, 1 right, 2 down. Any other key gives 3.
        return key == UP ? 0 : key == RIGHT ? 1 : key == DOWN ? 2 : 3;
    }


    // ------------------------------------------------------------------ menus and battles

    /** Opens the menu from the map with the right soft key. */
    void openMenu() {
        press(SOFT_RIGHT);
        waitFor("the menu", () -> layer() == MENU);
        frames(2);
    }

    /** Moves a menu's cursor at its current depth to the given entry. */
    void cursorTo(Object menu, int index) {
        // Relies on DOWN wrapping around. At most 20 presses are made before asserting.
        for (int i = 0; i < 20 && cursor(menu) != index; i++) {
            press(DOWN);
        }
        assertCursor(menu, index);
    }

    static int cursor(Object menu) {
        return (Integer) call(menu, "getCursor", getInt(menu, "depth"));
    }

    static int column(Object menu) {
        return (Integer) call(menu, "getColumn", getInt(menu, "depth"));
    }

    private static void assertCursor(Object menu, int index) {
        if (cursor(menu) != index) {
            throw new AssertionError("the cursor stays at " + cursor(menu) + ", not " + index);
        }
    }

    /** Index of the item with the given id in a list of ItemRef. */
    static int indexOf(Vector<?> list, int itemId) {
        for (int i = 0; i < list.size(); i++) {
            if (getInt(list.elementAt(i), "index") == itemId) {
                return i;
            }
        }
        throw new AssertionError("item " + itemId + " is not listed");
    }

    Object battle() {
        return ((Object[]) get(world(), "layers"))[BATTLE];
    }

    /** The units of the battle, party and enemies. */
    java.util.List<Object> units() {
        Object ring = get(battle(), "units");
        java.util.List<Object> units = new java.util.ArrayList<>();
        for (int i = 0; i < getInt(ring, "count"); i++) {
            units.add(call(ring, "peekAt", i));
        }
        return units;
    }

    Object enemy(int index) {
        int n = 0;
        for (Object unit : units()) {
            // n only counts enemies, because it is incremented only after the enemy test passes.
            if ((Boolean) get(unit, "enemy") && n++ == index) {
                return unit;
            }
        }
        throw new AssertionError("no enemy " + index);
    }

    /**
     * Confirms battle lines and dialogs until a party member is to choose a command (returned),
     * or the battle is over, or a choice is asked (null).
     */
    Object awaitTurn() {
        long end = System.currentTimeMillis() + 60000;
        while (layer() == BATTLE) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no turn came");
            }
            Object battle = battle();
            // currentUnit is read before the checks and read again on return, one frame later.
            Object unit = get(battle, "currentUnit");             // an enemy only while it picks its move
            // The order matters: a choice returns null, a plain dialog is confirmed, and pending
            // battle messages are pressed through before a party turn is reported.
            if (dialogOpen() && get(dialog(), "options") != null) {
                return null;
            } else if (dialogOpen()) {
                confirm();
            } else if (getInt(get(battle, "messages"), "count") > 0) {
                press(FIRE);
            } else if (unit != null && !(Boolean) get(unit, "enemy") && getInt(battle, "phase") == 0 && getInt(battle, "bannerTimer") == 0
                    && getInt(get(battle, "notices"), "count") == 0) {
                frames(1);
                return get(battle, "currentUnit");
            } else {
                frames(1);
            }
        }
        return null;
    }

    /** Chooses a battle command (0 attack, 1 magic, 2 items, 3 escape), the entry of its list, then the target. */
    void command(int command, int entry, int target) {
        if (layer() != BATTLE || get(battle(), "currentUnit") == null) {
            throw new AssertionError("no party member's turn to take command " + command);
        }
        Object menu = get(battle(), "cursorMenu");
        cursorTo(menu, command);
        press(FIRE);
        if (command == 1 || command == 2) {
            waitFor("the list", () -> getInt(menu, "depth") == 1);
            cursorTo(menu, entry);
            press(FIRE);
        }
        // Escape (3) has no target and does not wait for the phase to change.
        if (command < 3) {
            waitFor("the targets", () -> column(menu) == 3);
            cursorTo(menu, target);
            press(FIRE);
            waitFor("the command taken", () -> getInt(battle(), "phase") != 0 || layer() != BATTLE);
        }
    }

    /** Confirms dialogs until a battle starts. */
    void untilBattle() {
        waitFor("a battle", 30000, () -> {
            // Dialogs are confirmed only outside battle, so the battle's first lines are left for
            // awaitTurn.
            if (dialogOpen() && layer() != BATTLE) {
                confirm();
            }
            return layer() == BATTLE;
        });
    }

    /** Attacks the first enemy at each turn until the battle is over. */
    void fightOut() {
        long end = System.currentTimeMillis() + 120000;
        // The loop also ends when a choice is asked, since awaitTurn returns null then.
        while (awaitTurn() != null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the battle does not end");
            }
            command(0, 0, 0);
        }
    }
}

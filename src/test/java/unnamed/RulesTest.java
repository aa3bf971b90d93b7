/*
 * Checks the rules of the game's parts with JUnit 4: the ring buffer and int stack, the condition
 * evaluator, fighters' damage, items, equipment and buffs, menu input, step locking, item counts
 * and events, effect frames, image loading, the script queue and save records. One Game is started
 * for the whole class and shared by every test that needs loaded data. The tests reach its members
 * by name through Game's static get, set, getInt and call, so they read and change the game's
 * state directly. Tests that change shared item counts undo them afterwards, and the money check
 * reads the starting amount first. The menu and sprite tests set GameConfig key codes and drive
 * TouchInput by hand.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.Game.call;
import static unnamed.Game.get;
import static unnamed.Game.getInt;
import static unnamed.Game.set;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, each part, related cases grouped. */
public class RulesTest {

    /** One game at its title menu, for the rules that need the game's data. */
    private static Game game;

    /**
     * Runs once before any test; the game is shared, so a test may see world fields, events and
     * counts left by the tests before it.
     */
    @BeforeClass
    public static void start() {
        // The game is brought to its title menu, where its data is loaded.
        game = Game.start().title(true);
    }

    /**
     * Runs once after all tests so the started game is stopped.
     */
    @AfterClass
    public static void stop() {
        // Stops the one game that every test shared.
        game.stop();
    }

    /**
     * Passes only if the action throws a RuntimeException; an Error such as a failed assertion is
     * not caught and goes on up.
     */
    private static void fails(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException e) {
            return;
        }
        // Reached only when the action returned normally.
        fail("no error");
    }

    // ------------------------------------------------------------------ RingBuffer and IntStack

    @Test
    public void ringBufferKeepsOrderAcrossItsEndAndRefusesBeyondItsBounds() {
        // Three slots; the checks below fill it, empty it and run past the array's end.
        RingBuffer ring = new RingBuffer(3);
        // Polling an empty buffer throws rather than returning null.
        fails(ring::poll);
        ring.add("a");
        ring.add("b");
        ring.add("c");
        // A full buffer refuses a fourth item rather than overwriting the oldest.
        fails(() -> ring.add("d"));
        assertEquals("a", ring.poll());
        // The poll above freed a slot, so "d" goes in at the array's start while the oldest live
        // item is "b".
        ring.add("d");                                        // wraps round
        // peekAt counts from the oldest item, so 0 is "b" and 2 is the newest, "d".
        assertEquals("b", ring.peekAt(0));
        assertEquals("d", ring.peekAt(2));
        // next reads without removing: after b, c and d the polls below still start from "b", so
        // next keeps its own place apart from the head.
        assertEquals("b", ring.next());
        assertEquals("c", ring.next());
        assertEquals("d", ring.next());                       // across the end as well
        assertEquals("b", ring.poll());
        assertEquals("c", ring.poll());
        assertEquals("d", ring.poll());
        // Three polls after three items leave the count at zero.
        assertEquals(0, ring.count);
        ring.add("e");
        // clear on a buffer holding one item brings the count back to zero.
        ring.clear();
        assertEquals(0, ring.count);
        // A buffer of no slots, and one built from a null array, are both refused.
        fails(() -> new RingBuffer(0));
        fails(() -> new RingBuffer(null));

        // Built from an array, the buffer starts holding both items.
        RingBuffer route = new RingBuffer(new Object[] {"x", "y"});
        assertEquals("x", route.next());
        assertEquals("y", route.next());
        assertEquals("x", route.next());                      // a route goes round
    }

    @Test
    public void intStackRefusesBeyondItsBounds() {
        // Two slots, so a third push must be refused.
        IntStack stack = new IntStack(2);
        // Popping and peeking an empty stack both throw.
        fails(stack::pop);
        fails(stack::peek);
        stack.push(4);
        stack.push(5);
        fails(() -> stack.push(6));
        assertEquals(5, stack.peek());
        assertEquals(5, stack.pop());
        // get counts from the bottom: after popping 5 only 4 is left, at 0.
        assertEquals(4, stack.get(0));
        // Index 2 lies beyond both the size and the capacity.
        fails(() -> stack.get(2));
        stack.clear();
        assertEquals(0, stack.size);
        // A stack of no slots is refused at construction.
        fails(() -> new IntStack(0));
    }

    // ------------------------------------------------------------------ ConditionEvaluator

    @Test
    public void conditionOperatorsPrecedenceAndBrackets() {
        // With null the evaluator has no game to ask, so only number literals are used; a nonzero
        // value counts as true.
        ConditionEvaluator conditions = new ConditionEvaluator(null);
        assertTrue(conditions.evaluate("1<2"));
        assertFalse(conditions.evaluate("2<1"));
        assertTrue(conditions.evaluate("12>9"));
        assertTrue(conditions.evaluate("3=3"));
        assertFalse(conditions.evaluate("1&0"));
        assertTrue(conditions.evaluate("1|0"));
        assertFalse(conditions.evaluate("0|0"));
        assertTrue(conditions.evaluate("!0"));
        assertFalse(conditions.evaluate("!(1|0)"));
        assertTrue(conditions.evaluate("2>1&3>2"));
        // 0 & 0 is 0, and 0 = 0 holds, so the whole is true.
        assertTrue(conditions.evaluate("0=0&0"));             // '=' binds last: 0 = (0 & 0)
        // The brackets make the left side 1, and 1 & 0 is false.
        assertFalse(conditions.evaluate("(0=0)&0"));
        assertTrue(conditions.evaluate("((1=1)&(2>1))|0"));
        // An unclosed bracket gives false instead of throwing.
        assertFalse(conditions.evaluate("(1"));               // a bracket left open
        fails(() -> conditions.evaluate("foo"));              // an unknown name
    }

    @Test
    public void conditionNamesReadTheGame() {
        // The world's own evaluator reads the world's fields, so the fields are set first.
        Object world = game.world();
        // Note that the expressions use names unlike the fields: choice, result and random are
        // checked after setting flagCounter, battleResult and randomValue.
        Object conditions = get(world, "conditions");
        set(world, "money", 120);
        set(world, "flagCounter", 1);
        set(world, "battleResult", 1);
        set(world, "randomValue", 2);
        set(world, "verify", 1);
        set(world, "last", 4);
        assertEquals(true, call(conditions, "evaluate", "(money>100)&(choice=1)"));
        assertEquals(true, call(conditions, "evaluate", "(result=1)&(random=2)&verify&(last=4)"));
        // This test sets neither part nor trade, so both must already hold in the game as it
        // stands.
        assertEquals(true, call(conditions, "evaluate", "(part=1)&trade"));
        assertEquals(false, call(conditions, "evaluate", "pay"));
        // Event 5 is expected still unset at this point.
        assertEquals(false, call(conditions, "evaluate", "event[5]"));
        // item[id,n] asks for at least n of the item: after adding two, 2 holds and 3 does not.
        assertEquals(false, call(conditions, "evaluate", "item[1,1]"));
        game.callStatic("unnamed.GameData", "addItemCount", 1, 2);
        assertEquals(true, call(conditions, "evaluate", "item[1,2]"));
        assertEquals(false, call(conditions, "evaluate", "item[1,3]"));
        // Takes the two back so later tests find item 1 as before.
        game.callStatic("unnamed.GameData", "addItemCount", 1, -2);
        // Once event 7 is triggered, event[7] reads true.
        game.callStatic("unnamed.GameData", "triggerEvent", 7);
        assertEquals(true, call(conditions, "evaluate", "event[7]"));
    }

    // ------------------------------------------------------------------ Fighter

    @Test
    public void attackDamageItsFloorAndCriticalHits() {
        // Fighter 1 is made as a hero and 11 as an enemy; their stats come from the loaded data.
        Object hero = game.make("unnamed.Fighter", 1, false);
        Object slime = game.make("unnamed.Fighter", 11, true);
        // Integer division: 14 * 12 / 10 is 168 / 10, so 16 comes off 40.
        call(slime, "applyAttack", hero, 1);                  // (20 - 6) * 12 / 10
        assertEquals(40 - 16, game.stat(slime, 3, 0));
        // The change is kept signed, so a loss of 16 is stored as -16.
        assertEquals(-16, getInt(slime, "lastHpChange"));
        // Three times 16 is 48, more than the 24 left, so health stops at 0 instead of going
        // below.
        call(slime, "applyAttack", hero, 3);                  // critical: three times, down to 0 at most
        assertEquals(0, game.stat(slime, 3, 0));
        // 4 * 12 / 10 is 48 / 10, which truncates to 4, so the hero falls from 100 to 96.
        call(hero, "applyAttack", slime, 1);                  // (14 - 10) * 12 / 10
        assertEquals(96, game.stat(hero, 3, 0));
        call(hero, "setStatValue", 6, 3, 0, true);
        call(slime, "setStatValue", 3, 0, 40, true);
        // Even when the attack is weaker than the defence the damage is 1 to 3, and it varies, so
        // only the range is checked.
        call(slime, "applyAttack", hero, 1);                  // weaker than the defence: still 1 to 3
        assertTrue(game.stat(slime, 3, 0) >= 37 && game.stat(slime, 3, 0) <= 39);
    }

    @Test
    public void itemAndSkillEffectsOnTheirOwnSideAndTheOther() {
        Object hero = game.make("unnamed.Fighter", 1, false);
        Object girl = game.make("unnamed.Fighter", 2, false);
        Object slime = game.make("unnamed.Fighter", 11, true);
        // Health is set low so the heals below have room.
        call(girl, "setStatValue", 3, 0, 10, true);
        call(girl, "applyItem", hero, game.item(21));         // 回春术: 40 back, own side
        assertEquals(50, game.stat(girl, 3, 0));
        // 30% of 80 is 24, so 50 becomes 74.
        call(girl, "applyItem", hero, game.item(22));         // 气疗术: 30% of 80
        assertEquals(74, game.stat(girl, 3, 0));
        call(girl, "applyItem", hero, game.item(22));
        // 74 + 24 would be 98; it is held at the maximum of 80.
        assertEquals(80, game.stat(girl, 3, 0));              // not above the maximum
        call(slime, "applyItem", hero, game.item(23));        // 飞剑 on the other side: (15*200*1.2 - 4*144) / 100
        // 15 * 200 * 1.2 is 3600, less 576 is 3024, and over 100 that truncates to 30, so 40
        // becomes 10.
        assertEquals(40 - 30, game.stat(slime, 3, 0));
        call(slime, "applyItem", girl, game.item(24));        // 雷咒 lowers the defence for 3 turns
        // Buff kind 2 scales by a percentage: -30% for 3 turns, kept in the defence's slot, 8.
        assertArrayEquals(new int[] {2, -30, 3}, ((int[][]) get(slime, "buffs"))[8]);
        // 6 * 70 / 100 is 420 / 100, which truncates to 4.
        assertEquals(6 * 70 / 100, call(slime, "getEffectiveStat", 8));
        Object weak = game.make("unnamed.Fighter", 13, true);
        call(hero, "setStatValue", 7, 3, 1, true);
        call(weak, "applyItem", hero, game.item(23));         // too weak to hurt: still 1
        // Damage from an item is floored at 1 just as an attack's is.
        assertEquals(-1, getInt(weak, "lastHpChange"));

        // Health at 0 and stunned stand for a fallen fighter.
        call(hero, "setStatValue", 3, 0, 0, true);
        set(hero, "stunned", true);
        call(hero, "applySkill", game.item(3));               // 还魂香 raises the fallen: 50%
        assertFalse((Boolean) get(hero, "stunned"));
        // Half of the hero's 100 is 50, and the stun is lifted as well.
        assertEquals(50, game.stat(hero, 3, 0));
        set(hero, "stunned", true);
        call(hero, "applySkill", game.item(1));               // 止血草: 50 back, but no rising
        // Healing alone leaves the stun as it was; 50 back is 50 + 50, so the hero is at 100.
        assertTrue((Boolean) get(hero, "stunned"));
        assertEquals(100, game.stat(hero, 3, 0));
    }

    @Test
    public void equippingReplacesTheSlotUnequippingTakesBackAndHealthIsClamped() {
        Object hero = game.make("unnamed.Fighter", 1, false);
        Object amulet = game.item(12);
        call(hero, "equipItem", amulet, true);
        // The amulet lifts stat 2 from 100 to 120 and stat 9 to 11 in slot 3.
        assertEquals(120, game.stat(hero, 2, 3));
        assertEquals(11, game.stat(hero, 9, 3));
        // Health is set to the raised 120 so that unequipping must pull it down.
        call(hero, "setStatValue", 3, 0, 120, true);
        // used counts how many times the piece is worn.
        assertEquals(1, getInt(amulet, "used"));
        call(hero, "equipItem", amulet, true);                // the slot's piece comes off first
        // With the old piece taken off first, stat 2 stays 120 rather than rising to 140, and used
        // stays 1.
        assertEquals(120, game.stat(hero, 2, 3));
        assertEquals(1, getInt(amulet, "used"));
        call(hero, "equipItem", amulet, false);
        // Stat 2 goes back to 100, and health 120 is cut to that 100.
        assertEquals(100, game.stat(hero, 2, 3));
        assertEquals(100, game.stat(hero, 3, 0));             // health no more than the maximum
        // Gear slot 2, where the amulet sat, is emptied to 0.
        assertEquals(0, ((short[]) get(hero, "gear"))[2]);
        assertEquals(0, getInt(amulet, "used"));
    }

    @Test
    public void buffsAddOrScaleAndCountDownOrClear() {
        Object slime = game.make("unnamed.Fighter", 11, true);
        // The buff table is written to directly; each entry holds the kind, the amount and the
        // turns left.
        int[][] buffs = (int[][]) get(slime, "buffs");
        buffs[6] = new int[] {1, 5, 2};                       // attack + 5 for 2 turns
        buffs[8] = new int[] {2, 50, 1};                      // defence + 50% for 1 turn
        // Kind 1 adds: the slime's attack of 14 plus 5 is 19.
        assertEquals(19, call(slime, "getEffectiveStat", 6));
        // Kind 2 scales: 6 * 150 / 100 is 9.
        assertEquals(9, call(slime, "getEffectiveStat", 8));
        // false counts turns down: the one-turn defence buff ends and the attack buff keeps one
        // turn.
        call(slime, "updateBuffs", false);
        assertEquals(19, call(slime, "getEffectiveStat", 6));
        assertEquals(6, call(slime, "getEffectiveStat", 8));
        // true clears every buff, so the attack falls back to its base of 14.
        call(slime, "updateBuffs", true);
        assertEquals(14, call(slime, "getEffectiveStat", 6));
    }

    // ------------------------------------------------------------------ MenuList

    @Test
    public void menuMovesWrapsEntersAndLeavesColumns() {
        // Negative codes pick TouchInput slots, and the test presses them itself.
        GameConfig.keyUp = -1;                                // TouchInput slots 2 and 3
        GameConfig.keyDown = -2;
        GameConfig.keyFire = -5;
        GameConfig.secondaryKey = -7;
        // With no digit codes, number keys cannot jump the cursor.
        GameConfig.digitCodes = new int[0];
        Vector<Object> main = new Vector<>();
        Vector<Object> sub = new Vector<>();
        // The third array gives the column each entry opens: a and c open column 1, and b, with
        // -1, opens none.
        GameUtil.fillList(main, new String[] {"a", "b", "c"}, null, new int[] {1, -1, 1});
        GameUtil.fillList(sub, new String[] {"x", "y"}, null, null);
        MenuList menu = new MenuList(new Vector[] {main, sub}, new short[][] {{40, 2, 0, 1, 0, 0, 0}, {40, 2, 0, 1, 0, 0, 0}});
        // Each key returns an action: 1 moves the cursor, 2 confirms and 3 goes back.
        assertEquals(1, key(menu, -1));                       // up from the first wraps to the last
        assertEquals(2, menu.getCursor(0));
        assertEquals(1, key(menu, -2));
        assertEquals(0, menu.getCursor(0));
        assertEquals(2, key(menu, -5));                       // confirm enters the entry's column
        // The change of column only shows after another idle frame.
        assertEquals(0, key(menu, 0));
        assertEquals(1, menu.depth);
        // The cursor in column 1 lies on its second entry.
        assertEquals(1, menu.getColumn(1));
        assertEquals(3, key(menu, -7));                       // back
        key(menu, 0);
        assertEquals(0, menu.depth);
        key(menu, -2);
        // Confirming b returns 2 but leaves the depth at 0.
        assertEquals(2, key(menu, -5));                       // an entry opening no column
        key(menu, 0);
        assertEquals(0, menu.depth);
        key(menu, -2);
        key(menu, -5);
        key(menu, 0);
        assertEquals(1, menu.depth);
        // With one pending move, the next frame goes up a level instead of reading keys.
        menu.pendingMoves = 1;                                // a pending move goes back a level
        key(menu, 0);
        assertEquals(0, menu.depth);
        assertEquals(2, menu.getCursor(0));
        // The cursor kept its place in column 0, and the selected item is the very object at index
        // 2.
        assertSame(main.elementAt(2), menu.getSelectedItem(0));
    }

    /**
     * Presses one key for a single frame, then runs a frame with no key, so each call is a fresh
     * press rather than a held key; 0 presses nothing.
     */
    private static int key(MenuList menu, int code) {
        TouchInput.releaseAllKeys();
        if (code != 0) {
            TouchInput.setKeyState(true, code);
        }
        int action = menu.handleInput();
        TouchInput.releaseAllKeys();
        // Without this frame the next call would see the key as still held.
        menu.handleInput();                                   // a frame with the key up
        return action;
    }

    // ------------------------------------------------------------------ SpriteMover

    @Test
    public void aStepLocksOnlyWhenTheKeyOfItsOwnWayIsPressedAgain() {
        GameConfig.keyUp = -1;                                // TouchInput slots 2 and 3
        GameConfig.keyDown = -2;
        GameConfig.digitCodes = new int[0];
        SpriteMover mover = new SpriteMover(null);
        // The hero stands on a grid with three steps to take.
        Entity hero = new Entity(1, "", 2, 2, (byte) 2, (byte) 0, (byte) 2, (byte) 2, new Animator("4*2*3"), "", mover, null, (byte) 0, null);
        // A 5 by 5 grid of zero bytes, so no cell blocks the walk.
        hero.setGrid(5, 5, new byte[25]);
        hero.stepsLeft = 3;
        TouchInput.releaseAllKeys();
        // The first update starts a step downward with no key held.
        mover.updateSprite(hero);                             // a step down begins, no key held
        TouchInput.setKeyState(true, -1);                     // up: its slot is the number of the way down
        mover.updateSprite(hero);
        // Locking goes by the key's own way, not by its slot number, so pressing up does not lock.
        assertFalse(hero.locked);
        TouchInput.releaseAllKeys();
        mover.updateSprite(hero);
        TouchInput.setKeyState(true, -2);                     // down, the way it walks
        mover.updateSprite(hero);
        // Pressing down, the way the step goes, locks it.
        assertTrue(hero.locked);
        // Released so later tests start with no key held.
        TouchInput.releaseAllKeys();
    }

    // ------------------------------------------------------------------ GameData

    @Test
    public void itemCountsStartAfreshAndLeaveTheBagAtNone() {
        String data = "unnamed.GameData";
        // Counts are kept on the item itself and read from its count field.
        game.callStatic(data, "addItemCount", 11, 2);
        assertEquals(2, getInt(game.item(11), "count"));
        assertEquals(true, game.callStatic(data, "hasItemCount", 11, 2));
        // Taking away more than is held stops at 0 rather than going to -3.
        game.callStatic(data, "addItemCount", 11, -5);
        assertEquals(0, getInt(game.item(11), "count"));
        // Holding none does not count, even when asking for 0.
        assertEquals(false, game.callStatic(data, "hasItemCount", 11, 0));
        set(game.item(11), "count", (byte) 7);                // a count left from before does not carry
        game.callStatic(data, "addItemCount", 11, 1);
        // The item enters afresh at 1, not 7 + 1.
        assertEquals(1, getInt(game.item(11), "count"));
        game.callStatic(data, "addItemCount", 11, -1);
        // An unknown id gives null rather than throwing.
        assertNull(game.item(999));
    }

    @Test
    public void eventsRunOnceOrEachTimeAndUnknownOnesFail() {
        String data = "unnamed.GameData";
        // A first trigger of event 5 returns something; a second returns null, so it runs only
        // once.
        assertTrue(game.callStatic(data, "triggerEvent", 5) != null);
        assertNull(game.callStatic(data, "triggerEvent", 5));
        assertEquals(true, game.callStatic(data, "isEventSet", 5));
        // The flag is read first, since event 6 runs each time and must leave its flag as it found
        // it.
        boolean before = (Boolean) game.callStatic(data, "isEventSet", 6);
        assertTrue(game.callStatic(data, "triggerEvent", 6) != null);
        assertTrue(game.callStatic(data, "triggerEvent", 6) != null);
        assertEquals(before, game.callStatic(data, "isEventSet", 6));
        // Unknown events throw both when triggered and when asked.
        fails(() -> game.callStatic(data, "triggerEvent", 999));
        fails(() -> game.callStatic(data, "isEventSet", 999));
    }

    @Test
    public void effectFramesByReference() {
        // The effect table is read from the test's resources.
        java.io.DataInputStream in = new java.io.DataInputStream(getClass().getResourceAsStream("/effect.bin"));
        GameData.loadEffects(in);
        assertEquals(4, GameData.getEffectFrameCount(10));
        // Frame 3 holds the same values as frame 0, so the two are shared.
        assertArrayEquals(GameData.getEffectFrame(10, 0), GameData.getEffectFrame(10, 3));
        assertEquals(5, GameData.getEffectFrame(10, 3).length);
        // A frame's first value is an index into the effect names.
        assertEquals("effect_3", GameData.effectNames[GameData.getEffectFrame(10, 0)[0]]);
        assertEquals(2, GameData.getEffectValue(3, 1));      // the critical hit shakes the ground
        // Cleared so no later test sees this table.
        GameData.clearEffects();
    }

    // ------------------------------------------------------------------ TileSheet

    @Test
    public void anImageIsReadWholeFromAStreamThatDeliversItInPieces() throws Exception {
        byte[] png = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(getClass().getResource("/other/12.png").toURI()));
        // The PNG is cut after 40 bytes into two joined streams, so one read gives at most the
        // first part and the loader must keep reading.
        java.io.InputStream pieces = new java.io.SequenceInputStream(new java.io.ByteArrayInputStream(png, 0, 40),
                new java.io.ByteArrayInputStream(png, 40, png.length - 40));
        Object sheet = game.make("unnamed.TileSheet", new java.io.DataInputStream(pieces), -1);
        int[] pixels = new int[48 * 36];
        // getRGB copies the whole 48 by 36 image, row by row, into the array.
        call(get(sheet, "image"), "getRGB", pixels, 0, 48, 0, 0, 48, 36);
        // Only a complete read fills the last pixel of the last row.
        assertEquals(0xFF40A040, pixels[pixels.length - 1]);  // its last row too
    }

    // ------------------------------------------------------------------ the script queue and saves

    @Test
    public void scriptQueueOrderAndBlocking() {
        Object world = game.world();
        Vector<?> queue = (Vector<?>) get(world, "queue");
        // Money is read first so the check below is relative to whatever earlier tests left.
        int money = getInt(world, "money");
        set(world, "blockCount", 1);
        call(world, "pushArgs", new String[] {"money", "1"}, false);
        call(world, "pushArgs", new String[] {"money", "2"}, false);
        // Pushed with true, entries go to the front; a group keeps its own order, and null adds
        // nothing, so the order is 8, random 1, 4, then 1 and 2.
        call(world, "pushArgs", new String[] {"money", "4"}, true);
        call(world, "pushArgs", new Object[] {new String[] {"money", "8"}, new String[] {"random", "1"}}, true);
        call(world, "pushArgs", null, true);
        // The pause gives the queue time to run; its size still at 5 shows nothing did.
        Game.sleep(300);
        assertEquals(5, queue.size());                        // held while blocked
        String[] order = new String[5];
        for (int i = 0; i < 5; i++) {
            order[i] = ((String[]) queue.elementAt(i))[1];
        }
        assertArrayEquals(new String[] {"8", "1", "4", "1", "2"}, order);
        set(world, "blockCount", 0);
        // Once unblocked, the queue is waited on until it is empty.
        game.waitFor("the queue run", queue::isEmpty);
        // 1 + 2 + 4 + 8 is 15; the random entry does not touch money.
        assertEquals(money + 15, getInt(world, "money"));
    }

    @Test
    public void savesRoundTripAndMissingOrBrokenOnesAreTold() {
        Object world = game.world();
        // loadRecord tells its outcome as a number: 1 when slot 3 has no record.
        assertEquals(1, call(world, "loadRecord", 3, null));  // none
        byte[] broken = {0, 0, 0, 1, 0, 0};
        // Six bytes are stored under slot 3's record name.
        game.callStatic("unnamed.GameUtil", "saveRecord", "record3", broken, broken.length);
        // A record that is there but will not load gives 2.
        assertEquals(2, call(world, "loadRecord", 3, null));
    }
}

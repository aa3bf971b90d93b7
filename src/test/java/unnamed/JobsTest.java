/*
 * Plays the real MIDlet in the headless emulator through the Game helper, one test per feature.
 * Each test starts a fresh MIDlet, sends key and pointer events to the canvas, waits on the game's
 * own fields by polling, and asserts on values it reads by reflection. Most tests begin with
 * Game.start().newGame(), which leaves the party in the village with no dialog open and the line
 * log empty. Many then use goTo or script commands such as "money", "item" and "fight" to reach a
 * state quickly, and set stats with setStatValue to take chance out of battles. The @After hook
 * ends the MIDlet after each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import org.junit.After;
import org.junit.Test;

/** One test a job: the MIDlet in the emulator, played with its keys. */
public class JobsTest {

    /**
     * JUnit makes a new instance for each test, so this starts null every time and is set only by
     * the test's Game.start call.
     */
    private Game game;

    /**
     * Runs after every test, failing ones included; if a test failed before Game.start returned,
     * game is still null and there is nothing to stop.
     */
    @After
    public void stop() {
        if (game != null) {
            // Where the test already quit the MIDlet, stop's wait for destroyed() succeeds on its
            // first check, so this adds only the 500 ms sleep.
            game.stop();
        }
    }

    @Test
    public void startShowsTheLogoPagesThenTheTitle() {
        // start clears the static message log and launches the emulator on a 240 by 320 resizable
        // device, then wraps whatever MIDlet the bridge reports as current.
        game = Game.start();
        // The literal is boxed to Integer for assertEquals(Object, Object), so this passes only if
        // the field holds an int; a short or long of the same value would not compare equal.
        assertEquals(240, game.statics("unnamed.GameConfig", "viewWidth"));
        assertEquals("1", game.statics("unnamed.GameData", "name"));
        assertNotNull(game.statics("unnamed.GameData", "extraText"));
        // Only the length of extraIds is checked, not its contents.
        assertEquals(8, ((int[]) game.statics("unnamed.GameData", "extraIds")).length);
        game.waitFor("the logo pages", () -> "LogoScreen".equals(game.scene()));
        // pageIndex counts from 0, so 2 is the third page; it is read from the current title
        // scene, which must still be a LogoScreen at that moment.
        game.waitFor("the third logo page", 20000,
                () -> "LogoScreen".equals(game.scene()) && getInt(get(game.current(), "scene"), "pageIndex") == 2);
        game.waitFor("the title", 20000, () -> "TitleScreen".equals(game.scene()));
        // Checked only once the TitleScreen is up, because the logo scene is the one using this
        // resource.
        assertNull(game.callStatic("unnamed.GameData", "findResource", "other_0"));   // the logo pages let go
    }

    @Test
    public void soundPromptThenTitleMusic() {
        game = Game.start();
        // These steps repeat Game.title(false) by hand so that started can be checked as false
        // while the prompt is still waiting for an answer.
        game.waitFor("the sound prompt", 30000, () -> "TitleScreen".equals(game.scene()));
        game.frames(2);
        assertFalse((Boolean) game.statics("unnamed.TitleScreen", "started"));
        // DOWN moves the prompt's cursor to its second option, the one title(false) also picks.
        game.press(DOWN);
        game.press(FIRE);
        game.waitFor("the title menu", () -> (Boolean) game.statics("unnamed.TitleScreen", "started"));
        Object sound = game.callStatic("unnamed.SoundManager", "getInstance");
        // After the second answer the volume is 0, yet the title track's name is already recorded,
        // which is what lets setVolume start it below.
        assertEquals(0, getInt(sound, "volume"));
        assertEquals("0.mid", get(sound, "currentName"));
        call(sound, "setVolume", 33);                         // sound on again: the title music starts
        assertNotNull(get(sound, "player"));
    }

    @Test
    public void newGameSetsUpThePartyAndTheVillage() {
        // newGame has already confirmed the opening lines and emptied game.lines, so the state
        // read here is the one right after the intro.
        game = Game.start().newGame();
        assertEquals(2, game.party().size());
        assertEquals("李逍遥", get(game.fighter(0), "name"));
        assertEquals("林月如", get(game.fighter(1), "name"));
        assertEquals(100, game.money());
        // count returns 0 unless hasItemCount finds at least one, so 3 here means item 1 exists in
        // the bag with three of it.
        assertEquals(3, game.count(1));
        assertEquals(1, getInt(game.map(), "mapId"));
        // position reads sprite 0's tileCol and tileRow, so the hero starts at column 10, row 12.
        assertEquals(10, game.position()[0]);
        assertEquals(12, game.position()[1]);
        // The track name changes once the village map loads, compared with "0.mid" on the title.
        assertEquals("5.mid", get(game.callStatic("unnamed.SoundManager", "getInstance"), "currentName"));
    }

    @Test
    public void titleMenuActions() {
        // title(true) answers the prompt with its first option and returns only after
        // TitleScreen.started turns true.
        game = Game.start().title(true);
        // current() is the title layer here because layer() is TITLE, so its scene is the
        // TitleScreen with the menu.
        Object title = get(game.current(), "scene");
        Object menu = get(title, "menu");
        game.press(DOWN);
        game.press(DOWN);
        // getCursor takes the depth explicitly, so this reads depth 0 even if the menu has moved
        // deeper.
        assertEquals(2, game.call(menu, "getCursor", 0));
        game.press(FIRE);                                     // 音量设置
        // Each entry opens its sub-list in its own column, and the wait on column 3 is how the
        // test knows the volume list is shown.
        game.waitFor("the volume list", () -> Game.column(menu) == 3);
        // Depth 1 is the sub-list; its cursor starts on the current setting, which is 1 after the
        // sound prompt was answered with the first option.
        assertEquals(1, game.call(menu, "getCursor", 1));      // 较小, the setting now
        game.press(DOWN);
        game.press(FIRE);                                     // 较大
        game.waitFor("the volume set", () -> getInt(menu, "depth") == 0);
        // The static level and the sound manager's volume are both checked, so a change that
        // updates only one of them fails here.
        assertEquals(2, game.statics("unnamed.GameCanvas", "volumeLevel"));
        assertEquals(66, getInt(game.callStatic("unnamed.SoundManager", "getInstance"), "volume"));

        game.press(DOWN);
        game.press(FIRE);                                     // 联网设置
        // The connection list is column 4; UP from where its cursor opens picks the entry checked
        // by settingFlag below.
        game.waitFor("the connection list", () -> Game.column(menu) == 4);
        game.press(UP);
        game.press(FIRE);                                     // 直连
        game.waitFor("the connection set", () -> getInt(menu, "depth") == 0);
        assertEquals(false, game.statics("unnamed.GameCanvas", "settingFlag"));

        // After the connection entry the cursor sits at 3, so each scrollText call moves one entry
        // down: help at 4 shows in column 2, about at 5 in column 5.
        scrollText(title, menu, 2, "scrollOffset");          // 游戏帮助
        scrollText(title, menu, 5, "aboutScrollOffset");     // 关于

        game.press(DOWN);
        game.press(FIRE);                                     // 更多游戏
        // The device's request to open a page shows up as an emulator message, caught by the
        // listener Game registers in its static block.
        game.waitFor("the URL asked for", () -> Game.messages.stream().anyMatch(m -> m.contains("http://127.0.0.1:8080/")));
        game.sleep(300);
        // The short sleep gives the MIDlet time to exit if the request made it quit; it must still
        // be the current MIDlet.
        assertFalse(game.destroyed());

        game.press(DOWN);
        // Only the key-down is sent: press would then wait for two more frames, which an ended
        // MIDlet may not draw, so its wait could time out.
        game.down(FIRE);                                      // 退出游戏
        game.waitFor("the MIDlet to end", game::destroyed);
    }

    /** Opens the next title entry, a text in the given column, scrolls it down and goes back. */
    private void scrollText(Object title, Object menu, int column, String offset) {
        // The caller's entries are in order, so one DOWN from the last one reached lands on the
        // entry to open.
        game.press(DOWN);
        game.press(FIRE);
        game.waitFor("the text", () -> Game.column(menu) == column);
        // DOWN is held rather than pressed so the text keeps scrolling; the offset goes negative
        // as the text moves up, and below -2 shows it moved more than a little.
        game.down(DOWN);
        game.waitFor("the text scrolled", () -> getInt(title, offset) < -2);
        game.up(DOWN);
        // The right soft key backs out of the text to the list at depth 0, leaving the cursor on
        // this entry for the next call.
        game.press(SOFT_RIGHT);
        game.waitFor("the title list", () -> getInt(menu, "depth") == 0);
    }

    @Test
    public void walkingBlockedByWallsWithTheCameraFollowing() {
        game = Game.start().newGame();
        Object map = game.map();
        // offsetX is the camera's horizontal shift in pixels, read before the first step to
        // compare after it.
        int offset = getInt(map, "offsetX");
        game.step(RIGHT);
        assertEquals(11, game.position()[0]);
        // One step right moves the camera by 16 pixels, the width of one tile: from column 10 to
        // 11 the offset drops by 16.
        assertEquals(offset - 16, getInt(map, "offsetX"));
        game.walk(RIGHT, 8);
        assertEquals(18, game.position()[0]);                 // column 19 is wall
        // Eight more steps would reach column 19, but the wall stops the hero at 18; the offset
        // stops at 240 - 320 = -80, a 20-tile map on a 240-pixel screen.
        assertEquals(240 - 20 * 16, getInt(map, "offsetX"));  // the camera stops at the map's edge
        // x = 40 on a 240-wide screen is in the left zone, so the touch makes the hero step left,
        // from 18 to 17.
        game.touch(40, 240);                                  // the left zone
        game.waitFor("a step left", () -> game.position()[0] == 17);
        game.step(UP);
        assertEquals(11, game.position()[1]);
        // Slot animStep % 2 keeps the byte seen on even steps and on odd steps; the check needs
        // both non-zero, so both have been filled, and different, so the tile changed between
        // steps.
        byte[] frames = new byte[2];
        game.waitFor("the water animating", () -> {
            frames[getInt(map, "animStep") % 2] = ((byte[]) get(map, "animTiles"))[1];
            return frames[0] != frames[1] && frames[0] != 0 && frames[1] != 0;
        });
    }

    @Test
    public void peopleWanderWalkRoutesAndTurnToThePlayerWhenBumped() {
        game = Game.start().newGame();
        Object wanderer = game.sprite(1);
        Object patrol = game.sprite(2);
        // Starts as min and max sentinels: 99 for the minima, 0 for the maxima; slots 0 and 1
        // track the patrol's column, slots 2 and 3 the wanderer's tile.
        int[] seen = {99, 0, 99, 0};
        game.waitFor("the patrol's route", 30000, () -> {
            int col = getInt(patrol, "tileCol");
            seen[0] = Math.min(seen[0], col);
            seen[1] = Math.max(seen[1], col);
            int wanderCol = getInt(wanderer, "tileCol");
            // An AssertionError is not a RuntimeException, so it escapes waitFor's catch and fails
            // the test at once if the wanderer strays more than 2 tiles from (5, 5).
            assertTrue(Math.abs(wanderCol - 5) <= 2 && Math.abs(getInt(wanderer, "tileRow") - 5) <= 2);
            // col + 10 * row gives each tile near (5, 5) its own number, such as 55 for (5, 5) and
            // 56 for (6, 5), so differing min and max show the wanderer moved.
            seen[2] = Math.min(seen[2], wanderCol + 10 * getInt(wanderer, "tileRow"));
            seen[3] = Math.max(seen[3], wanderCol + 10 * getInt(wanderer, "tileRow"));
            // Returns only when the patrol has covered columns 14 to 17 and is back at 14, and the
            // wanderer has stood on at least two tiles.
            return seen[0] == 14 && seen[1] == 17 && getInt(patrol, "tileCol") == 14 && seen[2] != seen[3];
        });

        // Direction 1 is what direction(RIGHT) gives, so the hero faces the teller standing to the
        // right.
        game.goTo(1, 14, 15, 1);
        Object teller = game.sprite(8);
        assertEquals(2, getInt(teller, "shape"));
        // The hero cannot enter the teller's tile, so step ends once the hero turns and bumps,
        // which is what starts the talk.
        game.step(RIGHT);
        game.waitFor("the fortune", () -> game.dialogOpen());
        assertEquals(3, getInt(teller, "shape"));             // turned to the player
        assertTrue(game.dialogText().startsWith("(算命先生："));
        game.closeDialogs();
        // A full second with no new dialog shows that standing against the teller does not restart
        // the talk.
        game.sleep(1000);
        assertFalse(game.dialogOpen());                      // once per bump
        game.step(RIGHT);
        game.waitFor("the fortune again", () -> game.dialogOpen());
        game.closeDialogs();
    }

    @Test
    public void dialogsWithSpeakerFacePagesChoicesAndNotices() {
        game = Game.start().newGame();
        // Direction 0 faces up, toward the chief one row above.
        game.goTo(1, 10, 5, 0);
        game.step(UP);                                        // the chief
        game.waitFor("the chief", () -> game.dialogOpen());
        // Kept and read again at the chest below, which relies on the world keeping the same
        // dialog object between dialogs.
        Object dialog = game.dialog();
        assertTrue(game.dialogText().startsWith("(村长：)年轻人"));
        assertEquals(11, getInt(dialog, "icon"));
        // textComplete false together with charsShown below the text length shows the text is
        // longer than one page.
        game.waitFor("the first page", () -> !(Boolean) get(dialog, "textComplete"));
        assertTrue(getInt(dialog, "charsShown") < game.dialogText().length());
        game.press(FIRE);
        // After FIRE the reveal restarts partway into the text, so revealFrom above 0 marks the
        // second page.
        game.waitFor("the second page", () -> getInt(dialog, "revealFrom") > 0);
        // choose pages through the rest of the question, then picks option 0 and waits until the
        // options are gone.
        game.choose(0);                                       // 愿意
        assertEquals(0, getInt(game.world(), "flagCounter"));
        game.closeDialogs();
        // The chief's script gives item 40, the same item the guard test grants with the "item"
        // command.
        assertEquals(1, game.count(40));
        Object quest = ((java.util.Vector<?>) get(game.world(), "log")).lastElement();
        assertEquals("消灭村外的妖怪", get(quest, "label"));
        assertEquals(1, getInt(quest, "value"));

        game.goTo(1, 15, 10, 1);
        game.step(RIGHT);                                     // the chest
        // autoClose marks a notice that closes by itself; closeDialogs does not confirm such
        // dialogs and only waits for them.
        game.waitFor("the notice", () -> game.dialogOpen() && (Boolean) get(dialog, "autoClose"));
        assertTrue(game.dialogText().contains("得到金创药"));
        game.waitFor("the notice to close by itself", () -> !game.dialogOpen());
    }

    @Test
    public void oneShotAndRepeatableEvents() {
        game = Game.start().newGame();
        game.goTo(1, 15, 10, 1);
        game.step(RIGHT);                                     // the chest, once
        game.closeDialogs();
        // Item 2 was absent after newGame, so one in the bag is exactly the chest's gift.
        assertEquals(1, game.count(2));
        game.step(RIGHT);
        game.waitFor("the empty chest", () -> game.dialogOpen());
        assertTrue(game.dialogText().contains("箱子是空的"));
        game.closeDialogs();
        // The second opening shows the empty-chest line and gives nothing more.
        assertEquals(1, game.count(2));

        game.goTo(1, 3, 17, 2);
        game.step(DOWN);                                      // the well, each time
        game.waitFor("the well", () -> game.dialogOpen());
        game.closeDialogs();
        // The well's event flag 6 is set after the first visit and cleared after the second, so
        // the event toggles each time it runs.
        assertEquals(true, game.callStatic("unnamed.GameData", "isEventSet", 6));
        game.step(DOWN);
        game.waitFor("the well again", () -> game.dialogOpen());
        game.closeDialogs();
        assertEquals(false, game.callStatic("unnamed.GameData", "isEventSet", 6));

        game.goTo(1, 12, 15, 2);
        game.step(DOWN);                                      // the spot at (12, 16)
        game.waitFor("the spot's line", () -> game.dialogOpen());
        game.closeDialogs();
        // The spot raises money from 100 to 110 once; stepping off and on again gives no line and
        // no money.
        assertEquals(110, game.money());
        game.step(UP);
        game.step(DOWN);
        game.sleep(500);
        assertFalse(game.dialogOpen());
        assertEquals(110, game.money());
    }

    @Test
    public void theGuardPushesBackUntilTheChiefsLetterThenTheDoorLeadsOut() {
        game = Game.start().newGame();
        game.goTo(1, 10, 21, 2);
        game.step(DOWN);
        game.waitFor("the guard", () -> game.dialogOpen());
        assertTrue(game.dialogText().contains("没有村长的信"));
        game.closeDialogs();
        // After the talk the hero is pushed back to row 21, and moved false shows the push has
        // finished.
        game.waitFor("pushed back", () -> game.position()[1] == 21 && !(Boolean) get(game.sprite(0), "moved"));

        // Puts item 40 in the bag through the script queue, as the chief's talk does.
        game.run("item", "40", "1");
        game.step(DOWN);
        game.step(DOWN);
        // With the item the guard lets the hero through, and the second step reaches the exit to
        // map 2.
        game.waitFor("the field", () -> getInt(game.map(), "mapId") == 2 && game.layer() == MAP);
        game.waitFor("the hero on the field", () -> game.position()[0] == 10 && game.position()[1] == 1);
    }

    @Test
    public void conditionsOnRandomPositionsMoneyPartAndTrade() {
        game = Game.start().newGame();
        // Leaves 100 - 60 = 40 money, low enough for the teller's remark about money that is
        // asserted below.
        game.run("money", "-60");
        game.goTo(1, 15, 14, 2);
        game.step(DOWN);                                      // the fortune teller, from the north
        game.closeDialogs();
        // confirm logs each new line, and newGame cleared the log, so index 0 is the first line of
        // this talk.
        java.util.List<String> lines = game.lines;
        int luck = getInt(game.world(), "randomValue");
        // randomValue picks one of three openings; any value outside 0 to 2 throws here and fails
        // the test.
        assertEquals(new String[] {"(算命先生：)大吉！", "(算命先生：)中吉。", "(算命先生：)小凶……"}[luck], lines.get(0));
        assertTrue(lines.contains("(算命先生：)你从北边来。"));
        assertFalse(lines.contains("(算命先生：)你不是从北边来的。"));
        assertTrue(lines.contains("(算命先生：)你的钱不多了。"));
        assertTrue(lines.contains("(算命先生：)这是第一部。"));
    }

    @Test
    public void shopBuysUntilMoneyOrNineAndSellsAtSixtyPercent() {
        game = Game.start().newGame();
        // Direction 3 faces left, toward the shopkeeper at column 4.
        game.goTo(1, 5, 10, 3);
        game.step(LEFT);                                      // the shopkeeper
        game.choose(0);                                       // 购买
        game.waitFor("the shop", () -> game.layer() == SHOP);
        Object shop = game.current();
        Object menu = get(shop, "menu");
        assertEquals(0, Game.cursor(menu));                   // 止血草, 20
        game.press(FIRE);
        game.waitFor("buy or cancel", () -> Game.column(menu) == 1);
        game.press(FIRE);
        // The herb costs 20: the count goes from 3 to 4 and money from 100 to 80.
        game.waitFor("bought", () -> game.count(1) == 4);
        assertEquals(80, game.money());
        game.waitFor("the list", () -> getInt(menu, "depth") == 0);

        // The sword costs 100, more than the 80 left, so buying is refused with a notice and money
        // stays 80.
        game.cursorTo(menu, 3);                               // 铁剑, 100
        game.press(FIRE);
        game.waitFor("refused", () -> game.dialogOpen());
        assertEquals("余额不足", game.dialogText());
        assertEquals(80, game.money());
        game.waitFor("the notice gone", () -> !game.dialogOpen());

        // Money becomes 1080, enough to buy herbs up to the cap.
        game.run("money", "1000");
        game.cursorTo(menu, 0);
        while (game.count(1) < 9) {
            int before = game.count(1);
            game.press(FIRE);
            game.waitFor("buy or cancel", () -> Game.column(menu) == 1);
            game.press(FIRE);
            // Waiting for depth 0 as well ensures the list is back before the next FIRE; five buys
            // take the count from 4 to 9.
            game.waitFor("bought", () -> game.count(1) == before + 1 && getInt(menu, "depth") == 0);
        }
        game.press(FIRE);
        game.waitFor("refused at nine", () -> game.dialogOpen());
        assertEquals("已达该物品上限", game.dialogText());
        // Five herbs at 20 each: 1080 - 100 = 980, unchanged by the refused press.
        assertEquals(1080 - 5 * 20, game.money());
        game.waitFor("the notice gone", () -> !game.dialogOpen());

        game.press(SOFT_RIGHT);
        game.waitFor("back on the map", () -> game.layer() == MAP);
        // The hero still faces the shopkeeper, so step bumps him again and reopens his question.
        game.step(LEFT);
        game.choose(1);                                       // 出售
        game.waitFor("the shop", () -> game.layer() == SHOP);
        // displayItems holds what can be sold, and indexOf finds the herb's row by its item id.
        java.util.Vector<?> goods = (java.util.Vector<?>) get(shop, "displayItems");
        game.cursorTo(menu, Game.indexOf(goods, 1));
        game.press(FIRE);
        game.waitFor("sell or cancel", () -> Game.column(menu) == 2);
        game.press(FIRE);
        game.waitFor("sold", () -> game.count(1) == 8);
        // Selling pays 60 percent of 20, which is 12, on top of 980; the herb count falls from 9
        // to 8.
        assertEquals(980 + 12, game.money());
    }

    @Test
    public void menuShowsTheQuestLogAndEachMembersStatus() {
        game = Game.start().newGame();
        call(game.fighter(1), "setStatValue", 4, 3, 0, true);  // a member without magic
        call(game.fighter(1), "setStatValue", 5, 0, 0, true);
        game.openMenu();
        Object screen = game.current();
        Object menu = get(screen, "listView");
        // Image is loaded through the MIDlet's class loader, so the screen's paint is given a
        // Graphics of that same class.
        Object image = game.callStatic("javax.microedition.lcdui.Image", "createImage", 240, 320);
        call(screen, "paint", call(image, "getGraphics"));
        int[] pixel = new int[1];
        // Arguments are the array, offset 0, scan length 1, then x = 92, y = 193 and a 1 by 1
        // area, so exactly one pixel is read.
        call(image, "getRGB", pixel, 0, 1, 32 + 60, 50 + 143, 1, 1);
        // 0xFF7F5B29 is an opaque colour as getRGB returns it, with the alpha byte in front.
        assertEquals(0xFF7F5B29, pixel[0]);                   // the line under the second member: all of the list drawn
        game.press(FIRE);                                     // 任务
        // The quest log is column 8; with no quest taken yet its text is the placeholder.
        game.waitFor("the quest log", () -> Game.column(menu) == 8);
        assertEquals("# ???", get(screen, "questText"));
        game.press(SOFT_RIGHT);
        game.waitFor("the main list", () -> getInt(menu, "depth") == 0);
        game.cursorTo(menu, 1);
        game.press(FIRE);                                     // 属性
        game.waitFor("the status", () -> Game.column(menu) == 7);
        // In the status view RIGHT moves to the next member, so statusIndex goes from 0 to 1.
        game.press(RIGHT);
        assertEquals(1, getInt(screen, "statusIndex"));
        game.press(SOFT_RIGHT);
        game.waitFor("the main list", () -> getInt(menu, "depth") == 0);
        game.press(SOFT_RIGHT);
        game.waitFor("back on the map", () -> game.layer() == MAP);
    }

    @Test
    public void menuEquipsAndUnequipsWithTheStatComparison() {
        game = Game.start().newGame();
        Object hero = game.fighter(0);
        // Stat 6 in column 3 is 20 before any weapon is worn.
        assertEquals(20, game.stat(hero, 6, 3));
        game.openMenu();
        Object screen = game.current();
        Object menu = get(screen, "listView");
        game.cursorTo(menu, 2);
        game.press(FIRE);                                     // 装备
        game.waitFor("the gear", () -> Game.column(menu) == 1);
        game.press(FIRE);                                     // 武器
        game.waitFor("the weapons", () -> Game.column(menu) == 4);
        game.cursorTo(menu, 1);                               // 铁剑
        // The comparison shows +8 for stat 6 while the sword is only highlighted, before it is
        // worn.
        game.waitFor("the comparison", () -> ((int[]) get(screen, "compareStatSums"))[6] == 8);
        game.press(FIRE);
        game.waitFor("equipped", () -> ((short[]) get(hero, "gear"))[0] == 10);
        // Equipping puts item 10 in the first gear slot and raises the stat from 20 to 28, the +8
        // shown above.
        assertEquals(28, game.stat(hero, 6, 3));
        game.waitFor("the gear", () -> Game.column(menu) == 1);
        game.press(FIRE);
        game.waitFor("the weapons", () -> Game.column(menu) == 4);
        assertEquals(0, Game.cursor(menu));                   // 卸下当前的装备
        game.press(FIRE);
        game.waitFor("unequipped", () -> ((short[]) get(hero, "gear"))[0] == 0);
        // Taking the sword off brings stat 6 back to 20.
        assertEquals(20, game.stat(hero, 6, 3));
        game.press(SOFT_RIGHT);
        game.waitFor("the gear", () -> Game.column(menu) == 1);
        game.press(RIGHT);                                    // 林月如 cannot wield the sword
        game.press(FIRE);
        game.waitFor("the weapons", () -> Game.column(menu) == 4);
        // For the second member the weapons list holds a single entry.
        assertEquals(1, ((java.util.Vector<?>) get(screen, "wearItems")).size());
    }

    @Test
    public void menuCastsAHealingSkillSpendingMagic() {
        game = Game.start().newGame();
        Object hero = game.fighter(0);
        // Sets the hero's current value of stat 3 to 50 so the heal can be measured.
        call(hero, "setStatValue", 3, 0, 50, true);
        game.openMenu();
        Object menu = get(game.current(), "listView");
        game.cursorTo(menu, 3);
        game.press(FIRE);                                     // 魔法
        game.waitFor("the skills", () -> Game.column(menu) == 3);
        game.press(FIRE);                                     // 回春术
        game.waitFor("the targets", () -> Game.column(menu) == 5);
        game.press(FIRE);
        // The skill raises stat 3 from 50 to 90, a gain of 40, and leaves 25 in stat 5.
        game.waitFor("healed", () -> game.stat(hero, 3, 0) == 90);
        assertEquals(25, game.stat(hero, 5, 0));
    }

    @Test
    public void menuUsesItemsOnOneOnAllAndRevivesTheFallen() {
        game = Game.start().newGame();
        // Adds one each of items 2 and 3 so all three kinds of use can be tried.
        game.run("item", "2", "1");
        game.run("item", "3", "1");
        Object hero = game.fighter(0);
        Object girl = game.fighter(1);
        call(hero, "setStatValue", 3, 0, 10, true);
        call(girl, "setStatValue", 3, 0, 10, true);
        game.openMenu();
        Object screen = game.current();
        Object menu = get(screen, "listView");
        // Read once and used for all three picks, which relies on the screen keeping the same
        // Vector.
        java.util.Vector<?> bag = (java.util.Vector<?>) get(screen, "bagItems");
        game.cursorTo(menu, 4);
        game.press(FIRE);                                     // 道具
        game.waitFor("the bag", () -> Game.column(menu) == 2);
        game.cursorTo(menu, Game.indexOf(bag, 1));            // 止血草: one
        game.press(FIRE);
        game.waitFor("the targets", () -> Game.column(menu) == 5);
        game.press(FIRE);
        // The herb on the hero alone: 10 to 60, while the second member stays at 10 and herbs go
        // from 3 to 2.
        game.waitFor("healed", () -> game.stat(hero, 3, 0) == 60);
        assertEquals(10, game.stat(girl, 3, 0));
        assertEquals(2, game.count(1));

        game.waitFor("the bag", () -> Game.column(menu) == 2);
        game.cursorTo(menu, Game.indexOf(bag, 2));            // 金创药: all
        game.press(FIRE);
        game.waitFor("the targets", () -> Game.column(menu) == 5);
        game.press(FIRE);
        game.waitFor("all healed", () -> game.stat(girl, 3, 0) == 50);
        // Item 2 heals both: the second member goes from 10 to 50, and the hero from 60 to 100.
        assertEquals(100, game.stat(hero, 3, 0));

        // Stat 3 at 0 and stunned set together give a fallen member for the revive item to find.
        call(girl, "setStatValue", 3, 0, 0, true);
        set(girl, "stunned", true);
        game.waitFor("the bag", () -> Game.column(menu) == 2);
        game.cursorTo(menu, Game.indexOf(bag, 3));            // 还魂香: the fallen
        game.press(FIRE);
        game.waitFor("the fallen", () -> Game.column(menu) == 5);
        // Only fallen members are offered as targets, so the list holds just the second member.
        assertEquals(1, ((java.util.Vector<?>) get(screen, "filteredItems")).size());
        game.press(FIRE);
        game.waitFor("revived", () -> !(Boolean) get(girl, "stunned"));
        // The revive wakes her and sets stat 3 to 40.
        assertEquals(40, game.stat(girl, 3, 0));
    }

    @Test
    public void menuLoadWithoutASaveThenQuitToTheTitle() {
        game = Game.start().newGame();
        game.openMenu();
        Object menu = get(game.current(), "listView");
        game.cursorTo(menu, 5);
        game.press(FIRE);                                     // 读档
        game.waitFor("confirm", () -> Game.column(menu) == 6);
        game.press(FIRE);
        game.waitFor("no save", () -> game.dialogOpen());
        // With no save the load fails with a notice, and the menu goes back to its main list.
        assertEquals("无效存档", game.dialogText());
        game.waitFor("the notice gone", () -> !game.dialogOpen());
        game.waitFor("the main list", () -> getInt(menu, "depth") == 0);
        game.cursorTo(menu, 6);
        game.press(FIRE);                                     // 退出
        game.waitFor("confirm", () -> Game.column(menu) == 6);
        game.press(FIRE);
        game.waitFor("the title", () -> "TitleScreen".equals(game.scene()));
        // Quitting to the title clears the party list, from 2 members to 0.
        assertEquals(0, game.party().size());
    }

    @Test
    public void randomEncountersOnTheField() {
        game = Game.start().newGame();
        game.goTo(2, 10, 10, 2);
        // Steps down and up in turn for at most 40 steps, leaving the loop as soon as a battle
        // takes the hero off the map.
        for (int i = 0; i < 40 && game.layer() == MAP; i++) {
            game.step(i % 2 == 0 ? DOWN : UP);
        }
        game.waitFor("a battle", () -> game.layer() == BATTLE);
        // The battle's mapId is a String here, unlike the map layer's int.
        assertEquals("3", get(game.battle(), "mapId"));
        assertEquals(1, getInt(game.world(), "startX"));      // escapable
        int enemies = 0;
        for (Object unit : game.units()) {
            if ((Boolean) get(unit, "enemy")) {
                enemies++;
                int id = getInt(unit, "index");
                // A random encounter on map 2 draws only enemies with index 11 or 12.
                assertTrue(id == 11 || id == 12);
            }
        }
        assertTrue(enemies >= 1 && enemies <= 3);
    }

    @Test
    public void battleAttackMagicItemsAndEscape() {
        game = Game.start().newGame();
        game.goTo(2, 10, 10, 2);
        // Starts a fixed battle through the script queue instead of waiting for a random one.
        game.run("fight", "1", "1", "3", "2", "11", "11");
        game.waitFor("the battle", () -> game.layer() == BATTLE);
        Object slime = game.enemy(0);
        // Both enemies need the same settings, or one could dodge a hit or leave and change the
        // turns the test expects.
        call(slime, "setStatValue", 12, 3, -1, true);         // never evades
        call(game.enemy(1), "setStatValue", 12, 3, -1, true);
        call(slime, "setStatValue", 13, 3, 0, true);          // never flees: if both did, the battle would end
        call(game.enemy(1), "setStatValue", 13, 3, 0, true);
        Object hero = game.fighter(0);
        Object girl = game.fighter(1);
        call(hero, "setStatValue", 11, 3, 0, true);           // no critical hits
        call(girl, "setStatValue", 11, 3, 0, true);

        // awaitTurn confirms battle lines until a party member is to choose, and returns that
        // member.
        assertEquals(hero, game.awaitTurn());                 // the fastest acts first
        game.command(0, 0, 0);
        Object battle = game.battle();
        game.waitFor("the effect", () -> get(battle, "effectData") != null);
        game.waitFor("the hit", () -> game.stat(slime, 3, 0) < 40);
        // With evasion and critical hits turned off, the attack takes stat 3 from 40 to 24,
        // exactly 16.
        assertEquals(40 - 16, game.stat(slime, 3, 0));

        assertEquals(girl, game.awaitTurn());
        // Command 1 opens the magic list; entry 1 is the spell and target 0 is the first entry on
        // the target list.
        game.command(1, 1, 0);                                // 雷咒 on all enemies
        game.waitFor("the spell", () -> game.stat(girl, 5, 0) == 40);
        // The spell leaves a timed effect in row 8 of the second enemy's buffs.
        game.waitFor("the buff", () -> ((int[][]) get(game.enemy(1), "buffs"))[8][2] > 0);

        assertEquals(hero, game.awaitTurn());                 // a new round
        call(hero, "setStatValue", 3, 0, 50, true);
        int herbs = game.count(1);
        // Command 2 opens the items; entry 0 is the herb and target 0 is the hero, healed from 50
        // to 100.
        game.command(2, 0, 0);                                // 止血草 on the hero
        game.waitFor("healed", () -> game.stat(hero, 3, 0) == 100);
        assertEquals(herbs - 1, game.count(1));

        call(girl, "setStatValue", 13, 3, 100, true);         // sure to get away
        call(hero, "setStatValue", 13, 3, 100, true);
        // The return value is not needed: whoever's turn it is, escape applies to the party.
        game.awaitTurn();
        game.command(3, 0, 0);
        // After the escape no further turn comes, so awaitTurn returns null once the battle layer
        // is left.
        assertNull(game.awaitTurn());
        game.waitFor("escaped", () -> game.layer() == MAP);
        // battleResult 0 here, after an escape, against 1 after a win.
        assertEquals(0, getInt(game.world(), "battleResult"));
    }

    @Test
    public void battleVictoryGivesExperienceGoldDropsAndALevelWithASkill() {
        game = Game.start().newGame();
        game.goTo(2, 10, 10, 2);
        game.run("fight", "0", "1", "3", "2", "11", "11");
        game.waitFor("the battle", () -> game.layer() == BATTLE);
        set(game.enemy(0), "items", new short[] {2, 100});     // sure to drop 金创药
        call(game.enemy(0), "setStatValue", 12, 3, -1, true);  // never evading, both fall before fleeing
        call(game.enemy(1), "setStatValue", 12, 3, -1, true);
        // fightOut attacks the first enemy each turn until awaitTurn returns null.
        game.fightOut();
        game.waitFor("back on the map", () -> game.layer() == MAP);
        assertEquals(1, getInt(game.world(), "battleResult"));
        // The win pays 16 gold on top of the starting 100.
        assertEquals(100 + 16, game.money());
        assertEquals(1, game.count(2));
        Object hero = game.fighter(0);
        // Stat 0 is 2 after the win, the level at which skills[2] below is learned.
        assertEquals(2, game.stat(hero, 0, 0));
        assertEquals(120, game.stat(hero, 2, 3));
        assertEquals(4, game.stat(hero, 1, 4));                // 24 - 20 carried over
        short[] skills = (short[]) get(hero, "skills");
        assertEquals(22, skills[2]);                          // 气疗术, learned at level 2
    }

    @Test
    public void enemiesActByTheirSkillListsAndFlee() {
        game = Game.start().newGame();
        game.goTo(2, 10, 10, 2);
        game.run("fight", "0", "1", "3", "2", "12", "11");
        game.waitFor("the battle", () -> game.layer() == BATTLE);
        Object lines = get(game.battle(), "messages");         // the speeds are dealt before 进入战斗 is queued
        // Waiting for the third message to be the entry line makes sure the speeds below are set
        // after the game has dealt its own.
        game.waitFor("the battle set up", () -> getInt(lines, "count") == 3 && "进入战斗".equals(call(lines, "peekAt", 2)));
        Object bat = game.enemy(0);
        Object slime = game.enemy(1);
        set(bat, "skillCursor", 3);                            // next: 火球
        set(slime, "skillCursor", 3);                          // next: run away
        call(bat, "setStatValue", 10, 4, 99, true);           // both act before the party
        call(slime, "setStatValue", 10, 4, 98, true);
        // Both enemies are faster, so they act before the party's first turn comes and awaitTurn
        // returns.
        game.awaitTurn();
        assertEquals(16, game.stat(bat, 5, 0));               // 火球 cost 4 MP
        // The slime's next skill is fleeing, which marks it dead instead of leaving it in the
        // battle.
        assertTrue((Boolean) get(slime, "dead"));
        int hp = game.stat(game.fighter(0), 3, 0) + game.stat(game.fighter(1), 3, 0);
        // The bat's fireball hurt at least one member, so the two stat 3 values sum to under 180.
        assertTrue(hp < 180);
    }

    @Test
    public void lostBattleWhereTheStoryGoesOnWithLinesBeforeAndAfter() {
        game = Game.start().newGame();
        game.goTo(2, 10, 19, 2);
        // With stat 3 at 1 for both members, any hit ends the battle as a loss.
        call(game.fighter(0), "setStatValue", 3, 0, 1, true);
        call(game.fighter(1), "setStatValue", 3, 0, 1, true);
        game.step(DOWN);                                      // the demon king
        // untilBattle confirms the king's opening line, which is why it appears first in
        // game.lines.
        game.untilBattle();
        game.fightOut();
        game.waitFor("the story going on", () -> game.layer() == MAP && game.dialogOpen());
        game.closeDialogs();
        // The list covers the lines before, during and after the fight in order; confirm keeps
        // consecutive repeats out.
        assertEquals(java.util.Arrays.asList("(妖王：)哈哈哈，又来了一个送死的！", "妖王：受死吧！", "妖王：可恶……",
                "你被打败了，妖王扬长而去。"), game.lines);
        assertEquals(0, getInt(game.world(), "battleResult"));
        assertNotNull(game.sprite(1));                        // the demon king is still there
    }

    @Test
    public void reviveOfferAfterALostBattleStaysUnpaidSoTheGameIsOver() {
        game = Game.start().newGame();
        game.goTo(2, 10, 10, 2);
        call(game.fighter(0), "setStatValue", 3, 0, 1, true);
        call(game.fighter(1), "setStatValue", 3, 0, 1, true);
        game.run("fight", "1", "1", "3", "1", "13");
        game.waitFor("the battle", () -> game.layer() == BATTLE);
        call(game.enemy(0), "setStatValue", 13, 3, 0, true);  // the demon king stays
        game.fightOut();
        // The lost battle ends with the game's first message as the last line confirmed.
        assertEquals(((String[]) game.statics("unnamed.GameData", "messages"))[0], game.lines.get(game.lines.size() - 1));
        assertEquals("是否复活？", game.dialogText());
        game.choose(0);                                       // 复活
        game.waitFor("the pay screen", () -> (Boolean) game.callStatic("com.npc.lib.SMSLib", "inPay"));
        // The pay library's answer is unpaid unless set with setAnswer, so FIRE here leaves the
        // revive unpaid.
        game.press(FIRE);
        assertNull(game.awaitTurn());
        game.waitFor("game over", () -> "EndScreen".equals(game.scene()));
        // endState 0 is the game-over ending; theEndingShowsGameClearedThenTheTitle expects 1.
        assertEquals(0, getInt(get(game.current(), "scene"), "endState"));      // 游戏结束
        assertTrue((Boolean) get(game.fighter(0), "stunned"));
        game.waitFor("the title", () -> "TitleScreen".equals(game.scene()));
    }

    @Test
    public void saveAtTheSavePointAndLoadFromTheMenuAndTheTitle() {
        game = Game.start().title(true);
        game.press(DOWN);
        // The DOWN moves to the second title entry, which fails without a save and shows a notice.
        game.press(FIRE);                                     // 继续游戏, nothing saved yet
        game.waitFor("no save", () -> game.dialogOpen());
        assertEquals("无效存档", game.dialogText());
        game.waitFor("the notice gone", () -> !game.dialogOpen());
        // UP returns to the first entry, a new game, so the rest of the test starts like newGame.
        game.press(UP);
        game.press(FIRE);
        game.waitFor("the village", () -> game.layer() == MAP && game.dialogOpen());
        game.closeDialogs();

        game.goTo(1, 8, 9, 0);
        game.step(UP);                                        // the save point
        // The save point asks first; option 0 saves.
        game.choose(0);
        game.waitFor("saved", () -> game.dialogOpen() && "保存成功".equals(game.dialogText()));
        game.closeDialogs();
        // Money goes to 155 and the hero moves away, so loading back is visible in both.
        game.run("money", "55");
        game.goTo(1, 12, 12, 1);

        game.openMenu();
        Object menu = get(game.current(), "listView");
        game.cursorTo(menu, 5);
        game.press(FIRE);                                     // 读档
        game.waitFor("confirm", () -> Game.column(menu) == 6);
        game.press(FIRE);
        // The load restores the saved tile (8, 9) and money 100.
        game.waitFor("loaded", () -> game.layer() == MAP && game.position()[0] == 8 && game.position()[1] == 9);
        assertEquals(100, game.money());

        // The reset command brings the game back to the title without ending the MIDlet.
        game.run("reset");
        game.waitFor("the title", () -> "TitleScreen".equals(game.scene()));
        game.frames(2);
        Object again = get(get(game.current(), "scene"), "menu");
        // With a save present the title menu opens with its cursor on entry 1 instead of 0.
        assertEquals(1, Game.cursor(again));                  // a save is there: 继续游戏
        game.frames(2);
        game.press(FIRE);
        game.waitFor("loaded", () -> game.layer() == MAP && game.position()[0] == 8 && game.position()[1] == 9);
        assertEquals(100, game.money());
        assertEquals(2, game.party().size());
        // The title load restores the party and the bag as saved.
        assertEquals(3, game.count(1));
    }

    @Test
    public void theEndingShowsGameClearedThenTheTitle() {
        game = Game.start().newGame();
        game.goTo(2, 10, 19, 2);
        game.step(DOWN);
        game.untilBattle();
        // Setting the king's stat 3 to 1 and evasion off lets the first hit win.
        call(game.enemy(0), "setStatValue", 3, 0, 1, true);
        call(game.enemy(0), "setStatValue", 12, 3, -1, true);
        game.fightOut();
        game.waitFor("the ending", 60000, () -> {
            if (game.dialogOpen()) {
                // After the win the story runs as dialogs, and each is confirmed until the
                // EndScreen appears.
                game.press(FIRE);
            }
            return "EndScreen".equals(game.scene());
        });
        // endState 1 marks the cleared game.
        assertEquals(1, getInt(get(game.current(), "scene"), "endState"));      // 游戏通关
        game.waitFor("the title", () -> "TitleScreen".equals(game.scene()));
    }

    @Test
    public void smsPaymentFromAScriptIsUnpaidUnlessAnsweredPaid() {
        game = Game.start().newGame();
        game.goTo(1, 6, 14, 2);
        game.step(DOWN);                                      // the merchant
        game.choose(0);                                       // 支付
        game.waitFor("the pay screen", () -> (Boolean) game.callStatic("com.npc.lib.SMSLib", "inPay"));
        // The merchant's script asks the payment code for an amount of 2.
        assertEquals(2, game.statics("unnamed.SmsPayment", "payAmount"));
        game.press(FIRE);
        game.waitFor("the answer", () -> game.dialogOpen());
        assertEquals("(商人：)支付没有成功。", game.dialogText());
        game.closeDialogs();
        assertEquals(100, game.money());
        // After the unpaid answer money stays at 100, verify stays 0 and nothing is saved.
        assertEquals(0, getInt(game.world(), "verify"));
        assertEquals(2, getInt(game.world(), "last"));
        assertFalse((Boolean) call(game.world(), "hasSaveData"));

        // setAnswer 1 makes the next payment answer paid.
        game.callStatic("com.npc.lib.SMSLib", "setAnswer", 1);
        game.step(DOWN);
        game.choose(0);
        game.waitFor("the pay screen", () -> (Boolean) game.callStatic("com.npc.lib.SMSLib", "inPay"));
        game.press(FIRE);
        game.waitFor("the thanks", () -> game.dialogOpen());
        assertEquals("(商人：)多谢惠顾！", game.dialogText());
        // The paid answer adds 100 money and writes save data.
        assertEquals(200, game.money());
        assertTrue((Boolean) call(game.world(), "hasSaveData"));
    }

    @Test
    public void pauseResumeAndQuitSavingTheConfig() {
        game = Game.start();
        game.waitFor("the logo pages", () -> "LogoScreen".equals(game.scene()));
        // hideNotify pauses the game, so the logo timer must not move over the half second that
        // follows.
        call(game.canvas, "hideNotify");
        Game.sleep(300);
        Object logos = get(game.current(), "scene");
        int timer = getInt(logos, "timer");
        Game.sleep(500);
        assertEquals(timer, getInt(logos, "timer"));
        call(game.canvas, "showNotify");
        // After showNotify the timer moves again.
        game.waitFor("the logos going on", () -> getInt(logos, "timer") != timer);

        // Sound off this time: title(false) picks the prompt's second answer, which ends up in the
        // config record.
        game.title(false);
        Object menu = get(get(game.current(), "scene"), "menu");
        game.cursorTo(menu, 7);
        // Entry 7 is the title's exit; only the key-down is sent, as in titleMenuActions.
        game.down(FIRE);                                      // 退出游戏
        game.waitFor("the MIDlet to end", game::destroyed);
        // The record is read after the MIDlet has ended, through the static loadRecord of its
        // still-loaded class.
        byte[] config = (byte[]) game.callStatic("unnamed.GameUtil", "loadRecord", "config");
        assertEquals(1, config[0]);
        assertEquals(1, config[1]);
    }
}

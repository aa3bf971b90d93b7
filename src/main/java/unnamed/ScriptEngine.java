/*
 * Drives the game from a queue of parsed script commands, while one of five layers at a time is
 * updated and drawn. update drains the queue through run until it is empty or blockCount rises
 * above zero, as a pending payment makes it. After that the dialog and the current layer update.
 * Commands that trigger an event or pass an if test insert theirs at the front, so nested scripts
 * finish before what was queued after them. save and loadRecord write and read the same fields in
 * the same order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game: owns the layers, the dialog, the party, the script queue and the saves.
 * GameCanvas creates it and calls update() and render(g) each frame.
 *
 * Layers: 0 SceneController (mode 0 logo pages, 1 title, 2 end), 1 InventoryScreen,
 * 2 BattleScreen, 3 ShopPanel, 4 MapView.
 */
public final class ScriptEngine {

    private GameCanvas canvas;
    /**
     * Indexed by the layer numbers in the class comment; layer holds the active index, 0 at start.
     */
    private GameState[] layers;
    private int layer;
    private BattleScreen battle;
    private ShopPanel shop;
    private ConditionEvaluator conditions;
    /** Script commands waiting to run, each a String[] (name, args). */
    private Vector queue = new Vector();
    /**
     * Set only by the field command and read back through getFieldMap.
     */
    private int fieldMap;

    public Dialog dialog;
    public MapView mapLayer;
    /** The party, Vector of Fighter. */
    public Vector fighters = new Vector();
    /** Quest log, Vector of QuestEntry. */
    public Vector log = new Vector();
    /** While above 0 the script queue waits. */
    public int blockCount;
    /** While above 0 the map's sprites stand still. */
    public int pauseCount;
    /** Last dialog choice. */
    public int flagCounter;
    /** Last battle: 1 won, 0 not. */
    public int battleResult;
    public int money;
    public int randomValue;
    /** 1 when the last payment was paid. */
    public int verify;
    /** Amount of the last payment. */
    public int last;
    /** The running battle: 1 escapable; 1 game over on loss. */
    public int startX;
    /**
     * Set with startX, from the fight command's second argument.
     */
    public int startY;
    /**
     * 'sprite_' plus the hero command's first argument; saved and restored together with animName
     * and heroSpeed.
     */
    public String spriteName;
    public String animName;
    /** The player's speed index. */
    public byte heroSpeed;
    public boolean maskOn;
    public boolean mapPaused;

    public ScriptEngine(GameCanvas canvas) {
        this.canvas = canvas;
        dialog = new Dialog(this);
        conditions = new ConditionEvaluator(this);
        mapLayer = new MapView(this);
        layers = new GameState[] {new SceneController(this), new InventoryScreen(this),
                battle = new BattleScreen(this), shop = new ShopPanel(this), mapLayer};
        // The scene files' sprites use 1*1*1 and 4*2*3, both among these.
        String[] layouts = {"1*1*1", "1*1*2", "4*1*1", "4*2*2", "4*2*3"};
        for (int i = 0; i < layouts.length; i++) {
            GameData.putAnimator(layouts[i], new Animator(layouts[i]));
        }
        // The movement names in the scene tables, wander, script and still, are keys registered
        // here.
        GameData.putMover("manual", new AutoTurnBehavior(this));
        GameData.putMover("wander", new WanderBehavior(this));
        GameData.putMover("script", new ScriptBehavior(this));
        GameData.putMover("still", new SpriteMover(this));
        // Each data file is opened, read through GameUtil.reader and closed before the next is
        // opened.
        GameUtil.openStream("/fighters.bin", -1);
        GameData.loadFighterData(GameUtil.reader);
        GameUtil.closeStream();
        GameUtil.openStream("/items.bin", -1);
        GameData.loadItems(GameUtil.reader);
        GameUtil.closeStream();
        GameUtil.openStream("/events.bin", -1);
        GameData.loadEvents(GameUtil.reader);
        GameUtil.closeStream();
        GameData.loadResourceSized("/other/7.png", "ascii", GameConfig.fontPadding, GameConfig.fontHeight);
        GameData.loadResource("/other/8.png", "flag");
        GameData.loadResourceSized("/other/9.png", "border", 8, 8);
        GameData.loadResource("/other/10.png", "menub1");
        GameData.loadResourceFrames("/other/11.png", "menub2", 2);
        GameData.loadResourceSized("/other/12.png", "itemicon", 12, 12);
        GameData.loadResourceFrames("/other/13.png", "goodsnum", 9);
        SmsPayment.setOwner(this);
        // layer is still 0, so this deactivates layer 0 and reactivates it in mode 0, the logo
        // pages.
        switchLayer(0, 0);
    }

    public final void update() {
        // Runs commands in queue order. One that raises blockCount, such as pay, stops the loop
        // and leaves the rest queued for a later frame.
        while (blockCount <= 0 && queue.size() > 0) {
            String[] command = (String[]) queue.elementAt(0);
            queue.removeElementAt(0);
            // reset is handled here rather than in run. It hands over to canvas.release and skips
            // this frame's dialog and layer update, leaving any later commands queued.
            if (command[0].equals("reset")) {
                canvas.release();
                return;
            }
            run(command);
        }
        dialog.update();
        mapLayer.setPaused(pauseCount <= 0);
        layers[layer].update();
    }

    public final void render(Graphics g) {
        layers[layer].paint(g);
        // Drawn after the layer so that the dialog lies over it.
        dialog.paint(g);
    }

    /** Deactivates the current layer and activates the given one in the given mode. */
    public final void switchLayer(int to, int mode) {
        // The old layer keeps its own mode when turned off; only the new one gets the mode
        // argument.
        layers[layer].setState(false, layers[layer].mode);
        layer = to;
        layers[to].setState(true, mode);
    }

    /**
     * Queues one command (a String[]) or a script (an Object[] of them);
     * first puts it before everything queued.
     */
    public final void pushArgs(Object[] args, boolean first) {
        // null is ignored, as when onHeroStep finds no region script.
        if (args == null) {
            return;
        }
        if (args instanceof String[]) {
            queue.insertElementAt(args, first ? 0 : queue.size());
            return;
        }
        // Element i goes to index i when first, so the script keeps its order ahead of the queue.
        // With [X] queued, pushing [A, B] first gives [A, X], then [A, B, X].
        for (int i = 0; i < args.length; i++) {
            queue.insertElementAt(args[i], first ? i : queue.size());
        }
    }

    private static int num(String[] command, int index) {
        // A non-numeric argument throws NumberFormatException out of update.
        return Integer.parseInt(command[index]);
    }

    /**
     * Commands arrive as token arrays; a name matching no branch is dropped without effect.
     */
    private void run(String[] c) {
        String name = c[0];
        if (name.equals("stage")) {
            switchLayer(num(c, 1), num(c, 2));
        } else if (name.equals("trigger")) {
            // The script GameData.triggerEvent returns is queued first, so it runs before the
            // commands already waiting.
            pushArgs(GameData.triggerEvent(num(c, 1)), true);
        } else if (name.equals("if")) {
            // 'if result=1 quest 1 2 ...' arrives as [if, result=1, quest, 1, 2, ...]. When the
            // test holds, [quest, 1, 2, ...] is queued first and runs next; a false test drops it.
            if (conditions.evaluate(c[1])) {
                String[] then = new String[c.length - 2];
                System.arraycopy(c, 2, then, 0, then.length);
                pushArgs(then, true);
            }
        } else if (name.equals("say")) {
            showText(num(c, 1), num(c, 2), c[3], null, false);
        } else if (name.equals("ask")) {
            showText(num(c, 1), num(c, 2), c[3], c[4], false);
        } else if (name.equals("note")) {
            showText(-1, 0, c[1], null, true);
        } else if (name.equals("fight")) {
            // For 'fight 0 0 3 1 13 "a" / "b"': startX and startY become 0, the background is 3,
            // and one monster of kind 13 joins after the party. "a" goes to pendingEvents and "b"
            // to pendingDialogs.
            startX = num(c, 1);
            startY = num(c, 2);
            battle.mapId = c[3];
            for (int i = 0; i < fighters.size(); i++) {
                battle.addActor((Fighter) fighters.elementAt(i));
            }
            int count = num(c, 4);
            for (int i = 0; i < count; i++) {
                battle.addActor(new Fighter(num(c, 5 + i), true));
            }
            RingBuffer lines = battle.pendingEvents;
            for (int i = 5 + count; i < c.length; i++) {
                if (c[i].equals("/")) {
                    lines = battle.pendingDialogs;
                } else {
                    lines.add(c[i]);
                }
            }
            switchLayer(2, 0);
        } else if (name.equals("map")) {
            loadMap(num(c, 1), num(c, 2), num(c, 3), num(c, 4));
        } else if (name.equals("join")) {
            fighters.addElement(new Fighter(num(c, 1), false));
        } else if (name.equals("hero")) {
            spriteName = "sprite_" + c[1];
            animName = c[2];
            heroSpeed = (byte) num(c, 3);
            mapLayer.setSpriteImage(spriteName);
        } else if (name.equals("item")) {
            GameData.addItemCount(num(c, 1), num(c, 2));
        } else if (name.equals("money")) {
            money += num(c, 1);
        } else if (name.equals("shop")) {
            // 'shop 1 1 1 2 3 10 11 12' buys with quantity 1 over items 1, 2, 3, 10, 11 and 12;
            // 'shop 0 1' sells with an empty item list.
            shop.buying = num(c, 1) == 1;
            shop.quantity = num(c, 2);
            shop.itemIds = new int[c.length - 3];
            for (int i = 0; i < shop.itemIds.length; i++) {
                shop.itemIds[i] = num(c, 3 + i);
            }
            switchLayer(3, 0);
        } else if (name.equals("quest")) {
            QuestEntry record = null;
            // The loop has no break, so the last entry with this index wins. The title argument is
            // used only when the entry is new, and the value is always replaced.
            for (int i = 0; i < log.size(); i++) {
                if (((QuestEntry) log.elementAt(i)).index == num(c, 1)) {
                    record = (QuestEntry) log.elementAt(i);
                }
            }
            if (record == null) {
                log.addElement(record = new QuestEntry(num(c, 1), c[3]));
            }
            record.value = num(c, 2);
        } else if (name.equals("save")) {
            // Always slot 1, the record named record1.
            showText(-1, 0, save(1) ? "保存成功" : "保存失败", null, true);
        } else if (name.equals("music")) {
            SoundManager.getInstance().play(c[1], -1);
        } else if (name.equals("pay")) {
            // Blocks the queue until accumulateTime reports the payment's end.
            advance(true, num(c, 1), num(c, 2));
        } else if (name.equals("random")) {
            randomValue = GameUtil.randomInt(num(c, 1));
        } else if (name.equals("field")) {
            fieldMap = num(c, 1);
        } else if (name.equals("skill")) {
            setSkill(num(c, 1), num(c, 2) == 1, num(c, 3));
        } else if (name.equals("pan")) {
            if (c.length > 1) {
                // Tile to pixel: column 3 becomes 3 * 16 + 8 = 56. Without arguments the view
                // follows sprite 0 again.
                mapLayer.startPan(num(c, 1) * 16 + 8, num(c, 2) * 16 + 8, num(c, 3));
            } else {
                mapLayer.focusSprite = mapLayer.getSprite(0);
            }
        } else if (name.equals("tile")) {
            mapLayer.setTile(num(c, 1), num(c, 2), num(c, 3), num(c, 4));
        } else if (name.equals("move")) {
            mapLayer.getSprite(num(c, 1)).moveTo(num(c, 2), num(c, 3), (byte) num(c, 4));
        } else if (name.equals("remove")) {
            mapLayer.removeSprite(num(c, 1));
        } else if (name.equals("back")) {
            mapLayer.getSprite(num(c, 1)).turnBack();
        }
    }

    public final void showText(int speaker, int face, String text, String options, boolean quick) {
        // A negative speaker shows no name.
        dialog.show(speaker < 0 ? null : GameData.labels[speaker], face, text, options, quick);
    }

    private void loadMap(int id, int col, int row, int dir) {
        // Loading is shown while the scene is read; the map layer becomes active only afterwards.
        canvas.setLoading(true);
        GameUtil.openStream("/scene.bin", id);
        mapLayer.load(GameUtil.reader, id, col, row, dir);
        canvas.setLoading(false);
        switchLayer(4, 0);
    }

    /** Battle background of random encounters, 0 for the map's own. */
    public final int getFieldMap() {
        return fieldMap;
    }

    /** Teaches (or takes away) a skill of the party member made from data entry fighterId. */
    public final void setSkill(int fighterId, boolean learn, int skillId) {
        // Only party members built from this data entry are touched.
        for (int f = 0; f < fighters.size(); f++) {
            Fighter fighter = (Fighter) fighters.elementAt(f);
            if (fighter.index != fighterId) {
                continue;
            }
            short[] skills = fighter.skills;
            // Learning stops if the skill is already known; otherwise the first empty (0) slot
            // takes it, so {23, 0, 0} learning 21 becomes {23, 21, 0}. Forgetting zeroes the first
            // slot holding the skill. With no free slot, the loop moves on to the next matching
            // member.
            for (int i = 0; learn && i < skills.length; i++) {
                if (skills[i] == skillId) {
                    return;
                }
            }
            for (int i = 0; i < skills.length; i++) {
                if (skills[i] == (learn ? 0 : skillId)) {
                    skills[i] = (short) (learn ? skillId : 0);
                    return;
                }
            }
        }
    }

    /** The player was placed on the map. */
    public final void onHeroPlaced() {
        mapLayer.resetEncounter();
    }

    /** The player finished a step at (col, row): runs what lies there. */
    public final boolean onHeroStep(int col, int row) {
        // Region scripts are appended rather than put first; the result tells the caller whether
        // anything was there.
        Object[] script = mapLayer.getRegion(col, row);
        pushArgs(script, false);
        return script != null;
    }

    /** The player finished a step with nothing there. */
    public final void onEmptyStep() {
        mapLayer.tickEncounter();
    }

    /** The player bumped sprite id: it turns to dir and runs its script. */
    public final void talkTo(int id, int dir) {
        mapLayer.getSprite(id).setFacing(dir);
    }

    private boolean save(int slot) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Sprite 0 is the player. loadRecord reads these fields back in exactly this order, so
            // both methods must change together.
            Entity player = mapLayer.getSprite(0);
            out.writeInt(mapLayer.mapId);
            out.writeInt(player.tileCol);
            out.writeInt(player.tileRow);
            out.writeInt(player.direction);
            out.writeUTF(spriteName);
            out.writeUTF(animName);
            out.writeByte(heroSpeed);
            out.writeInt(fighters.size());
            for (int i = 0; i < fighters.size(); i++) {
                // Each fighter's data index goes first, so loading can rebuild it with new
                // Fighter(index, false) before its own load.
                out.writeInt(((Fighter) fighters.elementAt(i)).index);
                ((Fighter) fighters.elementAt(i)).save(out);
            }
            out.writeInt(money);
            GameData.saveItemCounts(out);
            GameData.saveEventFlags(out, false);
            out.writeInt(log.size());
            for (int i = 0; i < log.size(); i++) {
                ((QuestEntry) log.elementAt(i)).writeTo(out);
            }
            out.writeLong(GameUtil.getTime());
            String music = SoundManager.getInstance().currentName;
            // writeUTF cannot take null, so no music is stored as an empty string, which loading
            // skips.
            out.writeUTF(music == null ? "" : music);
            byte[] data = bytes.toByteArray();
            return GameUtil.saveRecord("record" + slot, data, data.length);
        } catch (Exception e) {
            // Any exception makes the save command show the failure text.
            e.printStackTrace();
            return false;
        }
    }

    /** Loads a save: 0 loaded, 1 no valid save, 2 read error. */
    public final int loadRecord(int slot, String name) {
        // An explicit name overrides the slot; a missing or empty record gives 1.
        byte[] data = GameUtil.loadRecord(name == null ? "record" + slot : name);
        if (data == null || data.length == 0) {
            return 1;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int mapId = in.readInt();
            int col = in.readInt();
            int row = in.readInt();
            int dir = in.readInt();
            String sprite = in.readUTF();
            String anim = in.readUTF();
            byte speed = in.readByte();
            // Everything is read into locals first. The party, money, quest log and hero fields
            // are replaced only after the last read, so a truncated save that returns 2 leaves
            // them as they were.
            Vector party = new Vector();
            for (int i = in.readInt(); i > 0; i--) {
                Fighter fighter = new Fighter(in.readInt(), false);
                fighter.load(in);
                party.addElement(fighter);
            }
            int gold = in.readInt();
            GameData.loadItemCounts(in, false);
            GameData.restoreEventFlags(in, false);
            Vector records = new Vector();
            for (int i = in.readInt(); i > 0; i--) {
                QuestEntry record = new QuestEntry(0, "");
                record.readFrom(in);
                records.addElement(record);
            }
            GameUtil.setTime(in.readLong());
            String music = in.readUTF();
            spriteName = sprite;
            animName = anim;
            heroSpeed = speed;
            fighters = party;
            money = gold;
            log = records;
            // Commands queued before loading are dropped, so they do not run against the loaded
            // state.
            queue.removeAllElements();
            loadMap(mapId, col, row, dir);
            if (music.length() > 0) {
                SoundManager.getInstance().play(music, -1);
            }
            return 0;
        } catch (Exception e) {
            return 2;
        }
    }

    /** True only when a payment has been recorded. */
    public final boolean hasSaveData() {
        return GameUtil.loadRecord("pay") != null;
    }

    /** Starts an SMS payment; a pending one holds the script queue until it ends. */
    public final void advance(boolean pending, int amount, int code) {
        if (pending) {
            // Each pending payment adds one block; accumulateTime takes it off when
            // SmsPayment.pending is set.
            blockCount++;
        }
        SmsPayment.beginPay(pending, amount, code, GameCanvas.settingFlag);
    }

    /** A payment ended: its answer is kept, and a paid one recorded. */
    public final void accumulateTime(boolean ended) {
        if (SmsPayment.pending) {
            blockCount--;
        }
        // verify and last are kept for script conditions such as the merchant's verify&(last=2).
        verify = SmsPayment.isPaying() ? 1 : 0;
        last = SmsPayment.payAmount;
        if (verify == 1) {
            // A paid answer leaves a one-byte pay record, which hasSaveData checks.
            GameUtil.saveRecord("pay", new byte[] {1}, 1);
        }
    }

    public final boolean openUrl(String url) {
        return canvas.openUrl(url);
    }

    public final void quit() {
        canvas.stop();
    }
}

/*
 * Writes every data file the game loads, each in the byte layout its reader expects, under the
 * folder named by the first argument. main calls one writer per file family. Most writers open
 * their own stream through open, which creates missing parent folders. cfg.bin and exdata.bin are
 * built in memory first and handed to xor, which needs the whole length before it writes. The
 * helpers str, utfs, shorts and group fix the two string encodings and the count-prefixed arrays
 * the writers share.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes the game's data files, in the formats their readers define, into the
 * folder given as the first argument: java data/MakeData.java target/classes
 *
 * Scripts are commands separated by ';' (each one ends with it), arguments by ' ',
 * text with spaces in quotes. The commands are ScriptEngine.run's.
 * Art is a blank placeholder of one plain colour; music is one short note.
 */
public class MakeData {

    /**
     * Output root, set by main before any writer runs. file resolves each path against it, and
     * java.io.File turns a child path's leading '/' into a relative one, so every file lands
     * inside this folder.
     */
    static File out;

    public static void main(String[] args) throws IOException {
        // With no argument this throws ArrayIndexOutOfBoundsException before any file is written.
        out = new File(args[0]);
        device();
        cfg();
        exdata();
        mapDef();
        fighters();
        items();
        events();
        scenes();
        mapdata();
        effects();
        images();
        // Seven music files, 0.mid to 6.mid, all holding the same one-note track; the opening
        // event asks for 5.mid.
        for (int i = 0; i <= 6; i++) {
            midi("/audio/" + i + ".mid");
        }
    }

    // ---------------------------------------------------------------- device

    static void device() throws IOException {
        DataOutputStream d = open("/device.bin");
        d.writeInt(1);
        d.writeInt(240); d.writeInt(320);                       // screen
        d.writeInt(0); d.writeInt(0); d.writeInt(240); d.writeInt(320); // view
        d.writeBoolean(false); d.writeByte(1);                  // not scaled
        d.writeByte(2);                                         // medium font
        d.writeByte(6); d.writeByte(12); d.writeByte(12);       // ascii width, font height, wide char width
        d.writeByte(1); d.writeByte(0);                         // one code per digit key: '0'..'9'
        d.writeByte(-3); d.writeByte(-4); d.writeByte(-1); d.writeByte(-2); // left, right, up, down
        d.writeByte(-5); d.writeByte(-6); d.writeByte(-7);     // fire, left soft, right soft
        d.writeBoolean(true);                                   // left soft key confirms
        d.writeBoolean(true); d.writeBoolean(false);            // touch on, no hint image
        // Touch zones, five shorts each: two corners on the 240x320 screen, then the key code the
        // zone stands for, one of the codes -1 to -7 written above.
        short[][] zones = {
            {60, 160, 180, 214, -1}, {60, 266, 180, 320, -2}, {-1, 213, 81, 267, -3},
            {159, 213, 241, 267, -4}, {80, 213, 160, 267, -5}, {-1, -1, 61, 41, -6}, {179, -1, 241, 41, -7}};
        // The zone count takes one byte; seven zones give 35 shorts, 70 bytes, after it.
        d.writeByte(zones.length);
        for (short[] z : zones) {
            for (short v : z) d.writeShort(v);
        }
        d.writeByte(10);                                        // seconds between collections
        d.writeInt(64);                                         // read buffer, KB
        d.close();
    }

    // ---------------------------------------------------------------- cfg.bin

    static void cfg() throws IOException {
        // Built in memory so that xor can XOR the whole body and write its length first.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // utfs writes an int count, then each string with writeUTF: modified UTF-8 behind a
        // two-byte big-endian length, a different encoding from str's.
        utfs(d, "复活需要支付2元，支付后本次战斗可以复活。", "你已购买复活。");          // messages
        utfs(d, "李逍遥", "村民", "巡逻兵", "村长", "店主", "妖王", "算命先生", "守卫", "商人"); // speakers
        // title entries: name, menu column it opens, action
        Object[][] entries = {
            {"开始游戏", -1, 1}, {"继续游戏", -1, 2}, {"音量设置", 3, 3}, {"联网设置", 4, 7},
            {"游戏帮助", 2, 9}, {"关于", 5, 12}, {"更多游戏", -1, 10}, {"退出游戏", -1, 11}};
        // Each title entry is a writeUTF name, then the menu column as an int (-1 for none) and
        // the action as an int.
        d.writeInt(entries.length);
        for (Object[] e : entries) {
            d.writeUTF((String) e[0]); d.writeInt((Integer) e[1]); d.writeInt((Integer) e[2]);
        }
        // skills learned on level up, per party member: level, skill
        d.writeInt(2);
        shorts(d, 2, 22);
        shorts(d, 2, 22);
        d.writeInt(0);                                          // string table
        // level tables per party member: first level, then per level:
        // exp to next, + max HP, + max MP, + attack, + magic, + defence, + magic defence, + speed
        d.writeInt(2);
        // One group per member, from level 1, with 24 values: three rows of the eight columns
        // above. The second row needs 40 exp and adds 20 HP, 5 MP, 4 attack, 2 magic, 2 defence, 1
        // magic defence and 1 speed.
        group(d, 1, new int[] {20, 0, 0, 0, 0, 0, 0, 0,  40, 20, 5, 4, 2, 2, 1, 1,  80, 25, 5, 4, 2, 2, 1, 1});
        // Same exp steps, but each level adds 15 HP, 8 MP, 2 attack and 4 magic instead.
        group(d, 1, new int[] {20, 0, 0, 0, 0, 0, 0, 0,  40, 15, 8, 2, 4, 1, 2, 1,  80, 15, 8, 2, 4, 1, 2, 1});
        d.writeUTF("1");                                        // part
        d.writeUTF("短信支付");
        d.writeUTF("本游戏部分功能需要通过短信支付。");
        d.writeByte(1);
        d.writeUTF("复活"); d.writeUTF("2元"); d.writeInt(2); d.writeBoolean(true);
        d.writeBoolean(false);                                  // SMS init from the entries
        d.writeInt(3);
        d.writeBoolean(false);
        d.writeUTF("0");
        d.writeBoolean(false);
        d.writeInt(0); d.writeInt(0); d.writeInt(0);
        d.writeUTF("http://127.0.0.1:8080/");                   // more games
        // A heading, then twelve sections joined by '|'. writeUTF rejects text over 65535 encoded
        // bytes, far more than these twelve repeats take.
        StringBuffer help = new StringBuffer("游戏帮助");             // longer than a page, to scroll
        for (int i = 1; i <= 12; i++) {
            help.append("|").append(i).append(". 方向键行走，确定键对话、调查；右软键打开菜单，查看任务、属性，"
                + "更换装备，使用魔法和道具，读取进度。");
        }
        d.writeUTF(help.toString());
        d.writeByte(0);                                         // no substitutions
        d.writeBoolean(true);                                   // trade mode: revive offer
        d.writeInt(3);                                          // revive item
        d.writeInt(2);                                          // revive price
        xor("/cfg.bin", bytes.toByteArray());
    }

    /**
     * Same in-memory build and xor wrapping as cfg. The about text is made like the help text,
     * then comes a count byte of 8 with title picture indices 0 to 7.
     */
    static void exdata() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        StringBuffer about = new StringBuffer("关于本游戏");
        for (int i = 1; i <= 12; i++) {
            about.append("|").append(i).append(". 一个小小的角色扮演游戏：村外有妖怪出没，去帮村长除掉它们吧。感谢游玩。");
        }
        d.writeUTF(about.toString());
        d.writeByte(8);
        for (int i = 0; i < 8; i++) d.writeByte(i);            // title pictures
        d.writeByte(1);                                         // payment unit
        xor("/exdata.bin", bytes.toByteArray());
    }

    static void mapDef() throws IOException {
        DataOutputStream d = open("/map.def");
        d.writeInt(0);
        d.writeInt(0);
        d.close();
    }

    // ---------------------------------------------------------------- fighters, items, events

    static void fighters() throws IOException {
        DataOutputStream d = open("/fighters.bin");
        // stats: kind, class, level, exp, max HP, HP, max MP, MP, attack, magic, defence, magic defence,
        // speed, critical %, evade %, escape %, 4 element modifiers, gold
        Object[][] list = {
            {1, "李逍遥", "1 1 1 0 100 100 30 30 20 15 10 8 12 10 5 60 0 0 0 0 0", "21 23", null},
            {2, "林月如", "2 2 1 0 80 80 50 50 15 22 8 12 10 10 5 60 0 0 0 0 0", "21 24", null},
            {11, "草妖", "11 0 1 12 40 40 0 0 14 5 6 4 8 5 5 5 0 0 0 0 8", "0 0 0 -1", "1 50"},
            {12, "蝙蝠精", "12 0 2 15 50 50 20 20 16 12 6 6 14 10 10 5 0 0 0 0 12", "0 -2 0 31", "2 30"},
            {13, "妖王", "13 0 5 60 120 120 60 60 22 18 10 10 11 10 0 0 0 0 0 0 100", "0 31 0 32", "12 100"}};
        // An int count, then per entry the kind as an int and five str strings: name, stats,
        // skills, drops and a last one that is always empty.
        d.writeInt(list.length);
        for (Object[] f : list) {
            d.writeInt((Integer) f[0]);
            str(d, (String) f[1]);
            // A stats line holds 21 numbers: kind, class and the 19 stats. For the grass monster,
            // kind 11 repeats the entry's first column and the last number, gold, is 8.
            str(d, f[2] + ";");
            // Skills and drops end in ';' like the stats line. A null column, as in the party's
            // drops, is written as one zero length byte.
            str(d, f[3] == null ? null : f[3] + ";");
            // Drops come in item, percent pairs: '12 100' gives item 12 every time.
            str(d, f[4] == null ? null : f[4] + ";");
            str(d, null);
        }
        d.close();
    }

    static void items() throws IOException {
        // Same shape as fighters.bin, but the kind goes out as a byte and the price as a short, so
        // prices must stay within 32767.
        DataOutputStream d = open("/items.bin");
        // id, kind, name, description, price, effects, buffs
        // bag items: icon, animation, HP absolute?, HP, MP absolute?, MP
        // equipment: icon, class (0 any), 0, then stat, column, amount
        // skills: icon, animation, MP cost, resisting stat, HP absolute?, HP, MP absolute?, MP
        Object[][] list = {
            {1, 0, "止血草", "恢复一人50点体力", 20, "0 10 1 50 1 0", null},
            {2, 1, "金创药", "恢复全体50%体力", 50, "1 10 0 50 0 0", null},
            {3, 2, "还魂香", "复活一人并恢复50%体力", 80, "2 10 0 50 0 0", null},
            {10, 10, "铁剑", "攻击+8，李逍遥可用", 100, "3 1 0 6 1 8", null},
            {11, 11, "布衣", "防御+5", 60, "4 0 0 8 1 5", null},
            {12, 12, "护身符", "体力上限+20，灵防+3", 80, "5 0 0 2 1 20 9 1 3", null},
            {21, 20, "回春术", "恢复一人40点体力", 0, "6 10 5 0 1 40 0 0", null},
            {22, 21, "气疗术", "恢复全体30%体力", 0, "7 10 12 0 0 30 0 0", null},
            {23, 24, "飞剑", "攻击一个敌人", 0, "8 11 6 0 0 200 0 0", null},
            {24, 25, "雷咒", "攻击全体敌人，降低其防御", 0, "9 12 10 0 0 80 0 0", "8 2 -30 3"},
            {31, 24, "火球", "妖怪的法术", 0, "0 11 4 0 0 60 0 0", null},
            {32, 25, "妖火", "妖王的法术", 0, "0 12 10 0 0 50 0 0", null},
            {40, 30, "村长的信", "出村的凭证", 0, "10", null}};
        d.writeInt(list.length);
        for (Object[] i : list) {
            d.writeInt((Integer) i[0]);
            d.writeByte((Integer) i[1]);
            str(d, (String) i[2]);
            str(d, (String) i[3]);
            d.writeShort((Integer) i[4]);
            // Effects always end in ';' and buffs are empty unless given. '8 2 -30 3' is one group
            // of four: stat 8, type 2, value -30, for 3 turns.
            str(d, i[5] + ";");
            str(d, i[6] == null ? null : i[6] + ";");
        }
        d.close();
    }

    static void events() throws IOException {
        // Each event is its id, the repeatable flag, a third flag written false for all of them,
        // and the script.
        DataOutputStream d = open("/events.bin");
        // id, repeatable, script
        Object[][] list = {
            {0, false, "join 1;join 2;hero 0 4*2*3 2;item 1 3;item 10 1;item 11 1;money 100;"
                + "quest 2 0 \"神秘的任务\";map 1 10 12 2;music 5.mid;"
                + "say 0 1 \"这里是仙灵村。听说村外有妖怪出没，先去找村长问问吧。\";"},
            {5, false, "item 2 1;note \"得到金创药\";"},
            {6, true, "say -1 0 \"你往井里扔了一枚石子。\";"},
            {7, false, "say -1 0 \"你在地上捡到了十枚铜钱。\";money 10;"},
            {10, false, "say 5 0 \"哈哈哈，又来了一个送死的！\";"
                + "fight 0 0 3 1 13 \"妖王：受死吧！\" / \"妖王：可恶……\";"
                + "if result=1 quest 1 2 \"消灭村外的妖怪\";if result=1 remove 1;if result=1 trigger 11;"
                + "if result=0 say -1 0 \"你被打败了，妖王扬长而去。\";"},
            {11, false, "say 0 1 \"妖怪被消灭了，村子恢复了平静。\";stage 0 2;"}};
        // Events chain together: once won, event 10's fight runs 'trigger 11', and event 11
        // switches with 'stage 0 2' to layer 0 in mode 2.
        d.writeInt(list.length);
        for (Object[] e : list) {
            d.writeInt((Integer) e[0]);
            d.writeBoolean((Boolean) e[1]);
            d.writeBoolean(false);
            str(d, (String) e[2]);
        }
        d.close();
    }

    // ---------------------------------------------------------------- maps

    static void scenes() throws IOException {
        // village: tileset 0, layers 1, no encounters
        DataOutputStream d = open("/scene/1.sce");
        d.writeByte(0);
        d.writeByte(1);
        str(d, null);
        d.writeBoolean(false);
        // Regions, each 'col,row/#script$'. The gap in the bottom wall row 23 at column 10 loads
        // map 2 at column 10, row 1. The step before it, row 22, turns sprite 0 back while item 40
        // is missing.
        str(d, "12,16/#trigger 7;$"
            + "10,22/#if !item[40,1] say 7 0 \"没有村长的信，不能出村！\";if !item[40,1] back 0;$"
            + "10,23/#map 2 10 1 2;$");
        str(d, null);
        Object[][] sprites = {
            // id, name, col, row, dir, pose, speed, frame delay, layout, image, movement, route, range, script
            {1, "村民", 5, 5, 2, 0, 1, 2, "4*2*3", "1", "wander", null, 2, "say 1 0 \"今天天气真好。\";"},
            {2, "巡逻兵", 14, 7, 1, 0, 1, 2, "4*2*3", "2", "script", "xmove 3;wait 8;xmove -3;wait 8;", 0,
                "say 2 0 \"我在巡逻，别打扰我。\";"},
            {3, "村长", 10, 4, 2, 0, 0, 2, "4*2*3", "3", "still", null, 0,
                "say 3 11 \"年轻人，最近村外的妖王经常骚扰村子，村民们都不敢出门了。|"
                + "老夫年纪大了，实在是有心无力。\";"
                + "ask 3 11 \"你愿意替村子除掉妖王吗？\" \"愿意|不愿意\";"
                + "if choice=0 quest 1 1 \"消灭村外的妖怪\";if (choice=0)&!item[40,1] item 40 1;"
                + "if choice=0 say 3 11 \"这是我的信，拿给守卫看，他就会放你出村。\";"
                + "if choice=1 say 3 11 \"唉，那就算了。\";"},
            {4, "店主", 4, 10, 1, 0, 0, 2, "4*2*3", "4", "still", null, 0,
                "ask 4 0 \"欢迎光临！\" \"购买|出售|离开\";if choice=0 shop 1 1 1 2 3 10 11 12;if choice=1 shop 0 1;"},
            {5, "宝箱", 16, 10, 2, 0, 0, 1, "1*1*1", "5", "still", null, 0, "if event[5] note \"箱子是空的\";trigger 5;"},
            {6, "存档点", 8, 8, 2, 0, 0, 1, "1*1*1", "6", "still", null, 0,
                "ask -1 0 \"要保存进度吗？\" \"保存|取消\";if choice=0 save;"},
            {7, "守卫", 11, 22, 3, 0, 0, 2, "4*2*3", "7", "still", null, 0,
                "if item[40,1] say 7 0 \"村长的信我看过了，路上小心。\";if !item[40,1] say 7 0 \"站住！\";"},
            {8, "算命先生", 15, 15, 2, 0, 0, 2, "4*2*3", "8", "still", null, 0,
                "random 3;if random=0 say 6 0 \"大吉！\";if random=1 say 6 0 \"中吉。\";if random=2 say 6 0 \"小凶……\";"
                + "if y[0]<15 say 6 0 \"你从北边来。\";if y[0]>15|x[0]<15 say 6 0 \"你不是从北边来的。\";"
                + "if money<50 say 6 0 \"你的钱不多了。\";if (part=1)&trade say 6 0 \"这是第一部。\";"},
            {9, "商人", 6, 15, 2, 0, 0, 2, "4*2*3", "9", "still", null, 0,
                "ask 8 0 \"支付2元就能得到100金币，要吗？\" \"支付|取消\";if choice=0 pay 2 5;"
                + "if (choice=0)&pay money 100;if (choice=0)&verify&(last=2) say 8 0 \"多谢惠顾！\";"
                + "if (choice=0)&!pay say 8 0 \"支付没有成功。\";"},
            {10, "水井", 3, 18, 2, 0, 0, 1, "1*1*1", "10", "still", null, 0,
                "trigger 6;if event[6] note \"扑通！\";if !event[6] note \"没有回声。\";"}};
        // Every layout and movement name in these rows is among those ScriptEngine registers.
        spriteList(d, sprites);
        d.close();

        // field: tileset 1, layers 2, encounters (battle background 3; per monster id and weights for 1, 2, 3 monsters)
        d = open("/scene/2.sce");
        d.writeByte(1);
        // Two layers, as 2.map is written without a middle layer.
        d.writeByte(2);
        // Background 3, then per monster its id and its weights for one, two and three monsters:
        // 11 weighs 70, 50 and 40, and 12 weighs 30, 50 and 60.
        str(d, "3 11 70 50 40 12 30 50 60;");
        d.writeBoolean(false);
        // The top-row gap at column 10 leads back to the village at column 10, row 22, facing 0.
        str(d, "10,0/#map 1 10 22 0;$");
        str(d, null);
        spriteList(d, new Object[][] {
            {1, "妖王", 10, 20, 0, 0, 0, 2, "4*2*3", "11", "still", null, 0, "trigger 10;"}});
        d.close();
    }

    /**
     * Columns go in the order of the table header in scenes. id, direction, pose, speed, frame
     * delay and range are bytes, column and row are shorts, and the texts go through str.
     */
    static void spriteList(DataOutputStream d, Object[][] sprites) throws IOException {
        d.writeInt(sprites.length);
        for (Object[] s : sprites) {
            d.writeByte((Integer) s[0]);
            str(d, (String) s[1]);
            d.writeShort((Integer) s[2]);
            d.writeShort((Integer) s[3]);
            d.writeByte((Integer) s[4]);
            d.writeByte((Integer) s[5]);
            d.writeByte((Integer) s[6]);
            d.writeByte((Integer) s[7]);
            str(d, (String) s[8]);
            str(d, (String) s[9]);
            str(d, (String) s[10]);
            str(d, (String) s[11]);
            d.writeByte((Integer) s[12]);
            str(d, (String) s[13]);
        }
    }

    static void mapdata() throws IOException {
        // village 20x24: grass (1), walls (2) with a way out at column 10 at the bottom,
        // a pond (water animating between tiles 3 and 4)
        int w = 20, h = 24;
        // Layers are flat row-major arrays, with tile (r, c) at r * w + c; mid stays all zero
        // except for the pond.
        byte[] base = new byte[w * h], mid = new byte[w * h], walls = new byte[w * h];
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                // && binds tighter than ||, so only the bottom row spares column 10: (23, 10) gets
                // grass 1 and top 0, while (23, 9) gets 2 and 7.
                boolean edge = r == 0 || c == 0 || c == w - 1 || r == h - 1 && c != 10;
                base[r * w + c] = (byte) (edge ? 2 : 1);
                walls[r * w + c] = (byte) (edge ? 7 : 0);
            }
        }
        // The pond covers rows 18 to 20 and columns 12 to 15, twelve cells, each given the same
        // top value 7 as the border.
        for (int r = 18; r < 21; r++) {
            for (int c = 12; c < 16; c++) {
                mid[r * w + c] = -1;
                walls[r * w + c] = 7;
            }
        }
        // One animation: layers writes its length less one, 2, then the tiles 4, 3, 4.
        layers("/mapdata/1.map", w, h, base, mid, walls, new byte[][] {{4, 3, 4}});

        // field 20x25: grass with walls, a way back at column 10 at the top
        h = 25;
        // New arrays for the 20x25 field. mid is not reused, so 2.map gets two layers.
        base = new byte[w * h];
        walls = new byte[w * h];
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                // Here the top row spares column 10 and the bottom row is all border, the mirror
                // of the village.
                boolean edge = r == 0 && c != 10 || c == 0 || c == w - 1 || r == h - 1;
                base[r * w + c] = (byte) (edge ? 6 : 5);
                walls[r * w + c] = (byte) (edge ? 7 : 0);
            }
        }
        layers("/mapdata/2.map", w, h, base, null, walls, new byte[0][]);

        // battle background 15x20
        base = new byte[15 * 20];
        java.util.Arrays.fill(base, (byte) 1);
        layers("/mapdata/3.map", 15, 20, base, null, new byte[15 * 20], new byte[0][]);
    }

    /**
     * The size as two ints, a layer count byte and each layer's w * h bytes in order, then an
     * animation count byte and each animation as its length less one plus its tiles. Nothing
     * checks the arrays against w * h.
     */
    static void layers(String path, int w, int h, byte[] base, byte[] mid, byte[] top, byte[][] anims) throws IOException {
        DataOutputStream d = open(path);
        d.writeInt(w);
        d.writeInt(h);
        d.writeByte(mid == null ? 2 : 3);
        d.write(base);
        if (mid != null) d.write(mid);
        d.write(top);
        d.writeByte(anims.length);
        for (byte[] a : anims) {
            d.writeByte(a.length - 1);
            d.write(a);
        }
        d.close();
    }

    // ---------------------------------------------------------------- effects

    static void effects() throws IOException {
        DataOutputStream d = open("/effect.bin");
        // Three effect images with their frame counts, after a short of 3.
        int[][] images = {{1, 3}, {2, 3}, {3, 4}};               // effect image, frames
        d.writeShort(3);
        d.writeShort(images.length);
        for (int[] i : images) {
            d.writeByte(i[0]);
            d.writeByte(i[1]);
        }
        // animations 1-12: 1 miss, 2-3 enemy attack, 6-9 party attacks (critical: the background shakes),
        // 10 healing, 11 one target, 12 all targets
        d.writeShort(12);
        for (int a = 1; a <= 12; a++) {
            boolean critical = a == 3 || a == 7 || a == 9;
            int image = a >= 10 ? 3 : a == 1 ? 2 : 1;
            int frames = a >= 10 ? 4 : 3;
            // The count of blocks that follow: the header and one per frame, each block a short
            // length and then its bytes.
            d.writeShort(frames + 1);
            // Animation 10 takes image 3 and four frames, with a six-byte header 0, 1, 0, 0, 0, 0.
            // Animation 7 takes image 1 and three frames, with header 0, 1, 0, 2, -2.
            byte[] header = new byte[frames + 2];
            header[0] = (byte) (a == 12 ? 1 : 0);              // positioned on the target, or on its side
            header[1] = 1;
            header[3] = (byte) (critical ? 2 : 0);
            header[frames + 1] = (byte) (a == 10 || a == 1 ? 0 : -2);  // the targets shake
            d.writeShort(header.length);
            d.write(header);
            for (int f = 0; f < frames; f++) {
                if (f == frames - 1 && frames > 3) {
                    d.writeShort(1);                            // the last frame repeats the first
                    d.writeByte(0);
                } else {
                    d.writeShort(5);
                    d.write(new byte[] {(byte) image, (byte) f, -16, -32, 0});
                }
            }
        }
        d.close();
    }

    // ---------------------------------------------------------------- art

    static void images() throws IOException {
        // Three 160x80 pictures in colours 0x3060A0, 0x5080A0 and 0x70A0A0.
        for (int i = 0; i < 3; i++) png("/other/" + i + ".png", 160, 80, 0x3060A0 + i * 0x202000);
        int[][] other = {
            {3, 240, 320, 0x203040}, {4, 110, 24, 0x806040}, {5, 36, 10, 0xFFD080}, {6, 110, 112, 0x604020},
            {7, 96, 72, 0xFFFFFF}, {8, 10, 6, 0xFFFFFF}, {9, 32, 16, 0x804000}, {10, 120, 18, 0x916C48},
            {11, 16, 18, 0x733A0F}, {12, 48, 36, 0x40A040}, {13, 54, 8, 0xFFFFFF}, {21, 112, 16, 0xC08040},
            {22, 38, 98, 0xFFE0A0}, {23, 20, 10, 0xFFFFFF}, {24, 20, 10, 0xFFFF00}, {28, 72, 60, 0x906030},
            {29, 32, 10, 0xFFD080}, {30, 16, 8, 0xFF4040}, {31, 64, 16, 0x40C040}, {32, 61, 12, 0x40C040},
            {33, 12, 10, 0xFFFFFF}, {34, 60, 8, 0xFFFFFF}, {35, 44, 44, 0x503010}, {36, 60, 8, 0xFFFFFF},
            {37, 64, 10, 0x202020}, {38, 136, 36, 0xFFE0A0}, {39, 30, 112, 0xFFE0A0}, {41, 66, 8, 0xFFFFFF},
            {43, 60, 8, 0xFF4040}, {44, 60, 8, 0x40FF40}, {45, 60, 8, 0x4040FF}, {46, 60, 8, 0x40FFFF},
            {47, 20, 16, 0xFFD700}, {51, 128, 32, 0xA0A0A0}};
        // 12 is 48x36, room for twelve of the 12x12 cells ScriptEngine cuts for itemicon, four
        // across and three down.
        for (int[] o : other) png("/other/" + o[0] + ".png", o[1], o[2], o[3]);
        // Thirty faces, each one 0x010101 darker. Face 29 is 0xE0B090 - 0x1D1D1D = 0xC39373, and
        // no channel goes below zero.
        for (int i = 0; i < 30; i++) png("/face/" + i + ".png", 36, 36, 0xE0B090 - i * 0x010101);
        png("/mappic/0.png", 64, 48, 0x50A050);
        png("/mappic/1.png", 64, 48, 0x80A040);
        // Twelve pictures, 0 to 11, covering the image names 1 to 11 used in the scenes. The last
        // colour is 0x2040C0 + 11 * 0x100800 = 0xD098C0.
        for (int i = 0; i <= 11; i++) png("/sprite/" + i + ".png", 54, 120, 0x2040C0 + i * 0x100800);
        png("/fighter/1.png", 192, 32, 0x2040C0);
        png("/fighter/2.png", 192, 32, 0xC04080);
        for (int i = 11; i <= 13; i++) png("/fighter/" + i + ".png", 80, 40, 0x40A020 + (i - 11) * 0x300000);
        png("/effect/1.png", 96, 32, 0xFFFFFF);
        png("/effect/2.png", 96, 32, 0xC0C0C0);
        png("/effect/3.png", 128, 32, 0xFFA000);
    }

    // ---------------------------------------------------------------- writers

    static File file(String path) {
        File f = new File(out, path);
        // Subfolders such as scene and mapdata appear as needed. mkdirs' result is ignored, so a
        // failure shows up when the file is opened.
        f.getParentFile().mkdirs();
        return f;
    }

    static DataOutputStream open(String path) throws IOException {
        return new DataOutputStream(new FileOutputStream(file(path)));
    }

    /** GameUtil.readString: a length byte (255: a little-endian 16-bit length follows), then UTF-8. */
    static void str(DataOutputStream d, String s) throws IOException {
        // null and "" both write a single zero byte.
        byte[] b = s == null ? new byte[0] : s.getBytes("UTF-8");
        // A 300-byte text writes 255, then 44 and 1, since 300 = 1 * 256 + 44.
        if (b.length < 255) {
            d.writeByte(b.length);
        } else {
            d.writeByte(255);
            d.writeByte(b.length & 255);
            d.writeByte(b.length >> 8);
        }
        d.write(b);
    }

    static void utfs(DataOutputStream d, String... texts) throws IOException {
        d.writeInt(texts.length);
        for (String t : texts) d.writeUTF(t);
    }

    static void shorts(DataOutputStream d, int... values) throws IOException {
        d.writeInt(values.length);
        for (int v : values) d.writeShort(v);
    }

    static void group(DataOutputStream d, int first, int[] values) throws IOException {
        // Always exactly one group: its count of 1, the first level, the value count, then the
        // values as ints.
        d.writeInt(1);
        d.writeInt(first);
        d.writeInt(values.length);
        for (int v : values) d.writeInt(v);
    }

    /** GameData: the length, then the bytes XORed with "Castlevania". */
    static void xor(String path, byte[] data) throws IOException {
        byte[] key = "Castlevania".getBytes("UTF-8");
        // Byte i is XORed with key[i % key.length], so byte key.length uses key[0] again. XORing
        // twice restores the bytes, and data is changed in place. The length goes out before the
        // body without XOR.
        for (int i = 0; i < data.length; i++) data[i] ^= key[i % key.length];
        DataOutputStream d = open(path);
        d.writeInt(data.length);
        d.write(data);
        d.close();
    }

    static void png(String path, int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) image.setRGB(x, y, rgb);
        }
        ImageIO.write(image, "png", file(path));
    }

    /** A format 0 MIDI file playing one short note. */
    static void midi(String path) throws IOException {
        DataOutputStream d = open(path);
        // Header chunk: length 6, format 0, one track, 96 ticks per quarter note.
        d.writeBytes("MThd");
        d.writeInt(6);
        d.writeShort(0); d.writeShort(1); d.writeShort(96);
        // Delta 0, note on, channel 0, key 60, velocity 64; after 96 ticks, one quarter note, note
        // off; then delta 0 and the end-of-track meta event. That makes 12 bytes, written as the
        // track length.
        byte[] track = {0, (byte) 0x90, 60, 64, 96, (byte) 0x80, 60, 0, 0, (byte) 0xFF, 0x2F, 0};
        d.writeBytes("MTrk");
        d.writeInt(track.length);
        d.write(track);
        d.close();
    }
}

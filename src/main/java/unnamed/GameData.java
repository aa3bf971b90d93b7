/*
 * Loads configuration, map and extra data from bundled files into static fields, and keeps static
 * tables of tile sheets, animators, movers, fighter data, event scripts, items and effects. load()
 * reads the XOR-masked config file and passes the decoded bytes first to readTables and then to
 * readHeader, which needs the messages and labels already read. It then reads the plain map file
 * and finally the masked extra-data file. The keyed tables share one mutable ItemRef, keyHolder,
 * whose index is set before each lookup. Event flags and owned item counts are written and
 * restored by paired methods that must agree on the byte layout.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Every member is static, so the class is used without instances.
 */
public final class GameData {

	// ---- CFG section ----
	public static String[] menuNames;
	/**
	 * Parallel to menuNames: entry i of each of the three arrays describes the same menu entry.
	 */
	public static int[] menuColumns;
	public static int[] menuActions;

	public static String helpText;
	public static String moreGamesUrl;

	/**
	 * Read as a signed byte, so at most 127; when it is zero or negative the four entry arrays
	 * below are not reallocated.
	 */
	public static byte entryCount;
	public static String[] entryKeys;
	public static String[] entryValues;
	public static int[] entryIds;
	public static boolean[] entryFlags;

	public static boolean soundEnabled;
	public static String startMap;
	public static boolean debugMode;
	public static int startX;
	public static int startY;
	public static int startZ;

	public static String name;
	public static String subtitle;
	public static String description;

	/**
	 * Indexed by level from 1; slot 0 stays null.
	 */
	public static short[][] levelSkills;
	/**
	 * Entries read from the stream are stored from index 1; slot 0 is filled before reading.
	 */
	public static String[] stringTable;
	/**
	 * One flattened int array per entry; readTables shows how each is assembled.
	 */
	public static int[][] levelTable;
	public static String[] labels;
	public static String[] messages;

	public static boolean cheatsEnabled;
	public static int maxLevel;
	public static boolean useAltInput;
	public static int minScore;
	public static int maxScore;

	// Map coordinates, three shorts per entry
	public static short[] mapCoords;
	// Map regions, six shorts per entry
	public static short[] mapRegions;

	// ---- EXDATA section ----
	public static String extraText;
	/**
	 * Each id is read as an unsigned byte, so 0 to 255.
	 */
	public static int[] extraIds;
	public static int extraCount;

	/**
	 * Reads all three data files in a fixed order. Any failure is printed and rethrown as an
	 * unchecked RuntimeException, and fields assigned before the failure keep their new values.
	 */
	public static void load() {
		try {
			// The same key masks cfg.bin here and exdata.bin in loadExData; xorBytes applies it
			// cyclically.
			byte[] key = "Castlevania".getBytes();

			// --- CFG file ---
			GameUtil.openStream("/cfg.bin", -1);
			// The masked file begins with a plain int giving the byte count of the masked body
			// that follows.
			int cfgSize = GameUtil.reader.readInt();
			byte[] cfgData = new byte[cfgSize];
			GameUtil.reader.readFully(cfgData);
			GameUtil.reader.close();

			// The whole buffer is unmasked in place before any field is parsed from it.
			xorBytes(cfgData, key);
			DataInputStream cfg = new DataInputStream(new ByteArrayInputStream(cfgData));

			// readTables must run first: readHeader applies placeholder substitutions to messages
			// and labels, which would otherwise be null or left over from an earlier load.
			readTables(cfg);
			readHeader(cfg);

			GameUtil.reader.close();

			// --- MAP.DEF file ---
			GameUtil.openStream("/map.def", -1);
			// map.def is read straight from the shared reader, with no size prefix and no masking.
			DataInputStream mapDef = GameUtil.reader;

			// The count is of entries, not shorts: 4 entries give a 12-short array, with entry n
			// at offsets n*3 to n*3+2.
			int coordCount = mapDef.readInt();
			mapCoords = new short[coordCount * 3];
			for (int i = 0; i < mapCoords.length; i++) {
				mapCoords[i] = mapDef.readShort();
			}

			// Same scheme with six shorts per entry: 2 regions fill 12 shorts.
			int regionCount = mapDef.readInt();
			mapRegions = new short[regionCount * 6];
			for (int i = 0; i < mapRegions.length; i++) {
				mapRegions[i] = mapDef.readShort();
			}

			mapDef.close();

			// --- EXDATA file ---
			loadExData();
		} catch (Exception e) {
			e.printStackTrace();
			// The caught exception is only printed; the thrown RuntimeException carries no cause
			// or message.
			throw new RuntimeException();
		}
	}

	/**
	 * Reads exdata.bin with the same size-prefixed, XOR-masked layout as cfg.bin: a UTF string, a
	 * count byte, that many unsigned-byte ids, then one unsigned byte for extraCount.
	 */
	private static void loadExData() throws Exception {
		byte[] key = "Castlevania".getBytes();
		GameUtil.openStream("/exdata.bin", -1);

		int size = GameUtil.reader.readInt();
		byte[] data = new byte[size];
		GameUtil.reader.readFully(data);
		GameUtil.reader.close();

		xorBytes(data, key);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

		extraText = in.readUTF();

		// The count is read as a signed byte, while each id is read unsigned.
		extraIds = new int[in.readByte()];
		for (int i = 0; i < extraIds.length; i++) {
			extraIds[i] = in.readUnsignedByte();
		}

		extraCount = in.readUnsignedByte();
	}

	/**
	 * Parses the second half of the decoded config in strict field order. Every read consumes the
	 * stream, so reordering or skipping any line shifts all later fields.
	 */
	private static void readHeader(DataInputStream cfg) throws IOException {
		name = cfg.readUTF();
		subtitle = cfg.readUTF();
		description = cfg.readUTF();

		// Each entry record is two UTF strings, an int and a boolean, stored at the same index in
		// the four arrays.
		entryCount = cfg.readByte();
		if (entryCount > 0) {
			entryKeys = new String[entryCount];
			entryValues = new String[entryCount];
			entryIds = new int[entryCount];
			entryFlags = new boolean[entryCount];

			for (int i = 0; i < entryCount; i++) {
				entryKeys[i] = cfg.readUTF();
				entryValues[i] = cfg.readUTF();
				entryIds[i] = cfg.readInt();
				entryFlags[i] = cfg.readBoolean();
			}
		}

		soundEnabled = cfg.readBoolean();
		maxLevel = cfg.readInt();
		cheatsEnabled = cfg.readBoolean();
		startMap = cfg.readUTF();
		debugMode = cfg.readBoolean();
		startX = cfg.readInt();
		startY = cfg.readInt();
		startZ = cfg.readInt();
		moreGamesUrl = cfg.readUTF();
		helpText = cfg.readUTF();

		// String substitution placeholders ($[1], $[2], etc.)
		int subCount = cfg.readByte();
		if (subCount > 0) {
			String[] subs = new String[subCount];
			for (int i = 0; i < subCount; i++) {
				subs[i] = cfg.readUTF();
			}

			// Apply substitutions to messages
			for (int i = 0, len = messages.length; i < len; i++) {
				String str = messages[i];
				for (int j = 1; j <= subCount; j++) {
					if (str == null) {
						break;
					}
					if (str.indexOf("$[" + j + "]") >= 0) {
						int pos = str.indexOf("$[" + j + "]");
						String end = str.substring(pos + ("$[" + j + "]").length());
						String begin = str.substring(0, pos);
						// Later values of j are searched in the updated string, so a substitution
						// that itself contains $[k] with k greater than j is replaced too.
						str = begin + subs[j - 1] + end;
					}
				}
				messages[i] = str;
			}

			// Apply substitutions to labels
			for (int i = 0, len = labels.length; i < len; i++) {
				String str = labels[i];
				for (int j = 1; j <= subCount; j++) {
					if (str == null) {
						break;
					}
					if (str.indexOf("$[" + j + "]") >= 0) {
						int pos = str.indexOf("$[" + j + "]");
						String end = str.substring(pos + ("$[" + j + "]").length());
						String begin = str.substring(0, pos);
						str = begin + subs[j - 1] + end;
					}
				}
				labels[i] = str;
			}
		}

		// These three fields follow the substitution strings in the stream, so they can only be
		// read once that block has been consumed.
		useAltInput = cfg.readBoolean();
		minScore = cfg.readInt();
		maxScore = cfg.readInt();
	}

	/**
	 * Parses the first half of the decoded config: messages, labels, menu entries, per-level
	 * skills, the string table and the level table, each introduced by an int count.
	 */
	private static void readTables(DataInputStream cfg) throws IOException {
		int count;

		// Messages
		messages = new String[count = cfg.readInt()];
		for (int i = 0; i < messages.length; i++) {
			messages[i] = cfg.readUTF();
		}

		// Labels
		labels = new String[count = cfg.readInt()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = cfg.readUTF();
		}

		// Title menu entries: name, column, action
		menuNames = new String[count = cfg.readInt()];
		menuColumns = new int[count];
		menuActions = new int[count];
		for (int i = 0; i < menuNames.length; i++) {
			menuNames[i] = cfg.readUTF();
			menuColumns[i] = cfg.readInt();
			menuActions[i] = cfg.readInt();
		}

		// Skills learned per level
		levelSkills = new short[(count = cfg.readInt()) + 1][];
		for (int i = 1; i < levelSkills.length; i++) {
			short[] skills = new short[cfg.readInt()];
			for (int j = 0; j < skills.length; j++) {
				skills[j] = cfg.readShort();
			}
			levelSkills[i] = skills;
		}

		// String table
		stringTable = new String[(count = cfg.readInt()) + 1];
		stringTable[0] = "";
		for (int i = 1; i < stringTable.length; i++) {
			stringTable[i] = cfg.readUTF();
		}

		// Level table
		levelTable = new int[count = cfg.readInt()][];
		for (int i = 0; i < levelTable.length; i++) {
			int[][] group = new int[cfg.readInt()][];
			int totalLen = 0;

			for (int j = 0; j < group.length; j++) {
				int arr[];
				int start = 0;
				// Only the first sub-array carries an extra leading int, read before its length
				// and stored at index 0, so that array is one longer than its declared length.
				if (j == 0) {
					int first = cfg.readInt();
					arr = new int[cfg.readInt() + 1];
					arr[0] = first;
					start = 1;
				} else {
					arr = new int[cfg.readInt()];
				}

				for (int k = start; k < arr.length; k++) {
					arr[k] = cfg.readInt();
				}

				group[j] = arr;
				totalLen += arr.length;
			}

			// Flatten nested arrays
			int[] flat = new int[totalLen];
			int index = 0;

			for (int j = 0; j < group.length; j++) {
				for (int k = 0; k < group[j].length; k++) {
					flat[index++] = group[j][k];
				}
			}

			levelTable[i] = flat;
		}
	}

	/**
	 * XORs data in place with the key repeated from its start, wrapping the key index at keyLen;
	 * applying it twice with the same key restores the bytes. Example: with an 11-byte key,
	 * data[11] and data[22] are both XORed with key[0]. The key must be non-empty whenever data
	 * is.
	 */
	private static void xorBytes(byte[] data, byte[] key) {
		int dataLen = data.length;
		int keyLen = key.length;
		int index = 0;

		for (int i = 0; i < dataLen; i++) {
			data[i] ^= key[index];
			index++;
			if (index == keyLen) {
				index = 0;
			}
		}
	}

	// ---- Loaded images, layouts, movers, fighters, items, events and effects ----
    private static ItemRef keyHolder;
    /**
     * Tile sheets by resource key; each loader skips a key that is already present.
     */
    private static Hashtable resources;
    private static Hashtable animators;
    private static Hashtable movers;
    private static Hashtable fighterData;
    private static Hashtable events;
    private static Hashtable items;
    private static Hashtable itemsByKey;
    /**
     * Used as a set of owned item ids; only the keys matter, and each value is a placeholder
     * string.
     */
    private static Hashtable ownedItems;
    public static String[] effectNames;
    public static byte[] effectFlags;
    /**
     * Indexed by effect id from 1; for each effect, tiles[0] is a header array and tiles[1] onward
     * are frames.
     */
    public static byte[][][] effectTiles;

    static {
        keyHolder = new ItemRef();
        resources = new Hashtable();
        animators = new Hashtable();
        movers = new Hashtable();
        fighterData = new Hashtable();
        // 179 is only the initial capacity; the table grows as needed.
        events = new Hashtable(179);
        items = new Hashtable();
        itemsByKey = new Hashtable();
        ownedItems = new Hashtable();
    }

    public static TileSheet findResource(String resourceKey) {
        return (TileSheet)resources.get(resourceKey);
    }

    /**
     * Loads a tile sheet once per key: a key already present returns without opening a stream. The
     * number parsed from the key's suffix goes to openStream, and the sheet is built from the
     * shared reader and GameUtil.resourceIndex before the stream is closed.
     */
    public static void loadResource(String resourcePath, String resourceKey) {
        if (resources.containsKey(resourceKey)) {
            return;
        }
        GameUtil.openStream(resourcePath, GameUtil.parseSuffixNumber(resourceKey));
        resources.put(resourceKey, new TileSheet(GameUtil.reader, GameUtil.resourceIndex));
        GameUtil.closeStream();
    }

    /**
     * Same as loadResource, but also passes a frame width and height to the TileSheet constructor.
     */
    public static void loadResourceSized(String resourcePath, String resourceKey, int frameW, int frameH) {
        if (resources.containsKey(resourceKey)) {
            return;
        }
        GameUtil.openStream(resourcePath, GameUtil.parseSuffixNumber(resourceKey));
        resources.put(resourceKey, new TileSheet(GameUtil.reader, GameUtil.resourceIndex, frameW, frameH));
        GameUtil.closeStream();
    }

    /**
     * Same as loadResource, but also passes a frame count to the TileSheet constructor.
     */
    public static void loadResourceFrames(String resourcePath, String resourceKey, int frameCount) {
        if (resources.containsKey(resourceKey)) {
            return;
        }
        GameUtil.openStream(resourcePath, GameUtil.parseSuffixNumber(resourceKey));
        resources.put(resourceKey, new TileSheet(GameUtil.reader, GameUtil.resourceIndex, frameCount));
        GameUtil.closeStream();
    }

    public static void removeResource(String resourceKey) {
        resources.remove(resourceKey);
    }

    public static Animator getAnimator(String layout) {
        return (Animator)animators.get(layout);
    }

    /**
     * The first animator stored under a layout wins; later calls with the same layout are ignored,
     * and only clearAll removes it.
     */
    public static void putAnimator(String layout, Animator animator) {
        if (animators.containsKey(layout))
            return;
        animators.put(layout, animator);
    }

    public static SpriteMover getMover(String name) {
        return (SpriteMover)movers.get(name);
    }

    /**
     * As with putAnimator, the first mover stored under a name is kept.
     */
    public static void putMover(String name, SpriteMover mover) {
        if (movers.containsKey(name))
            return;
        movers.put(name, mover);
    }

    /**
     * Returns null for an id that was not loaded.
     */
    public static FighterData getFighterData(int id) {
        keyHolder.index = id;
        return (FighterData)fighterData.get(keyHolder);
    }

    /**
     * Replaces all fighter data. Each record is an int id, then a string, an int array and three
     * short arrays, read in constructor argument order because Java evaluates arguments left to
     * right. An IOException becomes a RuntimeException without a cause.
     */
    public static void loadFighterData(DataInputStream dis) {
        fighterData.clear();
        try {
            int count = dis.readInt();
            for (int a = 0; a < count; ++a) {
                int id = dis.readInt();
                FighterData data =
                new FighterData(GameUtil.readString(dis), 
                GameUtil.parseIntArray(dis), 
                GameUtil.parseShortArray(dis), 
                GameUtil.parseShortArray(dis), 
                GameUtil.parseShortArray(dis));
                fighterData.put(new ItemRef(id), data);
            }
        } catch (IOException ex) {
            
            throw new RuntimeException();
        }
    }

    /**
     * Replaces all event scripts; each record is an int id, two booleans and a string array, read
     * in argument order. The id is captured first so it serves as both the table key and the
     * script's own id.
     */
    public static void loadEvents(DataInputStream dis) {
        events.clear();
        try {
            int count = dis.readInt();
            for (int a = 0; a < count; ++a) {
                int id;
                events.put(new ItemRef(id = dis.readInt()), 
                new EventScript(id, dis.readBoolean(), dis.readBoolean(), 
                GameUtil.readStringArray(dis)));
            }
        } catch (IOException ex) {
            
            throw new RuntimeException();
        }
    }

    /**
     * Writes the event count, then one id and flag pair per event in Hashtable enumeration order.
     * With skip set, only a zero count is written, which restoreEventFlags then reads as no pairs.
     */
    public static void saveEventFlags(DataOutputStream dos, boolean skip) throws Exception {
        if (skip) {
            dos.writeInt(0);
            return;
        }
        dos.writeInt(events.size());
        Enumeration e = events.elements();
        while (e.hasMoreElements()) {
            EventScript event = (EventScript)e.nextElement();
            dos.writeInt(event.id);
            dos.writeBoolean(event.flag);
        }
    }

    /**
     * Reads what saveEventFlags wrote. Unless skip is set, the saved count must equal the number
     * of loaded events or a RuntimeException is thrown; each saved id must already be in events,
     * because its script's flag is overwritten in place.
     */
    public static void restoreEventFlags(DataInputStream ds, boolean skip) throws Exception {
        System.gc();
        int count = ds.readInt();
        if (!skip) {
            if (count != events.size())
                throw new RuntimeException();
        }
        for (int a = 0; a < count; ++a) {
            keyHolder.index = ds.readInt();
            ((EventScript)events.get(keyHolder)).flag = ds.readBoolean();
        }
        System.gc();
    }

    /**
     * A non-repeatable event returns its script once and null afterwards. A repeatable one toggles
     * its flag and returns the script on every call: false becomes true, then false again. An
     * unknown id throws a RuntimeException.
     */
    public static Object[] triggerEvent(int id) {
        keyHolder.index = id;
        EventScript event;
        if ((event = (EventScript)events.get(keyHolder)) != null) {
            if (!event.repeatable && event.flag)
                return null;
            event.flag = event.repeatable ? !event.flag : true;
            return event.script;
        } else {
            throw new RuntimeException();
        }
    }

    /**
     * Reports the current flag without changing it; an unknown id throws, as in triggerEvent.
     */
    public static boolean isEventSet(int id) {
        keyHolder.index = id;
        EventScript event;
        if ((event = (EventScript)events.get(keyHolder)) != null) {
            return event.flag;
        } else {
            throw new RuntimeException();
        }
    }

    /**
     * Catalog record: int id, byte kind, two strings, a short, then two short arrays, consumed in
     * constructor argument order.
     */
    private static Item readItem(DataInputStream dis) throws Exception {
        return new Item(dis.readInt(), dis.readByte(), GameUtil.readString(dis),
        GameUtil.readString(dis), dis.readShort(), 
        GameUtil.parseShortArray(dis), 
        GameUtil.parseShortArray(dis));
    }

    /**
     * Replaces the item catalog, then reloads the keyed items from the stored "item" record; any
     * failure, including in that record, becomes a RuntimeException.
     */
    public static void loadItems(DataInputStream dis) {
        items.clear();
        try {
            int count = dis.readInt();
            for (int a = 0; a < count; ++a) {
                Item item;
                if ((item = readItem(dis)) != null) {
                    items.put(new ItemRef(item.id), item);
                }
            }
            loadItemsByKey(null);
        } catch (Exception ex) {
            
            throw new RuntimeException();
        }
    }

    /**
     * A null stream means the saved "item" record is read instead, and when that record is absent
     * the table stays empty. The layout uses readUTF and readShortArray, matching saveItemsByKey
     * rather than the catalog format.
     */
    private static void loadItemsByKey(DataInputStream ds) throws Exception {
        itemsByKey.clear();
        if (ds == null) {
            byte[] data;
            if ((data = GameUtil.loadRecord("item")) == null) {
                return;
            }
            ds = new DataInputStream(new ByteArrayInputStream(data));
        }
        int count = ds.readInt();
        for (int a = 0; a < count; ++a) {
            int id;
            itemsByKey.put(new ItemRef(id = ds.readInt()), 
            new Item(id, ds.readByte(), ds.readUTF(), ds.readUTF(),
            ds.readShort(), GameUtil.readShortArray(ds), 
            GameUtil.readShortArray(ds)));
        }
    }

    public static void saveItemsByKey() throws Exception {
        // 10240 is only the starting buffer size; ByteArrayOutputStream grows past it.
        ByteArrayOutputStream bo = new ByteArrayOutputStream(10240);
        DataOutputStream dos = new DataOutputStream(bo);
        Enumeration e = itemsByKey.elements();
        // The Vector snapshot fixes the count and order of the records written below.
        Vector v = new Vector();
        while (e.hasMoreElements()) {
            v.addElement(e.nextElement());
        }
        dos.writeInt(v.size());
        for (int a = 0; a < v.size(); ++a) {
            Item item = (Item)v.elementAt(a);
            // Field order here must match the reads in loadItemsByKey.
            dos.writeInt(item.id);
            dos.writeByte(item.kind);
            dos.writeUTF(item.name);
            dos.writeUTF(item.description);
            dos.writeShort(item.price);
            GameUtil.writeShortArray(dos, item.effects);
            GameUtil.writeShortArray(dos, item.buffs);
        }
        byte[] data = bo.toByteArray();
        GameUtil.saveRecord("item", data, data.length);
    }

    /**
     * Catalog items take precedence: an id present in both tables resolves to the catalog entry.
     * Returns null when neither table has the id.
     */
    public static Item findItem(int key) {
        keyHolder.index = key;
        Item item;
        if ((item = (Item)items.get(keyHolder)) != null)
            return item;
        else if ((item = (Item)itemsByKey.get(keyHolder)) != null)
            return item;
        else
            return null;
    }

    /**
     * Rebuilds slots from itemIds: ids of 0 or less are skipped, and each positive id must resolve
     * through findItem, whose item gets slotCount as its column. Example: {3, 0, 5} adds keys 3
     * and 5.
     */
    public static void collectItems(short[] itemIds, Vector slots, 
    int slotCount) {
        slots.removeAllElements();
        for (int a = 0; a < itemIds.length; a++) {
            if (itemIds[a] > 0) {
                findItem(itemIds[a]).column = (byte)slotCount;
                slots.addElement(new ItemRef(itemIds[a]));
            }
        }
    }

    /**
     * Example: an unowned item given +3 becomes owned with count 3; a later -5 gives -2, which is
     * clamped to 0 and the item stops being owned.
     */
    public static void addItemCount(int itemId, int count) {
        keyHolder.index = itemId;
        Item item = findItem(itemId);
        // Only a positive count makes an item owned, and its count and used values are reset at
        // that moment, discarding whatever they held while unowned.
        if (!ownedItems.containsKey(keyHolder) && count > 0) {
            item.count = 0;
            item.used = 0;
            ownedItems.put(new ItemRef(itemId), "");
        }
        item.count += count;
        if (item.count < 1) {
            item.count = 0;
            ownedItems.remove(keyHolder);
        }
    }

    /**
     * An unowned item fails whatever its stored count; otherwise the count must reach minCount.
     */
    public static boolean hasItemCount(int key, int minCount) {
        keyHolder.index = key;
        return ownedItems.containsKey(keyHolder) && 
        findItem(key).count >= minCount;
    }

    /**
     * Unlike collectItems, values in itemIds are compared with each owned item's kind. An item
     * matching any value is added once, using the owned-set key itself, in Hashtable enumeration
     * order.
     */
    public static void collectOwnedItems(short[] itemIds, Vector slots, 
    int slotCount) {
        slots.removeAllElements();
        Enumeration ci = ownedItems.keys();
        while (ci.hasMoreElements()) {
            Item item;
            ItemRef ih = (ItemRef)ci.nextElement();
            item = findItem(ih.index);
            for (int a = 0; a < itemIds.length; a++) {
                if (item.kind == itemIds[a]) {
                    item.column = (byte)slotCount;
                    slots.addElement(ih);
                    break;
                }
            }
        }
    }

    /**
     * Writes the catalog size as a check value, then the owned count and one id, count and used
     * triple per owned item. Count and used go out as single bytes and are read back signed, so
     * they round-trip only from -128 to 127.
     */
    public static void saveItemCounts(DataOutputStream dos) throws Exception {
        dos.writeInt(items.size());
        dos.writeInt(ownedItems.size());
        Enumeration ci = ownedItems.keys();
        while (ci.hasMoreElements()) {
            Item item;
            ItemRef ih = (ItemRef)ci.nextElement();
            item = findItem(ih.index);
            dos.writeInt(item.id);
            dos.writeByte(item.count);
            dos.writeByte(item.used);
        }
    }

    /**
     * Reverses saveItemCounts. Unless skip is set, the stored catalog size must equal the current
     * one; that mismatch RuntimeException is caught below and rethrown like any read failure.
     * Owned items are rebuilt from scratch, with each id resolved through findItem.
     */
    public static void loadItemCounts(DataInputStream dis, boolean skip) {
        System.gc();
        try {
            int count = dis.readInt();
            if (!skip) {
                if (count != items.size())
                    throw new RuntimeException();
            }
            count = dis.readInt();
            ownedItems.clear();
            for (int a = 0; a < count; ++a) {
                Item item;
                (item = findItem(dis.readInt())).count = dis.readByte();
                item.used = dis.readByte();
                ownedItems.put(new ItemRef(item.id), "");
            }
        } catch (Exception ex) {
            
            throw new RuntimeException();
        }
        System.gc();
    }

    public static void loadEffects(DataInputStream ds) {
        clearEffects();
        try {
            // Sized one past the first short so ids up to that value fit. Each following record is
            // a byte id and a flag byte, and that id indexes both arrays directly.
            effectNames = new String[ds.readShort() + 1];
            effectFlags = new byte[effectNames.length];
            String name;
            short num = ds.readShort();
            for (int a = 0; a < num; ++a) {
                byte fm = ds.readByte();
                name = 
                new StringBuffer().append("effect_").append(fm).toString();
                effectFlags[fm] = ds.readByte();
                effectNames[fm] = name;
            }
            // Effect tiles use the same 1-based ids. Each effect is a short count of byte arrays,
            // each a short length and that many bytes, and a length of 0 or less leaves that array
            // null.
            effectTiles = new byte[ds.readShort() + 1][][];
            for (int a = 1; a < effectTiles.length; ++a) {
                byte[][] tiles = new byte[ds.readShort()][];
                for (int b = 0; b < tiles.length; ++b) {
                    short length;
                    if ((length = ds.readShort()) > 0) {
                        tiles[b] = new byte[length];
                        for (int c = 0; c < tiles[b].length; ++c) {
                            tiles[b][c] = ds.readByte();
                        }
                    }
                }
                effectTiles[a] = tiles;
            }
        } catch (Exception ex) {
            
            throw new RuntimeException();
        }
    }

    /**
     * Drops effect names and tiles so the next loadEffects starts empty, then requests a
     * collection.
     */
    public static void clearEffects() {
        effectNames = null;
        effectTiles = null;
        System.gc();
    }

    /**
     * Width and height are the first two header bytes in tiles[0]; further values follow from
     * header index 2.
     */
    public static int getEffectWidth(int effectId) {
        return effectTiles[effectId][0][0];
    }

    public static int getEffectHeight(int effectId) {
        return effectTiles[effectId][0][1];
    }

    /**
     * Counts the header bytes after width and height: a 6-byte header reports 4.
     */
    public static int getEffectFrameCount(int effectId) {
        return effectTiles[effectId][0].length - 2;
    }

    /**
     * index 0 reads header byte 2.
     */
    public static int getEffectValue(int effectId, int index) {
        return effectTiles[effectId][0][index + 2];
    }

    // a one-byte frame refers to another frame by index
    public static byte[] getEffectFrame(int effectId, int frameIndex) {
        // Frame i is stored at tiles[i+1]. Example: if tiles[3] is {1}, frame 2 returns tiles[2],
        // which is frame 1; the redirect is followed only once and may itself give null.
        byte[][] tiles = effectTiles[effectId];
        byte[] frame;
        if ((frame = tiles[frameIndex + 1]) == null)
            return null;
        else if (frame.length == 1)
            return tiles[frame[0] + 1];
        else
            return frame;
    }

    /**
     * Empties every keyed table and the effect arrays; the static configuration fields set by load
     * are untouched.
     */
    public static void clearAll() {
        resources.clear();
        animators.clear();
        movers.clear();
        items.clear();
        itemsByKey.clear();
        fighterData.clear();
        events.clear();
        ownedItems.clear();
        clearEffects();
    }
}

package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class GameData {

	// ---- CFG section ----
	public static String[] fileNames;
	public static int[] fileStarts;
	public static int[] fileSizes;

	public static String author;
	public static String title;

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

	public static short[][] tileFrames;
	public static String[] stringTable;
	public static int[][] groupTable;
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
	public static int[] extraIds;
	public static int extraCount;

	public static void load() {
		try {
			byte[] key = "Castlevania".getBytes();

			// --- CFG file ---
			GameUtil.openStream("/cfg.bin", -1);
			int cfgSize = GameUtil.reader.readInt();
			byte[] cfgData = new byte[cfgSize];
			GameUtil.reader.readFully(cfgData);
			GameUtil.reader.close();

			xorBytes(cfgData, key);
			DataInputStream cfg = new DataInputStream(new ByteArrayInputStream(cfgData));

			readTables(cfg);
			readHeader(cfg);

			GameUtil.reader.close();

			// --- MAP.DEF file ---
			GameUtil.openStream("/map.def", -1);
			DataInputStream mapDef = GameUtil.reader;

			int coordCount = mapDef.readInt();
			mapCoords = new short[coordCount * 3];
			for (int i = 0; i < mapCoords.length; i++) {
				mapCoords[i] = mapDef.readShort();
			}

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
			throw new RuntimeException();
		}
	}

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

		extraIds = new int[in.readByte()];
		for (int i = 0; i < extraIds.length; i++) {
			extraIds[i] = in.readUnsignedByte();
		}

		extraCount = in.readUnsignedByte();
	}

	private static void readHeader(DataInputStream cfg) throws IOException {
		name = cfg.readUTF();
		subtitle = cfg.readUTF();
		description = cfg.readUTF();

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
		title = cfg.readUTF();
		author = cfg.readUTF();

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

		useAltInput = cfg.readBoolean();
		minScore = cfg.readInt();
		maxScore = cfg.readInt();
	}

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

		// File table
		fileNames = new String[count = cfg.readInt()];
		fileStarts = new int[count];
		fileSizes = new int[count];
		for (int i = 0; i < fileNames.length; i++) {
			fileNames[i] = cfg.readUTF();
			fileStarts[i] = cfg.readInt();
			fileSizes[i] = cfg.readInt();
		}

		// Tile frames
		tileFrames = new short[(count = cfg.readInt()) + 1][];
		for (int i = 1; i < tileFrames.length; i++) {
			short[] frame = new short[cfg.readInt()];
			for (int j = 0; j < frame.length; j++) {
				frame[j] = cfg.readShort();
			}
			tileFrames[i] = frame;
		}

		// String table
		stringTable = new String[(count = cfg.readInt()) + 1];
		stringTable[0] = "";
		for (int i = 1; i < stringTable.length; i++) {
			stringTable[i] = cfg.readUTF();
		}

		// Group table
		groupTable = new int[count = cfg.readInt()][];
		for (int i = 0; i < groupTable.length; i++) {
			int[][] group = new int[cfg.readInt()][];
			int totalLen = 0;

			for (int j = 0; j < group.length; j++) {
				int arr[];
				int start = 0;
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

			groupTable[i] = flat;
		}
	}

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
}

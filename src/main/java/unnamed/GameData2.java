package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class GameData2 {
    
    private static ItemRef keyHolder;
    private static Hashtable resources;
    private static Hashtable scenes;
    private static Hashtable dialogs;
    private static Hashtable choices;
    private static Hashtable itemStates;
    private static Hashtable items;
    private static Hashtable itemsByKey;
    private static Hashtable changedItems;
    public static String[] effectNames;
    public static byte[] effectFlags;
    public static byte[][][] effectTiles;

    static {
        keyHolder = new ItemRef();
        resources = new Hashtable();
        scenes = new Hashtable();
        dialogs = new Hashtable();
        choices = new Hashtable();
        itemStates = new Hashtable(179);
        items = new Hashtable();
        itemsByKey = new Hashtable();
        changedItems = new Hashtable();
    }

    public static TileSheet findResource(String resourceKey) {
        return (TileSheet)resources.get(resourceKey);
    }

    public static void loadResource(String resourcePath, String resourceKey) {
        if (resources.containsKey(resourceKey)) {
            return;
        }
        GameUtil.openStream(resourcePath, GameUtil.parseSuffixNumber(resourceKey));
        resources.put(resourceKey, new TileSheet(GameUtil.reader, GameUtil.resourceIndex));
        GameUtil.closeStream();
    }

    public static void loadResourceSized(String resourcePath, String resourceKey, int frameW, int frameH) {
        if (resources.containsKey(resourceKey)) {
            return;
        }
        GameUtil.openStream(resourcePath, GameUtil.parseSuffixNumber(resourceKey));
        resources.put(resourceKey, new TileSheet(GameUtil.reader, GameUtil.resourceIndex, frameW, frameH));
        GameUtil.closeStream();
    }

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

    public static Animator getScene(String sceneKey) {
        return (Animator)scenes.get(sceneKey);
    }

    public static void putScene(String sceneKey, Animator scene) {
        if (scenes.containsKey(sceneKey))
            return;
        scenes.put(sceneKey, scene);
    }

    public static SpriteMover getDialog(String dialogKey) {
        return (SpriteMover)dialogs.get(dialogKey);
    }

    public static void putDialog(String dialogKey, SpriteMover dialog) {
        if (dialogs.containsKey(dialogKey))
            return;
        dialogs.put(dialogKey, dialog);
    }

    public static Event getChoice(int eventId) {
        keyHolder.index = eventId;
        return (Event)choices.get(keyHolder);
    }

    public static void loadChoices(DataInputStream dis) {
        choices.clear();
        try {
            int count = dis.readInt();
            for (int a = 0; a < count; ++a) {
                int id = dis.readInt();
                Event e =
                new Event(GameUtil.readString(dis), 
                GameUtil.parseIntArray(dis), 
                GameUtil.parseShortArray(dis), 
                GameUtil.parseShortArray(dis), 
                GameUtil.parseShortArray(dis));
                choices.put(new ItemRef(id), e);
            }
        } catch (IOException ex) {
            
            throw new RuntimeException();
        }
    }

    public static void loadItemStates(DataInputStream dis) {
        itemStates.clear();
        try {
            int count = dis.readInt();
            for (int a = 0; a < count; ++a) {
                int id;
                itemStates.put(new ItemRef(id = dis.readInt()), 
                new CacheKey(id, dis.readBoolean(), dis.readBoolean(), 
                GameUtil.readStringArray(dis)));
            }
        } catch (IOException ex) {
            
            throw new RuntimeException();
        }
    }

    public static void saveItemStates(DataOutputStream dos, boolean skip) throws Exception {
        if (skip) {
            dos.writeInt(0);
            return;
        }
        dos.writeInt(itemStates.size());
        Enumeration e = itemStates.elements();
        while (e.hasMoreElements()) {
            CacheKey sl = (CacheKey)e.nextElement();
            dos.writeInt(sl.key);
            dos.writeBoolean(sl.flagB);
        }
    }

    public static void restoreItemStates(DataInputStream ds, boolean skip) throws Exception {
        System.gc();
        int count = ds.readInt();
        if (!skip) {
            if (count != itemStates.size())
                throw new RuntimeException();
        }
        for (int a = 0; a < count; ++a) {
            keyHolder.index = ds.readInt();
            ((CacheKey)itemStates.get(keyHolder)).flagB = ds.readBoolean();
        }
        System.gc();
    }

    public static Object[] consumeItemData(int key) {
        keyHolder.index = key;
        CacheKey sl;
        if ((sl = (CacheKey)itemStates.get(keyHolder)) != null) {
            if (!sl.flagC && sl.flagB)
                return null;
            sl.flagB = sl.flagC ? !sl.flagB : true;
            return sl.data;
        } else {
            throw new RuntimeException();
        }
    }

    public static boolean isItemSet(int itemId) {
        keyHolder.index = itemId;
        CacheKey sl;
        if ((sl = (CacheKey)itemStates.get(keyHolder)) != null) {
            return sl.flagB;
        } else {
            throw new RuntimeException();
        }
    }

    private static Item readItem(DataInputStream dis) throws Exception {
        return new Item(dis.readInt(), dis.readByte(), GameUtil.readString(dis),
        GameUtil.readString(dis), dis.readShort(), 
        GameUtil.parseShortArray(dis), 
        GameUtil.parseShortArray(dis));
    }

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
            loadItemsByKey((DataInputStream)null);
        } catch (Exception ex) {
            
            throw new RuntimeException();
        }
    }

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
        ByteArrayOutputStream bo = new ByteArrayOutputStream(10240);
        DataOutputStream dos = new DataOutputStream(bo);
        Enumeration e = itemsByKey.elements();
        Vector v = new Vector();
        while (e.hasMoreElements()) {
            v.addElement((Item)e.nextElement());
        }
        dos.writeInt(v.size());
        for (int a = 0; a < v.size(); ++a) {
            Item item = (Item)v.elementAt(a);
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

    public static void collectItems(short[] itemIds, Vector slots, 
    int slotCount) {
        slots.removeAllElements();
        for (int a = 0; a < itemIds.length; a++) {
            if (itemIds[a] > 0) {
                Item item;
                (item = findItem(itemIds[a])).column = (byte)slotCount;
                slots.addElement(new ItemRef(itemIds[a]));
            }
        }
    }

    public static void addItemCount(int itemId, int count) {
        keyHolder.index = itemId;
        Item item = findItem(itemId);
        if (!changedItems.containsKey(keyHolder) && count > 0) {
            item.count = 0;
            item.used = 0;
            changedItems.put(new ItemRef(itemId), "");
        }
        item.count += count;
        if (item.count < 1) {
            item.count = 0;
            changedItems.remove(keyHolder);
        }
    }

    public static boolean hasItemCount(int key, int minCount) {
        keyHolder.index = key;
        Item item;
        return changedItems.containsKey(keyHolder) && 
        (item = findItem(key)).count >= minCount;
    }

    public static void collectChangedItems(short[] itemIds, Vector slots, 
    int slotCount) {
        slots.removeAllElements();
        Enumeration ci = changedItems.keys();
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

    public static void saveItemCounts(DataOutputStream dos) throws Exception {
        dos.writeInt(items.size());
        dos.writeInt(changedItems.size());
        Enumeration ci = changedItems.keys();
        while (ci.hasMoreElements()) {
            Item item;
            ItemRef ih = (ItemRef)ci.nextElement();
            item = findItem(ih.index);
            dos.writeInt(item.id);
            dos.writeByte(item.count);
            dos.writeByte(item.used);
        }
    }

    public static void loadItemCounts(DataInputStream dis, boolean skip) {
        System.gc();
        try {
            int count = dis.readInt();
            if (!skip) {
                if (count != items.size())
                    throw new RuntimeException();
            }
            count = dis.readInt();
            changedItems.clear();
            for (int a = 0; a < count; ++a) {
                Item item;
                (item = findItem(dis.readInt())).count = dis.readByte();
                item.used = dis.readByte();
                changedItems.put(new ItemRef(item.id), "");
            }
        } catch (Exception ex) {
            
            throw new RuntimeException();
        }
        System.gc();
    }

    public static void loadEffects(DataInputStream ds) {
        clearEffects();
        try {
            effectNames = new String[ds.readShort() + 1];
            effectFlags = new byte[effectNames.length];
            String name;
            short num = ds.readShort();
            for (int a = 0; a < num; ++a) {
                byte flag;
                byte fm = ds.readByte();
                name = 
                new StringBuffer().append("effect_").append(fm).toString();
                effectFlags[fm] = flag = ds.readByte();
                effectNames[fm] = name;
            }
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

    public static void clearEffects() {
        effectNames = null;
        effectTiles = (byte[][][])null;
        System.gc();
    }

    public static int getEffectWidth(int effectId) {
        return (int)effectTiles[effectId][0][0];
    }

    public static int getEffectHeight(int effectId) {
        return (int)effectTiles[effectId][0][1];
    }

    public static int getEffectFrameCount(int effectId) {
        return effectTiles[effectId][0].length - 2;
    }

    public static int getEffectValue(int effectId, int index) {
        return (int)effectTiles[effectId][0][index + 2];
    }

    // a one-byte frame refers to another frame by index
    public static byte[] getEffectFrame(int effectId, int frameIndex) {
        byte[][] tiles = effectTiles[effectId];
        byte[] frame;
        if ((frame = tiles[frameIndex + 1]) == null)
            return null;
        else if (frame.length == 1)
            return tiles[frame[0] + 1];
        else
            return frame;
    }

    public static void clearAll() {
        resources.clear();
        scenes.clear();
        dialogs.clear();
        items.clear();
        itemsByKey.clear();
        choices.clear();
        itemStates.clear();
        changedItems.clear();
        clearEffects();
    }
}

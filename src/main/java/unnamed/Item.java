package unnamed;

/**
 * An item, piece of equipment, skill or key item, as GameData reads it,
 * or a plain menu entry made by GameUtil.fillList.
 */
public final class Item {

    public int id;

    /** Category: 0-7 used from the bag, 10-14 equipment (gear slot kind - 10), 20-27 skills, 30 key items. */
    public byte kind;

    public String name;
    public String description;
    /**
     * A short, so prices stop at 32767.
     */
    public short price;

    /** [0] icon in "itemicon", [1] class needed / animation, [2] MP cost, then per kind. */
    public short[] effects;

    /** Groups of four: stat, type, value, turns. */
    public short[] buffs;

    /** Copies owned. */
    public byte count;

    /** Copies equipped. */
    public byte used;

    /** The menu column that selecting this entry opens, -1 for none. */
    public byte column;

    /**
     * Stores the arrays as given, without copying. count, used and column are left at 0, and 0 is
     * not the "none" value -1 for column, so that is set apart from this constructor.
     */
    public Item(int id, byte kind, String name, String description, short price, short[] effects, short[] buffs) {
        this.id = id;
        this.kind = kind;
        this.name = name;
        this.description = description;
        this.price = price;
        this.effects = effects;
        this.buffs = buffs;
    }
}

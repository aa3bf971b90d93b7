package unnamed;

/**
 * A fighter's data entry, as GameData.getFighterData gives it.
 */
public final class FighterData {

    public String name;

    /** [0] kind, [1] class, [2..20] the 19 stats. */
    public int[] stats;

    public short[] skills;

    /** Drops: item id, chance in percent. */
    public short[] items;

    /**
     * The arrays are kept by reference, not copied.
     */
    public FighterData(String name, int[] stats, short[] skills, short[] items, short[] unused) {
        this.name = name;
        this.stats = stats;
        this.skills = skills;
        this.items = items;
    }
}

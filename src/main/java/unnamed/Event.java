package unnamed;

/**
 * A fighter's data entry, as GameData.getChoice gives it.
 */
public final class Event {

    public String name;

    /** [0] kind, [1] class, [2..20] the 19 stats. */
    public int[] stats;

    public short[] skills;

    /** Drops: item id, chance in percent. */
    public short[] items;

    public Event(String name, int[] stats, short[] skills, short[] items, short[] unused) {
        this.name = name;
        this.stats = stats;
        this.skills = skills;
        this.items = items;
    }
}

/*
 * Wraps an item index so it can sit in a menu list in place of an item; equality and hash code
 * depend on the index alone, so refs with equal indexes are interchangeable.
 */
package unnamed;

public final class ItemRef {

    public int index;

    public ItemRef() {
    }

    public ItemRef(int index) {
        this.index = index;
    }

    public final int hashCode() {
        return index;
    }

    public final boolean equals(Object o) {
        if (!(o instanceof ItemRef)) return false;
        ItemRef other;
        if ((other = (ItemRef) o).index == index) return true;
        return false;
    }
}

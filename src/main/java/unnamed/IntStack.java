package unnamed;

/**
 * IntStack - fixed-capacity stack of ints.
 */
public final class IntStack {

	/** Fixed-capacity backing array. */
	private int[] items;
	/** Number of elements currently on the stack. */
	public int size;

	/**
	 * Create a new stack with the given maximum capacity.
	 * Throws a RuntimeException if capacity is less than 1.
	 *
	 * @param capacity the maximum number of elements the stack can hold
	 */
	public IntStack(int capacity) {
		// Capacity is fixed here; the array never grows, so push past it throws.
		if (capacity < 1) { throw new RuntimeException(); }
		this.items = new int[capacity];
	}

	/**
	 * Push a value onto the top of the stack.
	 * Throws a RuntimeException if the stack is full.
	 *
	 * @param val the value to push
	 */
	public final void push(int val) {
		if (this.size < this.items.length) {
			// Post-increment writes the slot and then advances, so size stays within 0..capacity.
			this.items[this.size++] = val;
		} else { throw new RuntimeException(); }
	}

	/**
	 * Pop and return the top value from the stack.
	 * Throws a RuntimeException if the stack is empty.
	 *
	 * @return the top value
	 */
	public final int pop() {
		if (this.size > 0) {
			// Pre-decrement; the popped slot keeps its value, which get can still read.
			return this.items[--this.size];
		}
		throw new RuntimeException();
	}

	/**
	 * Return the top value without removing it.
	 * Throws a RuntimeException if the stack is empty.
	 *
	 * @return the top value
	 */
	public final int peek() {
		if (this.size > 0) {
			return this.items[this.size - 1];
		}
		throw new RuntimeException();
	}


	/**
	 * Return the value at a given index.
	 * The index is checked against the backing array capacity, not the stack size.
	 *
	 * @param index zero-based index into the backing array
	 * @return the value at that index
	 */
	public final int get(int index) {
		// Slots at or above size return stale values: after push(5) and pop(), get(0) still
		// returns 5.
		if (index >= 0 && index < this.items.length) {
			return this.items[index];
		}
		throw new RuntimeException();
	}

	/**
	 * Reset the stack to empty.
	 */
	public final void clear() {
		// Values are not zeroed; only the count is reset.
		this.size = 0;
	}
}

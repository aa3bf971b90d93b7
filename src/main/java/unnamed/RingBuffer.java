/*
 * Keeps a fixed-capacity first-in first-out queue in an array. head is the oldest slot, tail is
 * the next free slot and count is the number held; head and tail wrap modulo the capacity. add
 * throws when full and poll throws when empty, nulling the slot it frees. peekAt and next read
 * relative to head without removing anything.
 */
package unnamed;

public final class RingBuffer {
   private Object[] items;
   private int head;
   private int tail;
   private int iterator;
   public int count;

   public RingBuffer(int a_capacity) {
      if(a_capacity < 1)
         throw new RuntimeException();
      else
         this.items = new Object[a_capacity];
   }

   public RingBuffer(Object[] a_items) {
      if(a_items == null)
         throw new RuntimeException();
      else {
         this.items = a_items;
         // The given array is adopted as it is and counted as full, with head and tail both 0.
         this.count = a_items.length;
      }
   }

   public final void add(Object a_item) {
      int nextTail = (this.tail + 1) % this.items.length;
      if(this.count < this.items.length) {
         this.items[this.tail] = a_item;
         this.tail = nextTail;
         ++this.count;
      }
      else
         throw new RuntimeException();
   }

   public final Object poll() {
      int nextHead = (this.head + 1) % this.items.length;
      if(this.count > 0) {
         Object item = this.items[this.head];
         this.items[this.head] = null;
         this.head = nextHead;
         --this.count;
         return item;
      }
      else
         throw new RuntimeException();
   }

   public final Object peekAt(int a_offset) {
      return this.items[(a_offset + this.head) % this.items.length];
   }

   public final void clear() {
      while(this.count > 0)
         this.poll();

      this.iterator = this.tail = this.head = this.count = 0;
   }

   /**
    * iterator cycles through offsets 0 to count - 1 from head; with count 3 it gives 0, 1, 2, 0.
    * With count 0 it stays at 0.
    */
   public final Object next() {
      Object item = this.items[(this.head + this.iterator) % this.items.length];

      this.iterator = (this.iterator + 1) % this.items.length;
      if(this.iterator > this.count - 1)
         this.iterator = 0;
      return item;
   }
}

package unnamed;

public final class KeyValueTable {
   private Object[] keys;
   private Object[] values;

   public KeyValueTable(Object[] a_keys, Object[] a_values) {
      this.keys = a_keys;
      this.values = a_values;
   }

   public final Object[] find(int a_key0, int a_key1) {
      for(int i = 0; i < this.keys.length; i++) {
         short[] key;
         if ((key = (short[])this.keys[i])[0] == a_key0 && key[1] == a_key1)
            return this.values;
      }
      return null;
   }
}

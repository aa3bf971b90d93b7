/*
 * One script shared by a list of tile points; find returns it when (col, row) equals any point's
 * [0] and [1], otherwise null.
 */
package unnamed;

public final class MapRegion {
   private Object[] points;
   private Object[] script;

   public MapRegion(Object[] a_points, Object[] a_script) {
      this.points = a_points;
      this.script = a_script;
   }

   public final Object[] find(int a_col, int a_row) {
      for(int i = 0; i < this.points.length; i++) {
         short[] point;
         if ((point = (short[])this.points[i])[0] == a_col && point[1] == a_row)
            return this.script;
      }
      return null;
   }
}

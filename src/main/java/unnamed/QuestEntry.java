/*
 * Holds an index, an integer value starting at 0, and a label; writeTo emits two ints and then a
 * UTF string, and readFrom reads them back in that order, overwriting all three fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class QuestEntry
{
  public int index;
  public int value;
  public String label;

  public QuestEntry(int id, String label)
  {
    this.index = id;
    this.value = 0;
    this.label = label;
  }

  public final void readFrom(DataInputStream s) throws IOException
  {
    index = s.readInt();
    value = s.readInt();
    label = s.readUTF();
  }

  public final void writeTo(DataOutputStream s) throws IOException
  {
    s.writeInt(index);
    s.writeInt(value);
    s.writeUTF(label);
  }
}

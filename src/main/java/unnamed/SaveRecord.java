package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SaveRecord
{
  public int index;
  public int value;
  public String label;

  public SaveRecord(int mapId, String log)
  {
    this.index = mapId;
    this.value = 0;
    this.label = log;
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

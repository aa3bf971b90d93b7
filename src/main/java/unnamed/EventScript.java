/*
 * An event's id, its flags and its parsed script; events compare and hash by id alone.
 */
package unnamed;

public final class EventScript
{
  public int id;
  public boolean flag;
  public boolean repeatable;
  public Object[] script;

  public EventScript(int id, boolean repeatable, boolean flag, Object[] script)
  {
    this.id = id;
    this.repeatable = repeatable;
    this.flag = flag;
    this.script = script;
  }

  public final int hashCode()
  {
    return id;
  }

  public final boolean equals(Object obj)
  {
    // Script and flags are ignored, so two events with one id count as equal.
    if (!(obj instanceof EventScript)) return false;
    EventScript other = (EventScript) obj;
    if (other.id == id) return true;
    return false;
  }
}

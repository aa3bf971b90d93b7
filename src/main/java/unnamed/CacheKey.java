package unnamed;

public final class CacheKey
{
  public int key;
  public boolean flagB;
  public boolean flagC;
  public Object[] data;

  public CacheKey(int key, boolean flagC, boolean flagB, Object[] data)
  {
    this.key = key;
    this.flagC = flagC;
    this.flagB = flagB;
    this.data = data;
  }

  public final int hashCode()
  {
    return key;
  }

  public final boolean equals(Object obj)
  {
    if (!(obj instanceof CacheKey)) return false;
    CacheKey ck = (CacheKey) obj;
    if (ck.key == key) return true;
    return false;
  }
}

/*
 * Moves a key-controlled sprite tile by tile and turns it round corners by itself. onFinish picks
 * the next heading from the first pressed key, toggles owner.mapPaused or switches layer, and
 * returns to a heading saved by a corner turn. onCollision makes that turn when a non-sprite block
 * leaves exactly one side open, and otherwise stops the sprite or starts a talk. onStepEnd reports
 * each step once. The entity flags turningBack, stepHandled, locked and turnedFrom carry state
 * between these calls.
 */
package unnamed;

public final class AutoTurnBehavior extends SpriteMover
{
  public AutoTurnBehavior(ScriptEngine owner)
  {
    super(owner);
  }

  public final boolean placeOnMap(Entity entity)
  {
    // Clears turn state so a placed sprite starts idle; stepHandled stays true until onFinish
    // starts a real step.
    entity.turningBack = false;
    entity.stepHandled = true;
    owner.onHeroPlaced();
    entity.locked = false;
    entity.turnedFrom = -1;
    return super.placeOnMap(entity);
  }

  public final void onFinish(Entity sprite)
  {
    if (sprite.turningBack)
    { // 掉头
      // A pending reversal becomes one step the other way without reading keys, e.g. direction 1
      // turns into (1+2)%4 = 3.
      sprite.stepsLeft = 1;
      sprite.direction = (byte)((sprite.direction + 2) % 4);
      sprite.setShape(sprite.direction);
      sprite.setVariant((byte) 1);
      sprite.turningBack = false;
      return;
    }
    byte keyCode = TouchInput.firstKeyDown();
    byte oldDirection = sprite.direction;
    sprite.stepsLeft = 1; // 默认
    if ((keyCode == 7 || keyCode == 1) &&
        sprite.id == 0)
    {
      // Only sprite id 0 reacts to these keys. Each mapPaused change is paired with a blockCount
      // change, and releasing the keys keeps the press from repeating at the next step end.
      if (owner.mapPaused)
      {
        owner.mapPaused = false;
        owner.blockCount--;
      }
      else
        owner.switchLayer(1, 0);
      sprite.stepsLeft = 0;
      TouchInput.releaseAllKeys();
    }
    else
    if (((keyCode == 6 ||
          keyCode == 0) &&
         sprite.id == 0))
    {
      if (!owner.mapPaused)
      {
        owner.mapPaused = true;
        owner.blockCount++;
      }
      else
      {
        owner.mapPaused = false;
        owner.blockCount--;
      }
      sprite.stepsLeft = 0;
      TouchInput.releaseAllKeys();
    }
    else
    if (owner.mapPaused)
      sprite.stepsLeft = 0;
    else
    if (keyCode == 2)
      sprite.direction = 0;
    else
    if (keyCode == 5)
      sprite.direction = 1;
    else
    if (keyCode == 3)
      sprite.direction = 2;
    else
    if (keyCode == 4)
      sprite.direction = 3;
    else if (!sprite.locked)
      sprite.stepsLeft = 0;
    // While locked, a key pointing back the way it came (old 0, new 2) drops the lock and halts
    // instead of reversing.
    if (sprite.locked &&
        sprite.direction == (oldDirection + 2) % 4)
    { // 锁定时不能掉头
      sprite.locked = false;
      sprite.direction = oldDirection;
      sprite.stepsLeft = 0;
      TouchInput.releaseAllKeys();
    }
    // A heading saved by a corner turn overrides any key for one step.
    if (sprite.turnedFrom >= 0) // 恢复转向前的方向
    {
      sprite.direction = sprite.turnedFrom;
      sprite.stepsLeft = 1;
      sprite.turnedFrom = -1;
    }
    if (sprite.stepsLeft == 0)
       sprite.setVariant((byte) 0);
    else
    {
      sprite.setVariant((byte) 1);
      sprite.setShape(sprite.direction);
      // Marks the new step as unreported so onStepEnd handles it once.
      sprite.stepHandled = false;
    }
  }

  public final boolean onCollision(Entity sprite, int otherId)
  {
    byte dir = -1;
    // Only a negative id, a non-sprite block, can cause a corner turn; the old heading goes into
    // turnedFrom for the next onFinish.
    if (otherId < 0 && // 非精灵撞
        (dir = findOpenTurn(sprite)) >= 0)
    {
      sprite.turnedFrom = sprite.direction;
      sprite.direction = dir;
      sprite.moved = false;
      sprite.setShape(dir);
      return true;
    }
    if (otherId >= 0 || dir < 0)
    {
      sprite.locked = false;
      sprite.stepHandled = true;
      sprite.setVariant((byte) 0);
    }
    // A sprite with args is talked to using the opposite facing, e.g. heading 1 passes 3.
    if (otherId >= 0 &&
         owner.mapLayer.getSprite(otherId).args != null)
      owner.talkTo(otherId, (sprite.direction + 2) % 4);
    return false;
  }

  public final void onStepEnd(Entity sprite)
  {
    if (!sprite.stepHandled)
    {
      sprite.stepHandled = true;
      // When onHeroStep returns true, the lock, saved heading and keys are cleared and onEmptyStep
      // is skipped.
      if (owner.onHeroStep(sprite.tileCol, sprite.tileRow))
      {
        sprite.locked = false;
        sprite.turnedFrom = -1;
        TouchInput.releaseAllKeys();
        return;
      }
      owner.onEmptyStep();
    }
  }

  /**
   * Each side needs both its side tile and the tile diagonally ahead to be walkable; both sides
   * open, or neither, gives -1. E.g. heading 1 with only (x,y-1) and (x+1,y-1) walkable sets l=0
   * and r=-1, so max returns 0.
   */
  private static byte findOpenTurn(Entity sprite)
  { // 唯一的可转方向，没有或两侧都通时为-1
    byte dir = -1;
    int x = sprite.tileCol, y = sprite.tileRow;
    int l = -1, r = -1;
    switch (sprite.direction)
    {
      case 0:
        if (GameUtil.isWalkable(sprite, x - 1, y) &&
            GameUtil.isWalkable(sprite, x - 1, y - 1))
          l = 3;
        if (GameUtil.isWalkable(sprite, x + 1, y) &&
            GameUtil.isWalkable(sprite, x + 1, y - 1))
          r = 1;
        break;
      case 1:
        if (GameUtil.isWalkable(sprite, x, y - 1) &&
            GameUtil.isWalkable(sprite, x + 1, y - 1))
          l = 0;
        if (GameUtil.isWalkable(sprite, x, y + 1) &&
            GameUtil.isWalkable(sprite, x + 1, y + 1))
          r = 2;
        break;
      case 2:
        if (GameUtil.isWalkable(sprite, x + 1, y) &&
            GameUtil.isWalkable(sprite, x + 1, y + 1))
          l = 1;
        if (GameUtil.isWalkable(sprite, x - 1, y) &&
            GameUtil.isWalkable(sprite, x - 1, y + 1))
          r = 3;
        break;
      case 3:
        if (GameUtil.isWalkable(sprite, x, y + 1) &&
            GameUtil.isWalkable(sprite, x - 1, y + 1))
          l = 2;
        if (GameUtil.isWalkable(sprite, x, y - 1) &&
            GameUtil.isWalkable(sprite, x - 1, y - 1))
          r = 0;
    }
    if (l >= 0 && r >= 0) dir = -1;
    else dir = (byte) Math.max(l, r);
    return dir;
  }
}

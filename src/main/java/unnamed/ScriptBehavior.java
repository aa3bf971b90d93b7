/*
 * Plays a scripted route of string commands on an entity. Each time the entity's current movement
 * finishes, onFinish keeps taking commands from entity.route. Setting commands apply at once and
 * the loop continues, while a wait or move sets stepsLeft and breaks out until the next finish.
 * The "over" command sets routeDone, after which onFinish does nothing, and onCollision returns
 * true for every collision without touching the entity.
 */
package unnamed;

public final class ScriptBehavior extends SpriteMover
{
  public ScriptBehavior(ScriptEngine owner)
  {
    super(owner);
  }

  public final void onFinish(Entity entity)
  {
    while (entity.route != null && !entity.routeDone)
    {
      String[] command = // 演出数据
        (String[]) entity.route.next();
      if (command[0].equals("wait"))
      { // 等待: n
        int wait = Integer.parseInt(command[1]);
        // Direction 4 lies outside the four move headings, and stepsLeft holds the wait count n.
        entity.direction = 4;
        if (entity.autoPose)
          entity.setVariant((byte) 0);
        entity.stepsLeft = (byte) wait;
        break;
      }
      if (command[0].equals("xmove") ||
          command[0].equals("xmoveto"))
      { // 水平移动: n
        // 水平移动到: n
        int x = Integer.parseInt(command[1]);
        // Absolute targets become offsets: xmoveto 5 at column 2 gives x = 3, heading 1 and 3
        // steps. An offset of 0 picks heading 3 with 0 steps.
        if (command[0].equals("xmoveto")) // 绝对移动
          x = x - entity.tileCol;
        if (x > 0)
          entity.direction = 1;
        else entity.direction = 3;
        entity.setVariant((byte) 1);
        if (entity.autoPose)
          entity.setShape(entity.direction);
        entity.stepsLeft = (byte) Math.abs(x);
        break;
      }
      if (command[0].equals("ymove") ||
          command[0].equals("ymoveto"))
      { // 垂直移动: n
        // 垂直移动到: n
        int y = Integer.parseInt(command[1]);
        if (command[0].equals("ymoveto")) // 绝对移动
        {
          y = y - entity.tileRow;
        }
        if (y > 0)
          entity.direction = 2;
        else entity.direction = 0;
        entity.setVariant((byte) 1);
        if (entity.autoPose)
          entity.setShape(entity.direction);
        entity.stepsLeft = (byte) Math.abs(y);
        break;
      }
      else if (command[0].equals("trigger"))
      { // 触发: id
        int id = Integer.parseInt(command[1]);
        // The trigger's arguments are handed to the owner through pushArgs with false.
        Object innerArgs[] = GameData.triggerEvent(id);
        owner.pushArgs(innerArgs, false);
      }
      else if (command[0].equals("cspeed"))
      { // 修改速度: n
        int con = Integer.parseInt(command[1]);
        entity.speed = GameConfig.speedTable[con];
      }
      else if (command[0].equals("aspeed")) // 改变动画速度
      { // 动画速度: n
        int timing = Integer.parseInt(command[1]);
        entity.frameDelay = GameConfig.frameDelayTable[timing];
      }
      else if (command[0].equals("turn")) // 转身
      { // 转身: n
        int dir = Integer.parseInt(command[1]);
        entity.setShape((byte) dir);
      }
      else if (command[0].equals("state")) // 对象状态
      { // 状态: n
        int info = Integer.parseInt(command[1]);
        entity.setVariant((byte) info);
      }
      else if (command[0].equals("auto"))
      { // 自动: n
        int moveState =
          (byte) Integer.parseInt(command[1]);
        entity.autoPose = (moveState == 1);
      }
      else if (command[0].equals("free")) // 自由移动
      { // <自由移动>值
        entity.free = !command[1].equals("0");
      }
      else if (command[0].equals("pause")) // 暂停
      { // <暂停>
        // Pause and continue each shift owner.blockCount by one, so the count balances only when
        // they come in pairs.
        owner.blockCount++;
      }
      else if (command[0].equals("continue")) // 继续
      { // <继续>
        owner.blockCount--;
      }
      else if (command[0].equals("action"))
      { // <姿势>
        entity.setFacing((int) entity.direction);
      }
      else if (command[0].equals("over"))
      { // 结束
        // Ending copies the current shape into direction and sets routeDone, which stops this loop
        // and every later call.
        entity.direction = entity.shape;
        if (entity.autoPose)
          entity.setVariant((byte) 0);
        entity.routeDone = true;
      }
    }
  }

  public final boolean onCollision(Entity sprite, int index)
  {
    return true;
  }
}

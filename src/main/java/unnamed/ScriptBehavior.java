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
      String[] status = // 演出数据
        (String[]) entity.route.next();
      if (status[0].equals("wait"))
      { // 等待: n
        int wait = Integer.parseInt(status[1]);
        entity.direction = 4;
        if (entity.autoPose)
          entity.setVariant((byte) 0);
        entity.stepsLeft = (byte) wait;
        break;
      }
      if (status[0].equals("xmove") ||
          status[0].equals("xmoveto"))
      { // 水平移动: n
        // 水平移动到: n
        int x = Integer.parseInt(status[1]);
        if (status[0].equals("xmoveto")) // 绝对移动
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
      if (status[0].equals("ymove") ||
          status[0].equals("ymoveto"))
      { // 垂直移动: n
        // 垂直移动到: n
        int y = Integer.parseInt(status[1]);
        if (status[0].equals("ymoveto")) // 绝对移动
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
      else if (status[0].equals("trigger"))
      { // 触发: id
        int id = Integer.parseInt(status[1]);
        Object innerArgs[] = GameData.triggerEvent(id);
        owner.pushArgs(innerArgs, false);
      }
      else if (status[0].equals("cspeed"))
      { // 修改速度: n
        int con = Integer.parseInt(status[1]);
        entity.speed = GameConfig.shiftTable[con];
      }
      else if (status[0].equals("aspeed")) // 改变动画速度
      { // 动画速度: n
        int timing = Integer.parseInt(status[1]);
        entity.frameDelay = GameConfig.indexTable[timing];
      }
      else if (status[0].equals("turn")) // 转身
      { // 转身: n
        int dir = Integer.parseInt(status[1]);
        entity.setShape((byte) dir);
      }
      else if (status[0].equals("state")) // 对象状态
      { // 状态: n
        int info = Integer.parseInt(status[1]);
        entity.setVariant((byte) info);
      }
      else if (status[0].equals("auto"))
      { // 自动: n
        int moveState =
          (byte) Integer.parseInt(status[1]);
        entity.autoPose = (moveState == 1);
      }
      else if (status[0].equals("free")) // 自由移动
      { // <自由移动>值
        entity.free = !status[1].equals("0");
      }
      else if (status[0].equals("pause")) // 暂停
      { // <暂停>
        owner.blockCount++;
      }
      else if (status[0].equals("continue")) // 继续
      { // <继续>
        owner.blockCount--;
      }
      else if (status[0].equals("action"))
      { // <姿势>
        entity.setFacing((int) entity.direction);
      }
      else if (status[0].equals("over"))
      { // 结束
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

/*
 * Chooses a wandering actor's next leg when it finishes one, alternating an idle pause with a
 * short walk that stays within range cells of its home cell.
 */
package unnamed;

public final class WanderBehavior extends SpriteMover {
  public WanderBehavior(ScriptEngine engine) {
    super(engine);
  }

  public final void onFinish(Entity entity) {
    // Direction 4 means standing still, and each call toggles between it and a random direction
    // from 0 to 3.
    entity.direction = (byte) (entity.direction == 4 ? GameUtil
        .randomInt(4) : 4);
    entity.moved = true;
    entity.stepsLeft = (byte) (GameUtil.randomInt(4) + 1);
    if (entity.direction == 4) {
      // Idle pauses last 2 to 8 steps.
      entity.stepsLeft *= 2;
      entity.setVariant((byte) 0);
      return;
    }
    entity.setShape(entity.direction);
    // keep the walk within range of the home cell
    int distance;
    if (entity.direction == 1 || entity.direction == 3) {
      int step = entity.direction == 1 ? 1 : -1;
      distance = entity.range
          - Math.abs(entity.tileCol + step * entity.stepsLeft
              - entity.gridCol);
      // With range 2, home column 5, tileCol 6, direction 1 and 3 steps, the distance is 2 - 4 =
      // -2, so the walk is cut to 1 step and ends at column 7.
      if (distance < 0)
        entity.stepsLeft += distance;
    } else {
      int step = entity.direction == 0 ? -1 : 1;
      distance = entity.range
          - Math.abs(entity.tileRow + step * entity.stepsLeft
              - entity.gridRow);
      if (distance < 0)
        entity.stepsLeft += distance;
    }

    entity.setVariant((byte) 1);
  }
}

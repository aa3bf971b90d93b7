package unnamed;

/**
 * SpriteMover - default sprite movement behavior.
 */
public class SpriteMover {

    /** Engine that receives the entity's script arguments. */
    public ScriptEngine owner;
    private boolean turnLocked;
    private int blockerId;

    public SpriteMover(ScriptEngine owner) {
        this.owner = owner;
    }

    /**
     * Called when this controller is attached to an entity.
     * Derives the tile position from x/16 and y/16, resets the movement state
     * and places the sprite id into the tileMap.
     */
    public boolean placeOnMap(Entity entity) {
        // Pixel position to tile, at 16 px per tile.
        entity.gridCol = (short)(entity.x / 16);
        entity.gridRow = (short)(entity.y / 16);
        entity.tileCol = entity.gridCol;
        entity.tileRow = entity.gridRow;
        entity.claimedCol = entity.gridCol;
        entity.claimedRow = entity.gridRow;
        entity.moved = false;
        entity.lastDirection = -1;

        // Record what was on this tile, then place the sprite id in tileMap
        entity.tile = (short)entity.tileMap[entity.tileRow * entity.mapWidth + entity.tileCol];
        // The occupancy marker is id + 10; for example, id 3 writes 13.
        entity.tileMap[entity.tileRow * entity.mapWidth + entity.tileCol] = (byte)(entity.id + 10);
        return false;
    }

    /** Callback invoked whenever the entity completes a step. */
    public void onStepEnd(Entity entity) {}

    /**
     * Stash the current direction, face the entity's facing direction and
     * pass its script arguments to the owner.
     */
    public final void talk(Entity entity) {
        // The stashed direction is restored by updateSprite on the next idle frame.
        entity.lastDirection = entity.direction;
        entity.setShape(entity.facing);
        this.owner.pushArgs(entity.args, false);
    }


    /**
     * Called when the entity has no steps left.
     */
    public void onFinish(Entity entity) {}

    /**
     * Advance one frame of movement; returns true if the entity moved.
     *
     * Per-frame behaviour:
     *   1. Count down the step in progress; call onStepEnd() when it ends.
     *   2. When idle: handle talkPending via talk(), restore a stashed
     *      direction, reset the deltas, call onFinish() if no steps remain.
     *   3. Otherwise try one tile in the current direction; a blocked step
     *      is offered to onCollision().
     */
    public final boolean updateSprite(Entity entity) {
        boolean isRunning = false;

        // Phase 1: step still in progress
        if (entity.moved) {
            // The step ends once delay drops below 0, so a step lasts delay + 1 frames.
            entity.delay = (short)(entity.delay - 1);
            if (entity.delay < 0) {
                entity.moved = false;
                this.onStepEnd(entity);
            }
        }

        if (!entity.moved) {
            // Phase 2: delay elapsed or never started
            if (entity.talkPending) {
                // Talking uses up this idle frame; the entity does not move on it.
                this.talk(entity);
                entity.talkPending = false;
                return false;
            }
            if (entity.lastDirection != -1) {
                // Resume after bump: restore the saved direction
                entity.setShape(entity.lastDirection);
                entity.lastDirection = -1;
            }
            entity.stepY = 0;
            entity.stepX = 0;
            // A blocked step keeps -1 unless canEnter met another sprite's marker, so map edges
            // report -1.
            this.blockerId = -1;

            if (entity.stepsLeft <= 0) {
                this.onFinish(entity);
                this.turnLocked = false;
            }

            if (entity.stepsLeft > 0) {
                entity.moved = true;
                // Speed 4 gives delay 3: 4 frames of 4 px, which is one 16 px tile. Speed 0 throws
                // ArithmeticException, and positions stay tile-aligned only when speed divides 16.
                entity.delay = (short)(16 / entity.speed - 1);
                // Attempt movement one tile in the current direction
                switch (entity.direction) {
                    case 0: if (this.canEnter(entity, entity.tileCol, entity.tileRow - 1)) { entity.tileRow--; entity.stepY = (short)(-entity.speed); } break;
                    case 1: if (this.canEnter(entity, entity.tileCol + 1, entity.tileRow)) { entity.tileCol++;  entity.stepX =   (short)entity.speed;  } break;
                    case 2: if (this.canEnter(entity, entity.tileCol, entity.tileRow + 1)) { entity.tileRow++;  entity.stepY =   (short)entity.speed;  } break;
                    case 3: if (this.canEnter(entity, entity.tileCol - 1, entity.tileRow)) { entity.tileCol--; entity.stepX =  (short)(-entity.speed); } break;
                }
                // If the step succeeded (any non-zero delta), commit the tile occupancy update
                if (entity.stepX != 0 || entity.stepY != 0) {
                    // Restore old tile, claim new tile
                    entity.tileMap[entity.claimedRow * entity.mapWidth + entity.claimedCol] = (byte)entity.tile;
                    // The new tile's byte is read before it is overwritten with the marker, and
                    // the old tile is restored first.
                    entity.tile = (short)entity.tileMap[entity.tileRow * entity.mapWidth + entity.tileCol];
                    entity.tileMap[entity.tileRow * entity.mapWidth + entity.tileCol] = (byte)(entity.id + 10);
                    entity.claimedCol = entity.tileCol;
                    entity.claimedRow = entity.tileRow;
                    // When onCollision returns true, stepsLeft is kept and the same step is tried
                    // again after the delay.
                    entity.stepsLeft--;
                } else if (entity.direction >= 4 || !this.onCollision(entity, this.blockerId)) {
                    // Step dropped unless onCollision keeps it
                    entity.stepsLeft--;
                }
            }
        }

        // Once no key is held, holding the key of the entity's direction locks it
        if (this.turnLocked) {
            // locked is only ever set here, never cleared.
            if (!entity.locked && "\2\5\3\4".indexOf(TouchInput.firstKeyDown()) == entity.direction) entity.locked = true; // slots of up, right, down, left
        } else {
            // The lock is armed only on a frame where no key is down.
            this.turnLocked = TouchInput.firstKeyDown() < 0;
        }
        if (entity.stepX != 0 || entity.stepY != 0) {
            // Advance pixel position toward target
            entity.x += entity.stepX;
            entity.y += entity.stepY;
            isRunning = true;
        }
        return isRunning;
    }

    /** Check if the target tile is clear (no collision, no map edge). */
    public final boolean canEnter(Entity entity, int tx, int ty) {
        if (tx >= 0 && tx < entity.mapWidth && ty >= 0 && ty < entity.mapHeight) {
            // Free sprites skip the occupancy check but are still stopped by map edges.
            if (entity.free) return true; // free sprites ignore tile occupancy
            int occupant = entity.tileMap[ty * entity.mapWidth + tx];
            // tileMap stores sprite id + 10, so occupant >= 7 means another entity
            if (occupant >= 7) {
                // For example, occupant 13 gives blockerId 3.
                this.blockerId = occupant - 10;
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Called when a step is blocked; otherId is the blocking sprite's id or -1.
     * Returning true keeps the step instead of dropping it.
     */
    public boolean onCollision(Entity entity, int otherId) {
        // By default a blocked step is dropped; an override returning true keeps it for a retry.
        return false;
    }

}

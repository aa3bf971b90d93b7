/*
 * Animates and draws entity sprites from a frame table chosen by the layout string. The
 * constructor fills the table once. advance then moves an entity's frameIndex each tick, and
 * drawSprite reads it back to pick a tile. Both look up the entry by the entity's lookupKey, whose
 * index holds shape * 100 + variant, the same number register builds. A layout matching no branch
 * leaves the table empty.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class Animator {
	/**
	 * Holds one entry per key number: shape 2 with variant 1 gives 201.
	 */
	private Hashtable frameTable;
	public String layout;

	public Animator(String s) {
    frameTable = new Hashtable();
		layout = s;
		// entries: shape, variant, frame count, first frame, ping-pong flag
		if (s.equals("1*1*1")) {
			register(new short[] { 0, 0, 1, 0, 0 });
			register(new short[] { 1, 0, 1, 0, 0 });
			register(new short[] { 2, 0, 1, 0, 0 });
			register(new short[] { 3, 0, 1, 0, 0 });
			register(new short[] { 0, 1, 1, 0, 0 });
			register(new short[] { 1, 1, 1, 0, 0 });
			register(new short[] { 2, 1, 1, 0, 0 });
			register(new short[] { 3, 1, 1, 0, 0 });
			return;
		}
		if (s.equals("1*1*2")) {
			register(new short[] { 0, 0, 2, 0, 0 });
			register(new short[] { 1, 0, 2, 0, 0 });
			register(new short[] { 2, 0, 2, 0, 0 });
			register(new short[] { 3, 0, 2, 0, 0 });
			register(new short[] { 0, 1, 2, 0, 0 });
			register(new short[] { 1, 1, 2, 0, 0 });
			register(new short[] { 2, 1, 2, 0, 0 });
			register(new short[] { 3, 1, 2, 0, 0 });
			return;
		}
		if (s.equals("4*1*1")) {
			register(new short[] { 0, 0, 1, 0, 0 });
			register(new short[] { 1, 0, 1, 1, 0 });
			register(new short[] { 2, 0, 1, 2, 0 });
			register(new short[] { 3, 0, 1, 3, 0 });
			register(new short[] { 0, 1, 1, 0, 0 });
			register(new short[] { 1, 1, 1, 1, 0 });
			register(new short[] { 2, 1, 1, 2, 0 });
			register(new short[] { 3, 1, 1, 3, 0 });
			return;
		}
		if (s.equals("4*2*2")) {
			register(new short[] { 0, 0, 2, 0, 0 });
			register(new short[] { 1, 0, 2, 2, 0 });
			register(new short[] { 2, 0, 2, 4, 0 });
			register(new short[] { 3, 0, 2, 6, 0 });
			register(new short[] { 0, 1, 2, 0, 0 });
			register(new short[] { 1, 1, 2, 2, 0 });
			register(new short[] { 2, 1, 2, 4, 0 });
			register(new short[] { 3, 1, 2, 6, 0 });
			return;
		}
		// Variant 0 shows one middle tile of each shape's three-tile block (tile 4 for shape 1).
		// Variant 1 ping-pongs over the whole block (tiles 3 to 5).
		if (s.equals("4*2*3")) {
			register(new short[] { 0, 0, 1, 1, 0 });
			register(new short[] { 1, 0, 1, 4, 0 });
			register(new short[] { 2, 0, 1, 7, 0 });
			register(new short[] { 3, 0, 1, 10, 0 });
			register(new short[] { 0, 1, 3, 0, 1 });
			register(new short[] { 1, 1, 3, 3, 1 });
			register(new short[] { 2, 1, 3, 6, 1 });
			register(new short[] { 3, 1, 3, 9, 1 });
		}
	}

	private void register(short entry[]) {
        ItemRef key = new ItemRef(entry[0] * 100 + entry[1]);
        frameTable.put(key, entry);
	}

	public final void advance(Entity entity) {
    short frames[];
    if ((frames = (short[]) frameTable
        .get(entity.lookupKey)) != null) {
      // Single-frame entries never change frameIndex.
      if (frames[2] <= 1) {
        return;
      }
      // frameDelay is the number of ticks per frame, and the tick counter restarts at each frame
      // change.
      if (++entity.frameTick >= entity.frameDelay) {
        entity.frameTick = 0;
        entity.frameIndex += entity.frameStep;
        // With 3 frames the index runs 0,1,2,1,0,1. It clamps at count-1 and reverses, returns
        // early while above 0 so the step stays -1, and turns forward at 0.
        if (frames[4] != 0) {
          if (entity.frameIndex >= frames[2] - 1) {
            entity.frameIndex = (byte) (frames[2] - 1);
            entity.frameStep = -1;
          }
          if (entity.frameIndex > 0) {
            return;
          }
          entity.frameIndex = 0;
        } else if (entity.frameIndex >= frames[2]) {
          entity.frameIndex = 0;
        }
        entity.frameStep = 1;
      }
    }
  }

  public final void drawSprite(Graphics graphics, int x, int y,
      Entity entity) {
    short frames[] = (short[]) frameTable.get(entity.lookupKey);
    TileSheet sheet = GameData.findResource(entity.imageName);
    if (frames == null || sheet == null) {
      return;
    }
    // For layout 1*1*1, Entity stores the raw delay index in frameDelay, so that value minus one
    // is the tile. Other layouts add frameIndex to the entry's first frame.
    int frame = layout.equals("1*1*1") ? entity.frameDelay - 1
        : frames[3] + entity.frameIndex;
    // Centres the tile horizontally on the 16-pixel cell and aligns its bottom with the cell's
    // bottom, so a 24x32 tile shifts 4 left and 16 up.
    sheet.drawTile(graphics, frame, x
        - (sheet.getWidth() - 16) / 2, y
        - sheet.getHeight() + 16);
  }
}

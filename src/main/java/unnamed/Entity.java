/*
 * Holds a map actor's pixel position, grid bookkeeping and animation state. tick runs the movement
 * behaviour and then the animator each frame. The x and y fields are pixels, 16 per map cell.
 * Shape and variant together pick the animator's frame entry through lookupKey, which is
 * recomputed whenever either changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Entity {
	public boolean visible = true;
	public int x;
	public int y;
	public int mapWidth;
	public int mapHeight;
	public byte tileMap[];
	public Object args[];
	public int id;
	public String name;
	public byte speed;
	public boolean free;
	private SpriteMover behavior;
	public RingBuffer route;
	public byte range;
	public boolean routeDone;
	public boolean autoPose = true;
	public boolean turningBack;
	/**
	 * Home cell, taken from the position whenever a behaviour is set. WanderBehavior limits its
	 * walks around this cell.
	 */
	public short gridCol;
	public short gridRow;
	public short claimedCol;
	public short claimedRow;
	public short tileCol;
	public short tileRow;
	public short stepX;
	public short stepY;
	public short offsetX;
	public short offsetY;
	public boolean moved;
	public boolean locked;
	public byte turnedFrom;
	public short delay;
	public short tile;
	public byte stepsLeft;
	public byte direction;
	public boolean talkPending;
	public byte facing;
	public byte lastDirection;
	public boolean stepHandled;
	public boolean callBehavior = true;
	private Animator animator;
	public String imageName;
	public byte shape;
	private byte variant;
	public byte frameDelay;
	public byte frameIndex;
	public byte frameTick;
	public byte frameStep = 1;

	public ItemRef lookupKey = new ItemRef();

	public Entity(int id, String name, int col, int row, byte dir, byte pose,
			byte speedIndex, byte delayIndex, Animator anim, String image,
			SpriteMover mover, RingBuffer route,
			byte range, Object args[]) {
		this.id = id;
		this.name = name;
		// Converts the cell to pixels: column 3 becomes x 48.
		x = col * 16;
		y = row * 16;
		this.direction = dir;
		setShape(dir);
		setVariant(pose);
		// setAnimator recomputes the key even when shape and variant keep their default 0, which
		// the setters would skip.
		setAnimator(anim);
    // For the 1*1*1 layout the indexes are stored as given. Other layouts use them as positions in
    // the config tables.
    if (anim.layout.equals("1*1*1")) {
      speed = speedIndex;
      frameDelay = delayIndex;
    } else {
      speed = GameConfig.speedTable[speedIndex];
      frameDelay = GameConfig.frameDelayTable[delayIndex];
    }
		imageName = image;
		setBehavior(mover);
		setRoute(route);
		this.range = range;
		this.args = args;
		behavior = mover;
	}

	public final void setGrid(int width, int height, byte tiles[]) {
		mapWidth = width;
		mapHeight = height;
		tileMap = tiles;
		behavior.placeOnMap(this);
	}

	public final void setBehavior(SpriteMover mover) {
		behavior = mover;
		gridCol = (short) (x / 16);
		gridRow = (short) (y / 16);
		stepsLeft = 0;
	}

	public final void setRoute(RingBuffer route) {
		this.route = route;
		routeDone = false;
	}

	public final void setAnimator(Animator anim) {
		animator = anim;
		resetFrame();
	}

	public final void setFacing(int dir) {
		talkPending = true;
		facing = (byte) dir;
		lastDirection = direction;
	}

	/**
	 * Writes tile into tileMap at cell tileCol, tileRow in the row-major map.
	 */
	public final void saveTile() {
		tileMap[tileRow * mapWidth + tileCol] = (byte) tile;
	}

	public final void moveTo(int col, int row, byte dir) {
		// Writes back the old cell before the position changes.
		saveTile();
		x = col * 16;
		y = row * 16;
		behavior.placeOnMap(this);
		direction = dir;
		setShape(dir);
	}

	public final void turnBack() {
		turningBack = true;
	}

	private void resetFrame() {
    // Shape 3 with variant 1 gives key 301, matching Animator's table.
    lookupKey.index = shape * 100 + variant;
		frameIndex = 0;
		frameStep = 1;
	}

	public final void setShape(byte value) {
		// Values outside 0..3, such as the idle direction 4, leave the shape unchanged.
		if (value != shape && value >= 0 && value < 4) {
			shape = value;
			resetFrame();
		}
	}

	public final void setVariant(byte value) {
		if (value != variant && value >= 0 && value < 2) {
			variant = value;
			resetFrame();
		}
	}

	/**
	 * Runs movement before the animation step.
	 */
	public final void tick() {
		if (callBehavior && behavior != null)
			behavior.updateSprite(this);
		if (animator != null)
			animator.advance(this);
	}

	/**
	 * The i and j arguments offset the sprite by the view origin, and offsetX and offsetY add the
	 * mid-step displacement.
	 */
	public final void draw(Graphics graphics, int i, int j) {
		if (visible && animator != null)
			animator.drawSprite(graphics, i + x + offsetX, j + y + offsetY, this);
	}
}

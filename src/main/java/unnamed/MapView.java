package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * MapView - renders the game map, manages sprites/NPCs, and handles scrolling.
 */
public final class MapView extends GameState {

    /** Current map identifier. */
    public int mapId;

    /** Tileset image resource name. */
    public String mapPicName = "";
    /** Map width and height in tiles. */
    public int mapWidth;
    public int mapHeight;
    /**
     * A value above 2 means midLayer is present; otherwise midLayer stays null.
     */
    public int layerCount;
    /** Raw layer data: base, mid, top. Each is [mapWidth * mapHeight] bytes. */
    public byte[] baseLayer;
    public byte[] midLayer;
    public byte[] topLayer;
    /** Animated tile definitions: frame delay followed by the frames. */
    private Vector tileDefs = new Vector();
    /** Current frame of each animated tile, starting at index 1. */
    public byte[] animTiles;

    /** Map regions, see getRegion. */
    private Object[] regions;
    public boolean indoor;

    /** Return the data of the first region containing tile (x, y), or null. */
    public final Object[] getRegion(int x, int y) {
        if (regions != null) {
            for (int i = 0; i < regions.length; i++) {
                // The first match wins, so where regions overlap, the one earlier in the stream
                // takes precedence.
                Object[] r = ((MapRegion)regions[i]).find(x, y);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** Initial positions of the map's sprites, two shorts per sprite. */
    public short[] spritePositions;

    /** Objects read from the map stream. */
    public Object[] objects;

    /** Entities on the map. */
    public Vector sprites = new Vector();
    /** Current scroll offsets. Camera tracks focusSprite unless panning. */
    public int offsetX;
    public int offsetY;

    /** Entity being tracked by the camera (usually the player). null during pans. */
    public Entity focusSprite;
    /** True while the camera is scrolling to a target. */
    private boolean panning;
    /** Pan speed in pixels/frame. 0 = instant snap to target instead of smooth scroll. */
    private int panSpeed;

    /** Reusable sort buffer for the draw order of the visible entities. */
    private Vector drawOrder = new Vector();

    /** Global animation frame counter for animated tiles. */
    private int animStep;

    /** Pan target coordinates. */
    private int targetX;
    private int targetY;

    /** Previous frame's pan delta (used to detect the end of a pan). */
    private int lastDx;
    private int lastDy;

    /** Visible tile ranges computed during paint(). firstCol/firstRow inclusive, endCol/endRow exclusive. */
    private int firstCol;
    private int endCol;
    private int firstRow;
    private int endRow;

    /** Previous frame's scroll offsets. */
    private int prevOffsetX;
    private int prevOffsetY;

    /** Set when the map buffer must be redrawn in full. */
    private boolean dirty = true;

    /** Double-buffer index (0 or 1) for the offscreen scroll buffer. */
    private int bufferIndex = 0;

    public MapView(ScriptEngine eng) {
        super(eng);
    }

    /** When activated, reset the buffers and the tile animation. */
    public final void onActiveChanged(boolean active) {
        // Deactivation keeps the state. dirty makes the next paint redraw in full instead of
        // shifting the other buffer's old frame.
        if (active) {
            this.bufferIndex = 0;
            this.animStep = 0;
            this.dirty = true;
        }
    }

    /**
     * Load a map from a DataInputStream and place the player at (startX, startY).
     *
     * Stream layout:
     *   ubyte   tileset index ("mappic_<n>")
     *   ubyte   entry in /mapdata.bin holding the layers
     *   encounter table: one leading value, then 4 shorts per monster
     *   boolean indoor
     *   string  regions
     *   objects
     *   int     sprite count, then the data of each sprite
     */
    public final void load(DataInputStream in, int mapId, int startX, int startY, int startDir) {
        // Drop every reference to the previous map before System.gc, so its layers can be
        // reclaimed before the new ones are allocated.
        this.sprites.removeAllElements();
        this.tileDefs.removeAllElements();
        this.objects = null;
        this.regions = null;
        this.topLayer = null;
        this.midLayer = null;
        this.baseLayer = null;
        System.gc();
        this.mapId = mapId;

        // Collects every image name this map uses; it decides below which loaded images are
        // unloaded and which are loaded.
        Vector neededImages = new Vector();

        // Any exception ends parsing silently, leaving the map partly loaded; the cleanup and
        // loading after the catch still run.
        try {
            // Tileset image index (immediately follows map id in stream)
            this.mapPicName = "mappic_" + in.readUnsignedByte();
            neededImages.addElement(this.mapPicName);
            // The second byte selects the entry in /mapdata.bin; the layers are read through
            // GameUtil.reader.
            GameUtil.openStream("/mapdata.bin", in.readUnsignedByte());
            this.loadLayers(GameUtil.reader);
            GameUtil.closeStream();
            System.gc();

            this.spawnData = GameUtil.parseShortArray(in);
            if (this.spawnData != null) {
                // spawnData holds one leading value, then 4 shorts per monster. Count = (length -
                // 1) / 4, so length 9 gives 2 monsters. Row k - 1 holds the weights used when k
                // monsters are rolled.
                this.spawnWeights = new byte[3][(this.spawnData.length - 1) / 4];
                for (int i = 0; i < this.spawnWeights[0].length; i++) {
                    // Offsets 2..4 skip the leading value and the monster's first short, which
                    // tickEncounter reads at 1 + i * 4.
                    this.spawnWeights[0][i] = (byte)this.spawnData[i * 4 + 2];
                    this.spawnWeights[1][i] = (byte)this.spawnData[i * 4 + 3];
                    this.spawnWeights[2][i] = (byte)this.spawnData[i * 4 + 4];
                }
            }

            this.indoor      = in.readBoolean();
            this.regions     = readRegions(in);
            this.objects     = GameUtil.readStringArray(in);

            // --- Sprites / NPCs ---
            int spriteCount = in.readInt();
            // Two shorts per sprite: x at i * 2, y at i * 2 + 1.
            this.spritePositions = new short[spriteCount * 2];
            for (int i = 0; i < spriteCount; i++) {
                // These reads must follow the stream order exactly; reading one field more or less
                // shifts every later field and sprite.
                byte id       = in.readByte();
                String name   = GameUtil.readString(in);
                short posX     = in.readShort();
                this.spritePositions[i * 2] = posX;
                short posY     = in.readShort();
                this.spritePositions[i * 2 + 1] = posY;
                byte dir      = in.readByte();
                byte pose     = in.readByte();
                byte speed    = in.readByte();
                byte delay    = in.readByte();

                Animator animator = GameData.getAnimator(GameUtil.readString(in));

                // Sprite graphic ("sprite_<filename>")
                String spriteImage = "sprite_" + GameUtil.readString(in);
                // The same name can be added more than once; loadedNames is checked before a name
                // is recorded.
                neededImages.addElement(spriteImage);

                // Movement behavior
                SpriteMover mover = GameData.getMover(GameUtil.readString(in));

                RingBuffer route = GameUtil.readQueue(in);

                byte range   = in.readByte();
                Object[] script  = GameUtil.readStringArray(in);

                Entity entity = new Entity(
                        id, name,
                        posX,  posY,
                        dir,   pose,
                        speed, delay,
                        animator, spriteImage,
                        mover, route, range, script
                );
                // Needs loadLayers to have run first, because mapWidth, mapHeight and topLayer
                // come from it.
                entity.setGrid(this.mapWidth, this.mapHeight,this.topLayer);
                this.sprites.addElement(entity);
            }

            // --- Player Sprite ---
            neededImages.addElement(this.host.spriteName);
            // The player always has id 0, which getSprite(0) relies on. It is added after all map
            // sprites.
            Entity player = new Entity(
                    0,                                                    // id
                    ((Fighter) this.host.fighters.elementAt(0)).name,  // name = first party member
                    startX, startY,                                        // position x, y
                    (byte)startDir, (byte)0,
                    this.host.heroSpeed, (byte)2,
                    GameData.getAnimator(this.host.animName),
                    this.host.spriteName,
                    GameData.getMover("manual"),                        // "manual" = controlled by d-pad
                    null,                                                  // no event queue
                    (byte)0,
                    null
            );
            player.setGrid(this.mapWidth, this.mapHeight,this.topLayer);
            this.sprites.addElement(player);
            // Must be set before centerOnFocus, which dereferences focusSprite.
            this.focusSprite = player;

            this.centerOnFocus();
            in.close();
        } catch (Exception e) {
        }

        // Garbage-collect images no longer needed by this map
        System.gc();
        // i-- after a removal makes up for the shifted elements, so no name is skipped.
        for (int i = 0; i < this.loadedNames.size(); i++) {
            if (neededImages.indexOf(this.loadedNames.elementAt(i)) == -1) {
                GameData.removeResource((String)this.loadedNames.elementAt(i));
                this.loadedNames.removeElementAt(i--);
            }
        }

        // Preload battle-related graphics if this map has an encounter table
        System.gc();
        // Maps with an encounter table preload the battle graphics; maps without one release them.
        if (this.spawnData != null) {
            GameUtil.openStream("/effect.bin", -1);
            GameData.loadEffects(GameUtil.reader);
            GameUtil.closeStream();
            GameData.loadResourceFrames("/other/23.png", "cursor", 2);
            GameData.loadResourceFrames("/other/24.png", "cursor1", 2);
            GameData.loadResourceFrames("/other/43.png", "subhp", 10);
            GameData.loadResourceFrames("/other/44.png", "addhp", 10);
            GameData.loadResourceFrames("/other/45.png", "submp", 10);
            GameData.loadResourceFrames("/other/46.png", "addmp", 10);
            GameData.loadResourceFrames("/other/36.png", "fightnums", 10);
            GameData.loadResource("/other/37.png", "barback");
            GameData.loadResourceSized("/other/38.png", "menufont", 34, 18);
        } else {
            GameData.clearEffects();
            GameData.removeResource("cursor");
            GameData.removeResource("cursor1");
            GameData.removeResource("subhp");
            GameData.removeResource("addhp");
            GameData.removeResource("submp");
            GameData.removeResource("addmp");
            GameData.removeResource("fightnums");
            GameData.removeResource("barback");
            GameData.removeResource("menufont");
        }

        // Load any images not already in memory
        System.gc();
        // A name containing "mappic" loads from the tileset archive with 16x16 frames; any other
        // name loads from /sprite.bin with 18x30 frames. This runs for every needed name, even one
        // already in loadedNames.
        for (int i = 0; i < neededImages.size(); i++) {
            String imgName = (String)neededImages.elementAt(i);
            if (imgName.indexOf("mappic") > -1) {
                GameData.loadResourceSized("/mappic.bin", imgName, 16, 16);
            } else {
                GameData.loadResourceSized("/sprite.bin", imgName, 18, 30);
            }
            if (this.loadedNames.indexOf(imgName) == -1) {
                this.loadedNames.addElement(imgName);
            }
        }

        System.gc();
        // Each map starts with a fresh encounter countdown.
        this.resetEncounter();
        this.bufferIndex = 0;
        this.animStep = 0;
        this.dirty = true;
        this.host.maskOn = false;
    }

    // -------------------------------------------------------------------------
    // Map layer loading
    // -------------------------------------------------------------------------

    /**
     * Read map layer data from a DataInputStream.
     * int  columnCount
     * int  rowCount
     * byte layerCount  (a mid layer follows the base layer only if layerCount > 2)
     * [columnCount * rowCount] bytes  base layer
     * [columnCount * rowCount] bytes  mid layer  (only if layerCount > 2)
     * [columnCount * rowCount] bytes  top layer
     * byte  animCount
     *   For each animated tile: byte n, then n + 1 bytes (frame delay, then the frames)
     */
    private void loadLayers(DataInputStream in) {
        try {
            this.mapWidth = in.readInt();
            this.mapHeight = in.readInt();
            this.layerCount = in.readByte();

            // Layers are row-major: tile (col, row) is at row * mapWidth + col.
            int tileCount = this.mapWidth * this.mapHeight;
            this.baseLayer = new byte[tileCount];
            in.readFully(this.baseLayer, 0, tileCount);

            if (this.layerCount > 2) {
                this.midLayer = new byte[tileCount];
                in.readFully(this.midLayer, 0, tileCount);
            }

            this.topLayer = new byte[tileCount];
            in.readFully(this.topLayer, 0, tileCount);

            // Animated tile frame tables
            byte animCount = in.readByte();
            if (animCount > 0) {
                // Clear accumulated defs from prior maps
                this.tileDefs.removeAllElements();
                // Negative layer bytes -1..-animCount index this array directly, so it has
                // animCount + 1 slots and slot 0 is unused.
                this.animTiles = new byte[animCount + 1];
                for (int i = 0; i < animCount; i++) {
                    // n + 1 bytes: frames[0] is the delay and frames[1..n] are the tiles. For
                    // example, n = 2 reads 3 bytes.
                    byte[] frames = new byte[in.readByte() + 1];
                    for (int j = 0; j < frames.length; j++) {
                        frames[j] = in.readByte();
                    }
                    this.tileDefs.addElement(frames);
                }
            }
            in.close();
        } catch (Exception e) {
        }
    }

    // -------------------------------------------------------------------------
    // Action regions
    // -------------------------------------------------------------------------

    /**
     * Read the map regions from a DataInputStream.
     * Regions are separated by '$' and their fields by '#'. The first field is a
     * list of points ('/' between points, ',' between coordinates); the second
     * field is parsed with ';' and ' '. Each region becomes a MapRegion.
     */
    private static Object[] readRegions(DataInputStream in) {
        String raw = GameUtil.readString(in);
        // A missing or empty string leaves regions null, which getRegion accepts.
        if (raw == null || raw.length() <= 0) return null;

        // Parse region definitions (separated by '$')
        Object[] regionFields = GameUtil.parseFields(raw, '$', '#');
        Object[] result = new Object[regionFields.length];

        for (int i = 0; i < result.length; i++) {
            // Parse coordinate pairs from definition
            Object[] coordPairs = GameUtil.parseFields(
                    ((String[])regionFields[i])[0], '/', ',');

            Object[] points = new Object[coordPairs.length];
            for (int j = 0; j < coordPairs.length; j++) {
                String[] v = (String[])coordPairs[j];
                short[] point = new short[2];
                // Coordinates are truncated to short.
                point[0] = (short)Integer.parseInt(v[0]);
                point[1] = (short)Integer.parseInt(v[1]);
                points[j] = point;
            }

            // Parse the second field of the definition
            Object[] sceneActions = GameUtil.parseFields(
                    ((String[])regionFields[i])[1], ';', ' ');

            result[i] = new MapRegion(points, sceneActions);
        }
        return result;
    }

    // -------------------------------------------------------------------------
    // Sprite image refresh
    // -------------------------------------------------------------------------

    /**
     * Replace the player sprite image at runtime and load it if needed.
     */
    public final void setSpriteImage(String name) {
        Entity entity = getSprite(0); // getSprite(0) = player
        if (entity != null) {
            entity.imageName = name;
            // The image is loaded only once and recorded so the next map load keeps it if it is
            // still needed.
            if (this.loadedNames.indexOf(name) == -1) {
                GameData.loadResourceSized("/sprite.bin", name, 18, 30);
                this.loadedNames.addElement(name);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Random encounter management
    // -------------------------------------------------------------------------

    public int encounterCounter;
    public short[] spawnData;
    private byte[][] spawnWeights;

    /** Reset the encounter countdown to 14 plus GameUtil.randomInt(6). */
    public final void resetEncounter() {
        // If randomInt(6) yields 0..5, the counter is 14..19. Because tickEncounter fires on a
        // value below 0 after a post-decrement, a counter of 14 fires on the 16th tick.
        this.encounterCounter = GameUtil.randomInt(6) + 14;
    }
    public final void startPan(int x, int y, int speed) {
        // Calls are ignored while a pan runs, so blockCount rises once per pan and is lowered
        // once, in update, when stepPan reports the end.
        if (!this.panning) {
            this.targetX = x;
            this.targetY = y;
            this.panSpeed = speed;
            // With focusSprite null, update stops re-centring on the sprite while the pan runs.
            this.focusSprite = null;
            this.panning = true;
            this.host.blockCount++;
        }
    }

    // -------------------------------------------------------------------------
    // Sprite list management
    // -------------------------------------------------------------------------

    public final void addSprite(Entity entity) {
        // An entity already in the list is not added twice.
        if (this.sprites.indexOf(entity) < 0) {
            this.sprites.addElement(entity);
        }
    }

    /** Remove the sprite with the given id and flush its map tile. */
    public final void removeSprite(int id) {
        Entity entity = getSprite(id);
        if (entity != null) {
            entity.saveTile();
            this.sprites.removeElementAt(this.sprites.indexOf(entity));
        }
    }

    /** Return the sprite with the given id, or null. */
    public final Entity getSprite(int id) {
        for (int i = 0; i < this.sprites.size(); i++) {
            Entity entity = (Entity)this.sprites.elementAt(i);
            if (entity.id  == id) return entity;
        }
        return null;
    }

    /** Set the callBehavior flag of all sprites. */
    public final void setPaused(boolean paused) {
        for (int i = 0; i < this.sprites.size(); i++) {
            ((Entity)this.sprites.elementAt(i)).callBehavior = paused;
        }
    }

    /**
     * Count down to a random encounter. When the counter runs out it is reset
     * and a fight with 1-3 monsters, drawn from the weighted spawn table, starts.
     */
    public final void tickEncounter() {
        if (this.spawnData != null) {
            // Post-decrement: the test uses the value before the decrement.
            if (this.encounterCounter-- < 0) {
                this.resetEncounter();

                // Roll monster count
                int w = GameUtil.randomInt(100);
                int monsterCount = 1;
                if (w >= 29) monsterCount = 2;
                if (w >= 69) monsterCount = 3;

                // Layout: "fight", "1", "1", field, monster count, then one monster id per
                // monster.
                String[] args = new String[5 + monsterCount];
                args[0] = "fight";
                args[1] = "1";
                args[2] = "1";
                int field = this.host.getFieldMap();
                // A field value of 0 falls back to the map's leading spawn value.
                if (field == 0) args[3] = String.valueOf(this.spawnData[0]);
                else         args[3] = String.valueOf(field);
                args[4] = String.valueOf(monsterCount);

                byte[] weights = this.spawnWeights[monsterCount - 1];
                for (int m = 0; m < monsterCount; m++) {
                    int ww = GameUtil.randomInt(100);
                    int ww2 = 0;
                    for (int si = 0; si < weights.length; si++) {
                        ww2 += weights[si];
                        // Weights are cumulative: the first monster whose running sum reaches the
                        // roll is chosen. With weights 30 and 70, rolls 0..30 pick the first
                        // monster and 31..99 the second.
                        if (ww <= ww2) {
                            // The short at 1 + si * 4 is the monster's id.
                            args[5 + m] = String.valueOf(this.spawnData[1 + si * 4]);
                            break;
                        }
                    }
                }
                TouchInput.releaseAllKeys();
                this.host.pushArgs(args, false);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Scroll tracking
    // -------------------------------------------------------------------------

    /**
     * Scroll by (dx, dy) within map bounds. If map fits on screen, center it.
     */
    private void scrollBy(int dx, int dy) {
        int screenW = GameConfig.viewWidth;
        int screenH = GameConfig.viewHeight;
        this.prevOffsetX = this.offsetX;
        this.prevOffsetY = this.offsetY;

        // Horizontal
        int mapPixW = this.mapWidth * 16;
        // A map narrower than the view is centred and dx is ignored. For example, a 10-tile map
        // (160 px) in a 240 px view gives offsetX 40.
        if (mapPixW <= screenW) {
            this.offsetX = (screenW - mapPixW) / 2;
        } else {
            this.offsetX += dx;
            // Clamping keeps offsetX within screenW - mapPixW..0, so no area outside the map is
            // shown.
            if (this.offsetX > 0) this.offsetX = 0;
            if (this.offsetX + mapPixW < screenW) this.offsetX = screenW - mapPixW;
        }

        // Vertical
        int mapPixH = this.mapHeight * 16;
        if (mapPixH <= screenH) {
            this.offsetY = (screenH - mapPixH) / 2;
        } else {
            this.offsetY += dy;
            if (this.offsetY > 0) this.offsetY = 0;
            if (this.offsetY + mapPixH < screenH) this.offsetY = screenH - mapPixH;
        }
    }

    private void centerOnFocus() {
        // Center on the middle of the 18x30 sprite frame
        int dx = (GameConfig.viewWidth / 2) - this.offsetX - this.focusSprite.x - 9;
        int dy = (GameConfig.viewHeight / 2) - this.offsetY - this.focusSprite.y - 15;
        // scrollBy always overwrites prevOffsetX and prevOffsetY; skipping it when already centred
        // leaves them untouched.
        if (dx != 0 || dy != 0) {
            this.scrollBy(dx, dy);
        }
    }

    /** Pan one step; returns true when the pan is finished. */
    private boolean stepPan() {
        int screenW = GameConfig.viewWidth;
        int screenH = GameConfig.viewHeight;
        // The target is a map pixel that ends up at the view centre.
        int dx = (screenW / 2) - this.offsetX - this.targetX;
        int dy = (screenH / 2) - this.offsetY - this.targetY;

        if (this.panSpeed > 0) {
            // Stop when the target is reached or the view could not move further
            if ((this.lastDx == dx && this.lastDy == dy) || (dx == 0 && dy == 0)) {
                return true;
            }
            // Step at most panSpeed along the longer axis, scaling the other one
            int stepX, stepY;
            if (Math.abs(dx) >= Math.abs(dy)) {
                stepX = Math.abs(dx) > this.panSpeed ? GameUtil.sign(dx) * this.panSpeed : dx;
                // The other axis is scaled to keep the direction. dx = 40, dy = 10, speed 8 gives
                // stepX = 8, stepY = 2. The division truncates toward zero. The divisor is never 0
                // here, because dx = dy = 0 returned above.
                stepY = dy * stepX / dx;
            } else {
                stepY = Math.abs(dy) > this.panSpeed ? GameUtil.sign(dy) * this.panSpeed : dy;
                stepX = dx * stepY / dy;
            }
            this.scrollBy(stepX, stepY);
            this.lastDx = dx;
            this.lastDy = dy;
            return false;
        } else {
            // A panSpeed of 0 or less snaps to the target in one call.
            this.scrollBy(dx, dy);
            return true;
        }
    }

    // -------------------------------------------------------------------------
    // Tile editing
    // -------------------------------------------------------------------------

    /**
     * Overwrite a single map tile and flag the scroll buffer as dirty
     * (so the next frame's full re-render picks it up).
     */
    public final void setTile(int layer, int col, int row, int tileId) {
        byte[] data;
        switch (layer) {
            case 0:
                data = this.baseLayer;
                // Draw a single tile into the current buffer for immediate refresh
                if (tileId > 0) {
                    int px = this.offsetX + (col + 1) * 16;
                    int py = this.offsetY + (row + 1) * 16;
                    GameData.findResource(this.mapPicName).drawTile(GameUtil.graphics[this.bufferIndex], tileId, px, py);
                }
                break;
            case 1:  data = this.midLayer; break;
            default: data = this.topLayer; break;
        }
        // There is no bounds check: col and row must lie inside the map, and layer 1 needs a map
        // with a mid layer.
        data[row * this.mapWidth + col] = (byte)tileId;
        this.dirty = true;
    }

    // -------------------------------------------------------------------------
    // Scrolling buffer rendering
    // -------------------------------------------------------------------------

    /**
     * Draw one row or column of base-layer tiles newly exposed by scrolling.
     * @param vertical true to draw row fixedIndex, false to draw column fixedIndex
     * @param fixedIndex the row (if vertical) or column (otherwise) to render
     */
    private void drawStrip(Graphics g, TileSheet img, boolean vertical, int start, int end, int fixedIndex) {
        int fixedPx = fixedIndex * 16;
        for (int i = start; i < end; i++) {
            int mapIdx;
            int dstX, dstY;
            if (vertical) {
                // When vertical, fixedIndex is the row and i runs over the columns.
                mapIdx = fixedIndex * this.mapWidth + i;
                dstX = this.offsetX + i * 16;
                dstY = this.offsetY + fixedPx;
            } else {
                mapIdx = i * this.mapWidth + fixedIndex;
                dstX = this.offsetX + fixedPx;
                dstY = this.offsetY + i * 16;
            }
            byte tile = this.baseLayer[mapIdx];
            // Tile 0 and negative (animated) values are not drawn by strips.
            if (tile > 0) {
                img.drawTile(g, tile, dstX, dstY);
            }
        }
    }

    /**
     * Render a complete layer over the visible tile range.
     */
    private void drawLayer(Graphics g, TileSheet img, byte[] layer) {
        int srcX = 0, srcY = 0;
        int dstXorig = this.firstCol * 16;
        int dstYorig = 0;
        int dstYrow  = this.offsetY + this.firstRow * 16;  // dstY per row

        for (int r = this.firstRow; r < this.endRow; r++) {
            int dstX = this.offsetX + dstXorig;
            int rowBase = r * this.mapWidth;
            for (int c = this.firstCol; c < this.endCol; c++) {
                byte tile = layer[rowBase + c];
                // A negative value -k is an animated tile that reads its current frame from
                // animTiles[k], which update sets.
                if (tile < 0) tile = this.animTiles[-tile];
                if (tile > 0) {
                    img.drawTile(g, tile, dstX, dstYrow);
                }
                dstX += 16;
            }
            dstYrow += 16;
        }
    }

    // -------------------------------------------------------------------------
    // Update (logic)
    // -------------------------------------------------------------------------

    /**
     * Advance one game frame: update animated tiles, camera, and sprites.
     */
    public final void update() {
        // Animated map tiles
        if (this.animTiles != null) {
            for (int i = 0; i < this.tileDefs.size(); i++) {
                byte[] frames = (byte[])this.tileDefs.elementAt(i);
                // frames[0] is the frame delay
                this.animTiles[i + 1] = frames[this.animStep / frames[0] % (frames.length - 1) + 1];
            }
            this.animStep++;
        }
        // Camera
        if (this.panning) {
            // blockCount is lowered only when the pan ends, balancing the increment in startPan.
            if (this.stepPan()) {
                this.panning = false;
                this.host.blockCount--;
            }
        } else if (this.focusSprite != null) {
            this.centerOnFocus();
        }
        // Sprites and NPCs
        for (int i = 0; i < this.sprites.size(); i++) {
            ((Entity)this.sprites.elementAt(i)).tick();
        }
    }

    // -------------------------------------------------------------------------
    // Paint
    // -------------------------------------------------------------------------

    /**
     * Render the map: base layer -> mid layer -> sprites -> mid layer again.
     */
    public final void paint(Graphics g) {
        int screenW = GameConfig.viewWidth;
        int screenH = GameConfig.viewHeight;
        TileSheet tileSheet = GameData.findResource(this.mapPicName);

        // Two offscreen buffers alternate; the other one holds the previous frame that the
        // incremental path shifts.
        int nextBuffer = (this.bufferIndex + 1) % 2;
        Graphics g2 = GameUtil.graphics[this.bufferIndex];
        g2.setClip(0, 0, screenW, screenH);
        g2.setColor(0);
        g2.fillRect(0, 0, screenW, screenH);

        if (tileSheet != null) {
            // Visible tile range
            this.firstCol = (0 - this.offsetX) / 16;
            if (this.firstCol < 0) this.firstCol = 0;
            // mapWidth 30, firstCol 2, screenW 240: (28 * 16 - 240) / 16 = 13, so endCol = 30 - 13
            // + 1 = 18. Columns 2..17 cover 240 px including a partial tile.
            this.endCol = this.mapWidth - ((this.mapWidth - this.firstCol) * 16 - screenW) / 16 + 1;
            if (this.endCol > this.mapWidth) this.endCol = this.mapWidth;

            this.firstRow = (0 - this.offsetY) / 16;
            if (this.firstRow < 0) this.firstRow = 0;
            this.endRow = this.mapHeight - ((this.mapHeight - this.firstRow) * 16 - screenH) / 16 + 1;
            if (this.endRow > this.mapHeight) this.endRow = this.mapHeight;

            // Redraw fully when dirty or scrolled more than one tile; otherwise
            // shift the previous frame and draw only the newly exposed strips.
            int scrollDx = this.offsetX - this.prevOffsetX;
            int scrollDy = this.offsetY - this.prevOffsetY;

            // The incremental path redraws only two strips (32 px) per edge, so a jump of more
            // than one tile needs a full redraw.
            if (Math.abs(this.prevOffsetX - this.offsetX) > 16
                    || Math.abs(this.prevOffsetY - this.offsetY) > 16) {
                this.dirty = true;
            }

            if (this.dirty) {
                this.drawLayer(g2, tileSheet, this.baseLayer);
                if (this.midLayer != null) {
                    this.drawLayer(g2, tileSheet, this.midLayer);
                }
                this.dirty = false;
            } else {
                // Previous frame, shifted by the scroll delta
                g2.drawImage(GameUtil.images[nextBuffer], scrollDx, scrollDy, 0);
                // Redraw newly exposed strips
                if (scrollDx < 0) {
                    // A negative dx exposes columns on the right. Two strips are drawn because the
                    // edge column is usually partial.
                    this.drawStrip(g2, tileSheet, false, this.firstRow, this.endRow, this.endCol - 1);
                    this.drawStrip(g2, tileSheet, false, this.firstRow, this.endRow, this.endCol - 2);
                }
                if (scrollDx > 0) {
                    this.drawStrip(g2, tileSheet, false, this.firstRow, this.endRow, this.firstCol);
                    this.drawStrip(g2, tileSheet, false, this.firstRow, this.endRow, this.firstCol + 1);
                }
                if (scrollDy < 0) {
                    this.drawStrip(g2, tileSheet, true, this.firstCol, this.endCol, this.endRow - 1);
                    this.drawStrip(g2, tileSheet, true, this.firstCol, this.endCol, this.endRow - 2);
                }
                if (scrollDy > 0) {
                    this.drawStrip(g2, tileSheet, true, this.firstCol, this.endCol, this.firstRow);
                    this.drawStrip(g2, tileSheet, true, this.firstCol, this.endCol, this.firstRow + 1);
                }
            }

            // Records the painted offsets so the next frame's delta is measured from this frame.
            this.prevOffsetX = this.offsetX;
            this.prevOffsetY = this.offsetY;
        }

        // Copy the map buffer to the screen
        g.drawImage(GameUtil.images[this.bufferIndex], 0, 0, 0);
        this.drawOrder.removeAllElements();

        // Insertion sort: other sprites by y first, then free sprites by x
        for (int i = 0; i < this.sprites.size(); i++) {
            Entity entity = (Entity)this.sprites.elementAt(i);
            TileSheet sheet = GameData.findResource(entity.imageName);
            int w = sheet.getWidth();
            int h = sheet.getHeight();
            // The frame is centred horizontally on its 16 px tile and bottom-aligned to it. An
            // 18x30 frame is placed at x - 1, y - 14.
            int renderX = this.offsetX + entity.x + entity.offsetX - (w - 16) / 2;
            int renderY = this.offsetY + entity.y + entity.offsetY - h + 16;
            // Sprites lying wholly outside the view are neither sorted nor drawn.
            if (renderX > -w && renderX < screenW && renderY > -h && renderY < screenH) {
                int pos;
                for (pos = 0; pos < this.drawOrder.size(); pos++) {
                    Entity existing = (Entity)this.drawOrder.elementAt(pos);
                    if (!existing.free && !entity.free && existing.y > entity.y) break;
                    if (existing.free && entity.free && existing.x > entity.x) break;
                    if (existing.free && !entity.free) break;
                }
                this.drawOrder.insertElementAt(entity, pos);
            }
        }

        // Draw sorted sprites
        for (int i = 0; i < this.drawOrder.size(); i++) {
            ((Entity)this.drawOrder.elementAt(i)).draw(g, this.offsetX, this.offsetY);
        }

        // Foreground layer
        if (this.midLayer != null) {
            this.drawLayer(g, tileSheet, this.midLayer);
        }

        g.setClip(0, 0, screenW, screenH);
        // Swap buffers for the next frame's incremental update
        this.bufferIndex = nextBuffer;
    }

    /** Names of the images currently loaded for this map. */
    public Vector loadedNames = new Vector();
}

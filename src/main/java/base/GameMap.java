/*
 * Loads one tile map from a resource (after an optional saved record sets the map id, camera and
 * shared world state), decodes its tiles, and places its actors into GameScreen's shared lists. It
 * then renders the visible tiles into an off-screen buffer that wraps around. As the camera moves,
 * drawMap renders only newly exposed tile strips into that buffer and copies the view to the
 * screen in up to four clipped pieces. trackPosition and focusOn move the camera, and clampCamera
 * keeps it within the map. A minimap image is built once from the collision grid and some Npc
 * markers, and saveTo and loadSavedState share one record layout.
 */
package base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.enhance.MIDPHelper;

import com.device.ui.lcd.Graphics;
import com.device.ui.lcd.Image;
import unnamed.GameUtil;
import unnamed.GameUtil2;
import unnamed.GameConfig;
import unnamed.Sprite;

public final class GameMap {
    /**
     * Holds Tiles whose zOrder is nonzero. It is static so that reset, run by the next map, can
     * dispose of them.
     */
    protected static Vector entities;

    static {
        entities = new Vector();
    }

    /**
     * The order of steps matters. reset() runs first because readEntry and the Tile loading append
     * to shared lists. battleMap is set before loadHitEffects and buildMinimap read it. hasHalo
     * is set before buildMinimap loads the halo image. Any exception is printed and swallowed,
     * which leaves a partly built map. loadProgress goes up eight times in all.
     */
    public GameMap(final int mapId, final boolean loadSaved) {
        this.name = "NoName";
        this.minimapHidden = true;
        this.reset();
        // The shift halves the value with integer division, so an odd height of 321 gives 160.
        this.halfScreenHeight = GameConfig.screenHeight >> 1;
        this.halfScreenWidth = GameConfig.screenWidth >> 1;
        // trackPosition uses this as the lower scroll margin for direction 1.
        this.scrollMarginY = this.halfScreenHeight;
        try {
            if (loadSaved) {
                // With a saved game the mapId argument is ignored. If the record can't be read,
                // mapId and the camera keep their field defaults of 0.
                this.loadSavedState(GameLoop.selectedOption);
            } else {
                this.mapId = mapId;
                this.cameraX = 0;
                this.cameraY = 0;
            }
            ++GameLoop.worldScreen.loadProgress;
            final StringBuffer path = new StringBuffer();
            path.append("/map/");
            path.append(this.mapId);
            path.append(".map");
            // Resource layout, read in order: a short name length and that many UTF-8 bytes, the
            // width and height in tiles as shorts, two tile-size bytes and two cell-size bytes
            // (the second of each is kept), the map type, the block image list, the tile records,
            // the entries, the Tiles and the collision grid.
            final DataInputStream dataInputStream = new DataInputStream(MIDPHelper.getResourceAsStream(path.toString()));
            final byte[] nameBytes = new byte[dataInputStream.readShort()];
            for (int i = 0; i < nameBytes.length; ++i) {
                nameBytes[i] = dataInputStream.readByte();
            }
            this.name = new String(nameBytes, "UTF-8");
            this.mapWidth = dataInputStream.readShort();
            this.mapHeight = dataInputStream.readShort();
            this.tileSize = dataInputStream.readByte();
            this.tileSize = dataInputStream.readByte();
            this.cellSize = dataInputStream.readByte();
            this.cellSize = dataInputStream.readByte();
            // Map type byte: 2 or 4 turns battleMap on and any other value turns it off. The flag
            // is static, so it outlives this map.
            switch (dataInputStream.readByte()) {
                default:
                    GameUtil2.battleMap = false;
                    break;

                case 2:
                    GameUtil2.battleMap = true;
                    break;

                case 4:
                    GameUtil2.battleMap = true;
                    break;
            }
            // The byte count sizes the array. tile[0] later indexes it, and each image path is
            // /mapblock/ followed by the id byte in decimal.
            this.blockImages = new Image[dataInputStream.readByte()];
            for (int j = 0; j < this.blockImages.length; ++j) {
                path.delete(0, path.length());
                path.append("/mapblock/");
                path.append(dataInputStream.readByte());
                this.blockImages[j] = GameUtil.loadPngImage(path.toString(), false);
            }
            ++GameLoop.worldScreen.loadProgress;
            // The array is indexed [row][column], but the file stores tiles column by column, so
            // the outer loop runs over columns. Each cell keeps block index, tile number, draw
            // transform, source column and source row. The fourth stored byte is read and dropped.
            this.tileData = new byte[this.mapHeight][this.mapWidth][5];
            for (int k = 0; k < this.mapWidth; ++k) {
                for (int l = 0; l < this.mapHeight; ++l) {
                    final byte[] tile = this.tileData[l][k];
                    tile[0] = dataInputStream.readByte();
                    tile[1] = dataInputStream.readByte();
                    tile[2] = dataInputStream.readByte();
                    dataInputStream.readByte();
                    // Tile numbers are 1-based. For example, a 64 px block image with tileSize 16
                    // gives tilesPerRow 4, and tile 6 gives source column 5 % 4 = 1 and row 5 / 4
                    // = 1, so pixels from (16, 16). A negative block index marks an empty cell.
                    if (tile[0] >= 0) {
                        final int tilesPerRow = this.blockImages[tile[0]].getWidth() / this.tileSize;
                        tile[3] = (byte) ((tile[1] - 1) % tilesPerRow);
                        tile[4] = (byte) ((tile[1] - 1) / tilesPerRow);
                    } else {
                        tile[4] = (tile[3] = 0);
                    }
                }
            }
            ++GameLoop.worldScreen.loadProgress;
            this.fixtureCount = 0;
            // fixtureCount counts only the Monster entries (type 2). objectCount is not reset
            // here, but a new map object starts it at 0.
            for (short entryCount = dataInputStream.readShort(), index = 0; index < entryCount; ++index) {
                this.readEntry(dataInputStream);
            }
            ++GameLoop.worldScreen.loadProgress;
            for (short tileCount = dataInputStream.readShort(), index = 0; index < tileCount; ++index) {
                final Tile tile = new Tile(dataInputStream);
                // Tiles with zOrder 0 are sorted into baseDrawables by y. All other Tiles go
                // unsorted into entities.
                if (tile.zOrder == 0) {
                    insertByLayer(tile, tile.y);
                } else {
                    GameMap.entities.addElement(tile);
                }
            }
            ++GameLoop.worldScreen.loadProgress;
            // The collision grid is measured in cells. For example, 40 tiles of 16 px with
            // cellSize 8 gives 640 px and 80 columns. It is also stored column by column.
            this.pixelWidth = this.mapWidth * this.tileSize;
            this.pixelHeight = this.mapHeight * this.tileSize;
            this.gridCols = this.pixelWidth / this.cellSize;
            this.gridRows = this.pixelHeight / this.cellSize;
            this.collisionGrid = new byte[this.gridRows][this.gridCols];
            for (int col = 0; col < this.gridCols; ++col) {
                for (int row = 0; row < this.gridRows; ++row) {
                    this.collisionGrid[row][col] = dataInputStream.readByte();
                }
            }
            dataInputStream.close();
            ++GameLoop.worldScreen.loadProgress;
            // This rounds the view up to whole tiles. For example, width 240 with tileSize 16
            // stays 240, while width 250 becomes 15 * 16 + 16 = 256.
            if (GameConfig.screenWidth % this.tileSize == 0) {
                this.viewPixelWidth = GameConfig.screenWidth;
            } else {
                this.viewPixelWidth = GameConfig.screenWidth / this.tileSize * this.tileSize + this.tileSize;
            }
            if (GameConfig.screenHeight % this.tileSize == 0) {
                this.viewPixelHeight = GameConfig.screenHeight;
            } else {
                this.viewPixelHeight = GameConfig.screenHeight / this.tileSize * this.tileSize + this.tileSize;
            }
            // The view spans viewPixelWidth / tileSize + 1 tile columns (left through right
            // inclusive), and the buffer holds exactly that many. Each visible map column
            // therefore has its own buffer column modulo the buffer width, and the same holds for
            // rows.
            if (this.mapBuffer == null) {
                this.mapBuffer = Image.createImage(this.viewPixelWidth + this.tileSize, this.viewPixelHeight + this.tileSize);
                this.mapGraphics = this.mapBuffer.getGraphics();
            }
            // The buffer is cleared to black, so empty cells and areas the tiles don't cover draw
            // as black.
            this.mapGraphics.setColor(0);
            this.mapGraphics.fillRect(0, 0, this.mapBuffer.getWidth(), this.mapBuffer.getHeight());
            this.clampCamera();
            // These record the tile range already in the buffer. drawMap compares them against the
            // new range to render only what changed.
            this.cachedLeftTile = this.cameraX / this.tileSize;
            this.cachedTopTile = this.cameraY / this.tileSize;
            this.cachedRightTile = (this.cameraX + this.viewPixelWidth) / this.tileSize;
            this.cachedBottomTile = (this.cameraY + this.viewPixelHeight) / this.tileSize;
            this.renderTileRange(this.cachedLeftTile, this.cachedTopTile, this.cachedRightTile, this.cachedBottomTile);
            ++GameLoop.worldScreen.loadProgress;
            // buildMinimap reads collisionGrid, baseDrawables and hasHalo, so it must run after
            // the entries, the Tiles and the grid are loaded.
            this.buildMinimap();
            ++GameLoop.worldScreen.loadProgress;
            loadHitEffects();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private final void renderTileRange(final int left, final int top, final int right, final int bottom) {
        // Each map tile goes to buffer slot (column % bufferCols, row % bufferRows). For example,
        // with 16 buffer columns of 16 px, map column 20 is drawn at x 64. Negative starts are
        // raised to 0, ends stop at the map edge, and an inverted range draws nothing.
        final int bufferCols = this.mapBuffer.getWidth() / this.tileSize;
        final int bufferRows = this.mapBuffer.getHeight() / this.tileSize;
        int startCol;
        if (left < 0) {
            startCol = 0;
        } else {
            startCol = left;
        }
        int startRow;
        if (top < 0) {
            startRow = 0;
        } else {
            startRow = top;
        }
        for (int i = startRow; i <= bottom && i < this.mapHeight; ++i) {
            for (int j = startCol; j <= right && j < this.mapWidth; ++j) {
                final int drawX = j % bufferCols * this.tileSize;
                final int drawY = i % bufferRows * this.tileSize;
                final byte[] tile = this.tileData[i][j];
                if (tile[0] >= 0 && tile[1] > 0) {
                    GameUtil.drawSprite(this.mapGraphics, this.blockImages[tile[0]], drawX, drawY, this.tileSize * tile[3], this.tileSize * tile[4], this.tileSize, this.tileSize, tile[2]);
                }
            }
        }
    }

    /**
     * The scan inserts before the first element whose y is strictly greater. Elements with an
     * equal y therefore keep load order, with the newest after them. On an empty list, or when no
     * y is greater, the actor is appended. Every element must be an Actor.
     */
    private static void insertByLayer(final Actor actor, final int y) {
        final int size = GameScreen.baseDrawables.size();
        int index = 0;
        boolean inserted = false;
        while (true) {
            if (index < size) {
                if (y < ((Actor) GameScreen.baseDrawables.elementAt(index)).y) {
                    GameScreen.baseDrawables.insertElementAt(actor, index);
                    inserted = true;
                    break;
                }
                ++index;
            } else {
                inserted = false;
                break;
            }
        }
        if (!inserted) {
            GameScreen.baseDrawables.addElement(actor);
        }
    }

    private final void drawTilePart(final Graphics graphics, final int srcX, final int srcY, final int width, final int height, final int destX, final int destY) {
        // The offsets place buffer point (srcX, srcY) at screen point (destX, destY + letterboxHeight).
        graphics.setClip(destX, GameScreen2.letterboxHeight + destY, width, height);
        graphics.drawImage(this.mapBuffer, destX - srcX, destY - srcY + GameScreen2.letterboxHeight, 0);
    }

    /**
     * Each case reads exactly the bytes of its entry type, and the following entry is read from
     * where it stops.
     */
    private void readEntry(final DataInputStream dataInputStream) throws IOException {
        final byte entryType = dataInputStream.readByte();
        switch (entryType) {
            case 2: {
                ++this.fixtureCount;
                // Monsters (type 2) and StageRunners (type 3) both go into GameScreen.enemies.
                GameScreen.enemies.addElement(new Monster(dataInputStream));
                break;
            }
            case 3: {
                GameScreen.enemies.addElement(new StageRunner(dataInputStream));
                break;
            }
            case 8: {
                // Only halo type 1 sets hasHalo. The other halo fields are read only to move past
                // them.
                final byte haloType = dataInputStream.readByte();
                dataInputStream.readByte();
                dataInputStream.readShort();
                dataInputStream.readShort();
                dataInputStream.readByte();
                switch (haloType) {
                    case 1: {
                        this.hasHalo = true;
                        break;
                    }
                }
                break;
            }
            case 0: {
                // Each positive id replaces script, so the last one in the list wins.
                for (byte count = dataInputStream.readByte(), index = 0; index < count; ++index) {
                    final short sequenceId = dataInputStream.readShort();
                    if (sequenceId > 0) {
                        this.script = new Sequence(sequenceId);
                    }
                    dataInputStream.readByte();
                }
                dataInputStream.readShort();
                dataInputStream.readShort();
                dataInputStream.readByte();
                break;
            }
            case 1:
            case 9: {
                // objectCount gives each Npc of types 1, 4, 5, 6, 7 and 9 a 1-based mapIndex in
                // load order, counted across all of these types together.
                ++this.objectCount;
                final Npc npc = new Npc(entryType, dataInputStream);
                npc.mapIndex = this.objectCount;
                // Types 1 and 9 go into mapObjects unsorted, while types 4 to 7 are layered into
                // baseDrawables by y.
                GameScreen.mapObjects.addElement(npc);
                break;
            }
            case 4:
            case 5:
            case 6:
            case 7: {
                ++this.objectCount;
                final Npc npc2 = new Npc(entryType, dataInputStream);
                npc2.mapIndex = this.objectCount;
                insertByLayer(npc2, npc2.y);
                break;
            }
        }
    }

    private static void disposeAll(final Vector vector) {
        // The size is read once. Every element must be an Actor, since each one has clearSprite
        // called before the vector is emptied.
        for (int size = vector.size(), i = 0; i < size; ++i) {
            ((Actor) vector.elementAt(i)).clearSprite();
        }
        vector.removeAllElements();
    }

    /**
     * The layout must mirror saveTo exactly: mapId, cameraX and cameraY as ints, then a short
     * id and a byte state for each map cell, then flags and counters as ints. The counts come from
     * the current array lengths, not from the record.
     */
    private void loadSavedState(final int slot) {
        try {
            // A missing record throws into the catch below, so the fields read so far keep their
            // values and the rest keep theirs.
            final byte[] data = GameUtil.readRecordBytes("map", slot);
            if (data == null) {
                throw new Exception();
            }
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            this.mapId = dataInputStream.readInt();
            this.cameraX = dataInputStream.readInt();
            this.cameraY = dataInputStream.readInt();
            for (int length = GameUtil2.mapCells.length, i = 0; i < length; ++i) {
                // The order of the arguments matches saveTo, which writes each cell's id as a
                // short and then its rank as a byte.
                GameUtil2.setMapState(dataInputStream.readShort(), dataInputStream.readByte());
            }
            for (int length2 = GameScreen.flags.length, j = 0; j < length2; ++j) {
                GameScreen.flags[j] = dataInputStream.readInt();
            }
            for (int length3 = GameScreen.counters.length, k = 0; k < length3; ++k) {
                GameScreen.counters[k] = dataInputStream.readInt();
            }
            dataInputStream.close();
            byteArrayInputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * On a battle map this builds one Sprite per hitSpriteIds entry unless wasBattleMap is set. Outside
     * a battle map, with wasBattleMap set, those sprites are released and dropped.
     */
    private static void loadHitEffects() {
        if (GameUtil2.battleMap) {
            if (!GameUtil2.wasBattleMap) {
                final int length = GameConfig.hitSpriteIds.length;
                GameUtil2.hitSprites = new Sprite[length];
                for (int i = 0; i < length; ++i) {
                    GameUtil2.hitSprites[i] = new Sprite((short) GameConfig.hitSpriteIds[i]);
                }
            }
        } else if (GameUtil2.wasBattleMap) {
            for (int length2 = GameConfig.hitSpriteIds.length, j = 0; j < length2; ++j) {
                GameUtil2.hitSprites[j].release();
                GameUtil2.hitSprites[j] = null;
            }
            GameUtil2.hitSprites = null;
        }
    }

    /**
     * The lower bounds are applied first, so on a map smaller than the screen the upper bound wins
     * and the camera goes negative. For example, pixelWidth 160 on a 240 px screen gives cameraX
     * -80. When letterboxHeight > 0, the visible height shrinks by 2 * letterboxHeight. For example, screen 320,
     * letterboxHeight 20 and pixelHeight 800 cap cameraY at 520.
     */
    private void clampCamera() {
        if (this.cameraX < 0) {
            this.cameraX = 0;
        }
        if (this.cameraY < 0) {
            this.cameraY = 0;
        }
        if (this.cameraX > this.pixelWidth - GameConfig.screenWidth) {
            this.cameraX = this.pixelWidth - GameConfig.screenWidth;
        }
        if (GameScreen2.letterboxHeight > 0) {
            if (this.cameraY > this.pixelHeight - (GameConfig.screenHeight - GameScreen2.letterboxHeight * 2)) {
                this.cameraY = this.pixelHeight - (GameConfig.screenHeight - GameScreen2.letterboxHeight * 2);
            }
        } else if (this.cameraY > this.pixelHeight - GameConfig.screenHeight) {
            this.cameraY = this.pixelHeight - GameConfig.screenHeight;
        }
    }

    /**
     * Windows 1 and 5 are always requested. Windows 2 and 3 are requested only on a battle map and
     * are removed otherwise.
     */
    public final void buildMinimap() {
        GameUtil2.getWindow(1);
        GameUtil2.getWindow(5);
        if (GameUtil2.battleMap) {
            GameUtil2.getWindow(2);
            GameUtil2.getWindow(3);
        } else {
            GameUtil2.removeWindow(2);
            GameUtil2.removeWindow(3);
        }
        int maxSide;
        if (this.mapHeight > this.mapWidth) {
            maxSide = this.mapHeight;
        } else {
            maxSide = this.mapWidth;
        }
        final Image frameImage = GameUtil.loadImage("/other/map");
        final int width = frameImage.getWidth();
        final int height = frameImage.getHeight();
        // The scale is fixed point in thousandths, based on the longer map side. For example, an
        // 84 px wide frame and a 40 x 20 tile map give scale 1000 * 80 / 40 = 2000, so the map
        // draws at 80 x 40 px, centred with a 2 px x offset.
        this.minimapScale = 1000 * (width - 4) / maxSide;
        final int scaledWidth = this.mapWidth * this.minimapScale / 1000;
        final int scaledHeight = this.mapHeight * this.minimapScale / 1000;
        this.minimapOffsetX = (width - scaledWidth) / 2;
        this.minimapOffsetY = (height - scaledHeight) / 2;
        this.minimapImage = Image.createImage(width, height);
        final Graphics minimapGraphics = this.minimapImage.getGraphics();
        minimapGraphics.setClip(0, 0, width, height);
        minimapGraphics.drawImage(frameImage, 0, 0, 20);
        minimapGraphics.setColor(0);
        // Each grid cell with a positive value is drawn as a 1x1 rectangle outline, which covers a
        // 2x2 pixel square.
        for (int col = 0; col < this.gridCols; ++col) {
            for (int row = 0; row < this.gridRows; ++row) {
                if (this.collisionGrid[row][col] > 0) {
                    minimapGraphics.drawRect(this.minimapScale * col / 1000 + this.minimapOffsetX, this.minimapScale * row / 1000 + this.minimapOffsetY, 1, 1);
                }
            }
        }
        // Only Npcs of npctype 6 with subParam 0 or 2 get a 4x4 marker. Each subParam has its own
        // colour, and the marker sits at the Npc's tile position.
        for (int size = GameScreen.baseDrawables.size(), k = 0; k < size; ++k) {
            if (GameScreen.baseDrawables.elementAt(k) instanceof Npc) {
                final Npc npc = (Npc) GameScreen.baseDrawables.elementAt(k);
                if (npc.npctype == 6) {
                    int tileX = 0;
                    int tileY = 0;
                    switch (npc.subParam) {
                        case 0: {
                            minimapGraphics.setColor(65280);
                            tileX = npc.x / this.tileSize;
                            tileY = npc.y / this.tileSize;
                            minimapGraphics.fillRect(tileX * this.minimapScale / 1000 + this.minimapOffsetX, tileY * this.minimapScale / 1000 + this.minimapOffsetY, 4, 4);
                            break;
                        }
                        case 2: {
                            minimapGraphics.setColor(16711811);
                            tileX = npc.x / this.tileSize;
                            tileY = npc.y / this.tileSize;
                            minimapGraphics.fillRect(tileX * this.minimapScale / 1000 + this.minimapOffsetX, tileY * this.minimapScale / 1000 + this.minimapOffsetY, 4, 4);
                            break;
                        }
                    }
                }
            }
        }
        if (this.hasHalo) {
            // drawHalo later draws this image full screen at the origin.
            this.haloImage = GameUtil.loadImage("/other/halo");
        } else {
            this.haloImage = null;
        }
    }

    protected final void drawHalo(final Graphics graphics) {
        if (this.hasHalo) {
            graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            graphics.drawImage(this.haloImage, 0, 0, 20);
        }
    }

    /**
     * This releases shared actors and the map's images. drawList is only emptied, not released.
     * script survives into the next map unless it has stopped.
     */
    protected final void reset() {
        this.mapBuffer = null;
        this.mapGraphics = null;
        this.tileData = null;
        this.collisionGrid = null;
        this.blockImages = null;
        this.minimapImage = null;
        this.haloImage = null;
        Tile.imageCache.clear();
        GameScreen.drawList.removeAllElements();
        disposeAll(GameMap.entities);
        disposeAll(GameScreen.baseDrawables);
        disposeAll(GameScreen.enemies);
        disposeAll(GameScreen.mapObjects);
        disposeAll(GameScreen.lootBags);
        disposeAll(GameScreen.effects);
        // The pending trade item is disposed and dropped along with the map.
        if (GameLoop.worldScreen.tradeItem != null) {
            GameLoop.worldScreen.tradeItem.dispose();
            GameLoop.worldScreen.tradeItem = null;
        }
        if (this.script != null && this.script.stopped) {
            this.script.release();
            this.script = null;
        }
    }

    /**
     * Clamps the camera and renders only the newly exposed strip on each axis. For example, with
     * tileSize 16, a 240 px view and cached columns 0 to 15, moving cameraX to 20 gives right 16.
     * Column 16 is then rendered into buffer column 16 % 16 = 0, replacing column 0, which has
     * just left the view.
     */
    protected final void drawMap(final Graphics graphics) {
        this.clampCamera();
        final int right = (this.cameraX + this.viewPixelWidth) / this.tileSize;
        final int bottom = (this.cameraY + this.viewPixelHeight) / this.tileSize;
        final int left = this.cameraX / this.tileSize;
        final int top = this.cameraY / this.tileSize;
        if (left != this.cachedLeftTile || right != this.cachedRightTile) {
            if (right > this.cachedRightTile) {
                this.renderTileRange(this.cachedRightTile + 1, top, right, bottom);
            } else if (left < this.cachedLeftTile) {
                this.renderTileRange(left, top, this.cachedLeftTile - 1, bottom);
            }
            this.cachedLeftTile = left;
            this.cachedRightTile = right;
        }
        // The vertical strip uses the new left and right, so a diagonal move also fills the corner
        // tile.
        if (top != this.cachedTopTile || bottom != this.cachedBottomTile) {
            if (bottom > this.cachedBottomTile) {
                this.renderTileRange(left, this.cachedBottomTile + 1, right, bottom);
            } else if (top < this.cachedTopTile) {
                this.renderTileRange(left, top, right, this.cachedTopTile - 1);
            }
            this.cachedTopTile = top;
            this.cachedBottomTile = bottom;
        }
        // The buffer wraps around, so the view may need up to four pieces.
        final int width = this.mapBuffer.getWidth();
        final int height = this.mapBuffer.getHeight();
        // For example, with a 256 px buffer, cameraX 200 and a 240 px view, srcX is 200 and endX
        // is 440 % 256 = 184. The view wraps, so a 56 px piece from x 200 is drawn first, then a
        // 184 px piece from x 0 at screen x 56.
        final int srcX = this.cameraX % width;
        final int srcY = this.cameraY % height;
        final int endX = (this.cameraX + this.viewPixelWidth) % width;
        final int endY = (this.cameraY + this.viewPixelHeight) % height;
        final boolean noWrapX = srcX <= endX;
        final boolean noWrapY = srcY <= endY;
        if (noWrapX && noWrapY) {
            this.drawTilePart(graphics, srcX, srcY, this.viewPixelWidth, this.viewPixelHeight, 0, 0);
            return;
        }
        if (noWrapY) {
            final int firstWidth = width - srcX;
            this.drawTilePart(graphics, srcX, srcY, firstWidth, this.viewPixelHeight, 0, 0);
            this.drawTilePart(graphics, 0, srcY, endX, this.viewPixelHeight, firstWidth, 0);
            return;
        }
        if (noWrapX) {
            final int firstHeight = height - srcY;
            this.drawTilePart(graphics, srcX, srcY, this.viewPixelWidth, firstHeight, 0, 0);
            this.drawTilePart(graphics, srcX, 0, this.viewPixelWidth, endY, 0, firstHeight);
            return;
        }
        final int firstWidth = width - srcX;
        final int firstHeight = height - srcY;
        this.drawTilePart(graphics, srcX, srcY, firstWidth, firstHeight, 0, 0);
        this.drawTilePart(graphics, 0, srcY, endX, firstHeight, firstWidth, 0);
        this.drawTilePart(graphics, srcX, 0, firstWidth, endY, 0, firstHeight);
        this.drawTilePart(graphics, 0, 0, endX, endY, firstWidth, firstHeight);
    }

    protected final void toggleMinimap() {
        this.minimapHidden = !this.minimapHidden;
    }

    /**
     * The record is written before the streams are closed. The catch only prints, so a failed
     * write leaves any earlier record in that slot.
     */
    protected final void saveTo(final int slot) {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(this.mapId);
            dataOutputStream.writeInt(this.cameraX);
            dataOutputStream.writeInt(this.cameraY);
            for (int length = GameUtil2.mapCells.length, i = 0; i < length; ++i) {
                dataOutputStream.writeShort(GameUtil2.mapCells[i].id);
                dataOutputStream.writeByte(GameUtil2.mapCells[i].rank);
            }
            for (int length2 = GameScreen.flags.length, j = 0; j < length2; ++j) {
                dataOutputStream.writeInt(GameScreen.flags[j]);
            }
            for (int length3 = GameScreen.counters.length, k = 0; k < length3; ++k) {
                dataOutputStream.writeInt(GameScreen.counters[k]);
            }
            GameUtil.writeRecord(byteArrayOutputStream.toByteArray(), "map", slot);
            dataOutputStream.close();
            byteArrayOutputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The result is not clamped here. It is clamped on the next drawMap or trackPosition call.
     */
    protected final void focusOn(final int targetX, final int targetY) {
        this.cameraX = targetX - (GameConfig.screenWidth >> 1);
        this.cameraY = targetY - (GameConfig.screenHeight >> 1);
    }

    /**
     * Drawing happens only while minimapHidden is false, and it starts true. The minimap sits 40 px
     * down, with a 4x4 marker for the player.
     */
    protected final void drawMinimap(final Graphics graphics) {
        if (!this.minimapHidden) {
            graphics.drawImage(this.minimapImage, 0, 40, 20);
            graphics.setColor(16021891);
            // The marker uses the same tile-to-minimap scale and offsets as buildMinimap, plus the
            // 40 px at which the image is drawn.
            final int tileX = GameScreen.player.x / this.tileSize;
            final int tileY = GameScreen.player.y / this.tileSize;
            graphics.fillRect(tileX * this.minimapScale / 1000 + this.minimapOffsetX, 40 + tileY * this.minimapScale / 1000 + this.minimapOffsetY, 4, 4);
        }
    }

    /**
     * Each call moves the camera a quarter of the way toward the wanted position, using an
     * arithmetic shift that rounds toward negative infinity. Directions 0 and 1 scroll vertically
     * only upward or downward past a margin, and centre horizontally. Directions 2 and 3 do the
     * same with the axes swapped. When the target is exactly centred on an axis, that axis doesn't
     * move.
     */
    protected final void trackPosition(final int targetX, final int targetY, final int direction) {
        switch (direction) {
            case 0: {
                if (targetY - this.cameraY < this.halfScreenHeight) {
                    // For example, cameraY 100 and targetY 180 with halfScreenHeight 160 give 80 <
                    // 160, so cameraY drops by (100 - 20) >> 2 = 20, to 80.
                    this.cameraY -= this.cameraY - (targetY - this.halfScreenHeight) >> 2;
                }
                if (targetX - this.cameraX < GameConfig.screenWidth / 2) {
                    this.cameraX -= this.cameraX - (targetX - GameConfig.screenWidth / 2) >> 2;
                    break;
                }
                if (targetX - this.cameraX > GameConfig.screenWidth / 2) {
                    this.cameraX += targetX - GameConfig.screenWidth / 2 - this.cameraX >> 2;
                    break;
                }
                break;
            }
            case 1: {
                if (targetY - this.cameraY > GameConfig.screenHeight - this.scrollMarginY) {
                    this.cameraY += targetY - GameConfig.screenHeight + this.scrollMarginY - this.cameraY >> 2;
                }
                if (targetX - this.cameraX < GameConfig.screenWidth / 2) {
                    this.cameraX -= this.cameraX - (targetX - GameConfig.screenWidth / 2) >> 2;
                    break;
                }
                if (targetX - this.cameraX > GameConfig.screenWidth / 2) {
                    this.cameraX += targetX - GameConfig.screenWidth / 2 - this.cameraX >> 2;
                    break;
                }
                break;
            }
            case 2: {
                if (targetX - this.cameraX < this.halfScreenWidth) {
                    this.cameraX -= this.cameraX - (targetX - this.halfScreenWidth) >> 2;
                }
                if (targetY - this.cameraY < GameConfig.screenHeight / 2) {
                    this.cameraY -= this.cameraY - (targetY - GameConfig.screenHeight / 2) >> 2;
                    break;
                }
                if (targetY - this.cameraY > GameConfig.screenHeight / 2) {
                    this.cameraY += targetY - GameConfig.screenHeight / 2 - this.cameraY >> 2;
                    break;
                }
                break;
            }
            case 3: {
                if (targetX - this.cameraX > GameConfig.screenWidth - this.halfScreenWidth) {
                    this.cameraX += targetX - GameConfig.screenWidth + this.halfScreenWidth - this.cameraX >> 2;
                }
                if (targetY - this.cameraY < GameConfig.screenHeight / 2) {
                    this.cameraY -= this.cameraY - (targetY - GameConfig.screenHeight / 2) >> 2;
                    break;
                }
                if (targetY - this.cameraY > GameConfig.screenHeight / 2) {
                    this.cameraY += targetY - GameConfig.screenHeight / 2 - this.cameraY >> 2;
                    break;
                }
                break;
            }
        }
        this.clampCamera();
    }

    public String name;
    /**
     * This starts true, so the minimap is hidden until the first toggleMinimap call.
     */
    protected boolean minimapHidden;
    protected int objectCount;
    protected boolean hasHalo;
    /**
     * A new map object has no script until a type 0 entry sets one.
     */
    protected Sequence script;
    private int halfScreenWidth;
    private int halfScreenHeight;
    /**
     * Equal to half the screen height, so in direction 1 the camera scrolls down once the target
     * passes the screen's midline.
     */
    private int scrollMarginY;
    private int fixtureCount;
    public int mapId;
    private int mapWidth;
    private int mapHeight;
    protected int tileSize;
    protected int cellSize;
    private byte[][][] tileData;
    private Image[] blockImages;
    /**
     * A wrapping tile cache that is one tile larger than the view on each axis. Its tile ranges
     * are tracked by the four cached fields below.
     */
    private Image mapBuffer;
    private Graphics mapGraphics;
    private int viewPixelWidth;
    private int viewPixelHeight;
    private int pixelWidth;
    private int pixelHeight;
    private int cachedLeftTile;
    private int cachedTopTile;
    private int cachedRightTile;
    private int cachedBottomTile;
    private int gridCols;
    private int gridRows;
    /**
     * Indexed [row][column] in cells of cellSize pixels. Positive values are plotted on the
     * minimap.
     */
    protected byte[][] collisionGrid;
    /**
     * The top-left corner of the view, in map pixels. It can be negative on a map smaller than the
     * screen.
     */
    protected int cameraX;
    protected int cameraY;
    private Image minimapImage;
    private int minimapOffsetX;
    private int minimapOffsetY;
    /**
     * Minimap pixels per map tile, in thousandths.
     */
    private int minimapScale;
    private Image haloImage;
}

/*
 * Holds one placed map tile read from a data stream. The constructor reads a cell id, takes its
 * image from a static cache shared by all tiles or loads it once, then reads the transform, layer
 * and position. render skips tiles outside the camera view and draws the rest below the letterbox
 * offset. removeFromWorld removes the tile from one of two lists, chosen by zOrder.
 */
package base;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import com.device.ui.lcd.Graphics;
import com.device.ui.lcd.Image;
import unnamed.GameConfig;
import unnamed.GameUtil;

public final class Tile extends Actor
{
        private int screenX;
        private int screenY;
        private Image image;
        private int width;
        private int height;
        private byte transform;
        public byte zOrder;

        @Override
        protected final void clearSprite()
        {
        }

        /**
         * Reads a 13-byte record in fixed order: short cell id, byte transform, byte zOrder, one
         * skipped byte, short x, short y and two skipped shorts.
         */
        public Tile(DataInputStream dataStream) throws IOException
        {
                int cellId = dataStream.readShort();
                Integer cellKey = new Integer(cellId);
                Image img;
                // Tiles with the same cell id share one Image, so each cell's PNG is loaded at
                // most once while it stays cached.
                if(imageCache.containsKey(cellKey))
                        img = (Image)imageCache.get(cellKey);
                else
                {
                        img = GameUtil.loadPngImage((new StringBuffer()).append("/cell/").append(cellKey.intValue()).toString(), false);
                        imageCache.put(cellKey, img);
                }
                image = img;
                width = image.getWidth();
                height = image.getHeight();
                transform = dataStream.readByte();
                zOrder = dataStream.readByte();
                dataStream.readByte();
                x = dataStream.readShort();
                // y refers to the tile's bottom edge
                y = dataStream.readShort() + height;
                dataStream.readShort();
                dataStream.readShort();
        }

        @Override
        public final void render(Graphics g)
        {
                if(image == null)
                        return;
                screenX = x - GameScreen.worldView.cameraX;
                // Subtracting height turns the stored bottom edge back into a top edge; e.g. y
                // 200, height 32 and cameraY 50 give screenY 118.
                screenY = (y - GameScreen.worldView.cameraY) - height;
                // Draws only tiles that overlap the screen; the letterbox offset is added after
                // the test, at draw time.
                if(screenX + width > 0 && screenY + height > 0 && screenX < GameConfig.screenWidth && screenY < GameConfig.screenHeight)
                        GameUtil.drawSprite(g, image, screenX, GameScreen2.letterboxHeight + screenY, 0, 0, width, height, transform);
        }

        @Override
        public final void update()
        {
        }

        @Override
        protected final void removeFromWorld()
        {
                // Tiles with zOrder 0 are kept in baseDrawables and all others in entities, so
                // removal must use the same split.
                if(zOrder == 0)
                        GameScreen.baseDrawables.removeElement(this);
                else
                        GameMap.entities.removeElement(this);
        }

        public static Hashtable imageCache = new Hashtable();

}

/*
 * Base for world objects with a pixel position and id; subclasses supply per-frame update,
 * drawing, removal from their list and sprite release.
 */
package base;

import com.device.ui.lcd.Graphics;

public abstract class Actor {
    /** 世界坐标（像素），渲染时减去 GameScreen.worldView.cameraX/cameraY 得到屏幕坐标 */
    public int x, y;
    public int id;

    protected abstract void update();
    protected abstract void render(Graphics g);

    /** 从对应的实体列表中移除该对象 */
    protected abstract void removeFromWorld();
    /** 释放精灵资源的逻辑，子类根据自身引用决定清空哪个字段 */
    protected abstract void clearSprite();

    /**
     * Integer division gives the tile index, e.g. x 70 with tileSize 32 is tile 2.
     */
    protected final int getTileX() { return x / GameScreen.worldView.tileSize; }
    protected final int getTileY() { return y / GameScreen.worldView.tileSize; }
}

/*
 * Plays a Sprite until it finishes and then removes itself from the effect lists and releases the
 * sprite. With subType 0 it also clears the waiting flag of an attached Sequence. kind chooses how
 * its position maps to the screen.
 */
package base;

import com.device.ui.lcd.Graphics;
import unnamed.GameUtil2;
import unnamed.GameConfig;
import unnamed.Sprite;

public final class SpriteObject extends Actor {
    /**
     * Kinds 0, 2 and 3 draw at the object's world position, kind 4 draws at the player's, and kind
     * 1 uses x and y as screen coordinates. Any other kind draws at (0, 0).
     */
    public int kind;
    public int subType;
    public Sequence script;
    public Sprite sprite;

    /**
     * A finished sprite, or one with loopCount -1, releases script's wait when subType is 0. A
     * null sprite does nothing.
     */
    @Override
    protected final void update() {
        if (this.sprite != null) {
            if (this.sprite.isFinished()) {
                if (this.subType == 0 && this.script != null) {
                    this.script.waiting = false;
                }
                this.removeFromWorld();
            } else {
                if (this.subType == 0 && this.sprite.loopCount == -1 && this.script != null) {
                    this.script.waiting = false;
                }
                this.sprite.nextFrame();
            }
        }
    }

    @Override
    protected final void render(final Graphics graphics) {
        int drawX = 0;
        int drawY = 0;
        if (this.sprite != null) {
            switch (this.kind) {
                case 0:
                case 2:
                case 3: {
                    drawX = this.x - GameScreen.worldView.cameraX;
                    drawY = this.y - GameScreen.worldView.cameraY + GameScreen2.letterboxHeight;
                    break;
                }
                case 4: {
                    drawX = GameScreen.player.x - GameScreen.worldView.cameraX;
                    drawY = GameScreen.player.y - GameScreen.worldView.cameraY + GameScreen2.letterboxHeight;
                    break;
                }
                case 1: {
                    drawX = this.x;
                    drawY = this.y;
                    break;
                }
            }
            // Sprites more than 48 px outside the screen are skipped.
            if (drawX >= -48 && drawY >= -48 && drawX <= GameConfig.screenWidth + 48 && drawY <= GameConfig.screenHeight + 48) {
                this.sprite.draw(graphics, drawX, drawY);
            }
        }
    }

    @Override
    protected final void clearSprite() {
        if (this.sprite != null) {
            this.sprite.release();
            // The sprite cache key is actionId in decimal. The cache entry and the sprite field
            // are dropped only once the reference count reaches 0 or below, while script is always
            // cleared.
            final String key = new StringBuffer().append(this.sprite.actionId).toString();
            if (this.sprite.refCount <= 0) {
                GameUtil2.spriteCache.remove(key);
                this.sprite = null;
            }
        }
        this.script = null;
    }

    @Override
    protected final void removeFromWorld() {
        if (this.kind == 0) {
            // Only kind 0 objects are expected in drawList. Removing one sets refreshPending.
            GameScreen.drawList.removeElement(this);
            GameScreen.refreshPending = true;
        }
        GameScreen.effects.removeElement(this);
        this.clearSprite();
    }
}

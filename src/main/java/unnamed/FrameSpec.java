/*
 * Pairs a shared effect sprite with kind and tier bytes that start at -1. clearEffect releases the
 * sprite, and once its refCount reaches zero it removes the sprite from GameUtil2.spriteCache by
 * actionId and drops the reference.
 */
package unnamed;

public final class FrameSpec {
	public Sprite effect;
	public byte kind = -1;
	public byte tier = -1;

	public final void clearEffect() {
		if (this.effect != null) {
			this.effect.release();
			String key = (new StringBuffer()).append(this.effect.actionId).toString();
			if (this.effect.refCount <= 0) {
				GameUtil2.spriteCache.remove(key);
				this.effect = null;
			}
		}

	}
}

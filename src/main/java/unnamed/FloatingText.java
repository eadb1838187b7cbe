package unnamed;

/**
 * Plain data holder; every field starts at zero or false.
 */
public final class FloatingText {
	public boolean active;
	public int progress;
	public int slot;
	public int kind;
	public long timestamp;
}

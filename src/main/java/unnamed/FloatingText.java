/*
 * Plain data holder for one floating number: an active flag, frame, amount, kind and timestamp.
 */
package unnamed;

public final class FloatingText {
	public boolean active;
	public int frame;
	public int amount;
	public int kind;
	public long timestamp;
}

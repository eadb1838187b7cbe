/*
 * Holds a sprite with its x and y position and an index that starts at -1.
 */
package unnamed;

public final class ActorSlot {

    public Sprite sprite;
    public int y;
    public int index;
    public int x;

    public ActorSlot() {
        index = -1;
    }
}

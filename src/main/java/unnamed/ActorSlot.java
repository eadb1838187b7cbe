package unnamed;

public final class ActorSlot {

    public Sprite animation;
    public int priority;
    public int index;
    public int count;

    /**
     * Starts at -1 rather than 0, outside every valid array position.
     */
    public ActorSlot() {
        index = -1;
    }
}

package unnamed;

// Plain record holding a slot and three byte fields.
public final class StateRecord {
    /**
     * No constructor or checks; fields start at their defaults.
     */
    public short slot;
    public byte tier;
    public byte level, index;
}

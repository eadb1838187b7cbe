package unnamed;

// Plain record holding an amount and three byte fields.
public final class StateRecord {
    /**
     * No constructor or checks; fields start at their defaults.
     */
    public short amount;
    public byte targetStat;
    public byte kind, category;
}

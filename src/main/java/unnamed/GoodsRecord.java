package unnamed;

// Plain record holding a name, an id and two byte fields.
public final class GoodsRecord {
    /**
     * No constructor or checks; fields start at their defaults.
     */
    public String name;
    public short id;
    public byte kind;
    public byte rank;
}

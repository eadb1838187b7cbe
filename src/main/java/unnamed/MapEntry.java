package unnamed;

// One map of the teleport list: its name, id and two byte fields.
public final class MapEntry {
    /**
     * No constructor or checks; fields start at their defaults.
     */
    public String name;
    public short id;
    public byte kind;
    public byte rank;
}

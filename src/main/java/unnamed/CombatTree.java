package unnamed;

/**
 * 帧信息包括一个类型（kind）和一组参数（values）或二维参数（skillIds）。
 */
public final class CombatTree {

    /**
     * Plain holder. Nothing here links values or skillIds to kind.
     */
    public byte kind;
    /**
     * Both arrays start null, and rows of skillIds may differ in length.
     */
    public short[] equipIds;
    public short[][] skillIds;
}

/*
 * Loads one enemy's name, description, ranges, stats, rewards, skills and effect frames from a
 * binary resource, then frees them when its shared count runs out. The constructor reads each
 * field in file order. Bytes it does not keep are still read and discarded, so the later fields
 * stay aligned. unload lowers the count and either tears everything down, including each non-null
 * skill and effect, or stores the object back in GameUtil2.enemyCache.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

/**
 * Per-enemy data read from "/enemy/<id>.bin" and shared by reference count. The constructor
 * starts the count at 1, and unload takes one away.
 */
public final class EnemyData {

    public int refCount;

    public short id;

    public String name;
    public String description;
    public int shootRange;
    public byte moveRange;
    public byte sightRange;
    public byte healThreshold;

    public int[] stats;

    public byte[] rewardKinds;
    public short[] itemIds;
    public short[] rewardAmounts;
    public byte[] rewardChances;

    public Skill[] skills;
    public byte[] skillTriggers;

    public FrameSpec[] frameSets;

    public EnemyData(short _id) {
        refCount = 1;
        id = _id;
        try {
            // The path is built from the decimal id, so id 12 opens "/enemy/12.bin".
            DataInputStream in = new DataInputStream(MIDPHelper.getResourceAsStream(new StringBuffer().append("/enemy/").append(id).append(".bin").toString()));
            name = GameUtil.readUtf8(in);
            description = GameUtil.readUtf8(in);
            // These reads (byte, byte, short) discard 4 bytes that nothing here uses, keeping the
            // stream aligned for the fields after them.
            in.readByte();
            in.readByte();
            in.readShort();
            // Read unsigned, so shootRange is 0..255, while the next three fields are signed bytes
            // (-128..127).
            shootRange = in.readUnsignedByte();
            moveRange = in.readByte();
            sightRange = in.readByte();
            healThreshold = in.readByte();
            // The length follows GameUtil2.enemyStatSlots, so the file must hold exactly that many
            // stat values.
            stats = new int[GameUtil2.enemyStatSlots.length];
            GameUtil2.readValues(in, stats, stats.length, 2);
            // Drop entries are 4 bytes each (short, byte, byte) and are read only to skip them; a
            // zero or negative count skips none.
            int dropCount = in.readByte();
            for (int i = 0; i < dropCount; i++) {
                in.readShort();
                in.readByte();
                in.readByte();
            }
            int drawCount = in.readByte();
            // These four arrays run in parallel: index i holds one reward's kind, item id, amount
            // and chance, in the order the file stores them.
            rewardKinds = new byte[drawCount];
            itemIds = new short[drawCount];
            rewardAmounts = new short[drawCount];
            rewardChances = new byte[drawCount];
            for (int i = 0; i < drawCount; i++) {
                rewardKinds[i] = in.readByte();
                itemIds[i] = in.readShort();
                rewardAmounts[i] = in.readShort();
                rewardChances[i] = in.readByte();
            }
            int skillCount = in.readByte();
            skills = new Skill[skillCount];
            skillTriggers = new byte[skillCount];
            for (int i = 0; i < skillCount; i++) {
                // Skills come from GameUtil2.getSkill by id, and skillTriggers[i] is the trigger
                // byte read right after that skill's id.
                skills[i] = GameUtil2.getSkill(in.readShort());
                skillTriggers[i] = in.readByte();
            }
            frameSets = GameUtil2.readEffectsDefault(in, true);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops one reference. At zero or below it clears its arrays, its effects and every skill, and
     * removes itself from enemyCache under its decimal id string. Otherwise it puts itself back
     * under that key.
     */
    public final void unload() {
        refCount--;
        // The cache key is the id in decimal, so id 7 gives "7"; the same key is used for removal
        // and for putting the entry back.
        String id = new StringBuffer().append(this.id).toString();
        if (refCount <= 0) {
            stats = null;
            rewardKinds = null;
            itemIds = null;
            rewardAmounts = null;
            rewardChances = null;
            skillTriggers = null;
            // The null checks let unload run again after the count has reached zero without
            // failing on the already cleared fields.
            if (frameSets != null) {
                for (int i = 0; i < frameSets.length; i++) {
                    if (frameSets[i] != null) {
                        frameSets[i].clearEffect();
                        frameSets[i] = null;
                    }
                }
                frameSets = null;
            }
            if (skills != null) {
                for (int i = 0; i < skills.length; i++) {
                    if (skills[i] != null) {
                        skills[i].unload();
                        skills[i] = null;
                    }
                }
                skills = null;
            }
            GameUtil2.enemyCache.remove(id);
            return;
        }
        GameUtil2.enemyCache.put(id, this);
    }
}

/*
 * Loads a skill definition from a binary resource: name, level, kind, an icon chosen by effect id,
 * required skills, command entries, state conditions and trigger states, ending with a count of
 * extra effect data. The constructor reads fields strictly in file order and discards some bytes
 * to stay aligned. Effect animations come from a separate ".a" resource through loadExtras. That
 * happens in the constructor when needExtras is set, or later by a direct call. unloadExtras frees
 * only those effects, while unload frees everything and drops the entry from GameUtil2.skillCache.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

public final class Skill {

    public int cooldown;

    public short skillId;

    public String name;

    public com.device.ui.lcd.Image icon;

    public short[] requiredSkills;
    public byte[] kinds;
    public byte[] params1;
    public byte[] params2;
    public short[] amounts;

    public int level;
    public byte kind;

    public StateRecord[] conditions;

    public State[] triggers;
    public byte[] triggerKinds;
    public byte[] triggerParams;

    public FrameSpec[] effects;

    /**
     * Read from the file and used only as the decimal key into GameUtil2.skillImages for the icon.
     */
    private int effectId;
    /**
     * Read as the last byte of the main file; a value above zero means effect data is read from
     * the separate ".a" resource.
     */
    private int extraCount;
    public int cooldownTime;

    public Skill(short _id, boolean needExtras) {
        level = 0;
        skillId = _id;
        try {
            InputStream is = MIDPHelper.getResourceAsStream(new StringBuffer().append("/skill/").append(skillId).append(".bin").toString());
            DataInputStream in = new DataInputStream(is);
            name = GameUtil.readUtf8(in);
            level = in.readByte();
            // This byte and the one read two lines down are discarded to keep the following fields
            // aligned.
            in.readByte();
            kind = in.readByte();
            in.readByte();
            this.effectId = in.readShort();

            this.icon = (com.device.ui.lcd.Image) GameUtil2.skillImages.get(new StringBuffer().append(this.effectId).toString());

            // Each required-skill entry is 3 bytes: a discarded byte, then the skill id as a
            // short.
            int valCount = in.readByte();
            this.requiredSkills = new short[valCount];
            for (int i = 0; i < valCount; i++) {
                in.readByte();
                this.requiredSkills[i] = in.readShort();
            }
            int cmdCount = in.readByte();
            this.kinds = new byte[cmdCount];
            this.params1 = new byte[cmdCount];
            this.params2 = new byte[cmdCount];
            this.amounts = new short[cmdCount];
            // Each command is 5 bytes (kind, two parameter bytes, amount short), stored at the
            // same index across four parallel arrays.
            for (int i = 0; i < cmdCount; i++) {
                this.kinds[i] = in.readByte();
                this.params1[i] = in.readByte();
                this.params2[i] = in.readByte();
                this.amounts[i] = in.readShort();
                // Kind 3 copies its amount into cooldownTime. If several commands have kind 3, the last
                // one wins.
                if (this.kinds[i] == 3) {
                    this.cooldownTime = this.amounts[i];
                }
            }
            int condCount = in.readByte();
            this.conditions = new StateRecord[condCount];
            for (int i = 0; i < condCount; i++) {
                this.conditions[i] = new StateRecord();
                StateRecord sc = this.conditions[i];

                // An error inside one condition is caught here, so the loop moves on to the next
                // record while the failed one keeps default values.
                try {
                    sc.category = in.readByte();
                    in.readByte();
                    sc.targetStat = in.readByte();
                    in.readByte();
                    sc.kind = in.readByte();
                    sc.amount = in.readShort();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            int triggerCount = in.readByte();
            this.triggers = new State[triggerCount];
            this.triggerKinds = new byte[triggerCount];
            this.triggerParams = new byte[triggerCount];
            for (int i = 0; i < triggerCount; i++) {
                // Trigger states come from GameUtil2.getState; their kind and parameter bytes sit
                // in parallel arrays at the same index.
                this.triggers[i] = GameUtil2.getState(in.readShort());
                this.triggerKinds[i] = in.readByte();
                this.triggerParams[i] = in.readByte();
            }
            this.extraCount = in.readByte();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Effects load here only when the caller asks for them; otherwise loadExtras can be called
        // later.
        if (needExtras && this.extraCount > 0) {
            loadExtras();
        }
    }

    public final void loadExtras() {
        if (this.extraCount > 0) {
            DataInputStream in = new DataInputStream(MIDPHelper.getResourceAsStream(new StringBuffer().append("/skill/").append(this.skillId).append(".a").toString()));
            try {
                // Existing effects are cleared first, so a repeated call replaces them instead of
                // keeping the old frames alongside.
                unloadExtras();
                this.effects = GameUtil2.readEffectsDefault(in, true);
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Trigger animations load even when extraCount is 0, because this check sits outside the
        // effect branch.
        if (this.triggers != null) {
            for (int i = 0; i < this.triggers.length; i++) {
                this.triggers[i].loadAnimations();
            }
            return;
        }
    }

    public final void unloadExtras() {
        if (this.effects != null) {
            for (int i = 0; i < this.effects.length; i++) {
                if (this.effects[i] != null) {
                    this.effects[i].clearEffect();
                    this.effects[i] = null;
                }
            }
            this.effects = null;
            return;
        }
    }

    /**
     * Unlike EnemyData.unload, no reference count is checked or changed. Everything is released at
     * once and the entry is removed from skillCache.
     */
    public final void unload() {
        String id = new StringBuffer().append(skillId).toString();
        this.requiredSkills = null;
        this.kinds = null;
        this.params1 = null;
        this.params2 = null;
        this.amounts = null;
        this.conditions = null;
        this.triggerKinds = null;
        this.triggerParams = null;
        this.icon = null;
        if (triggers != null) {
            for (int i = 0; i < triggers.length; i++) {
                if (triggers[i] != null) {
                    triggers[i].release();
                    triggers[i] = null;
                }
            }
        }
        triggers = null;
        // Effects are freed last through unloadExtras, which does nothing when none were loaded.
        unloadExtras();
        GameUtil2.skillCache.remove(id);
    }
}

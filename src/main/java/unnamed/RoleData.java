/*
 * Loads one role's data from "/role/<id>.bin": equipment ids, level ranges and effect frames.
 * Level-dependent stats sit in a table that is read from a separate per-range file only when a
 * level in that range is needed. resetLevel and addProgress look up the row for a level and copy
 * its stats into baseStats, using fixed values for stat kinds 10 and 11. computeStats then adds
 * equipment bonuses into maxStats and stats. refreshAll loads or frees skill, equipment and state
 * assets when the world enters or leaves a battle map.
 */
package unnamed;

import base.GameLoop;

import java.io.DataInputStream;

import javax.microedition.enhance.MIDPHelper;

// 主角数据，等级数值表按需加载。
public final class RoleData {

    /**
     * Each row holds the level in column 0, one column per heroStatSlots entry, and the progress
     * needed to reach that level in the last column. The table covers one level range at a time.
     */
    private int[][] levelTable; // 等级数值表，每行：等级、各属性值、升级经验
    /**
     * Progress needed to reach the next level, read from the row for level + 1; it becomes 0 once
     * maxLevel is reached.
     */
    public int threshold;
    public byte level;
    /**
     * Progress gathered toward the next level; any surplus carries over after each level-up.
     */
    public int progress;
    private short roleId;

    public byte roleType; // type
    public int skillPoints; // 每升两级加一，替换技能时减一

    private byte maxLevel;
    private byte startLevel;
    /**
     * One row per level range: column 0 is the file suffix, and columns 1 and 2 are the first and
     * last level it covers, inclusive.
     */
    private byte[][] levelRanges;

    public EquipmentData[] units;
    public Skill[] skills;
    public FrameSpec[] frameSets;
    public short[][] slots;

    public State[] buffs;
    public int[] maxStats;
    public int[] stats;

    public int[] baseStats;
    public int[] buffSeconds;
    public long[] buffStartTimes;

    /**
     * When fromSave is true, the equipment ids are still read to keep the stream aligned, but no
     * EquipmentData is created, so units stays empty for the caller to fill.
     */
    public RoleData(short id, boolean fromSave) {
        roleId = id;// 当前角色Id

        StringBuffer fn = new StringBuffer();
        fn.append("/role/").append(roleId).append(".bin");// 加载指定角色数据
        DataInputStream inputStream = new DataInputStream(
                MIDPHelper.getResourceAsStream(fn.toString()));

        try {
            roleType = inputStream.readByte();
            startLevel = inputStream.readByte();
            maxLevel = inputStream.readByte();
            // This byte is read and discarded; reload skips the same four header bytes.
            inputStream.readByte();

            // One equipment id per slot category; a zero or negative id leaves that slot null.
            int size = GameUtil2.slotCategories.length;
            units = new EquipmentData[size];
            for (int i = 0; i < size; ++i) {
                short pid = inputStream.readShort();
                if (!fromSave && pid > 0) {
                    units[i] = new EquipmentData(pid);
                    GameUtil2.activeUnits.addElement(units[i]);
                }
            }

            // The world screen's load counter advances twice, once after the equipment and once
            // after the effects, so its progress moves as the file is read.
            ++GameLoop.worldScreen.loadProgress;

            size = inputStream.readByte();
            levelRanges = new byte[size][3];
            for (int i = 0; i < levelRanges.length; ++i) {
                levelRanges[i][0] = inputStream.readByte();
                levelRanges[i][1] = inputStream.readByte();
                levelRanges[i][2] = inputStream.readByte();
            }

            frameSets = GameUtil2.readEffects(inputStream, 30, true);

            ++GameLoop.worldScreen.loadProgress;
            inputStream.close();
            inputStream = null;
        } catch (Exception ex) {
            // A read error leaves the fields read so far in place, and the arrays below are still
            // created so later calls find them non-null.
            ex.printStackTrace();
        }

        // Eight skill slots and four equip slots of pairs; an entry whose first value is 3 holds a
        // skill id, as upgradeSkill checks. Two buff slots each have a duration and a start time.
        skills = new Skill[8];
        slots = new short[4][2];
        baseStats = new int[GameUtil2.heroStatSlots.length];
        stats = new int[baseStats.length];
        maxStats = new int[baseStats.length];
        buffs = new State[2];
        buffSeconds = new int[2];
        buffStartTimes = new long[2];
    }

    /**
     * Reuses the table when its row count already matches, otherwise allocates a new one. Each
     * file record is a level byte, the progress int, then the stat values from
     * GameUtil2.readValues. Those values are shifted one column right so column 0 can hold the
     * level. rows must equal the number of records in the file.
     */
    private void loadTable(String filename, int rows) {
        int cols = GameUtil2.heroStatSlots.length;

        if (levelTable == null || levelTable.length != rows) {
            levelTable = new int[rows][cols + 2];
        }

        int[] temp = new int[cols];
        DataInputStream input = new DataInputStream(
                MIDPHelper.getResourceAsStream(filename));

        try {
            for (int i = 0; i < rows; ++i) {
                levelTable[i][0] = input.readByte();// 等级
                levelTable[i][cols + 1] = input.readInt(); // 角色升级经验
                GameUtil2.readValues(input, temp, temp.length, 1);

                for (int j = 0; j < cols; ++j) {
                    levelTable[i][j + 1] = temp[j];
                }
            }

            input.close();
            input = null;
            temp = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Linear scan for the row with a matching level. The returned copy drops the level column, so
     * index k is stat k and index cols is the progress value. Returns null when the loaded table
     * covers another range.
     */
    private int[] findRow(byte level, int rows, int cols) {
        int[] values = new int[cols + 1];
        for (int i = 0; i < rows; ++i) {
            if (levelTable[i][0] == level) {
                System.arraycopy(levelTable[i], 1, values, 0, cols + 1);
                return values;
            }
        }

        return null;
    }

    /**
     * Acts only when the map type changes. Entering a battle map from a non-battle map loads skill
     * extras, equipment parts and state animations, and leaving one releases them. Staying on the
     * same kind of map does nothing.
     */
    private void refreshAll() {
        int i, length;

        if (GameUtil2.battleMap) {
            if (!GameUtil2.wasBattleMap) {
                for (i = 0; i < 8; ++i) {
                    if (skills[i] != null) {
                        skills[i].loadExtras();
                    }
                }

                for (i = 0, length = GameUtil2.slotCategories.length; i < length; ++i) {
                    if (units[i] != null) {
                        units[i].template.loadParts();
                    }
                }

                for (java.util.Enumeration en = GameUtil2.stateCache.keys();
                        en.hasMoreElements(); ) {
                    ((State) GameUtil2.stateCache.get(en.nextElement())).loadAnimations();
                }
            }
        } else if (GameUtil2.wasBattleMap) {
            for (i = 0; i < 8; ++i) {
                if (skills[i] != null) {
                    skills[i].unloadExtras();
                }
            }

            for (i = 0, length = GameUtil2.slotCategories.length; i < length; ++i) {
                if (units[i] != null) {
                    units[i].template.freeParts();
                }
            }

            for (java.util.Enumeration en = GameUtil2.stateCache.keys();
                    en.hasMoreElements(); ) {
                ((State) GameUtil2.stateCache.get(en.nextElement())).releaseAnimations();
            }
        }
    }

    /**
     * Stat kinds 10 and 11 always start at 10 and 5, whatever the table says, and every other slot
     * takes this level's table value. loadRow must find the level, or values is null.
     */
    private void applyRow(byte level) {
        int cols = GameUtil2.heroStatSlots.length;
        int[] values = loadRow(level);

        for (int i = 0; i < cols; ++i) {
            switch (GameUtil2.heroStatSlots[i]) {
                case 10:
                    baseStats[i] = 10;
                    break;

                case 11:
                    baseStats[i] = 5;
                    break;

                default:
                    baseStats[i] = values[i];
                    break;
            }
        }
    }

    /**
     * Finds the level's range, loads that range's file if no table exists yet, and on a miss
     * reloads from that file and searches again. For example, with ranges (1,1,10) and (2,11,20),
     * level 12 reads "/role/<id>_2.bin" with 10 rows. Returns null when no range covers the level.
     */
    private int[] loadRow(byte level) {
        int range = findLevelIndex(level);
        int[] row = null;

        if (range >= 0) {
            StringBuffer path = new StringBuffer();
            path.append("/role/").append(roleId).append("_")
                    .append(levelRanges[range][0]).append(".bin");
            int rows = levelRanges[range][2] - levelRanges[range][1] + 1;
            int cols = GameUtil2.heroStatSlots.length;

            if (levelTable == null) {
                loadTable(path.toString(), rows);
            }

            row = findRow(level, rows, cols);

            if (row == null) {
                loadTable(path.toString(), rows);
                row = findRow(level, rows, cols);
            }
        }

        return row;
    }

    /**
     * Reads the progress column of the row for the given level. Callers pass level + 1, so the
     * result is what is needed to go up one level.
     */
    private int getThreshold(byte level) {
        int cols = GameUtil2.heroStatSlots.length;
        int[] values = loadRow(level);
        return values[cols];
    }

    /**
     * Ranges are checked in file order and the first one containing the level wins; -1 if none
     * does.
     */
    private int findLevelIndex(byte level) {
        for (int i = 0; i < levelRanges.length; ++i) {
            if (level >= levelRanges[i][1] && level <= levelRanges[i][2]) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Re-reads the role file only to rebuild frameSets. The header, equipment ids and level ranges
     * are read and discarded in the constructor's order so that the stream reaches the effects
     * block. Old effects are cleared first, and refreshAll then syncs the battle assets.
     */
    public final void reload() {
        StringBuffer fn = new StringBuffer();
        fn.append("/role/").append(roleId).append(".bin");
        DataInputStream input = new DataInputStream(MIDPHelper.getResourceAsStream(fn.toString()));

        try {
            input.readByte();
            {
                input.readByte();
                input.readByte();
            }
            input.readByte();

            {
                int size = GameUtil2.slotCategories.length;
                for (int i = 0; i < size; ++i) {
                    input.readShort();
                }

                size = input.readByte();
                for (int i = 0; i < size; ++i) {
                    input.readByte();
                    input.readByte();
                    input.readByte();
                }
            }

            if (frameSets != null) {
                for (int i = 0, length = frameSets.length; i < length; ++i) {
                    if (frameSets[i] != null) {
                        frameSets[i].clearEffect();
                    }
                }

                frameSets = null;
            }

            frameSets = GameUtil2.readEffects(input, 30, true);
            input.close();
            input = null;

            refreshAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 刷新当前角色属性
    public final void resetLevel(boolean restart) {
        // With restart, the level returns to the start level and progress to zero. Stats are then
        // rebuilt with a full refill. threshold is updated only below maxLevel, so at the cap it
        // keeps its old value.
        if (restart) {
            level = startLevel;
            progress = 0;
        }

        applyRow(level);
        computeStats(true);
        if (level < maxLevel) {
            threshold = getThreshold((byte) (level + 1));
        }
    }

    // 增加进度并处理升级
    public final boolean addProgress(int progress) {
        boolean result = false;

        if (level < maxLevel) {
            int line = levelTable.length;

            // 当前等级是已加载表的最后一行时，加载下一级所在的表
            if (levelTable[line - 1][0] == level) {
                // If the next level lies in the next range, that range's file replaces the table
                // before the threshold lookup. For example, at level 10 with range 1 ending at 10,
                // range 2's file is loaded. levelTable must already be loaded, as resetLevel does.
                int range = findLevelIndex((byte) (level + 1));
                StringBuffer fn = new StringBuffer();
                fn.append("/role/").append(roleId).append("_")
                        .append(levelRanges[range][0]).append(".bin");
                int rows = levelRanges[range][2] - levelRanges[range][1] + 1;
                loadTable(fn.toString(), rows);
            }

            this.progress += progress;
            threshold = getThreshold((byte) (level + 1));

            // Each pass spends one threshold and raises the level by one, so a large gain can add
            // several levels. For example, progress 30 with thresholds 20 then 50 gives one
            // level-up and leaves 10. Even levels add a skill point. Reaching maxLevel sets
            // threshold to 0 and stops the loop, and any leftover progress is kept.
            while (this.progress >= threshold) {
                ++level;
                this.progress -= threshold;
                if (level % 2 == 0) {
                    ++skillPoints;
                }
                if (level >= maxLevel) {
                    threshold = 0;
                } else {
                    threshold = getThreshold((byte) (level + 1));
                }
                if (level >= maxLevel) {
                    result = true;
                    break;
                }

                result = true;
            }

            // Stats are rebuilt with a full refill only when at least one level was gained, and
            // only then does the method return true.
            if (result) {
                applyRow(level);
                computeStats(true);
            }
        }

        return result;
    }

    /**
     * For an existing skill, the old one is unloaded and replaced by the combat tree entry at
     * [index][old level]. The first equip slot pointing at the old id is then redirected to the
     * new one. An empty slot gets the tree's first entry. A skill point is spent in both cases,
     * while an out-of-range index returns without spending one.
     */
    public final void upgradeSkill(int index) {
        CombatTree info = GameUtil2.getCombatTree(roleType);
        int level, id;

        if (index < 0 || index >= skills.length) {
            return;
        }

        if (skills[index] != null) {
            id = skills[index].skillId;// 替换数据，保存原有技能ID及等级
            level = skills[index].level;
            skills[index].unload();// 卸载原有技能
            skills[index] = GameUtil2.getSkill(info.skillIds[index][level]);
            // 原技能已装备时，改为引用新技能
            for (int i = 0; i < 4; ++i) {
                if (slots[i][0] == 3 && slots[i][1] == id) {
                    slots[i][1] = skills[index].skillId;
                    break;
                }
            }
        } else {
            skills[index] = GameUtil2.getSkill(info.skillIds[index][0]);
        }

        --skillPoints;
    }

    // 角色计算属性状态
    public final void computeStats(boolean refill) {
        int i, j, length, amount;
        int index4 = GameUtil2.indexOf(GameUtil2.heroStatSlots, (byte) 4); // 属性 4、6 的当前值不随重算恢复
        int index6 = GameUtil2.indexOf(GameUtil2.heroStatSlots, (byte) 6);
        int index10 = GameUtil2.indexOf(GameUtil2.heroStatSlots, (byte) 10); // 属性 10、11 上限为 100
        int index11 = GameUtil2.indexOf(GameUtil2.heroStatSlots, (byte) 11);

        // 重算属性
        for (i = 0; i < stats.length; ++i) {
            maxStats[i] = baseStats[i];

            // Every stat resets to its base value except kinds 4 and 6, whose current values carry
            // over and are settled at the end.
            if (i != index4 && i != index6) {
                stats[i] = baseStats[i];
            }
        }
        // 叠加装备属性
        for (i = 0, j = units.length, length = j; i < length; ++i) {
            if (units[i] != null && units[i].template != null && units[i].template.attributes != null) { // 装备设置有效的属性
                amount = units[i].template.attributes.length;

                for (j = 0; j < amount; ++j) {
                    if (j != index4 && j != index6) {
                        // 加装备属性值＋强化数值
                        maxStats[j] += units[i].template.attributes[j]
                                + units[i].stats[j];
                        stats[j] = maxStats[j];
                    } else {
                        // 只加到上限值，当前值在后面处理
                        maxStats[j] += units[i].template.attributes[j]
                                + units[i].stats[j];
                    }
                }
            }
        }
        // Capping sets both the maximum and the current value, so a maximum of 130 becomes 100
        // with the current value also 100.
        if (maxStats[index10] > 100) { // 最大100
            maxStats[index10] = 100;
            stats[index10] = 100;
        }

        if (maxStats[index11] > 100) { // 最大100
            maxStats[index11] = 100;
            stats[index11] = 100;
        }
        // Kinds 4 and 6 are adjusted only when both are present in heroStatSlots. With refill they
        // are filled to the new maximum. Otherwise they are only clamped down, so a current value
        // of 80 under a new maximum of 60 becomes 60.
        index4 = GameUtil2.indexOf(GameUtil2.heroStatSlots, (byte) 4);
        index6 = GameUtil2.indexOf(GameUtil2.heroStatSlots, (byte) 6);
        if (index4 >= 0 && index4 < GameUtil2.heroStatSlots.length && index6 >= 0
                && index6 < GameUtil2.heroStatSlots.length) {
            if (refill) {
                stats[index4] = maxStats[index4];
                stats[index6] = maxStats[index6];
            }

            if (stats[index4] > maxStats[index4]) {
                stats[index4] = maxStats[index4];
            }

            if (stats[index6] > maxStats[index6]) {
                stats[index6] = maxStats[index6];
            }
        }
    }

    // 释放资源
    public final void release() {
        // Clears effects, unloads skills and disposes equipment, setting those arrays to null.
        // Later level or stat calls on this object would meet null arrays.
        if (levelRanges != null) {
            levelRanges = null;
        }

        if (baseStats != null) {
            baseStats = null;
        }

        if (maxStats != null) {
            maxStats = null;
        }

        if (stats != null) {
            stats = null;
        }

        if (frameSets != null) {
            for (int i = 0, length = frameSets.length; i < length; ++i) {
                if (frameSets[i] != null) {
                    frameSets[i].clearEffect();
                    frameSets[i] = null;
                }
            }

            frameSets = null;
        }

        if (skills != null) {
            for (int i = 0, length = skills.length; i < length; ++i) {
                if (skills[i] != null) {
                    skills[i].unload();
                    skills[i] = null;
                }
            }

            skills = null;
        }

        if (units != null) {
            for (int i = 0, length = units.length; i < length; ++i) {
                if (units[i] != null) {
                    units[i].dispose();
                    units[i] = null;
                }
            }

            units = null;
        }
    }
}

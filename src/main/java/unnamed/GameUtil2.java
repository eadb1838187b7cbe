/*
 * Loads the game's fixed reference tables from bundled binary resources and hands out shared game
 * objects through caches keyed by the decimal string of an id. loadTables reads tips, refine
 * costs, twelve stat-slot rows and nine key rows, and loads the number and hit images. It then
 * builds the slot index arrays and key categories before reading the map, combat, equipment,
 * goods, skill, task and word indexes, raising the world screen's load progress after each stage.
 * Stat values are later read through readValues, whose order depends on those slot arrays, and
 * effect sprites are chosen through readEffects and findEffect. The get methods build an object on
 * first request and keep it in a cache, the remove methods free cached entries and drop them, and
 * resetAll clears game state for a new game.
 */
package unnamed;

import base.GameLoop;
import com.device.ui.lcd.Image;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.enhance.MIDPHelper;

/**
 * Static tables loaded by loadTables, plus caches keyed by the decimal string of an id.
 */
public final class GameUtil2 {
    /**
     * Indexes of used slots (level above zero) whose group is 0 or 1, in ascending slot order,
     * built by buildSlots(1); readValues mode 1 walks this order.
     */
    public static byte[] heroStatSlots;
    /**
     * Key codes of the key rows whose flag is positive, in file order, built by buildKeys.
     */
    public static byte[] slotCategories;
    /**
     * Zero-based index of the last help page, set by loadHelp.
     */
    public static int lastPage;
    public static int helpPage;
    /**
     * Indexes of every slot with a level above zero, built by buildSlots(0); this is the order
     * readValues uses for modes other than 1 and 2.
     */
    public static byte[] allStatSlots;
    /**
     * Indexes of used slots whose group is 0 or 2, built by buildSlots(2) and walked by readValues
     * mode 2.
     */
    public static byte[] enemyStatSlots;
    /**
     * Filled by loadTasks only when the task index holds a positive count; otherwise it keeps its
     * earlier value.
     */
    public static Task[] tasks;
    /**
     * This group of images is loaded from the /other/ resource folder by loadTables.
     */
    public static Image n1Image;
    public static Image n2Image;
    public static Image n3Image;
    public static Image n4Image;
    public static Image num1Image;
    public static Image num3Image;
    public static Image num2Image;
    public static Image missImage;
    public static Image critImage;
    /**
     * Help text already wrapped to the help window's item width, one display line per element.
     */
    public static String[] helpTexts;
    /**
     * Per-slot level from base.bin; a value above zero marks the slot as used in all three slot
     * arrays.
     */
    private static byte[] slotLevels;
    /**
     * Storage width code per slot: 0 reads a byte, 1 a short and 2 an int in readValues.
     */
    private static byte[] slotKinds;
    /**
     * Per-slot group: buildSlots puts group 0 in both the hero and enemy arrays, group 1 only in
     * the hero array and group 2 only in the enemy array.
     */
    private static byte[] slotGroups;
    /**
     * When above zero, readValues mode 1 reads nothing for the slot and leaves its destination
     * entry unchanged.
     */
    private static byte[] slotExtras;
    /**
     * One int per refine record in base.bin, kept in file order.
     */
    public static int[] refineCosts;
    /**
     * Key codes and their flags from base.bin, nine of each; only rows with a positive flag reach
     * slotCategories.
     */
    private static byte[] keyCodes;
    private static byte[] keyFlags;
    /**
     * The id arrays and name arrays that follow are parallel: index i of an id array pairs with
     * index i of the matching name array.
     */
    public static short[] equipIds;
    public static short[] goodsIds;
    private static short[] skillIds;
    private static String[] equipNames;
    public static String[] goodsNames;
    private static String[] skillNames;
    /**
     * Map entries read by loadMap; rank starts at 0 and is changed by setMapState and reset by
     * resetAll.
     */
    public static MapEntry[] mapCells;
    private static CombatTree[] combatTrees;
    public static String[] words;
    public static String[] tips;
    public static Image batterImage;
    public static Sprite confirmMark;
    public static Sprite[] hitSprites;
    public static int pageSize;

    public static int startMapId = 1;
    /**
     * Read when effects, skills and states are built, so flipping it affects only objects created
     * afterwards.
     */
    public static boolean battleMap = false;
    public static boolean wasBattleMap = false;
    /**
     * Images loaded by the index readers, keyed by the decimal string of the image id and loaded
     * at most once per id.
     */
    public static Hashtable equipImages = new Hashtable();
    public static Hashtable goodsImages = new Hashtable();
    public static Hashtable skillImages = new Hashtable();
    /**
     * Three save-slot entries; saveIndex writes ids, names and times, and readSaves rebuilds
     * indexDates from the times.
     */
    public static int[] indexIds = new int[3];
    public static String[] indexNames = new String[]{"", "", ""};
    public static long[] indexTimes = new long[3];
    public static String[] indexDates = new String[]{"", "", ""};


    /**
     * Caches keyed by the decimal string of an id, such as "225" for id 225; resetAll clears all
     * of them except tileCache.
     */
    public static Hashtable windowCache = new Hashtable();
    public static Hashtable spriteCache = new Hashtable();
    public static Hashtable enemyCache = new Hashtable();
    public static Hashtable skillCache = new Hashtable();
    public static Hashtable equipmentCache = new Hashtable();
    /**
     * EquipmentData entries found by linear search on uid in getUnit and removeUnit.
     */
    public static Vector activeUnits = new Vector();
    public static Hashtable itemCache = new Hashtable();
    public static Hashtable stateCache = new Hashtable();
    public static Hashtable headCache = new Hashtable();
    private static Hashtable tileCache = new Hashtable();
    public static Vector defeatedBossIds = new Vector();
    public static Vector removedNpcKeys = new Vector();


    /**
     * Linear scan returning the position of the first matching byte, or -1 when none matches; for
     * {4, 7, 7} and 7 the result is 1.
     */
    public static final int indexOf(byte[] body, byte b) {
        int size = body.length;

        for(int i = 0; i < size; ++i) {
            if (body[i] == b) {
                return i;
            }
        }

        return -1;
    }

    /**
     * The key is the id in decimal, so sprite 225 is stored under "225" and every caller asking
     * for that id gets the same Sprite.
     */
    public static final Sprite getSprite(short spriteId, boolean addRef) {
        Sprite sprite = null;
        String key = (new StringBuffer()).append(spriteId).toString();
        if (spriteCache.containsKey(key)) {
            sprite = (Sprite)spriteCache.get(key);
            // addRef only raises refCount on a cache hit. A new Sprite is stored as the constructor
            // leaves it.
            if (addRef) {
                ++sprite.refCount;
                spriteCache.put(key, sprite);
            }
        } else {
            sprite = new Sprite(spriteId);
            spriteCache.put(key, sprite);
        }

        return sprite;
    }

    /**
     * When force is set or no overlay is given, findEffect picks a replacement; if it finds none,
     * the passed overlay is kept. The chosen sprite is then advanced with the flags that
     * findEffect left on it. A null or empty frames array returns the overlay untouched and
     * unadvanced, and the result may be null.
     */
    public static final Sprite applyEffect(FrameSpec[] frames, Sprite overlay, int loopCount, boolean force, int type, int tier) {
        if (frames != null && frames.length > 0) {
            FrameSpec fi = null;
            if (force || overlay == null) {
                fi = findEffect(frames, (byte)type, (byte)tier);
                if (fi != null) {
                    overlay = fi.effect;
                }
            }

            if (overlay != null) {
                // 99 jumps to the last frame
                if (loopCount == 99) {
                    overlay.setLastFrame();
                } else {
                    overlay.tick(loopCount, overlay.flags);
                }
            }
        }

        return overlay;
    }

    /**
     * Returns the first entry in array order whose kind matches and whose tier matches, with tier
     * -1 accepting any tier. Null entries, which readEffects leaves for filtered records, are
     * skipped. The found sprite's flags are set to -1 before return; a null array or no match
     * gives null.
     */
    private static final FrameSpec takeEffect(FrameSpec[] fes, byte type, byte tier) {
        FrameSpec fi = null;
        if (fes != null) {
            int size = fes.length;

            for(int i = 0; i < size; ++i) {
                if (tier == -1) {
                    if (fes[i] != null && fes[i].kind == type) {
                        fi = fes[i];
                        fi.effect.flags = -1;
                        return fi;
                    }
                } else if (fes[i] != null && fes[i].kind == type && fes[i].tier == tier) {
                    fi = fes[i];
                    fi.effect.flags = -1;
                    return fi;
                }
            }
        }

        return fi;
    }

    /**
     * Must run before the getters and readValues, since they rely on the tables it fills. base.bin
     * has to be read before buildSlots and buildKeys, which use the slot and key rows it stores.
     * An IOException in one resource is printed and loading moves on, but a failure inside
     * base.bin also skips the images that follow in the same block. When every read succeeds,
     * loadProgress rises 16 times.
     */
    public static final void loadTables() {
        DataInputStream in = null;
        InputStream source = MIDPHelper.getResourceAsStream("/hs.bin");

        try {
            in = new DataInputStream(source);
            // The tip count is a signed byte, so the file can declare at most 127 tips.
            byte n = in.readByte();
            tips = new String[n];

            for(int i = 0; i < n; ++i) {
                tips[i] = GameUtil.readUtf8(in);
            }

            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        source = MIDPHelper.getResourceAsStream("/base.bin");

        try {
            in = new DataInputStream(source);
            byte n = in.readByte();
            refineCosts = new int[n];
            short i;

            // Each refine record is a byte and a string, which are read and discarded, followed by
            // the int that is kept.
            for(i = 0; i < n; ++i) {
                in.readByte();
                GameUtil.readUtf8(in);
                refineCosts[i] = in.readInt();
            }

            GameLoop.worldScreen.loadProgress++;
            // There are exactly twelve slot rows, each laid out as level, an unused string, an
            // unused byte, kind, group and extra.
            slotLevels = new byte[12];
            slotKinds = new byte[12];
            slotGroups = new byte[12];
            slotExtras = new byte[12];

            for(i = 0; i < 12; ++i) {
                slotLevels[i] = in.readByte();
                GameUtil.readUtf8(in);
                in.readByte();
                slotKinds[i] = in.readByte();
                slotGroups[i] = in.readByte();
                slotExtras[i] = in.readByte();
            }

            GameLoop.worldScreen.loadProgress++;
            // There are exactly nine key rows, each a code byte followed by a flag byte.
            keyCodes = new byte[9];
            keyFlags = new byte[9];

            for(i = 0; i < 9; ++i) {
                keyCodes[i] = in.readByte();
                keyFlags[i] = in.readByte();
            }

            in.close();
            GameLoop.worldScreen.loadProgress++;
            n1Image = GameUtil.loadImage("/other/n1");
            n2Image = GameUtil.loadImage("/other/n2");
            n3Image = GameUtil.loadImage("/other/n3");
            n4Image = GameUtil.loadImage("/other/n4");
            num1Image = GameUtil.loadImage("/other/num1");
            num3Image = GameUtil.loadImage("/other/num3");
            num2Image = GameUtil.loadImage("/other/num2");
            GameLoop.worldScreen.loadProgress++;
            missImage = GameUtil.loadImage("/other/miss");
            critImage = GameUtil.loadImage("/other/crit");
            batterImage = GameUtil.loadImage("/other/batter");
            // The cache-hit path of getSprite raises refCount, so this reference counts as held.
            confirmMark = getSprite((short)225, true);
            GameLoop.worldScreen.loadProgress++;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The three slot arrays are built here, after base.bin has filled slotLevels and
        // slotGroups.
        buildSlots(0);
        GameLoop.worldScreen.loadProgress++;
        buildSlots(1);
        GameLoop.worldScreen.loadProgress++;
        buildSlots(2);
        GameLoop.worldScreen.loadProgress++;
        loadMap();
        GameLoop.worldScreen.loadProgress++;
        buildKeys();
        GameLoop.worldScreen.loadProgress++;
        loadCombat();
        GameLoop.worldScreen.loadProgress++;
        loadEquips();
        GameLoop.worldScreen.loadProgress++;
        loadGoods();
        GameLoop.worldScreen.loadProgress++;
        loadSkills();
        GameLoop.worldScreen.loadProgress++;
        loadTasks();
        GameLoop.worldScreen.loadProgress++;
        loadWords();
        GameLoop.worldScreen.loadProgress++;
    }

    /**
     * When the view is already cached, getWindow also calls layout on it before the flag is set;
     * the put stores the same object under the same key again.
     */
    public static final void setWindowHidden(int windowId, boolean hidden) {
        String key = (new StringBuffer()).append(windowId).toString();
        // getWindow creates and caches the view if it is absent, so setting the flag can add a cache
        // entry.
        MenuView window = getWindow(windowId);
        if (window != null) {
            window.hidden = hidden;
            windowCache.put(key, window);
        }

    }

    /**
     * Fills dest[0..count-1] from the stream, one value per slot in the order of the chosen slot
     * array, so count must not exceed that array's length. Skipped slots consume no bytes. A slot
     * kind outside 0 to 2 stores -1 without reading. Any exception, including running past the
     * slot array or reaching end of stream, is printed and stops the loop, leaving the later
     * entries as they were.
     */
    public static final void readValues(DataInputStream in, int[] dest, int count, int mode) {
        // mode 1 walks heroStatSlots, mode 2 walks enemyStatSlots, and any other mode walks allStatSlots.
        // buildSlots must have run first.
        for(int i = 0; i < count; ++i) {
            try {
                byte slot;
                switch (mode) {
                    case 1:
                        slot = heroStatSlots[i];
                        break;
                    case 2:
                        slot = enemyStatSlots[i];
                        break;
                    default:
                        slot = allStatSlots[i];
                }

                // the slot kind selects the stored width: byte, short or int
                byte type = slotKinds[slot];
                // Example: in mode 1, a slot with extra 2 and kind 1 reads none of its two bytes,
                // and dest[i] keeps its earlier value.
                boolean skip = mode == 1 && slotExtras[slot] > 0;
                if (!skip) {
                    switch (type) {
                        case 0:
                            dest[i] = in.readByte();
                            break;
                        case 1:
                            dest[i] = in.readShort();
                            break;
                        case 2:
                            dest[i] = in.readInt();
                            break;
                        default:
                            dest[i] = -1;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Sets the rank of the first map entry with this id; an unknown id changes nothing.
     */
    public static final void setMapState(short mapId, byte state) {
        int size = mapCells.length;

        for(int i = 0; i < size; ++i) {
            if (mapCells[i].id == mapId) {
                mapCells[i].rank = state;
                return;
            }
        }

    }

    /**
     * Each record is five bytes: a short sprite id, then type, tier and flag bytes. All five are
     * read even for a dropped record, so the stream stays aligned. With filtering on, a battle map
     * drops records flagged 0 and any other map drops records flagged 1. Dropped records leave
     * null slots, so the array length always equals the count byte.
     */
    public static final FrameSpec[] readEffects(DataInputStream in, int offset, boolean filterByMode) throws IOException {
        byte count = in.readByte();
        FrameSpec[] effects = new FrameSpec[count];

        for(int i = 0; i < count; ++i) {
            // when filtering, entries whose flag matches the opposite mode are left empty
            byte skippedFlag = (byte)(battleMap ? 0 : 1);
            short effectId = in.readShort();
            byte type = in.readByte();
            byte tier = in.readByte();
            byte flag = in.readByte();
            if (filterByMode) {
                if (flag == skippedFlag) {
                    effects[i] = null;
                } else {
                    effects[i] = new FrameSpec();
                    // Each kept entry goes through getSprite with true, so a cached sprite gets its
                    // refCount raised once per entry.
                    effects[i].effect = getSprite(effectId, true);
                    effects[i].kind = type;
                    effects[i].tier = tier;
                    // mirrored and timeOffset are written onto the sprite that getSprite returns, so
                    // entries that share an effectId share these values and the last read wins.
                    effects[i].effect.mirrored = battleMap;
                    effects[i].effect.timeOffset = offset;
                }
            } else {
                effects[i] = new FrameSpec();
                effects[i].effect = getSprite(effectId, true);
                effects[i].kind = type;
                effects[i].tier = tier;
                effects[i].effect.mirrored = battleMap;
                effects[i].effect.timeOffset = offset;
            }
        }

        return effects;
    }

    /**
     * Same as readEffects with a time offset of 0.
     */
    public static final FrameSpec[] readEffectsDefault(DataInputStream in, boolean filterByMode) throws IOException {
        return readEffects(in, 0, filterByMode);
    }

    /**
     * A view fetched from the cache is laid out again on every call; a newly built view is cached
     * without that call.
     */
    public static final MenuView getWindow(int id) {
        String key = (new StringBuffer()).append(id).toString();
        MenuView p = null;
        if (windowCache.containsKey(key)) {
            p = (MenuView)windowCache.get(key);
            p.layout();
        } else {
            p = new MenuView(id);
            windowCache.put(key, p);
        }

        return p;
    }

    /**
     * Heads are shared per id with no reference count; removeHead frees them.
     */
    public static final Head getHead(int id) {
        String key = (new StringBuffer()).append(id).toString();
        Head layer = null;
        if (headCache.containsKey(key)) {
            layer = (Head)headCache.get(key);
        } else {
            layer = new Head((short)id);
            headCache.put(key, layer);
        }

        return layer;
    }

    /**
     * The flag only reaches the constructor; on a cache hit the existing equipment comes back
     * whatever the flag is.
     */
    public static final Equipment getEquipment(short spriteId, boolean flag) {
        String key = (new StringBuffer()).append(spriteId).toString();
        Equipment sprite = null;
        if (equipmentCache.containsKey(key)) {
            sprite = (Equipment)equipmentCache.get(key);
        } else {
            sprite = new Equipment(spriteId, flag);
            equipmentCache.put(key, sprite);
        }

        return sprite;
    }

    /**
     * Tries an exact tier match first. Failing that, tier 0 retries with tier 3 and tier 1 with
     * tier 2, marking a hit's flags -1. Tier 2 and tier 3 swap with each other and mark a hit's
     * flags 0. Any other tier retries with -1, which takes the first entry of that type. For
     * example, asking for tier 2 when only tier 3 exists returns the tier 3 entry with flags 0.
     */
    public static final FrameSpec findEffect(FrameSpec[] frames, byte type, byte tier) {
        int fallback = 0;
        byte altTier = -1;
        FrameSpec fi = takeEffect(frames, type, tier);
        if (fi == null) {
            // no exact match: retry with the paired tier
            switch (tier) {
                case 0:
                    fallback = -1;
                    altTier = 3;
                    break;
                case 1:
                    fallback = -1;
                    altTier = 2;
                    break;
                case 2:
                    altTier = 3;
                    break;
                case 3:
                    altTier = 2;
                    break;
                default:
                    fallback = -1;
            }

            fi = takeEffect(frames, type, altTier);
            if (fi != null) {
                fi.effect.flags = fallback;
            }
        }

        return fi;
    }

    /**
     * Any exception is printed and swallowed, so a short or damaged record can leave the first
     * slots updated and the rest unchanged. Ids are stored as shorts and sign-extended into
     * indexIds.
     */
    public static void readSaves() {
        try {
            if (GameUtil.containsName("index")) {
                byte[] bs = GameUtil.readRecordBytes("index", 1);
                if (bs != null) {
                    ByteArrayInputStream b_in = new ByteArrayInputStream(bs);
                    DataInputStream d_in = new DataInputStream(b_in);

                    // The record holds exactly three fixed entries, each a short id, a UTF name
                    // and a long. indexDates is not stored and is rebuilt here from the long. If
                    // the record is absent, the defaults stay.
                    for(int i = 0; i < 3; ++i) {
                        indexIds[i] = d_in.readShort();
                        indexNames[i] = d_in.readUTF();
                        indexTimes[i] = d_in.readLong();
                        indexDates[i] = GameUtil.formatDate(indexTimes[i]);
                    }

                    d_in.close();
                    b_in.close();
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Releases the cached equipment before dropping it; an id that is not cached does nothing.
     */
    public static final void removeEquipment(int id) {
        String key = (new StringBuffer()).append(id).toString();
        if (equipmentCache.containsKey(key)) {
            Equipment sprite = (Equipment)equipmentCache.get(key);
            sprite.release();
            equipmentCache.remove(key);
        }

    }

    /**
     * As in getSprite, the flag raises refCount only when the enemy is already cached, and a new
     * entry keeps the count its constructor set.
     */
    public static final EnemyData getEnemy(short goodsId, boolean flag) {
        String key = (new StringBuffer()).append(goodsId).toString();
        EnemyData goods = null;
        if (enemyCache.containsKey(key)) {
            goods = (EnemyData)enemyCache.get(key);
            if (flag) {
                ++goods.refCount;
                enemyCache.put(key, goods);
            }
        } else {
            goods = new EnemyData(goodsId);
            enemyCache.put(key, goods);
        }

        return goods;
    }

    /**
     * indexIds are ints but are written as shorts, so only their low 16 bits survive a save and
     * reload.
     */
    public static void saveIndex() {
        try {
            ByteArrayOutputStream b_out = new ByteArrayOutputStream();
            DataOutputStream d_out = new DataOutputStream(b_out);

            for(int i = 0; i < 3; ++i) {
                d_out.writeShort(indexIds[i]);
                d_out.writeUTF(indexNames[i]);
                d_out.writeLong(indexTimes[i]);
            }

            // The layout must match readSaves field for field, under the same record name and id.
            GameUtil.writeRecord(b_out.toByteArray(), "index", 1);
            d_out.close();
            b_out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Linear search of the parallel equipment arrays; returns the name at the first matching id,
     * or null when none matches.
     */
    public static final String getEquipName(short id) {
        for(int i = 0; i < equipIds.length; ++i) {
            if (equipIds[i] == id) {
                return equipNames[i];
            }
        }

        return null;
    }

    /**
     * Needs GameLoop.helpWindow and GameConfig's font set up before it runs, since both the wrap
     * width and the page size come from them. It also resets the reader to the first page.
     */
    public static void loadHelp() {
        InputStream source = MIDPHelper.getResourceAsStream("/help.bin");
        DataInputStream in = new DataInputStream(source);

        try {
            helpTexts = GameUtil.wrapText(GameConfig.font, in.readUTF(), GameLoop.helpWindow.findItemWidth(46));
            in.close();
            pageSize = GameLoop.helpWindow.getItemHeight() / GameConfig.fontHeight;
            // Pages are counted from zero: 25 lines at 6 per page gives 25 % 6 = 1, so lastPage =
            // 25 / 6 = 4, while 24 lines gives 24 / 6 - 1 = 3.
            lastPage = helpTexts.length % pageSize == 0 ? helpTexts.length / pageSize - 1 : helpTexts.length / pageSize;
            helpPage = 0;
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Unloads the skill before dropping it from the cache; an id that is not cached does nothing.
     */
    public static final void removeSkill(int id) {
        String key = (new StringBuffer()).append(id).toString();
        Skill skill = null;
        if (skillCache.containsKey(key)) {
            skill = (Skill)skillCache.get(key);
        }

        if (skill != null) {
            skill.unload();
            skillCache.remove(key);
        }

    }

    /**
     * Returns the goods name at the first matching id, or null when none matches; loadGoods must
     * have run.
     */
    public static final String getGoodsName(short goodsId) {
        for(int i = 0; i < goodsIds.length; ++i) {
            if (goodsIds[i] == goodsId) {
                return goodsNames[i];
            }
        }

        return null;
    }

    /**
     * Requires loadTables to have run, since mapCells and tasks must be set. Caches are cleared
     * without calling release, unload or dispose on their entries. Image tables and tileCache are
     * kept.
     */
    public static final void resetAll() {
        int size = mapCells.length;

        int i;
        for(i = 0; i < size; ++i) {
            mapCells[i].rank = 0;
        }

        size = tasks.length;

        for(i = 0; i < size; ++i) {
            if (tasks[i] != null) {
                // Null entries are skipped here, but every element that loadTasks builds is
                // non-null.
                tasks[i].state = 0;
            }
        }

        spriteCache.clear();
        windowCache.clear();
        enemyCache.clear();
        skillCache.clear();
        equipmentCache.clear();
        itemCache.clear();
        stateCache.clear();
        headCache.clear();
        activeUnits.removeAllElements();
        defeatedBossIds.removeAllElements();
        removedNpcKeys.removeAllElements();
    }

    /**
     * Returns the skill name at the first matching id, or null; loadSkills must have run.
     */
    public static final String getSkillName(short skillId) {
        for(int i = 0; i < skillIds.length; ++i) {
            if (skillIds[i] == skillId) {
                return skillNames[i];
            }
        }

        return null;
    }

    /**
     * The word count is a signed byte, so at most 127 words are read; a failed read keeps the
     * words read so far.
     */
    private static final void loadWords() {
        DataInputStream in = new DataInputStream(MIDPHelper.getResourceAsStream("/word.bin"));

        try {
            byte count = in.readByte();
            words = new String[count];

            for(int i = 0; i < count; ++i) {
                words[i] = GameUtil.readUtf8(in);
            }

            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the first task with this id, or null; tasks must already be loaded.
     */
    public static final Task getTask(short taskId) {
        for(int i = 0; i < tasks.length; ++i) {
            if (tasks[i].taskId == taskId) {
                return tasks[i];
            }
        }

        return null;
    }

    /**
     * Each record is a short id, a string name and a short image id. A negative image id means no
     * image. An image shared by several goods is loaded only once, so goods 5 and 9 that both name
     * image 12 load "/goods/12" a single time.
     */
    private static final void loadGoods() {
        StringBuffer path = new StringBuffer();
        path.append("/goods/");
        path.append("index.bin");
        DataInputStream in = new DataInputStream(MIDPHelper.getResourceAsStream(path.toString()));

        try {
            short count = in.readShort();
            goodsIds = new short[count];
            goodsNames = new String[count];
            StringBuffer imagePath = new StringBuffer();

            for(int i = 0; i < count; ++i) {
                goodsIds[i] = in.readShort();
                goodsNames[i] = GameUtil.readUtf8(in);
                short imageId = in.readShort();
                if (imageId >= 0 && !goodsImages.containsKey((new StringBuffer()).append(imageId).toString())) {
                    imagePath.append("/goods/");
                    imagePath.append(imageId);
                    goodsImages.put((new StringBuffer()).append(imageId).toString(), GameUtil.loadPngImage(imagePath.toString(), false));
                    // The path buffer is cleared after each image so it can be reused for the next
                    // record.
                    imagePath.delete(0, imagePath.length());
                }
            }

            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Releases the cached item before dropping it; an id that is not cached does nothing.
     */
    public static final void removeItem(int id) {
        String key = (new StringBuffer()).append(id).toString();
        Item i = null;
        if (itemCache.containsKey(key)) {
            i = (Item)itemCache.get(key);
        }

        if (i != null) {
            i.release();
            itemCache.remove(key);
        }

    }

    public static final Skill getSkill(short skillId) {
        String key = (new StringBuffer()).append(skillId).toString();
        Skill skill = null;
        if (skillCache.containsKey(key)) {
            skill = (Skill)skillCache.get(key);
        } else {
            // battleMap is read only when the skill is built. A cached skill keeps the mode it was
            // made with until the cache is cleared.
            skill = new Skill(skillId, battleMap);
            skillCache.put(key, skill);
        }

        return skill;
    }

    /**
     * Same record layout and image rules as loadGoods, with paths under /skill/.
     */
    private static final void loadSkills() {
        StringBuffer path = new StringBuffer();
        path.append("/skill/");
        path.append("index.bin");
        DataInputStream in = new DataInputStream(MIDPHelper.getResourceAsStream(path.toString()));

        try {
            short count = in.readShort();
            skillIds = new short[count];
            skillNames = new String[count];
            StringBuffer imagePath = new StringBuffer();

            for(int i = 0; i < count; ++i) {
                skillIds[i] = in.readShort();
                skillNames[i] = GameUtil.readUtf8(in);
                short imageId = in.readShort();
                if (imageId >= 0 && !skillImages.containsKey((new StringBuffer()).append(imageId).toString())) {
                    imagePath.append("/skill/");
                    imagePath.append(imageId);
                    skillImages.put((new StringBuffer()).append(imageId).toString(), GameUtil.loadPngImage(imagePath.toString(), false));
                    imagePath.delete(0, imagePath.length());
                }
            }

            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public static final State getState(short monsterId) {
        String key = (new StringBuffer()).append(monsterId).toString();
        State monster = null;
        if (stateCache.containsKey(key)) {
            monster = (State)stateCache.get(key);
        } else {
            // As with skills, a cached monster keeps the battleMap value it was built with.
            monster = new State(monsterId, battleMap);
            stateCache.put(key, monster);
        }

        return monster;
    }

    /**
     * Each record is a short id and a name; the state of each new Task is left as its constructor
     * sets it.
     */
    private static final void loadTasks() {
        StringBuffer path = new StringBuffer();
        path.append("/task/");
        path.append("index.bin");
        DataInputStream in = new DataInputStream(MIDPHelper.getResourceAsStream(path.toString()));

        try {
            short count = in.readShort();
            if (count > 0) {
                tasks = new Task[count];

                for(int i = 0; i < count; ++i) {
                    tasks[i] = new Task();
                    tasks[i].taskId = in.readShort();
                    tasks[i].name = GameUtil.readUtf8(in);
                }
            }

            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the first combat tree of this kind, or null; loadCombat must have run.
     */
    public static final CombatTree getCombatTree(byte kind) {
        int size = combatTrees.length;

        for(int i = 0; i < size; ++i) {
            if (combatTrees[i].kind == kind) {
                return combatTrees[i];
            }
        }

        return null;
    }

    /**
     * The argument is compared with each unit's uid, and the first match wins; returns null when
     * none matches.
     */
    public static final EquipmentData getUnit(short slot) {
        EquipmentData q = null;
        int size = activeUnits.size();

        for(int i = 0; i < size; ++i) {
            q = (EquipmentData)activeUnits.elementAt(i);
            if (q.uid == slot) {
                return q;
            }
        }

        return null;
    }

    /**
     * Counts tasks whose state equals the argument; resetAll sets every state back to 0.
     */
    public static final int countTasks(byte state) {
        int counter = 0;

        for(int i = 0; i < tasks.length; ++i) {
            if (tasks[i].state == state) {
                ++counter;
            }
        }

        return counter;
    }

    /**
     * Removes only the first unit with this uid and disposes it. The method returns right away, so
     * the index shift caused by the removal has no effect on the loop.
     */
    public static final void removeUnit(short id) {
        int size = activeUnits.size();

        for(int i = 0; i < size; ++i) {
            EquipmentData q = (EquipmentData)activeUnits.elementAt(i);
            if (q.uid == id) {
                activeUnits.removeElementAt(i);
                q.dispose();
                return;
            }
        }

    }

    /**
     * Items are shared per id with no reference count; removeItem frees them.
     */
    public static final Item getItem(short id) {
        String key = (new StringBuffer()).append(id).toString();
        Item item = null;
        if (itemCache.containsKey(key)) {
            item = (Item)itemCache.get(key);
        } else {
            item = new Item(id);
            itemCache.put(key, item);
        }

        return item;
    }

    /**
     * Callers get the result of copy() on the cached tile rather than the cached object itself.
     * tileCache is kept by resetAll.
     */
    public static final UiElement getTile(short id) {
        String key = (new StringBuffer()).append(id).toString();
        UiElement tile = null;
        if (tileCache.containsKey(key)) {
            tile = (UiElement)tileCache.get(key);
        } else {
            tile = new UiElement(id);
            tileCache.put(key, tile);
        }

        return tile != null ? tile.copy() : tile;
    }

    /**
     * Releases the cached view before dropping it; an id that is not cached does nothing.
     */
    public static final void removeWindow(int id) {
        String key = (new StringBuffer()).append(id).toString();
        MenuView p = null;
        if (windowCache.containsKey(key)) {
            p = (MenuView)windowCache.get(key);
        }

        if (p != null) {
            p.release();
            windowCache.remove(key);
        }

    }

    /**
     * Id 0 empties the whole head cache without calling release on any entry; any other id
     * releases and drops only that entry.
     */
    public static final void removeHead(int id) {
        if (id == 0) {
            headCache.clear();
        } else {
            String key = (new StringBuffer()).append(id).toString();
            Head layer = null;
            if (headCache.containsKey(key)) {
                layer = (Head)headCache.get(key);
            }

            if (layer != null) {
                layer.release();
                headCache.remove(key);
            }
        }

    }

    // mode 0 collects every used slot, modes 1 and 2 the slots of group 1 or 2 plus the shared group 0
    private static final void buildSlots(int mode) {
        int count = 0;

        byte slot;
        for(slot = 0; slot < 12; ++slot) {
            if (mode == 0) {
                if (slotLevels[slot] <= 0) {
                    continue;
                }
            } else if (mode == 1) {
                if (slotLevels[slot] > 0 && (slotGroups[slot] == 0 || slotGroups[slot] == 1)) {
                    ++count;
                    // The byte cast keeps the counter in byte range; with twelve slots the count
                    // reaches at most 12.
                    count = (byte)count;
                }
                continue;
            } else if (slotLevels[slot] <= 0 || slotGroups[slot] != 0 && slotGroups[slot] != 2) {
                continue;
            }

            ++count;
            count = (byte)count;
        }

        byte index;
        if (mode == 0) {
            allStatSlots = new byte[count];
            index = 0;

            for(slot = 0; slot < 12; ++slot) {
                if (slotLevels[slot] > 0) {
                    allStatSlots[index] = slot;
                    ++index;
                }
            }

            return;
        }

        if (mode == 1) {
            heroStatSlots = new byte[count];
            index = 0;

            for(slot = 0; slot < 12; ++slot) {
                if (slotLevels[slot] > 0 && (slotGroups[slot] == 0 || slotGroups[slot] == 1)) {
                    heroStatSlots[index] = slot;
                    ++index;
                }
            }
        } else {
            enemyStatSlots = new byte[count];
            index = 0;

            for(slot = 0; slot < 12; ++slot) {
                if (slotLevels[slot] > 0 && (slotGroups[slot] == 0 || slotGroups[slot] == 2)) {
                    enemyStatSlots[index] = slot;
                    ++index;
                }
            }
        }

    }

    /**
     * Counts the rows with a positive flag, then fills the array from the last row backwards while
     * counting down, so the codes keep their file order. With flags 1, 0, 1 and the rest 0, the
     * result holds the codes of rows 0 and 2 in that order.
     */
    private static final void buildKeys() {
        byte counter = 0;
        byte i;
        for(i = 0; i < 9; ++i) {
            if (keyFlags[i] > 0) {
                ++counter;
            }
        }

        slotCategories = new byte[counter];

        for(i = 8; i >= 0; --i) {
            if (keyFlags[i] > 0) {
                --counter;
                slotCategories[counter] = keyCodes[i];
            }
        }

    }

    /**
     * Each record is a short id, a string name and a kind byte; every rank starts at 0.
     */
    private static final void loadMap() {
        StringBuffer path = new StringBuffer();
        path.append("/map/");
        path.append("index.bin");
        DataInputStream in = new DataInputStream(MIDPHelper.getResourceAsStream(path.toString()));

        try {
            short count = in.readShort();
            mapCells = new MapEntry[count];

            for(int i = 0; i < count; ++i) {
                mapCells[i] = new MapEntry();
                mapCells[i].id = in.readShort();
                mapCells[i].name = GameUtil.readUtf8(in);
                mapCells[i].kind = in.readByte();
                mapCells[i].rank = 0;
            }

            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same record layout and image rules as loadGoods, with paths under /equip/.
     */
    private static final void loadEquips() {
        StringBuffer path = new StringBuffer();
        path.append("/equip/");
        path.append("index.bin");
        DataInputStream in = new DataInputStream(MIDPHelper.getResourceAsStream(path.toString()));

        try {
            short count = in.readShort();
            equipIds = new short[count];
            equipNames = new String[count];
            StringBuffer imagePath = new StringBuffer();

            for(int i = 0; i < count; ++i) {
                equipIds[i] = in.readShort();
                equipNames[i] = GameUtil.readUtf8(in);
                short imageId = in.readShort();
                if (imageId >= 0 && !equipImages.containsKey((new StringBuffer()).append(imageId).toString())) {
                    imagePath.append("/equip/");
                    imagePath.append(imageId);
                    equipImages.put((new StringBuffer()).append(imageId).toString(), GameUtil.loadPngImage(imagePath.toString(), false));
                    imagePath.delete(0, imagePath.length());
                }
            }

            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Each tree record is a kind byte, an unused name string, a short count of equipment ids
     * followed by the ids, and then a byte count of row and skill id pairs.
     */
    private static final void loadCombat() {
        DataInputStream in = new DataInputStream(MIDPHelper.getResourceAsStream("/ce.bin"));

        try {
            byte count = in.readByte();
            combatTrees = new CombatTree[count];

            for(int i = 0; i < count; ++i) {
                combatTrees[i] = new CombatTree();
                combatTrees[i].kind = in.readByte();
                GameUtil.readUtf8(in);
                short valueCount = in.readShort();
                combatTrees[i].equipIds = new short[valueCount];

                for(short valueIndex = 0; valueIndex < valueCount; ++valueIndex) {
                    combatTrees[i].equipIds[valueIndex] = in.readShort();
                }

                byte pairCount = in.readByte();
                // The skill grid is always 8 rows by 5 columns. Cells that no pair writes stay 0.
                combatTrees[i].skillIds = new short[8][5];

                // each entry names its 1-based row before the value
                for(int pairIndex = 0; pairIndex < pairCount; ++pairIndex) {
                    int row = in.readByte();
                    // The column comes from the pair's position modulo 5 and the row from the
                    // stored 1-based value, so row bytes must be 1 to 8. For example, pair 6 with
                    // row 2 lands in skillIds[1][1]. A later pair that lands on the same cell
                    // overwrites an earlier one.
                    combatTrees[i].skillIds[row - 1][pairIndex % 5] = in.readShort();
                }
            }

            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}

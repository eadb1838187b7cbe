import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.imageio.ImageIO;

/**
 * Writes the game data the code reads through MIDPHelper.getResourceAsStream(path) into src/main/resources,
 * each file in its plainest working form. Run from the project root: java tools/MakeData.java
 * All numbers are big-endian (DataInputStream). Texts and art are plain placeholders; texts are
 * in the game's language, and the words on images are drawn in a CJK font (cjkFont).
 */
public class MakeData {
    static final String ROOT = "src/main/resources";

    static ByteArrayOutputStream bytes;
    static DataOutputStream out;
    /** The element count that page() wrote, -1 outside a page, and the elements written since. */
    static int pageCount = -1;
    static int pageElements;

    // ---- binary helpers ----

    static void begin() {
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
    }

    static void end(String path) throws IOException {
        out.flush();
        if (pageCount >= 0 && pageCount != pageElements) {
            throw new IllegalStateException(path + ": count " + pageCount + ", elements " + pageElements);
        }
        pageCount = -1;
        File f = new File(ROOT + path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes.toByteArray());
    }

    static void b(int v) throws IOException { out.writeByte(v); }
    static void s(int v) throws IOException { out.writeShort(v); }
    static void i(int v) throws IOException { out.writeInt(v); }

    /** GameUtil.readUtf8: s16 byte count, then UTF-8 bytes. */
    static void utf8(String text) throws IOException {
        byte[] raw = text.getBytes(StandardCharsets.UTF_8);
        s(raw.length);
        out.write(raw);
    }

    /** GameUtil2.readEffects: s8 count, count x {s16 sprite; s8 kind; s8 tier; s8 flag (2 = always)}. */
    static void effects(int... spriteKindTier) throws IOException {
        b(spriteKindTier.length / 3);
        for (int k = 0; k < spriteKindTier.length; k += 3) {
            s(spriteKindTier[k]);
            b(spriteKindTier[k + 1]);
            b(spriteKindTier[k + 2]);
            b(2);
        }
    }

    /** Sprite(short) + Keyframe.readParts: one frame showing one sheet cut; box 0 only if boxW > 0. */
    static void act(int id, int sheet, int offX, int offY, int boxW, int boxH) throws IOException {
        begin();
        s(0);
        b(1);                         // frame count
        s(100);                       // duration ms
        b(1);                         // part: u8 sheet; s8 tag; s16 offX; s16 offY; s8 transform
        b(sheet); b(0); s(offX); s(offY); b(0);
        if (boxW > 0) {               // box: s8 id; s16 x; s16 y; u8 w; u8 h
            b(1);
            b(0); s(offX); s(offY); b(boxW); b(boxH);
        } else {
            b(0);
        }
        end("/ani/" + id + ".act");
    }

    /** AnimSprite.loadFrames: /ani/<sheet>.bin (one cut, tag 0) plus the image /ani/<sheet>. */
    static void sheet(int id, BufferedImage img) throws IOException {
        begin();
        s(0);
        b(1);
        b(0); s(0); s(0); b(img.getWidth()); b(img.getHeight());
        end("/ani/" + id + ".bin");
        png("/ani/" + id, img);
    }

    /** MenuView(int): s16 x, y, w, h; u8 count; elements written by rect/dyn. */
    static void page(int x, int y, int w, int h, int count) throws IOException {
        begin();
        s(x); s(y); s(w); s(h); b(count);
        pageCount = count;
        pageElements = 0;
    }

    /** Element type 0: filled rectangle in colour. */
    static void rect(int x, int y, int w, int h, int color) throws IOException {
        s(x); s(y); s(w); s(h); b(0); b(0); i(color);
        pageElements++;
    }

    /** Element type 2: UiElement of this kind (/ui/<kind>.mp), layer = index passed to paint. */
    static void dyn(int x, int y, int w, int h, int kind, int layer) throws IOException {
        s(x); s(y); s(w); s(h); b(2); b(0); i(kind); i(layer);
        pageElements++;
    }

    /** UiElement(int): /ui/<kind>.mp = s8 count, count x {utf8 key; s8 type 2; s32 value}. */
    static void mp(int kind, String[] keys, int... values) throws IOException {
        begin();
        b(values.length);
        for (int k = 0; k < values.length; k++) {
            utf8(keys[k]);
            b(2);
            i(values[k]);
        }
        end("/ui/" + kind + ".mp");
    }

    /** The smallest format-0 MIDI: one track, one short note. */
    static void midi(String path) throws IOException {
        begin();
        out.writeBytes("MThd"); i(6); s(0); s(1); s(96);
        out.writeBytes("MTrk"); i(12);
        b(0x00); b(0x90); b(60); b(64);      // note on
        b(0x60); b(0x80); b(60); b(0);       // note off after one beat
        b(0x00); b(0xFF); b(0x2F); b(0x00);  // end of track
        end(path);
    }

    // ---- image helpers ----

    static BufferedImage image(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    static BufferedImage box(int w, int h, int color) {
        BufferedImage img = image(w, h);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(color));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return img;
    }

    static BufferedImage oval(int w, int h, int color) {
        BufferedImage img = image(w, h);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(color));
        g.fillOval(0, 0, w, h);
        g.dispose();
        return img;
    }

    /** Triangle pointing right. */
    static BufferedImage arrow(int w, int h, int color) {
        BufferedImage img = image(w, h);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(color));
        g.fillPolygon(new Polygon(new int[] {0, w, 0}, new int[] {0, h / 2, h}, 3));
        g.dispose();
        return img;
    }

    /** A rectangle with a word centred on it, at (x, y) in g, in a CJK font. */
    static void button(Graphics2D g, int x, int y, int w, int h, int color, String word, int textColor) {
        g.setFont(cjkFont(12f));
        g.setColor(new Color(color));
        g.fillRect(x, y, w, h);
        g.setColor(new Color(textColor));
        FontMetrics fm = g.getFontMetrics();
        g.drawString(word, x + (w - fm.stringWidth(word)) / 2, y + (h - fm.getHeight()) / 2 + fm.getAscent());
    }

    /** Map 1's stone wall: the two left columns and the two bottom rows. */
    static boolean wall(int col, int row) {
        return col < 2 || row >= 23;
    }

    static void png(String path, BufferedImage img) throws IOException {
        File f = new File(ROOT + path);
        f.getParentFile().mkdirs();
        ImageIO.write(img, "png", f);
    }

    public static void main(String[] args) throws IOException {
        String[] color = {"color"};
        String[] colors = {"color", "selected"};
        int panel = 0x1C2840;

        // ===== Start and main menu =====

        // GameLoop(): GameUtil.loadImage("/other/angle0") -> 9x9 frame corner (drawFrame)
        png("/other/angle0.png", box(9, 9, 0xD8B048));
        // SplashScreen.loadLogo: fades in on black in state 0
        png("/other/logo.png", oval(160, 80, 0xE08020));
        // SplashScreen.loadImages: f1 at the top left, f2 at the bottom right (states 2 and 3)
        png("/other/f1.png", box(240, 160, 0x2A3F7A));
        png("/other/f2.png", oval(56, 56, 0x2A8A7A));
        // SplashScreen state 3: two columns (normal, highlighted) of five equal rows:
        // new game, load, sound, help, quit
        String[] entries = {"新游戏", "读取进度", "声音", "帮助", "退出"};
        BufferedImage menu = image(192, 120);
        Graphics2D g = menu.createGraphics();
        for (int row = 0; row < 5; row++) {
            button(g, 2, row * 24 + 2, 92, 20, 0x3A3A3A, entries[row], 0xFFFFFF);
            button(g, 98, row * 24 + 2, 92, 20, 0xF0C020, entries[row], 0x000000);
        }
        g.dispose();
        png("/other/fmenu.png", menu);
        // MenuView.draw page 42 (and 66): arrow drawn turned up and down
        png("/other/opt.png", arrow(10, 10, 0xF0C020));

        // SplashScreen state 1 -> SoundPlayer.play("bk.mid")
        midi("/sound/bk.mid");

        // /ui/40.ui: load page, three slots; kind 44 = slot name, kind 45 = slot date
        page(20, 95, 200, 130, 7);
        rect(4, 4, 192, 122, panel);
        for (int slot = 0; slot < 3; slot++) {
            dyn(12, 12 + slot * 38, 176, 18, 44, slot);
            dyn(12, 30 + slot * 38, 176, 18, 45, slot);
        }
        end("/ui/40.ui");
        mp(44, colors, 0xFFFFFF, 0xFFD040);
        mp(45, colors, 0xB0B0B0, 0xFFD040);

        // /ui/41.ui: sound page; kind 27 layer 7 = volume word, kind 47 = five volume bars
        page(30, 110, 180, 100, 7);
        rect(4, 4, 172, 92, panel);
        dyn(12, 10, 156, 18, 27, 7);
        for (int bar = 0; bar < 5; bar++) {
            dyn(20 + bar * 30, 80 - (12 + bar * 10), 20, 12 + bar * 10, 47, bar);
        }
        end("/ui/41.ui");
        mp(27, color, 0xFFFFFF);
        mp(47, colors, 0x505868, 0x40C060);

        // /ui/42.ui: help page; kind 46 = help text (width = wrap width, height / font height = page size)
        page(20, 96, 200, 128, 2);
        rect(4, 4, 192, 120, panel);
        dyn(12, 16, 176, 96, 46, 0);
        end("/ui/42.ui");
        mp(46, color, 0xFFFFFF);

        // GameUtil2.loadHelp: readUTF, '|' breaks lines
        begin();
        out.writeUTF("帮助|"
                + "方向键行走和选择。|"
                + "上下键翻页。|"
                + "确认键攻击和对话。|"
                + "左软键打开菜单。|"
                + "右软键返回。|"
                + "0键切换人物。|"
                + "#键显示小地图。|"
                + "帮助第九行。|"
                + "帮助第十行。|"
                + "帮助第十一行。|"
                + "帮助结束。");
        end("/help.bin");

        // ===== New game: GameLoop state 15, 22, GameLoader, first map =====

        // GameScreen.loadStory("intro.dat"): readUTF, '|' breaks lines
        begin();
        out.writeUTF("新的冒险开始了。|（剧情占位文字）");
        end("/intro.dat");

        // Sprite sheets (AnimSprite): 1 hero A, 2 hero B, 3 loading icon, 4 confirm mark,
        // 5 the hero switch flash
        sheet(1, box(16, 24, 0x3060E0));
        sheet(2, box(16, 24, 0xD03030));
        sheet(3, oval(16, 16, 0xE08020));
        sheet(4, arrow(8, 8, 0x40C060));
        sheet(5, oval(24, 32, 0xFFF0A0));
        // GameLoop.setState(22): loading icon 487; GameUtil2.loadTables: confirm mark 225
        act(487, 3, -8, -8, 0, 0);
        act(225, 4, -4, -4, 0, 0);
        // hero sprites, box 0 = body (movement and touch)
        act(100, 1, -8, -24, 16, 24);
        act(101, 2, -8, -24, 16, 24);
        // World.switchHero: action 16 plays once on the outgoing hero, then the new one stands
        act(102, 5, -12, -28, 0, 0);

        // GameUtil2.loadTables: /hs.bin = s8 n; n x utf8 (loading tips)
        begin();
        b(1);
        utf8("提示：用方向键行走。");
        end("/hs.bin");

        // GameUtil2.loadTables: /base.bin = s8 n; n x {s8; utf8; s32} (none);
        // 12 stat slots {s8 level; utf8; s8; s8 kind (1 = s16); s8 group (0 = shared); s8 extra};
        // 9 keys {s8 code; s8 flag} -> slotCategories = {1} (one equipment slot)
        begin();
        refineCosts();
        for (int slot = 0; slot < 12; slot++) {
            b(1); utf8(""); b(0); b(1); b(0); b(0);
        }
        b(1); b(1);
        for (int key = 1; key < 9; key++) {
            b(0); b(0);
        }
        end("/base.bin");

        // GameUtil2.loadMap: s16 n; n x {s16 mapId; utf8 name; s8 world-map slot}
        begin();
        s(4);
        s(1); utf8("青草原"); b(1);
        s(4); utf8("战场"); b(0);            // the battle map
        // map 2 (reached by the portal), map 3 (in the teleport list, never visited)
        s(2); utf8("村庄"); b(1);
        s(3); utf8("山谷"); b(1);
        end("/map/index.bin");
        // GameUtil2.loadCombat: s8 n; n x {s8 role type; utf8; s16 m; m x s16 equipment it may wear;
        // s8 p; p x {s8 row; s16 skill}} (the skills page and equipping need one per role type)
        // role type 1 (both heroes) may wear equipment 41, 42 and 61
        begin();
        b(1);
        combatTree();
        end("/ce.bin");
        // GameUtil2.loadEquips / loadSkills: s16 n; n x {s16 id; utf8 name; s16 imageId}
        // equipment 61, sold in the weapon shop, given by the chest, offered by the trader
        begin();
        s(3);
        s(61); utf8("铁剑"); s(61);
        equipIndex();
        end("/equip/index.bin");
        begin();
        s(9);
        s(21); utf8("烈焰斩"); s(21);         // the hero's quick-slot skill
        skillIndex();
        end("/skill/index.bin");
        // GameUtil2.loadGoods: s16 n; n x {s16 id; utf8 name; s16 imageId -> /goods/<imageId>}
        // goods 1 and 4 are the potions a new game starts with (World(false))
        begin();
        s(4);
        s(1); utf8("红药水"); s(1);
        s(4); utf8("蓝药水"); s(4);
        s(21); utf8("灵芝"); s(21);           // the monster's loot
        s(43); utf8("精炼石"); s(43);  // refine material
        end("/goods/index.bin");
        png("/goods/1", oval(16, 16, 0xD03030));
        png("/goods/4", oval(16, 16, 0x3060E0));
        // GameUtil2.loadTasks: s16 n; n x {s16 id; utf8 name}; at least the quest page's four
        // rows. Only the elder's task (11) is started by a script. Task.loadText:
        // /task/<id>.bin = utf8 text
        String[][] tasks = {{"1", "击败山贼头目", "战场深处的山贼头目为害一方，打败它。"},
            {"11", "除妖", "村外有妖怪出没，替长老除掉它。"},
            {"12", "拜访隐士", "村里的隐士知道旅途的终点，去见他。"},
            {"13", "寻找宝箱", "城里藏着宝箱，找到并打开它们。"}};
        begin();
        s(tasks.length);
        for (String[] task : tasks) {
            s(Integer.parseInt(task[0])); utf8(task[1]);
        }
        end("/task/index.bin");
        for (String[] task : tasks) {
            begin();
            utf8(task[2]);
            end("/task/" + task[0] + ".bin");
        }
        // GameUtil2.loadWords: s8 n (none)
        begin();
        b(0);
        end("/word.bin");

        // Item(short): utf8 text; s8; s8 type; s8; s16 icon; s16 price; s8; s32; s32;
        // s8 n x {s8 stat; s8; s8 flag (0 flat); s16 amount}; s8 m (states); effects
        int[][] potions = {{1, 4, 50}, {4, 6, 30}};
        for (int[] p : potions) {
            begin();
            utf8(p[1] == 4 ? "恢复生命。" : "恢复内力。");
            b(0); b(1); b(0); s(p[0]); s(10); b(0);
            i(20); i(10);             // shop price (buyPrice) 20, sell price 10
            b(1);
            b(p[1]); b(0); b(0); s(p[2]);
            b(0);
            effects();
            end("/goods/" + p[0] + ".bin");
        }

        // GameMap(int,false): the first map, id 1: a 20x25 town of 16 px tiles (larger than the
        // screen both ways), two grass tile images in a checker of 4x4-tile squares, and a stone
        // wall (block 2) on the two left columns and two bottom rows, whose cells are blocked
        png("/mapblock/0", box(16, 16, 0x4C8C3C));
        png("/mapblock/1", box(16, 16, 0x5E9E4A));
        png("/mapblock/2", box(16, 16, 0x6A6A72));
        int w = 20;
        int h = 25;
        begin();
        utf8("青草原");
        s(w); s(h);
        b(16); b(16);                 // tile size
        b(16); b(16);                 // cell size
        b(0);                         // map type: town
        b(3); b(0); b(1); b(2);       // block images /mapblock/0, /mapblock/1, /mapblock/2
        for (int col = 0; col < w; col++) {
            for (int row = 0; row < h; row++) {
                b(wall(col, row) ? 2 : (col / 4 + row / 4) % 2); b(1); b(0); b(0);
            }
        }
        s(4 + 4 + 1);                 // entries: 4 portals, 4 shop entries, 1 chest
        b(6);                         // portal, subParam 1 = arrival point
        s(1); s(1); b(1); b(1);       // id, target map, subParam, facing
        b(0);                         // no scripts
        s(160); s(200);               // x, y
        effects();
        // a chest below the arrival point (type 5, mode 1: rewards {kind, id, count};
        // kind 4 equipment, 3 goods); touching it gives two swords and three refine stones
        b(5);
        s(13); b(1);
        b(3);
        b(4); s(41); s(1);
        b(4); s(42); s(1);
        b(3); s(43); s(3);
        b(0);
        s(160); s(248);
        effects(143, 0, 1, 144, 11, 1);  // 144: opening, played once
        shopEntries();                // two shops, a chest, a trader
        // portal (subParam 0) to the battle map 4, right of the arrival point
        b(6); s(12); s(4); b(0); b(1); b(0); s(224); s(200); effects();
        // portal to map 2 (subParam 0, sprite 754) left of the arrival point, teleport
        // station (subParam 2) below left of it
        b(6);
        s(111); s(2); b(0); b(1);
        b(0);
        s(64); s(200);
        effects();
        b(6);
        s(112); s(0); b(2); b(1);
        b(0);
        s(100); s(290);
        effects(111, 0, 1);
        s(0);                         // no cell tiles
        for (int col = 0; col < w; col++) {
            for (int row = 0; row < h; row++) {
                b(wall(col, row) ? 1 : 0);   // collision: 1 blocked, 0 walkable
            }
        }
        end("/map/1.map");
        // GameMap.buildMinimap: minimap background
        png("/other/map.png", box(64, 80, 0x2C5A2C));

        // World(false): /role/index.bin = s16 n; n x {s16 roleId; utf8 name}; two heroes
        begin();
        s(2);
        s(1); utf8("英雄甲");
        s(2); utf8("英雄乙");
        end("/role/index.bin");
        // RoleData(short,false): s8 type; s8 startLevel; s8 maxLevel; s8;
        // slotCategories x s16 equipId; s8 n x {s8 suffix; s8 minLevel; s8 maxLevel}; effects
        // (kind 0 stand, 1 walk, 16 hero switch at tiers 1 and 3, which cover all four facings)
        // RoleData.loadTable: /role/<id>_0.bin = one row {s8 level; s32 exp; 12 x s16 stats}
        // (slot 4 = HP, slot 6 = MP)
        for (int hero = 1; hero <= 2; hero++) {
            int sprite = 99 + hero;
            begin();
            b(1); b(1); b(2); b(0);       // max level 2
            s(0);
            b(1);
            b(0); b(1); b(2);
            // kinds 2-5 attack combo (sprite 119 + hero), 18 level-up (122)
            effects(sprite, 0, 1, sprite, 0, 3, sprite, 1, 1, sprite, 1, 3, 102, 16, 1, 102, 16, 3,
                    119 + hero, 2, 1, 119 + hero, 2, 3, 119 + hero, 3, 1, 119 + hero, 3, 3,
                    119 + hero, 4, 1, 119 + hero, 4, 3, 119 + hero, 5, 1, 119 + hero, 5, 3, 122, 18, -1);
            end("/role/" + hero + ".bin");
            begin();
            b(1);
            i(0);
            for (int slot = 0; slot < 12; slot++) {
                s(slot == 4 ? 100 : slot == 6 ? 50 : 10);
            }
            b(2);                         // level 2 after 20 experience
            i(20);
            for (int slot = 0; slot < 12; slot++) {
                s(slot == 4 ? 150 : slot == 6 ? 80 : 15);
            }
            end("/role/" + hero + "_0.bin");
        }

        // Pages every map load opens: 1 HUD, 5 message ticker (kind 40), 7 notice (kind 27
        // layer 8 = map name); the menu pages 4 and 20-28 are written by gameMenu().
        // HUD: kind 1 the active hero's face, 2 HP, 3 MP, 4 experience (bars scaled to the
        // element's width), 8 level and kind 23 layer 22 gold in /other/num1 digits, and kind 10
        // layers 0-3 the four quick slots on dark frames
        page(0, 0, 240, 36, 15);
        rect(0, 0, 240, 36, panel);
        dyn(4, 4, 20, 20, 1, 0);
        dyn(30, 4, 80, 6, 2, 0);
        dyn(30, 12, 80, 6, 3, 0);
        dyn(30, 20, 80, 3, 4, 0);
        dyn(8, 27, 20, 7, 8, 0);
        dyn(30, 27, 60, 7, 23, 22);
        for (int slot = 0; slot < 4; slot++) {
            rect(140 + slot * 24, 6, 22, 22, 0x0C1420);
            dyn(143 + slot * 24, 9, 16, 16, 10, slot);
        }
        end("/ui/1.ui");
        // /ui/100 + /ui/100.bin: the HUD's cuts: 0 HP bar, 1 MP bar, 2 experience bar, 3 hero A's
        // face, 4 hero B's face (the heroes' colours)
        cuts(100, new Object[][] {{0, 80, 6, 0xE03030, 0, null}, {1, 80, 6, 0x3070F0, 0, null},
            {2, 80, 6, 0xF0C020, 0, null}, {3, 20, 20, 0x3060E0, 0, null}, {4, 20, 20, 0xD03030, 0, null}});
        mp(1, new String[] {"a", "a", "b", "b"}, 100, 3, 100, 4);
        mp(2, new String[] {"a", "a"}, 100, 0);
        mp(3, new String[] {"a", "a"}, 100, 1);
        mp(4, new String[] {"a", "a"}, 100, 2);
        mp(8, new String[0]);
        page(20, 40, 200, 36, 2);
        rect(4, 4, 192, 28, panel);
        dyn(8, 8, 184, 20, 40, 0);
        end("/ui/5.ui");
        mp(40, new String[0]);
        page(60, 24, 120, 28, 2);
        rect(4, 4, 112, 20, panel);
        dyn(6, 5, 108, 18, 27, 8);
        end("/ui/7.ui");
        // GameScreen: town music once the curtain opens
        midi("/sound/city.mid");

        battle();
        talkAndTravel();
        ending();
        shopData();
        gameMenu();
    }

    // ===== Battle map 4, monster, boss, skill, loot, level-up =====

    /**
     * Sprite(short) with frames of one sheet cut each: box 0 = body (bodyW x bodyH above the feet,
     * centred) in every frame; box 1 = attack box (hitW x hitH centred on the body) from frame
     * hitFrom on (none if hitFrom < 0).
     */
    static void battleAct(int id, int frames, int sheet, int bodyW, int bodyH, int hitFrom, int hitW, int hitH)
            throws IOException {
        begin();
        s(0);
        b(frames);
        for (int f = 0; f < frames; f++) {
            s(100);
            b(1);
            b(sheet); b(0); s(-bodyW / 2); s(-bodyH); b(0);
            boolean hit = hitFrom >= 0 && f >= hitFrom;
            b(hit ? 2 : 1);
            b(0); s(-bodyW / 2); s(-bodyH); b(bodyW); b(bodyH);
            if (hit) {
                b(1); s(-hitW / 2); s(-bodyH / 2 - hitH / 2); b(hitW); b(hitH);
            }
        }
        end("/ani/" + id + ".act");
    }

    /** A strip of 11 cells: the digits 0-9 and a sign, drawn in colour on clear ground. */
    static BufferedImage digits(int cellW, int cellH, int color, String sign) {
        BufferedImage img = image(cellW * 11, cellH);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(color));
        g.setFont(g.getFont().deriveFont(java.awt.Font.BOLD, (float) cellH));
        FontMetrics fm = g.getFontMetrics();
        for (int d = 0; d < 11; d++) {
            String t = d < 10 ? String.valueOf(d) : sign;
            g.drawString(t, d * cellW + (cellW - fm.stringWidth(t)) / 2, cellH - fm.getDescent());
        }
        g.dispose();
        return img;
    }

    /** A word on a solid rectangle. */
    static BufferedImage label(int w, int h, int color, String word) {
        BufferedImage img = image(w, h);
        Graphics2D g = img.createGraphics();
        button(g, 0, 0, w, h, color, word, 0xFFFFFF);
        g.dispose();
        return img;
    }

    static void battle() throws IOException {
        // GameUtil2.loadTables: damage digits. n1/n2 = 11 cells of 17x22 (digits, minus sign last),
        // n3/n4 = 11 cells of 15x17 (plus sign last), num1-3 = 7x7 digits (drawDigits);
        // miss / crit / batter (combo) labels
        png("/other/n1.png", digits(17, 22, 0xFFFFFF, "-"));
        png("/other/n2.png", digits(17, 22, 0xFF4040, "-"));
        png("/other/n3.png", digits(15, 17, 0x40FF40, "+"));
        png("/other/n4.png", digits(15, 17, 0x40C0FF, "+"));
        png("/other/num1.png", digits(7, 7, 0xFFFFFF, "/"));
        png("/other/num2.png", digits(7, 7, 0xE04040, "/"));
        png("/other/num3.png", digits(7, 7, 0x40E040, "/"));
        png("/other/miss.png", label(40, 18, 0x606060, "闪避"));
        png("/other/crit.png", label(40, 18, 0xC02020, "暴击"));
        png("/other/batter.png", label(40, 22, 0xD08020, "连击"));

        // Sprite sheets 20-31 and the sprites made of them
        sheet(20, box(40, 24, 0xF0E040));     // hero slash
        sheet(21, box(16, 24, 0x208020));     // monster
        sheet(22, box(24, 24, 0x9040C0));     // monster bite
        sheet(23, box(16, 12, 0x707070));     // monster falling
        sheet(24, box(32, 40, 0x801010));     // boss
        sheet(25, box(64, 48, 0xFF2020));     // boss blow
        sheet(26, box(32, 16, 0x505050));     // boss falling
        sheet(27, oval(16, 16, 0xFFFFFF));    // hit spark
        sheet(28, oval(14, 12, 0xA06020));    // loot bag
        sheet(29, box(16, 24, 0x40E0E0));     // hero casting
        sheet(30, oval(64, 64, 0x4080FF));    // skill blast
        sheet(31, oval(24, 24, 0xFFD700));    // level-up glow
        // hero attack (kinds 2-5): a wind-up frame, then a frame whose box 1 reaches around the hero
        battleAct(120, 2, 20, 16, 24, 1, 64, 80);
        battleAct(121, 2, 20, 16, 24, 1, 64, 80);
        // level-up effect (kind 18)
        act(122, 31, -12, -36, 0, 0);
        // monster: stand/walk, bite (box 1 from frame 0), death
        battleAct(123, 1, 21, 16, 24, -1, 0, 0);
        battleAct(124, 2, 22, 16, 24, 0, 64, 80);
        battleAct(125, 2, 23, 16, 24, -1, 0, 0);
        // boss: stand/walk, blow, death
        battleAct(126, 1, 24, 32, 40, -1, 0, 0);
        battleAct(127, 3, 25, 32, 40, 1, 120, 120);
        battleAct(128, 2, 26, 32, 40, -1, 0, 0);
        // skill: cast pose (kind 8) and blast (kind 15, box 1 from frame 0)
        battleAct(129, 2, 29, 16, 24, -1, 0, 0);
        battleAct(130, 3, 30, 16, 24, 0, 96, 96);
        // GameConfig.hitSpriteIds: hit effect 2 on battle maps; Monster: loot bag 765
        act(2, 27, -8, -20, 0, 0);
        act(765, 28, -7, -12, 14, 12);

        // /skill/21.bin: utf8 name; s8 level; s8; s8 kind (3 = blast at the cast spot); s8;
        // s16 icon; s8 n values; s8 c x {s8 kind; s8 p1; s8 p2; s16 amount}: kind 2 = cost of
        // stat p1 (6 = MP), p2 0 flat; kind 3 = cooldown in frames; s8 d conditions; s8 t states;
        // s8 extra count (> 0: /skill/21.a)
        begin();
        utf8("烈焰斩");
        b(0); b(0); b(3); b(0); s(21);
        b(0);
        b(2);
        b(2); b(6); b(0); s(20);
        b(3); b(0); b(0); s(100);
        b(0);
        b(0);
        b(1);
        end("/skill/21.bin");
        // /skill/21.a: kind 8 cast pose, kind 15 blast
        begin();
        effects(129, 8, 1, 129, 8, 3, 130, 15, 1, 130, 15, 3);
        end("/skill/21.a");
        png("/skill/21", box(16, 16, 0xFF8020));
        // /skill/22.bin: the enemies' skill, kind 2 = strike with the enemy's own attack sprite
        begin();
        utf8("猛击");
        b(0); b(0); b(2); b(0); s(0);
        b(0); b(0); b(0); b(0); b(0);
        end("/skill/22.bin");

        // /goods/21.bin (Item): the monster's loot, restores 30 HP
        begin();
        utf8("恢复生命。");
        b(0); b(0); b(0); s(21); s(20); b(0);
        i(0); i(0);
        b(1);
        b(4); b(0); b(0); s(30);
        b(0);
        effects();
        end("/goods/21.bin");
        png("/goods/21", oval(16, 16, 0xC08040));

        // /enemy/<id>.bin (EnemyData): utf8 name; utf8 text; s8; s8; s16; u8 shoot range
        // (0 = melee); s8 speed; s8 sight range; s8 heal threshold %; 12 x s16 stats (0 and 2
        // attack, 1 and 3 defence, 4 HP); s8 0; s8 m drops {s8 kind (0 exp, 1 gold, 3 goods);
        // s16 id; s16 amount; s8 chance %}; s8 k skills {s16 id; s8 weight}; effects
        // 21: a monster of 40 HP worth 30 experience, 10 (+50) gold and one 灵芝
        begin();
        utf8("山贼");
        utf8("1");
        b(0); b(0); s(0);
        b(0); b(2); b(50); b(0);
        for (int slot = 0; slot < 12; slot++) {
            s(slot == 0 ? 1 : slot == 1 || slot == 3 ? 25 : slot == 4 ? 40 : 0);
        }
        b(0);
        b(3);
        b(0); s(0); s(30); b(100);
        b(1); s(0); s(10); b(100);
        b(3); s(21); s(1); b(100);
        b(1);
        s(22); b(100);
        effects(123, 0, 1, 123, 0, 3, 123, 1, 1, 123, 1, 3, 124, 2, 1, 124, 2, 3, 125, 11, 1, 125, 11, 3);
        end("/enemy/21.bin");
        // 22: the boss of 150 HP, worth 100 experience, 200 gold and one 灵芝; its blow hits twice
        // for 8*100/15/5 = 10 against a level-2 hero, so a hero who stands by falls
        begin();
        utf8("山贼头目");
        utf8("5");
        b(0); b(0); s(0);
        b(0); b(1); b(80); b(0);
        for (int slot = 0; slot < 12; slot++) {
            s(slot == 0 ? 8 : slot == 1 || slot == 3 ? 30 : slot == 4 ? 150 : 0);
        }
        b(0);
        b(3);
        b(0); s(0); s(100); b(100);
        b(1); s(0); s(200); b(100);
        b(3); s(21); s(1); b(100);
        b(1);
        s(22); b(100);
        effects(126, 0, 1, 126, 0, 3, 126, 1, 1, 126, 1, 3, 127, 2, 1, 127, 2, 3, 128, 11, 1, 128, 11, 3);
        end("/enemy/22.bin");

        // /script/21.scr (map 4 entry script): wakes the boss (op '0', type 3, enemy 22, on),
        // opens the curtain, gives the keys back; waits for the boss's kill (B22, lines 3-4),
        // then takes the fallen boss away, shows a note and gives the keys back again
        script(21,
                "0\u0003\u0016\u0001",
                ",\u0000\u0000",
                "1\u0001",
                "\u0008\u0003B22;L1",
                "\u0003\u0003",
                "\"\u0003\u0016",
                "\u0015\u0001\u0000山贼头目被打败了！",
                "1\u0001",
                "c");

        // /map/4.map: a 15x20 battle field (type 2) of 16 px tiles: arrival point at the top and
        // the portal back to map 1 left of it, the monster in the middle, the boss at the bottom,
        // the entry script
        png("/mapblock/4", box(16, 16, 0x7A6A4A));
        int w = 15;
        int h = 20;
        begin();
        utf8("战场");
        s(w); s(h);
        b(16); b(16);
        b(16); b(16);
        b(2);                         // map type: battle
        b(1); b(4);
        for (int t = 0; t < w * h; t++) {
            b(0); b(1); b(0); b(0);
        }
        s(5);
        b(0);                         // entry script 21
        b(1); s(21); b(0); s(0); s(0); b(0);
        b(6);                         // arrival point from map 1
        s(1); s(1); b(1); b(1);
        b(0);
        s(120); s(60);
        effects();
        b(6);                         // portal back to map 1, left of the arrival point
        s(41); s(1); b(0); b(1);
        b(0);
        s(40); s(60);
        effects();
        b(2);                         // monster: enemy 21, respawn 600 s, wanders 15 px about its spot
        s(21); s(600); b(16);
        b(0);
        s(120); s(150); b(0);
        b(3);                         // boss: enemy 22, facing up
        s(22); b(0);
        b(0);
        s(120); s(280); b(0);
        s(0);
        for (int cell = 0; cell < w * h; cell++) {
            b(0);
        }
        end("/map/4.map");

        // GameMap.buildMinimap on battle maps: /ui/2.ui enemy bar (kind 5 = target name),
        // /ui/3.ui battle HUD
        page(60, 22, 120, 22, 2);
        rect(3, 3, 114, 16, 0x402020);
        dyn(6, 4, 108, 14, 5, 0);
        end("/ui/2.ui");
        mp(5, new String[0]);
        page(0, 300, 240, 20, 1);
        rect(3, 3, 234, 14, 0x1C2840);
        end("/ui/3.ui");
        // GameScreen: battle music once the curtain opens
        midi("/sound/fight.mid");
    }

    /** Sequence(int): /script/<id>.scr = s16 n; n x {u16 char count; chars} (GameUtil.readUtfString). */
    static void script(int id, String... lines) throws IOException {
        begin();
        s(lines.length);
        for (String line : lines) {
            s(line.length());
            out.writeChars(line);
        }
        end("/script/" + id + ".scr");
    }

    /** Head(short): /head/<id>.bin = s16 width 0 (plain head, size from the image /head/<id>). */
    static void head(int id, BufferedImage img) throws IOException {
        begin();
        s(0);
        end("/head/" + id + ".bin");
        png("/head/" + id, img);
    }

    /** NPC talk (dialogs, choice, task), portal to map 2 and back, teleport list. */
    static void talkAndTravel() throws IOException {
        int panel = 0x1C2840;
        String[] colors = {"color", "selected"};
        // Sprite sheets 10 NPC, 11 portal, 12 teleport station; /ani/110 NPC (box 0 for touch),
        // /ani/754 the map-change portal (Npc), /ani/111 the teleport station (box 0 for touch)
        sheet(10, box(16, 24, 0x9040C0));
        sheet(11, oval(24, 16, 0x30D0D0));
        sheet(12, box(20, 20, 0xE07020));
        act(110, 10, -8, -24, 16, 24);
        act(754, 11, -12, -8, 0, 0);
        act(111, 12, -10, -20, 20, 20);
        // Portraits: 11 the elder, 12 the hero
        head(11, box(32, 32, 0x9040C0));
        head(12, box(32, 32, 0x3060E0));

        // /ui/65.ui (side 0, portrait left) and /ui/64.ui (side 1, portrait right): kind 41 =
        // portrait (layer 0 bottom-left, else bottom-right), kind 27 layer 5 = speaker name,
        // kind 42 = dialog text (its width is the wrap width)
        for (int side = 0; side < 2; side++) {
            int textX = side == 0 ? 44 : 8;
            page(0, 0, 240, 64, 4);
            rect(2, 2, 236, 60, panel);
            dyn(side == 0 ? 4 : 200, 4, 36, 56, 41, side);
            dyn(textX, 6, 188, 16, 27, 5);
            dyn(textX, 24, 176, 36, 42, 0);
            end("/ui/" + (65 - side) + ".ui");
        }
        mp(41, new String[0]);
        // kind 42: text colour, line gap, "more" arrow sprite (the confirm mark 225)
        mp(42, new String[] {"color", "gap", "arrow"}, 0xFFFFFF, 2, 225);

        // /ui/36.ui: teleport list, six rows of kind 39 layers 100..105 (normal, selected colour)
        page(0, 0, 180, 124, 7);
        rect(2, 2, 176, 120, panel);
        for (int row = 0; row < 6; row++) {
            dyn(10, 8 + row * 19, 160, 16, 39, 100 + row);
        }
        end("/ui/36.ui");
        mp(39, colors, 0xFFFFFF, 0xFFD040);

        // Talk script of the elder (NPC 11): two dialog lines, a choice (flags[13] = 1 yes,
        // 2 no, jump to line 14), on yes the task 11 started, a confirm box, the task finished,
        // flags[4] = 40 (the quick menu from now on), a last line, the elder walks to (160, 96)
        // and is hidden, a 3 s note
        script(11,
                "\u0014\u0000\u000B\u0000\u0000长老：你好，旅人。",
                "\u0014\u0001\u000C\u0000\u0000勇者：老人家，有什么事吗？",
                "\u0015\u0004\u0000村外有妖怪，愿意帮忙吗？|愿意|不愿意",
                "\u0008\u0003R13;L1",
                "\u0003\u000E",
                "\u0017\u000B\u0000\u0000\u0001\u0000",
                "\u0015\u0002\u0000接受任务：除妖",
                "\u0018\u000B",
                "\u0009\u0002R4;L40",
                "\u0014\u0000\u000B\u0000\u0000长老：多谢相助！",
                ")\u0006\u000B\u00A0\u0060\u0000",
                " \u0006\u000B",
                "\u0015\u0001\u0000长老回家去了。",
                "c",
                "\u0014\u0000\u000B\u0000\u0000长老：那就算了。",
                "c");

        // GameMap(2): a 20x25 town of block 0, arrival point from map 1 (subParam 1, target 1),
        // the elder (type 1, talk script 11), portal back to map 1, teleport arrival (subParam 3)
        int w = 20;
        int h = 25;
        begin();
        utf8("村庄");
        s(w); s(h);
        b(16); b(16);
        b(16); b(16);
        b(0);                         // town
        b(1); b(0);                   // block image /mapblock/0
        for (int cell = 0; cell < w * h; cell++) {
            b(0); b(1); b(0); b(0);
        }
        s(5);
        b(6);                         // arrival point from map 1
        s(1); s(1); b(1); b(1);
        b(0);
        s(160); s(200);
        effects();
        b(1);                         // the elder: id, subType, subParam, facing, dormant
        s(11); s(0); b(0); b(1); b(0);
        b(1); s(11); b(1);            // talk script 11
        s(160); s(160);
        effects(110, 0, 1);
        b(6);                         // portal back to map 1
        s(2); s(1); b(0); b(1);
        b(0);
        s(160); s(260);
        effects();
        b(6);                         // teleport arrival
        s(3); s(0); b(3); b(1);
        b(0);
        s(80); s(120);
        effects();
        // the hermit (type 1, talk script 12 ends the game)
        b(1);
        s(12); s(0); b(0); b(1); b(0);
        b(1); s(12); b(1);
        s(80); s(200);
        effects(112, 0, 1);
        s(0);                         // no cell tiles
        for (int cell = 0; cell < w * h; cell++) {
            b(0);
        }
        end("/map/2.map");
    }

    /** The ending, reached by the hermit's script on map 2. */
    static void ending() throws IOException {
        // Sprite sheet 13 and /ani/112: the hermit (box 0 for touch)
        sheet(13, box(16, 24, 0xF0F0F0));
        act(112, 13, -8, -24, 16, 24);
        // Talk script of the hermit (NPC 12): one line, then '+' with m = 999: the ending (state 31)
        script(12,
                "\u0014\u0000\u0000\u0000\u0000仙人：你的旅程到此结束。",
                "+\u03E7\u0000",
                "c");
        // GameScreen.loadStory("end.dat"): readUTF, '|' breaks lines
        begin();
        out.writeUTF("妖怪已除，村庄重归平静。|全剧终");
        end("/end.dat");
    }


    // ===== Shop and trade =====

    /** Element type 1: the cut `row` of the UI image `res` (/ui/<res> plus /ui/<res>.bin). */
    static void cut(int x, int y, int w, int h, int res, int row) throws IOException {
        s(x); s(y); s(w); s(h); b(1); b(0); i(res << 16 | row);
        pageElements++;
    }

    /**
     * GameMap.readEntry, map 1, after the arrival point: the goods seller above it; the weapon
     * seller, the chest and the trader on the row where the goods seller stops the player. Type 1
     * NPCs with subType 6 open the shop (page 6) after their talk, shopType = subParam (2 goods,
     * 0 equipment of category 1 or 8); type 5 mode 1 is a chest:
     * s8 n x {s8 kind (3 goods, 4 equipment, 99 gold); s16 id; s16 count}; type 5 mode 0 offers
     * the equipment targetId for 600 (page 37). Type 5 touches at 10 px, and walking stops 7-12 px
     * short of a unit (6 px steps), so the chest and trader sit where the steps end within 10 px.
     */
    static void shopEntries() throws IOException {
        b(1);                         // goods shop: id, subType 6, subParam 2, facing, awake
        s(61); s(6); b(2); b(1); b(0);
        b(0);                         // no talk script: the shop opens at once
        s(160); s(130);
        effects(150, 0, 1);
        b(1);                         // weapon shop: subParam 0
        s(62); s(6); b(0); b(1); b(0);
        b(0);
        s(230); s(164);
        effects(151, 0, 1);
        b(5);                         // chest: id, mode 1, rewards
        s(63); b(1);
        b(3);
        b(3); s(1); s(2);             // goods 1 x 2
        b(4); s(61); s(1);            // equipment 61 x 1
        b(99); s(0); s(500);          // 500 gold
        b(0);
        s(128); s(164);               // walking left from the weapon seller stops 8 px short
        effects(152, 0, 1, 153, 11, 1);  // 153: opening, played once
        b(5);                         // trader: id, mode 0, subType, equipment offered (page 37)
        s(64); b(0); s(1); s(61);
        b(0);
        s(98); s(164);                // on past the opened chest, the player stops 10 px short
        effects(154, 0, 1);
    }

    static void shopData() throws IOException {
        int panel = 0x1C2840;
        // Sprite sheets 50 goods seller, 51 weapon seller, 52 chest, 53 trader; sprites 150-154
        sheet(50, box(16, 24, 0x30A040));
        sheet(51, box(16, 24, 0x9040C0));
        sheet(52, box(20, 16, 0x8A5A20));
        sheet(53, box(16, 24, 0xE0E040));
        act(150, 50, -8, -24, 16, 24);
        act(151, 51, -8, -24, 16, 24);
        act(152, 52, -10, -16, 20, 16);
        act(153, 52, -10, -16, 20, 16);
        act(154, 53, -8, -24, 16, 24);

        // Equipment(61): utf8 text; s8 category (1 = the slot in base.bin's keys); s8 grade;
        // s16 icon; s8 level; s32 value (shop price); s32 price (sell price); s8 rarity; s8;
        // 12 x s16 stats; s8 required level; s8; 12 x s16; s8; s8; s8 materials; s8; s16; s16;
        // s8 parts
        begin();
        utf8("普通的铁剑。");
        b(1); b(1); s(61); b(1);
        i(300); i(150);
        b(0); b(0);
        for (int slot = 0; slot < 12; slot++) {
            s(slot == 0 ? 5 : 0);
        }
        b(1); b(0);
        for (int slot = 0; slot < 12; slot++) {
            s(0);
        }
        b(0); b(0); b(0);
        b(0); s(0); s(0); b(0);
        end("/equip/61.bin");
        png("/equip/61", box(16, 16, 0xA0A8B0));

        // UI image 60: the shop's labels 价格 (9) and 金钱 (10), 48x16 cuts
        cuts(60, new Object[][] {{9, 48, 16, panel, 0xFFFFFF, "价格"}, {10, 48, 16, panel, 0xFFFFFF, "金钱"}});

        // /ui/6.ui: the shop; kind 25 layer 1 = the goods grid (gap x, gap y, cell w, cell h,
        // cursor cut: /ui/25.mp), kind 27 layer 2 = the name, kind 23 layers 26 and 22 =
        // price and gold
        page(0, 0, 200, 120, 7);
        rect(4, 4, 192, 112, panel);
        dyn(12, 12, 176, 40, 25, 1);
        dyn(12, 56, 176, 16, 27, 2);
        cut(12, 76, 48, 16, 60, 9);
        dyn(64, 80, 80, 8, 23, 26);
        cut(12, 96, 48, 16, 60, 10);
        dyn(64, 100, 80, 8, 23, 22);
        end("/ui/6.ui");
        // /ui/37.ui: the trader's offer; kind 27 layer 3 = its name, kind 24 layer 4 = its text
        page(0, 0, 200, 80, 3);
        rect(4, 4, 192, 72, panel);
        dyn(12, 10, 176, 16, 27, 3);
        dyn(12, 30, 176, 40, 24, 4);
        end("/ui/37.ui");
    }

    // ===== The in-game menu (state 23: page 4 and pages 20-28), its popups, quick menu =====

    /** /base.bin, first list: s8 n; n x {s8; utf8; s32 value} = refine cost by star (UiElement kind 37). */
    static void refineCosts() throws IOException {
        b(8);
        for (int star = 1; star <= 8; star++) {
            b(0); utf8(""); i(star + 1);
        }
    }

    /** /ce.bin record for role type 1: swords 41, 42 and 61 may be worn; eight skill rows of five levels. */
    static void combatTree() throws IOException {
        b(1); utf8("剑客");
        s(3); s(41); s(42); s(61);
        b(40);
        for (int row = 1; row <= 8; row++) {
            for (int level = 0; level < 5; level++) {
                b(row); s(40 + row);
            }
        }
    }

    static void equipIndex() throws IOException {
        s(41); utf8("铁剑"); s(41);
        s(42); utf8("钢剑"); s(42);
    }

    static final String[] SKILLS = {"剑气", "突刺", "横扫", "回风", "破甲", "疾步", "护体", "聚气"};

    static void skillIndex() throws IOException {
        for (int k = 0; k < 8; k++) {
            s(41 + k); utf8(SKILLS[k]); s(41);
        }
    }

    /** CJK font for words on placeholder art: Noto Sans CJK from Robolectric's native runtime jar. */
    static Font cjkFont(float size) {
        File dir = new File(System.getProperty("user.home"), ".m2/repository/org/robolectric/nativeruntime-dist-compat");
        File[] versions = dir.listFiles();
        if (versions != null) {
            for (File version : versions) {
                File[] jars = version.listFiles((d, n) -> n.endsWith(".jar"));
                if (jars == null) {
                    continue;
                }
                for (File jar : jars) {
                    try (ZipFile zip = new ZipFile(jar)) {
                        ZipEntry entry = zip.getEntry("fonts/NotoSansCJK-Regular.ttc");
                        if (entry != null) {
                            for (Font f : Font.createFonts(zip.getInputStream(entry))) {
                                if (f.getFontName().contains(" SC")) {
                                    return f.deriveFont(size);
                                }
                            }
                        }
                    } catch (IOException | FontFormatException e) {
                        // try the next jar
                    }
                }
            }
        }
        return new Font(Font.DIALOG, Font.PLAIN, (int) size);
    }

    /**
     * One UI image /ui/<res> with its cut table /ui/<res>.bin (SpriteFrame: s16; s8 n; n x {s8 id;
     * s16 x; s16 y; u8 w; u8 h}). Each cut is {id, w, h, colour, text colour (-1 = an outline
     * only), word or null}, stacked top to bottom.
     */
    static void cuts(int res, Object[][] rows) throws IOException {
        int w = 1;
        int h = 0;
        for (Object[] r : rows) {
            w = Math.max(w, (Integer) r[1]);
            h += (Integer) r[2];
        }
        BufferedImage img = image(w, h);
        Graphics2D g = img.createGraphics();
        g.setFont(cjkFont(11f));
        begin();
        s(0);
        b(rows.length);
        int y = 0;
        for (Object[] r : rows) {
            int cw = (Integer) r[1];
            int ch = (Integer) r[2];
            int fg = (Integer) r[4];
            if (fg == -1) {
                g.setColor(new Color((Integer) r[3]));
                g.drawRect(0, y, cw - 1, ch - 1);
                g.drawRect(1, y + 1, cw - 3, ch - 3);
            } else if (r[5] == null) {
                g.setColor(new Color((Integer) r[3]));
                g.fillRect(0, y, cw, ch);
            } else {
                button(g, 0, y, cw, ch, (Integer) r[3], (String) r[5], fg);
            }
            b((Integer) r[0]); s(0); s(y); b(cw); b(ch);
            y += ch;
        }
        g.dispose();
        end("/ui/" + res + ".bin");
        png("/ui/" + res, img);
    }

    /** /ui/<kind>.mp of (image, cut) pairs drawn by UiElement.drawItem, after `lead` plain values. */
    static void pairs(int kind, int[] lead, int... cutIds) throws IOException {
        int[] values = new int[lead.length + cutIds.length * 2];
        String[] keys = new String[values.length];
        for (int k = 0; k < lead.length; k++) {
            values[k] = lead[k];
        }
        for (int k = 0; k < cutIds.length; k++) {
            values[lead.length + 2 * k] = UI;
            values[lead.length + 2 * k + 1] = cutIds[k];
        }
        for (int k = 0; k < keys.length; k++) {
            keys[k] = "v" + k;
        }
        mp(kind, keys, values);
    }

    static final int UI = 140;
    static final String[] TABS = {"状态", "装备", "背包", "技能", "精炼", "任务", "记录", "地图", "系统"};
    static final String[] SYSTEM = {"返回游戏", "回主菜单", "保存游戏", "读取进度", "声音设置", "游戏帮助", "退出游戏"};
    static final String[] ITEM_ACTS = {"使用", "快捷物品", "快捷栏", "出售"};
    static final String[] EQUIP_ACTS = {"装备", "出售"};
    static final String[] SKILL_ACTS = {"加技能点", "快捷栏"};
    // stat labels: level, HP, MP, experience, gold, stats 0-3, skill points, material, done, combo,
    // equip question, quantity, total
    static final String[] WORDS = {"等级", "生命", "内力", "经验", "金钱", "攻击", "防御", "命中", "速度",
        "技能点", "材料", "完成", "连击", "装备此物品？", "数量", "总价"};

    static void gameMenu() throws IOException {
        int panel = 0x1C2840;
        int dark = 0x3A3A3A;
        int gold = 0xF0C020;
        int white = 0xFFFFFF;
        // /ui/140 + .bin: the menu's words and marks. Cuts 0-8 tabs (10-18 selected), 20-26 system
        // entries (30-36 selected), 40-43 / 60-61 / 80-81 popup actions (+10 selected), 100 cursor
        // frame, 101 '/', 102-104 HP, MP and experience bars, 105 cooldown shade, 106 empty skill,
        // 107 visited map, 108 current map, 109 map cursor, 97-99 quest states, 110-125 words (ids are s8)
        java.util.List<Object[]> rows = new java.util.ArrayList<Object[]>();
        for (int k = 0; k < TABS.length; k++) {
            rows.add(new Object[] {k, 24, 16, dark, white, TABS[k]});
            rows.add(new Object[] {10 + k, 24, 16, gold, 0, TABS[k]});
        }
        for (int k = 0; k < SYSTEM.length; k++) {
            rows.add(new Object[] {20 + k, 80, 16, dark, white, SYSTEM[k]});
            rows.add(new Object[] {30 + k, 80, 16, gold, 0, SYSTEM[k]});
        }
        String[][] acts = {ITEM_ACTS, EQUIP_ACTS, SKILL_ACTS};
        for (int a = 0; a < 3; a++) {
            for (int k = 0; k < acts[a].length; k++) {
                rows.add(new Object[] {40 + a * 20 + k, 56, 16, dark, white, acts[a][k]});
                rows.add(new Object[] {50 + a * 20 + k, 56, 16, gold, 0, acts[a][k]});
            }
        }
        rows.add(new Object[] {100, 24, 24, gold, -1, null});
        rows.add(new Object[] {101, 7, 7, white, 0, null});
        rows.add(new Object[] {102, 100, 6, 0xD03030, 0, null});
        rows.add(new Object[] {103, 100, 6, 0x3060E0, 0, null});
        rows.add(new Object[] {104, 100, 6, 0x40C060, 0, null});
        rows.add(new Object[] {105, 20, 20, 0x808080, 0, null});
        rows.add(new Object[] {106, 20, 20, 0x505868, 0, null});
        rows.add(new Object[] {107, 16, 16, 0x40C060, 0, null});
        rows.add(new Object[] {108, 18, 18, gold, -1, null});
        rows.add(new Object[] {109, 18, 18, white, -1, null});
        rows.add(new Object[] {97, 10, 10, 0x808080, 0, null});
        rows.add(new Object[] {98, 10, 10, gold, 0, null});
        rows.add(new Object[] {99, 10, 10, 0x40C060, 0, null});
        for (int k = 0; k < WORDS.length; k++) {
            rows.add(new Object[] {110 + k, k == 13 ? 96 : 40, 14, panel, white, WORDS[k]});
        }
        cuts(UI, rows.toArray(new Object[0][]));

        // UiElement kind 25: badge on a potion set as quick item
        png("/other/e.png", box(6, 6, gold));

        // /ui/4.ui: menu frame; nine tabs (type 1) with kind 21 drawing the selected tab over them
        page(0, 10, 240, 300, 19);
        rect(4, 4, 232, 292, panel);
        for (int k = 0; k < 9; k++) {
            cut(4 + k * 25, 6, 24, 16, UI, k);
        }
        for (int k = 0; k < 9; k++) {
            dyn(4 + k * 25, 6, 24, 16, 21, k);
        }
        end("/ui/4.ui");
        pairs(21, new int[0], 10, 11, 12, 13, 14, 15, 16, 17, 18);
        // kind 23: numbers; pairs 0-3 = HP bar, MP bar, experience bar, '/'
        pairs(23, new int[0], 102, 103, 104, 101);

        // /ui/20.ui: status: the hero (kind 22) and level, HP, MP, experience, gold, stats 0-3 (kind 23)
        int[] statusLayers = {20, 4, 6, 21, 22, 0, 1, 2, 3};
        page(20, 60, 200, 200, 1 + 2 * statusLayers.length);
        dyn(8, 8, 40, 60, 22, 0);
        for (int k = 0; k < statusLayers.length; k++) {
            cut(56, 8 + k * 18, 40, 14, UI, 110 + k);
            dyn(100, 11 + k * 18, 92, 10, 23, statusLayers[k]);
        }
        end("/ui/20.ui");
        mp(22, new String[0]);

        // /ui/21.ui: equipment: worn piece (kind 26), the bag's pieces (kind 29 layer 0), the chosen
        // piece's name (kind 27 layer 0) and stats 0-3 (kind 23), the look (kind 22)
        page(20, 60, 200, 200, 12);
        dyn(8, 8, 24, 24, 26, 0);
        dyn(8, 44, 184, 24, 29, 0);
        dyn(8, 76, 184, 14, 27, 0);
        dyn(150, 100, 40, 60, 22, 0);
        for (int k = 0; k < 4; k++) {
            cut(8, 100 + k * 18, 40, 14, UI, 115 + k);
            dyn(56, 103 + k * 18, 60, 10, 23, k);
        }
        end("/ui/21.ui");
        pairs(26, new int[0], 100);
        pairs(29, new int[] {20, 4}, 100);

        // /ui/22.ui: bag: 8x3 grid (kind 25), name (kind 27 layer 4), text (kind 24 layer 2), gold and count
        page(20, 60, 200, 200, 7);
        dyn(4, 4, 192, 72, 25, 0);
        dyn(4, 82, 192, 14, 27, 4);
        dyn(4, 100, 192, 40, 24, 2);
        cut(4, 150, 40, 14, UI, 114);
        dyn(48, 153, 80, 10, 23, 22);
        cut(4, 170, 40, 14, UI, 124);
        dyn(48, 173, 80, 10, 23, 23);
        end("/ui/22.ui");
        pairs(25, new int[] {4, 4, 20, 20}, 100);
        mp(24, new String[] {"color"}, white);

        // /ui/23.ui: skills: eight slots in 2 rows of 4 (kind 32), name (kind 24 layer 1), points
        page(20, 60, 200, 200, 11);
        for (int k = 0; k < 8; k++) {
            dyn(20 + k % 4 * 44, 10 + k / 4 * 40, 24, 24, 32, k);
        }
        dyn(8, 100, 184, 30, 24, 1);
        cut(8, 140, 40, 14, UI, 119);
        dyn(56, 143, 60, 10, 23, 31);
        end("/ui/23.ui");
        int[] skillPairs = new int[17];
        skillPairs[0] = 100;
        for (int k = 1; k < 17; k++) {
            skillPairs[k] = 106;
        }
        pairs(32, new int[0], skillPairs);

        // /ui/24.ui: refine: bag and worn pieces (kind 29 layer 1), name, stars (kind 28 layer 2),
        // icon and material cost (kind 37), material count (kind 36 layer = goods 43), stats 0-3
        page(20, 60, 200, 200, 17);
        dyn(8, 8, 184, 24, 29, 1);
        dyn(8, 40, 184, 14, 27, 6);
        dyn(8, 58, 184, 12, 28, 2);
        dyn(8, 76, 24, 24, 37, 0);
        cut(60, 80, 40, 14, UI, 120);
        dyn(104, 76, 40, 24, 37, 1);
        dyn(150, 83, 40, 10, 36, 43);
        cut(8, 108, 40, 14, UI, 114);
        dyn(56, 111, 80, 10, 23, 22);
        for (int k = 0; k < 4; k++) {
            cut(8, 128 + k * 16, 40, 14, UI, 115 + k);
            dyn(56, 131 + k * 16, 60, 10, 23, k);
        }
        end("/ui/24.ui");
        mp(28, new String[] {"star", "gap"}, 140, 12);
        mp(36, new String[0]);
        mp(37, new String[0]);

        // /ui/25.ui: quests: four rows of state mark (kind 38) and name (kind 39), layer = row of
        // the scrolled window (its colours /ui/39.mp are the teleport list's); the chosen task's text
        // (kind 24 layer 0), done/all
        page(20, 60, 200, 200, 11);
        for (int row = 0; row < 4; row++) {
            dyn(8, 10 + row * 16, 10, 10, 38, row);
            dyn(24, 8 + row * 16, 168, 14, 39, row);
        }
        dyn(8, 76, 184, 60, 24, 0);
        cut(8, 150, 40, 14, UI, 121);
        dyn(56, 153, 60, 10, 23, 27);
        end("/ui/25.ui");
        pairs(38, new int[0], 97, 98, 99);

        // /ui/26.ui: records: highest combo (kind 23 layer 30)
        page(20, 60, 200, 200, 2);
        cut(8, 8, 40, 14, UI, 122);
        dyn(56, 11, 60, 10, 23, 30);
        end("/ui/26.ui");

        // /ui/27.ui: world map: one cell per GameConfig.mapGrid entry (kind 48, layer = map id),
        // the name under the cursor (kind 27 layer 9)
        int[][] grid = {{23, 15, 61, 1, 8, 0, 58, 57, 46, 3}, {22, 14, 62, 4, 0, 0, 0, 56, 60, 36},
            {21, 13, 63, 5, 0, 26, 0, 34, 59, 38}, {20, 12, 0, 6, 0, 25, 0, 33, 47, 39},
            {0, 11, 9, 7, 50, 24, 27, 28, 48, 40}, {19, 18, 17, 10, 0, 51, 0, 29, 49, 41},
            {0, 0, 0, 16, 0, 52, 0, 30, 31, 32}, {45, 44, 43, 42, 0, 53, 54, 55, 0, 0}};
        int cells = 0;
        for (int[] r : grid) {
            for (int v : r) {
                cells += v > 0 ? 1 : 0;
            }
        }
        page(20, 60, 200, 200, 2 * cells + 1);
        for (int row = 0; row < grid.length; row++) {
            for (int col = 0; col < grid[row].length; col++) {
                if (grid[row][col] > 0) {
                    rect(6 + col * 19, 6 + row * 19, 18, 18, 0x304060);
                    dyn(6 + col * 19, 6 + row * 19, 18, 18, 48, grid[row][col]);
                }
            }
        }
        dyn(6, 170, 188, 14, 27, 9);
        end("/ui/27.ui");
        pairs(48, new int[0], 107, 108, 109);

        // /ui/28.ui: system: seven entries, kind 30 draws the chosen one over them
        page(20, 60, 200, 200, 14);
        for (int k = 0; k < 7; k++) {
            cut(60, 8 + k * 22, 80, 16, UI, 20 + k);
            dyn(60, 8 + k * 22, 80, 16, 30, k);
        }
        end("/ui/28.ui");
        pairs(30, new int[0], 30, 31, 32, 33, 34, 35, 36);

        // Popups. /ui/29.ui: quantity and total (selling from the bag)
        page(0, 0, 120, 48, 5);
        rect(2, 2, 116, 44, panel);
        cut(6, 6, 40, 14, UI, 124);
        dyn(50, 9, 60, 10, 23, 25);
        cut(6, 26, 40, 14, UI, 125);
        dyn(50, 29, 60, 10, 23, 24);
        end("/ui/29.ui");
        // /ui/30.ui: equip question: name (kind 27 layer 1), stats 0-3 with the piece (kind 23 100-103)
        page(0, 0, 150, 112, 11);
        rect(2, 2, 146, 108, panel);
        cut(6, 4, 96, 14, UI, 123);
        dyn(6, 22, 138, 14, 27, 1);
        for (int k = 0; k < 4; k++) {
            cut(6, 40 + k * 17, 40, 14, UI, 115 + k);
            dyn(56, 43 + k * 17, 60, 10, 23, 100 + k);
        }
        end("/ui/30.ui");
        // /ui/31.ui, 32.ui, 39.ui: the item, equipment and skill actions; kinds 33, 34, 43 draw the
        // chosen one
        int[] actKinds = {33, 34, 43};
        int[] actPages = {31, 32, 39};
        for (int a = 0; a < 3; a++) {
            int n = acts[a].length;
            page(0, 0, 64, 8 + n * 18, 1 + 2 * n);
            rect(2, 2, 60, 4 + n * 18, panel);
            for (int k = 0; k < n; k++) {
                cut(4, 4 + k * 18, 56, 16, UI, 40 + a * 20 + k);
                dyn(4, 4 + k * 18, 56, 16, actKinds[a], k);
            }
            end("/ui/" + actPages[a] + ".ui");
            int[] chosen = new int[n];
            for (int k = 0; k < n; k++) {
                chosen[k] = 50 + a * 20 + k;
            }
            pairs(actKinds[a], new int[0], chosen);
        }
        // /ui/33.ui: the four quick slots (kind 10), pair 0 cooldown shade, pair 1 cursor
        page(0, 0, 120, 60, 5);
        rect(2, 2, 116, 56, panel);
        for (int k = 0; k < 4; k++) {
            dyn(8 + k * 27, 8, 20, 20, 10, k);
        }
        end("/ui/33.ui");
        pairs(10, new int[0], 105, 100);

        // /ui/66.ui: quick menu (state 33); MenuView draws its title and entries
        page(60, 70, 120, 100, 1);
        rect(2, 2, 116, 96, panel);
        end("/ui/66.ui");

        // Equipment 41 and 42 (/equip/<id>.bin, equip/index.bin icons, look /equip/<id>.a):
        // utf8 text; s8 category (= slotCategories slot 1); s8 type (start stars); s16 icon; s8 level;
        // s32 value; s32 price; s8 rarity; s8; 12 x s16 attributes; s8 required level; s8;
        // 12 x s16 (unused); s8; s8; s8 n x {s8; s16 material goods; s8 extra cost}; s8; s16; s16;
        // s8 part count (>0: /equip/<id>.a)
        int[][] swords = {{41, 5, 50, 141}, {42, 12, 20, 142}};
        int[] swordColors = {0xB0B0C0, 0x60D0F0};
        for (int k = 0; k < 2; k++) {
            int[] sw = swords[k];
            png("/equip/" + sw[0], box(16, 16, swordColors[k]));
            begin();
            utf8(k == 0 ? "普通的铁剑。" : "锋利的钢剑。");
            b(1); b(1); s(sw[0]); b(0);
            i(100); i(50); b(0); b(0);
            for (int slot = 0; slot < 12; slot++) {
                s(slot == 0 ? sw[1] : slot == 4 ? sw[2] : 0);
            }
            b(0); b(0);
            for (int slot = 0; slot < 12; slot++) {
                s(0);
            }
            b(0); b(0);
            b(1);
            b(0); s(43); b(0);
            b(0); s(0); s(0);
            b(1);
            end("/equip/" + sw[0] + ".bin");
            begin();
            effects(sw[3], 0, 1, sw[3], 0, 3, sw[3], 1, 1, sw[3], 1, 3);
            end("/equip/" + sw[0] + ".a");
        }
        // Sprite sheets 40-43: refine star, hero with sword 41, with sword 42, chest (143 standing, 144 opening)
        sheet(40, box(10, 10, gold));
        sheet(41, box(16, 24, 0x6080F0));
        sheet(42, box(16, 24, 0x40C0E0));
        sheet(43, box(16, 16, 0x8A5A2A));
        act(140, 40, 0, 0, 0, 0);
        act(141, 41, -8, -24, 16, 24);
        act(142, 42, -8, -24, 16, 24);
        act(143, 43, -8, -16, 16, 16);
        act(144, 43, -8, -16, 16, 16);

        // Goods 43, the refine stone (Item: see the potions above); type 2, no effect
        png("/goods/43", box(16, 16, 0xA0A0A0));
        begin();
        utf8("精炼装备的材料。");
        b(0); b(2); b(0); s(43); s(10); b(0);
        i(0); i(0);
        b(0);
        b(0);
        effects();
        end("/goods/43.bin");

        // Skills 41-48 (the ce.bin rows): utf8 name; s8 level; s8; s8 category; s8; s16 icon;
        // s8 n x {s8; s16 needed skill}; s8 n x {s8 kind; s8; s8; s16}; s8 n (states); s8 n (triggers);
        // s8 n (effects)
        png("/skill/41", box(16, 16, 0xC060E0));
        for (int k = 0; k < 8; k++) {
            begin();
            utf8(SKILLS[k]);
            b(1); b(0); b(1); b(0); s(41);
            b(0); b(0); b(0); b(0); b(0);
            end("/skill/" + (41 + k) + ".bin");
        }
    }
}

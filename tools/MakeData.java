import java.awt.Color;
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
import javax.imageio.ImageIO;

/**
 * Writes the game data the code reads through MIDPHelper.ak(path) into src/main/resources,
 * each file in its plainest working form. Run from the project root: java tools/MakeData.java
 * All numbers are big-endian (DataInputStream). Texts and art are plain placeholders.
 */
public class MakeData {
    static final String ROOT = "src/main/resources";

    static ByteArrayOutputStream bytes;
    static DataOutputStream out;

    // ---- binary helpers ----

    static void begin() {
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
    }

    static void end(String path) throws IOException {
        out.flush();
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
    }

    /** Element type 0: filled rectangle in colour. */
    static void rect(int x, int y, int w, int h, int color) throws IOException {
        s(x); s(y); s(w); s(h); b(0); b(0); i(color);
    }

    /** Element type 2: UiElement of this kind (/ui/<kind>.mp), layer = index passed to paint. */
    static void dyn(int x, int y, int w, int h, int kind, int layer) throws IOException {
        s(x); s(y); s(w); s(h); b(2); b(0); i(kind); i(layer);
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

    /** A rectangle with a word centred on it, at (x, y) in g, in java.awt's default font. */
    static void button(Graphics2D g, int x, int y, int w, int h, int color, String word, int textColor) {
        g.setColor(new Color(color));
        g.fillRect(x, y, w, h);
        g.setColor(new Color(textColor));
        FontMetrics fm = g.getFontMetrics();
        g.drawString(word, x + (w - fm.stringWidth(word)) / 2, y + (h - fm.getHeight()) / 2 + fm.getAscent());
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
        String[] entries = {"New game", "Load", "Sound", "Help", "Quit"};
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
        out.writeUTF("Help (placeholder text)|"
                + "Arrow keys walk and choose.|"
                + "Up and down turn these pages.|"
                + "This is help line four.|"
                + "This is help line five.|"
                + "This is help line six.|"
                + "This is help line seven.|"
                + "This is help line eight.|"
                + "This is help line nine.|"
                + "This is help line ten.|"
                + "This is help line eleven.|"
                + "End of help.");
        end("/help.bin");

        // ===== New game: GameLoop state 15, 22, GameLoader, first map =====

        // GameScreen.loadStory("intro.dat"): readUTF, '|' breaks lines
        begin();
        out.writeUTF("A new game begins.|(placeholder story)");
        end("/intro.dat");

        // Sprite sheets (AnimSprite): 1 hero A, 2 hero B, 3 loading icon, 4 confirm mark
        sheet(1, box(16, 24, 0x3060E0));
        sheet(2, box(16, 24, 0xD03030));
        sheet(3, oval(16, 16, 0xE08020));
        sheet(4, arrow(8, 8, 0x40C060));
        // GameLoop.setState(22): loading icon 487; GameUtil2.loadAll: confirm mark 225
        act(487, 3, -8, -8, 0, 0);
        act(225, 4, -4, -4, 0, 0);
        // hero sprites, box 0 = body (movement and touch)
        act(100, 1, -8, -24, 16, 24);
        act(101, 2, -8, -24, 16, 24);

        // GameUtil2.loadAll: /hs.bin = s8 n; n x utf8 (loading tips)
        begin();
        b(1);
        utf8("Tip: walk with the arrow keys.");
        end("/hs.bin");

        // GameUtil2.loadAll: /base.bin = s8 n; n x {s8; utf8; s32} (none);
        // 12 stat slots {s8 level; utf8; s8; s8 kind (1 = s16); s8 group (0 = shared); s8 extra};
        // 9 keys {s8 code; s8 flag} -> activeKeys = {1} (one equipment slot)
        begin();
        b(0);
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
        s(1);
        s(1); utf8("Field"); b(1);
        end("/map/index.bin");
        // GameUtil2.loadCombat: s8 n; n x {s8 role type; utf8; s16 m; m x s16 equipment it may wear;
        // s8 p; p x {s8 row; s16 skill}} (the skills page and equipping need one per role type)
        // issue 14: role type 1 (both heroes) may wear equipment 61; no skill rows
        begin();
        b(1);
        b(1); utf8("侠客"); s(1); s(61); b(0);
        end("/ce.bin");
        // GameUtil2.loadEquips / loadSkills: s16 n; n x {s16 id; utf8 name; s16 imageId}
        // issue 14: equipment 61, sold in the weapon shop, given by the chest, offered by the trader
        begin();
        s(1);
        s(61); utf8("铁剑"); s(61);
        end("/equip/index.bin");
        begin();
        s(0);
        end("/skill/index.bin");
        // GameUtil2.loadGoods: s16 n; n x {s16 id; utf8 name; s16 imageId -> /goods/<imageId>}
        // goods 1 and 4 are the potions a new game starts with (World(false))
        begin();
        s(2);
        s(1); utf8("Red potion"); s(1);
        s(4); utf8("Blue potion"); s(4);
        end("/goods/index.bin");
        png("/goods/1", oval(16, 16, 0xD03030));
        png("/goods/4", oval(16, 16, 0x3060E0));
        // GameUtil2.loadTasks: s16 n; n x {s16 id; utf8 name}; at least one task
        begin();
        s(1);
        s(1); utf8("First task");
        end("/task/index.bin");
        // GameUtil2.loadWords: s8 n (none)
        begin();
        b(0);
        end("/word.bin");

        // Item(short): utf8 text; s8; s8 type; s8; s16 icon; s16 price; s8; s32; s32;
        // s8 n x {s8 stat; s8; s8 flag (0 flat); s16 amount}; s8 m (states); effects
        int[][] potions = {{1, 4, 50}, {4, 6, 30}};
        for (int[] p : potions) {
            begin();
            utf8(p[1] == 4 ? "Restores HP." : "Restores MP.");
            b(0); b(1); b(0); s(p[0]); s(10); b(0);
            i(20); i(10);             // issue 14: shop price (weight) 20, sell price 10
            b(1);
            b(p[1]); b(0); b(0); s(p[2]);
            b(0);
            effects();
            end("/goods/" + p[0] + ".bin");
        }

        // GameMap(int,false): the first map, id 1: a 20x25 town of 16 px tiles, two solid
        // tile images in a checker of 4x4-tile squares, one spawn point, walkable everywhere
        png("/mapblock/0", box(16, 16, 0x4C8C3C));
        png("/mapblock/1", box(16, 16, 0x5E9E4A));
        int w = 20;
        int h = 25;
        begin();
        byte[] name = "Field".getBytes(StandardCharsets.UTF_8);
        s(name.length);
        out.write(name);
        s(w); s(h);
        b(16); b(16);                 // tile size
        b(16); b(16);                 // cell size
        b(0);                         // map type: town
        b(2); b(0); b(1);             // block images /mapblock/0, /mapblock/1
        for (int col = 0; col < w; col++) {
            for (int row = 0; row < h; row++) {
                b((col / 4 + row / 4) % 2); b(1); b(0); b(0);
            }
        }
        s(1 + 4);                     // entries (issue 14: 4)
        b(6);                         // portal, subParam 1 = arrival point
        s(1); s(1); b(1); b(1);       // id, target map, subParam, facing
        b(0);                         // no scripts
        s(160); s(200);               // x, y
        effects();
        shopEntries();                // issue 14: two shops, a chest, a trader
        s(0);                         // no cell tiles
        for (int cell = 0; cell < w * h; cell++) {
            b(0);                     // collision: walkable
        }
        end("/map/1.map");
        // GameMap.buildMinimap: minimap background
        png("/other/map.png", box(64, 80, 0x2C5A2C));

        // World(false): /role/index.bin = s16 n; n x {s16 roleId; utf8 name}; two heroes
        begin();
        s(2);
        s(1); utf8("Hero A");
        s(2); utf8("Hero B");
        end("/role/index.bin");
        // RoleData(short,false): s8 type; s8 startLevel; s8 maxLevel; s8;
        // activeKeys x s16 equipId; s8 n x {s8 suffix; s8 minLevel; s8 maxLevel}; effects
        // (kind 0 stand, 1 walk at tiers 1 and 3, which cover all four facings)
        // RoleData.loadTable: /role/<id>_0.bin = one row {s8 level; s32 exp; 12 x s16 stats}
        // (slot 4 = HP, slot 6 = MP)
        for (int hero = 1; hero <= 2; hero++) {
            int sprite = 99 + hero;
            begin();
            b(1); b(1); b(1); b(0);
            s(0);
            b(1);
            b(0); b(1); b(1);
            effects(sprite, 0, 1, sprite, 0, 3, sprite, 1, 1, sprite, 1, 3);
            end("/role/" + hero + ".bin");
            begin();
            b(1);
            i(0);
            for (int slot = 0; slot < 12; slot++) {
                s(slot == 4 ? 100 : slot == 6 ? 50 : 10);
            }
            end("/role/" + hero + "_0.bin");
        }

        // Pages every map load opens: 1 HUD, 5 message ticker (kind 40), 7 notice (kind 27
        // layer 8 = map name), 4 menu frame and 20-28 the nine menu pages
        page(0, 0, 240, 20, 1);
        rect(3, 3, 234, 14, panel);
        end("/ui/1.ui");
        page(20, 40, 200, 36, 2);
        rect(4, 4, 192, 28, panel);
        dyn(8, 8, 184, 20, 40, 0);
        end("/ui/5.ui");
        mp(40, new String[0]);
        page(60, 24, 120, 28, 2);
        rect(4, 4, 112, 20, panel);
        dyn(6, 5, 108, 18, 27, 8);
        end("/ui/7.ui");
        page(0, 10, 240, 300, 1);
        rect(4, 4, 232, 292, panel);
        end("/ui/4.ui");
        for (int p = 20; p <= 28; p++) {
            page(20, 60, 200, 200, 0);
            end("/ui/" + p + ".ui");
        }
        // GameScreen: town music once the curtain opens
        midi("/sound/city.mid");

        shopData();
    }

    // ===== issue 14: shop and trade =====

    /** Element type 1: the cut `row` of the UI image `res` (/ui/<res> plus /ui/<res>.bin). */
    static void cut(int x, int y, int w, int h, int res, int row) throws IOException {
        s(x); s(y); s(w); s(h); b(1); b(0); i(res << 16 | row);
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
        String[] color = {"color"};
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

        // UI image 60: the bag popup words for goods (rows 0-3, highlighted 4-7), the shop
        // cursor (8), the labels 价格 (9), 金钱 (10), 数量 (11), 总价 (12), and the bag popup words
        // for equipment (13-14, highlighted 15-16), in one column of 48x16 cuts
        String[] words = {"使用", "快捷", "设置", "出售"};
        String[] labels = {"价格", "金钱", "数量", "总价"};
        String[] equipWords = {"装备", "出售"};
        BufferedImage ui = image(48, 16 * 17);
        Graphics2D g = ui.createGraphics();
        for (int k = 0; k < 4; k++) {
            button(g, 0, k * 16, 48, 16, 0x3A3A3A, words[k], 0xFFFFFF);
            button(g, 0, (k + 4) * 16, 48, 16, 0xF0C020, words[k], 0x000000);
            button(g, 0, (k + 9) * 16, 48, 16, panel, labels[k], 0xFFFFFF);
        }
        for (int k = 0; k < 2; k++) {
            button(g, 0, (k + 13) * 16, 48, 16, 0x3A3A3A, equipWords[k], 0xFFFFFF);
            button(g, 0, (k + 15) * 16, 48, 16, 0xF0C020, equipWords[k], 0x000000);
        }
        g.setColor(new Color(0xF0C020));
        g.fillRect(0, 8 * 16, 22, 3);
        g.dispose();
        png("/ui/60", ui);
        begin();
        s(0);
        b(17);
        for (int k = 0; k < 17; k++) {
            b(k); s(0); s(k * 16); b(k == 8 ? 22 : 48); b(k == 8 ? 3 : 16);
        }
        end("/ui/60.bin");
        // GameUtil.drawDigits: digit d at x = 7d, 7x7 cells
        BufferedImage digits = image(70, 7);
        g = digits.createGraphics();
        g.setColor(new Color(0xFFFFFF));
        g.setFont(g.getFont().deriveFont(9f));
        for (int d = 0; d < 10; d++) {
            g.drawString(String.valueOf(d), d * 7 + 1, 7);
        }
        g.dispose();
        png("/other/num1.png", digits);

        // /ui/6.ui: the shop; kind 25 layer 1 = the goods grid (gap x, gap y, cell w, cell h,
        // cursor cut), kind 27 layer 2 = the name, kind 23 layers 26 and 22 = price and gold
        page(0, 0, 200, 120, 7);
        rect(4, 4, 192, 112, panel);
        dyn(12, 12, 176, 40, 25, 1);
        dyn(12, 56, 176, 16, 27, 2);
        cut(12, 76, 48, 16, 60, 9);
        dyn(64, 80, 80, 8, 23, 26);
        cut(12, 96, 48, 16, 60, 10);
        dyn(64, 100, 80, 8, 23, 22);
        end("/ui/6.ui");
        mp(25, new String[] {"gapX", "gapY", "width", "height", "cursor", "cut"}, 4, 4, 18, 18, 60, 8);
        mp(23, new String[0]);

        // /ui/29.ui: the quantity; kind 23 layers 25 and 24 = count and total
        page(0, 0, 160, 48, 5);
        rect(4, 4, 152, 40, panel);
        cut(8, 6, 48, 16, 60, 11);
        dyn(60, 10, 80, 8, 23, 25);
        cut(8, 26, 48, 16, 60, 12);
        dyn(60, 30, 80, 8, 23, 24);
        end("/ui/29.ui");

        // /ui/31.ui: the bag popup for goods: use, quick item, shortcut, sell; kind 33 layer k
        // draws the highlighted cut k when the cursor is on it
        page(150, 120, 56, 72, 9);
        rect(0, 0, 56, 72, panel);
        for (int k = 0; k < 4; k++) {
            cut(4, 4 + k * 16, 48, 16, 60, k);
            dyn(4, 4 + k * 16, 48, 16, 33, k);
        }
        end("/ui/31.ui");
        mp(33, new String[] {"use", "cut", "quick", "cut", "shortcut", "cut", "sell", "cut"},
                60, 4, 60, 5, 60, 6, 60, 7);

        // /ui/32.ui: the bag popup for equipment: wear, sell; kind 34 as kind 33 above
        page(150, 120, 56, 40, 5);
        rect(0, 0, 56, 40, panel);
        for (int k = 0; k < 2; k++) {
            cut(4, 4 + k * 16, 48, 16, 60, 13 + k);
            dyn(4, 4 + k * 16, 48, 16, 34, k);
        }
        end("/ui/32.ui");
        mp(34, new String[] {"wear", "cut", "sell", "cut"}, 60, 15, 60, 16);

        // /ui/37.ui: the trader's offer; kind 27 layer 3 = its name, kind 24 layer 4 = its text
        page(0, 0, 200, 80, 3);
        rect(4, 4, 192, 72, panel);
        dyn(12, 10, 176, 16, 27, 3);
        dyn(12, 30, 176, 40, 24, 4);
        end("/ui/37.ui");
        mp(24, color, 0xFFFFFF);
    }
}

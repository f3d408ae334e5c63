import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * The world: the actor pool and the live actors, the stage's records, the keys, the canvas and
 * the loop.
 */
public class Game implements Runnable {

    /**
     * One type per kind; kinds 12 and 25 are never used.
     */
    public static ActorType[] types;
    public static Image[] images;
    public static byte[] recordData = new byte[0];
    public static int[] recordBase = new int[0];
    public static Actor[] actors = new Actor[160];
    public static int actorCount;
    /**
     * The record that spawn loads from: kind 0, one stat of 6, so a spawned enemy dies in a
     * six-tick blast and a dropped pickup outlives the blast that dropped it. Spawned actors get
     * flag bit 8, so out of view they keep running and their timed states still end.
     */
    public static byte[] spawnRecord = {0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6};
    public static Actor lastSpawned;
    /**
     * The height of a line of text.
     */
    public static int lineHeight = 12;
    public static final int KINDS = 29;
    private static Random random = new Random();
    private static int keysDown;
    private static int pressedLatch;
    private static int releasedLatch;
    private static int pressed;
    private static int released;
    private static int held;
    /**
     * recordAt[i] is where actors[i]'s record starts in recordData, or -1 for a spawned actor.
     */
    private static int[] recordAt = new int[160];
    private static Actor[] free = new Actor[160];
    private static int freeCount;
    public Screen screen;
    private volatile boolean running;

    public Game() {
        for (freeCount = 0; freeCount < free.length; ++freeCount) {
            free[freeCount] = new Actor(this);
        }
        Game.actorCount = 0;
        Game.types = ActorType.load("/types.txt", KINDS);
        Game.loadImages();
        Game.lineHeight = Font.getDefaultFont().getHeight();
        TileMap.loadTables();
        Stage.messages = readLines("/text.txt");
        this.screen = new Screen(this);
    }

    /**
     * One flat-coloured placeholder sheet per kind, /kN.png, and the pierce bomb sheet.
     */
    public static void loadImages() {
        Game.images = new Image[KINDS];
        try {
            for (int i = 0; i < KINDS; ++i) {
                if (Game.types[i] != null) {
                    Game.images[i] = Image.createImage("/k" + i + ".png");
                }
            }
            Stage.defaultImage = Game.images[16];
            Stage.bossImages[1] = Image.createImage("/pierce.png");
        }
        catch (Exception e) {
            throw new RuntimeException("missing sheet: " + e.getMessage());
        }
    }

    public static int readShort(byte[] data, int off) {
        return (short)(((data[off] & 0xFF) << 8) | (data[off + 1] & 0xFF));
    }

    public static int readInt(byte[] data, int off) {
        return ((data[off] & 0xFF) << 24) | ((data[off + 1] & 0xFF) << 16) | ((data[off + 2] & 0xFF) << 8) | (data[off + 3] & 0xFF);
    }

    private static void writeShort(byte[] data, int off, int v) {
        data[off] = (byte)(v >> 8);
        data[off + 1] = (byte)v;
    }

    public static int randRange(int lo, int hi) {
        return lo + random.nextInt(hi - lo + 1);
    }

    /**
     * The PNG resource with the bytes of its PLTE chunk replaced by the palette resource (plain
     * RGB bytes) and the chunk's CRC written anew.
     */
    public static Image loadSprite(String png, String plt) {
        byte[] data = readBytes(png);
        byte[] palette = readBytes(plt);
        int off = 8;
        while (off + 8 < data.length) {
            int length = readInt(data, off);
            if (data[off + 4] == 'P' && data[off + 5] == 'L' && data[off + 6] == 'T' && data[off + 7] == 'E') {
                System.arraycopy(palette, 0, data, off + 8, Math.min(length, palette.length));
                int crc = crc32(data, off + 4, length + 4);
                data[off + 8 + length] = (byte)(crc >> 24);
                data[off + 9 + length] = (byte)(crc >> 16);
                data[off + 10 + length] = (byte)(crc >> 8);
                data[off + 11 + length] = (byte)crc;
                break;
            }
            off += length + 12;
        }
        return Image.createImage(data, 0, data.length);
    }

    private static int crc32(byte[] data, int off, int len) {
        int crc = 0xFFFFFFFF;
        for (int i = off; i < off + len; ++i) {
            crc ^= data[i] & 0xFF;
            for (int k = 0; k < 8; ++k) {
                crc = ((crc & 1) != 0) ? ((crc >>> 1) ^ 0xEDB88320) : (crc >>> 1);
            }
        }
        return ~crc;
    }

    public static byte[] readBytes(String name) {
        try {
            InputStream in = Game.class.getResourceAsStream(name);
            byte[] buf = new byte[4096];
            int n = 0;
            int r;
            while ((r = in.read(buf, n, buf.length - n)) > 0) {
                n += r;
                if (n == buf.length) {
                    byte[] bigger = new byte[buf.length * 2];
                    System.arraycopy(buf, 0, bigger, 0, n);
                    buf = bigger;
                }
            }
            in.close();
            byte[] out = new byte[n];
            System.arraycopy(buf, 0, out, 0, n);
            return out;
        }
        catch (Exception e) {
            throw new RuntimeException("missing resource " + name);
        }
    }

    /**
     * The resource's lines, without blank lines and lines starting with ';'.
     */
    public static String[] readLines(String name) {
        String text = new String(readBytes(name));
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            if (line.length() > 0 && line.charAt(0) != ';') {
                lines.addElement(line);
            }
            start = end + 1;
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    /**
     * The numbers of a line, in order; words are skipped.
     */
    public static int[] numbers(String line) {
        int[] v = new int[line.length()];
        int n = 0;
        int i = 0;
        while (i < line.length()) {
            int j = line.indexOf(' ', i);
            if (j < 0) {
                j = line.length();
            }
            if (j > i) {
                try {
                    v[n] = Integer.parseInt(line.substring(i, j));
                    ++n;
                }
                catch (NumberFormatException e) {
                    // a word
                }
            }
            i = j + 1;
        }
        int[] out = new int[n];
        System.arraycopy(v, 0, out, 0, n);
        return out;
    }

    /**
     * Returns every live actor to the pool and drops the records.
     */
    public static void clearActors() {
        while (Game.actorCount > 0) {
            Actor a = Game.actors[--Game.actorCount];
            Game.actors[Game.actorCount] = null;
            a.reset();
            free[freeCount++] = a;
        }
        Game.lastSpawned = null;
    }

    /**
     * Packs the record lines (kind state flags x y tag stats...) into recordData and loads an
     * actor from each. Returns how many of them are enemies.
     */
    public static int loadRecords(String[] lines, int from) {
        int count = lines.length - from;
        Game.recordBase = new int[count];
        int size = 0;
        for (int i = 0; i < count; ++i) {
            Game.recordBase[i] = size;
            size += 18 + numbers(lines[from + i]).length - 6;
        }
        Game.recordData = new byte[size];
        int enemies = 0;
        for (int i = 0; i < count; ++i) {
            int[] v = numbers(lines[from + i]);
            int off = Game.recordBase[i];
            Game.recordData[off + 2] = (byte)v[0];
            Game.recordData[off + 3] = (byte)v[1];
            Game.recordData[off + 4] = (byte)v[2];
            Game.recordData[off + 5] = (byte)(v.length - 6);
            writeShort(Game.recordData, off + 6, v[3]);
            writeShort(Game.recordData, off + 8, v[4]);
            writeShort(Game.recordData, off + 10, v[5]);
            for (int k = 6; k < v.length; ++k) {
                Game.recordData[off + 12 + k] = (byte)v[k];
            }
            Game.lastSpawned = take(Game.recordData, off, off);
            if (" 0 1 2 3 4 7 9 10 19 22 23 24 ".indexOf(" " + v[0] + " ") >= 0) {
                ++enemies;
            }
        }
        return enemies;
    }

    private static Actor take(byte[] data, int off, int record) {
        Actor a = free[--freeCount];
        a.slot = (short)Game.actorCount;
        Game.actors[Game.actorCount] = a;
        recordAt[Game.actorCount] = record;
        ++Game.actorCount;
        a.loadFrom(data, off);
        a.tag = readShort(data, off + 10);
        return a;
    }

    public static Actor spawn(int state, boolean flip, int x, int y) {
        Game.spawnRecord[3] = (byte)state;
        Game.spawnRecord[4] = (byte)(flip ? 9 : 8);
        writeShort(Game.spawnRecord, 6, x);
        writeShort(Game.spawnRecord, 8, y);
        Game.lastSpawned = take(Game.spawnRecord, 0, -1);
        return Game.lastSpawned;
    }

    /**
     * True when tag is set and a live actor with that tag is in the 240 x 320 view.
     */
    public boolean hasTag(int tag) {
        if (tag == 0) {
            return false;
        }
        for (int i = 0; i < Game.actorCount; ++i) {
            Actor a = Game.actors[i];
            if (a.tag == tag && !a.dead) {
                byte[] p = a.hitbox();
                int rx = a.x - TileMap.camX;
                int ry = a.y - TileMap.camY;
                if (rx + p[2] > 0 && rx + p[0] < 240 && ry + p[3] > 0 && ry + p[1] < 320) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes a back into its record; a dead actor then leaves the live list and goes back to the
     * pool.
     */
    public void markDirty(Actor a) {
        int i = a.slot;
        if (recordAt[i] >= 0) {
            a.save(Game.recordData, recordAt[i]);
        }
        if (a.dead) {
            for (int k = i; k < Game.actorCount - 1; ++k) {
                Game.actors[k] = Game.actors[k + 1];
                recordAt[k] = recordAt[k + 1];
                Game.actors[k].slot = (short)k;
            }
            Game.actors[--Game.actorCount] = null;
            a.reset();
            free[freeCount++] = a;
        }
    }

    /**
     * Key bits: 1 left, 2 right, 4 up, 8 down, 16 bomb, 256 the second action.
     */
    public static void setKey(int bit, boolean down) {
        if (down) {
            keysDown |= bit;
            pressedLatch |= bit;
        }
        else {
            keysDown &= ~bit;
            releasedLatch |= bit;
        }
    }

    /**
     * Takes the keys that went down or up since the last tick; a tap shorter than a tick counts
     * as held for one tick and released on the next.
     */
    public static void pollKeys() {
        pressed = pressedLatch;
        released = releasedLatch & ~pressedLatch;
        held = keysDown | pressed;
        releasedLatch = releasedLatch & pressedLatch & ~keysDown;
        pressedLatch = 0;
    }

    public static boolean keyPressed(int key) {
        return (pressed & key) != 0;
    }

    public static boolean keyReleased(int key) {
        return (released & key) != 0;
    }

    public static boolean keyHeld(int key) {
        return (held & key) != 0;
    }

    /**
     * One tick of play: input, the actors, the stage's rules, the camera.
     */
    public void tick() {
        pollKeys();
        if (Stage.scriptPending) {
            if (keyPressed(16)) {
                Stage.closeScript();
            }
        }
        else if (Stage.gameOver == 0) {
            Actor.handleInput();
            for (int i = 0; i < Game.actorCount; ++i) {
                Actor a = Game.actors[i];
                a.update();
                if (Game.actors[i] != a) {
                    --i;
                }
            }
        }
        Stage.tick();
        TileMap.scroll();
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        TileMap.draw(g);
        // what lies on the floor (crumbling floor, door, pickups) first, the rest over it
        for (int pass = 0; pass < 2; ++pass) {
            for (int i = 0; i < Game.actorCount; ++i) {
                int k = Game.actors[i].kind;
                if ((k == 11 || k == 13 || k == 21) == (pass == 0)) {
                    Game.actors[i].draw(g, TileMap.camX, TileMap.camY);
                }
            }
        }
        Stage.drawHud(g);
    }

    public void start() {
        this.running = true;
        new Thread(this).start();
    }

    public void stop() {
        this.running = false;
    }

    public void run() {
        while (this.running) {
            long t = System.currentTimeMillis();
            this.tick();
            this.screen.repaint();
            this.screen.serviceRepaints();
            long rest = 50 - (System.currentTimeMillis() - t);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            }
            catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * The full-screen canvas: paints the game and turns the phone's keys into key bits.
     */
    public static class Screen extends Canvas {

        private Game game;

        public Screen(Game game) {
            this.game = game;
            this.setFullScreenMode(true);
        }

        protected void paint(Graphics g) {
            this.game.paint(g);
        }

        private int bit(int keyCode) {
            // the number keys, as phones lay them out, then the device's own game actions
            switch (keyCode) {
                case Canvas.KEY_NUM0:
                case Canvas.KEY_STAR:
                case Canvas.KEY_POUND: {
                    return 256;
                }
                case Canvas.KEY_NUM4: {
                    return 1;
                }
                case Canvas.KEY_NUM6: {
                    return 2;
                }
                case Canvas.KEY_NUM2: {
                    return 4;
                }
                case Canvas.KEY_NUM8: {
                    return 8;
                }
                case Canvas.KEY_NUM5: {
                    return 16;
                }
            }
            switch (this.getGameAction(keyCode)) {
                case Canvas.LEFT: {
                    return 1;
                }
                case Canvas.RIGHT: {
                    return 2;
                }
                case Canvas.UP: {
                    return 4;
                }
                case Canvas.DOWN: {
                    return 8;
                }
                case Canvas.FIRE: {
                    return 16;
                }
                case Canvas.GAME_A: {
                    return 256;
                }
            }
            return 0;
        }

        protected void keyPressed(int keyCode) {
            setKey(this.bit(keyCode), true);
        }

        protected void keyReleased(int keyCode) {
            setKey(this.bit(keyCode), false);
        }
    }
}

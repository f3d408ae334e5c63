import javax.microedition.lcdui.Graphics;

/*
 * The stage's grid (tile types, movement values, breakable blocks), the stage tables and the
 * camera.
 */
public class TileMap {

    public static int cellSize = 24;
    public static int cellHeight = 24;
    public static int columns;
    public static int rows;
    public static int camX;
    public static int camY;
    public static int offsetX;
    /**
     * Per stage: a count n, then n pairs of kind and weight.
     */
    public static byte[] weightTable;
    /**
     * Where each stage's weightTable block starts.
     */
    public static int[] weightStart;
    /**
     * Per world, at spawnTable[mapIndex[world]]: a count, then the pickup states a boss drops.
     */
    public static int[] spawnTable;
    public static int[] mapIndex;
    /**
     * Per world, 12 weights for pickup states 0..11.
     */
    public static int[] probTable;
    /**
     * The cell indices of the rail cells (movement value 6).
     */
    public static int[] railCells = new int[0];
    private static byte[] tiles = new byte[0];
    private static byte[] values = new byte[0];
    private static byte[] blocks = new byte[0];
    private static Actor target;
    private static boolean jump;
    /**
     * Map characters and, at the same index, their tile type and movement value: wall, floor,
     * block, pit, plateau, block on the plateau, ground edge, stairs, fast path, rail.
     */
    private static final String CHARS = "#.+~^%-=>@";
    private static final byte[] TILE = {1, 0, 0, 3, 5, 5, 0, 0, 0, 0};
    private static final byte[] VALUE = {1, 0, 0, 1, 5, 5, -1, 4, 2, 6};
    private static final int[] COLOR = {0x505050, 0x2E7D32, 0x2E7D32, 0x102040, 0x7CB342, 0x7CB342, 0x388E3C, 0x9E9D24, 0x00897B, 0x8E24AA};

    /**
     * Reads /tables.txt: a "w" line per stage, then a "d" line (boss drops) and a "p" line (drop
     * weights) per world.
     */
    public static void loadTables() {
        String[] lines = Game.readLines("/tables.txt");
        int[] w = new int[512];
        int[] d = new int[128];
        int[] p = new int[60];
        int wn = 0;
        int dn = 0;
        int pn = 0;
        int stages = 0;
        int worlds = 0;
        TileMap.mapIndex = new int[5];
        for (int i = 0; i < lines.length; ++i) {
            int[] v = Game.numbers(lines[i]);
            int[] into = (lines[i].charAt(0) == 'w') ? w : (lines[i].charAt(0) == 'd') ? d : p;
            int at = (into == w) ? wn : (into == d) ? dn : pn;
            System.arraycopy(v, 0, into, at, v.length);
            if (into == w) {
                wn += v.length;
                ++stages;
            }
            else if (into == d) {
                TileMap.mapIndex[worlds++] = dn;
                dn += v.length;
            }
            else {
                pn += v.length;
            }
        }
        TileMap.weightTable = new byte[wn];
        for (int i = 0; i < wn; ++i) {
            TileMap.weightTable[i] = (byte)w[i];
        }
        TileMap.spawnTable = new int[dn];
        System.arraycopy(d, 0, TileMap.spawnTable, 0, dn);
        TileMap.probTable = new int[pn];
        System.arraycopy(p, 0, TileMap.probTable, 0, pn);
        Actor.buildWeightStart(stages);
    }

    /**
     * Reads the map from lines[from]: "columns rows", then a line of characters per row. Returns
     * the index of the first line after the map.
     */
    public static int load(String[] lines, int from) {
        int[] size = Game.numbers(lines[from]);
        TileMap.columns = size[0];
        TileMap.rows = size[1];
        TileMap.tiles = new byte[size[0] * size[1]];
        TileMap.values = new byte[size[0] * size[1]];
        TileMap.blocks = new byte[size[0] * size[1]];
        int rails = 0;
        for (int r = 0; r < TileMap.rows; ++r) {
            String line = lines[from + 1 + r];
            for (int c = 0; c < TileMap.columns; ++c) {
                int k = CHARS.indexOf(line.charAt(c));
                int i = r * TileMap.columns + c;
                TileMap.tiles[i] = TILE[k];
                TileMap.values[i] = VALUE[k];
                TileMap.blocks[i] = (byte)((k == 2 || k == 5) ? 1 : 0);
                if (VALUE[k] == 6) {
                    ++rails;
                }
            }
        }
        TileMap.railCells = new int[rails];
        Actor.railCount = 0;
        for (int i = 0; i < TileMap.values.length; ++i) {
            if (TileMap.values[i] == 6) {
                TileMap.railCells[Actor.railCount++] = i;
            }
        }
        return from + 1 + TileMap.rows;
    }

    private static boolean inside(int col, int row) {
        return col >= 0 && row >= 0 && col < TileMap.columns && row < TileMap.rows;
    }

    public static int tileAt(int col, int row) {
        return inside(col, row) ? TileMap.tiles[row * TileMap.columns + col] : 1;
    }

    public static int blockAt(int col, int row) {
        return inside(col, row) ? TileMap.blocks[row * TileMap.columns + col] : 0;
    }

    /**
     * The movement value of the cell holding pixel x, y; a standing block and anything outside
     * the map read as 1.
     */
    public static int terrainAt(int x, int y) {
        if (x < 0 || y < 0 || !inside(x / TileMap.cellSize, y / TileMap.cellHeight)) {
            return 1;
        }
        int i = (y / TileMap.cellHeight) * TileMap.columns + x / TileMap.cellSize;
        return (TileMap.blocks[i] == 1) ? 1 : TileMap.values[i];
    }

    /**
     * Removes the block; the cell may then drop a pickup rolled from the world's weights.
     */
    public static void clearCell(int col, int row) {
        TileMap.blocks[row * TileMap.columns + col] = 0;
        int drop = Actor.rollDrop();
        if (drop >= 0) {
            Game.spawnRecord[2] = 21;
            Game.spawn(drop, false, col * TileMap.cellSize + (TileMap.cellSize >> 1), row * TileMap.cellHeight);
        }
    }

    /**
     * A random cell index with no wall, pit or block.
     */
    public static int randomCell() {
        int i;
        do {
            i = Game.randRange(0, TileMap.values.length - 1);
        } while (TileMap.values[i] == 1 || TileMap.blocks[i] != 0);
        return i;
    }

    public static int cellIndex(int col, int row) {
        return row * TileMap.columns + col;
    }

    public static int cellAt(int x, int y) {
        return cellIndex(x / TileMap.cellSize, y / TileMap.cellHeight);
    }

    /**
     * Points the camera at a: with b it jumps there, otherwise it scrolls there.
     */
    public static void place(Actor a, boolean b) {
        TileMap.target = a;
        TileMap.jump = b;
        if (b) {
            TileMap.scroll();
        }
    }

    /**
     * Moves the view toward the placed actor, at most 12 pixels a tick unless it jumps, and keeps
     * it on the map; the top 16 pixels of the screen are the HUD's.
     */
    public static void scroll() {
        int w = TileMap.columns * TileMap.cellSize;
        int h = TileMap.rows * TileMap.cellHeight;
        TileMap.offsetX = (w < 240) ? (240 - w) / 2 : 0;
        if (TileMap.target == null) {
            return;
        }
        int tx = Math.max(0, Math.min(TileMap.target.x - 120, w - 240));
        int ty = Math.max(-16, Math.min(TileMap.target.y - 160, h - 320));
        if (TileMap.jump) {
            TileMap.camX = tx;
            TileMap.camY = ty;
            TileMap.jump = false;
        }
        else {
            TileMap.camX += Math.max(-12, Math.min(12, tx - TileMap.camX));
            TileMap.camY += Math.max(-12, Math.min(12, ty - TileMap.camY));
        }
    }

    public static void draw(Graphics g) {
        g.setClip(0, 0, 240, 320);
        for (int r = Math.max(0, TileMap.camY / TileMap.cellHeight); r < TileMap.rows && r * TileMap.cellHeight - TileMap.camY < 320; ++r) {
            for (int c = TileMap.camX / TileMap.cellSize; c < TileMap.columns && c * TileMap.cellSize - TileMap.camX < 240; ++c) {
                int i = r * TileMap.columns + c;
                int sx = c * TileMap.cellSize - TileMap.camX + TileMap.offsetX;
                int sy = r * TileMap.cellHeight - TileMap.camY;
                int k = 0;
                while (TILE[k] != TileMap.tiles[i] || VALUE[k] != TileMap.values[i]) {
                    ++k;
                }
                g.setColor(COLOR[k]);
                g.fillRect(sx, sy, TileMap.cellSize, TileMap.cellHeight);
                if (TileMap.blocks[i] != 0) {
                    g.setColor(0x8D6E63);
                    g.fillRect(sx + 1, sy + 1, TileMap.cellSize - 2, TileMap.cellHeight - 2);
                }
            }
        }
    }
}

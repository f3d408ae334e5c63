import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/*
 * One kind's animation, boxes and movement, read from the types resource.
 */
public class ActorType {

    public int id;
    /**
     * frameTimes[state] holds pairs (frame, ticks), one pair per step of that state's animation.
     */
    public int[][] frameTimes;
    public int[] frameCounts;
    /**
     * The state entered when a state's animation ends; frameTimes.length ends the actor's life.
     */
    public int[] groups;
    /**
     * velX, velY, accelX, accelY per state.
     */
    public int[] deltas;
    /**
     * Per frame: the hit box (left, top, right, bottom from x, y), which is also the drawn area.
     */
    public byte[] pointsA;
    /**
     * Per frame: the second box, read by Actor.overlaps.
     */
    public byte[] pointsB;

    public int frameAt(int state, int index) {
        if (state < 0 || state >= this.frameCounts.length || index < 0 || index >= this.frameCounts[state]) {
            return -1;
        }
        return this.frameTimes[state][index << 1];
    }

    public void draw(Graphics g, int x, int y, boolean flipH, boolean flipV, int frame) {
        Image sheet = Game.images[this.id];
        if (frame < 0 || sheet == null) {
            return;
        }
        int left = this.pointsA[frame << 2];
        int top = this.pointsA[(frame << 2) + 1];
        int w = Math.min(this.pointsA[(frame << 2) + 2] - left, sheet.getWidth());
        int h = Math.min(this.pointsA[(frame << 2) + 3] - top, sheet.getHeight());
        if (w <= 0 || h <= 0) {
            return;
        }
        int transform = Sprite.TRANS_NONE;
        if (flipH) {
            left = -left - w;
            transform = flipV ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR;
        }
        else if (flipV) {
            transform = Sprite.TRANS_MIRROR_ROT180;
        }
        if (flipV) {
            top = -top - h;
        }
        g.setClip(0, 0, 240, 320);
        g.drawRegion(sheet, 0, 0, w, h, transform, x + left, y + top, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Reads every kind from the types resource: "k id" starts a kind, "f" adds a frame's two
     * boxes, "s" adds a state (group or e for the end, velX velY accelX accelY, then frame and
     * ticks pairs).
     */
    public static ActorType[] load(String name, int count) {
        ActorType[] types = new ActorType[count];
        String[] lines = Game.readLines(name);
        int i = 0;
        while (i < lines.length) {
            int[] v = Game.numbers(lines[i]);
            ActorType t = new ActorType();
            t.id = v[0];
            int frames = 0;
            int states = 0;
            int j = i + 1;
            for (; j < lines.length && !lines[j].startsWith("k"); ++j) {
                if (lines[j].startsWith("f")) {
                    ++frames;
                }
                else {
                    ++states;
                }
            }
            t.pointsA = new byte[frames * 4];
            t.pointsB = new byte[frames * 4];
            t.frameTimes = new int[states][];
            t.frameCounts = new int[states];
            t.groups = new int[states];
            t.deltas = new int[states * 4];
            int f = 0;
            int s = 0;
            for (int k = i + 1; k < j; ++k) {
                v = Game.numbers(lines[k]);
                if (lines[k].startsWith("f")) {
                    for (int n = 0; n < 4; ++n) {
                        t.pointsA[f * 4 + n] = (byte)v[n];
                        t.pointsB[f * 4 + n] = (byte)v[4 + n];
                    }
                    ++f;
                }
                else {
                    t.groups[s] = (lines[k].indexOf('e') > 0) ? states : v[0];
                    int first = (lines[k].indexOf('e') > 0) ? 0 : 1;
                    for (int n = 0; n < 4; ++n) {
                        t.deltas[s * 4 + n] = v[first + n];
                    }
                    t.frameTimes[s] = new int[v.length - first - 4];
                    System.arraycopy(v, first + 4, t.frameTimes[s], 0, t.frameTimes[s].length);
                    t.frameCounts[s] = t.frameTimes[s].length / 2;
                    ++s;
                }
            }
            types[t.id] = t;
            i = j;
        }
        return types;
    }
}

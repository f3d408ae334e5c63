import java.lang.reflect.Field;
import java.util.Random;

/**
 * Test helper: installs MicroEmulator's headless device once, makes the one Game, and drives it
 * through its own loop (Game.tick) and key state.
 */
final class Play {

    static Game game;

    private Play() {
    }

    static Game game() {
        if (game == null) {
            org.microemu.app.Headless.main(new String[0]);
            game = new Game();
        }
        return game;
    }

    static void seed(long seed) throws Exception {
        Field f = Game.class.getDeclaredField("random");
        f.setAccessible(true);
        f.set(null, new Random(seed));
    }

    /** Starts play as at launch, at stage first (-1 the tutorial), with fixed dice. */
    static void launch(int first) throws Exception {
        game();
        seed(7);
        Stage.first = first;
        Stage.launch();
        Game.setKey(~0, false);
        Game.pollKeys();
        Game.pollKeys();
    }

    /** Loads a map of the given rows and the records (kind state flags x y tag stats...). */
    static void map(String[] rows, String... records) throws Exception {
        launch(0);
        String[] lines = new String[1 + rows.length + records.length];
        lines[0] = rows[0].length() + " " + rows.length;
        System.arraycopy(rows, 0, lines, 1, rows.length);
        System.arraycopy(records, 0, lines, 1 + rows.length, records.length);
        Game.clearActors();
        TileMap.load(lines, 0);
        Stage.enemyCount = Game.loadRecords(lines, 1 + rows.length);
        TileMap.place(Actor.hero, true);
    }

    static void tick(int n) {
        for (int i = 0; i < n; ++i) {
            game.tick();
        }
    }

    static void press(int key) {
        Game.setKey(key, true);
    }

    static void release(int key) {
        Game.setKey(key, false);
    }

    /** Holds key for n ticks, then lets it go. */
    static void hold(int key, int n) {
        press(key);
        tick(n);
        release(key);
        tick(1);
    }

    /** Walks the hero along its row to the column's centre, then along the column to the row. */
    static void goTo(int col, int row) {
        step(1, col * 24 + 12, true);
        step(4, row * 24 + 22, false);
    }

    private static void step(int less, int target, boolean horizontal) {
        for (int i = 0; i < 400; ++i) {
            int d = target - (horizontal ? Actor.hero.x : Actor.hero.y);
            int speed = Stage.limits[0] + 1;
            if (Math.abs(d) <= speed) {
                break;
            }
            int key = (d < 0) ? less : less << 1;
            press(key);
            tick(1);
            if (Math.abs(target - (horizontal ? Actor.hero.x : Actor.hero.y)) <= speed) {
                release(key);
                tick(1);
                return;
            }
            release(key);
        }
    }

    static Actor find(int kind) {
        for (int i = 0; i < Game.actorCount; ++i) {
            if (Game.actors[i].kind == kind) {
                return Game.actors[i];
            }
        }
        return null;
    }

    static int count(int kind) {
        int n = 0;
        for (int i = 0; i < Game.actorCount; ++i) {
            if (Game.actors[i].kind == kind) {
                ++n;
            }
        }
        return n;
    }

    /** Removes every actor of the kind, as a death does. */
    static void remove(int kind) {
        for (int i = Game.actorCount - 1; i >= 0; --i) {
            if (Game.actors[i].kind == kind) {
                Game.actors[i].dead = true;
                game.markDirty(Game.actors[i]);
            }
        }
    }

    /** A private field of an actor, as the tests need to see blast cells. */
    static Object field(Actor a, String name) throws Exception {
        Field f = Actor.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(a);
    }

    /** The cells (col, row) a burning bomb's rays cover, centre excluded. */
    static String rays(Actor bomb) throws Exception {
        int[] offsets = (int[])field(bomb, "pointOffsets");
        int n = (Integer)field(bomb, "pointCount");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i += 2) {
            s.append(' ').append((bomb.x + offsets[i]) / 24).append(',').append((bomb.y + offsets[i + 1]) / 24 - 1);
        }
        return s.toString().trim();
    }

    static int col(Actor a) {
        return a.x / TileMap.cellSize;
    }

    static int row(Actor a) {
        return a.y / TileMap.cellHeight;
    }
}

/*
 * Checks how map characters and special kinds change movement on small maps built by Play.map and
 * driven by Play.goTo, key holds and ticks. Each actor carries a terrain level from 0 to 2, and
 * isStopping(v) decides for each level which tile values halt it. Stairs change the hero's level,
 * and bomb blasts stop on the same values. Further tests cover fast-path cells, rail cells that
 * carry the hero to another rail, crumbling floor, the ghost, kind 7 turning into a bomb, flyers,
 * pop-ups and the camera following the hero on a map larger than the view.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Terrain, rails, scrolling and the special kinds. */
class TerrainTest {

    /**
     * Row 1 has '^' cells at columns 4 to 8 beside a '-' column. The lone '=' at column 5 of row 2
     * is the only opening between that row and the '-' run on row 3.
     */
    static final String[] LEVELS = {"##########", "#..-^^^^^#", "#..-#=####", "#..-----.#", "##########"};

    @Test
    void stairsLeadBetweenLevelsThatStopTheHeroOnTheirOwnValues() throws Exception {
        Play.map(LEVELS, "5 7 0 36 47 0 1 1 1");
        Actor hero = Actor.hero;
        Play.goTo(4, 1);
        // On terrain 1 the hero walking right along row 1 stops at column 3, before the '^' cells.
        assertEquals(3, Play.col(hero), "the plateau stops the ground");
        Play.goTo(3, 3);
        Play.goTo(5, 3);
        // Going round by row 3 and the '=' at (5, 2) brings the hero onto row 1 at terrain 2.
        Play.goTo(5, 1);
        assertEquals(1, Play.row(hero));
        assertEquals(2, hero.terrain, "up the stairs");
        Play.goTo(2, 1);
        assertEquals(4, Play.col(hero), "the edge stops the plateau");
        // Key 8 is held against the wall below before walking on. The hero must still cross the
        // stairs' top and reach column 7 at terrain 2.
        Play.hold(8, 3);
        Play.goTo(7, 1);
        assertEquals(2, hero.terrain, "a walk down into the wall, then over the stairs' top");
        assertEquals(7, Play.col(hero));
        Play.goTo(5, 1);
        Play.goTo(5, 3);
        assertEquals(1, hero.terrain, "down again");
    }

    @Test
    void theStopValuesOfEachTerrain() throws Exception {
        Play.map(LEVELS, "5 7 0 36 47 0 1 1 1");
        Actor hero = Actor.hero;
        // The values isStopping must report true for at each terrain. Every other value from -1 to
        // 6 must give false, and terrain 0 stops on none of them; for example, terrain 1 stops on
        // 3 but not on 2.
        int[][] stops = {{}, {1, 3, 5}, {1, -1}};
        for (int t = 0; t <= 2; ++t) {
            hero.terrain = t;
            for (int v = -1; v <= 6; ++v) {
                boolean stop = false;
                for (int s : stops[t]) {
                    stop |= s == v;
                }
                assertEquals(stop, hero.isStopping(v), "terrain " + t + " value " + v);
            }
        }
    }

    @Test
    void blastsStopAtTheTileTypesOfTheirLevel() throws Exception {
        Play.map(new String[] {"##########", "#..^^^..##", "#.######.#", "#........#", "##########"},
                "5 7 0 36 95 0 1 1 1", "16 2 0 60 48 0 0", "16 2 0 108 48 0 0", "16 2 0 180 48 0 0");
        // The bombs sit at columns 2, 4 and 7 of row 1. Each is given its own terrain so that one
        // map shows all three rules.
        Actor ground = Game.actors[1];
        Actor plateau = Game.actors[2];
        Actor stairs = Game.actors[3];
        plateau.terrain = 2;
        stairs.terrain = 0;
        Play.tick(40);
        // The column-2 bomb on terrain 1 reaches only column 1, since column 3 is '^'.
        assertEquals("1,1", Play.rays(ground), "terrain 1 stops before the plateau");
        assertEquals("5,1 3,1", Play.rays(plateau), "terrain 2 stops before the ground");
        assertEquals("6,1 5,1 4,1 3,1", Play.rays(stairs), "terrain 0 stops before walls only");
    }

    @Test
    void aFastPathSpeedsTheHeroUp() throws Exception {
        Play.map(new String[] {"##########", "#..>>>>..#", "##########"}, "5 7 0 36 47 0 1 1 1");
        Play.hold(8, 2);
        Play.press(2);
        Play.tick(20);
        assertTrue(Actor.hero.state >= 8 && Actor.hero.state <= 11);
        int x = Actor.hero.x;
        Play.tick(1);
        // On the '>' cells, one tick moves the hero 3 pixels.
        assertEquals(x + 3, Actor.hero.x);
    }

    @Test
    void aRailJumpsTheHeroToAnotherRailCellOnce() throws Exception {
        Play.map(new String[] {"##########", "#.@..@..@#", "##########"}, "5 7 0 36 47 0 1 1 1");
        Actor hero = Actor.hero;
        Play.press(2);
        Play.tick(8);
        Play.release(2);
        assertEquals(12, hero.state);
        // Column 2's centre: 2 times 24 plus 12 gives 60.
        assertEquals(2 * 24 + 12, hero.x, "centred");
        Play.tick(9);
        assertTrue(hero.x == 5 * 24 + 12 || hero.x == 8 * 24 + 12, "another rail cell");
        assertTrue(hero.alert);
        // Being carried sets the hero's alert flag and shows banner 1.
        assertEquals(1, Stage.banner);
        int x = hero.x;
        Play.tick(20);
        assertEquals(x, hero.x, "not again until it leaves the rail");
        assertTrue(hero.state < 8);
        for (int i = 0; i < 20; ++i) {
            int from = hero.x;
            // Moves the hero back one cell index and steps it right onto the same rail again. The
            // rail may then carry it again, but never back to the cell it started from.
            hero.teleport(TileMap.cellAt(from, hero.y) - 1);
            Play.hold(2, 1);
            Play.tick(30);
            assertNotEquals(from, hero.x, "never the rail it came from");
        }
    }

    @Test
    void theHeroWalksOffTheRailCellItArrivedOn() throws Exception {
        for (int key = 1; key <= 2; ++key) {
            Play.map(new String[] {"#########", "#.@...@.#", "#########"}, "5 7 0 36 47 0 1 1 1");
            Play.hold(2, 9);
            Play.tick(12);
            assertEquals(6 * 24 + 12, Actor.hero.x, "carried to the other rail cell");
            Play.hold(key, 12);
            // After being carried to column 6, key 1 leads to column 5 and key 2 to column 7.
            // Either way the hero walks off the rail and is not carried back.
            assertEquals(key == 1 ? 5 : 7, Play.col(Actor.hero));
        }
    }

    @Test
    void crumblingFloorBreaksAStepEachTimeTheHeroLeavesIt() throws Exception {
        Play.map(new String[] {"#########", "#.......#", "#########"}, "5 7 0 36 47 0 1 1 1", "11 0 0 84 24 0 0");
        Actor floor = Play.find(11);
        Play.goTo(5, 1);
        // The floor moves to state 1 after the hero crosses it once and to state 2 after the
        // second crossing. In state 2 it blocks the way at column 3.
        assertEquals(1, floor.state);
        Play.goTo(1, 1);
        assertEquals(2, floor.state);
        Play.goTo(5, 1);
        assertEquals(2, Play.col(Actor.hero), "it blocks the way");
    }

    @Test
    void ghostStunsTheHeroAndComesAndGoesAtRandomCells() throws Exception {
        Play.map(new String[] {"#########", "#.......#", "#.......#", "#########"}, "5 7 0 36 47 0 1 1 1", "6 0 8 180 71 0 3");
        Actor ghost = Play.find(6);
        ghost.x = Actor.hero.x;
        ghost.y = Actor.hero.y;
        Play.tick(1);
        // Touching the ghost puts the hero in state 15. Moving the ghost to x = -100 then takes it
        // out of the way.
        assertEquals(15, Actor.hero.state);
        ghost.x = -100;
        Play.tick(31);
        assertTrue(Actor.hero.state >= 4 && Actor.hero.state <= 7, "it then faces off at random");
        int back = 0;
        int gone = 0;
        for (int t = 0; t < 400; ++t) {
            Play.tick(1);
            // The two counters alternate: back grows only when it equals gone and the ghost is on
            // the map, and gone grows only when back is ahead and the ghost is at -100. For
            // example, appear, vanish, appear gives back 2 and gone 1.
            back += (back == gone && ghost.x > 0) ? 1 : 0;
            gone += (back > gone && ghost.x == -100) ? 1 : 0;
        }
        assertTrue(gone >= 1 && back >= 2, "back at a random cell, gone, and back again");
    }

    @Test
    void kindSevenBurstsAsAnEnemyBombAndWalksAgain() throws Exception {
        Play.map(new String[] {"#########", "#.......#", "#.#.#.#.#", "#.......#", "#########"},
                "5 7 0 36 47 0 1 1 1", "7 2 0 156 95 0 3");
        Actor seven = Play.find(7);
        seven.setState(10, false);
        Play.tick(21);
        // After 21 ticks in state 10, kind 7 becomes kind 18 and then bursts.
        assertEquals(18, seven.kind);
        Play.tick(1);
        assertEquals(0, seven.state);
        // It sits at (6, 3). The blast reaches column 7 on the right, where the wall at column 8
        // stops it, and columns 5 to 2 on the left.
        assertEquals("7,3 5,3 4,3 3,3 2,3", Play.rays(seven), "laid out from its own cell");
        Play.tick(6);
        assertEquals(7, seven.kind);
    }

    @Test
    void aFlyerCrossesPitsAndBlocksButNotWalls() throws Exception {
        Play.map(new String[] {"##########", "#.~+~...##", "#.~~~....#", "##########"},
                "5 4 0 36 71 0 1 1 1", "3 3 0 36 47 0 3", "0 3 0 204 71 0 3");
        Actor flyer = Play.find(3);
        Actor walker = Play.find(0);
        Play.tick(150);
        assertTrue(Play.col(flyer) > 4, "over the pits and the block");
        assertTrue(Play.col(walker) > 4, "the pits stop walkers");
        // Column 8 of row 1 is a wall, so the flyer stays left of it.
        assertTrue(Play.col(flyer) < 8);
    }

    @Test
    void popUpsAppearAtRandomCellsAndDropIntoPlace() throws Exception {
        Play.map(new String[] {"#########", "#.......#", "#.......#", "#########"}, "5 7 0 36 47 0 1 1 1", "8 0 0 180 72 0 6");
        Actor pop = Play.find(8);
        for (int t = 0; t < 70 && pop.state == 0; ++t) {
            Play.tick(1);
        }
        assertEquals(1, pop.state);
        // The pop-up appears at a random cell with its y a multiple of 24. Thirty-five ticks later
        // it rests one cell (24 pixels) lower.
        assertEquals(0, pop.y % 24, "at the top edge of a cell");
        int y = pop.y;
        Play.tick(35);
        assertEquals(0, pop.state);
        assertEquals(y + 24, pop.y);
    }

    @Test
    void aLargeMapScrollsWithTheHero() throws Exception {
        String[] rows = new String[20];
        java.util.Arrays.fill(rows, "#............................#");
        rows[0] = rows[19] = "##############################";
        // A 30 by 20 map with one kind-0 enemy near its bottom-right corner.
        Play.map(rows, "5 7 0 36 47 0 1 1 1", "0 3 0 564 431 0 3");
        assertEquals(0, TileMap.camX);
        Actor far = Play.find(0);
        int x = far.x;
        Play.goTo(20, 1);
        assertTrue(TileMap.camX > 200);
        // While the camera has only scrolled sideways the enemy is out of view and stays put.
        // Scrolling down brings it into view and it moves.
        assertEquals(x, far.x, "out of view it stood still");
        Play.goTo(20, 17);
        assertTrue(TileMap.camY > 100);
        assertNotEquals(x, far.x, "in view it runs");
    }
}

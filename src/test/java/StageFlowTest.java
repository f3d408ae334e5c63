/*
 * Drives whole stages through the Play helper and checks the static state kept in Stage, Actor,
 * TileMap and Game. Each test begins with Play.launch, Play.map or Play.game, then advances the
 * game with Play.tick or key holds. The tests cover how the exit door is drawn and opened, enemies
 * released by a blast on the shut door, lives and game over, a run through stages 0 to 20 into the
 * ending, the per-stage weight table, a bomb bursting out of view and which off-screen actors keep
 * moving.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Image;
import org.junit.jupiter.api.Test;

/** The exit door, the next stage, lives, game over, stages 0-20 and the ending. */
class StageFlowTest {

    /**
     * The kinds that beatAll passes to Play.remove. Kind 21 and the bomb kind 16 are not listed,
     * so tests that need kind 21 gone remove it themselves.
     */
    static final int[] ENEMIES = {0, 1, 2, 3, 4, 7, 9, 10, 14, 17, 18, 19, 20, 22, 23, 24, 26, 27, 28, 6, 8, 15, 11};

    /** Removes every enemy, puff and pop-up, as if all were beaten. */
    static void beatAll() {
        for (int kind : ENEMIES) {
            Play.remove(kind);
        }
    }

    /** Puts the hero on the door's cell, and the camera on the hero. */
    static void enter(Actor door) {
        Actor.hero.x = door.x;
        // Offsets y by 23 so the hero stands on the door's cell. place with true then puts the
        // camera on the hero, and one tick lets the stage react to the hero being there.
        Actor.hero.y = door.y + 23;
        TileMap.place(Actor.hero, true);
        Play.tick(1);
    }

    @Test
    void theDoorHidesUnderItsBlockUnlessFlashing() throws Exception {
        Play.launch(0);
        Actor door = Actor.door;
        // Stage 0 starts with block 1 covering the door's cell.
        assertEquals(1, TileMap.blockAt(Play.col(door), Play.row(door)));
        TileMap.place(door, true);
        Image img = Image.createImage(240, 320);
        // Screen point inside the door: map x minus the camera plus the horizontal draw offset,
        // and 12 pixels below the door's y minus the camera.
        int sx = door.x - TileMap.camX + TileMap.offsetX;
        int sy = door.y + 12 - TileMap.camY;
        Play.game.paint(img.getGraphics());
        // While covered, the pixel shows the block's colour and not the door's.
        assertEquals(0x8D6E63, FirstStageTest.pixel(img, sx, sy));
        Stage.flashing = true;
        Play.game.paint(img.getGraphics());
        assertEquals(0xFFEB3B, FirstStageTest.pixel(img, sx, sy));
        Stage.flashing = false;
        // Once the cell is cleared, the door shows even without flashing.
        TileMap.clearCell(Play.col(door), Play.row(door));
        Play.game.paint(img.getGraphics());
        assertEquals(0xFFEB3B, FirstStageTest.pixel(img, sx, sy));
    }

    @Test
    void aBlastOnTheShutDoorBringsOutStageEnemiesAfterItsCooldown() throws Exception {
        Play.map(new String[] {"###########", "#.......#.#", "###########"},
                "5 7 0 36 47 0 1 1 1", "13 1 0 156 24 0 3", "16 2 0 180 48 0 0", "0 0 0 228 47 0 3");
        Stage.stageId = 13;
        // After 43 ticks the bomb is expected in state 0 with only the map's one kind-0 enemy
        // counted, because the door's cooldown runs first.
        Play.tick(40 + 3);
        assertEquals(0, Play.find(16).state);
        assertEquals(1, Stage.enemyCount, "the cooldown runs first");
        Play.tick(3);
        // Worked count: 1 existing enemy plus 3 ticks times 4 enemies per tick gives 13.
        assertEquals(1 + 12, Stage.enemyCount, "four for each later blast tick");
        for (int i = 0; i < Game.actorCount; ++i) {
            int k = Game.actors[i].kind;
            // Apart from the kinds placed by the map (5, 13, 16 and 0), released enemies for stage
            // 13 may only be of kinds 0, 3, 23 or 24.
            assertTrue(k == 5 || k == 13 || k == 16 || k == 0 || k == 3 || k == 23 || k == 24, "kind " + k);
        }
        Play.map(new String[] {"###########", "#.......#.#", "###########"},
                "5 7 0 36 47 0 1 1 1", "13 1 0 156 24 0 0", "16 2 0 180 48 0 0", "0 0 0 228 47 0 3");
        // Starting from 18, one batch of four gives 22. The test expects no further batch once the
        // count is past 19.
        Stage.enemyCount = 18;
        Play.tick(50);
        assertEquals(22, Stage.enemyCount, "one batch past 19, then the cap");
    }

    @Test
    void theDoorOpensWithNoEnemyLeftAndEnteringItClearsTheStage() throws Exception {
        Play.launch(0);
        Actor door = Actor.door;
        TileMap.clearCell(Play.col(door), Play.row(door));
        Play.remove(21);
        Play.tick(1);
        // With kind 21 removed and the door's cell cleared, the door still stays in state 1 while
        // enemies remain.
        assertEquals(1, door.state, "shut while enemies are left");
        beatAll();
        Play.tick(1);
        assertTrue(Stage.transitioning);
        assertEquals(0, door.state);
        // Half the 240-pixel view to the left of the door, clamped so the view's right edge stays
        // inside the map's columns times 24 pixels.
        assertEquals(Math.min(door.x - 120, TileMap.columns * 24 - 240), TileMap.camX, "the camera shows the door");
        // The transition is given up to 40 ticks to finish.
        for (int i = 0; i < 40 && Stage.transitioning; ++i) {
            Play.tick(1);
        }
        assertFalse(Stage.transitioning);
        assertEquals(2, door.state);
        assertEquals(0, TileMap.camX, "back on the hero");
        enter(door);
        assertEquals(1, Stage.stageId, "the next stage starts");
        // The new stage's enemy count must equal the actors of kinds 0 and 1 on it.
        assertEquals(Play.count(0) + Play.count(1), Stage.enemyCount);
    }

    @Test
    void aLostLifeRestartsTheStageAndNoLifeLeftIsGameOver() throws Exception {
        Play.launch(3);
        TileMap.clearCell(9, 1);
        // State 14 starts the loss of a life, and 31 ticks are enough for it to run its course.
        Actor.hero.setState(14, false);
        Play.tick(31);
        assertEquals(2, Actor.lives);
        assertEquals(3, Stage.stageId);
        // Block 1 is back on (9, 1) after the cell was cleared, which shows the stage was
        // reloaded.
        assertEquals(1, TileMap.blockAt(9, 1), "the stage starts again from its data");
        Actor.lives = 1;
        Stage.score = 50;
        Actor.hero.setState(14, false);
        Play.tick(31);
        assertEquals(0, Actor.lives);
        assertTrue(Stage.gameOver > 0, "GAME OVER");
        // After the 60-tick game-over period, play restarts with 3 lives, score 0 and the launched
        // stage 3.
        Play.tick(60);
        assertEquals(0, Stage.gameOver);
        assertEquals(3, Actor.lives, "play starts again as at launch");
        assertEquals(0, Stage.score);
        assertEquals(3, Stage.stageId);
    }

    @Test
    void everyStageLoadsAndClearsAndTheLastDoorRunsTheEnding() throws Exception {
        for (int s = 0; s <= 20; ++s) {
            Play.launch(s);
            assertEquals(s, Stage.stageId);
            Actor door = Actor.door;
            assertNotNull(door, "stage " + s);
            assertTrue(Stage.enemyCount > 0, "stage " + s);
            beatAll();
            TileMap.clearCell(Play.col(door), Play.row(door));
            Play.remove(21);
            // Thirty ticks let the door open and its transition end in state 2.
            Play.tick(30);
            assertEquals(2, door.state, "stage " + s);
            enter(door);
            // Stage 20's door runs the ending script from step 7 instead of loading a next stage.
            if (s < 20) {
                assertEquals(s + 1, Stage.stageId);
            }
        }
        assertTrue(Stage.scriptPending);
        assertEquals(7, Stage.scriptStep);
        Stage.first = -1;
        // Firing once closes the ending text and play restarts in the tutorial.
        Play.hold(16, 1);
        assertTrue(Stage.tutorial, "the ending starts play again as at launch");
    }

    @Test
    void buildWeightStartFindsEachStageBlockOfTheShippedTable() throws Exception {
        Play.game();
        assertEquals(21, TileMap.weightStart.length);
        int at = 0;
        for (int s = 0; s <= 20; ++s) {
            assertEquals(at, TileMap.weightStart[s]);
            // Each stage block is a count n followed by 2n values, so a block with n = 1 spans 3
            // entries. The next block starts right after it.
            at += 1 + 2 * TileMap.weightTable[at];
        }
        assertEquals(TileMap.weightTable.length, at);
        // The last block, for stage 20, holds one pair whose first value is 24.
        assertEquals(1, TileMap.weightTable[TileMap.weightStart[20]]);
        assertEquals(24, TileMap.weightTable[TileMap.weightStart[20] + 1]);
    }

    @Test
    void aBombLeftOutOfViewStillBurstsAndFreesItsPlace() throws Exception {
        Play.map(new String[] {"#####################", "#...................#", "#####################"},
                "5 7 0 36 47 0 1 1 1");
        Stage.ammo[2] = 2;
        // Fire drops one bomb. Holding key 2 for 60 ticks takes the hero far enough along the
        // 21-column row that the bomb bursts out of view.
        Play.hold(16, 1);
        Play.hold(2, 60);
        assertEquals(0, Play.count(16), "it burst out of view");
        // A second drop succeeds only because the burst bomb freed its place.
        Play.hold(16, 1);
        assertEquals(1, Play.count(16), "another drops");
    }

    @Test
    void offScreenActorsStopUnlessKept() throws Exception {
        Play.map(new String[] {"##############################", "#............................#",
            "#............................#", "##############################"},
                "5 7 0 36 47 0 1 1 1", "0 3 0 180 71 77 3", "0 2 0 540 47 0 3", "0 2 0 564 71 9999 3",
                "0 2 0 588 47 0 3", "0 2 0 612 71 77 3", "6 2 8 660 47 0 3");
        // Game.actors holds the map's records in order, so a[i] is record i, with the hero first.
        Actor[] a = new Actor[7];
        System.arraycopy(Game.actors, 0, a, 0, 7);
        assertEquals(77, a[1].tag, "a record's tag reaches Actor.tag");
        a[4].tag = 8888;
        int[] x = new int[7];
        for (int i = 0; i < 7; ++i) {
            x[i] = a[i].x;
        }
        Play.tick(8);
        // Record 2 is off screen with tag 0 and no flag, so it does not move during the 8 ticks.
        assertEquals(x[2], a[2].x, "off screen and not kept: parked");
        assertNotEquals(x[3], a[3].x, "tag 9999");
        assertNotEquals(x[4], a[4].x, "tag 8888");
        // Record 5 shares tag 77 with record 1, which is in view, so it keeps moving.
        assertNotEquals(x[5], a[5].x, "another of its tag is in view");
        assertNotEquals(x[6], a[6].x, "the record's flag bit 8");
    }
}

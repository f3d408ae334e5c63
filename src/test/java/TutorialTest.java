/*
 * Runs the tutorial that launch(-1) starts, where Actor.lead is the guide (the kind-8 actor) and
 * Stage.tutorialStep and Stage.scriptStep track progress. Touching the guide opens a text that
 * holds the actors still until fire closes it; the guide then moves to a new cell. Bombs go down
 * only next to the guide at steps 1 and 4, and a blast on the hero costs a life and restarts the
 * tutorial at step 0. Finishing the last step clears the tutorial like a stage and starts stage 0.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The tutorial. */
class TutorialTest {

    /** Holds the key until the guide moves or a text opens or closes. */
    static void touch(int key) {
        int x = Actor.lead.x;
        boolean text = Stage.scriptPending;
        Play.press(key);
        // Gives up after 200 ticks if neither the guide nor the text changes.
        for (int i = 0; i < 200 && x == Actor.lead.x && text == Stage.scriptPending; ++i) {
            Play.tick(1);
        }
        // Releasing the key and ticking once lets the next touch start from an unpressed key.
        Play.release(key);
        Play.tick(1);
    }

    @Test
    void tutorialPlaysThroughItsStepsIntoStageZero() throws Exception {
        Play.launch(-1);
        assertTrue(Stage.tutorial, "play begins with the tutorial");
        assertSame(Play.find(8), Actor.lead);
        touch(2);
        assertTrue(Stage.scriptPending);
        assertEquals(1, Stage.scriptStep);
        // After the first text the guide stands at cell index 129.
        assertEquals(129, TileMap.cellAt(Actor.lead.x, Actor.lead.y));
        int x = Actor.hero.x;
        Play.hold(2, 5);
        assertEquals(x, Actor.hero.x, "the actors stand still while a text shows");
        Play.hold(16, 1);
        assertFalse(Stage.scriptPending, "fire closes the text");
        assertEquals(1, Stage.tutorialStep);
        Play.goTo(7, 1);
        Play.goTo(7, 11);
        Play.goTo(9, 11);
        Play.hold(16, 1);
        // Fire at (9, 11), away from the guide, drops nothing.
        assertEquals(0, Play.count(16), "no bomb away from the guide");
        Play.hold(4, 20);
        assertEquals(10, Play.row(Actor.hero), "up into the guide's cell");
        Play.hold(16, 1);
        Actor bomb = Play.find(16);
        // The bomb's cell, read at y - 1, is the hero's cell (9, 11) beside the guide.
        assertEquals(TileMap.cellIndex(9, 11), TileMap.cellAt(bomb.x, bomb.y - 1), "beside the guide");
        assertEquals(2, Stage.scriptStep);
        assertEquals(189, TileMap.cellAt(Actor.lead.x, Actor.lead.y));
        Play.hold(16, 1);
        Play.goTo(8, 10);
        Play.goTo(7, 15);
        Play.goTo(8, 15);
        // After walking away, the bomb is still in state 2, since at this step it does not burst
        // on its own.
        assertEquals(2, bomb.state, "no bomb bursts by itself");
        Play.hold(16, 1);
        assertEquals(1, Play.count(16), "no bomb at step 2");
        touch(2);
        // Touching the guide at step 2 sets off the waiting bomb and moves on to step 3.
        assertEquals(0, bomb.state, "step 2's touch sets the bomb off");
        assertEquals(3, Stage.scriptStep);
        Play.hold(16, 1);
        Play.tick(8);
        Play.goTo(7, 15);
        Play.goTo(7, 11);
        Play.goTo(10, 11);
        Play.goTo(9, 11);
        Play.goTo(9, 9);
        Play.goTo(9, 13);
        // The three pickups collected on the way add up to 30.
        assertEquals(30, Actor.scoreGain);
        Play.tick(1);
        assertEquals(4, Stage.scriptStep, "three pickups bring the guide back");
        assertEquals(146, TileMap.cellAt(Actor.lead.x, Actor.lead.y));
        Play.hold(16, 1);
        Play.goTo(2, 13);
        Play.hold(4, 3);
        Play.hold(16, 1);
        Play.tick(2);
        assertEquals(5, Stage.tutorialStep);
        assertEquals(169, TileMap.cellAt(Actor.lead.x, Actor.lead.y));
        Play.goTo(3, 13);
        Play.goTo(3, 15);
        Play.goTo(1, 15);
        touch(4);
        assertTrue(Stage.tutorial);
        // Entering at step 5 still leaves the tutorial on. Ten more ticks end it as a cleared
        // stage, and stage 0 starts with five kind-0 enemies.
        Play.tick(10);
        assertFalse(Stage.tutorial, "the tutorial ends as a cleared stage");
        assertEquals(0, Stage.stageId);
        assertEquals(5, Play.count(0));
    }

    @Test
    void aBlastKillsTheHeroAndTheTutorialStartsAgain() throws Exception {
        Play.launch(-1);
        Stage.tutorialStep = 1;
        // The guide is moved onto the hero's cell so fire places a bomb at step 1.
        Actor.lead.teleport(TileMap.cellIndex(1, 1));
        Play.hold(16, 1);
        assertEquals(2, Stage.scriptStep);
        Play.hold(16, 1);
        Actor.lead.teleport(TileMap.cellIndex(1, 1));
        Play.tick(1);
        assertEquals(0, Play.find(16).state, "the touch at step 2 sets the bomb off beside the hero");
        Play.hold(16, 1);
        // Forty ticks let the bomb burst on the hero. The hero loses a life, the tutorial resets
        // to step 0 and no bomb remains.
        Play.tick(40);
        assertEquals(2, Actor.lives);
        assertTrue(Stage.tutorial);
        assertEquals(0, Stage.tutorialStep);
        assertEquals(0, Play.count(16));
    }

    @Test
    void bombsGoDownOnlyTouchingTheGuideAtStepsOneAndFour() throws Exception {
        for (int step = 0; step <= 4; ++step) {
            if (step == 2) {
                continue; // step 2's touch sets off the bomb of step 1
            }
            Play.launch(-1);
            Stage.tutorialStep = step;
            Actor.lead.teleport(TileMap.cellIndex(1, 1));
            Play.hold(16, 1);
            assertEquals((step == 1 || step == 4) ? 1 : 0, Play.count(16), "step " + step);
        }
        Actor bomb = Play.find(16);
        // The bomb from step 4 lies in (1, 2), the cell just below the guide at (1, 1).
        assertEquals(TileMap.cellIndex(1, 2), TileMap.cellAt(bomb.x, bomb.y - 1), "below the guide");
        // At step 1 with the guide left where launch put it, fire drops nothing.
        Play.launch(-1);
        Stage.tutorialStep = 1;
        Play.hold(16, 1);
        assertEquals(0, Play.count(16), "not away from the guide");
    }
}

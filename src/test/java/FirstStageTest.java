/*
 * Builds stage 0 or small maps through Play and checks drawing, walking, bomb placement and
 * bursts, enemies, the hero's death and how markDirty keeps the actor table. Maps use '#' walls,
 * '.' floor and '+' blocks that a blast clears, with records of kind, state, flags, x, y, tag and
 * stats. pixel and pixelOver read single pixels from a 240x320 image the game paints into.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Image;
import org.junit.jupiter.api.Test;

/** Build, start and play the first stage. */
class FirstStageTest {

    static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        // Alpha is masked off so results compare with plain 0xRRGGBB constants.
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static int pixelOver(Image img, Actor a) {
        // Converts world position to screen position: subtract the camera, add the map's x offset,
        // and sample 5 px above the actor's y.
        return pixel(img, a.x - TileMap.camX + TileMap.offsetX, a.y - 5 - TileMap.camY);
    }

    @Test
    void stageZeroShowsMapHeroEnemiesAndHud() throws Exception {
        Play.launch(0);
        assertEquals(0, Stage.stageId);
        assertEquals(5, Stage.enemyCount);
        assertEquals(5, Play.count(0));
        Image img = Image.createImage(240, 320);
        Play.game.paint(img.getGraphics());
        assertEquals(0x42A5F5, pixelOver(img, Actor.hero));
        assertEquals(0xE53935, pixelOver(img, Play.find(0)));
        assertEquals(0x505050, pixel(img, 5 - TileMap.camX + TileMap.offsetX, 5 - TileMap.camY));
        // Black at y 8 is the HUD strip across the top.
        assertEquals(0, pixel(img, 100, 8), "the HUD strip");
    }

    @Test
    void arrowsWalkTheHeroThatStopsAtBlocksStandsAndIdles() throws Exception {
        Play.launch(0);
        Play.remove(0);
        Actor hero = Actor.hero;
        // Key 2 is right, as in Play.step, which sends left as 1 and right as 2, up as 4 and down
        // as 8.
        Play.press(2);
        Play.tick(3);
        assertEquals(3, hero.state);
        // Three ticks move the hero 6 px, from x 36 to 42.
        assertEquals(36 + 6, hero.x);
        Play.tick(80);
        // row 1 has blocks at columns 7 and 8: the right edge stops on the line before them
        assertEquals(7 * 24 - 8, hero.x);
        Play.release(2);
        Play.tick(2);
        // The hero is standing, in state 7, two ticks after release; after 100 more ticks it is
        // idle, in state 13.
        assertEquals(7, hero.state);
        Play.tick(100);
        assertEquals(13, hero.state);
    }

    @Test
    void fireDropsCappedBombsOnTheHeroCellThatEnemiesCannotPass() throws Exception {
        Play.map(new String[] {"#########", "#.......#", "####.####", "####.####", "#########"},
                "5 4 0 108 47 0 1 1 1", "2 3 0 60 47 0 3");
        Actor hero = Actor.hero;
        Actor enemy = Play.find(2);
        // The hero stands at x 108, the centre of column 4 above the shaft, and the bomb lands on
        // that cell at y 48.
        Play.hold(16, 1);
        Actor bomb = Play.find(16);
        assertEquals(108, bomb.x);
        assertEquals(48, bomb.y);
        int most = 0;
        Play.press(8);
        for (int i = 0; i < 24; ++i) {
            Play.tick(1);
            // enemy.x + 7 is taken as the enemy's right edge, and the furthest value it reaches is
            // kept.
            most = Math.max(most, enemy.x + 7);
        }
        Play.release(8);
        assertEquals(95, hero.y, "the hero walks off its own bomb");
        Play.hold(16, 1);
        assertEquals(1, Play.count(16), "limits[1] caps the bombs");
        // One ammo[0] allows a second bomb, but two presses on one cell add only one.
        Stage.ammo[0] = 1;
        Play.hold(16, 1);
        Play.hold(16, 1);
        assertEquals(2, Play.count(16), "never two on one cell");
        for (int i = 0; i < 8; ++i) {
            Play.tick(1);
            most = Math.max(most, enemy.x + 7);
        }
        assertTrue(most < bomb.x - 9 && most > bomb.x - 30, "the enemy came up to the bomb and stopped: " + most);
    }

    @Test
    void bombBurstsAfterFortyTicksClearsABlockAndSetsOffAnother() throws Exception {
        Play.map(new String[] {"#########", "#+......#", "#.#.#.#.#", "#.......#", "#########"},
                "5 7 0 36 95 0 1 1 1");
        Stage.ammo[0] = 1;
        Stage.ammo[2] = 2;
        Play.hold(16, 1);
        Actor first = Play.find(16);
        Play.hold(2, 6);
        Play.hold(16, 1);
        Actor second = Game.lastSpawned;
        assertEquals(2, Play.count(16));
        Play.hold(2, 4);
        Play.hold(4, 12);
        // The holds above took 2 + 7 + 2 + 5 + 13 = 29 ticks from the first bomb's press, so 10
        // more ticks reach tick 39 and one more reaches tick 40.
        Play.tick(40 - 29 - 1);
        assertEquals(2, first.state);
        Play.tick(1);
        assertEquals(0, first.state, "burning after 40 ticks");
        // right two cells; left and down stop before the walls; up stops at the block it clears
        assertEquals("2,3 3,3 1,2 1,1", Play.rays(first));
        assertEquals(0, TileMap.blockAt(1, 1));
        // a bomb in a blast holds its timer one short of bursting until that blast burns out
        Play.tick(5);
        assertEquals(2, second.state);
        Play.tick(1);
        assertEquals(0, second.state, "the blast set off the other bomb");
        Play.tick(6);
        // Six ticks later the second blast has burnt out and no bomb is left.
        assertEquals(0, Play.count(16));
        assertTrue(Actor.hero.state < 14, "the hero kept out of both blasts");
    }

    @Test
    void enemiesWanderAreHurtDieIntoPuffsAndScore() throws Exception {
        Play.map(new String[] {"##########", "#...~.~..#", "#..#######", "##########"},
                "5 7 0 36 47 0 1 1 1", "0 3 0 132 47 0 3");
        Actor enemy = Play.find(0);
        Stage.ammo[1] = 2;
        Play.hold(16, 1);
        Play.goTo(2, 2);
        assertNotEquals(132, enemy.x, "it wanders");
        boolean hurt = false;
        // A hurt enemy keeps kind 0 in states 4..7 before it becomes a kind-17 puff worth 10
        // points.
        for (int t = 0; t < 50 && enemy.kind != 17; ++t) {
            Play.tick(1);
            hurt |= enemy.kind == 0 && enemy.state >= 4 && enemy.state <= 7;
        }
        assertTrue(hurt, "hurt");
        assertEquals(17, enemy.kind);
        assertEquals(10, Stage.score);
        assertEquals(0, Stage.enemyCount);
        Play.tick(14);
        assertEquals(0, Play.count(17));
    }

    @Test
    void theHeroDiesInABlastOrTouchingAnEnemy() throws Exception {
        // The enemy starts two cells right of the hero and reaches it within 40 ticks.
        Play.map(new String[] {"#########", "#.......#", "#########"}, "5 7 0 36 47 0 1 1 1", "0 2 0 84 47 0 3");
        Play.tick(40);
        assertEquals(14, Actor.hero.state);
        Play.tick(30);
        assertEquals(2, Actor.lives, "a life is gone");
        Play.map(new String[] {"#########", "#.......#", "#########"}, "5 7 0 36 47 0 1 1 1");
        Play.hold(16, 1);
        Play.tick(40);
        assertEquals(14, Actor.hero.state);
    }

    @Test
    void theHeroSlidesRoundACornerItHalfMeets() throws Exception {
        // The hero starts at x 70, 10 px right of column 2's centre at 60, so it half meets the
        // wall beside the opening below.
        Play.map(new String[] {"#####", "#...#", "##.##", "##.##", "#####"}, "5 4 0 70 47 0 1 1 1");
        Play.press(8);
        Play.tick(40);
        assertTrue(Actor.hero.y > 60, "past the corner");
        assertEquals(64, Actor.hero.x, "nudged 2 px a step toward the free side");
    }

    @Test
    void markDirtySavesTheRecordAndRemovesADeadActorRenumberingSlots() throws Exception {
        Play.map(new String[] {"#########", "#.......#", "#########"},
                "5 7 0 36 47 0 1 1 1", "0 3 0 84 47 0 3", "0 3 0 132 47 0 3", "0 3 0 180 47 0 3");
        Actor second = Game.actors[1];
        Actor last = Game.actors[3];
        second.x = 90;
        // On a live actor, markDirty writes its fields back into recordData, with x stored as a
        // short 6 bytes past its record base.
        Play.game.markDirty(second);
        assertEquals(90, Game.readShort(Game.recordData, Game.recordBase[1] + 6));
        second.dead = true;
        Play.game.markDirty(second);
        // On a dead actor, markDirty shifts the later actors down one place, renumbers their slots
        // and sets the removed actor's slot to -1.
        assertEquals(3, Game.actorCount);
        assertSame(last, Game.actors[2]);
        for (int i = 0; i < Game.actorCount; ++i) {
            assertEquals(i, Game.actors[i].slot);
        }
        assertEquals(-1, second.slot);
    }
}

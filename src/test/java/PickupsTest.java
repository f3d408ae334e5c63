/*
 * Checks kind-21 pickups, whose state picks what they give, and the powers they grant, on small
 * Play.map corridors and on stages 0 to 20. A power is set by writing a Stage.ammo entry and
 * ticking once, after which Stage.limits and Actor's flags show it. Key 16 drops a bomb, key 256
 * is the second action that sets off a remote bomb or kicks, and Play.goTo walks the hero. The
 * last test floods each stage's open cells from the hero and asserts that every pickup and kind-13
 * actor lies on a reached cell and that all twelve pickup states occur.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Image;
import org.junit.jupiter.api.Test;

/** Pickups and powers. */
class PickupsTest {

    static final String[] CORRIDOR = {"##########", "#.......+#", "##########"};

    @Test
    void theHeroTakesAPickupOnlyOnceItsBlockIsGone() throws Exception {
        Play.map(new String[] {"#########", "#.+.....#", "#########"},
                "5 7 0 36 47 0 1 1 1", "21 9 0 60 24 0 8", "21 11 0 108 24 0 8", "21 0 0 132 24 0 8");
        // The pickup at x 60 sits in column 2 under the '+' block, so two ticks on it take
        // nothing.
        Actor.hero.x = 60;
        Play.tick(2);
        assertEquals(3, Play.count(21), "not under its block");
        // The block is cleared and the old pickups removed before a fresh map puts pickups of
        // states 9, 11 and 2 in open cells.
        TileMap.clearCell(2, 1);
        Play.remove(21);
        Play.map(new String[] {"#########", "#.......#", "#########"},
                "5 7 0 36 47 0 1 1 1", "21 9 0 60 24 0 8", "21 11 0 108 24 0 8", "21 2 0 156 24 0 8");
        // Both values start at their caps, ammo[9] at 99 and lives at 9, so the pickups that would
        // raise them leave them unchanged.
        Stage.ammo[9] = 99;
        Actor.lives = 9;
        Play.goTo(6, 1);
        assertEquals(0, Play.count(21));
        assertEquals(99, Stage.ammo[9], "at most 99");
        assertEquals(9, Actor.lives, "at most 9 lives");
        assertEquals(1, Stage.ammo[0]);
        assertEquals(30, Stage.score);
        Play.map(new String[] {"#########", "#.......#", "#########"},
                "5 7 0 36 47 0 1 1 1", "21 11 0 60 24 0 8");
        Actor.lives = 2;
        Play.goTo(2, 1);
        assertEquals(3, Actor.lives, "state 11 gives a life");
    }

    @Test
    void aBlastDestroysALyingPickupOnceItsCountdownRunsOut() throws Exception {
        Play.map(new String[] {"#########", "#.......#", "#.#######", "#.#######", "#.#######", "#########"},
                "5 4 0 36 47 0 1 1 1", "21 5 0 84 24 0 8");
        // A bomb goes down at column 1, then the hero hides down the shaft at row 4 for 45 more
        // ticks, past the 40-tick fuse and the six-tick blast.
        Play.hold(16, 1);
        Play.goTo(1, 4);
        Play.tick(45);
        assertEquals(1, Play.count(21), "it outlives one blast");
        Play.goTo(1, 1);
        Play.hold(16, 1);
        Play.goTo(1, 4);
        Play.tick(45);
        assertEquals(0, Play.count(21));
    }

    @Test
    void rollDropPicksTheBucketOfTheWorldsWeights() throws Exception {
        Play.launch(0);
        // world 0 weighs states 0..2 at 4 each and 3..11 at 1: 21 in all
        assertTrue(Actor.inRange(1, 0) && Actor.inRange(4, 0));
        assertFalse(Actor.inRange(5, 0));
        assertTrue(Actor.inRange(5, 1) && Actor.inRange(13, 3) && Actor.inRange(21, 11));
        assertFalse(Actor.inRange(22, 11));
        // Stage 7 reads another world's weights, where state 0 ends by 3 and state 1 holds 4.
        Stage.stageId = 7;
        assertTrue(Actor.inRange(3, 0) && Actor.inRange(4, 1));
        int[] saved = TileMap.probTable.clone();
        try {
            // With states 0..11 weighted zero, no bucket matches and rollDrop gives -1; a weight
            // on state 3 alone makes it the only result.
            java.util.Arrays.fill(TileMap.probTable, 0, 12, 0);
            Stage.stageId = 0;
            assertEquals(-1, Actor.rollDrop());
            TileMap.probTable[3] = 100;
            assertEquals(3, Actor.rollDrop());
            TileMap.clearCell(9, 1);
            assertEquals(3, Game.lastSpawned.state, "a cleared block drops the rolled pickup");
            assertEquals(21, Game.lastSpawned.kind);
        }
        finally {
            System.arraycopy(saved, 0, TileMap.probTable, 0, saved.length);
        }
    }

    @Test
    void bombRangeAndSpeedPickupsRaiseTheLimitsWithinTheirCaps() throws Exception {
        Play.map(CORRIDOR, "5 7 0 36 47 0 1 1 1");
        Stage.ammo[0] = 2;
        Stage.ammo[1] = 1;
        Stage.ammo[2] = 1;
        Play.tick(1);
        // Ammo of 2, 1 and 1 raises the limits to 2, 3 and 3; at 50 each they stop at their caps
        // of 3, 6 and 6.
        assertArrayEquals(new int[] {2, 3, 3}, Stage.limits);
        int x = Actor.hero.x;
        Play.press(2);
        Play.tick(2);
        // A limits[0] of 2 gives 3 px a tick, the same limits[0] + 1 that Play.step uses as its
        // stopping distance.
        assertEquals(x + 6, Actor.hero.x, "3 px a tick");
        Play.tick(5);
        Play.hold(16, 1);
        Play.goTo(3, 1);
        Play.hold(16, 1);
        Play.goTo(4, 1);
        Play.hold(16, 1);
        Play.goTo(5, 1);
        Play.hold(16, 1);
        // Four drops on four cells leave three bombs, since limits[1] is 3.
        assertEquals(3, Play.count(16), "limits[1] bombs");
        Stage.ammo[0] = 50;
        Stage.ammo[1] = 50;
        Stage.ammo[2] = 50;
        Play.tick(1);
        assertArrayEquals(new int[] {3, 6, 6}, Stage.limits);
    }

    @Test
    void remoteBombsWaitForTheSecondActionOrABlast() throws Exception {
        Play.map(CORRIDOR, "5 7 0 36 47 0 1 1 1");
        Stage.ammo[0] = 1;
        Stage.ammo[3] = 1;
        Play.tick(1);
        assertTrue(Actor.remote);
        assertEquals(1, Stage.messageIdx, "the hint");
        Play.hold(16, 1);
        Actor first = Play.find(16);
        Play.goTo(2, 1);
        Play.hold(16, 1);
        Actor second = Game.lastSpawned;
        Play.goTo(6, 1);
        Image img = Image.createImage(240, 320);
        Play.game.paint(img.getGraphics());
        Play.game.paint(img.getGraphics());
        assertEquals(2, Stage.messageTimer, "the hint rises over the first bomb");
        // Sixty ticks is past the 40-tick fuse, yet the remote bombs wait in state 2.
        Play.tick(60);
        assertEquals(2, first.state, "the bombs wait");
        Play.hold(256, 1);
        assertEquals(0, first.state, "the second action sets off the oldest");
        Play.tick(1);
        assertEquals(0, second.state, "a blast sets off any");
    }

    @Test
    void kickSendsABombSlidingUntilSomethingStopsIt() throws Exception {
        Play.map(new String[] {"##########", "#...+....#", "##########"}, "5 7 0 36 47 0 1 1 1");
        Stage.ammo[4] = 1;
        Play.tick(1);
        Play.hold(16, 1);
        Actor bomb = Play.find(16);
        // Key 256 on the hero's own bomb kicks it the way the hero faces, which is right here.
        Play.hold(256, 1);
        assertEquals(6, bomb.state, "sliding right, the hero's way");
        Play.tick(20);
        // The bomb slides up to the block at column 4 and rests in column 3 with no x speed.
        assertEquals(3, Play.col(bomb), "stopped on the cell before the block");
        assertEquals(0, bomb.velX);
        Play.map(CORRIDOR, "5 7 0 36 47 0 1 1 1");
        Stage.ammo[4] = 1;
        Play.hold(16, 1);
        bomb = Play.find(16);
        // The bomb went down on tick 1 of its 2-tick hold, so 37 more ticks make 39 and the kick
        // lands on tick 40, the burst tick.
        Play.tick(37);
        Play.press(256);
        Play.tick(1);
        assertEquals(0, bomb.state, "a kick on its last tick does not stop the burst");
        assertEquals(0, Actor.bombCount);
    }

    @Test
    void walkThroughBombsPierceRevealAndInvincible() throws Exception {
        // The map holds a state-2 bomb at column 2, a kind-13 actor under the block at column 6
        // and an enemy at column 8.
        Play.map(new String[] {"##########", "#....++..#", "##########"},
                "5 7 0 36 47 0 1 1 1", "16 2 0 60 48 0 0", "13 1 0 156 24 0 11", "0 0 0 204 47 0 3");
        Stage.ammo[5] = 1;
        Play.tick(1);
        Play.goTo(3, 1);
        // ammo[5] lets the hero walk through the bomb to column 3's centre, 84.
        assertEquals(3 * 24 + 12, Actor.hero.x, "walks through the bomb");
        Stage.ammo[6] = 1;
        Play.tick(1);
        Play.hold(16, 1);
        assertSame(Stage.bossImages[1], Game.images[16], "the pierce look");
        Play.goTo(1, 1);
        Play.remove(16);
        Stage.ammo[8] = 1;
        Play.tick(40);
        assertEquals(0, TileMap.blockAt(5, 1) + TileMap.blockAt(4, 1), "the blast ran through both blocks");
        // ammo[8] sets the hero's alert flag, the invincibility that the blast and enemy checks
        // rely on.
        assertTrue(Actor.hero.alert);
        assertTrue(Actor.hero.state < 14, "no death by the blast while invincible");
        Stage.ammo[7] = 1;
        boolean shown = false;
        for (int t = 0; t < 900; ++t) {
            Play.tick(1);
            shown |= Stage.flashing;
        }
        assertTrue(shown, "the door blinks");
        Actor.hero.x = Play.find(0).x;
        Actor.hero.y = Play.find(0).y;
        Play.tick(60);
        assertTrue(Actor.hero.state < 14, "no death by an enemy while invincible");
        // Banner 1 is shown before the powers run out 60 ticks later.
        assertEquals(1, Stage.banner, "banner 1 near the end");
        Play.tick(60);
        assertFalse(Actor.hero.alert);
        assertFalse(Actor.reveal);
        assertFalse(Stage.flashing);
    }

    @Test
    void everyPowerEndsWhenTheHeroIsLoadedAgain() throws Exception {
        Play.launch(2);
        for (int i = 3; i <= 8; ++i) {
            Stage.ammo[i] = 1;
        }
        Play.tick(1);
        assertTrue(Actor.remote && Actor.kick && Actor.passBombs && Actor.pierce && Actor.reveal && Actor.hero.alert);
        Actor.hero.alert = false;
        // Killing the hero and waiting 31 ticks reloads it, which clears all six flags.
        Actor.hero.setState(14, false);
        Play.tick(31);
        assertFalse(Actor.remote || Actor.kick || Actor.passBombs || Actor.pierce || Actor.reveal || Actor.hero.alert);
    }

    @Test
    void theStagesHoldEveryPickupStateWhereTheHeroCanReachIt() throws Exception {
        boolean[] seen = new boolean[12];
        for (int s = 0; s <= 20; ++s) {
            Play.launch(s);
            boolean[] reach = new boolean[TileMap.columns * TileMap.rows];
            int[] queue = new int[reach.length];
            int n = 0;
            // This is a breadth-first flood from the hero's cell, with the queue array as the
            // frontier.
            queue[n++] = TileMap.cellAt(Actor.hero.x, Actor.hero.y);
            reach[queue[0]] = true;
            for (int i = 0; i < n; ++i) {
                int c = queue[i] % TileMap.columns;
                int r = queue[i] / TileMap.columns;
                int[][] next = {{c + 1, r}, {c - 1, r}, {c, r + 1}, {c, r - 1}};
                for (int[] p : next) {
                    int t = TileMap.tileAt(p[0], p[1]);
                    int k = TileMap.cellIndex(p[0], p[1]);
                    // Tiles 1 and 3 stop the flood; any other tile value counts as open.
                    if (t != 1 && t != 3 && !reach[k]) {
                        reach[k] = true;
                        queue[n++] = k;
                    }
                }
            }
            for (int i = 0; i < Game.actorCount; ++i) {
                Actor a = Game.actors[i];
                // Kind-13 actors must be reachable too, but only kind-21 states are recorded;
                // states run 0..11, matching the 12 slots of seen.
                if (a.kind == 21 || a.kind == 13) {
                    assertTrue(reach[TileMap.cellAt(a.x, a.y)], "stage " + s + " kind " + a.kind + " at " + a.x + "," + a.y);
                    if (a.kind == 21) {
                        seen[a.state] = true;
                    }
                }
            }
        }
        for (int i = 0; i < 12; ++i) {
            assertTrue(seen[i], "pickup state " + i);
        }
    }
}

/*
 * Drives the boss stages through Play, which launches a stage with fixed dice and steps the game a
 * tick at a time, and checks each boss's attacks, damage, change of kind and death. blast spawns a
 * kind-16 bomb on the boss, and beat keeps one burning until the boss's first stat, its health,
 * reaches zero. The boss tests call shield first so the hero outlives the boss's moves.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Image;
import org.junit.jupiter.api.Test;

/** The bosses of stages 4, 9, 14 and 19. */
class BossesTest {

    /** A burning bomb over the actor: one hit a tick for its six ticks. */
    static void blast(Actor target) {
        Game.spawnRecord[2] = 16;
        Game.spawn(0, false, target.x, target.y);
    }

    static void beat(Actor boss, int ticks) {
        // Health is checked before every tick, so the loop stops on the tick of death and the
        // caller's next ticks see the puff; a bomb is added only when no kind-16 actor is left.
        for (int t = 0; t < ticks && boss.stats[0] > 0; ++t) {
            if (Play.count(16) == 0) {
                blast(boss);
            }
            Play.tick(1);
        }
    }

    /** Keeps the hero out of harm's way while a boss is watched. */
    static void shield() {
        // This is the flag the invincibility pickup raises in PickupsTest, where it spares the
        // hero from blasts and enemies.
        Actor.hero.alert = true;
        Actor.hero.alertTimer = -100000;
    }

    @Test
    void stageFourBossAttacksShowsItsBarAndDiesIntoItsPuffAndDrops() throws Exception {
        Play.launch(4);
        shield();
        Actor boss = Actor.lead;
        assertEquals(4, boss.kind);
        // The stage-4 boss attacks on a 100-tick cycle, so after exactly 100 ticks its state lies
        // in 8..11.
        Play.tick(100);
        assertTrue(boss.state >= 8 && boss.state <= 11, "attacks every 100 ticks");
        blast(boss);
        Play.tick(1);
        // One blast tick costs one health, taking 10 to 9, and the hit raises alert with the hurt
        // states 12..15.
        assertEquals(9, boss.stats[0], "one a blast tick");
        assertTrue(boss.alert);
        assertTrue(boss.state >= 12 && boss.state <= 15);
        Image img = Image.createImage(240, 320);
        Play.game.paint(img.getGraphics());
        int bar = 0;
        for (int x = 0; x < 240; ++x) {
            // This is the screen row 65 px above the boss; only pure red pixels count toward the
            // bar.
            int sy = boss.y - 65 - TileMap.camY;
            bar += (FirstStageTest.pixel(img, x, sy) == 0xFF0000) ? 1 : 0;
        }
        // The bar is the health percent times 48/100 in integer steps: 9 of 10 is 90, and 90 * 48
        // / 100 = 43 px.
        assertEquals((9 * 100 / 10) * 48 / 100, bar, "the health bar's width");
        beat(boss, 200);
        assertEquals(26, boss.kind);
        assertEquals(0, Stage.enemyCount);
        assertEquals(3, Play.count(21), "the world's drops");
        Play.tick(1);
        assertEquals(0, Actor.door.state, "the door opens");
        Play.launch(4);
        // The hero is put 6 px below the boss so the two overlap; 14 is the hero's death state.
        Actor.hero.x = Actor.lead.x;
        Actor.hero.y = Actor.lead.y + 6;
        Play.tick(1);
        assertEquals(14, Actor.hero.state, "touching the boss kills the hero");
    }

    @Test
    void stageNineBossTurnsInto27WhosePopUpsHopAndRunOut() throws Exception {
        Play.launch(9);
        shield();
        Actor boss = Actor.lead;
        Play.tick(6);
        beat(boss, 30);
        // Thirty ticks of blasts leave the stage-9 boss at 10, where it stops taking damage.
        assertEquals(10, boss.stats[0], "safe at 10 or less");
        for (int t = 0; t < 40 && boss.kind == 9; ++t) {
            Play.tick(1);
        }
        assertEquals(27, boss.kind);
        assertEquals(21, boss.state);
        Play.tick(40);
        assertFalse(boss.alert);
        // Forcing state 8 releases ten kind-20 pop-ups tagged 8888 within 21 ticks.
        boss.setState(8, true);
        Play.tick(21);
        assertEquals(10, Play.count(20));
        Actor pop = Play.find(20);
        assertEquals(8888, pop.tag);
        int x = pop.x;
        boolean moved = false;
        for (int t = 0; t < 600 && !pop.dead; ++t) {
            Play.tick(1);
            moved |= pop.x != x;
        }
        assertTrue(moved, "they hop");
        assertTrue(pop.dead, "and run out");
        beat(boss, 200);
        Play.tick(30);
        assertEquals(0, Play.count(27));
    }

    @Test
    void stageFourteenBossSummonsFlashesAndDies() throws Exception {
        Play.launch(14);
        shield();
        Actor boss = Actor.lead;
        Image normal = Game.images[10];
        Play.tick(100);
        assertEquals(3, boss.state);
        assertEquals(1, Play.count(15), "its helper");
        assertEquals(9, Play.count(14), "the minions");
        Play.tick(90);
        // The boss vanishes to x = -100, then after 60 ticks returns at a cell chosen by the
        // seeded dice.
        assertEquals(-100, boss.x, "vanished");
        Play.tick(60);
        assertTrue(boss.x > 0, "appears at a random cell");
        Play.tick(6);
        blast(boss);
        Play.tick(1);
        assertTrue(boss.alert);
        assertEquals(7, boss.stats[0]);
        int flashes = 0;
        // Slot 10 shows bossImages[2] on exactly five of the 20 ticks after the hit, then the
        // usual sprite again.
        for (int t = 0; t < 20; ++t) {
            Play.tick(1);
            flashes += (Game.images[10] == Stage.bossImages[2]) ? 1 : 0;
        }
        assertEquals(5, flashes, "the hit flash");
        assertSame(normal, Game.images[10]);
        beat(boss, 400);
        assertEquals(17, boss.kind);
        assertEquals(3, Play.count(17));
        assertEquals(3, Play.count(21));
    }

    @Test
    void aBossKilledOnTheTickItAttacksOrSummonsEndsInItsPuff() throws Exception {
        for (int stage = 4; stage <= 14; stage += 10) {
            Play.launch(stage);
            shield();
            Actor boss = Actor.lead;
            boss.stats[0] = 1;
            // With 1 health the blast kills at once, which lands the kill on tick 100 for stage 4,
            // its attack tick, and on tick 50 for stage 14.
            Play.tick(stage == 4 ? 99 : 49);
            blast(boss);
            Play.tick(1);
            int puff = (stage == 4) ? 26 : 17;
            assertEquals(puff, boss.kind);
            assertEquals(100, Stage.score);
            assertEquals(3, Play.count(21), "the boss's drops");
            Play.tick(30);
            assertEquals(0, Play.count(puff));
        }
    }

    @Test
    void minionsPushBombs() throws Exception {
        // The map holds a kind-16 bomb at x 132 and a kind-14 minion at x 136, just right of it,
        // on the hero's row.
        Play.map(new String[] {"##########", "#........#", "##########"},
                "5 7 0 36 47 0 1 1 1", "16 2 0 132 48 0 0", "14 3 0 136 47 0 3");
        Play.tick(1);
        assertEquals(6, Play.find(16).state, "pushed right");
    }

    @Test
    void stageNineteenBossTurnsInto28WithMinionsPopUpsBombsAndEggs() throws Exception {
        Play.launch(19);
        shield();
        Actor boss = Actor.lead;
        beat(boss, 6);
        assertEquals(15, boss.stats[0], "19 is always safe");
        Play.tick(64);
        assertEquals(28, boss.kind);
        boss.setState(9, true);
        Play.tick(21);
        assertEquals(6, Play.count(14));
        // Actor.dice picks what state 17 releases: 30 gives two kind-8 pop-ups, then two eggs
        // counted as extra kind-28 actors, then two kind-2 and two kind-7 actors.
        Actor.dice = 30;
        boss.setState(17, true);
        Play.tick(21);
        assertEquals(2, Play.count(8));
        assertEquals(8888, Play.find(8).tag);
        Play.tick(36);
        assertEquals(2, Play.count(28) - 1, "eggs");
        Play.tick(60);
        assertEquals(2, Play.count(2));
        assertEquals(2, Play.count(7));
        // At 10 the same state yields six kind-18 bombs instead.
        Actor.dice = 10;
        boss.setState(17, true);
        Play.tick(21 + 36);
        assertEquals(6, Play.count(18), "enemy bombs");
        beat(boss, 300);
        Play.tick(30);
        assertEquals(0, Play.count(28));
    }

    @Test
    void loadSpriteSwapsThePalette() throws Exception {
        Play.game();
        // Through the palette file, pixel (5, 5) reads white; the plain image has 0x4A148C there.
        Image flash = Game.loadSprite("/boss3.png", "/face.plt");
        int[] rgb = new int[1];
        flash.getRGB(rgb, 0, 1, 5, 5, 1, 1);
        assertEquals(0xFFFFFF, rgb[0] & 0xFFFFFF);
        Image plain = Image.createImage("/boss3.png");
        plain.getRGB(rgb, 0, 1, 5, 5, 1, 1);
        assertEquals(0x4A148C, rgb[0] & 0xFFFFFF);
    }
}

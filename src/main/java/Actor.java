/*
 * Runs every in-game entity: each Actor holds a kind, a state that indexes its ActorType's
 * per-state tables, and a position in pixels. Each call to update raises the actor's timer and
 * runs the kind's behaviour. It then calls move, which applies velocity, resolves terrain and
 * actor collisions and lets steer pick new random directions, and advanceFrame, which steps the
 * animation and, when a state runs out, switches state, turns the actor into another kind, spawns
 * new actors or marks it dead. Static fields share the hero, the lead, the door, the packed bomb
 * list, the power flags and the input requests among all actors and with Stage and Game.
 * handleInput only sets request flags, which the hero's next update reads and clears. loadFrom and
 * save read and write the same record layout in a byte array.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A general actor class. Think of this entity as
 * miniature scripting engine. It acts accordingly based on its current kind.
 */
public class Actor {

    /**
     * Starts at -1 until loadFrom reads it from a record. It indexes Game.types and picks the
     * branch taken in update, steer, advanceFrame, consume, takeHit and draw. Wherever the code
     * changes kind at run time it also reassigns model and calls setState with forced, so the
     * state row is read from the new type's tables.
     */
    public int kind = -1;
    /**
     * Must match kind: setStateEx, loadDeltas, advanceFrame, hitbox and draw all read their
     * per-state rows from this model, so a stale model would read another type's deltas, frames
     * and boxes.
     */
    public ActorType model = null;
    /**
     * Frame index from model.frameAt(state, frameIndex). While it is -1, hitbox and hitboxB keep
     * the previous box, so collisions use the box of the last frame that had one.
     */
    private int frame;
    /**
     * Row into the model's per-state tables. Directional states are laid out as a base plus a
     * direction index 0 to 3, so for example 8 + turnOrder[facing] picks the attack state that
     * faces the current way.
     */
    public int state;
    /**
     * Follow-up state read from model.groups by loadDeltas. When the current state's frames run
     * out, advanceFrame switches to it; a value equal to model.frameTimes.length instead ends the
     * actor's life. reset sets it to -1.
     */
    private int group;
    /**
     * Position in the current state's frame list; setStateEx and advanceFrame set it back to 0.
     */
    private int frameIndex;
    /**
     * Calls of advanceFrame spent on the current frame, compared against that frame's duration in
     * frameTimes and reset whenever the frame changes.
     */
    private byte tick;
    /**
     * facing also indexes the hitbox edges: 0 left, 1 top, 2 right, 3 bottom. probeFor,
     * probeTile and backOff rely on this, so it must stay in 0..3.
     */
    public byte facing = 2;
    /**
     * Tags 9999 and 8888 keep an actor updating while off screen. 8888 is also given to actors
     * spawned by kinds 27 and 28; the stage 9 and stage 19 branches of kinds 0-2, 7, 8 and 20 act
     * on it, and the door ignores such enemies in stage 19.
     */
    public int tag = 0;
    /**
     * This actor's index in Game.actors. findNear and findAny skip the actor at this index, so a
     * search never returns the searcher. reset sets it to -1.
     */
    public short slot = 0;
    /**
     * Once set, update only calls setBlocked(true) each tick; no behaviour, movement or animation
     * runs.
     */
    public boolean dead = false;
    /**
     * Pixel position; the boxes in points and pointsB are offsets from it. For kinds 16 and 18, y
     * sits on the lower boundary of their cell, which is why several cell lookups subtract one row
     * or two pixels.
     */
    public int x = 0;
    public int y = 0;
    /**
     * move adds velX and velY to the position, then adds accelX and accelY to the velocity, so an
     * acceleration first shows in the position one tick later. loadDeltas sets all four from the
     * model.
     */
    public int velX = 0;
    public int velY = 0;
    public int accelX = 0;
    public int accelY = 0;
    /**
     * Eight slots; loadFrom and save map slots 0 to 5 to record bits 1, 2, 4, 8, 16 and 32. Slot 0
     * mirrors horizontally and slot 1 vertically (boxes and velocities are negated), slots 2 and 4
     * are written by setBlocked, and slot 3 keeps the actor updating off screen.
     */
    private boolean[] flags = null;
    /**
     * Per-kind counters, at most eight, copied in from the record. stats[0] is health for kinds 4,
     * 9, 10, 19, 27 and 28, contact ticks left for small enemies, the fuse choice for kinds 16 and
     * 18, and a countdown for kinds 13 and 21.
     */
    public byte[] stats = null;
    /**
     * Body box as left, top, right, bottom offsets, indexed the same way as facing. hitbox refills
     * it from the model for the current frame.
     */
    private byte[] points = {0, 0, 0, 0};
    /**
     * Second box from model.pointsB, refilled by hitboxB. overlaps tests this box of the other
     * actor against this actor's body box.
     */
    private byte[] pointsB = {0, 0, 0, 0};
    /**
     * Set when a kind-5 actor loads. findNear and findAny never return it, so contact with the
     * hero is found only by the hero's own searches or by calling overlaps and collides on it
     * directly.
     */
    public static Actor hero = null;
    /**
     * The last loaded kind 4, 9, 10 or 19, or kind 8 in the tutorial. Tutorial bombs are placed
     * under it, tutorial scripts move it, and the hero's contact checks in stages 4, 9 and 19 test
     * its box.
     */
    public static Actor lead = null;
    /**
     * The last kind-13 actor loaded.
     */
    public static Actor door = null;
    /**
     * Game from the first constructor call; later calls keep it. Used for hasTag and markDirty.
     */
    public static Game world = null;
    /**
     * Raised by pickup state 11 up to 9, lowered when a terminal hero state other than 15 ends in
     * advanceFrame.
     */
    public static int lives = 3;
    /**
     * Ticks since the last reset, raised at the top of every update, even for dead or parked
     * actors. Many behaviours test exact values such as 35, 50 or 100, so a branch that resets it
     * elsewhere postpones them.
     */
    private int timer;
    /**
     * True from loadFrom until the update in which timer passes 5; timer starts at 0, so the first
     * five updates keep it and the sixth clears it. While set, consume and takeHit ignore bursts.
     */
    private boolean spawning;
    /**
     * How many leading entries of TileMap.railCells the rail jump in advanceFrame draws from.
     */
    public static int railCount;
    /**
     * Maps a direction index to a facing: 0 gives 3 (bottom), 1 gives 1 (top), 2 gives 0 (left), 3
     * gives 2 (right). turnOrder is its inverse, so facingOrder[turnOrder[f]] equals f for every f
     * in 0..3; for example turnOrder[0] is 2 and facingOrder[2] is 0.
     */
    public static final byte[] facingOrder = {3, 1, 0, 2};
    public static final byte[] turnOrder = {2, 1, 3, 0};
    /**
     * For kind 10, its normal sheet, put back into the shared Game.images slot after the hit flash
     * and when it is beaten.
     */
    public Image image;
    /**
     * Number of ints in pointOffsets, two per blast cell. Set to 0 before a blast is laid out and
     * lowered by two when a probed cell is blocked.
     */
    private int pointCount;
    /**
     * Six slots, so Stage.limits[1] (the bomb cap) must not exceed 6.
     */
    public static Actor[] bombs = new Actor[6];
    /**
     * x and y offsets in pixels of each blast cell from the bomb. 48 ints hold 24 cells; four rays
     * of limits[2] cells need 8 * limits[2] ints, so limits[2] must stay at 6 or below. loadFrom
     * allocates it only for kinds 16 and 7 and for kind 8 in stage 19; reset sets it to null.
     */
    private int[] pointOffsets;
    /**
     * Set when a bomb goes off; the next pass through the kind 16/18 branch of update lays out the
     * blast and clears it.
     */
    private boolean blastPending;
    /**
     * Shared flag whose meaning depends on kind. For bombs it marks one the hero placed: such a
     * bomb can use limits[2] cells per ray, counts in bombCount and makes consume pay score. For
     * walkers, steer turns them once counter passes its limit. For kind 13 it records whether an
     * enemy remains.
     */
    private boolean charging;
    /**
     * Kind 11 progress: 1 while the hero overlaps it, then 2 or 3 after the hero steps off and the
     * state advances.
     */
    private int phase;
    /**
     * resolve lets actors with this set pass through standing bombs. For the hero it is set when a
     * bomb is placed and cleared once no kind-16 actor touches him, so he can walk off the bomb he
     * just laid but, without passBombs, not back onto it.
     */
    private boolean active;
    /**
     * With remote set, bombs the hero placed (charging) skip their fuse and go off only through a
     * detonation request or a chain.
     */
    public static boolean remote;
    /**
     * Lets the hero walk through standing bombs in resolve.
     */
    public static boolean passBombs;
    /**
     * While set, the door toggles Stage.flashing, which draw needs before it shows a kind 21 or 13
     * on a blocked cell.
     */
    public static boolean reveal;
    /**
     * Set for kind 3. checkTerrain then tests tile value 1 with probeTile instead of terrain value
     * 1 with probeFor.
     */
    public boolean flying;
    /**
     * Lets a kick request slide a bomb the hero overlaps.
     */
    public static boolean kick;
    /**
     * With pierce, rays pass through cells with blockAt 1 instead of stopping at them.
     */
    public static boolean pierce;
    /**
     * Count of live entries packed at the front of bombs; entries at this index and above are not
     * live.
     */
    public static int bombCount;
    /**
     * For the hero, a 1000-tick period that shows banners; for kinds 4, 9, 10, 27 and 28, set by
     * takeHit to show the health bar and play the hit state; for kind 10 it also drives a ten-tick
     * flash. alertTimer counts ticks of it, and the door reuses alertTimer for reveal.
     */
    public boolean alert;
    public int alertTimer;
    /**
     * Scratch result of the latest findNear or findAny. Several searches in one update overwrite
     * it, so it holds only the last.
     */
    private Actor nearby;
    /**
     * Grows with the score from defeated enemies and bosses, alongside Stage.score.
     */
    public static int totalScore;
    /**
     * Grows by 10 per pickup collected. The tutorial checks it for exactly 30.
     */
    public static int scoreGain;
    /**
     * For kind 10, the kind-15 actor spawned when it enters state 3.
     */
    public Actor linked;
    /**
     * The values at the two leading corners from the latest probeFor or probeTile. backOff reads
     * them to slide the hero around a corner.
     */
    public int probeA;
    public int probeB;
    /**
     * Hero movement phase: 1 after a direction is taken, 2 while on terrain 2 (faster), 0 when
     * idle or stopped, -1 right after the speed-up is applied. backOff and undoMove set it to 0.
     */
    public int pathState;
    /**
     * Layer the actor moves on, 0, 1 or 2. checkTerrain changes it by the terrain under the actor;
     * it chooses which terrain values stop movement and which tile types block a blast.
     */
    public int terrain;
    /**
     * Set when the hero snaps onto a rail cell; while set, direction presses do not change facing
     * and steer does not apply idle states.
     */
    public boolean onRail;
    /**
     * Scratch values for backOff: the offset from x or y to the pixel just past the leading edge,
     * and that pixel's coordinate.
     */
    private static int shiftX;
    private static int shiftPos;
    /**
     * Random direction 0 to 3 shared by all actors; steer and advanceFrame draw a new one each
     * call, and spawn code reuses it for both the spawn argument and facing.
     */
    public static int roll;
    /**
     * Ticks a walker has spent with charging set; steer turns it once this passes 15, or 8 for
     * kinds 4, 9, 27 and 28.
     */
    public int counter;
    /**
     * Set after a rail jump so the arrival cell does not trigger another one.
     */
    private boolean turned;
    /**
     * Set for kind 10 once its second wave of spawns in state 3 has gone out; cleared when state 3
     * ends.
     */
    private boolean spawned;
    /**
     * Random 0 to 100 drawn when a kind 28 starts an attack. The end of its states 17-20 and the
     * stage-19 branch of kinds 8 and 20 in update both read it.
     */
    public static int dice;
    /**
     * Pixels above the actor where the health bar is drawn, set in draw by kind.
     */
    public int barHeight;
    /**
     * Full health for the bar; set in loadFrom for kinds 4, 9, 10 and 19.
     */
    public int maxHealth;
    /**
     * Extra frame drawn on top: for kind 19 in state 1 a frame of type 28, for a bursting bomb the
     * current blast frame.
     */
    public int frameOut;
    /**
     * Blast animation step; probeAround resets it and draw advances it once per call while it is
     * below 6.
     */
    public int drawIndex;
    /**
     * steering is set by a direction press and cleared by a release or by script steps; pendingDir
     * holds the pressed direction index until the hero's update takes it.
     */
    public static boolean steering = false;
    /**
     * wantsBomb, wantsDetonate and wantsKick are requests set by handleInput and cleared by the
     * update that reads them.
     */
    public static boolean wantsBomb = false;
    public static int pendingDir = -1;
    public static boolean wantsDetonate = false;
    public static boolean wantsKick = false;
    /**
     * Key codes tested per direction index, in the same order as facingOrder, so index i pressed
     * leads to facing facingOrder[i].
     */
    public static final int[] moveDirs = {8, 4, 1, 2};

    /**
     * flags and stats hold eight entries each; loadFrom, save and reset index into them without
     * checks.
     */
    public Actor(Game world) {
        if (Actor.world == null) {
            Actor.world = world;
        }
        this.flags = new boolean[8];
        this.stats = new byte[8];
    }

    /**
     * Record layout: bytes 0-1 skipped, 2 kind, 3 state, 4 flag bits, 5 stat count, 6-7 x and 8-9
     * y as 16-bit values, 10-17 skipped, then the stats. The stat count must not exceed 8, the
     * size of stats.
     */
    public void loadFrom(byte[] data, int off) {
        off += 2;
        this.kind = data[off++];
        this.model = Game.types[this.kind];
        this.state = data[off++];
        byte flagBits = data[off++];
        this.flags[0] = ((flagBits & 1) != 0);
        if (this.flags[0]) {
            this.facing = 0;
        }
        // The direction index is state % 4; for example state 6 gives index 2 and facing 0 (left).
        this.facing = Actor.facingOrder[this.state % 4];
        this.flags[1] = ((flagBits & 2) != 0);
        this.flags[2] = ((flagBits & 4) != 0);
        this.flags[3] = ((flagBits & 8) != 0);
        this.flags[4] = ((flagBits & 16) != 0);
        this.flags[5] = ((flagBits & 32) != 0);
        int statCount = data[off++];
        this.x = Game.readShort(data, off);
        off += 2;
        this.y = Game.readShort(data, off);
        off += 2;
        off += 8;
        // Kind defaults are applied only when the record carries stats; a record with count 0
        // keeps whatever stats the actor already has.
        if (statCount > 0) {
            System.arraycopy(data, off, this.stats, 0, statCount);
            switch (this.kind) {
                case 1: {
                    this.stats[0] = 2;
                    break;
                }
                case 4: {
                    this.stats[0] = 10;
                    // maxHealth is the full value of the health bar in draw, so it must be nonzero
                    // for any kind drawn while alert. Kinds 27 and 28 keep the maxHealth of the
                    // actor they were turned from.
                    this.maxHealth = this.stats[0];
                    break;
                }
                case 5: {
                    this.stats[0] = 1;
                    this.stats[1] = 1;
                    this.stats[2] = 1;
                    break;
                }
                case 9: {
                    this.stats[0] = 15;
                    this.maxHealth = 15;
                    break;
                }
                case 10: {
                    this.stats[0] = 8;
                    this.maxHealth = 8;
                    break;
                }
                case 16:
                case 18: {
                    this.stats[0] = 0;
                    break;
                }
                case 19: {
                    this.stats[0] = 15;
                    this.maxHealth = 15;
                    break;
                }
            }
        }
        // forced makes setStateEx reload the frame and velocities even if this state was already
        // set.
        this.setState(this.state, true);
        this.flying = false;
        this.spawning = true;
        this.pathState = 0;
        this.timer = 0;
        this.terrain = 1;
        this.phase = 0;
        this.alert = false;
        // Loading the hero also makes it the shared hero reference.
        if (this.kind == 5) {
            TileMap.place(this, false);
            Actor.hero = this;
            this.active = true;
            this.onRail = false;
            this.turned = false;
            // Loading the hero resets the shared bomb count and power flags.
            Actor.bombCount = 0;
            Actor.remote = false;
            Actor.passBombs = false;
            Actor.kick = false;
            Actor.reveal = false;
            Actor.pierce = false;
        }
        else if (this.kind != 16 && this.kind != 7) {
            if (this.kind == 3) {
                this.flying = true;
            }
            else if (this.kind == 4) {
                // The last loaded actor of kind 4, 9, 10 or 19 becomes lead, as does kind 8 in the
                // tutorial.
                Actor.lead = this;
                this.active = true;
            }
            else if (this.kind == 9) {
                Actor.lead = this;
                this.active = true;
            }
            else if (this.kind == 19) {
                Actor.lead = this;
                this.active = true;
            }
            else if (this.kind == 10) {
                Actor.lead = this;
                this.image = Game.images[this.model.id];
                if (Stage.bossImages[2] == null) {
                    Stage.bossImages[2] = Game.loadSprite("/boss3.png", "/face.plt");
                }
                this.active = true;
            }
            else if (this.kind == 13) {
                Actor.door = this;
            }
            else if (this.kind == 8) {
                // In stage 19 a kind 8 can turn into a kind 18, so it needs a blast buffer.
                if (Stage.stageId == 19) {
                    this.blastPending = false;
                    this.charging = false;
                    this.pointOffsets = new int[48];
                }
                if (Stage.tutorial) {
                    Actor.lead = this;
                }
            }
            else {
                this.active = false;
            }
        }
        else {
            this.blastPending = false;
            this.charging = false;
            this.pointOffsets = new int[48];
            if (this.kind == 16) {
                // Game.images[16] is shared, so every kind-16 actor changes look together with
                // pierce.
                if (Actor.pierce) {
                    Game.images[16] = Stage.bossImages[1];
                }
                else {
                    Game.images[16] = Stage.defaultImage;
                }
            }
        }
    }

    /**
     * Reads a record's type id (offset 2), frame base (offset 3) and mode bits (offset 4),
     * then mirrors pts in place the way hitbox does: bit 1 horizontally, bit 2 vertically. If the
     * type has no frame at that base, pts is left as it is.
     */
    public static void mirrorSprite(int record, byte[] pts) {
        int id = recordValue(record, 2, 1);
        int baseIdx = recordValue(record, 3, 1);
        ActorType actor = Game.types[id];
        int gi = actor.frameAt(baseIdx, 0);
        byte mode = (byte)recordValue(record, 4, 1);
        if (gi != -1) {
            if ((mode & 0x1) != 0x0) {
                byte tmp = pts[0];
                pts[0] = (byte)(-pts[2]);
                pts[2] = (byte)(-tmp);
            }
            if ((mode & 0x2) != 0x0) {
                byte tmp = pts[1];
                pts[1] = (byte)(-pts[3]);
                pts[3] = (byte)(-tmp);
            }
        }
    }

    /**
     * Reads width bytes (1, 2 or 4) at recordBase[record] + off. Any other width gives 0.
     */
    public static int recordValue(int record, int off, int width) {
        int pos = Game.recordBase[record] + off;
        switch (width) {
            case 1: {
                return Game.recordData[pos];
            }
            case 2: {
                return Game.readShort(Game.recordData, pos);
            }
            case 4: {
                return Game.readInt(Game.recordData, pos);
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Tests the body box against a 240 by 320 area at the camera, so hitbox must be current. With
     * camX 0, x 250 and points[0] -8, the left edge sits at 242, not below 240, so the actor
     * counts as off screen.
     */
    private boolean onScreen() {
        int rx = this.x - TileMap.camX;
        int ry = this.y - TileMap.camY;
        return rx + this.points[2] > 0 && rx + this.points[0] < 240
                && ry + this.points[3] > 0 && ry + this.points[1] < 320;
    }

    /**
     * Walks one ray out from the bomb cell, adding an offset pair per cell to pointOffsets. A cell
     * whose tile is in blockTypes drops its pair and ends the ray. The ray has 4 cells when
     * stats[0] is 1 or more or the bomb was not placed by the hero, and limits[2] cells otherwise.
     * With cellSize 24 and dirX 1, step 2 stores x offset 72.
     */
    public void probeAround(int dirX, int dirY, int[] blockTypes) {
        int step = 0;
        int hit = 0;
        // Restarts the blast animation that draw plays from these two fields.
        this.frameOut = 0;
        this.drawIndex = 0;
        int count = (this.stats[0] >= 1) ? 4 : (this.charging ? Stage.limits[2] : 4);
        while (step < count) {
            int off = dirX * TileMap.cellSize * (step + 1);
            this.pointOffsets[this.pointCount++] = off;
            int offY = dirY * TileMap.cellHeight * (step + 1);
            this.pointOffsets[this.pointCount++] = offY;
            hit = 0;
            for (int i = 0; i < blockTypes.length; ++i) {
                // A kind 16/18 has its y snapped to the boundary below its cell, so subtracting
                // one cell height tests the row it sits in. clearBlocks uses the same row.
                if (TileMap.tileAt((this.x + off) / TileMap.cellSize,
                        (this.y + offY - TileMap.cellHeight) / TileMap.cellHeight) == blockTypes[i]) {
                    this.pointCount -= 2;
                    hit = 1;
                    break;
                }
            }
            // A cell with blockAt == 1 ends the ray but keeps its pair, so clearBlocks clears that
            // cell. With pierce, or on terrain 2, such cells do not stop the ray.
            if (hit != 0 || (!Actor.pierce && this.terrain != 2
                    && TileMap.blockAt((this.x + off) / TileMap.cellSize,
                            (this.y + offY - TileMap.cellHeight) / TileMap.cellHeight) == 1)) {
                return;
            }
            ++step;
        }
    }

    /**
     * One tick of the actor. Timer and spawning are updated first; dead actors and parked ones
     * only call setBlocked. Early returns inside the switch skip move and advanceFrame for that
     * tick.
     */
    public void update() {
        ++this.timer;
        if (this.spawning && this.timer > 5) {
            this.spawning = false;
        }
        if (this.dead) {
            this.setBlocked(true);
        }
        // actors that are off screen and not otherwise kept alive are parked
        else if (this.tag == 9999 || this.tag == 8888 || this.kind == 13 || this.onScreen() || this.flags[3] || Actor.world.hasTag(this.tag)) {
            // Kinds 0-2 fall through: after the tag-8888 check they run consume together with
            // kinds 3 and 22-24.
            switch (this.kind) {
                case 0:
                case 1:
                case 2: {
                    // The bound is drawn anew every tick, so the change comes on the first tick
                    // past 200 whose draw the timer beats, at the latest once timer exceeds 250.
                    if (this.tag == 8888 && this.timer > Game.randRange(200, 250)) {
                        this.kind = 8;
                        this.state = 0;
                        this.model = Game.types[this.kind];
                        this.setState(this.state, true);
                        this.timer = 0;
                    }
                }
                case 3:
                case 22:
                case 23:
                case 24: {
                    // consume turns the actor into kind 17 when stats[0] reaches 0; the return
                    // then skips move and animation for this tick.
                    this.consume();
                    if (this.stats[0] <= 0) {
                        return;
                    }
                    break;
                }
                case 4: {
                    this.takeHit();
                    if (this.alert) {
                        // While alert, the hit state 12 plus direction is requested every tick;
                        // without forced, setState only reloads velocities once it is already
                        // running.
                        this.setState(12 + Actor.turnOrder[this.facing], false);
                    }
                    // Every 100 ticks a forced attack state 8 plus direction starts and the timer
                    // starts over.
                    if (this.timer == 100) {
                        this.setState(8 + Actor.turnOrder[this.facing], true);
                        this.timer = 0;
                    }
                    // Only timer values 14 and 29 pass this test; charging then makes steer turn
                    // the actor a few ticks later.
                    if (this.timer < 30 && this.timer % 15 == 14) {
                        this.charging = true;
                    }
                    break;
                }
                case 5: {
                    if (this.pathState == 2) {
                        // setState runs while pathState is still 2, so loadDeltas applies the
                        // larger multiplier (limits[0] + 2) to this state. pathState becomes -1
                        // only afterwards.
                        this.setState(8 + this.state % 4, false);
                        this.pathState = -1;
                    }
                    // In states 14 and 15 a press is not taken and pendingDir stays set until the
                    // hero leaves them.
                    if (Actor.steering && Actor.pendingDir != -1 && this.state != 14 && this.state != 15) {
                        // While moving on terrain 2 (pathState not 0) the direction is not
                        // changed, yet timer, pathState and pendingDir are still updated.
                        if (TileMap.terrainAt(this.x, this.y) != 2 || this.pathState == 0) {
                            if (!this.onRail) {
                                this.facing = Actor.facingOrder[Actor.pendingDir];
                                // Direction index i selects walking state i; hero is this actor
                                // here.
                                Actor.hero.setState(0 + Actor.pendingDir, false);
                            }
                        }
                        this.timer = 0;
                        this.pathState = 1;
                        Actor.pendingDir = -1;
                    }
                    // A new bomb needs a free bomb slot under limits[1], a cell above the
                    // hero's feet not of terrain 1, and no kind-16 actor already on the target
                    // cell. In the tutorial it is placed below the lead instead.
                    if (Actor.wantsBomb && Actor.bombCount < Stage.limits[1] && TileMap.terrainAt(this.x, this.y - 2) != 1 && !this.hasSpawnedAt()) {
                        // Game.spawnRecord[2] is set to the wanted kind before each group of
                        // Game.spawn calls in this class.
                        Game.spawnRecord[2] = 16;
                        if (Stage.tutorial) {
                            Actor.bombs[Actor.bombCount] = Game.spawn(2, false, Actor.lead.x, snapUp(Actor.lead.y + TileMap.cellHeight - 2));
                        }
                        else {
                            // snapUp(v) minus half a cell is the centre of the cell holding v:
                            // with cellSize 24 and hero x 50, snapUp gives 72 and the bomb lands
                            // at x 60. snapUp(y - 2) is the lower boundary of the cell holding y -
                            // 2.
                            Actor.bombs[Actor.bombCount] = Game.spawn(2, false, snapUp(Actor.hero.x) - (TileMap.cellSize >> 1), snapUp(Actor.hero.y - 2));
                        }
                        // charging marks it as hero-placed for bombCount, ray length and score;
                        // copying terrain makes its blast use the hero's layer.
                        Actor.bombs[Actor.bombCount].charging = true;
                        Actor.bombs[Actor.bombCount].terrain = Actor.hero.terrain;
                        if (Stage.messageIdx > 0 && Actor.bombs[0] == this) {
                            Stage.messageTimer = 0;
                        }
                        ++Actor.bombCount;
                        // active lets the hero stand on the new bomb until he steps off.
                        this.active = true;
                    }
                    // The bomb request is one-shot: it is cleared on every hero tick, whether or
                    // not it was granted.
                    Actor.wantsBomb = false;
                    // At tutorial step 3, three pickups of 10 each bring scoreGain to 30, which
                    // moves the lead and queues script step 4.
                    if (Stage.tutorial && Actor.scoreGain == 30 && Stage.tutorialStep == 3) {
                        Actor.lead.teleport(146);
                        Stage.scriptPending = true;
                        Stage.scriptStep = 4;
                        Actor.steering = false;
                    }
                    // Detonation sets off the oldest bomb, bombs[0], and shifts the rest down one
                    // place.
                    if (Actor.remote && Actor.wantsDetonate && Actor.bombCount != 0) {
                        // Example: bombs A, B, C with bombCount 3: A goes to state 0 and bursts,
                        // the list becomes B, C, and bombCount is 2.
                        Actor.bombs[0].setState(0, false);
                        Actor.bombs[0].blastPending = true;
                        for (int k = 0; k < Actor.bombCount - 1; ++k) {
                            Actor.bombs[k] = Actor.bombs[k + 1];
                        }
                        --Actor.bombCount;
                    }
                    Actor.wantsDetonate = false;
                    // A banner shows at alertTimer 0, banner 1 is set from 951 to 999, and alert
                    // ends at 1000; the rail jump starts the timer at 951, so only the late part
                    // plays then.
                    if (this.alert && this.alertTimer == 0) {
                        Stage.showBanner(0, Actor.hero.x, Actor.hero.y);
                    }
                    else if (this.alert && this.alertTimer < 1000 && this.alertTimer > 950) {
                        Stage.banner = 1;
                    }
                    else if (this.alert && this.alertTimer == 1000) {
                        this.alert = false;
                    }
                    if (this.alert) {
                        ++this.alertTimer;
                    }
                    // Only the first overlapping actor in slot order is handled this tick, apart
                    // from the separate kind-16 search below.
                    this.nearby = findAny(this);
                    // The hero keeps passing through bombs only while touching one.
                    if (this.active && findNear(Actor.hero, 16) == null) {
                        this.active = false;
                    }
                    if (this.nearby != null) {
                        switch (this.nearby.kind) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 14:
                            case 19:
                            case 20:
                            case 22:
                            case 23:
                            case 24:
                            case 27:
                            case 28: {
                                if (Stage.tutorial) {
                                    // Each tutorial step reacts to touching an enemy by moving it
                                    // and queuing the next script step; steering is cleared so the
                                    // hero stops.
                                    switch (Stage.tutorialStep) {
                                        case 0: {
                                            Stage.scriptPending = true;
                                            Stage.scriptStep = 1;
                                            this.nearby.teleport(129);
                                            Actor.steering = false;
                                            break;
                                        }
                                        case 1: {
                                            if (Actor.bombCount == 1) {
                                                this.nearby.teleport(189);
                                                Stage.scriptPending = true;
                                                Stage.scriptStep = 2;
                                                Actor.steering = false;
                                                break;
                                            }
                                            break;
                                        }
                                        case 2: {
                                            this.nearby.teleport(-20);
                                            Actor.bombs[0].setState(0, false);
                                            // Only hero-placed bombs are counted in bombCount.
                                            if (Actor.bombs[0].charging) {
                                                --Actor.bombCount;
                                            }
                                            Actor.bombs[0].blastPending = true;
                                            Stage.scriptPending = true;
                                            Stage.scriptStep = 3;
                                            Actor.steering = false;
                                            break;
                                        }
                                        case 4: {
                                            if (Actor.bombCount == 1) {
                                                ++Stage.tutorialStep;
                                                this.nearby.teleport(169);
                                                Actor.steering = false;
                                                break;
                                            }
                                            break;
                                        }
                                        case 5: {
                                            this.nearby.teleport(-20);
                                            Actor.bombs[0].setState(0, false);
                                            if (Actor.bombs[0].charging) {
                                                --Actor.bombCount;
                                            }
                                            Actor.bombs[0].blastPending = true;
                                            Actor.steering = false;
                                            break;
                                        }
                                    }
                                }
                                else if (!this.alert) {
                                    // Touching kind 8 counts only in its state 0 and kind 20 only
                                    // outside its state 1; every other listed kind always counts,
                                    // but only on the hero's layer.
                                    if (((this.nearby.kind == 8 && this.nearby.state == 0) || (this.nearby.kind == 20 && this.nearby.state != 1) || (this.nearby.kind != 8 && this.nearby.kind != 20))
                                            && this.terrain == this.nearby.terrain) {
                                        this.setState(14, false);
                                    }
                                    // When a listed actor is touched in stages 4, 9 and 19,
                                    // overlapping the lead's box also sets state 14, whatever the
                                    // layer.
                                    if ((Stage.stageId == 4 || Stage.stageId == 9 || Stage.stageId == 19) && this.overlaps(Actor.lead)) {
                                        this.setState(14, false);
                                    }
                                }
                                break;
                            }
                            case 6: {
                                // Contact with kind 6 starts state 15 unless state 14 or 12 is
                                // running; when state 15 runs out as a terminal state,
                                // advanceFrame gives a random facing and idle state instead of
                                // ending the hero's life.
                                if (this.state != 14 && this.state != 12) {
                                    this.setState(15, true);
                                    this.pathState = 0;
                                    break;
                                }
                                break;
                            }
                            case 13: {
                                // The door moves to state 3 only from its state 2 and only when no
                                // block covers its cell.
                                if (this.nearby.state == 2 && TileMap.blockAt(this.nearby.x / TileMap.cellSize, this.nearby.y / TileMap.cellHeight) != 1) {
                                    if (Stage.stageId == 20) {
                                        Stage.scriptPending = true;
                                        Stage.scriptStep = 7;
                                        Actor.steering = false;
                                        this.nearby.setState(3, true);
                                        break;
                                    }
                                    this.nearby.setState(3, false);
                                    Stage.endState = 2;
                                    this.alert = false;
                                    Stage.bossImages[2] = null;
                                    break;
                                }
                                break;
                            }
                            case 16:
                            case 18: {
                                switch (this.nearby.state) {
                                    case 0:
                                    case 1: {
                                        if (!this.alert) {
                                            this.setState(14, false);
                                            break;
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                            case 21: {
                                // A pickup still under a block cannot be collected.
                                if (TileMap.blockAt(this.nearby.x / TileMap.cellSize, this.nearby.y / TileMap.cellHeight) == 1) {
                                    break;
                                }
                                // State 0 adds to ammo[2] and state 2 to ammo[0]; states 1 and 3
                                // to 10 add to the same index; state 11 adds a life. Each stops at
                                // 99, or 9 lives, but the pickup is still removed and scored.
                                switch (this.nearby.state) {
                                    case 0: {
                                        if (Stage.ammo[2] < 99) {
                                            ++Stage.ammo[2];
                                            break;
                                        }
                                        break;
                                    }
                                    case 1: {
                                        if (Stage.ammo[1] < 99) {
                                            ++Stage.ammo[1];
                                            break;
                                        }
                                        break;
                                    }
                                    case 2: {
                                        if (Stage.ammo[0] < 99) {
                                            ++Stage.ammo[0];
                                            break;
                                        }
                                        break;
                                    }
                                    case 3: {
                                        if (Stage.ammo[3] < 99) {
                                            ++Stage.ammo[3];
                                            break;
                                        }
                                        break;
                                    }
                                    case 4: {
                                        if (Stage.ammo[4] < 99) {
                                            ++Stage.ammo[4];
                                            break;
                                        }
                                        break;
                                    }
                                    case 5: {
                                        if (Stage.ammo[5] < 99) {
                                            ++Stage.ammo[5];
                                            break;
                                        }
                                        break;
                                    }
                                    case 6: {
                                        if (Stage.ammo[6] < 99) {
                                            ++Stage.ammo[6];
                                            break;
                                        }
                                        break;
                                    }
                                    case 7: {
                                        if (Stage.ammo[7] < 99) {
                                            ++Stage.ammo[7];
                                            break;
                                        }
                                        break;
                                    }
                                    case 8: {
                                        if (Stage.ammo[8] < 99) {
                                            ++Stage.ammo[8];
                                            break;
                                        }
                                        break;
                                    }
                                    case 9: {
                                        if (Stage.ammo[9] < 99) {
                                            ++Stage.ammo[9];
                                            break;
                                        }
                                        break;
                                    }
                                    case 10: {
                                        if (Stage.ammo[10] < 99) {
                                            ++Stage.ammo[10];
                                            break;
                                        }
                                        break;
                                    }
                                    case 11: {
                                        if (Actor.lives < 9) {
                                            ++Actor.lives;
                                            break;
                                        }
                                        break;
                                    }
                                }
                                this.nearby.dead = true;
                                Stage.score += 10;
                                Actor.scoreGain += 10;
                                break;
                            }
                        }
                    }
                    break;
                }
                case 6: {
                    // While the stage is transitioning the timer is held at 0.
                    if (Stage.transitioning) {
                        this.timer = 0;
                        break;
                    }
                    // Both bounds are drawn anew each tick. Past the first bound it reappears on a
                    // random cell, centred in x and on the cell's last pixel row; once past the
                    // second bound but short of the first it is parked at -100, so it is visible
                    // early in each cycle.
                    if (this.timer > Game.randRange(150, 200)) {
                        int s = TileMap.randomCell();
                        this.x = s % TileMap.columns * TileMap.cellSize + (TileMap.cellSize >> 1);
                        this.y = s / TileMap.columns * TileMap.cellSize + TileMap.cellSize - 1;
                        this.timer = 0;
                        break;
                    }
                    if (this.timer > Game.randRange(100, 120)) {
                        this.x = -100;
                        this.y = -100;
                        break;
                    }
                    break;
                }
                case 7: {
                    if (this.tag == 8888 && this.timer > Game.randRange(200, 250)) {
                        this.kind = 8;
                        this.state = 0;
                        this.model = Game.types[this.kind];
                        this.setState(this.state, true);
                        this.timer = 0;
                    }
                    this.consume();
                    if (this.stats[0] <= 0) {
                        return;
                    }
                    // After 80 to 120 ticks a walking kind 7 starts its attack state 8 plus
                    // direction; advanceFrame turns it into a kind 18 when that state ends.
                    if (this.timer > Game.randRange(80, 120) && this.state < 8) {
                        this.setState(8 + Actor.turnOrder[this.facing], false);
                    }
                    break;
                }
                case 8:
                case 20: {
                    // In the tutorial and during transitions the timer is held at 0, so these
                    // actors stay as they are.
                    if (Stage.tutorial || Stage.transitioning) {
                        this.timer = 0;
                        break;
                    }
                    if (Stage.stageId == 9 && this.tag == 8888) {
                        // In stage 9, tagged ones in group 2 move to a random cell each cycle and
                        // lose one stats[0] per move; they die once it drops below 0.
                        if (this.group == 2 && this.timer > Game.randRange(45, 55)) {
                            int pos = TileMap.randomCell();
                            this.x = pos % TileMap.columns * TileMap.cellSize + (TileMap.cellSize >> 1);
                            this.y = pos / TileMap.columns * TileMap.cellSize;
                            this.setState(1, false);
                            this.timer = 0;
                            --this.stats[0];
                        }
                        else if (this.group == 1 && this.timer == 25) {
                            this.y += TileMap.cellSize;
                            this.setState(2, false);
                        }
                        if (this.stats[0] < 0) {
                            this.dead = true;
                        }
                    }
                    else if (Stage.stageId == 19 && this.tag == 8888) {
                        if (this.state == 1) {
                            // dice is the value from the last kind-28 attack: 25 or less turns a
                            // state-1 actor into a kind 18 with stats[0] 2, otherwise into a kind
                            // 28 in its arrival state 22.
                            if (Actor.dice <= 25) {
                                if (this.timer == 35) {
                                    this.kind = 18;
                                    this.state = 2;
                                    this.model = Game.types[this.kind];
                                    this.setState(this.state, true);
                                    this.y += TileMap.cellSize;
                                    this.timer = 0;
                                    this.stats[0] = 2;
                                }
                            }
                            else if (this.timer == 35) {
                                this.kind = 28;
                                this.state = 22;
                                this.model = Game.types[this.kind];
                                this.setState(this.state, true);
                                this.y += TileMap.cellSize;
                                this.timer = 0;
                            }
                        }
                        else if (this.timer == 35) {
                            // Tagged ones in other states just die at tick 35.
                            this.dead = true;
                        }
                    }
                    else if (this.group == 0 && this.timer > Game.randRange(50, 60)) {
                        // Elsewhere group 0 moves the actor to a random cell in state 1, and group
                        // 1 drops it one cell at tick 35 into state 0.
                        int l = TileMap.randomCell();
                        this.x = l % TileMap.columns * TileMap.cellSize + (TileMap.cellSize >> 1);
                        this.y = l / TileMap.columns * TileMap.cellSize;
                        this.setState(1, false);
                        this.timer = 0;
                    }
                    else if (this.group == 1 && this.timer == 35) {
                        this.y += TileMap.cellSize;
                        this.setState(0, false);
                        this.timer = 0;
                    }
                    break;
                }
                case 9: {
                    this.takeHit();
                    // At stats[0] 10 or less kind 9 enters state 16 and does nothing else; takeHit
                    // spares it then, and advanceFrame turns it into kind 27 when state 16 ends.
                    if (this.stats[0] <= 10) {
                        if (this.state != 16) {
                            this.setState(16, true);
                        }
                        break;
                    }
                    if (this.alert) {
                        this.setState(12 + Actor.turnOrder[this.facing], false);
                    }
                    if (this.timer == 100) {
                        this.setState(8 + Actor.turnOrder[this.facing], true);
                        this.timer = 0;
                    }
                    // Timer values 24, 49, 74 and 99 pass this test before the reset at 100.
                    if (this.timer % 25 == 24) {
                        this.charging = true;
                    }
                    break;
                }
                case 10: {
                    this.takeHit();
                    // For ten ticks after a hit, odd alertTimer values show bossImages[2] and even
                    // ones its own image in the shared Game.images slot.
                    if (this.alert && this.alertTimer < 10) {
                        if (this.alertTimer % 2 == 1) {
                            Game.images[this.model.id] = Stage.bossImages[2];
                        }
                        else if (this.alertTimer % 2 == 0) {
                            Game.images[this.model.id] = this.image;
                        }
                        ++this.alertTimer;
                    }
                    else if (this.alertTimer >= 10) {
                        this.alert = false;
                        Game.images[this.model.id] = this.image;
                    }
                    // Timer 50 outside state 2 starts state 3 with a kind-15 companion. Its timer
                    // keeps running, and advanceFrame uses it to send waves after ticks 65 and 75
                    // and to leave state 3 after 165.
                    if (this.timer == 50 && this.state != 2) {
                        this.setState(3, true);
                        Game.spawnRecord[2] = 15;
                        this.linked = Game.spawn(0, false, snapUp(this.x) - (TileMap.cellSize >> 1), snapUp(this.y - 2));
                    }
                    // Timer 50 in state 2 moves it to a random cell, x centred and y on the cell's
                    // lower boundary, and starts state 1.
                    if (this.timer == 50 && this.state == 2) {
                        int j = TileMap.randomCell();
                        this.x = j % TileMap.columns * TileMap.cellSize + (TileMap.cellSize >> 1);
                        this.y = j / TileMap.columns * TileMap.cellSize + TileMap.cellSize;
                        this.timer = 0;
                        this.setState(1, true);
                        break;
                    }
                    break;
                }
                case 11: {
                    // phase 1 is set while the hero overlaps in states 0 or 1; the state advances
                    // only once the hero has left, one step per visit.
                    if (this.state < 2 && this.collides(Actor.hero)) {
                        this.phase = 1;
                    }
                    if (this.phase == 1 && !this.collides(Actor.hero)) {
                        switch (this.state) {
                            case 0: {
                                this.setState(1, true);
                                this.phase = 2;
                                break;
                            }
                            case 1: {
                                this.setState(2, true);
                                this.phase = 3;
                                break;
                            }
                        }
                        break;
                    }
                    break;
                }
                case 13: {
                    // While reveal is on, Stage.flashing is off for alertTimer % 10 of 0-4 and on
                    // for 5-9. It stops at 1000.
                    if (Actor.reveal) {
                        if (this.alertTimer % 10 < 5) {
                            Stage.flashing = false;
                        }
                        else {
                            Stage.flashing = true;
                        }
                        if (this.alertTimer == 1000) {
                            Stage.flashing = false;
                            Actor.reveal = false;
                        }
                        ++this.alertTimer;
                    }
                    // When a burst touches it in state 1, outside stages with stageId % 5 of 4 and
                    // below stage 20, with fewer than 20 enemies, an uncovered door with stats[0]
                    // 0 releases four enemies of one weighted type; a nonzero stats[0] instead
                    // absorbs one tick of contact.
                    this.nearby = findNear(this, 16);
                    if (Stage.stageId % 5 != 4 && Stage.stageId < 20 && this.nearby != null && this.nearby.state == 0 && Stage.enemyCount < 20 && this.state == 1) {
                        if (TileMap.blockAt(this.x / TileMap.cellSize, this.y / TileMap.cellHeight) != 1 && this.stats[0] == 0) {
                            do {
                                // Each stage's weightTable block starts at weightStart[stageId] with
                                // a count n followed by n pairs. A uniform k in 1..n picks the
                                // first entry of pair k, at base + 2k - 1. Types 6, 7, 8 and 20
                                // are drawn again, so a block must hold some other type.
                                Game.spawnRecord[2] = TileMap.weightTable[TileMap.weightStart[Stage.stageId] + 2 * Game.randRange(1, TileMap.weightTable[TileMap.weightStart[Stage.stageId]]) - 1];
                            } while (Game.spawnRecord[2] == 6 || Game.spawnRecord[2] == 8 || Game.spawnRecord[2] == 7 || Game.spawnRecord[2] == 20);
                            // Each of the four gets its own direction, and enemyCount rises by
                            // four, so 19 becomes 23.
                            for (int i = 0; i < 4; ++i) {
                                Actor.roll = Game.randRange(0, 3);
                                Game.lastSpawned = Game.spawn(Actor.roll, false, this.x, this.y + TileMap.cellHeight - 2);
                                Game.lastSpawned.facing = Actor.facingOrder[Actor.roll];
                                Game.lastSpawned.velY = 0;
                                Game.lastSpawned.velX = 0;
                                ++Stage.enemyCount;
                            }
                        }
                        else if (this.stats[0] != 0) {
                            --this.stats[0];
                        }
                    }
                    // Outside state 2, charging is reused to record whether any actor that isEnemy
                    // accepts remains; in stage 19 tag-8888 ones do not count.
                    if (this.state != 2) {
                        this.charging = false;
                        for (int i = 0; i < Game.actorCount; ++i) {
                            if (Stage.stageId != 19) {
                                if (this.isEnemy(Game.actors[i])) {
                                    this.charging = true;
                                    break;
                                }
                            }
                            else {
                                if (this.isEnemy(Game.actors[i]) && Game.actors[i].tag != 8888) {
                                    this.charging = true;
                                    break;
                                }
                            }
                        }
                        // With no enemy left, an uncovered door starts the stage transition; a
                        // covered one only goes to state 0.
                        if (!this.charging) {
                            if (TileMap.blockAt(this.x / TileMap.cellSize, this.y / TileMap.cellHeight) != 1) {
                                Stage.transitioning = true;
                                Actor.steering = false;
                                TileMap.place(this, true);
                                this.setState(0, false);
                                this.timer = 0;
                            }
                            else {
                                this.setState(0, false);
                            }
                        }
                    }
                    // At tick 8 of state 2 the hero is placed and the transition ends.
                    if (this.state == 2 && this.timer == 8) {
                        TileMap.place(Actor.hero, true);
                        Stage.transitioning = false;
                    }
                    break;
                }
                case 14: {
                    // Lives for 100 ticks.
                    if (this.timer == 100) {
                        this.dead = true;
                    }
                    break;
                }
                case 16:
                case 18: {
                    // A kind-16 bomb touching a kind 14 slides in the direction given by that
                    // actor's state % 4, using slide states 3 to 6.
                    this.nearby = findNear(this, 14);
                    switch (this.state) {
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6: {
                            if (Stage.tutorial) {
                                break;
                            }
                            if (this.nearby != null && this.kind != 18) {
                                this.facing = Actor.facingOrder[this.nearby.state % 4];
                                this.setState(3 + this.nearby.state % 4, false);
                            }
                            this.nearby = findNear(this, 16);
                            if (this.nearby == null) {
                                this.nearby = findNear(this, 18);
                            }
                            // Touching a bursting bomb, its body or any ray cell through collides,
                            // chains this one.
                            if (this.nearby != null && this.nearby.state == 0) {
                                // With remote, a hero-placed one reached by a blast goes off and
                                // leaves the bomb list. The list is shifted so it stays packed.
                                if (Actor.remote && this.charging) {
                                    this.setState(0, false);
                                    this.blastPending = true;
                                    if (Stage.messageIdx > 0) {
                                        Stage.messageIdx = -1;
                                    }
                                    for (int k = 0; k < Actor.bombCount; ++k) {
                                        if (Actor.bombs[k] == this) {
                                            for (int m = k; m < Actor.bombCount - 1; ++m) {
                                                Actor.bombs[m] = Actor.bombs[m + 1];
                                            }
                                            --Actor.bombCount;
                                            break;
                                        }
                                    }
                                }
                                else {
                                    // Without remote the timer is set one below the fuse length;
                                    // update raises it first, so the check below fails this tick
                                    // and the bomb bursts on the next. Each link of a chain thus
                                    // adds one tick.
                                    if (this.stats[0] == 0) {
                                        this.timer = 39;
                                    }
                                    else if (this.stats[0] >= 1) {
                                        this.timer = 19;
                                    }
                                }
                            }
                            // Without remote, a kind 16/18 in states 2-6 goes off after 40
                            // ticks when stats[0] is 0, or after 20 ticks otherwise. With remote
                            // a hero-placed one (charging) goes off only by a chain or a
                            // detonation request.
                            if ((!Actor.remote || (Actor.remote && !this.charging)) && this.timer == ((this.stats[0] == 0) ? 40 : 20)) {
                                this.setState(0, false);
                                if (this.charging) {
                                    --Actor.bombCount;
                                }
                                this.blastPending = true;
                            }
                            // A bomb set off above in this same update is not kicked back into
                            // sliding, or it would never burst and its bomb count is gone.
                            if (this.state != 0 && Actor.kick && Actor.wantsKick && this.overlaps(Actor.hero)) {
                                // facingOrder[turnOrder[f]] is f, so the bomb faces the hero's way
                                // and takes slide state 3 plus the hero's direction index.
                                this.facing = Actor.facingOrder[Actor.turnOrder[Actor.hero.facing]];
                                this.setState(3 + Actor.turnOrder[Actor.hero.facing], false);
                            }
                            // The first bomb in states 2-6 updated after the request clears it,
                            // touched or not; in the tutorial the break above skips this line.
                            Actor.wantsKick = false;
                            break;
                        }
                    }
                    // blastPending lays out the blast once: reset pointCount, choose blocking
                    // tile types by terrain, probe four directions, then clear the marked cells.
                    if (this.blastPending) {
                        this.pointCount = 0;
                        this.blastPending = false;
                        // A terrain outside 0-2 leaves the list empty, so only blocks, the ray
                        // length and pierce end the rays.
                        int[] blockTypes = new int[0];
                        if (this.terrain == 1) {
                            blockTypes = new int[]{1, 5};
                        }
                        else if (this.terrain == 2) {
                            blockTypes = new int[]{1, 0};
                        }
                        else if (this.terrain == 0) {
                            blockTypes = new int[]{1};
                        }
                        // Rays run right, left, down and up, each appending to the same buffer;
                        // clearBlocks then removes blocks on the listed cells.
                        this.probeAround(1, 0, blockTypes);
                        this.probeAround(-1, 0, blockTypes);
                        this.probeAround(0, 1, blockTypes);
                        this.probeAround(0, -1, blockTypes);
                        this.clearBlocks();
                    }
                    break;
                }
                case 21: {
                    this.nearby = findNear(this, 16);
                    if (this.nearby == null) {
                        this.nearby = findNear(this, 18);
                    }
                    // A pickup reacts only to a bursting bomb.
                    if (this.nearby == null || this.nearby.state != 0) {
                        break;
                    }
                    // Covered, or with stats[0] above 0, it survives; stats[0] drops once per tick
                    // of contact. Only an uncovered pickup with stats[0] 0 is destroyed.
                    if (TileMap.blockAt(this.x / TileMap.cellSize, this.y / TileMap.cellHeight) == 1 || this.stats[0] != 0) {
                        if (this.stats[0] != 0) {
                            --this.stats[0];
                        }
                        break;
                    }
                    this.dead = true;
                    break;
                }
                case 27: {
                    this.takeHit();
                    // At 0 or below only the defeat state set by takeHit runs.
                    if (this.stats[0] <= 0) {
                        break;
                    }
                    if (this.alert) {
                        this.setState(16 + Actor.turnOrder[this.facing], false);
                    }
                    if (this.timer == 100) {
                        this.setState(8 + Actor.turnOrder[this.facing], true);
                        this.timer = 0;
                    }
                    if (this.timer % 25 == 24) {
                        this.charging = true;
                    }
                    break;
                }
                case 28: {
                    // States 22 and up are its arrival: at tick 35 it moves to state 23, whose end
                    // in advanceFrame spawns a kind 2 and a kind 7.
                    if (this.state >= 22) {
                        if (this.timer == 35) {
                            this.setState(23, true);
                        }
                        break;
                    }
                    this.takeHit();
                    if (this.stats[0] <= 0) {
                        break;
                    }
                    if (this.alert) {
                        this.setState(13 + Actor.turnOrder[this.facing], false);
                    }
                    if (this.timer == 100) {
                        // dice below 50 chooses the attack in states 17-20, which scatters kind
                        // 8s; otherwise states 9-12, which release kind 14s.
                        Actor.dice = Game.randRange(0, 100);
                        if (Actor.dice < 50) {
                            this.setState(17 + Actor.turnOrder[this.facing], true);
                        }
                        else {
                            this.setState(9 + Actor.turnOrder[this.facing], true);
                        }
                        this.timer = 0;
                    }
                    if (this.timer % 25 == 24) {
                        this.charging = true;
                    }
                    break;
                }
            }
            // Every kind not returned above moves and animates, including kinds without a case of
            // their own.
            this.move();
            this.advanceFrame();
        }
        else {
            // Parked actors mark themselves with setBlocked(false) each tick.
            this.setBlocked(false);
        }
    }

    /**
     * Compares exactly the coordinates the hero's spawn in update uses, so two kind-16 actors are
     * never placed on one cell.
     */
    private boolean hasSpawnedAt() {
        for (int i = 0; i < Game.actorCount; ++i) {
            if (Game.actors[i].kind == 16 && Game.actors[i].x == snapUp(Actor.hero.x) - (TileMap.cellSize >> 1)
                    && Game.actors[i].y == snapUp(Actor.hero.y - 2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The kinds the door counts as enemies still to beat, including kind 17 and kind 18.
     */
    private boolean isEnemy(Actor other) {
        return other.kind == 0 || other.kind == 1 || other.kind == 2 || other.kind == 3 || other.kind == 7 || other.kind == 4 || other.kind == 9 || other.kind == 19 || other.kind == 10 || other.kind == 28 || other.kind == 18 || other.kind == 17 || other.kind == 27 || other.kind == 22 || other.kind == 23 || other.kind == 24;
    }

    /**
     * The hit check for the larger kinds. It runs only while a state-0 kind-16 actor overlaps and
     * not during spawning.
     */
    public void takeHit() {
        this.nearby = findNear(this, 16);
        if (this.nearby == null || this.nearby.state != 0) {
            return;
        }
        if (!this.spawning) {
            // Kind 9 at 10 or less, kind 10 in state 3 and kind 19 at all times lose nothing here.
            boolean safe = false;
            switch (this.kind) {
                case 9: {
                    if (this.stats[0] <= 10) {
                        safe = true;
                        break;
                    }
                    break;
                }
                case 10: {
                    if (this.state == 3) {
                        safe = true;
                        break;
                    }
                    break;
                }
                case 19: {
                    safe = true;
                    break;
                }
            }
            if (!safe) {
                this.alert = true;
                this.alertTimer = 0;
                // One point is lost per tick of contact with a burst; a kind 4 with stats[0] 10
                // falls after ten such ticks.
                --this.stats[0];
            }
            // The reward and conversion happen on the tick stats[0] reaches exactly 0.
            if (this.stats[0] == 0) {
                Stage.score += 100;
                Actor.totalScore += 100;
                this.alert = false;
                // Kind 10 becomes kind 17 and leaves two more kind-17 actors half a cell to either
                // side, one cell up.
                if (this.kind == 10) {
                    Game.images[this.model.id] = this.image;
                    this.kind = 17;
                    this.state = 0;
                    this.model = Game.types[this.kind];
                    this.setState(this.state, true);
                    Stage.bossImages[2] = null;
                    Game.spawnRecord[2] = 17;
                    Game.spawn(0, false, this.x + (TileMap.cellHeight >> 1), this.y - TileMap.cellHeight);
                    Game.spawn(0, false, this.x - (TileMap.cellHeight >> 1), this.y - TileMap.cellHeight);
                }
                else if (this.kind == 4) {
                    // Kind 4 becomes kind 26; kinds 27 and 28 play their defeat states 20 and 21.
                    this.kind = 26;
                    this.state = 0;
                    this.model = Game.types[this.kind];
                    this.setState(this.state, true);
                }
                else if (this.kind == 27) {
                    this.setState(20, true);
                }
                else if (this.kind == 28) {
                    this.setState(21, true);
                }
                --Stage.enemyCount;
                // Drops are spawned as kind-21 actors on the defeated actor's cell, x centred and
                // y on the cell's upper boundary. The spawnTable block at mapIndex[stageId / 5]
                // holds a count followed by that many values, each passed as the first argument of
                // one spawn.
                final int col = this.x / TileMap.cellSize;
                final int row = this.y / TileMap.cellHeight;
                int idx = 0;
                while (idx < TileMap.spawnTable[TileMap.mapIndex[Stage.stageId / 5]]) {
                    final int cellPos = TileMap.cellIndex(col, row);
                    Game.spawnRecord[2] = 21;
                    Game.spawn(TileMap.spawnTable[TileMap.mapIndex[Stage.stageId / 5] + (idx + 1)], false, cellPos % TileMap.columns * TileMap.cellSize + (TileMap.cellSize >> 1), cellPos / TileMap.columns * TileMap.cellHeight);
                    ++idx;
                }
            }
        }
    }

    /**
     * Each tick of overlap with a state-0 kind-16 actor costs one point. Score is paid only when
     * that actor is charging, which the ones the hero places get in update. Kind 1 starts with
     * stats[0] 2, so it lasts two ticks of contact.
     */
    public void consume() {
        this.nearby = findNear(this, 16);
        if (this.nearby != null && this.nearby.state == 0 && !this.spawning) {
            --this.stats[0];
            if (this.stats[0] == 0) {
                if (this.nearby.charging) {
                    int gain = 0;
                    // Kinds 0, 1, 2 or 22, 3 or 23, and 7 or 24 pay 10, 15, 20, 20 and 30; any
                    // other kind pays 0.
                    switch (this.kind) {
                        case 0: {
                            gain = 10;
                            break;
                        }
                        case 1: {
                            gain = 15;
                            break;
                        }
                        case 2:
                        case 22: {
                            gain = 20;
                            break;
                        }
                        case 3:
                        case 23: {
                            gain = 20;
                            break;
                        }
                        case 7:
                        case 24: {
                            gain = 30;
                            break;
                        }
                    }
                    Stage.score += gain;
                    Actor.totalScore += gain;
                }
                // Kind 17 replaces the beaten enemy, and enemyCount drops by one.
                this.kind = 17;
                this.state = 0;
                this.model = Game.types[this.kind];
                this.setState(this.state, true);
                --Stage.enemyCount;
            }
            else if (this.stats[0] > 0) {
                // A hit that leaves it alive plays state 4 plus the current direction; state 2
                // becomes 6.
                this.setState(4 + this.state % 4, true);
            }
        }
    }

    /**
     * Returns the cell boundary after the cell holding v: with cellSize 24, 47 gives 48 and 48
     * gives 72.
     */
    public static int snapUp(int v) {
        return (v / TileMap.cellSize + 1) * TileMap.cellSize;
    }

    /**
     * Terrain and actor collisions run only while velocity, after acceleration, is nonzero; steer
     * runs every tick so stopped actors can pick a new way.
     */
    private void move() {
        this.x += this.velX;
        this.y += this.velY;
        this.velX += this.accelX;
        this.velY += this.accelY;
        // The box is refreshed after moving so the probes below use the current frame's edges.
        this.hitbox();
        if (this.velX != 0 || this.velY != 0) {
            this.checkTerrain();
            this.resolve();
        }
        this.steer();
    }

    /**
     * The terrain values that stop an actor on each layer, the same values checkTerrain probes
     * for; backOff uses it to tell a free corner from a blocked one.
     */
    public boolean isStopping(int p) {
        if (this.terrain == 1) {
            return p == 1 || p == 3 || p == 5;
        }
        return this.terrain == 2 && (p == 1 || p == -1);
    }

    public void resolve() {
        this.nearby = findNear(this, 16);
        // A kind-16 actor in state 2 or later blocks anyone not active. The hero also passes while
        // passBombs is set.
        if (this.nearby != null && this.nearby.state >= 2 && !this.active && (this.kind != 5 || (this.kind == 5 && !Actor.passBombs))) {
            this.undoMove();
        }
        // Kind 11 past state 1 blocks every actor that reaches it.
        this.nearby = findNear(this, 11);
        if (this.nearby != null && this.nearby.state > 1) {
            this.undoMove();
        }
    }

    /**
     * Puts the actor in the cell with index pos, x centred and y on the cell's last pixel row,
     * rows measured with cellSize. With 10 columns and cellSize 24, pos 23 gives x 84 and y 71.
     */
    public void teleport(int pos) {
        this.x = pos % TileMap.columns * TileMap.cellSize + (TileMap.cellSize >> 1);
        this.y = pos / TileMap.columns * TileMap.cellSize + (TileMap.cellSize - 1);
    }

    private void checkTerrain() {
        // Terrain value 4 drops the actor to layer 0; on layer 0, value 5 lifts it to layer 2 and
        // values -1 or 1 to layer 1.
        if (this.terrain > 0 && TileMap.terrainAt(this.x, this.y) == 4) {
            this.terrain = 0;
        }
        if (this.terrain == 0) {
            if (TileMap.terrainAt(this.x, this.y) == 5) {
                this.terrain = 2;
            }
            if (TileMap.terrainAt(this.x, this.y) == -1 || TileMap.terrainAt(this.x, this.y) == 1) {
                this.terrain = 1;
            }
        }
        if (this.kind == 5) {
            // Terrain 2 under the hero sets the faster path state that loadDeltas reads.
            if (TileMap.terrainAt(this.x, this.y) == 2) {
                this.pathState = 2;
            }
            // A rail cell half a cell above the feet snaps the hero to the cell centre and to its
            // top boundary when facing up, else its lower boundary, and starts state 12, whose end
            // performs the jump.
            if (TileMap.terrainAt(this.x, this.y - (TileMap.cellSize >> 1)) == 6 && !this.turned) {
                this.onRail = true;
                this.x = this.x / TileMap.cellSize * TileMap.cellSize + (TileMap.cellSize >> 1);
                this.y = this.y / TileMap.cellSize * TileMap.cellSize + ((this.facing == 1) ? 0 : TileMap.cellSize);
                this.setState(12, false);
            }
            // turned keeps the rail from firing again on the arrival cell after a rail jump, until
            // the hero leaves terrain 6.
            if (TileMap.terrainAt(this.x, this.y - (TileMap.cellSize >> 1)) != 6 && this.turned) {
                this.turned = false;
            }
        }
        // On layer 1 the leading corners stop on values 1, 3 or 5 (a flying actor tests tile 1
        // instead of terrain 1); on layer 2 on 1 or -1. Any hit calls backOff.
        if (this.terrain == 1) {
            if ((!this.flying ? this.probeFor(1) : this.probeTile(1)) || this.probeFor(3) || this.probeFor(5)) {
                this.backOff();
            }
        }
        else if (this.terrain == 2 && (this.probeFor(1) || this.probeFor(-1))) {
            this.backOff();
        }
    }

    /**
     * Samples the two corners of the leading edge. Facing 0 or 2 uses points[facing] for x with
     * bottom then top for y; facing 1 or 3 uses points[facing] for y with left then right for x.
     * Facing right with a right edge of 10, it tests (x + 10, y + bottom) and (x + 10, y + top).
     */
    private boolean probeFor(int type) {
        this.probeA = TileMap.terrainAt(this.x + this.points[(this.facing != 1 && this.facing != 3) ? this.facing : 0],
                this.y + this.points[(this.facing != 0 && this.facing != 2) ? this.facing : 3]);
        this.probeB = TileMap.terrainAt(this.x + this.points[(this.facing != 1 && this.facing != 3) ? this.facing : 2],
                this.y + this.points[(this.facing != 0 && this.facing != 2) ? this.facing : 1]);
        return this.probeA == type || this.probeB == type;
    }

    /**
     * Same corners as probeFor, but reads tile values in cell coordinates.
     */
    private boolean probeTile(int target) {
        this.probeA = TileMap.tileAt(
                (this.x + this.points[(this.facing != 1 && this.facing != 3) ? this.facing : 0]) / TileMap.cellSize,
                (this.y + this.points[(this.facing != 0 && this.facing != 2) ? this.facing : 3]) / TileMap.cellHeight);
        this.probeB = TileMap.tileAt(
                (this.x + this.points[(this.facing != 1 && this.facing != 3) ? this.facing : 2]) / TileMap.cellSize,
                (this.y + this.points[(this.facing != 0 && this.facing != 2) ? this.facing : 1]) / TileMap.cellHeight);
        return this.probeA == target || this.probeB == target;
    }

    /**
     * mode is a facing: 0 gives the next cell boundary in x, 2 the start of the current cell in x,
     * 1 the next boundary in y, and 3 or any other value the start of the current row.
     */
    public static int snapTo(int v, byte mode) {
        if (mode == 0) {
            return (v / TileMap.cellSize + 1) * TileMap.cellSize;
        }
        if (mode == 2) {
            return v / TileMap.cellSize * TileMap.cellSize;
        }
        if (mode == 1) {
            return (v / TileMap.cellHeight + 1) * TileMap.cellHeight;
        }
        return v / TileMap.cellHeight * TileMap.cellHeight;
    }

    /**
     * The hero is placed flush against the blocking cell: with cellSize 24, facing right, x 40 and
     * a right edge of 10, shiftPos 51 snaps down to 48 and x becomes 37, so the right edge ends at
     * 47. Other kinds step back one tick's movement.
     */
    private void backOff() {
        if (this.kind == 5) {
            if (this.velX != 0) {
                // shiftX reaches one pixel past the leading edge in the direction of travel.
                Actor.shiftX = ((this.facing == 2) ? (this.points[2] + 1) : (this.points[0] - 1));
                Actor.shiftPos = this.x + Actor.shiftX;
                if (this.facing == 2 || this.facing == 0) {
                    this.x = snapTo(Actor.shiftPos, this.facing) - Actor.shiftX;
                }
            }
            else if (this.velY != 0) {
                Actor.shiftX = ((this.facing == 1) ? (this.points[1] - 1) : (this.points[3] + 1));
                Actor.shiftPos = this.y + Actor.shiftX;
                if (this.facing == 3 || this.facing == 1) {
                    this.y = snapTo(Actor.shiftPos, this.facing) - Actor.shiftX;
                }
            }
        }
        else {
            this.x -= this.velX;
            this.y -= this.velY;
        }
        // If one leading corner is clear, the hero shifts 2 pixels toward it, so he slides around
        // block corners. probeA is the left or bottom corner, probeB the right or top one.
        if (this.kind == 5) {
            if (!this.isStopping(this.probeA)) {
                if (this.velY != 0) {
                    this.x -= 2;
                }
                else if (this.velX != 0) {
                    this.y += 2;
                }
            }
            else if (!this.isStopping(this.probeB)) {
                if (this.velY != 0) {
                    this.x += 2;
                }
                else if (this.velX != 0) {
                    this.y -= 2;
                }
            }
        }
        // The actor stops, and the hero's path state returns to idle.
        this.velX = 0;
        this.velY = 0;
        this.pathState = 0;
        switch (this.kind) {
            case 16: {
                // A sliding bomb stops centred on a cell with y on its lower boundary.
                this.x = snapUp(this.x) - (TileMap.cellSize >> 1);
                this.y = snapUp(this.y - 1);
                break;
            }
        }
    }

    /**
     * Steps back one tick's movement, stops the actor and re-snaps bombs as backOff does.
     */
    private void undoMove() {
        this.x -= this.velX;
        this.y -= this.velY;
        this.velX = 0;
        this.velY = 0;
        this.pathState = 0;
        switch (this.kind) {
            case 16: {
                this.x = snapUp(this.x) - (TileMap.cellSize >> 1);
                this.y = snapUp(this.y - 1);
                break;
            }
        }
    }

    /**
     * Runs only in states 0 and 1. y sits on the cell's lower boundary, so y / cellHeight - 1 is
     * the bomb's own row; its cell is cleared first, then every ray cell still listed in
     * pointOffsets.
     */
    private void clearBlocks() {
        if (this.state < 2) {
            if (TileMap.blockAt(this.x / TileMap.cellSize, this.y / TileMap.cellHeight - 1) == 1) {
                TileMap.clearCell(this.x / TileMap.cellSize, this.y / TileMap.cellHeight - 1);
            }
            for (int i = 0; i < this.pointCount; i += 2) {
                if (TileMap.blockAt((this.x + this.pointOffsets[i]) / TileMap.cellSize, (this.y + this.pointOffsets[i + 1]) / TileMap.cellHeight - 1) == 1) {
                    TileMap.clearCell((this.x + this.pointOffsets[i]) / TileMap.cellSize, (this.y + this.pointOffsets[i + 1]) / TileMap.cellHeight - 1);
                }
            }
        }
    }

    /**
     * Returns the first actor in slot order, other than self and the hero, that collides with self
     * and has the given kind, or null. Through collides, a bursting bomb's rays count as part of
     * it.
     */
    private static Actor findNear(Actor self, int type) {
        for (int i = 0; i < Game.actorCount; ++i) {
            if (i != self.slot && Game.actors[i] != Actor.hero && self.collides(Game.actors[i]) && Game.actors[i].kind == type) {
                return Game.actors[i];
            }
        }
        return null;
    }

    /**
     * Same search as findNear without the kind test.
     */
    private static Actor findAny(Actor self) {
        for (int i = 0; i < Game.actorCount; ++i) {
            if (i != self.slot && Game.actors[i] != Actor.hero && self.collides(Game.actors[i])) {
                return Game.actors[i];
            }
        }
        return null;
    }

    /**
     * A new roll is drawn on every call. Walkers turn a random way when stopped, and while
     * charging they count ticks and turn once counter passes 15 for the kinds listed first, or 8
     * for kinds 4, 9, 27 and 28.
     */
    private void steer() {
        Actor.roll = Game.randRange(0, 3);
        switch (this.kind) {
            case 0:
            case 2:
            case 3:
            case 6:
            case 7:
            case 22:
            case 23:
            case 24: {
                // Attack states 8 and up keep their course; lower states fall through to kind 14's
                // rules.
                if (this.state >= 8) {
                    break;
                }
            }
            case 14: {
                if (this.velX == 0 && this.velY == 0) {
                    this.facing = Actor.facingOrder[Actor.roll];
                    this.setState(0 + Actor.roll, false);
                }
                if (this.charging) {
                    ++this.counter;
                    if (this.counter > 15) {
                        this.facing = Actor.facingOrder[Actor.roll];
                        this.setState(0 + Actor.roll, false);
                        this.counter = 0;
                        this.charging = false;
                    }
                }
                break;
            }
            case 1: {
                // Kind 1 turns only in states 0-3 and has no charging turn.
                if (this.velX == 0 && this.velY == 0 && this.state < 4) {
                    this.facing = Actor.facingOrder[Actor.roll];
                    this.setState(0 + Actor.roll, false);
                }
                break;
            }
            case 4: {
                if (this.state <= 3) {
                    if (this.velX == 0 && this.velY == 0) {
                        this.facing = Actor.facingOrder[Actor.roll];
                        this.setState(0 + Actor.roll, false);
                    }
                    if (this.charging) {
                        ++this.counter;
                        if (this.counter > 8) {
                            this.facing = Actor.facingOrder[Actor.roll];
                            if (this.state <= 3) {
                                this.setState(0 + Actor.roll, false);
                            }
                            this.counter = 0;
                            this.charging = false;
                        }
                    }
                }
                break;
            }
            case 5: {
                // The idle hero uses state 4 plus its direction, or state 13 once 100 ticks pass
                // without a direction press. update resets the timer when a direction is taken.
                if ((TileMap.terrainAt(this.x, this.y) != 2 || this.pathState == 0) && !this.onRail) {
                    this.pathState = 0;
                    if (!Actor.steering && this.state != 14 && this.state != 15) {
                        if (this.timer < 100) {
                            this.setState(4 + Actor.turnOrder[this.facing], false);
                        }
                        else {
                            this.setState(13, false);
                        }
                    }
                }
                break;
            }
            case 9: {
                if (this.state <= 3) {
                    if (this.velX == 0 && this.velY == 0) {
                        this.facing = Actor.facingOrder[Actor.roll];
                        this.setState(0 + Actor.roll, false);
                    }
                    if (this.charging) {
                        ++this.counter;
                        if (this.counter > 8) {
                            this.facing = Actor.facingOrder[Actor.roll];
                            this.setState(0 + Actor.roll, false);
                            this.counter = 0;
                            this.charging = false;
                        }
                    }
                }
                break;
            }
            case 27: {
                // Kind 27 walks in states 4-7 and kind 28 in states 5-8, so the roll is added to
                // those bases.
                if (this.state <= 7 && this.state >= 4) {
                    if (this.velX == 0 && this.velY == 0) {
                        this.facing = Actor.facingOrder[Actor.roll];
                        this.setState(4 + Actor.roll, false);
                    }
                    if (this.charging) {
                        ++this.counter;
                        if (this.counter > 8) {
                            this.facing = Actor.facingOrder[Actor.roll];
                            this.setState(4 + Actor.roll, false);
                            this.counter = 0;
                            this.charging = false;
                        }
                    }
                }
                break;
            }
            case 28: {
                if (this.state <= 8 && this.state >= 5) {
                    if (this.velX == 0 && this.velY == 0) {
                        this.facing = Actor.facingOrder[Actor.roll];
                        this.setState(5 + Actor.roll, false);
                    }
                    if (this.charging) {
                        ++this.counter;
                        if (this.counter > 8) {
                            this.facing = Actor.facingOrder[Actor.roll];
                            this.setState(5 + Actor.roll, false);
                            this.counter = 0;
                            this.charging = false;
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * frameTimes[state] holds two entries per frame, the second its duration in calls, and
     * frameCounts[state] the number of frames. With duration 3, calls 1 and 2 return early and the
     * third moves on. After the last frame the state either ends the actor, when group equals
     * frameTimes.length, or hands over to the group state.
     */
    private void advanceFrame() {
        ++this.tick;
        if (this.tick < this.model.frameTimes[this.state][(this.frameIndex << 1) + 1]) {
            return;
        }
        ++this.frameIndex;
        if (this.frameIndex > this.model.frameCounts[this.state] - 1) {
            Actor.roll = Game.randRange(0, 3);
            // Terminal case: kind-specific endings run, then the actor is marked dead unless one
            // of them returned.
            if (this.group == this.model.frameTimes.length) {
                switch (this.kind) {
                    case 5: {
                        if (this.state == 15) {
                            this.facing = Actor.facingOrder[Actor.roll];
                            this.setState(4 + Actor.roll, true);
                            return;
                        }
                        // In stage 14 the lead's shared image is put back in case its flash was
                        // showing.
                        if (Stage.stageId == 14) {
                            Stage.bossImages[2] = null;
                            Game.images[Actor.lead.model.id] = Actor.lead.image;
                        }
                        // Any other terminal hero state sets Stage.endState to 1 and costs a life.
                        Stage.endState = 1;
                        --Actor.lives;
                        break;
                    }
                    case 7: {
                        // Kind 7 ending an attack state becomes kind 18 with stats[0] 1 and
                        // blastPending set, so its next update lays out a blast. A kind 16/18
                        // with stats[0] 1 becomes kind 7 again when its life ends.
                        if (this.state >= 8) {
                            this.kind = 18;
                            this.state = 0;
                            this.model = Game.types[this.kind];
                            this.setState(this.state, true);
                            this.timer = 0;
                            this.stats[0] = 1;
                            this.blastPending = true;
                            // As a kind 18 it stands snapped to its cell like any bomb, so its
                            // blast is laid out from the cell it stands in.
                            this.x = snapUp(this.x) - (TileMap.cellSize >> 1);
                            this.y = snapUp(this.y - 1);
                            return;
                        }
                        break;
                    }
                    case 9: {
                        if (this.state == 16) {
                            this.kind = 27;
                            this.state = 21;
                            this.model = Game.types[this.kind];
                            this.setState(this.state, true);
                            this.timer = 0;
                            return;
                        }
                        break;
                    }
                    case 16:
                    case 18: {
                        if (this.stats[0] == 1) {
                            this.kind = 7;
                            this.state = 0 + Actor.turnOrder[this.facing];
                            this.model = Game.types[this.kind];
                            this.setState(this.state, true);
                            this.timer = 0;
                            return;
                        }
                        break;
                    }
                    case 19: {
                        if (this.state == 1) {
                            this.kind = 28;
                            this.facing = 3;
                            this.state = 5 + Actor.turnOrder[this.facing];
                            this.model = Game.types[this.kind];
                            this.setState(this.state, true);
                            this.timer = 0;
                            return;
                        }
                        break;
                    }
                    case 28: {
                        if (this.state == 23) {
                            // The two spawns come 3 pixels short of one cell lower, each with a
                            // random direction, tagged 8888 and counted in enemyCount.
                            this.y += TileMap.cellSize - 3;
                            for (int j = 0; j < 2; ++j) {
                                Actor.roll = Game.randRange(0, 3);
                                if (j == 0) {
                                    Game.spawnRecord[2] = 2;
                                    Game.lastSpawned = Game.spawn(Actor.roll, false, this.x, this.y);
                                }
                                else {
                                    Game.spawnRecord[2] = 7;
                                    Game.lastSpawned = Game.spawn(Actor.roll, false, this.x, this.y);
                                }
                                Game.lastSpawned.facing = Actor.facingOrder[Actor.roll];
                                Game.lastSpawned.velY = 0;
                                Game.lastSpawned.velX = 0;
                                ++Stage.enemyCount;
                                Game.lastSpawned.tag = 8888;
                            }
                        }
                        break;
                    }
                }
                this.dead = true;
                return;
            }
            // Clamps group into the range of states before the switch to it below.
            if (this.group >= this.model.frameTimes.length) {
                this.group = this.model.frameTimes.length - 1;
            }
            switch (this.kind) {
                case 4: {
                    if (this.state >= 8 && this.state <= 11) {
                        this.facing = Actor.facingOrder[Actor.roll];
                        this.setState(0 + Actor.roll, true);
                        break;
                    }
                    if (this.state >= 12 && this.state <= 15) {
                        this.alert = false;
                        break;
                    }
                    break;
                }
                case 5: {
                    // After a rail jump the next completed state returns the hero to idle and off
                    // the rail.
                    if (this.turned) {
                        this.setState(4 + Actor.turnOrder[this.facing], false);
                        this.pathState = 0;
                        this.onRail = false;
                    }
                    if (this.onRail && this.state == 12) {
                        // jump to a random rail cell other than the current one
                        int o = 0;
                        // At least two rail cells are needed among the first railCount entries.
                        // With only one, r can only equal o and the loop never ends. If the
                        // current cell is not in the list, o stays 0 and rail 0 is never chosen.
                        for (int m = 0; m < Actor.railCount; ++m) {
                            if (TileMap.railCells[m] == TileMap.cellAt(this.x, this.y - (TileMap.cellSize >> 1))) {
                                o = m;
                                break;
                            }
                        }
                        int r;
                        do {
                            r = Game.randRange(0, Actor.railCount - 1);
                        } while (r == o);
                        this.teleport(TileMap.railCells[r]);
                        if (!this.alert) {
                            this.alert = true;
                            this.alertTimer = 951;
                            Stage.showBanner(1, Actor.hero.x, Actor.hero.y);
                        }
                        this.turned = true;
                        break;
                    }
                    break;
                }
                case 9: {
                    if (this.state >= 8 && this.state <= 11) {
                        this.facing = Actor.facingOrder[Actor.roll];
                        this.setState(0 + Actor.roll, true);
                        break;
                    }
                    if (this.state >= 12 && this.state <= 15) {
                        this.alert = false;
                        break;
                    }
                    break;
                }
                case 10: {
                    // The end of state 2 parks it off the map until update relocates it at tick
                    // 50.
                    if (this.state == 2) {
                        this.x = -100;
                        this.y = -100;
                    }
                    if (this.state == 3) {
                        // Each time state 3's frames run out after tick 65 while spawned is clear,
                        // three kind-14 actors appear in random directions at its cell; the first
                        // time after tick 75 sends three more and sets spawned.
                        if (this.timer > 65 && !this.spawned) {
                            Game.spawnRecord[2] = 14;
                            int n2 = 0;
                            while (n2 < 3) {
                                Game.spawn(0 + Game.randRange(0, 3), false, snapUp(this.x) - (TileMap.cellSize >> 1), snapUp(this.y - 2));
                                ++n2;
                            }
                        }
                        if (this.timer > 75 && !this.spawned) {
                            Game.spawnRecord[2] = 14;
                            for (int i = 0; i < 3; ++i) {
                                Game.spawn(0 + Game.randRange(0, 3), false, snapUp(this.x) - (TileMap.cellSize >> 1), snapUp(this.y - 2));
                            }
                            this.spawned = true;
                        }
                        // After tick 165 it moves to state 2; with cellSize 24 its companion dies.
                        if (this.timer > 165) {
                            this.setState(2, false);
                            if (TileMap.cellSize == 24) {
                                this.linked.dead = true;
                            }
                            this.timer = 0;
                            this.spawned = false;
                        }
                        break;
                    }
                    break;
                }
                case 27: {
                    // The end of its attack scatters ten kind-20 actors in state 1 over random
                    // cells, tagged 8888.
                    if (this.state >= 8 && this.state <= 11) {
                        Game.spawnRecord[2] = 20;
                        for (int i = 0; i < 10; ++i) {
                            final int cellPos = TileMap.randomCell();
                            Game.lastSpawned = Game.spawn(1, false, cellPos % TileMap.columns * TileMap.cellSize + (TileMap.cellSize >> 1), cellPos / TileMap.columns * TileMap.cellHeight);
                            Game.lastSpawned.tag = 8888;
                        }
                        break;
                    }
                    // The end of hit states 12-15 returns straight to walking; the return skips
                    // the group switch.
                    if (this.state >= 12 && this.state <= 15) {
                        this.facing = Actor.facingOrder[Actor.roll];
                        this.setState(4 + Actor.roll, true);
                        return;
                    }
                    if (this.state >= 16 && this.state <= 19) {
                        this.alert = false;
                        break;
                    }
                    break;
                }
                case 28: {
                    // Attack 9-12 releases six kind-14 actors at its cell and resumes walking.
                    if (this.state >= 9 && this.state <= 12) {
                        Game.spawnRecord[2] = 14;
                        int n2 = 0;
                        while (n2 < 6) {
                            Game.spawn(0 + Game.randRange(0, 3), false, snapUp(this.x) - (TileMap.cellSize >> 1), snapUp(this.y - 2));
                            ++n2;
                        }
                        this.facing = Actor.facingOrder[Actor.roll];
                        this.setState(5 + Actor.roll, true);
                        return;
                    }
                    // Attack 17-20 scatters kind 8s in state 1: two when dice is above 25 and
                    // fewer than 20 enemies exist, otherwise six.
                    if (this.state >= 17 && this.state <= 20) {
                        Game.spawnRecord[2] = 8;
                        if (Actor.dice > 25 && Stage.enemyCount < 20) {
                            for (int k = 0; k < 2; ++k) {
                                final int cellPos2 = TileMap.randomCell();
                                Game.lastSpawned = Game.spawn(1, false, cellPos2 % TileMap.columns * TileMap.cellSize + (TileMap.cellSize >> 1), cellPos2 / TileMap.columns * TileMap.cellHeight);
                                Game.lastSpawned.tag = 8888;
                            }
                        }
                        else {
                            for (int i = 0; i < 6; ++i) {
                                final int cellPos2 = TileMap.randomCell();
                                Game.lastSpawned = Game.spawn(1, false, cellPos2 % TileMap.columns * TileMap.cellSize + (TileMap.cellSize >> 1), cellPos2 / TileMap.columns * TileMap.cellHeight);
                                Game.lastSpawned.tag = 8888;
                            }
                        }
                        this.setState(5 + Actor.roll, true);
                        return;
                    }
                    if (this.state >= 13 && this.state <= 16) {
                        this.alert = false;
                        break;
                    }
                    break;
                }
            }
            // If group equals the current state, setState only reloads velocities, and the
            // frameIndex reset here loops the animation.
            this.setState(this.group, false);
            this.frameIndex = 0;
        }
        // The frame is read for the new index every time a frame changes.
        this.frame = this.model.frameAt(this.state, this.frameIndex);
        if (this.kind == 19 && this.state == 1) {
            this.frameOut = Game.types[28].frameAt(0, this.frameIndex);
        }
        this.tick = 0;
    }

    /**
     * Sets flags 2 and 4 to opposite values and tells world through markDirty; save writes both as
     * bits 4 and 16.
     */
    public void setBlocked(boolean b) {
        this.flags[2] = b;
        this.flags[4] = !b;
        Actor.world.markDirty(this);
    }

    /**
     * Writes back into the layout loadFrom reads; the kind at offset 2 and the skipped bytes are
     * left as they are. The stat count is read from offset 5, so data must already hold this
     * actor's record. x and y go high byte first: x 300 is written as 1 and 44.
     */
    public void save(byte[] data, int off) {
        off += 3;
        data[off++] = (byte)this.state;
        byte flagBits = 0;
        if (this.flags[0]) {
            ++flagBits;
        }
        if (this.flags[1]) {
            flagBits += 2;
        }
        if (this.flags[2]) {
            flagBits += 4;
        }
        if (this.flags[3]) {
            flagBits += 8;
        }
        if (this.flags[4]) {
            flagBits += 16;
        }
        if (this.flags[5]) {
            flagBits += 32;
        }
        data[off++] = flagBits;
        // the stat count is read back from the record itself
        byte statCount = data[off++];
        data[off++] = (byte)(this.x >> 8);
        data[off++] = (byte)this.x;
        data[off++] = (byte)(this.y >> 8);
        data[off++] = (byte)this.y;
        off += 8;
        if (statCount > 0) {
            int outer = 0;
            while (outer < statCount) {
                data[off++] = this.stats[outer];
                ++outer;
            }
        }
    }

    /**
     * Blanks the actor for reuse: stats become -1, state, group, slot and pathState -1, and the
     * blast buffer is dropped, so loadFrom must run before the actor updates or draws. kind and
     * model are kept.
     */
    public void reset() {
        for (int i = 0; i < 6; ++i) {
            this.flags[i] = false;
        }
        for (int i = 0; i < 8; ++i) {
            this.stats[i] = -1;
        }
        this.velX = 0;
        this.velY = 0;
        this.accelX = 0;
        this.accelY = 0;
        this.state = -1;
        this.group = -1;
        this.facing = 2;
        this.slot = -1;
        this.dead = false;
        this.timer = 0;
        this.terrain = 1;
        this.pathState = -1;
        this.spawning = false;
        this.pointOffsets = null;
        this.blastPending = false;
    }

    /**
     * Copies the frame's four box values from index frame * 4. Mirroring negates and swaps
     * opposite edges: left -8 and right 12 become left -12 and right 8.
     */
    public byte[] hitboxB() {
        if (this.frame != -1) {
            System.arraycopy(this.model.pointsB, this.frame << 2, this.pointsB, 0, 4);
            if (this.flags[0]) {
                byte tmp = this.pointsB[0];
                this.pointsB[0] = (byte)(-this.pointsB[2]);
                this.pointsB[2] = (byte)(-tmp);
            }
            if (this.flags[1]) {
                byte tmp = this.pointsB[1];
                this.pointsB[1] = (byte)(-this.pointsB[3]);
                this.pointsB[3] = (byte)(-tmp);
            }
        }
        return this.pointsB;
    }

    public byte[] hitbox() {
        if (this.frame != -1) {
            // Same as hitboxB, but from pointsA into points, which onScreen, probeFor, backOff and
            // overlapBoxes read.
            System.arraycopy(this.model.pointsA, this.frame << 2, this.points, 0, 4);
            if (this.flags[0]) {
                byte tmp = this.points[0];
                this.points[0] = (byte)(-this.points[2]);
                this.points[2] = (byte)(-tmp);
            }
            if (this.flags[1]) {
                byte tmp = this.points[1];
                this.points[1] = (byte)(-this.points[3]);
                this.points[3] = (byte)(-tmp);
            }
        }
        return this.points;
    }

    /**
     * Tests this actor's last computed body box against the other's second box; unlike collides it
     * does not refresh this box first.
     */
    public boolean overlaps(Actor other) {
        return this.overlapBoxes(this.x, this.y, other.x, other.y, other.hitboxB(), 0);
    }

    /**
     * Refreshes this actor's box. A bursting bomb on either side also counts each blast cell, with
     * the bomb's box moved to that ray offset, so the test works whichever actor is the bomb.
     */
    public boolean collides(Actor other) {
        this.hitbox();
        if ((this.kind == 16 || this.kind == 18) && this.state == 0) {
            for (int i = 0; i < this.pointCount; i += 2) {
                if (this.overlapBoxes(this.x + this.pointOffsets[i], this.y + this.pointOffsets[i + 1], other.x, other.y, other.hitbox(), 0)) {
                    return true;
                }
            }
        }
        if ((other.kind == 16 || other.kind == 18) && other.state == 0) {
            for (int i = 0; i < other.pointCount; i += 2) {
                if (this.overlapBoxes(this.x, this.y, other.x + other.pointOffsets[i], other.y + other.pointOffsets[i + 1], other.hitbox(), 0)) {
                    return true;
                }
            }
        }
        return this.overlapBoxes(this.x, this.y, other.x, other.y, other.hitbox(), 0);
    }

    /**
     * Boxes with equal left and right count as empty and never overlap. Touching edges overlap,
     * since the tests use <= and >=. inflate widens this box on every side; every caller here
     * passes 0.
     */
    public boolean overlapBoxes(int x1, int y1, int x2, int y2, byte[] other, int inflate) {
        if (other[0] == other[2] || this.points[0] == this.points[2]) {
            return false;
        }
        if (x2 + other[0] <= x1 + this.points[2] + inflate && y2 + other[1] <= y1 + this.points[3] + inflate
                && x2 + other[2] >= x1 + this.points[0] - inflate && y2 + other[3] >= y1 + this.points[1] - inflate) {
            return true;
        }
        return false;
    }

    /**
     * Always loads velocities and group along with the new state.
     */
    public boolean setState(int id, boolean forced) {
        return this.setStateEx(id, forced, true);
    }

    public boolean setStateEx(int id, boolean forced, boolean loadDeltas) {
        // Asking again for the current state without forced keeps the animation running and only
        // reloads velocities. Only this case returns true. With loadDeltas false, velocity and
        // group stay unchanged.
        if (id == this.state && !forced) {
            this.loadDeltas();
            return true;
        }
        this.state = id;
        this.frameIndex = 0;
        this.tick = 0;
        this.frame = this.model.frameAt(this.state, this.frameIndex);
        if (loadDeltas) {
            this.loadDeltas();
        }
        return false;
    }

    /**
     * deltas hold four values per state: velX, velY, accelX and accelY. Mirror flags negate the
     * matching axis. The hero's velocity is scaled by limits[0] + 1, or + 2 on terrain 2: with
     * limits[0] 1, a delta of 2 becomes 4, or 6.
     */
    public void loadDeltas() {
        this.velX = this.model.deltas[this.state << 2];
        this.velY = this.model.deltas[(this.state << 2) + 1];
        this.accelX = this.model.deltas[(this.state << 2) + 2];
        this.accelY = this.model.deltas[(this.state << 2) + 3];
        this.group = this.model.groups[this.state];
        if (this.flags[0]) {
            this.velX = -this.velX;
            this.accelX = -this.accelX;
        }
        if (this.flags[1]) {
            this.velY = -this.velY;
            this.accelY = -this.accelY;
        }
        if (this.kind == 5) {
            if (this.pathState == 2) {
                this.velX *= Stage.limits[0] + 2;
                this.velY *= Stage.limits[0] + 2;
            }
            else {
                this.velX *= Stage.limits[0] + 1;
                this.velY *= Stage.limits[0] + 1;
            }
        }
    }

    /**
     * Facing 0 with horizontal mirroring, or 2 without; boxes and deltas read after this follow
     * flags[0].
     */
    public void setFacing(boolean flip) {
        this.facing = (byte)(flip ? 0 : 2);
        this.flags[0] = flip;
    }

    /**
     * weightTable holds one block per stage: a count n followed by 2n entries. Each start is the
     * previous start plus 2n + 1, so blocks with 2, 1 and 3 pairs start at 0, 5 and 8.
     */
    public static void buildWeightStart(int count) {
        TileMap.weightStart = new int[count];
        for (int i = 0; i < count; ++i) {
            if (i == 0) {
                TileMap.weightStart[i] = 0;
            }
            else {
                TileMap.weightStart[i] = TileMap.weightStart[i - 1] + 2 * TileMap.weightTable[TileMap.weightStart[i - 1]] + 1;
            }
        }
    }

    /**
     * Draws 1 to 100 and returns the first of twelve buckets holding it, or -1 if the bucket sizes
     * sum below the roll. With sizes 50, 30 and 20 a roll of 60 gives bucket 1.
     */
    public static int rollDrop() {
        int r = Game.randRange(1, 100);
        for (int i = 0; i < 12; ++i) {
            if (inRange(r, i)) {
                return i;
            }
        }
        return -1;
    }

    // true when v falls into the i-th bucket of the current stage's drop table
    public static boolean inRange(int v, int i) {
        // lo sums the sizes of the buckets before i in this stage group's twelve entries; bucket i
        // covers lo exclusive to lo plus its size inclusive. With sizes 50, 30 and 20, bucket 1
        // covers 51 to 80.
        int lo = 0;
        int hi = 0;
        for (int k = 0; k < i; ++k) {
            lo += TileMap.probTable[Stage.stageId / 5 * 12 + k];
        }
        hi = lo + TileMap.probTable[Stage.stageId / 5 * 12 + i];
        return v > lo && v <= hi;
    }

    public void draw(Graphics g, int camX, int camY) {
        // A pickup or door on a blocked cell is hidden unless Stage.flashing is on.
        if ((this.kind == 21 || this.kind == 13) && TileMap.blockAt(this.x / TileMap.cellSize, this.y / TileMap.cellHeight) > 0 && !Stage.flashing) {
            return;
        }
        // Screen coordinates are the world position minus the camera, shifted right by
        // TileMap.offsetX.
        final int sx = this.x - camX + TileMap.offsetX;
        final int sy = this.y - camY;
        if ((this.kind == 4 || this.kind == 9 || this.kind == 27 || this.kind == 10 || this.kind == 28) && this.alert) {
            switch (this.kind) {
                case 4: {
                    this.barHeight = 65;
                    break;
                }
                case 9: {
                    this.barHeight = 50;
                    break;
                }
                case 10: {
                    this.barHeight = 70;
                    break;
                }
                case 27: {
                    this.barHeight = 65;
                    break;
                }
                case 28: {
                    this.barHeight = 90;
                    break;
                }
            }
            // The bar is 2 * cellSize wide when full and drawn barHeight pixels above the feet. With
            // cellSize 24, stats[0] 10 of maxHealth 15 gives 66 * 48 / 100 = 31 px.
            Hud.drawBar(g, 16711680, sx - TileMap.cellSize, sy - this.barHeight,
                    (this.stats[0] * 100 / this.maxHealth) * TileMap.cellSize * 2 / 100, 2);
        }
        // Kind 28 outside its arrival states gets a filled rounded rectangle one cell wide and
        // half a cell tall, centred at its position, drawn before the sprite with the clip reset
        // to the whole 240 by 320 area.
        if (this.kind == 28 && this.state < 22) {
            g.setClip(0, 0, 240, 320);
            g.setColor(3885337);
            g.fillRoundRect(sx - (TileMap.cellSize >> 1), sy - (TileMap.cellSize >> 1),
                    TileMap.cellSize, TileMap.cellSize >> 1, TileMap.cellSize, TileMap.cellSize >> 1);
        }
        this.model.draw(g, sx, sy, this.flags[0], this.flags[1], this.frame);
        if (this.kind == 19 && this.state == 1) {
            Game.types[28].draw(g, sx, sy, this.flags[0], this.flags[1], this.frameOut);
        }
        // A bursting bomb draws one blast frame per call, taken from state 1's frame list, at
        // every ray cell, for six calls after probeAround resets drawIndex; its own cell shows the
        // normal frame drawn above.
        if ((this.kind == 16 || this.kind == 18) && this.state == 0 && this.drawIndex < 6) {
            this.frameOut = this.model.frameAt(1, this.drawIndex++);
            int i = 0;
            while (i < this.pointCount) {
                this.model.draw(g, sx + this.pointOffsets[i], sy + this.pointOffsets[i + 1], this.flags[0], this.flags[1], this.frameOut);
                i += 2;
            }
        }
        else if (this.kind == 16 && this.state == 2 && Stage.messageIdx > 0 && Actor.bombs[0] == this) {
            // While a message is active and this is the first hero bomb, two lines rise one pixel
            // per call above it for 30 calls, then messageIdx -1 ends the message.
            g.setClip(0, 0, 240, 320);
            Hud.drawText(Stage.messages[0], g, sx, sy - (TileMap.columns >> 1) - Stage.messageTimer, 16777215, 33);
            Hud.drawText(Stage.messages[Stage.messageIdx], g, sx, sy - (TileMap.columns >> 1) - Stage.messageTimer + Game.lineHeight, 16777215, 33);
            if (Stage.messageTimer < 30) {
                ++Stage.messageTimer;
            }
            else {
                Stage.messageIdx = -1;
            }
        }
    }

    /**
     * Directions are tested in moveDirs order and the first press or release found ends the loop,
     * so a release of an earlier key wins over a press of a later one in the same call.
     */
    public static void handleInput() {
        for (int i = 0; i < Actor.moveDirs.length; ++i) {
            if (Game.keyPressed(Actor.moveDirs[i])) {
                Actor.pendingDir = i;
                Actor.steering = true;
                break;
            }
            if (Game.keyReleased(Actor.moveDirs[i])) {
                Actor.steering = false;
                break;
            }
        }
        // Key 16 takes priority over key 256 in the same call. In the tutorial a spawn is
        // allowed only at steps 1 and 4 while the hero touches a kind-8 actor.
        if (Game.keyHeld(16)) {
            if (!Stage.tutorial || (Stage.tutorial && (Stage.tutorialStep == 1 || Stage.tutorialStep == 4) && findNear(Actor.hero, 8) != null)) {
                Actor.wantsBomb = true;
            }
        }
        else if (Game.keyHeld(256) && Actor.bombCount != 0) {
            // Needs at least one bomb out. The requests set here are cleared by the next
            // update that reads them.
            if (Actor.remote) {
                Actor.wantsDetonate = true;
            }
            if (Actor.kick) {
                Actor.wantsKick = true;
            }
        }
    }
}

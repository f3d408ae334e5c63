import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * The stage's state and rules: the stage start, the items and powers, scripts, lives, game over
 * and the HUD.
 */
public class Stage {

    /**
     * 0..20; 4, 9, 14 and 19 are boss stages, 20 the last.
     */
    public static int stageId;
    public static boolean tutorial;
    public static int tutorialStep;
    public static boolean scriptPending;
    public static int scriptStep;
    public static int score;
    public static int[] ammo = new int[11];
    /**
     * Hero speed, bomb cap (at most 6), blast range (at most 6).
     */
    public static int[] limits = {1, 1, 2};
    public static int enemyCount;
    /**
     * 0 playing, 1 a life lost, 2 stage cleared.
     */
    public static int endState;
    public static boolean transitioning;
    public static boolean flashing;
    /**
     * [1] the pierce bomb sheet, [2] boss 3's flash.
     */
    public static Image[] bossImages = new Image[3];
    public static Image defaultImage;
    public static String[] messages = new String[0];
    public static int messageIdx = -1;
    public static int messageTimer;
    /**
     * The banner shown (its text is messages[2 + banner]), -1 for none.
     */
    public static int banner = -1;
    /**
     * The stage play begins with at launch; -1 is the tutorial.
     */
    public static int first = -1;
    /**
     * Ticks left of GAME OVER, 0 while playing.
     */
    public static int gameOver;
    private static int bannerTimer;
    private static int bannerX;
    private static int bannerY;
    /**
     * The messages line of each script step's text.
     */
    private static final int[] SCRIPT = {0, 6, 7, 8, 9, 0, 0, 10};

    /**
     * Starts play as at launch: three lives, no score, no items.
     */
    public static void launch() {
        Actor.lives = 3;
        Stage.score = 0;
        Actor.totalScore = 0;
        Stage.ammo = new int[11];
        Stage.gameOver = 0;
        Stage.start(Stage.first < 0 ? 0 : Stage.first, Stage.first < 0);
    }

    /**
     * Loads the stage's map and records from its resource and resets the per-stage state.
     */
    public static void start(int id, boolean tutorial) {
        Stage.stageId = id;
        Stage.tutorial = tutorial;
        Stage.tutorialStep = 0;
        Stage.scriptPending = false;
        Stage.scriptStep = 0;
        Stage.endState = 0;
        Stage.transitioning = false;
        Stage.flashing = false;
        Stage.messageIdx = -1;
        Stage.messageTimer = 0;
        Stage.banner = -1;
        Actor.scoreGain = 0;
        Actor.steering = false;
        Actor.pendingDir = -1;
        Actor.wantsBomb = false;
        Actor.wantsDetonate = false;
        Actor.wantsKick = false;
        Actor.hero = null;
        Actor.lead = null;
        Actor.door = null;
        Stage.bossImages[2] = null;
        Game.clearActors();
        Game.loadImages();
        Stage.items();
        String[] lines = Game.readLines(tutorial ? "/tutorial.txt" : "/stage" + id + ".txt");
        int next = TileMap.load(lines, 0);
        Stage.enemyCount = Game.loadRecords(lines, next);
        TileMap.place(Actor.hero, true);
    }

    /**
     * The rules run once a tick after the actors.
     */
    public static void tick() {
        if (Stage.gameOver > 0) {
            if (--Stage.gameOver == 0) {
                Stage.launch();
            }
            return;
        }
        Stage.items();
        if (Stage.tutorial && Stage.tutorialStep == 5 && !Stage.anyBomb()) {
            Stage.endState = 2;
        }
        if (Stage.endState == 1) {
            if (Actor.lives > 0) {
                Stage.start(Stage.stageId, Stage.tutorial);
            }
            else {
                Stage.gameOver = 60;
            }
        }
        else if (Stage.endState == 2) {
            Stage.start(Stage.tutorial ? 0 : Stage.stageId + 1, false);
        }
    }

    private static boolean anyBomb() {
        for (int i = 0; i < Game.actorCount; ++i) {
            if (Game.actors[i].kind == 16) {
                return true;
            }
        }
        return false;
    }

    /**
     * Slots 0..2 raise the limits; each count in slots 3..8 is used up to switch a power on
     * until the hero is loaded again.
     */
    public static void items() {
        Stage.limits[1] = Math.min(1 + Stage.ammo[0], 6);
        Stage.limits[2] = Math.min(2 + Stage.ammo[1], 6);
        Stage.limits[0] = Math.min(1 + Stage.ammo[2], 3);
        for (int i = 3; i <= 8; ++i) {
            if (Stage.ammo[i] <= 0 || Actor.hero == null) {
                continue;
            }
            --Stage.ammo[i];
            switch (i) {
                case 3: {
                    Actor.remote = true;
                    Stage.messageIdx = 1;
                    Stage.messageTimer = 0;
                    break;
                }
                case 4: {
                    Actor.kick = true;
                    break;
                }
                case 5: {
                    Actor.passBombs = true;
                    break;
                }
                case 6: {
                    Actor.pierce = true;
                    break;
                }
                case 7: {
                    if (Actor.door != null) {
                        Actor.reveal = true;
                        Actor.door.alertTimer = 0;
                    }
                    break;
                }
                case 8: {
                    Actor.hero.alert = true;
                    Actor.hero.alertTimer = 0;
                    break;
                }
            }
        }
    }

    /**
     * Fire closes the script's text; the ending's text starts play again as at launch.
     */
    public static void closeScript() {
        Stage.scriptPending = false;
        if (Stage.tutorial) {
            Stage.tutorialStep = Stage.scriptStep;
        }
        if (Stage.scriptStep == 7) {
            Stage.launch();
        }
    }

    /**
     * Shows banner n near map spot x, y for a while.
     */
    public static void showBanner(int n, int x, int y) {
        Stage.banner = n;
        Stage.bannerTimer = 40;
        Stage.bannerX = x;
        Stage.bannerY = y;
    }

    public static void drawHud(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (Stage.banner >= 0) {
            // A banner set without showBanner stands over the hero.
            int x = (Stage.bannerTimer > 0) ? Stage.bannerX : Actor.hero.x;
            int y = (Stage.bannerTimer > 0) ? Stage.bannerY : Actor.hero.y;
            Hud.drawText(Stage.messages[2 + Stage.banner], g, x - TileMap.camX + TileMap.offsetX, y - TileMap.camY - 30, 0xFFFF00, Graphics.HCENTER | Graphics.BOTTOM);
            if (--Stage.bannerTimer < 0) {
                Stage.banner = -1;
                Stage.bannerTimer = 0;
            }
        }
        Hud.drawBar(g, 0, 0, 0, 240, 16);
        String where = Stage.tutorial ? Stage.messages[5] : Stage.messages[4] + " " + Stage.stageId;
        Hud.drawText("SCORE " + Stage.score, g, 2, 1, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
        Hud.drawText("x" + Actor.lives, g, 140, 1, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
        Hud.drawText(where, g, 238, 1, 0xFFFFFF, Graphics.TOP | Graphics.RIGHT);
        if (Stage.scriptPending || Stage.gameOver > 0) {
            String text = (Stage.gameOver > 0) ? Stage.messages[11] : Stage.messages[SCRIPT[Stage.scriptStep]];
            Hud.drawBar(g, 0x000040, 8, 200, 224, 100);
            int y = 206;
            int start = 0;
            while (start <= text.length()) {
                int end = text.indexOf('|', start);
                if (end < 0) {
                    end = text.length();
                }
                Hud.drawText(text.substring(start, end), g, 120, y, 0xFFFFFF, Graphics.TOP | Graphics.HCENTER);
                y += Game.lineHeight;
                start = end + 1;
            }
        }
    }
}

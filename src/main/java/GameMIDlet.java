import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
 * The start: creates the Game, shows it full screen and starts its loop. The JAD property Stage
 * (0..20) begins play at that stage; without it play begins with the tutorial.
 */
public class GameMIDlet extends MIDlet {

    private Game game;

    protected void startApp() {
        if (this.game == null) {
            String stage = this.getAppProperty("Stage");
            Stage.first = (stage == null) ? -1 : Integer.parseInt(stage.trim());
            this.game = new Game();
            Stage.launch();
        }
        Display.getDisplay(this).setCurrent(this.game.screen);
        this.game.start();
    }

    protected void pauseApp() {
        this.game.stop();
    }

    protected void destroyApp(boolean unconditional) {
        this.game.stop();
    }
}

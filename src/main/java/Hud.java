import javax.microedition.lcdui.Graphics;

/*
 * Drawing helpers for the HUD, the health bars and the texts.
 */
public class Hud {

    public static void drawBar(Graphics g, int color, int x, int y, int w, int h) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public static void drawText(String s, Graphics g, int x, int y, int color, int anchor) {
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }
}

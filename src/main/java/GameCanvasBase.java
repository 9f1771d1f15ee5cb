/*
 * Holds the negative key codes for the arrow, fire, select and clear keys, on a canvas that paints
 * nothing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvasBase extends Canvas {
    static int KEY_DOWN = -60;
    static int KEY_LEFT = -61;
    static int KEY_RIGHT = -62;
    static int KEY_UP = -59;
    static int KEY_FIRE = -26;
    static int KEY_SELECT = -1;
    static int KEY_CLEAR = -4;

    @Override
    public void paint(Graphics g) {
        // Intentionally draws nothing.
    }
}

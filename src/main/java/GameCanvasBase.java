import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvasBase extends Canvas {
    /**
     * These hex literals are negative ints: 0xFFFFFFFF is -1, 0xFFFFFFC4 is -60.
     */
    static int KEY_DOWN = 0xFFFFFFC4;
    static int KEY_LEFT = 0xFFFFFFC3;
    static int KEY_RIGHT = 0xFFFFFFC2;
    static int KEY_UP = 0xFFFFFFC5;
    static int KEY_FIRE = 0xFFFFFFE6;
    static int KEY_SELECT = 0xFFFFFFFF;
    static int KEY_CLEAR = 0xFFFFFFFC;

    @Override
    public void paint(Graphics g) {
        // Intentionally draws nothing.
    }
}

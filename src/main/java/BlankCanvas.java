import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class BlankCanvas extends Canvas {
    /**
     * These hex literals are negative ints: 0xFFFFFFFF is -1, 0xFFFFFFC4 is -60.
     */
    static int baseCodeA = 0xFFFFFFC4;
    static int baseCodeTry = 0xFFFFFFC3;
    static int baseCodeInt = 0xFFFFFFC2;
    static int baseCodeIf = 0xFFFFFFC5;
    static int baseCodeDo = 0xFFFFFFE6;
    static int baseCodeNew = 0xFFFFFFFF;
    static int baseCodeFor = 0xFFFFFFFC;

    @Override
    public void paint(Graphics g) {
        // Intentionally draws nothing.
    }
}

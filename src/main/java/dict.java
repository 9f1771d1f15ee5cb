/*
 * MIDlet entry point: the constructor stores itself and a new canvas in static fields, startApp
 * shows that canvas, and quit ends the app.
 */
import javax.microedition.midlet.MIDlet;

public final class dict extends MIDlet {
    static dict instance;
    static DictionaryCanvas canvas;

    public dict() {
        dict.instance = this;
        dict.canvas = new DictionaryCanvas();
    }

    public void destroyApp(final boolean unconditional) {
        this.notifyDestroyed();
    }

    public void pauseApp() {
        this.notifyPaused();
    }

    /**
     * Needs the constructor to have set the static instance first.
     */
    public static void quit() {
        dict.instance.destroyApp(true);
        dict.instance.notifyDestroyed();
        dict.instance = null;
    }

    public void startApp() {
        dict.canvas.show();
    }
}

/*
 * MIDlet entry point that builds one shared Game3DCanvas on first start and shows it, publishing
 * the midlet, display and canvas in static fields; pausing saves the game, and destroying stops
 * it, saves, stores records, calls releaseTrig, then notifies the platform.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SharkM3D extends MIDlet {
    public static Game3DCanvas gameCanvas;
    public static SharkM3D midlet;
    public static Display display;

    public SharkM3D() {
        midlet = this;
        display = Display.getDisplay(this);
    }

    public final void startApp() throws MIDletStateChangeException {
        // The canvas is built only once, so a startApp that follows a pause reuses the existing
        // game.
        if (gameCanvas == null) {
            try {
                gameCanvas = new Game3DCanvas();
                gameCanvas.startGame();
                display.setCurrent(gameCanvas);
            } catch (Exception e) {
                // Resetting to null lets a later startApp retry the creation.
                gameCanvas = null;
                throw new MIDletStateChangeException(e.toString());
            }
        }
        try {
            // Any exception here is swallowed, so a failing light call cannot stop startup.
            DeviceControl.setLights(0, 100);
        } catch (Exception e) {
        }
    }

    public final void pauseApp() {
        if (gameCanvas != null) {
            Game3DCanvas.saveGame();
        }
    }

    public final void quit() {
        destroyApp(true);
    }

    public final void destroyApp(boolean unconditional) {
        if (gameCanvas != null) {
            Game3DCanvas.stopGame();
            Game3DCanvas.saveGame();
            Game3DCanvas.saveRecords(Game3DCanvas.recordStoreName, Game3DCanvas.recordData);
            Game3DCanvas.releaseTrig();
            // Clearing the field makes a repeated destroyApp skip the shutdown steps.
            gameCanvas = null;
        }
        System.gc();
        notifyDestroyed();
    }
}

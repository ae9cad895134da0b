/*
 * Ties the platform's lifecycle calls to a single screen object. The first startApp records the
 * statics, makes a GameScreen current and only then starts its loop thread. Every later startApp
 * is passed on to the screen's showNotify, and each pauseApp to its hideNotify. destroyApp only
 * reports the end to the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: makes the one GameScreen, shows it and runs its frame loop on its own thread.
// GameScreen reaches back through the statics: instance to end the app when its loop stops and to
// read the version for the credits, instance and display for Device.init.
public class GameMIDlet extends MIDlet {
    // Typed as GameMIDlet, not MIDlet, because GameScreen calls destroyApp through it and
    // MIDlet.destroyApp is protected in another package.
    static GameMIDlet instance;
    static Display display;
    /**
     * Null until the first startApp and never cleared afterwards; this null check is what tells a
     * first start from a resume.
     */
    private static GameScreen screen;

    protected void startApp() {
        instance = this;
        display = Display.getDisplay(this);
        // startApp runs again after every pauseApp; only the first call makes the screen and
        // starts its loop, later ones resume it as showNotify does. The screen is still current
        // then: setting it again would have this emulator queue a hideNotify after the show.
        if (screen == null) {
            screen = new GameScreen();
            display.setCurrent(screen);
            new Thread(screen).start();
        } else {
            screen.showNotify();
        }
    }

    // The platform may pause the app without hiding the screen: suspend it as hideNotify does.
    protected void pauseApp() {
        screen.hideNotify();
    }

    // No throws clause: GameScreen.run calls this outside any try once its loop has ended.
    public void destroyApp(boolean unconditional) {
        // Frees nothing itself; it only tells the platform that the MIDlet has ended.
        notifyDestroyed();
    }
}

/*
 * Shared base for the game tests: startGame boots the emulator once per JVM, waits for the game's
 * frame loop, idles it and fetches the GameScreen and three private methods by reflection. From
 * then on, frame stands in for the game's own loop, and press, runTo and toMainMenu are built on
 * it. Tests drive the game only through these helpers and GameScreen's static fields. Those fields
 * stay shared across every test and test class.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the game the way the emulator does (GameMIDlet, its GameScreen and frame thread), then
 * takes the frames over: the thread's own frames are switched off and each test runs updateScreen
 * itself with the bookkeeping runFrame does, so every step is repeatable and an exception in a
 * frame fails the test instead of being drawn in red.
 */
abstract class GameHarness {
    static GameScreen screen;
    private static Method updateScreen;
    private static Method advanceKeys;
    private static Method getGraphics;

    @BeforeClass
    public static void startGame() throws Exception {
        // screen is static and set only once, so every later test class reuses the running game
        // instead of starting a second emulator.
        if (screen != null) {
            return;
        }
        // The arguments select an in-memory record store, a 128 by 160 screen and the system class
        // loader, so the tests and the game see one GameScreen class and its statics; the jad
        // supplies the suite's properties.
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "128", "160", "--appclassloader", "system", "GameMIDlet", "--propertiesjad", "target/racing.jad"});
        long end = System.currentTimeMillis() + 20000;
        // A frameCounter of 2 shows the game's thread has run frames; the wait fails after 20
        // seconds.
        while (GameScreen.frameCounter < 2) {
            assertTrue("the game's frame loop did not start", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        // run() keeps looping, but runFrame returns at once while running is false
        GameScreen.running = false;
        // The pause gives a frame already under way on the game's thread time to finish before
        // tests step frames themselves.
        Thread.sleep(200);
        Field field = GameMIDlet.class.getDeclaredField("screen");
        field.setAccessible(true);
        screen = (GameScreen) field.get(null);
        updateScreen = method(GameScreen.class, "updateScreen");
        advanceKeys = method(GameScreen.class, "advanceKeys");
        // getGraphics is declared on GameCanvas, not on GameScreen, so it is looked up there.
        getGraphics = method(javax.microedition.lcdui.game.GameCanvas.class, "getGraphics");
    }

    static Method method(Class<?> type, String name, Class<?>... args) throws Exception {
        Method m = type.getDeclaredMethod(name, args);
        m.setAccessible(true);
        return m;
    }

    // Calls one of GameScreen's private static methods.
    static Object call(String name, Object... args) throws Exception {
        // Matches by name and argument count only, and invoke unboxes Integer arguments to int
        // parameters.
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(null, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // Unwrapping rethrows the game's own exception, so the test reports it
                    // directly instead of a reflection wrapper.
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    // One frame of 66 ms, as runFrame runs it.
    static void frame() throws Exception {
        // A pending resume becomes forceReset for this frame only, and firstFramePending becomes
        // firstFrame only after the update, so a flag raised during one update is seen by the next
        // update.
        GameScreen.forceReset = GameScreen.resumePending;
        GameScreen.resumePending = false;
        // A fixed 66 ms step makes timers advance the same in every run; for example, 30 frames
        // add 1980 ms to animTime.
        GameScreen.frameDelta = 66;
        GameScreen.animTime += 66;
        GameScreen.frameCounter++;
        GameScreen.graphics = (Graphics) getGraphics.invoke(screen);
        try {
            updateScreen.invoke(null);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
        // advanceKeys runs after the update, so a key event is handled only in a later frame; this
        // is why press runs two frames.
        advanceKeys.invoke(null);
        GameScreen.firstFrame = GameScreen.firstFramePending;
        GameScreen.firstFramePending = false;
    }

    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    // Presses and releases a key; the game acts on the release, two frames later.
    static void press(int key) throws Exception {
        screen.keyPressed(key);
        screen.keyReleased(key);
        frames(2);
    }

    // Runs frames until the game is in the state, failing after the given number of frames.
    static void runTo(int state, int maxFrames) throws Exception {
        // The state is checked before each frame, so no frame runs if the game is already there.
        for (int i = 0; i < maxFrames && GameScreen.screenState != state; i++) {
            frame();
        }
        assertTrue("expected state " + state + " but is " + GameScreen.screenState, GameScreen.screenState == state);
    }

    // From wherever the game is, through the menu loading screen to the main menu.
    static void toMainMenu() throws Exception {
        // States below 12 are still booting, so the boot is first run to the sound prompt.
        if (GameScreen.screenState < 12) {
            runTo(14, 400);
        }
        if (GameScreen.screenState == 14) {
            press(-5);
            runTo(15, 50);
        }
        if (GameScreen.screenState == 15) {
            press(-5);
        }
        // Any other state, such as a game screen or the state after exit, is sent to the menu
        // loader 12 with 16 as its target.
        if (GameScreen.screenState != 16) {
            call("openScreen", 12, 16);
        }
        runTo(16, 400);
        // This extra frame runs the menu's first update before the caller presses any keys.
        frame();
    }
}

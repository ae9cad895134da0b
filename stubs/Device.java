import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// Stand-in for the vendor add-on module, which cannot be had. It keeps the calls GameScreen makes
// (main-menu entries 159 and 160, screens 4/6 and 7/8) and shows a plain dialog: a filled screen
// with its title, closed with select or back.
public class Device {
    private static int width;
    private static int height;
    private static String title;

    // The module would keep the MIDlet and Display; the stand-in needs only the screen size.
    public static void init(MIDlet midlet, Display display, int w, int h) {
        width = w;
        height = h;
    }

    // Entry 159 leads here; opening the dialog counts as visiting the entry, so its "new" mark
    // stops blinking.
    public static void startKeySelect(String profile, int mode) {
        title = profile;
        Unlocks.firstSeen = true;
    }

    // Entry 160 leads here, the same way.
    public static void startKeyAssign(String profile, int mode) {
        title = profile;
        Unlocks.secondSeen = true;
    }

    public static void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.drawString(title, width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
    }

    // GameScreen passes 25 for select and 26 for back (its keyMap); either closes
    // the dialog, and true sends the game back to its menu.
    public static boolean handleKey(byte code) {
        return code == 25 || code == 26;
    }
}

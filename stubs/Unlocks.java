// Stand-in for the vendor add-on module, which cannot be had. The module tells whether its two
// main-menu entries (159 and 160) are offered; the stand-in offers both.
public class Unlocks {
    // Set by Device when the entry's dialog opens; until then the main menu blinks a "new" mark
    // beside the entry. Not saved, so the mark is back after a restart.
    static boolean firstSeen;
    static boolean secondSeen;

    public static boolean isFirstUnlocked() {
        return true;
    }

    public static boolean isSecondUnlocked() {
        return true;
    }

    public static boolean isFirstSeen() {
        return firstSeen;
    }

    public static boolean isSecondSeen() {
        return secondSeen;
    }
}

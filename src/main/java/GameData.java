// Constant tables the game reads. The game's own values are not in the repo, so where the code
// does not fix a value the plainest one that works is used; texts are placeholders "T<id>".
public class GameData {
    // The three special items (perks), one row each: {name text id, picture sprite bank,
    // description text id (Strings.getLong), driver level that unlocks it}.
    // Text ids are unused ones (208-213); levels are within the 30 driver levels.
    // Bank 53 is row 1 because the code treats "no item chosen" both as bank 53 (loading the
    // backdrop) and as row 1 (drawing it); rows 0 and 2 take the other unnamed banks 49 and 51.
    static final int[][] items = {
        {208, 49, 211, 5},
        {209, 53, 212, 15},
        {210, 51, 213, 25},
    };
    // The summary counts items as n/3, and buyStates and the save hold one byte per item.
    static final int itemCount = 3;

    // Career-menu entries (menuLayouts row 1 has four options): the titles of the screens they
    // open, cars 164, tuning 168, items 167, stages 163, and those screens' title icons in
    // sprites[32].
    static final int[] menuLabels = {164, 168, 167, 163};
    /**
     * Both arrays are indexed by the same career-menu option, so they must keep one order and one
     * length: option 2, the items screen, shows title text 167 with icon 13.
     */
    static final int[] menuIcons = {7, 15, 13, 6};

    // Bets, cheapest first so the first selection is the one most often affordable; their
    // frames in sprites[30] are 0..2. betPrizes is paid twice for a won bet of the same index.
    static final int[] prices = {2000, 4000, 8000};
    /**
     * Indexed like prices, one slot per bet frame. Bet 0 costs 2000 and, when won, is paid 5000
     * twice, 10000 in all; bet 2 costs 8000 and brings 50000.
     */
    static final int[] betPrizes = {5000, 10000, 25000};

    // Names of the four car stats (top speed, then the ones with units 20-22). Unused text ids.
    static final int[] statTextIds = {229, 230, 231, 232};

    // Labels of the career summary counters: gold, silver and bronze medals, cars, items. Unused
    // text ids after the screen's title (173) and header (176).
    static final int[] summaryLabels = {177, 178, 179, 180, 181};

    // HUD gauge bar, five rows each, top to bottom (0xRRGGBB): [0] the bar, [1] the trail behind
    // it, [2] the part still to gain. Plain greys.
    static final int[][] gaugeColors = {
        {0xF0F0F0, 0xD0D0D0, 0xB0B0B0, 0x909090, 0x707070},
        {0x909090, 0x808080, 0x707070, 0x606060, 0x505050},
        {0xFFFFFF, 0xE8E8E8, 0xD0D0D0, 0xB8B8B8, 0xA0A0A0},
    };

    // Falling-streak effect limits by density 0..4, in the quarters spawnParticleGroup fills:
    // density * 150 / 4 streaks (150 particle slots) and density * 15 / 4 sprites (15 slots).
    static final int[] particleLimits = {0, 37, 75, 112, 150};
    /**
     * Both tables hold the integer results of those formulas for densities 0..4, rounded down.
     * Density 1 gives 150 / 4 = 37 streaks and 15 / 4 = 3 sprites; density 3 gives 450 / 4 = 112
     * and 45 / 4 = 11. A density outside 0..4 has no slot, and changing a slot count means
     * recomputing the whole table.
     */
    static final int[] spriteLimits = {0, 3, 7, 11, 15};
}

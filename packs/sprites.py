# Writes pack /5: the fonts and sprite banks Sprite.load reads. All art is placeholder: every
# module is a plain filled rectangle sized to where the code draws it.
# Run from anywhere: python3 packs/sprites.py
#
# Block index -> what loads it
#   0..2   fonts 0..2        loadSprite(index, slot) is called with index == slot;
#                            sprites[0..2] are never drawn, so the fonts take those blocks
#   3..53  sprites[n]        loadBank(n) reads block n; 35..44 are the car bodies
#                            (carTable[i][2]), 49/51/53 the item pictures (GameData.items[i][1])
#   54     gaugeSprite       the in-race HUD sheet  } loaded by loadLayer(n, true, 0, -1)
#   55     titleSprite       title picture          }
#   56     titleAnimSprite   title animation        }
#   57     Vehicle.effectSprite  streak effect      }
# Banks 3..7, 9..28 are generic props for the track billboards the /2 data names (frames 0..3);
# bank 47 holds the countdown icons 3, 2, 1 (frames 0..2) for the cached slices 7..9.
#
# Block layout (big-endian), as Sprite.java's top comment:
#   u8 M; M x (u8 w, u8 h); u8 P; P x M x u32 ARGB; u16 F; F x (u8 n, n x (u8 module, s8 x, s8 y,
#   u8 flags)); u16 A; A x (u8 n, n x u16 frame)
import os
import struct

from pack import write_pack

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "src", "main", "resources", "5")

GLYPHS = 134  # GameScreen.charCodes has 134 codes; glyph frame i is code i


def argb(rgb):
    return 0xFF000000 | rgb


def tiles(x, y, w, h, slot=0, tw=64, th=64):
    # A big area as modules of at most tw x th, since sizes and offsets are single bytes.
    return [(x + i, y + j, min(tw, w - i), min(th, h - j), slot)
            for j in range(0, h, th) for i in range(0, w, tw)]


def bank(palettes, frames, anims=()):
    """palettes: one row per palette, one RGB per colour slot. frames: lists of rectangles
    (x, y, w, h[, slot]) from the frame origin. anims: lists of frame indices. Modules are the
    distinct (w, h, slot) the frames use."""
    modules = []
    placed = []
    for frame in frames:
        out = []
        for r in frame:
            x, y, w, h = r[:4]
            key = (w, h, r[4] if len(r) > 4 else 0)
            if key not in modules:
                modules.append(key)
            out.append((modules.index(key), x, y))
        placed.append(out)
    # GameScreen.cacheSprite reads module ids and sizes as signed bytes
    assert len(modules) < 128 and all(0 < w < 128 and 0 < h < 128 for w, h, _ in modules)

    b = bytearray([len(modules)])
    for w, h, _ in modules:
        b += bytes([w, h])
    b.append(len(palettes))
    for row in palettes:
        for _, _, slot in modules:
            b += struct.pack(">I", argb(row[slot]))
    b += struct.pack(">H", len(frames))
    for out in placed:
        b.append(len(out))
        for m, x, y in out:
            b += struct.pack(">BbbB", m, x, y, 0)
    b += struct.pack(">H", len(anims))
    for a in anims:
        b.append(len(a))
        b += struct.pack(">%dH" % len(a), *a)
    return bytes(b)


# Font palettes as the code picks them: 0 plain, 1 highlight, 2 titles, 3 better, 4 worse.
TEXT = [0xC0C0C0, 0xFFD040, 0x60C0FF, 0x60E060, 0xFF6060]


def font(w, h, palettes, extra=()):
    return bank([[c, c] for c in TEXT[:palettes]], [[(0, 0, w, h)]] * GLYPHS + list(extra))


def generic(n):
    # a 32x24 prop standing on its origin, one colour per bank so neighbours differ
    rgb = [0x8040C0, 0x40A040, 0xC08040, 0x4080C0, 0xA0A040, 0xC04060][n % 6]
    return bank([[rgb]], [[(-16, -24, 32, 24)]] * 4)


def picture(palettes):
    # item / background picture drawn at (x, 160)-ish: the frame rises from its origin
    return bank(palettes, [tiles(0, -128, 128, 128)])


ICON = [(-6, -6, 12, 12, 2)]     # title icon of drawDetailPanel, drawn at (10, 10)
SPARE = [(0, 0, 8, 8, 3)]

# sprites[32]: frames by the number the code draws
UI = {
    0: [(-62, 0, 124, 3, 2)],                       # selection / tilt bar at (64, y)
    1: tiles(-64, 0, 128, 18, 1),                   # panel header at (64, 0); body starts at 18
    2: tiles(-64, 0, 128, 7, 1),                    # score bar strip at (64, 153)
    3: tiles(-64, 0, 128, 4, 1),                    # panel footer (flag 2 above y)
    8: [(x, y, 5, 5, 2) for x, y in                 # stage map: module k = stage k (offsetX/Y)
        [(-54, 4), (-44, 36), (-24, 0), (20, 0), (40, 36), (50, 4)]],
    9: [(-62, -2, 124, 2, 1), (-62, 38, 124, 2, 1)],  # event strip at (64, 20)
    10: [(0, 17, 16, 2, 2)],                        # under the selected event icon
    11: [(0, 0, 16, 16, 3)],                        # locked event icon
    12: tiles(-64, 0, 128, 160, 0, 64, 80),         # full-screen panel at (64, 0)
    23: [(0, 0, 8, 10, 3)],                         # lock
    24: [(0, 1, 70, 5, 1)],                         # stat bar at (50, y)
    25: tiles(-64, 0, 128, 14, 1),                  # bet strip at (64, 48)
    26: [(0, 0, 30, 3, 2)],                         # bet marker at (15 + 33 i, 48)
    27: [(0, 0, 5, 5, 2)],                          # blinking "new" mark
    28: [(-50, 0, 100, 20, 1)],                     # name box at (64, 60)
    37: [(0, 0, 5, 5, 1)],                          # stage marker
    38: [(-1, -1, 3, 4, 2)], 39: [(-2, -2, 5, 6, 2)],  # anim 0: bar tip spark
    40: [(-1, -1, 3, 4, 2)], 41: [(0, 0, 1, 2, 2)],
    42: SPARE,                                      # anim 1 (unused, anim 2 follows it)
    43: [(0, 0, 5, 5, 2)], 44: [(1, 1, 3, 3, 2)],   # anim 2: blinking stage marker
}
for f in (4, 5, 6, 7, 13, 14, 15, 16, 32, 33):
    UI[f] = ICON

# gaugeSprite (block 54)
HUD = {
    6: [(0, -8, 50, 8, 0)],          # gauge bar back at (8, 156)
    7: [(-52, -12, 52, 12, 0)],      # speedometer at (126, 160)
    8: [(-20, -12, 20, 6, 1)],       # raceMode 4 overlay on it
    17: [(-12, -12, 24, 24, 4)],     # result badge 17 + (2 - rank): bronze, silver, gold
    18: [(-12, -12, 24, 24, 3)],
    19: [(-12, -12, 24, 24, 2)],
    20: [(-20, -8, 40, 16, 1)],      # at (64, 80)
}

CARS = [0xC03030, 0x3050C0, 0xD0C030, 0x30A040]   # four paints; palette 4 is the locked grey


def car_bank():
    # module 0 (roof) first: offsetX/Y(0, 0) is where sprites[8]'s attachment goes
    frame = [(-12, -18, 24, 6, 1), (-22, -12, 44, 12, 0)]
    rows = [[c, (c >> 1) & 0x7F7F7F] for c in CARS] + [[0x505050, 0x404040]]
    return bank(rows, [frame])


def frames_of(table, count, default):
    return [table.get(f, default) for f in range(count)]


def blocks():
    out = [
        font(5, 7, 5),                                              # 0: font 0, palettes 0..4
        font(5, 7, 4),                                              # 1: font 1, palettes 0..3
        font(6, 10, 4, [[(0, 0, 10, 8, 1)]]                         # 2: 134 gauge icon,
             + [[(0, 0, 8, 12)]] * 10),                             #    135..144 big digits
    ]
    special = {
        8: bank([[0x303030], [0xC03030], [0x3050C0], [0xC0C0C0]],   # attachments: frames are
                [[(0, -3, 20, 3)]] * 44),                           # carTable[i][5] <= 43
        29: bank([[0x203040, 0x60C0FF]],                            # race intro strips: frame 0
                 [tiles(0, 0, 128, 20)]                             # top at (0, h - 20); anim 1
                 + [tiles(0, 0, 128, 20) + [(x, 0, 16, 20, 1)]      # bottom at (0, 140)
                    for x in (0, 32, 64, 96)],
                 [[0], [1, 2, 3, 4]]),
        30: bank([[0xD0A030], [0x606060]], [[(0, 0, 30, 30)]] * 3),  # bets; 1 = unaffordable
        31: bank([[0x4080C0, 0xFFD040], [0x505050, 0x707070]],       # championship anims 0..5
                 [[(-20, 12, 40, 24, 0), (-20, 12, 10 * (k + 1), 4, 1)]   # at (64, 20), play
                  for s in range(6) for k in range(4)],                  # once and hold
                 [[4 * s + k for k in range(4)] for s in range(6)]),
        32: bank([[0x305070, 0x708090, 0xFFD040, 0x808080]],
                 frames_of(UI, 45, SPARE), [[38, 39, 40, 41], [42], [43, 44]]),
        33: bank([[0xC04040, 0x40C040, 0x4040C0, 0xC0C040, 0xC040C0, 0x40C0C0]],
                 [[(0, 0, 24, 24, s)] for s in range(6)]),          # stageLayouts[i][4] <= 5
        34: bank([[0xE08040, 0x40E080, 0x4080E0, 0xE0E040],          # event / part icons;
                  [0x704020, 0x207040, 0x204070, 0x707020]],         # 1 = not selected
                 [[(0, 0, 16, 16, f % 4)] for f in range(20)]),      # raceModeInfo[i][1] <= 19
        45: bank([[0x606070]], [[(-40, 0, 80, 8)]]),                 # showroom platform
        46: bank([[0xFFD040, 0x808080, 0x305070]],
                 [[(0, 0, 6, 7, 0)], [(1, 1, 4, 5, 0)],              # 0/1 cursor selected,
                  [(0, 0, 6, 7, 1)], [(1, 1, 4, 5, 1)],              # 2/3 not selected
                  [(-40, -12, 40, 12, 2)], [(0, -12, 40, 12, 2)],    # soft-key plates R, L
                  [(-4, -4, 8, 4, 0)],                               # down arrow (flag 2: up)
                  [(0, 0, 5, 7, 0)]]),                               # side arrow / bullet
        47: bank([[0xFF6060, 0xFFD040, 0x60E060]],                   # countdown 3, 2, 1
                 [[(-12, -12, 24, 24, s)] for s in range(3)]),
        48: bank([[0xC04040, 0x4040C0, 0x40A040, 0xF0F0F0]],         # maker icons 0..13,
                 [[(0, 0, 20, 12, f % 3)] for f in range(14)]        # credits picture 14
                 + [[(-33, 1, 66, 22, 3)]]),
        49: picture([[0x6080A0], [0x505050]]),                       # item pictures; palette 1
        51: picture([[0xA08060], [0x505050]]),                       # = not bought
        53: picture([[0x60A080], [0x505050]]),
        # medal: gold, silver, bronze palettes; anim 0 has as many entries as frame 0 is wide,
        # since the medal draw takes the cycle length from getFrameWidth(0)
        50: bank([[0xE0C030], [0xC0C0C0], [0xB07030]], [[(-12, -12, 12, 12)]], [[0] * 12]),
        52: picture([[0x8060A0]]),                                   # experience screen picture
    }
    for n in range(35, 45):
        special[n] = car_bank()
    for n in range(3, 54):
        out.append(special[n] if n in special else generic(n))

    out.append(bank([[0x404040, 0x808080, 0xE0C030, 0xC0C0C0, 0xB07030]],   # 54 gaugeSprite
                    frames_of(HUD, 21, [(0, 0, 8, 8, 1)])))
    out.append(bank([[0x203050], [0x304060]],                               # 55 titleSprite
                    [tiles(0, 0, 128, 160, 0, 64, 80)]))
    # Drawn at (5, -8), it must end above y 28, where the first main-menu row and the
    # confirmation question begin.
    out.append(bank([[0xE0E0E0, 0xFFD040]],                                 # 56 titleAnimSprite
                    [[(0, 16, 118, 18, 0), (8 + 28 * k, 28, 10, 4, 1)] for k in range(4)],
                    [[0, 1, 2, 3]]))
    out.append(bank([[0xE0E0FF]],                                           # 57 effectSprite:
                    [[(-2, -2, 4, 4)], [(-2, -2, 4, 4)],                     # anim 2 = 2 frames
                     [(-2, -2, 4, 4)], [(-1, -1, 2, 2)]],
                    [[0], [1], [2, 3]]))
    return out


if __name__ == "__main__":
    os.makedirs(os.path.dirname(OUT), exist_ok=True)
    write_pack(OUT, blocks())

# Writes pack /2 (one track block per championship) and pack /7 (one record per car) in the layouts
# GameScreen reads, and gives the tuning-parts table for pack /6 (parts_block):
#   /2 block b      loadTrack(b, slot)      b = stageLayouts[championship][0]
#   /7 block b      loadVehicle(b, vehicle) and loadCarInfo(car)   b = carTable[car][0]
#   /6 block 0      loadPartTable(0) in loadMenuStep
# Values the code does not fix are the plainest that let every event type run.
# Run from anywhere: python3 packs/cars_tracks.py
import os
import struct

from pack import write_pack

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "src", "main", "resources")


def u8(v):
    return struct.pack(">B", v & 0xFF)


def u16(v):
    return struct.pack(">H", v & 0xFFFF)


def s32(v):
    return struct.pack(">i", v)


def rgb(c):
    return bytes([(c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF])


# ------------------------------------------------------------------------------------- cars

# GameScreen.carTable rows: /7 block, body sprite bank. The car index is the row.
LEVEL_CONFIG = [(4, 38), (0, 37), (5, 41), (6, 40), (7, 43), (2, 36), (8, 42), (3, 39), (1, 35), (9, 44)]

# Per car: top speed km/h, power (shown with unit text 20), 0-100 km/h in tenths of a second
# (lower is better), handling (also the base of the race reward ratio, must not be 0), mass in
# 100 kg. Dearer cars (carTable column 7) are faster.
CARS = [
    (180, 110, 95, 55, 11),
    (185, 120, 90, 50, 12),
    (205, 160, 78, 60, 12),
    (220, 190, 70, 65, 13),
    (190, 130, 88, 58, 10),
    (270, 320, 52, 80, 14),
    (230, 210, 66, 70, 13),
    (250, 260, 58, 75, 14),
    (300, 400, 45, 90, 15),
    (200, 150, 80, 62, 11),
]

# Four paint colours per car (the paint group of the parts table has four options).
PAINTS = [
    (0xC02020, 0x2040C0, 0xE0E0E0, 0x202020),
    (0xE0C020, 0x208040, 0xC0C0C0, 0x802080),
    (0x2060E0, 0xE06020, 0xF0F0F0, 0x404040),
    (0x20A0A0, 0xC02060, 0xE0E020, 0x303030),
    (0x808080, 0x20C020, 0xE08020, 0x2020A0),
    (0xF0F0F0, 0xC00000, 0x0040A0, 0x101010),
    (0xA02020, 0x20A0E0, 0xE0E0A0, 0x404040),
    (0x2020C0, 0xE0E0E0, 0xE0A020, 0x202020),
    (0xE02020, 0xF0C000, 0x202020, 0xF0F0F0),
    (0x40A040, 0xA040A0, 0xE0E0E0, 0x303030),
]

# Traffic patterns per event type 0..5: (spawn type, lane, gap in segments). Spawn types are the
# rows of Vehicle.spawnLimits: 0-2 cars going the same way (slow to fast), 3 oncoming car,
# 4 oncoming truck, 5 parked car, 6 truck. Lane 0 (left) carries the oncoming traffic; in type 4
# (the hunt) lane 0 marks the hunted car, so traffic keeps to lanes 1 and 2 there. Types 2 and 3
# are raced alone.
PATTERNS = [
    [(1, 1, 2), (3, 0, 3), (0, 2, 2), (6, 2, 4), (3, 0, 2), (2, 1, 3)],
    [(1, 1, 1), (0, 2, 2), (3, 0, 3), (1, 2, 1), (2, 1, 2), (0, 1, 2)],
    [],
    [],
    [(1, 1, 2), (0, 2, 3), (6, 2, 4), (2, 1, 2)],
    [(1, 2, 3), (3, 0, 4), (0, 1, 3), (5, 0, 6)],
]


def kmh_list(top, gears):
    return [round(top * (k + 1) / gears * (0.55 + 0.45 * (k + 1) / gears)) for k in range(gears)]


def car_record(i):
    block, bank = LEVEL_CONFIG[i]
    top, power, t100, handling, mass = CARS[i]
    out = u8(bank)                      # body sprite bank (loadVehicle's result, animIndexes)
    out += u8(0)                        # flagB
    out += u16(1)                       # scale: 1 -> 4096, full size
    out += u16(0)                       # shape
    # speeds in km/h when driven by the AI: as traffic, racing, hunted/pursuing, as the boss
    for w in (90, round(top * 0.85), round(top * 0.92), round(top * 0.9)):
        out += u16(w)
    gears = 6 if top > 250 else 5
    shifts = kmh_list(top, gears)       # top speed of each gear, the last one the car's top
    assert shifts == sorted(shifts) and len(set(shifts)) == gears and shifts[-1] == top
    out += u8(gears) + b"".join(u16(s) for s in shifts)
    out += u8(100)                      # stats[0]: top speed factor, 100 = 1.0
    out += u8(min(255, round(100 * 90 / t100)))  # stats[1]: pull, 100 = 6 m/s^2
    out += u8(mass)                     # stats[2]: mass in 100 kg (x100 -> kg, also mass)
    out += u8(60) + u8(0) + u8(88) + u8(0) + u8(25)  # stats[4..8]: aggression, -, skill %, -, nitro %
    out += u8(0)                        # stats[9]
    out += u8(0) + u8(0)                # stats[10], stats[11]
    for p in PATTERNS:
        out += u8(len(p)) + b"".join(bytes(t) for t in p)
    out += u8(len(PAINTS[i])) + b"".join(rgb(c) for c in PAINTS[i])
    out += u8(0)                        # default paint
    out += u16(top) + u16(power) + u8(t100) + u8(handling)
    # every part option of groups 1..8 fits every car
    out += u8(8) + b"".join(u8(g) + u16(0xF) for g in range(1, 9))
    return block, out


# -------------------------------------------------------------------------------- parts table

# The tuning-parts table loadPartTable(int) reads. GameScreen.loadMenuStep reads it as block 0 of
# pack /6 (events.py writes that pack), so it is not written here: parts_block() gives its bytes.
# Text ids the code leaves unused: names of the 9 part groups, and of options 0..3 (shared by all
# groups: stock and three upgrade levels; in the two colour groups, the four palettes).
GROUP_TEXTS = [233, 234, 235, 236, 237, 239, 241, 242, 243]
OPTION_TEXTS = [244, 226, 227, 246]
GROUP_ICONS = [7, 8, 9, 10, 11, 12, 13, 14, 15]   # frames of sprites[34]
# Stat points per upgrade level: top speed, power, 0-100 time (a point lowers it), handling.
# Group 0 picks the body palette and group 1 the palette of the attachment (sprites[8]).
GROUP_STATS = [
    (0, 0, 0, 0),   # paint
    (0, 0, 0, 0),   # attachment colour
    (1, 2, 0, 0),   # engine
    (0, 2, 1, 0),   # turbo
    (1, 1, 0, 0),   # exhaust
    (1, 0, 1, 0),   # gearbox
    (0, 0, 1, 1),   # tyres
    (0, 0, 0, 2),   # suspension
    (0, 0, 2, 1),   # weight
]
# Prices in thousands; an option unlocks at cash + spent >= price * 10000.
PRICES = [0, 0, 0], [2, 4, 6], [5, 12, 25]
RAW_LEVEL = [2, 2, 3, 2]  # percent per stat point, stats 0..3


def parts_block():
    out = b"".join(u8(v) for v in RAW_LEVEL)
    for g in range(9):
        out += s32(GROUP_TEXTS[g]) + u8(GROUP_ICONS[g]) + u8(4) + s32(OPTION_TEXTS[0])
        for j in range(1, 4):
            deltas = [d * j for d in GROUP_STATS[g]]
            assert all(0 <= d <= 15 for d in deltas)
            price = PRICES[min(g, 2)][j - 1]
            packed = sum(d << (4 * k) for k, d in enumerate(deltas))
            out += s32(OPTION_TEXTS[j]) + u8(0) + u8(price) + s32(packed)
    return out


# ------------------------------------------------------------------------------------- tracks

SEGMENTS = 120
ROAD_HALF_WIDTH = 300

# Road sections: (segments, curve in degrees per segment (+ left), slope in degrees per segment).
# Four left bends of 90 degrees close the loop (right bends in odd blocks); an S bend and a
# hill in between.
LAYOUT = [
    (16, 0, 0), (10, 9, 0), (8, 0, 0), (4, -6, 0), (4, 6, 0), (6, 0, 0),
    (10, 9, 0), (6, 0, 4), (6, 0, -4), (12, 0, 0), (10, 9, 0), (8, 0, 0),
    (10, 9, 0), (10, 0, 0),
]

# Per championship (block): sky, middle, road tint, ground/fog side, fog, grass even/odd,
# streak colours, lower band; block 3 is the snowy one (GameScreen shows snow for it).
THEMES = [
    dict(sky=0x80C0FF, mid=0x70A060, tint=0x808080, side=0xA0C0E0, fog=0xC0D8F0, grass=(0x40A040, 0x389038)),
    dict(sky=0xF0B070, mid=0xA08050, tint=0x907060, side=0xE0C0A0, fog=0xF0D0B0, grass=(0xC0A060, 0xB09050)),
    dict(sky=0x6090D0, mid=0x507050, tint=0x707070, side=0x90A0C0, fog=0xA0B0D0, grass=(0x308030, 0x287028)),
    dict(sky=0xC0D0E0, mid=0xE0E8F0, tint=0x909098, side=0xE0E8F0, fog=0xF0F4F8, grass=(0xF0F0F8, 0xE0E4F0)),
    dict(sky=0x202050, mid=0x303040, tint=0x505060, side=0x404060, fog=0x303048, grass=(0x204020, 0x183818)),
    dict(sky=0xA0E0FF, mid=0x60B0A0, tint=0x8090A0, side=0xC0E0F0, fog=0xD0F0FF, grass=(0xE0D090, 0xD0C080)),
]


def nodes(mirror):
    curve, slope = [], []
    for n, c, s in LAYOUT:
        curve += [c] * n
        slope += [s] * n
    curve += [0] * (SEGMENTS - len(curve))
    slope += [0] * (SEGMENTS - len(slope))
    assert len(curve) == SEGMENTS and sum(curve) == 360
    if mirror:
        curve = [-c for c in curve]                   # odd blocks run the other way round
    return curve, slope


def decorations(curve, mirror):
    # trees and posts beside straights, houses now and then, rails along the bends; one
    # speed trap (0x8000) on the long straight before the first bend
    poly, flags = [], []
    for i in range(SEGMENTS):
        side = 0x800 if (i // 4) % 2 else 0
        if i == 8:
            p = 0x8000
        elif curve[i] == 0 and i % 4 == 0:
            p = 0x3000 | side | (i // 4 % 2)          # polygon chunk 0 (tree) or 1 (post)
        elif curve[i] == 0 and i % 12 == 6:
            p = 0x2000 | side | (i // 12 % 2)         # side panel 0 (house) or 1 (wall)
        else:
            p = 0
        poly.append(p ^ (0x800 if mirror and p & 0x3000 else 0))
        f = 0x40 if curve[i] != 0 else 0              # guard rails (object 0) along bends
        if f and (i + 1 == SEGMENTS or curve[i + 1] == 0):
            f |= 0x20                                  # end of a rail run
        flags.append(f)
    return poly, flags


def slot_record():
    out = bytes(7) + u8(0) + bytes(38)                # no channels
    # weather along the race (value, lap, segment): clear all the way (below 140)
    points = [(100, 0, 0), (100, 10, 0)]
    out += u8(len(points)) + b"".join(u16(v) + u8(l) + u16(s) for v, l, s in points)
    out += u16(SEGMENTS) + bytes(2 * SEGMENTS)        # no decoration overrides
    return out


def track_block(b):
    t = THEMES[b]
    curve, slope = nodes(b % 2 == 1)
    poly, flags = decorations(curve, b % 2 == 1)
    out = u8(6) + b"".join(slot_record() for _ in range(6))  # one record per event (0..4, or type 0..5)
    out += u8(0) + u8(0)                               # levelOffsets[0], [1]
    out += u8(30) + u8(60) + u8(64) + u8(32)          # background y, ground y, their scroll divisors
    out += rgb(t["sky"]) + rgb(t["mid"]) + rgb(t["tint"]) + rgb(t["side"]) + rgb(t["fog"])
    out += u16(4096)                                   # fog start depth
    out += u8(0) + u8(0) + u16(256) + u16(0) + u16(600)  # levelOffsets[2..6]: no road-image fade
    out += rgb(t["grass"][0]) + rgb(t["grass"][1])
    out += bytes(3)
    out += u16(ROAD_HALF_WIDTH) + u16(64)              # road half width, tile width
    out += rgb(0xFFFFFF) + rgb(0xC0C0C0)               # speed streak colours
    out += u8(0x30)                                    # 3 lane parts, no flags
    out += rgb(t["sky"]) + rgb(t["mid"])               # lower band, spare colour
    out += u8(255)                                     # no mark
    out += rgb(0x606060) + rgb(0x505050) + rgb(0x686868) + rgb(0x585858) + rgb(0xA0A0A0)
    out += u16(100) + u16(60) + u16(80)                # raised-road deck height, barrier height, width
    out += rgb(0x606060) + rgb(0x585858)               # crossroad colours
    out += u16(150)                                    # side panels start 150 beyond the road edge
    out += u8(0) + u8(64) + u8(64)                     # panel shading
    panels = [(0xC0A080, 300, 500), (0xA04040, 120, 220)]   # house, wall
    out += u8(len(panels)) + b"".join(rgb(c) + u16(w) + u16(h) for c, w, h in panels)
    out += u16(1) + bytes([255, 255, 255, 255]) + u16(0) + u16(0)  # one empty billboard entry
    tree = [(0, 0x60, 0x40, 0x20), (1, 420, 0, 30, 200), (0, 0x20, 0x80, 0x20),
            (2, 360, 200, 510, 200, 435, 600)]
    post = [(0, 0x80, 0x80, 0x80), (1, 430, 0, 16, 260), (0, 0xF0, 0xF0, 0xF0), (1, 400, 200, 80, 50)]
    out += u16(2)
    for shape in (tree, post):
        out += u8(0) + u8(len(shape))
        for part in shape:
            out += u8(part[0])
            if part[0] == 0:
                out += bytes(part[1:])
            else:
                out += b"".join(u16(v) for v in part[1:])
    out += u16(1) + u16(30) + u8(3) + rgb(0xF0F0F0) + rgb(0xD02020)  # rails: 30 out, both sides
    out += u16(0)                                      # no pickups
    out += u8(0)
    out += u16(SEGMENTS)
    for c, s in zip(curve, slope):
        out += u16(((c & 31) << 11) | ((s & 31) << 6))
    out += b"".join(u16(p) for p in poly)
    out += bytes(flags)
    return out


def main():
    cars = dict(car_record(i) for i in range(10))
    write_pack(os.path.join(OUT, "7"), [cars[b] for b in range(10)])
    write_pack(os.path.join(OUT, "2"), [track_block(b) for b in range(6)])


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    main()

# Writes pack /6 for GameScreen.loadMenuStep: block 0 = the part groups of the tuning shop
# (read by loadPartTable(int)), block 1 = the events of each championship (read by loadEvents).
# Every value is a plain placeholder that lets every part of the game run.
# Run from anywhere: python3 packs/events.py
import os
import struct

from cars_tracks import parts_block
from pack import write_pack

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "src", "main", "resources")

AREAS = 6
EVENTS = 5  # cellStates is 6 x 5


# Medal limits [6..8] of types 2 and 3 are times in ms, read ascending: type 2 counts the time
# spent drifting up to them (a lap of the 120-segment loop has four long bends, each good for
# about 0.6 s), type 3 must finish under them (the lap takes about 40 s).
LIMITS = {2: (600, 1200, 1800), 3: (36000, 42000, 48000)}


def events():
    # per championship: u8 count, then per event 10 ints: [0] type, [3] laps shown, [5] traffic
    # density, [6..8] medal limits (takedowns for type 1), [9] laps;
    # then 32 bytes of outline (low 5 bits radius, 12 = 1.0; top 3 bits height + 1)
    out = b""
    for area in range(AREAS):
        out += bytes([EVENTS])
        for event in range(EVENTS):
            # event 4 is the duel (type 5): the event select asks for car groupIndex[area] there,
            # and a won duel unlocks the next car; a quick race runs event 0, so across the
            # championships those cover the other five types
            kind = 5 if event == 4 else (area + event) % 5
            laps = 3 if kind in (0, 1, 5) else 1  # passing the field and meeting the rival take 3
            out += struct.pack(">10i", kind, 0, 0, laps, 0, 64, *LIMITS.get(kind, (6, 4, 2)), laps)
            out += bytes([(1 << 5) | (18 + (i % 4)) for i in range(32)])
    return out


if __name__ == "__main__":
    write_pack(os.path.join(OUT, "6"), [parts_block(), events()])

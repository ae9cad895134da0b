# Writes packs /1 (sounds + font metrics), /3 (texts) and /4 (logo, championship pictures) for Strings.
# Everything is a placeholder: silent clips, "T<id>" texts and a plain grey logo.
# Run from anywhere: python3 packs/texts_sounds.py
import os
import struct
import zlib

from pack import write_pack

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "src", "main", "resources")

CLIPS = 8            # sound ids 0..7
FIRST_CLIP_BLOCK = 4  # /1 blocks 1..3 are taken by the font metrics initTables reads
LAST_TEXT_ID = 320    # the code uses text ids up to 312


def wav(seconds=0.1, rate=8000):
    # 8-bit unsigned mono PCM; 0x80 is silence
    data = b"\x80" * int(seconds * rate)
    fmt = struct.pack("<HHIIHH", 1, 1, rate, rate, 1, 8)
    body = b"WAVE" + b"fmt " + struct.pack("<I", len(fmt)) + fmt + b"data" + struct.pack("<I", len(data)) + data
    return b"RIFF" + struct.pack("<I", len(body)) + body


def png(width, height, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    row = b"\x00" + bytes(rgb) * width
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height))
            + chunk(b"IEND", b""))


def metrics(values):
    # one font: 4 s16 = [0] unused, [1] y offset of a line, [2] line height, [3] space width
    return struct.pack(">4h", *values)


def text(i):
    if 267 <= i <= 281:
        return "T%d\nT%d" % (i, i)      # help pages / event descriptions are multi-line
    if 30 <= i <= 151 and (i - 30) % 15 == 0:
        return "\u00a5T%d" % i           # U+00A5 marks a credits heading
    return "T%d" % i


def table(texts):
    out = struct.pack(">H", len(texts))
    for t in texts:
        b = t.encode("utf-8")
        out += struct.pack(">H", len(b)) + b
    return out


def main():
    ids = range(LAST_TEXT_ID + 1)

    # /1: block 0 = sound table (u8 n, n x u8 block of clip k); blocks 1..3 = metrics of fonts 0..2;
    # blocks 4..11 = the WAV clips
    sound_table = bytes([CLIPS] + [FIRST_CLIP_BLOCK + k for k in range(CLIPS)])
    fonts = [metrics((0, 1, 10, 3)), metrics((0, 1, 10, 3)), metrics((0, 0, 14, 4))]
    write_pack(os.path.join(OUT, "1"), [sound_table] + fonts + [wav() for _ in range(CLIPS)])

    # /3: blocks 0 and 1 empty; block 2 = short table then long table (the boot loads block 2)
    texts = table([text(i) for i in ids]) + table(["T%d" % i for i in ids])
    write_pack(os.path.join(OUT, "3"), [b"", b"", texts])

    # /4: block 0 = the splash logo, 100 pixels wide like the one the splash code centres;
    # blocks 1..6 = the championship pictures, drawn at (65, 85) beside the list
    write_pack(os.path.join(OUT, "4"), [png(100, 40, (0x80, 0x80, 0x80))] +
               [png(56, 48, (0x60, 0x60, 0x60)) for _ in range(6)])


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    main()

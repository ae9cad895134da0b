# Writes a resource pack in the layout Strings reads: big-endian; a u16 block count n,
# n u32 block lengths, then the blocks back to back.
import struct


def write_pack(path, blocks):
    with open(path, "wb") as f:
        f.write(struct.pack(">H", len(blocks)))
        for block in blocks:
            f.write(struct.pack(">I", len(block)))
        for block in blocks:
            f.write(bytes(block))

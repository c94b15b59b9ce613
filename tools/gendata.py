#!/usr/bin/env python3
"""Writes the game's placeholder data files into src/main/resources.

The real data files are missing, so each is made here in the byte layout that the game's loaders
read (XiiiGameCanvas.loadIndex/loadEntry/loadImage/loadFontData/loadStoryText, SpriteSheet.load),
in its plainest working form: art is blank, filled boxes; texts are short plain placeholders.
Run: python3 tools/gendata.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def archive(entries):
    """u16 LE count, count x u32 LE offsets, data; one extra offset marks the end of the last entry."""
    offsets, pos = [], 0
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    offsets.append(pos)
    return struct.pack('<H', len(offsets)) + b''.join(struct.pack('<I', o) for o in offsets) + b''.join(entries)


# ---- /i: four PNGs back to back, each exactly the size the game reads ----

def chunk(kind, body):
    return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))


def png(width, height, rgb, size):
    """A plain filled box, padded to exactly size bytes with an ancillary chunk."""
    rows = b''.join(b'\0' + bytes(rgb) * width for _ in range(height))
    head = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
    head += chunk(b'IDAT', zlib.compress(rows, 9))
    pad = size - len(head) - 12 - 12
    assert pad >= 0, (width, height, size)
    return head + chunk(b'plAc', b'\0' * pad) + chunk(b'IEND', b'')


def images():
    return (png(16, 11, (252, 186, 4), 146)     # menu arrows
            + png(94, 22, (172, 18, 28), 264)   # logo
            + png(50, 50, (106, 0, 7), 572)     # portrait
            + png(112, 40, (106, 0, 7), 382))   # banner


# ---- sprite sheets (/s, /XIII, /jones, /SPAD) ----

def run(frame, ticks=1, event=None, tick=0):
    """One animation run; ticks are stored times six, an event fires on its tick."""
    return (frame, ticks * 6, 255 if event is None else tick, 255 if event is None else event)


def plain_groups(count=17, runs=4):
    return [[run(f) for f in range(runs)] for _ in range(count)]


def sheet(width, height, anchor_x, anchor_y, groups, frames=16):
    """Ten palettes of 16 colours (0 clear, 1 a palette's own colour), every frame a filled box."""
    palettes = [[0x0000] + [0xF000 | (0x111 * (p + 4) & 0xFFF)] * 15 for p in range(10)]
    area = width * height
    frame_bytes = bytes([0x11]) * ((area + 1) // 2)
    out = struct.pack('<IBB', len(frame_bytes) * frames, len(palettes), 16)
    out += b''.join(struct.pack('<H', c) for pal in palettes for c in pal)
    out += frame_bytes * frames
    out += struct.pack('<H', frames) + struct.pack('<BBbb', width, height, anchor_x, anchor_y) * frames
    out += struct.pack('<HH', len(groups), sum(len(g) for g in groups))
    for g in groups:
        out += bytes([len(g)]) + b''.join(bytes(r) for r in g)
    return out


def actor_groups():
    """Player and partner (sheets 17, 18): walks stop on events, the jump is driven by events."""
    groups = plain_groups(17, 8)
    walk = [run(f % 4, event=0) for f in range(8)]
    groups[1] = walk
    groups[11] = walk
    groups[5] = [run(0, event=1)] * 4 + [run(1, event=2)] * 12 + [run(2)]
    return groups


def soldier_groups():
    """Soldiers and the armed boss (sheet 19): idle starts at a random frame 0..15, the shot
    animation fires on an event."""
    groups = plain_groups(17, 4)
    groups[0] = [run(f % 4) for f in range(16)]
    groups[3] = [run(0, 2), run(1, 2), run(2, 2, event=0), run(3, 2)]
    return groups


ACTOR = (16, 32, 8, 32)
SMALL = (8, 8, 4, 8)
SHEETS = [SMALL, SMALL, SMALL, ACTOR, ACTOR, SMALL, SMALL, SMALL, SMALL,    # 0..8
          (8, 8, 0, 0), (16, 16, 0, 0), (24, 24, 0, 0), ACTOR, (8, 8, 0, 0),  # 9..13
          (32, 24, 16, 24), (16, 8, 0, 0), ACTOR]                             # 14..16


def sprites():
    write('s', archive([sheet(*size, plain_groups()) for size in SHEETS]))
    write('XIII', archive([sheet(*ACTOR, actor_groups())]))
    write('jones', archive([sheet(*ACTOR, actor_groups())]))


# ---- /d: sounds 0..9, font 10, texts 11..15 ----

def text(records):
    """Records of CR-ended lines, each record closed by an empty line; '#d' sets a record's flag."""
    return ''.join('\r\n'.join(r.split('\n')) + '\r\n\r\n' for r in records).encode('ascii')


def font():
    """96 glyphs (ASCII 32..127) as filled 4x5 boxes; the space is left empty."""
    glyphs = b'\0' * 8 + (bytes([0x0F] * 5) + b'\0' * 3) * 95
    return glyphs + bytes([0] + [4] * 95) + bytes([0] + [5] * 95)


def sounds_and_texts():
    entries = [bytes([2, 0, 0, i]) for i in range(10)]  # tone placeholders, never played
    entries.append(font())
    entries.append(text(['PLACEHOLDER DATA']))
    entries.append(text(['A SIDE-SCROLLER']))
    entries.append(text(['HELP 1\nMOVE: 4 6 2 8', 'HELP 2\nFIRE: 5', 'HELP 3\nWEAPON: 0']))
    entries.append(text(['CREDITS 1', 'CREDITS 2', 'CREDITS 3', 'CREDITS 4']))
    entries.append(text(['THE END']))
    write('d', archive(entries))


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    write('i', images())
    sprites()
    sounds_and_texts()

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


# ---- /t: tile sets 0..4, their collision 5..9, ground palettes 10..12 ----

def rle(pixels):
    """b <= 127 is one pixel b; b >= 128 repeats the next byte b - 128 times."""
    out, i = b'', 0
    while i < len(pixels):
        n = 1
        while i + n < len(pixels) and pixels[i + n] == pixels[i] and n < 127:
            n += 1
        out += bytes([128 + n, pixels[i]])
        i += n
    return out


def tile_set(colours, cells):
    """One row of 16x16 tiles, each filled with one palette index; cells give each tile's
    collision bytes for its upper and lower 8x8 rows."""
    pixels = b''.join(bytes([c]) * 256 for c in range(len(cells)))
    packed = rle(pixels)
    image = struct.pack('<HHHH', len(packed), 16 * len(cells), 16, len(colours))
    image += b''.join(struct.pack('<H', c) for c in colours) + packed
    collision = b''.join(bytes(v[row] for v in cells for _ in range(2)) for row in range(2))
    return image, collision


GROUND = ([0x0336, 0x0964], [(0, 0), (8, 8)])                    # tile 1: floor and wall
OVERLAY = ([0x0F0F, 0xF840, 0xFA60], [(0, 0), (14, 14), (15, 14)])  # ladder, ladder top


def tiles():
    sets = [tile_set(*t) for t in (GROUND, OVERLAY, GROUND, GROUND, OVERLAY)]
    write('t', archive([s[0] for s in sets] + [s[1] for s in sets] + [b'\0\1'] * 3))


# ---- /l: ground maps 0..6, detail maps 7..13, scripts 14..20, texts 21..27; sheet 19 ----

W, H = 32, 8        # map size in 16-pixel tiles
FLOOR = 111         # the y of a standing actor's feet


def ground_map(platforms):
    """Floor at the bottom row, walls at both ends, and (column, row, length) platforms."""
    cells = [[-1] * W for _ in range(H)]
    cells[H - 1] = [1] * W
    for row in cells:
        row[0] = row[W - 1] = 1
    for col, row, length in platforms:
        cells[row][col:col + length] = [1] * length
    return bytes([W, H]) + bytes(c & 255 for row in cells for c in row)


def detail_map(ladders):
    """(column, top row) ladders down to the floor: a ladder top, then ladder cells."""
    cells = [[-1] * W for _ in range(H)]
    for col, top in ladders:
        cells[top][col] = 2
        for row in range(top + 1, H - 1):
            cells[row][col] = 1
    return b'\0\0' + bytes(c & 255 for row in cells for c in row)


def op(opcode, x=0, y=0, *args):
    """One script record: a count, then big-endian u16 opcode, position and arguments."""
    values = (opcode, x, y) + args
    return bytes([len(values)]) + b''.join(struct.pack('>H', v & 0xFFFF) for v in values)


def zone(x0, y0, x1, y1, event=0, message=0, once=1, ident=0, disabled=0, always=1):
    return op(10, x0, y0, x1, y1, event, message, once, ident, disabled, always)


def chapter_script(extra):
    """Intro text record 0, the player at the left, the exit zone (event 500) at the right."""
    return (op(100, 1, 0) + op(0, 24, FLOOR, 0, 0) + b''.join(extra)
            + zone(16 * W - 40, 0, 16 * W - 17, 127, event=500))


def levels():
    scripts = [
        # 1: a soldier, a message zone, a pickup, a checkpoint and a ladder to a platform
        [op(1, 200, FLOOR, 160, 240, 30, 30, 2, 1, 1, 0, 0),
         zone(100, 0, 120, 127, message=2),
         op(40, 140, FLOOR, 4),
         op(13, 300, 0, 320, 127, 300, FLOOR, 1, 0, 0, 1)],
        # 2: the partner following, a mine, a door opened by a zone, a light and decorations
        [op(2, 40, FLOOR, 0, 2049),
         op(6, 180, FLOOR, 1),
         zone(120, 0, 140, 127, event=2001, message=2),
         op(20, 260, FLOOR, 1, 1),
         op(21, 220, 40, 6, 6, 6, 40, 2),
         op(22, 300, 60, 0, 0), op(23, 330, 60, 0, 0), op(5, 360, FLOOR, 0, 0, 0, 2)],
        # 3: the flying boss, whose death enables a zone; a timer that wakes a camera hold
        [op(3, 300, 60, 0, 3, 1003),
         op(11, 50, 1005, 2, 4, 1),
         op(12, 0, 0, 20, 5, 0, 0),
         zone(400, 0, 420, 127, message=2, ident=3, disabled=1)],
        # 4: the armed boss, woken by event 3012, lobbing weapon-3 shots; a hazard and a tether
        [zone(150, 0, 170, 127, event=3012, message=2),
         op(7, 350, FLOOR, 3, 3, 1004, 300, 420),
         op(50, 200, FLOOR, 6, 1, 0),
         op(1000, 100, FLOOR, 60, FLOOR, 7, 0)],
        # 5..7: pickups and messages of each kind
        [op(40, 100, FLOOR, 1), op(40, 120, FLOOR, 7), zone(140, 0, 160, 127, message=2),
         zone(200, 0, 220, 127, message=3)],
        [op(40, 100, FLOOR, 2), op(40, 120, FLOOR, 8), zone(140, 0, 160, 127, message=2),
         zone(200, 0, 220, 127, message=3)],
        [op(40, 100, FLOOR, 3), op(40, 120, FLOOR, 9), zone(140, 0, 160, 127, message=2)],
    ]
    texts = [['CHAPTER %d' % n] for n in range(1, 8)]
    for n, flags in enumerate([['#0'], ['#2'], ['#1'], ['#3'], ['#4', '#6'], ['#5', '#7'], ['#7']]):
        texts[n] += ['%sMESSAGE %d' % (f, i + 1) for i, f in enumerate(flags)]
    maps = [ground_map([(8, 4, 4)])] * 7
    details = [detail_map([(12, 4)])] * 7
    write('l', archive(maps + details + [chapter_script(s) for s in scripts] + [text(t) for t in texts]))
    write('SPAD', archive([sheet(*ACTOR, soldier_groups())]))


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    write('i', images())
    sprites()
    sounds_and_texts()
    tiles()
    levels()

#!/usr/bin/env python3
"""Writes the game's /res/ archives (formats: Display2, FrameSet, SpriteSheet, Level, TileMap).

Art is a placeholder: every picture is flat colour. Usage: resgen.py OUTPUT_DIR
"""
import os, struct, sys, zlib

def archive(entries):
    """4-byte little-endian count, count offsets from the end of the table, the data's length."""
    offsets, pos = [], 0
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    offsets.append(pos)
    return struct.pack('<%di' % (len(offsets) + 1), len(offsets), *offsets) + b''.join(entries)

def png(width, height, rects, background=(0, 0, 0)):
    """An RGB picture filled with background, then with each (x, y, w, h, colour) of rects."""
    rows = [bytearray(bytes(background) * width) for _ in range(height)]
    for x, y, w, h, colour in rects:
        for row in rows[y:y + h]:
            row[x * 3:(x + w) * 3] = bytes(colour) * w
    raw = b''.join(b'\0' + bytes(r) for r in rows)
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))

def shade(colour, k):
    return tuple(min(255, c * k // 4) for c in colour)

# Sprites: id -> list of (w, h, colour) regions, laid out left to right, wrapping at 128 pixels.
def layout(regions):
    placed, x, y, row_h = [], 0, 0, 0
    for w, h, colour in regions:
        if x + w > 128:
            x, y, row_h = 0, y + row_h, 0
        placed.append((x, y, w, h, colour))
        x, row_h = x + w, max(row_h, h)
    return placed, max(p[0] + p[2] for p in placed), y + row_h

def sprite_entries(regions, kind):
    """The SpriteSheet table and its PNG: kind byte, regions (short x, y, byte w, h), one sheet."""
    placed, width, height = layout(regions)
    table = struct.pack('<bh', kind, len(placed))
    for x, y, w, h, _ in placed:
        table += struct.pack('<hhBB', x, y, w, h)
    return table + b'\x01', png(width, height, placed)

WHITE, GREY = (255, 255, 255), (128, 128, 128)
interface = ([(128, 17, (20, 40, 90)), (128, 7, (20, 40, 90)), (6, 6, (90, 160, 230)), (8, 8, (240, 200, 60))]
             + [(8, 4, c) for c in ((230, 80, 80), (80, 230, 80), (80, 80, 230))] + [(10, 10, (240, 140, 40))]
             + [(5, 7, (255, 255 - 20 * d, 20 * d)) for d in range(10)] + [(1, 1, GREY)] * 12 + [(5, 7, WHITE)])
# Digit d is drawn in (255, 255 - 20d, 20d), so a reader of the screen can tell the digits apart.

# Kind art: kind -> (width, height, colour, animations). Frame set k draws with Sprite k, except
# kind 28, whose Sprite id 28 is the interface: it draws with ART_28.
ART_28, TILES = 41, 40
KINDS = {
    0: (16, 16, (60, 220, 60), 7), 1: (16, 16, (60, 200, 120), 7), 3: (16, 16, (60, 160, 60), 7),
    4: (16, 16, (100, 220, 60), 7), 5: (16, 16, (160, 240, 160), 7),
    9: (8, 8, (240, 240, 0), 2), 26: (4, 4, (255, 255, 160), 23), 27: (6, 6, (255, 200, 0), 2),
    28: (6, 6, (255, 120, 0), 6), 50: (6, 6, (255, 255, 255), 12), 51: (12, 12, (255, 90, 0), 4),
    52: (4, 4, (200, 200, 200), 2), 53: (14, 14, (120, 200, 255), 3), 6: (8, 24, (200, 200, 200), 2, (-2, 4, -12, 10)),
    2: (8, 8, (100, 255, 100), 1), 8: (8, 8, (0, 255, 255), 1), 48: (8, 8, (255, 0, 255), 11),
    11: (16, 12, (230, 40, 40), 2), 12: (16, 12, (230, 90, 40), 2), 13: (16, 12, (230, 40, 90), 2), 29: (16, 12, (180, 20, 20), 2),
    17: (16, 16, (200, 60, 200), 9), 19: (16, 16, (160, 60, 220), 9), 20: (16, 16, (120, 60, 240), 9),
    21: (16, 16, (200, 100, 240), 9), 22: (16, 16, (240, 60, 160), 9), 23: (16, 16, (240, 160, 0), 1),
    25: (16, 16, (200, 200, 0), 1), 38: (32, 32, (160, 0, 0), 5), 54: (16, 16, (120, 120, 120), 4),
    55: (16, 16, (160, 120, 80), 4),
}

# Stages: tile rows ('.' empty, '#' solid, '=' ledge), the hero's start, the stage's own kinds
# as (kind, pool), then events as (type, (left, top, right, bottom) in tiles, bytes from byte 22
# [, bytes 2 and 3]) and sprites as (kind, x, y, anim, bytes from byte 7).
ATTR = {'.': 0, '#': 1, '=': 2}
TILE = 16
FX = [(0, 1), (1, 0), (3, 0), (4, 0), (26, 30), (27, 6), (28, 6), (50, 6), (51, 10), (52, 6), (53, 6), (9, 2), (6, 2)]
OPEN = ['.' * 20] * 7 + ['#' * 20]
def end_at(next_chapter, cols):
    return (8, (cols - 2, 0, cols - 1, 11), [next_chapter])
STAGES = [
    # 0: flying, a pillar to fly round
    dict(rows=['.' * 20] * 4 + ['.' * 12 + '#' + '.' * 7] * 3 + ['#' * 20], hero=(40, 56), events=[end_at(1, 20)]),
    # 1: flying, then a cutscene hands over to climbing, which a checkpoint keeps: a low wall to
    # jump, a ledge, and a cutscene back to flying
    dict(rows=['.' * 24] * 6 + ['.' * 13 + '#.====' + '.' * 5] + ['#' * 24], hero=(40, 56),
         events=[(7, (6, 0, 6, 7), [2]), (9, (10, 0, 10, 7), [5, 3, 1]), (7, (20, 0, 20, 7), [1]), end_at(2, 24)],
         sprites=[(6, 168, 100, 0, [])]),
    # 2: flying: timed spawners of every EnemyActor kind, a wave of walkers, and the boss behind
    # a scroll lock that wraps the map from 384 to 448 until its slot is empty; the boss is met
    # from every camera cell in which the hero can reach the lock
    dict(rows=['.' * 40] * 7 + ['#' * 40], hero=(40, 56), kinds=[(11, 3), (12, 3), (13, 3), (29, 2), (19, 2), (38, 1), (48, 10), (8, 3)],
         events=[(0, (2, 0, 2, 7), [0, 2, 11, 0, 1, 3, 3, 10]), (0, (5, 0, 5, 7), [0, 4, 12, 2, 1, 4, 2, 15]),
                 (0, (8, 0, 8, 7), [0, 3, 13, 6, 4, 5, 2, 15]), (0, (10, 0, 10, 7), [0, 2, 29, 9, 15, 6, 1, 15]),
                 (6, (4, 0, 4, 7), [19, 5, 2, 20]), (4, (24, 0, 24, 7), [2, 4, 1], 384 - TILE), end_at(3, 40)],
         sprites=[(38, 384, 90, 0, [])]),
    # 3: the drop state among walkers: guards (17), patrols and charges (19-22), a drop switched by
    # an event, rotors (23, 25) and runners (54 blocks, 55)
    dict(rows=OPEN, hero=(40, 56), kinds=[(17, 2), (19, 1), (20, 1), (21, 1), (22, 1), (23, 1), (25, 1), (54, 1), (55, 1), (48, 10), (8, 3)],
         events=[(1, (9, 0, 9, 7), [0, 5]), end_at(4, 20)],
         sprites=[(17, 80, 64, 0, [10, 6, 13, 3, 0, 0, 16, 0]), (17, 112, 40, 0, [11, 6, 12, 4, 0, 0, 24, 2]),
                  (19, 150, 100, 0, [0, 0, 0, 0, 0, 0, 0, 3]), (22, 200, 100, 0, [0, 0, 0, 0, 0, 0, 0, 11]),
                  (21, 176, 20, 0, [0, 0, 0, 0, 0, 0, 0, 0]), (20, 240, 72, 0, [1, 6, 1, 4, 2, 4, 16, 1]),
                  (23, 128, 88, 0, [3, 1]), (25, 260, 60, 0, [4, 11]), (54, 96, 104, 0, [8]), (55, 280, 104, 0, [0])]),
    # 4: the drop state that sinks to its floor at 172 pixels
    dict(rows=['.' * 20] * 12 + ['#' * 20], hero=(40, 40), events=[end_at(5, 20)]),
    # 5: walking through a dialog, a stretch without fire, a minion's area, a warp, and the
    # events that are only marked done (2, 3)
    dict(rows=['.' * 32] * 7 + ['#' * 32], hero=(40, 56), kinds=[(2, 2)],
         events=[(10, (8, 0, 8, 7), [0]), (11, (10, 0, 10, 7), []), (12, (12, 0, 12, 7), []), (13, (13, 0, 14, 7), [0, 16, 1]),
                 (5, (18, 0, 18, 7), [3, 84, 0, 56]), (2, (27, 0, 27, 7), []), (3, (28, 0, 28, 7), []), end_at(6, 32)]),
    # 6: walking past every pickup (heal, weapon, bomb, life, shield) towards enemies
    dict(rows=OPEN, hero=(40, 56), kinds=[(48, 10), (8, 3), (29, 3)],
         events=[(0, (3, 0, 3, 7), [0, 3, 29, 10, 12, 6, 3, 20]), end_at(7, 20)],
         sprites=[(48, 96, 56, 0, []), (48, 136, 56, 1, []), (48, 176, 56, 6, []), (48, 216, 56, 8, []), (48, 256, 56, 10, [])]),
    # 7: the last chapter leads to the credits
    dict(rows=OPEN, hero=(40, 56), events=[end_at(10, 20)]),
]

def tile_map(rows):
    out = struct.pack('<BBhh', TILE, TILE, len(rows[0]), len(rows))
    return out + bytes(ATTR[c] for row in rows for c in row)

def cells_seen(left, right, cell_w, cells):
    """The camera cells from which something spanning left..right pixels can be met."""
    return [c for c in range(cells) if c * cell_w <= right and (c + 1) * cell_w > left - 128]

def stage(n, st):
    rows, cell_w = st['rows'], 64
    width, height = len(rows[0]) * TILE, len(rows) * TILE
    cells = width // cell_w
    out = struct.pack('<hh', cell_w, height) + bytes([2, 0, TILES, 0, n, 0])
    script = FX + st.get('kinds', [])
    out += bytes([len(script)]) + b''.join(bytes([k, pool, 0]) for k, pool in script)
    events = st['events']
    out += bytes([len(events)])
    cell_events = [[] for _ in range(cells)]
    for i, (kind, (l, t, r, b), fields, *start) in enumerate(events):
        rect = (l * TILE, t * TILE, r * TILE + TILE - 1, b * TILE + TILE - 1)
        body = bytes([kind, 0]) + struct.pack('<h', start[0] if start else 0) + bytes(10) + struct.pack('<hhhh', *rect) + bytes(f & 255 for f in fields)
        out += bytes([len(fields)]) + body
        # Spawners and the scroll lock tick on while the camera is past them.
        for c in cells_seen(rect[0], width if kind in (0, 4, 6) else rect[2], cell_w, cells):
            cell_events[c].append(i)
    sprites = [(0, st['hero'][0], st['hero'][1], 0, [])] + st.get('sprites', [])
    out += bytes([len(sprites)])
    for kind, x, y, anim, fields in sprites:
        out += bytes([len(fields), kind]) + struct.pack('<hh', x, y) + bytes([anim & 255, 0]) + bytes(f & 255 for f in fields)
    for c in range(cells):
        out += bytes([len(cell_events[c])] + cell_events[c])
    out += bytes([1, 0])
    for c in range(cells):
        # A sprite is met from the cells whose camera, at the cell's start, sees it.
        ids = [i for i, sp in enumerate(sprites) if i > 0 and sp[1] - 128 <= c * cell_w <= sp[1]]
        out += bytes([len(ids)] + ids)
    return out + b'\0'


def frame_set(sprite, w, h, animations, box=None, parts=None):
    """Two frames (regions 0 and 1, centred on the anchor); every animation plays both, with the
    hit box (left, right, top, bottom), by default the picture's."""
    parts = parts or [[(0, -(w // 2), -(h // 2))], [(1, -(w // 2), -(h // 2))]]
    box = box or (-(w // 2), w // 2, -(h // 2), h // 2)
    out = struct.pack('<bbh', 0, sprite, len(parts))
    for frame in parts:
        out += struct.pack('<h', len(frame))
        for region, dx, dy in frame:
            out += struct.pack('<hbb', region, dx, dy)
    out += struct.pack('<h', animations)
    for _ in range(animations):
        out += struct.pack('<bbbbbh', *box, 0, 2) + bytes([0, 1])
    return out + struct.pack('<hhhh', -(w // 2), w // 2, -(h // 2), h // 2)

def utf16(text):
    return text.replace('\n', '\r\n').encode('utf-16-le')

def text_with_header(text, per_page, x, y, step):
    body = utf16(text)
    return struct.pack('<hbbbbh', text.count('\n') + 1, per_page, x, y, step, len(body)) + body

def midi(notes):
    """A one-track standard MIDI file playing the notes as quarter notes."""
    track = b'\x00\xc0\x50'
    for n in notes:
        track += bytes([0, 0x90, n, 100, 0x60, 0x80, n, 0])
    track += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track

def main(out):
    sprites, pngs, frames = [b''] * 56, [b''] * 56, [b''] * 56
    sprites[28], pngs[28] = sprite_entries(interface, 28)
    for kind, (w, h, colour, anims, *box) in KINDS.items():
        sid = ART_28 if kind == 28 else kind
        sprites[sid], pngs[sid] = sprite_entries([(w, h, colour), (w, h, shade(colour, 3))], 0)
        frames[kind] = frame_set(sid, w, h, anims, *box)
    # The loading animation turns between the HUD icon and the item icon of the interface.
    frames[30] = frame_set(28, 8, 8, 2, parts=[[(3, -4, 0)], [(7, -5, -1)]])
    sprites[TILES], pngs[TILES] = sprite_entries([(16, 16, (10, 10, 40)), (16, 16, (150, 100, 60)), (16, 16, (60, 160, 60))], 0)
    logos = [png(100, 60, [(10, 10, 80, 40, (200, 30, 30))], WHITE), png(128, 45, [(4, 4, 120, 37, (30, 90, 200))], WHITE),
             png(128, 40, [(4, 4, 120, 32, (30, 160, 90))], WHITE), png(60, 40, [(0, 0, 60, 40, (90, 90, 90))], WHITE),
             png(128, 148, [(0, 0, 128, 148, (10, 20, 60)), (14, 30, 100, 30, (220, 180, 40))])]
    strings = [
        text_with_header('操作说明\n方向键或2468移动\n5键开火和确认\n7键全屏攻击\n右软键暂停\n'
                         '击落敌人积攒能量\n能量满时放出光束\n拾取道具得到武器\n', 5, 16, 16, 17),
        text_with_header('关于\n横版射击游戏\n共八章\n版本1.0\n', 5, 16, 16, 17),
        b'\xff\xfe' + utf16('制作人员\n\n程序\n美术\n音乐\n\n感谢游玩\n'),
    ]
    sounds = [midi(n) for n in ([72], [60, 64, 67, 72], [60, 62, 64, 65, 67, 69], [57, 60, 64, 60, 57, 55],
                                [64, 67, 71, 67, 64, 62], [67, 65, 64, 62], [60, 64, 67, 72, 76], [72, 67, 64, 60])]
    stages = [stage(n, st) for n, st in enumerate(STAGES)]
    maps = [tile_map(st['rows']) for st in STAGES]
    dialogs = [utf16('指挥官\n1\n0\n敌人正在接近，准备迎击！\n驾驶员\n2\n0\n明白，出发！\n')]
    os.makedirs(out, exist_ok=True)
    for name, entries in (('logo.bin', logos), ('string.bin', strings), ('sound.bin', sounds),
                          ('sprite.bin', sprites), ('apng.bin', pngs), ('a.bin', frames),
                          ('s.bin', stages), ('map.bin', maps), ('dialog.bin', [b'\xff\xfe' + d for d in dialogs])):
        with open(os.path.join(out, name), 'wb') as f:
            f.write(archive(entries))

if __name__ == '__main__':
    main(sys.argv[1])

#!/usr/bin/env python3
"""Builds the game's packs, src/main/resources/1 .. 10, from the readable sources beside this script.

A pack: u16 entry count, (count + 1) u32 offsets counted from the end of that table, then the
entries' bytes (MainCanvas.openPack / readEntry). A typed entry (MainCanvas.readData): u8 type
(0 byte[], 1 short[], 2 int[], 3 byte[][], 4 short[][], 5 int[][]), u16 length, the elements.
All numbers are big-endian. Run: python3 src/main/packs/build.py
"""
import os
import struct

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'resources')

# Entries per pack: the sizes of the loader's flag tables (GameLogic, screen 1); /9 has 15 tables;
# /5 holds the interface layouts.
SIZES = {1: 2, 2: 2, 3: 18, 4: 37, 5: 86, 6: 16, 7: 2, 8: 11, 9: 15, 10: 16}


def pack(entries):
    offsets = [0]
    for e in entries:
        offsets.append(offsets[-1] + len(e))
    return struct.pack('>H', len(entries)) + b''.join(struct.pack('>I', o) for o in offsets) + b''.join(entries)


def typed(values, kind):
    """kind: 'b', 'h' or 'i' for an array, 'bb', 'hh' or 'ii' for an array of arrays."""
    if len(kind) == 2:
        return bytes([3 + 'bhi'.index(kind[0])]) + struct.pack('>H', len(values)) + b''.join(typed(v, kind[0])[1:] for v in values)
    return bytes(['bhi'.index(kind)]) + struct.pack('>H', len(values)) + struct.pack('>%d%s' % (len(values), kind), *values)


# A sprite entry (Sprite.load), big-endian:
#   u8 paletteCount, u8 colourCount, paletteCount x colourCount x u32 ARGB (alpha 0: not drawn)
#   u16 moduleCount, per module: u8 w, u8 h, u8 colour, u8 rectCount, rectCount x (s8 x, s8 y, u8 w, u8 h)
#   u16 frameCount, per frame: u8 count, count x (u16 module, s8 x, s8 y, u8 flags)
#   u16 animCount, per animation: u8 count, count x (u16 frame, u16 milliseconds)
COLOURS = [0xFFC04040, 0xFF40C040, 0xFF4040C0, 0xFFC0C040, 0xFF40C0C0, 0xFFC040C0, 0xFFC08040, 0xFF808080]


def sprite(palettes, modules, frames, anims):
    """modules: (w, h, colour), or (w, h, colour, x, y, w, h) with a collision rectangle; frames:
    lists of (module, x, y); anims: lists of (frame, ms)."""
    out = struct.pack('>BB', len(palettes), len(palettes[0])) + b''.join(struct.pack('>I', c) for p in palettes for c in p)
    out += struct.pack('>H', len(modules)) + b''.join(
        struct.pack('>BBBB', w, h, c, len(rect) // 4) + (struct.pack('>bbBB', *rect) if rect else b'') for w, h, c, *rect in modules)
    out += struct.pack('>H', len(frames)) + b''.join(
        struct.pack('>B', len(f)) + b''.join(struct.pack('>HbbB', m, x, y, 0) for m, x, y in f) for f in frames)
    out += struct.pack('>H', len(anims)) + b''.join(
        struct.pack('>B', len(a)) + b''.join(struct.pack('>HH', f, ms) for f, ms in a) for a in anims)
    return out


def placeholder(s):
    """A sprite from the settings of a sprites.txt line (see there)."""
    n = int(s['frames'])
    palettes = [[COLOURS[(c + p) % len(COLOURS)] for c in range(len(COLOURS))] for p in range(int(s['palettes']))]
    modules, frames = [], []
    for f in range(n):
        w, h = (int(v) for v in s.get('size%d' % f, s['size']).split('x'))
        x, y = {'center': (-(w // 2), -(h // 2)), 'topleft': (0, 0), 'bottom': (0, -h)}[s['origin']]
        # Its collision rectangle is where its frame draws it, from the point the sprite is drawn at.
        modules.append((w, h, (f + int(s.get('shift', 0))) % len(COLOURS), x, y, w, h))
        frames.append([(f, x, y)])
    anims = [[((a + i) % n, int(s['ms'])) for i in range(int(s['steps']))] for a in range(int(s['anims']))]
    return sprite(palettes, modules, frames, anims)


def font():
    """The font: glyph frame c - 32 for each character c from 32 to 126, a bar as wide as the
    character (a blank 3 for the space), 5 high for small letters and 7 for the rest; and
    the char map, 128 entries, -1 for characters without a glyph."""
    modules, frames = [], []
    for c in map(chr, range(32, 127)):
        w = 3 if c == ' ' else 1 if c in "il.,:;'!|" else 5 if c in 'mwMW' else 4
        h = 5 if c.islower() else 7
        modules.append((w, h, 0 if c == ' ' else 1))
        frames.append([(len(modules) - 1, 0, 7 - h)])
    entry = sprite([[0x00000000, 0xFFFFFFFF]], modules, frames, [])
    charmap = [c - 32 if 32 <= c < 127 else -1 for c in range(128)]
    return entry, typed(charmap, 'h')


def sprites(packs):
    """/2 #0 the font and #1 its char map, /4 and /6 the placeholder sprites (sprites.txt)."""
    packs[2][0], packs[2][1] = font()
    settings = {}
    lines = {}
    with open(os.path.join(HERE, 'sprites.txt')) as f:
        for line in f:
            words = line.split('#')[0].split()
            if words and words[0] == 'default':
                settings = dict(w.split('=') for w in words[1:])
            elif words:
                lines[int(words[0]), int(words[1])] = dict(w.split('=') for w in words[2:])
    for n in (4, 6):
        for e in range(SIZES[n]):
            packs[n][e] = placeholder(dict(settings, **lines.get((n, e), {})))


# The texts the loading screen shows before it has loaded /7 #1: they are in /7 #0, which initGame
# loads; all others are in /7 #1.
RESIDENT = (1025, 1055, 1378, 1485)


def text_table(texts):
    """u16 first id, u16 count, then per id u16 length + UTF-8 bytes; length 0 is an id with no text."""
    first, last = min(texts), max(texts)
    table = [texts.get(i, '').encode('utf-8') for i in range(first, last + 1)]
    return struct.pack('>HH', first, len(table)) + b''.join(struct.pack('>H', len(t)) + t for t in table)


def texts(packs):
    """/1 #1 the language choice (one byte: 0, the only language); /7 #0 and #1 hold one text table
    per language, here one, from texts.txt (a line per id: id, a tab, the text)."""
    lines = {}
    with open(os.path.join(HERE, 'texts.txt'), encoding='utf-8') as f:
        for line in f:
            i, text = line.rstrip('\n').split('\t', 1)
            assert int(i) not in lines, i
            lines[int(i)] = text
    packs[1][1] = bytes([0])
    packs[7][0] = text_table({i: t for i, t in lines.items() if i in RESIDENT})
    packs[7][1] = text_table({i: t for i, t in lines.items() if i not in RESIDENT})


# The fields of a tile type in the order GameLogic.loadTileTypes reads them, their struct formats and
# defaults (-1 is written as 0xFFFF in the 16-bit fields).
TILE_FIELDS = [('id', 'H', 0), ('upgrade', 'H', -1), ('owner', 'b', -1), ('kind', 'b', 0), ('site', 'b', 0),
               ('frame', 'H', 0), ('overlay', 'H', -1), ('extra', 'H', -1), ('defence', 'b', 0), ('moves', 'b', 0),
               ('attack', 'b', 0), ('turns', 'b', 0), ('text', 'h', 0), ('food', 'b', 0), ('shields', 'b', 0),
               ('trade', 'b', 0), ('resource', 'b', -1), ('amount', 'b', 0), ('bonusTech', 'b', -1),
               ('bonusFood', 'b', 0), ('bonusShields', 'b', 0), ('bonusTrade', 'b', 0), ('tech', 'b', -1),
               ('experience', 'b', 0)]
CELLS = {'g': 0, 'f': 1, 'a': 2}


def attrs(pairs):
    """u8 count, then u8 attribute and s16 value for each "attr=value"."""
    pairs = [p.split('=') for p in pairs]
    return bytes([len(pairs)]) + b''.join(struct.pack('>Bh', int(a), int(v)) for a, v in pairs)


def rules(packs):
    """/3 unit types, tile types and maps, /8 AI scripts, /9 tables, from rules.txt."""
    sections = {}
    for line in open(os.path.join(HERE, 'rules.txt')):
        line = line.split('#')[0].strip()
        if line.startswith('['):
            section = sections.setdefault(line.strip('[]'), [])
        elif line:
            section.append(line.split())
    types = {}
    for name, kind, sprite, *pairs in sections['types']:
        types[name] = (int(kind), int(sprite), pairs)
    packs[3][0] = struct.pack('>H', len(types)) + b''.join(
        struct.pack('>BH', kind, sprite) + attrs(pairs) for kind, sprite, pairs in types.values())
    tiles = b''
    for name, *pairs in sections['tiles']:
        given = dict(p.split('=') for p in pairs)
        for field, fmt, default in TILE_FIELDS:
            value = int(given.pop(field, default))
            tiles += struct.pack('>' + fmt, value & 0xFFFF if fmt == 'H' else value)
        assert not given, given
    packs[3][1] = struct.pack('>H', len(sections['tiles'])) + tiles
    maps = {}
    for words in sections['maps']:
        if words[0] == 'map':
            rows, units, triggers = maps.setdefault(int(words[1]), ([], [], []))
        elif words[0] == 'unit':
            units.append(words[1:])
        elif words[0] == 'trigger':
            triggers.append(words[1:])
        else:
            rows.append(words)
    for level, (rows, units, triggers) in maps.items():
        assert all(len(row) == len(rows) for row in rows), level
        data = bytes([len(rows), len(rows)]) + b''.join(struct.pack('>H', CELLS[c]) for row in rows for c in row)
        data += struct.pack('>H', len(units))
        for name, owner, x, y, *more in units:
            kind, sprite, pairs = types[name]
            data += struct.pack('>BBBH', int(x), int(y), kind, sprite) + attrs(pairs + ['0=' + owner] + more)
        # No marked cells; a trigger: s8 length in shorts, the condition and the action, each s8
        # code and the pairs of attrs() (GameLogic.loadMap).
        data += struct.pack('>HH', 0, len(triggers))
        for condition, *pairs in triggers:
            action = pairs.index(';')
            data += bytes([2 * len(pairs), int(condition)]) + attrs(pairs[:action]) + bytes([int(pairs[action + 1])]) + attrs(pairs[action + 2:])
        packs[3][level] = data
    script = None
    for words in sections['scripts']:
        if words[0] == 'script':
            script = int(words[1])
            packs[8][script] = b''
            continue
        block, opcode, *params = words[:words.index(';')]
        yes, no = words[words.index(';') + 1:]
        body = struct.pack('>bhb%db' % len(params), int(block), int(opcode), len(params), *[int(p) for p in params])
        body += struct.pack('>bb', int(yes), int(no))
        packs[8][script] += bytes([len(body) + 1]) + body
    for n in (3, 4, 6, 9, 10):
        packs[9][n] = typed([], 'b')
    for n, kind, *values in sections['tables']:
        if kind == 'bb':
            rows = ' '.join(values).split('|')
            packs[9][int(n)] = typed([[int(v) for v in row.split()] for row in rows], kind)
        else:
            packs[9][int(n)] = typed([int(v, 0) for v in values], kind)


ELEMENT_TYPES = {'rect': 1, 'text': 2, 'arc': 3, 'sprite': 12}


def interfaces(packs):
    """/5: the interface layouts of interfaces.txt, entry n = group n, as int[][] with one row per
    item: type, x, y, w, h, sprite, frame, colour, text id (type 0 for an item left out)."""
    groups = {}
    with open(os.path.join(HERE, 'interfaces.txt')) as f:
        for line in f:
            words = line.split('#')[0].split()
            if not words:
                continue
            if words[0] == 'group':
                items = groups[int(words[1])] = {}
                continue
            items[int(words[0])] = [ELEMENT_TYPES[words[1]]] + [int(w, 0) for w in words[2:10]]
    for n, items in groups.items():
        rows = [items.get(i, [0] * 8 + [-1]) for i in range(max(items) + 1)]
        packs[5][n] = typed(rows, 'ii')


def midi(ms):
    """A silent MIDI file that lasts ms milliseconds: one track holding only its end, ms ticks
    after the start (500 ticks a quarter note at the default 120 beats a minute: 1 tick = 1 ms)."""
    delta = [ms & 0x7F]
    while ms > 0x7F:
        ms >>= 7
        delta.insert(0, 0x80 | (ms & 0x7F))
    track = bytes(delta) + b'\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 500) + b'MTrk' + struct.pack('>I', len(track)) + track


def sounds(packs):
    """/10: the sounds of sounds.txt, as MIDI (MainCanvas.playData plays bytes that start with
    neither "RIFF" nor ".snd" as audio/midi; the emulator's MIDI player keeps the Player states
    and has the VolumeControl that UnitUtil.playMusic sets)."""
    for line in open(os.path.join(HERE, 'sounds.txt')):
        if line.strip() and not line.startswith('#'):
            slot, ms = line.split()[:2]
            packs[10][int(slot)] = midi(int(ms))


def build():
    packs = {n: [b''] * size for n, size in SIZES.items()}
    for part in (sprites, texts, rules, interfaces, sounds):
        part(packs)
    for n, entries in packs.items():
        with open(os.path.join(OUT, str(n)), 'wb') as f:
            f.write(pack(entries))


if __name__ == '__main__':
    build()

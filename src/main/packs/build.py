#!/usr/bin/env python3
"""Builds the game's packs, src/main/resources/1 .. 10, from the readable sources beside this script.

A pack: u16 entry count, (count + 1) u32 offsets counted from the end of that table, then the
entries' bytes (MainCanvas.loadTiles / readEntry). A typed entry (MainCanvas.readData): u8 type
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


def sprites(packs):
    """/2 #0 the font and #1 its char map, /4 and /6 the placeholder sprites."""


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


def rules(packs):
    """/3 unit types, tile types and maps, /8 AI scripts, /9 tables."""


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


def sounds(packs):
    """/10: the sounds."""


def build():
    packs = {n: [b''] * size for n, size in SIZES.items()}
    for part in (sprites, texts, rules, interfaces, sounds):
        part(packs)
    for n, entries in packs.items():
        with open(os.path.join(OUT, str(n)), 'wb') as f:
            f.write(pack(entries))


if __name__ == '__main__':
    build()

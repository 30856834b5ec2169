#!/usr/bin/env python3
"""Makes every resource the game reads, in src/main/resources (deterministic output).

Run from the project root:  python3 tools/make_resources.py

Archives /1 .. /19 (layout read by GameCanvas.openResource/seekChunk): u16 entry count, u16 chunk
count (1), u16 chunk start (0), then entry count + 1 int offsets, absolute in the file, then each
entry as one leading byte (skipped by the reader) and its payload. An entry whose offset equals the
next one is empty (readChunk gives null). Numbers in archives are little-endian unless said.
  /1  0 font, 1 banner        /2  sprite sheets 0..44      /16 tile sheets 3, 4, 7, 8, 11, 12
  /3../11  stages 0..8        /12 /13 /14  world map pages
  /15 text tables 0, 2..10    /17 sine table   /18 paths (none)   /19 tiny MIDI files
Sheets use the SpriteSheet format (big-endian): version 1, line height, frames (w, h, and the
offset x, y of the frame's top-left from the point it is drawn at),
animations (length, frame indices), palettes (R, G, B). Images are placeholders drawn by the game.
Also /logo.png and /new.png: small plain PNG images.
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def archive(entries):
    """entries: list of bytes, or None for an empty entry."""
    n = len(entries)
    pos = 6 + 4 * (n + 1)
    offsets, body = [], b""
    for e in entries:
        offsets.append(pos)
        if e is not None:
            body += b"\0" + e
            pos += 1 + len(e)
    offsets.append(pos)
    return struct.pack("<HHH", n, 1, 0) + struct.pack("<%di" % (n + 1), *offsets) + body


def sheet(frames, anims, colours, line_height=0):
    """frames: (w, h) centred on the drawing point, or (w, h, x, y) with the top-left at x, y from it."""
    out = struct.pack(">BBB", 1, line_height, len(frames))
    for f in frames:
        w, h = f[:2]
        x, y = f[2:] if len(f) == 4 else (-(w // 2), -(h // 2))
        out += struct.pack(">HHhh", w, h, x, y)
    out += bytes([len(anims)])
    for a in anims:
        out += bytes([len(a)] + list(a))
    out += bytes([len(colours)])
    for c in colours:
        out += bytes(c)
    return out


def text_table(strings):
    """6 header bytes (unused), big-endian count, then DataOutputStream.writeUTF strings."""
    out = bytes(6) + struct.pack(">h", len(strings))
    for s in strings:
        b = s.encode("ascii")  # plain ASCII: modified UTF-8 equals it
        out += struct.pack(">H", len(b)) + b
    return out


def le16(*values):
    return struct.pack("<%dh" % len(values), *values)


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    raw = (b"\0" + bytes(rgb) * w) * h
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def midi(note):
    """Format 0, one track: note on, note off a quarter later, end of track."""
    track = bytes([0, 0x90, note, 100, 0x60, 0x80, note, 64, 0, 0xFF, 0x2F, 0])
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


# ---------------------------------------------------------------- text
TEXT0 = {
    # menu labels are indexed by their menu codes (GameCanvas.menuItemCodes / handleCommand)
    0: "MAIN MENU", 1: "NEW GAME", 2: "CONTINUE", 3: "SELECT STAGE", 5: "EXTRAS", 6: "SOUND",
    7: "HELP", 8: "ABOUT", 9: "EXIT", 12: "RESUME", 13: "RESTART", 117: "MORE GAMES",
    10: "PRESS A KEY", 14: "ARE YOU SURE?", 15: "YES", 16: "NO", 17: "OK", 18: "BACK",
    20: "SKIP", 21: "SELECT", 22: "ENABLE SOUND?", 23: "ON", 24: "OFF", 26: "LOADING",
    27: "TRY AGAIN?",
    28: "A SMALL SIDE SCROLLING GAME. VERSION:X.X.X. WALK, JUMP AND FIGHT THROUGH NINE ROOMS.",
    32: "THE LEFT SOFT KEY",
    35: "PICK UP RED AND BLUE PIECES. FOUR OF A KIND RAISE THE LIMIT OF A GAUGE.",
    43: "MORE GAMES ARE WAITING. PRESS OK TO SEE THEM.",
    46: "START A NEW GAME? SAVED PROGRESS WILL BE LOST.",
    51: "THE NINE ROOMS OF THE OLD KEEP ARE LOCKED. WALK TO THE END OF EACH ROOM TO OPEN "
        "THE NEXT ONE. PICK A ROOM ON THE MAP TO START.",
    69: "# MORE RED PIECES RAISE YOUR HEALTH LIMIT.",
    70: "# MORE BLUE PIECES RAISE YOUR POWER LIMIT.",
    71: "HEALTH LIMIT RAISED!", 72: "POWER LIMIT RAISED!",
    79: "TIP: PRESS #SK TO PAUSE.", 80: "TIP: PRESS #SK TO OPEN THE MENU.",
    81: "TIP: ENEMIES TURN AT WALLS.",
    82: "TIP: DURING A TALK, PRESS #SK OR 5 FOR THE NEXT LINE.",
    83: "TIP: KEYS 1 AND 3 USE POWER.", 84: "TIP: A SHORT TAP ON 2 GIVES A SMALL HOP.",
    85: "TIP: RED PIECES HEAL YOU.", 86: "TIP: BLUE PIECES REFILL POWER.",
    87: "TIP: THE EXIT IS AT THE FAR END.",
    108: "HERO", 109: "GUIDE", 115: "GAME OVER", 116: "STAGE CLEAR", 118: "STAGE",
    119: "OLD GATE", 120: "STONE HALL", 121: "WET FIELD", 122: "RAIN BRIDGE", 123: "LOW CAVE",
    124: "LONG RUN", 125: "DEEP WELL", 126: "HIGH WALL", 127: "TOP TOWER",
    130: "4 AND 6 WALK, 2 JUMPS, 5 ATTACKS. PRESS #SK TO PAUSE.",
    131: "KEYS 1 AND 3 START SPECIAL MOVES. THEY USE THE BLUE POWER GAUGE.",
}
DIALOG = [  # two lines per stage: the guide speaks, then the hero answers
    ("THE GATE BEHIND YOU IS SHUT. THIS DOOR LEADS ON.", "THEN ON I GO."),
    ("THE HALL IS CLEAR NOW. THE FIELD IS NEXT.", "I AM READY."),
    ("THE RAIN WILL NOT STOP. KEEP GOING.", "A LITTLE WATER IS FINE."),
    ("THE BRIDGE HOLDS. CROSS IT QUICKLY.", "DONE. WHAT IS NEXT?"),
    ("THE CAVE GOES DOWN FROM HERE.", "I WILL FIND THE WAY."),
    ("RUN! THIS ROOM DOES NOT WAIT.", "I MADE IT."),
    ("THE WELL IS DEEP. MIND YOUR STEP.", "I SEE THE LIGHT ABOVE."),
    ("ONLY THE TOWER IS LEFT NOW.", "ONE MORE CLIMB."),
    ("THE TOWER IS FREE. THE KEEP IS OPEN AGAIN.", "THEN MY WALK IS OVER."),
]


# ---------------------------------------------------------------- sprite sheets
def ui_sheet():
    """Sheet 29 (HUD and menus): frames 0..30 and animations 0..5. The HUD (0, 5..7) and the
    border pieces (8, 9) hang from their top-left corner, the soft-key bar piece 30 from its top
    centre; the others are centred."""
    sizes = {0: (130, 20, 0, 0), 5: (16, 16, 0, 0), 6: (16, 16, 0, 0), 7: (16, 16, 0, 0),
             8: (8, 8, 0, 0), 9: (8, 8, 0, 0), 10: (20, 20), 16: (4, 4), 25: (12, 12),
             30: (16, 4, -8, 0)}
    frames = [sizes.get(i, (8, 8)) for i in range(31)]
    anims = [[13, 14, 15, 13, 14, 15, 13, 14],  # 0 map cursor (8 frames)
             [17, 18, 19, 20, 21],              # 1 menu arrows
             [11], [11, 12],                    # 3 blinking marker
             [11], [22, 23, 24]]                # 5 "next" arrow
    return sheet(frames, anims, [(240, 150, 60)])


def actor_sheet(i):
    """Any other sheet of /2: four frames standing on the drawing point (an actor's feet), 24
    animations of two frames, two palettes. Sheet 27 (pieces, also shown in the upgrade panel's
    slots) is centred."""
    r, g, b = (60 + 97 * i) % 200 + 40, (140 + 53 * i) % 200 + 40, (20 + 151 * i) % 200 + 40
    anims = [[0, 1]] * 24
    frames = [(16, 24), (16, 24), (24, 32), (8, 8)]
    if i != 27:
        frames = [(w, h, -(w // 2), -h) for w, h in frames]
    return sheet(frames, anims, [(r, g, b), (255, 255, 255)])


def tile_sheet(colour):
    return sheet([(48, 24, 0, 0)], [], [colour])  # 4 x 2 tiles of 12 px


TILE_COLOURS = {3: (40, 50, 90), 4: (150, 100, 50), 7: (30, 70, 40), 8: (110, 120, 60),
                11: (60, 40, 70), 12: (130, 130, 140)}


# ---------------------------------------------------------------- stages
def layers(w, h, solid):
    """Entries for the collision grid and layers A-D: A fills every cell with a background tile,
    C draws the solid cells (255 = empty); B and D hold the mirror bits (none)."""
    size = le16(w, h)
    grid = bytes(1 if solid(c, r) else 0 for r in range(h) for c in range(w))
    a = bytes((c + r) % 8 for r in range(h) for c in range(w))
    c_layer = bytes((c + r) % 8 if solid(c, r) else 255 for r in range(h) for c in range(w))
    mirror = bytes((w * h + 3) // 4)
    return grid, size, a, size, mirror, c_layer, size, mirror


def record(*shorts):
    return bytes([len(shorts)]) + le16(*shorts)


def script(stage, x, y):
    """One script (id 1), one event of type 0 (no actor), three steps, one opcode each:
    time 0: 0x6F dialog, table 2+stage line 0, speaker 109, at (x, y)
    time 1: 0x6F dialog, line 1, speaker 108
    time 2: 38 (two params 3, 0) = applyEventAction 3: stage clear (screen 15),
            or on the last stage 0x79: the ending (menu 18)."""
    def dialog(line, speaker):
        return bytes([0x6F, 2 + stage, line, speaker - 108, 0]) + le16(x, y)
    last = bytes([0x79]) if stage == 8 else bytes([38]) + le16(3, 0)
    steps = [dialog(0, 109), dialog(1, 108), last]
    event = bytes([0, 0]) + le16(len(steps))
    for t, op in enumerate(steps):
        event += le16(t) + bytes([1]) + op
    return bytes([1]) + le16(1) + bytes([1, 0, 0]) + event


def stage(m):
    w, h = (32 if m == 8 else 24), 11
    solid = lambda c, r: c in (0, w - 1) or r in (0, h - 1) or (r == 7 and 8 <= c <= 11)
    floor = (h - 1) * 12
    far = (w - 2) * 12 + 6
    actors = (record(0, 1, 30, floor)                                          # player
              + record(22, 2, 0, 0, w * 12, h * 12, 4 if m in (2, 3) else 0)  # scene (4: rain)
              + record(10, 3, 80, floor) + record(14, 4, 150, floor)          # pieces
              + record(2, 5, 180, floor, 3)                                   # enemy, 3 hit points
              + record(23, 6, far, floor, 1))                                 # trigger of script 1
    if m == 3:  # door mode 3: the first two type-69 records become helper1 and helper2
        actors += record(69, 7, 20, floor) + record(69, 8, 44, floor)
    if m == 8:  # boss (10 hit points) and a companion: openMenu(13) at the boss's end needs one
        actors += record(42, 7, 300, floor, 10) + record(28, 8, 20, floor)
    grid, gsize, a, asize, b, c, csize, d = layers(w, h, solid)
    return archive([actors, script(m, far, floor - 24), grid, gsize, None, a, asize, b, c, csize, d])


def map_page(p):
    w, h = 16, 11
    land = lambda c, r: 2 <= r <= 5 and (c + p + r) % 5 != 0
    _, _, a, asize, b, c, csize, d = layers(w, h, land)
    return archive([a, asize, b, c, csize, d])


def main():
    files = {
        "1": archive([sheet([], [], [(255, 255, 255), (255, 230, 0), (255, 140, 0)], 9),
                      sheet([(130, 130, 0, 0)], [[0]], [(30, 20, 60)])]),
        "2": archive([ui_sheet() if i == 29 else actor_sheet(i) for i in range(45)]),
        "15": archive([text_table([TEXT0.get(i, "") for i in range(132)]), None]
                      + [text_table(list(lines)) for lines in DIALOG]),
        "16": archive([tile_sheet(TILE_COLOURS[i]) if i in TILE_COLOURS else None for i in range(13)]),
        "17": archive([struct.pack("<256i", *[int(round(256 * math.sin(2 * math.pi * i / 256)))
                                              for i in range(256)])]),
        "18": archive([struct.pack(">i", 0)]),
        "19": archive([None if i == 4 else midi(60 + i) for i in range(9)]),
        "logo.png": png(64, 32, (200, 60, 30)),
        "new.png": png(12, 7, (255, 200, 0)),
    }
    for m in range(9):
        files[str(3 + m)] = stage(m)
    for p in range(3):
        files[str(12 + p)] = map_page(p)
    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()

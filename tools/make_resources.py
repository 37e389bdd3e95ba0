#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources, in their plainest working form.

Art is blank: each image is one flat colour (a colour per kind of image), sized to what the
code does with it. Music is four MIDI files with no notes. The data files ("/s", "/cfValue",
"/path", "/a", "/c" and the sprite sheets) follow the formats read by GameCanvas, SpriteSet
and SpriteSheet; the README names them. Run from the repository root: python3 tools/make_resources.py
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


# --- PNG and MIDI ---------------------------------------------------------------------------

def png(width, height, fills):
    """fills: list of (x, y, w, h, (r, g, b, a)); the rest is transparent."""
    rows = [bytearray(width * 4) for _ in range(height)]
    for x, y, w, h, colour in fills:
        for j in range(y, y + h):
            for i in range(x, x + w):
                rows[j][i * 4:i * 4 + 4] = bytes(colour)
    raw = b"".join(b"\0" + bytes(r) for r in rows)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def flat(width, height, colour):
    return png(width, height, [(0, 0, width, height, colour + (255,))])


def midi():
    track = b"\x00\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


# --- Images that GameCanvas opens -----------------------------------------------------------

LOGO, LOADING, MENU, LABEL, UPGRADE, HUD, SCREEN = (250, 250, 250), (40, 90, 200), (90, 60, 30), \
    (230, 200, 60), (40, 130, 70), (200, 40, 40), (60, 60, 90)
IMAGES = {
    "logo_0": (120, 60, LOGO), "logo_1": (120, 60, (220, 220, 250)), "logo_2": (120, 60, (250, 220, 220)),
    "loading_0": (20, 300, LOADING), "loading_1": (8, 286, (120, 180, 250)),
    "menu_0": (97, 180, MENU), "menu_1": (20, 10, MENU), "menu_2": (40, 20, MENU),
    "menu_3": (22, 90, (120, 90, 50)), "menu_4": (22, 90, (200, 150, 60)), "menu_5": (240, 20, MENU),
    "menu_6": (120, 20, (70, 50, 25)), "menu_7": (60, 10, LABEL), "menu_8": (10, 10, (250, 250, 250)),
    "menu_9": (10, 10, (150, 150, 150)), "menu_10": (20, 10, LABEL), "menu_11": (8, 100, LABEL),
    "menu_12": (60, 15, LABEL), "menu_13": (30, 12, LABEL), "menu_14": (70, 10, LABEL),
    "menu_15": (7, 7, (250, 230, 0)), "menu_16": (40, 12, LABEL), "menu_17": (40, 12, LABEL),
    "menu_18": (40, 12, LABEL), "menu_19": (8, 10, LABEL), "menu_20": (40, 12, LABEL),
    "menu_21": (40, 12, LABEL), "menu_22": (25, 12, LABEL),
    "menuItem1": (128, 80, (180, 180, 180)), "menuItem2": (128, 80, (255, 255, 255)),
    "up_0": (120, 160, UPGRADE), "up_1": (40, 100, (30, 100, 50)), "up_2": (60, 60, (30, 90, 40)),
    "up_3": (50, 60, (30, 90, 40)), "up_4": (60, 55, (60, 160, 90)), "up_5": (60, 55, (250, 250, 120)),
    "up_6": (10, 10, LABEL), "up_7": (10, 10, (255, 255, 255)), "up_8": (10, 10, LABEL),
    "up_9": (10, 10, (255, 255, 255)), "up_10": (25, 30, (200, 80, 80)), "up_11": (25, 30, (80, 200, 80)),
    "up_12": (25, 30, (80, 80, 200)), "up_13": (25, 30, (200, 200, 80)), "up_14": (25, 30, (200, 80, 200)),
    "up_15": (8, 100, LABEL), "up_16": (20, 60, LABEL), "up_17": (20, 320, (20, 20, 20)),
    "up_18": (20, 20, UPGRADE), "up_19": (60, 55, (90, 200, 120)),
    "i_0": (30, 240, HUD), "i_1": (8, 6, (60, 220, 60)), "i_2": (6, 6, (250, 250, 250)), "i_3": (10, 10, (250, 120, 0)),
    "guiji": (20, 320, (100, 80, 60)), "title": (240, 320, SCREEN), "shibaizi": (20, 150, (200, 0, 0)),
    "gameclear_0": (100, 30, (250, 200, 0)), "gameclear_1": (150, 120, (250, 240, 200)), "cover": (194, 20, MENU),
    "options": (40, 98, LABEL), "sound": (200, 100, (80, 80, 160)),
    "anykey0": (20, 150, (230, 230, 230)), "anykey1": (20, 150, (255, 255, 120)), "comet": (30, 30, (250, 250, 200)),
}
for level in range(1, 7):
    for layer in range(1, 4):
        shade = 30 + level * 20 + layer * 10
        IMAGES["background%d_%d" % (level, layer)] = (80, 160, (shade // 2, shade // 3, shade))


# --- The text table "/s" ----------------------------------------------------------------------

def text_table():
    s = [""] * 110
    for level in range(6):
        s[level] = "10"                      # starting health, at most the cap of 10
    # typeConfig, one row per enemy type 1-12: bullet kind, four path numbers, health, score
    s[6] = "12"
    enemies = [
        (0, 0, 1, 2, 3, 2, 100), (1, 1, 2, 3, 0, 2, 100), (0, 2, 3, 0, 1, 3, 150),
        (3, 3, 0, 1, 2, 3, 150), (2, 0, 2, 4, 5, 4, 200), (6, 1, 3, 4, 5, 4, 200),
        (7, 4, 5, 0, 1, 3, 200), (3, 5, 4, 1, 0, 3, 200), (0, 2, 4, 3, 5, 2, 100),
        (4, 6, 6, 6, 6, 5, 300), (0, 0, 1, 2, 3, 4, 250), (9, 7, 7, 7, 7, 1, 0),
    ]
    for i, row in enumerate(enemies):
        s[7 + i] = ",".join(map(str, row))
    # animConfig, one row per bullet kind: damage, speed, accel ticks x (or beam step), accel x,
    # max speed, burst count, interval, flight state, velocity y, accel ticks y, accel y, score,
    # mode, health
    s[19] = "12"
    bullets = [
        (1, 4, 0, 0, 4, 2, 12, 23, 0, 1, 0, 10, 1, 1),     # 0 aimed at the tank
        (1, 2, 4, 1, 6, 1, 10, 25, 1, 6, 1, 10, 0, 1),     # 1 straight, speeding up
        (1, 2, 0, 0, 0, 1, 10, 5, 0, 1, 0, 20, 2, 2),      # 2 homing
        (1, 3, 0, 0, 3, 3, 10, 27, 0, 1, 0, 10, 3, 1),     # 3 flies to the wall, then bursts
        (1, 4, 0, 0, 0, 20, 40, 23, 0, 1, 0, 0, 5, 1),     # 4 beam, 20 ticks
        (1, 4, 0, 0, 0, 5, 40, 31, 20, 1, 0, 10, 4, 1),     # 5 fan aimed at a point
        (1, 4, 20, 40, 0, 4, 8, 29, 0, 1, 0, 10, 7, 1),    # 6 sweeps down the wall
        (1, 4, 0, 0, 0, 3, 10, 30, 0, 1, 0, 10, 8, 1),     # 7 random point on the wall
        (2, 3, 2, 0, 0, 1, 10, 18, 0, 1, 0, 50, 6, 3),     # 8 bullet wall
        (0, 1, 0, 0, 0, 1, 200, 23, 0, 1, 0, 0, 1, 1),     # 9 the item carrier's drop
        (1, 3, 0, 0, 0, 4, 30, 23, 0, 1, 0, 10, 1, 1),     # 10 bosses' aimed shot
        (1, 3, 60, 0, 3, 5, 6, 29, 0, 1, 0, 10, 7, 1),     # 11 serpent's spread (downward)
    ]
    for i, row in enumerate(bullets):
        s[20 + i] = ",".join(map(str, row))
    s[40] = "5"                              # main gun: speed, interval, damage
    for i, row in enumerate([(8, 4, 1), (8, 4, 1), (9, 4, 1), (9, 3, 2), (10, 3, 2)]):
        s[41 + i] = ",".join(map(str, row))
    s[46] = "3"                              # homing, upper gun, lower gun, one unused table
    for table in range(4):
        for level in range(3):
            s[47 + table * 3 + level] = "%d,%d,%d" % (6 + level, 12 - level * 3, 1 + level // 2)
    s[59] = "1,1,2"                          # the wingman's shot damage by level
    s[60], s[61], s[62], s[63] = "8", "9", "10", "11"
    # charger: delay, speed, accel, max speed, sweep speed, kind A, interval A, kind B, interval B,
    # volley kind, volley interval, volley count, contact damage
    s[64] = "20,3,1,7,3,10,9,1,13,0,6,5,2"
    # turret boss: turret period, laser ticks, boss bullet, boss interval, turret health
    s[65] = "25,12,10,12,6"
    # carrier: twin kind, twin interval, launch pause, launch interval, launches, unused, drone
    # health, drone fire interval, drone bullet, drone speed, mine pause, mine interval, mines,
    # mine speed, drone cap
    s[66] = "10,30,60,8,3,0,2,40,0,3,70,10,3,3,4"
    # serpent waypoints, x and y in the view; the loop starts at waypoint 2
    s[67] = "330,160,270,160,200,160,200,90,170,50,130,70,120,160,130,250,170,270,200,230,210,200,205,180"
    # serpent: loop start, speed, attack period, weapon A, weapon B, follow period, speed bonuses
    # (4), contact damage, beam start, beam growth, beam max
    s[68] = "2,4,30,11,6,10,1,1,1,1,2,1,1,14"
    # twin boss: burst kind, burst period, bullets a burst, burst interval, bursts, beam interval,
    # spin total, spin step, unused (2), mine interval, aimed kind, aimed interval
    s[69] = "1,60,1,6,3,5,90,3,0,0,70,10,45"
    for level in range(6):
        s[70 + level] = str(2000 + level * 1000)
        s[76 + level] = str(sum(KILLABLE[level]))
    s[82] = "\u5f00\u59cb\u65b0\u7684\u6e38\u620f|\u6309\u4e2d\u95f4\u952e\u786e\u5b9a."
    s[83] = "\u7ee7\u7eed\u7b2c@\u5173\u7684\u6311\u6218|\u6309\u4e2d\u95f4\u952e\u786e\u5b9a."
    s[84] = "\u6392\u884c\u699c"
    s[88] = "\u97f3\u91cf|\u5de6\\\u53f3\u65b9\u5411\u952e\u8c03\u6574."
    s[89] = "\u8fd4\u56de\u4e3b\u83dc\u5355|\u6309\u4e2d\u95f4\u952e\u786e\u5b9a."
    s[90] = "\u8ffd\u8e2a\u5f39\uff1a\u81ea\u52a8\u98de\u5411\u6700\u8fd1\u7684\u654c\u4eba"
    s[91] = "\u4e0a\u70ae\uff1a\u5411\u524d\u4e0a\u65b9\u5c04\u51fb"
    s[92] = "\u62a4\u76fe\u7403\uff1a\u73af\u7ed5\u5766\u514b\u62b5\u6321\u5b50\u5f39"
    s[93] = "\u4e0b\u70ae\uff1a\u5411\u524d\u4e0b\u65b9\u5c04\u51fb"
    s[94] = "\u50da\u673a\uff1a\u4e0e\u5766\u514b\u4e00\u540c\u4f5c\u6218"
    s[95] = "\u8fd8\u6709\u672a\u7528\u7684\u5347\u7ea7\u70b9\u6570\uff0c|\u8bf7\u5148\u7528\u5b8c\u518d\u51fa\u53d1."
    s[97] = "\u7ee7\u7eed\u6e38\u620f|\u6309\u4e2d\u95f4\u952e\u786e\u5b9a."
    s[104] = "\u606d\u559c\u901a\u5173\uff01"
    s[109] = "\u65b0\u6e38\u620f\u5f00\u59cb\uff01|\u7528\u5347\u7ea7\u70b9\u6570\u88c5\u5907\u5766\u514b\uff0c|\u7136\u540e\u6309\u4e2d\u95f4\u952e\u51fa\u53d1."
    out = struct.pack(">H", len(s))
    for text in s:
        data = text.encode("utf-8")
        out += struct.pack(">H", len(data)) + data
    return out


def cf_values():
    out = b""
    for degree in range(90):
        out += struct.pack(">hh", round(math.sin(math.radians(degree)) * 256), round(math.cos(math.radians(degree)) * 256))
    return out


# --- Paths "/path" ----------------------------------------------------------------------------
# Per step: x (unused), start y in the view (step 0), dx and dy a tick, ticks, unused, fire flag.
NEVER = 127
PATHS = [
    ([(0, 60, -3, 0, 40, 0, 0), (0, 0, -3, 0, 30, 0, 1), (0, 0, -3, 1, 50, 0, 0)], NEVER, NEVER),
    ([(0, 260, -3, 0, 40, 0, 0), (0, 0, -3, 0, 30, 0, 1), (0, 0, -3, -1, 50, 0, 0)], NEVER, NEVER),
    ([(0, 120, -4, 0, 25, 0, 0), (0, 0, 0, 0, 30, 0, 1), (0, 0, 3, -1, 60, 0, 0)], NEVER, NEVER),
    ([(0, 200, -4, 0, 25, 0, 0), (0, 0, 0, 0, 30, 0, 1), (0, 0, 3, 1, 60, 0, 0)], NEVER, NEVER),
    ([(0, 30, -3, 2, 40, 0, 0), (0, 0, -3, 0, 20, 0, 1), (0, 0, -3, 2, 40, 0, 0)], NEVER, NEVER),
    ([(0, 290, -3, -2, 40, 0, 0), (0, 0, -3, 0, 20, 0, 1), (0, 0, -3, -2, 40, 0, 0)], NEVER, NEVER),
    ([(0, 160, -3, 0, 30, 0, 0), (0, 0, 0, 0, 40, 0, 1), (0, 0, 3, 0, 40, 0, 0)], NEVER, NEVER),
    ([(0, 80, -3, 1, 40, 0, 0), (0, 0, -3, 1, 10, 0, 1), (0, 0, -3, 1, 60, 0, 0)], NEVER, NEVER),
]
for boss in range(4):                        # gunship, carrier, turret boss and twin boss
    PATHS.append(([(0, 160, -2, 0, 40, 0, 0), (0, 0, 0, -1, 50, 0, 1), (0, 0, 0, 1, 100, 0, 0),
                   (0, 0, 0, -1, 50, 0, 0)], 1, 4))


def path_file():
    out = struct.pack(">b", len(PATHS))
    for steps, loop_start, loop_end in PATHS:
        steps = steps + [(0, 0, 0, 0, 1, 0, 0)]  # the last entry ends the path
        out += struct.pack(">hbbb", 0, len(steps), loop_start, loop_end)
        for step in steps:
            out += struct.pack("<hhhhhbb", *step)
    return out


# --- Sprite sheets and sets -------------------------------------------------------------------
# A sheet's modules are stacked down its image, each a flat colour.

def sheet(modules):
    width = max(w for w, h, c in modules)
    height = sum(h for w, h, c in modules)
    table, fills, y = b"", [], 0
    for w, h, colour in modules:
        table += struct.pack(">HHHH", 0, y, w, h)
        fills.append((0, y, w, h, colour + (255,)))
        y += h
    image = png(width, height, fills)
    return struct.pack(">H", len(modules)) + table + struct.pack(">I", len(image)) + image


def box(w, h, dx=0, dy=0):
    """A w x h box centred on (dx, dy)."""
    return (dx - w // 2, dy - h // 2, dx + w - w // 2, dy + h - h // 2)


EMPTY = (0, 0, 0, 0)


def centred(module, w, h, outer, inner):
    return (module, -(w // 2), -(h // 2)) + outer + inner


def sprite_set(states, frames, rows=((0, 0, 0, 0),)):
    """states: per state a (list of (frame id, ticks), anim row); frames: per frame id its module,
    offset and boxes."""
    body = struct.pack(">B", len(states))
    for sequence, row in states:
        body += struct.pack(">B", len(sequence))
        for frame, ticks in sequence:
            body += struct.pack(">H", frame << 5 | ticks)
        body += struct.pack(">b", row)
    body += struct.pack(">B", len(rows))
    for row in rows:
        body += struct.pack(">4h", *row)
    body += struct.pack(">H", len(frames))
    for frame in frames:
        body += struct.pack(">11h", *frame)
    return body


def loop(frame, ticks=8, row=0):
    return ([(frame, ticks)], row)


def once(frame, ticks, count, row=0):
    return ([(frame, ticks)] * count, row)


def bodies(w, h, colour, inner, special=(255, 255, 255)):
    """Modules 0 and 1 (normal, special) of one size; frames 0 normal, 1 special, 2 without boxes."""
    modules = [(w, h, colour), (w, h, special)]
    outer = box(w - 2, h - 2)
    frames = [centred(0, w, h, outer, inner), centred(1, w, h, outer, inner), centred(1, w, h, EMPTY, EMPTY)]
    return modules, frames


SHEETS, SETS = {}, {}

# 0 the tank: its origin at its left middle, shots leave from the origin
SHEETS[0] = [(44, 24, (60, 160, 60)), (44, 24, (160, 200, 60))]
tank = [(0, 0, -12, 2, -10, 42, 10, 0, 0, 1, 1), (1, 0, -12, 2, -10, 42, 10, 0, 0, 1, 1),
        (1, 0, -12, 0, 0, 0, 0, 0, 0, 0, 0)]
SETS[0] = sprite_set([loop(0, 10), loop(1, 10), ([(0, 3), (1, 3)], 0), once(2, 4, 4),
                      once(0, 3, 2), once(1, 4, 1), once(0, 3, 2), once(1, 4, 1), once(0, 3, 2), once(1, 4, 1),
                      once(1, 8, 3)], tank)

# 1-12 enemies, 12 is the item carrier; the muzzle is the inner box at the left side
ENEMY_COLOURS = [(200, 60, 60), (200, 120, 60), (200, 200, 60), (120, 200, 60), (60, 200, 200), (60, 120, 200),
                 (120, 60, 200), (200, 60, 200), (150, 150, 150), (250, 100, 150), (100, 250, 150), (250, 250, 250)]
for t in range(1, 13):
    w, h = (30, 20) if t == 12 else (24, 24)
    modules, frames = bodies(w, h, ENEMY_COLOURS[t - 1], box(2, 2, -w // 2 - 2, 0))
    SHEETS[t] = modules
    SETS[t] = sprite_set([loop(0), loop(1), loop(0), loop(1)] if t == 9 else [loop(0)], frames)

# 13-18 bosses: module 0/1 the body, 2/3 a part; frames 0-2 body, 3 part, 4 part firing,
# 5 part without boxes


def boss_frames(w, h, inner, pw, ph, part_inner):
    frames = bodies(w, h, None, inner)[1]
    part = box(pw - 2, ph - 2)
    frames += [(2, -(pw // 2), -(ph // 2)) + part + part_inner, (3, -(pw // 2), -(ph // 2)) + part + part_inner,
               (3, -(pw // 2), -(ph // 2)) + EMPTY + EMPTY]
    return frames


def boss_sheet(w, h, colour, pw, ph):
    return [(w, h, colour), (w, h, (255, 255, 255)), (pw, ph, tuple(c // 2 + 60 for c in colour)), (pw, ph, (255, 220, 220))]


DEATH = once(2, 6, 3)
SHEETS[13] = boss_sheet(50, 70, (170, 80, 80), 30, 30)
SETS[13] = sprite_set([loop(0), DEATH, loop(3), loop(0), once(4, 3, 2), loop(5), loop(3)],
                      boss_frames(50, 70, box(4, 4, -27, 0), 30, 30, box(2, 2, -16, 0)))
SHEETS[14] = boss_sheet(50, 50, (80, 170, 80), 10, 10)
SETS[14] = sprite_set([loop(0), once(1, 4, 3), loop(1), once(1, 4, 2), loop(0), once(1, 4, 3), DEATH],
                      boss_frames(50, 50, box(30, 30), 10, 10, EMPTY))
SHEETS[15] = boss_sheet(70, 110, (80, 80, 170), 10, 10)
SETS[15] = sprite_set([loop(0), once(1, 4, 2), loop(1), loop(0), DEATH],
                      boss_frames(70, 110, box(4, 4, -37, -37), 10, 10, EMPTY))
SHEETS[16] = boss_sheet(60, 120, (170, 170, 80), 16, 16)
SETS[16] = sprite_set([loop(0), once(1, 4, 2), loop(1), once(0, 4, 2), loop(3), loop(3), loop(3), loop(3),
                       loop(3), loop(3), loop(3), once(4, 4, 2), DEATH],
                      boss_frames(60, 120, box(4, 4, -32, 0), 16, 16, box(2, 2, -10, 0)))
SHEETS[17] = boss_sheet(50, 50, (170, 80, 170), 10, 10)
SETS[17] = sprite_set([once(1, 4, 2), once(1, 4, 2), loop(0), loop(1), loop(0), once(1, 4, 3), loop(1)],
                      boss_frames(50, 50, (-26, -20, -20, 20), 10, 10, EMPTY))
SHEETS[18] = boss_sheet(50, 70, (80, 170, 170), 30, 30)
SETS[18] = sprite_set([loop(0), once(1, 3, 2), loop(3), loop(3), loop(5), DEATH],
                      boss_frames(50, 70, box(4, 4, -27, 0), 30, 30, box(2, 2, -16, 0)))

# 19 mines: rows 1-3 move them (y in 8.8, negative is toward the tank once faced)
SHEETS[19] = [(16, 16, (120, 120, 120)), (16, 16, (250, 150, 50)), (6, 6, (250, 80, 0))]
mine_frames = [centred(0, 16, 16, box(14, 14), EMPTY), centred(1, 16, 16, box(14, 14), EMPTY),
               centred(1, 16, 16, EMPTY, EMPTY), centred(2, 6, 6, box(6, 6), box(6, 6)),
               centred(1, 16, 16, box(14, 14), box(2, 2))]
SETS[19] = sprite_set([loop(0, 8, 1), loop(0, 8, 2), once(2, 3, 3), loop(0, 8, 2), once(1, 4, 2), loop(3, 8, 3),
                       once(1, 4, 2), once(1, 4, 2), loop(0), once(2, 3, 3), ([(1, 3), (4, 1), (1, 3)], 0), loop(0),
                       once(1, 4, 2), loop(0), once(1, 4, 2), once(1, 4, 2)], mine_frames,
                      ((0, 0, 0, 0), (0, -768, 0, 0), (0, -512, 0, 0), (0, -1024, 0, 0)))

# 20, 21, 28-30 effects; state 7 of 20 hurts the tank through its inner box
SHEETS[20] = [(20, 20, (255, 200, 50)), (40, 40, (255, 120, 0))]
SETS[20] = sprite_set([once(0, 3, 3)] * 4 + [once(1, 3, 3)] * 3 + [once(2, 3, 3)] + [once(1, 4, 4)] * 4,
                      [centred(0, 20, 20, EMPTY, EMPTY), centred(1, 40, 40, EMPTY, EMPTY),
                       centred(0, 20, 20, EMPTY, box(16, 16))])
SHEETS[21] = [(12, 12, (255, 255, 150))]
SETS[21] = sprite_set([once(0, 3, 3)], [centred(0, 12, 12, EMPTY, EMPTY)])
SHEETS[28] = [(8, 8, (150, 120, 90)), (6, 6, (120, 100, 80)), (4, 4, (100, 80, 60))]
SETS[28] = sprite_set([loop(0), loop(1), loop(2)], [centred(i, s, s, EMPTY, EMPTY) for i, s in enumerate((8, 6, 4))])
SHEETS[29] = [(240, 320, (255, 255, 255))]
SETS[29] = sprite_set([once(0, 4, 3)], [centred(0, 240, 320, EMPTY, EMPTY)])
SHEETS[30] = [(40, 120, (255, 60, 60))]
SETS[30] = sprite_set([once(0, 6, 5)], [centred(0, 40, 120, EMPTY, EMPTY)])

# 22 enemy bullets: 0-22 the homing headings (17 and 18 also the wall), 23-31 the flight states
SHEETS[22] = [(6, 6, (255, 80, 80)), (10, 4, (255, 160, 80)), (8, 24, (200, 200, 255)), (8, 8, (255, 255, 255))]
bullet_frames = [centred(0, 6, 6, box(6, 6), box(6, 6)), centred(1, 10, 4, box(10, 4), box(10, 4)),
                 centred(2, 8, 24, box(8, 24), box(8, 24)), centred(3, 8, 8, EMPTY, EMPTY)]
SETS[22] = sprite_set([loop(0)] * 17 + [loop(2), loop(2)] + [loop(0)] * 4
                      + [loop(0), loop(0), once(1, 4, 2), loop(1), loop(0), once(3, 3, 3), loop(0), loop(0), loop(0)],
                      bullet_frames)

# 23 beam, 24 pickups (0-3) and their effect (4)
SHEETS[23] = [(30, 8, (255, 200, 255)), (30, 8, (255, 255, 255))]
SETS[23] = sprite_set([once(0, 4, 3), loop(1)], [centred(0, 30, 8, EMPTY, EMPTY), centred(1, 30, 8, EMPTY, EMPTY)])
SHEETS[24] = [(14, 14, (255, 60, 60)), (14, 14, (255, 160, 0)), (14, 14, (60, 255, 60)), (14, 14, (60, 160, 255)),
              (30, 30, (255, 255, 200))]
SETS[24] = sprite_set([loop(i) for i in range(4)] + [once(4, 3, 3)],
                      [centred(i, 14, 14, box(14, 14), EMPTY) for i in range(4)] + [centred(4, 30, 30, EMPTY, EMPTY)])

# 25 the tank's shots: 0-71 homing by level and angle, 72-85 main gun, 86 unused, 87-89 side guns
SHEETS[25] = [(8, 8, (255, 255, 100)), (10, 10, (255, 220, 60)), (12, 12, (255, 180, 0)), (10, 4, (255, 255, 255)),
              (8, 6, (150, 255, 255))]
SETS[25] = sprite_set([loop(level) for level in range(3) for angle in range(24)] + [loop(3)] * 15 + [loop(4)] * 3,
                      [centred(0, 8, 8, EMPTY, box(8, 8)), centred(1, 10, 10, EMPTY, box(10, 10)),
                       centred(2, 12, 12, EMPTY, box(12, 12)), centred(3, 10, 4, EMPTY, box(10, 4)),
                       centred(4, 8, 6, EMPTY, box(8, 6))])

# 26 shield orbs, 27 the wingman (state 4 fires on the frame with an inner box)
SHEETS[26] = [(10, 10, (120, 200, 255))]
SETS[26] = sprite_set([loop(0)], [centred(0, 10, 10, box(10, 10), EMPTY)])
SHEETS[27] = [(20, 14, (100, 220, 100)), (20, 14, (255, 255, 255))]
wing = [centred(0, 20, 14, box(18, 12), EMPTY), centred(1, 20, 14, box(18, 12), box(2, 2, 11, 0)),
        centred(1, 20, 14, box(18, 12), EMPTY)]
SETS[27] = sprite_set([loop(0), loop(0), once(0, 4, 3), loop(0), ([(0, 3), (1, 1), (0, 3)], 0), once(2, 4, 2)], wing)

# 31 unused, 32 the spawner: never drawn
SETS[31] = sprite_set([loop(0)], [(0, 0, 0) + EMPTY + EMPTY])
SETS[32] = sprite_set([loop(0)] * 3, [(0, 0, 0) + EMPTY + EMPTY])
SHEET_PATHS = ["player"] + ["enemy%d" % i for i in range(1, 13)] + ["bo%d" % i for i in range(1, 7)] + \
    ["xr", "e_bo1", "e_bo2", "e_b", "laser", "item", "p_b", "p_fh", "p_man", "b_m", "p_b_b", "b_hint"]


# --- Levels "/c" ------------------------------------------------------------------------------
# An object spawns when the camera reaches c (its bounds are the 10 px band just below the view
# at that point) and stands at view y s.
def obj(kind, state, c, x, s, args=(), flags=0, layer=10):
    data = struct.pack(">BBIBBHH4H", kind, state, flags, layer, len(args) * 2, x, c + s,
                       0, c + 320, 240, c + 330)
    data += b"".join(struct.pack(">h", a) for a in args)
    return struct.pack(">H", len(data) - 4) + data   # the record takes this length + 6 bytes


ENEMY_SETS = [(1, 2, 3), (4, 5, 6), (7, 8, 9), (10, 11, 1), (2, 5, 8), (3, 6, 11)]


def wave(c, kind, count):
    return obj(32, 0, c, 262, 160, (kind - 1, count, -1, 15))


def level_objects(level):
    a, b, c3 = ENEMY_SETS[level]
    objects = [obj(0, 0, 0, 12, 160, flags=0x10, layer=11),
               obj(a, 0, 20, 250, 0), wave(60, b, 4),
               obj(12, 0, 150, 250, 0, (level % 4,)), obj(19, 0, 170, 12, 10, flags=2),
               obj(c3, 0, 200, 250, 0), wave(240, a, 4),
               obj(12, 0, 330, 250, 0, ((level + 1) % 4,)), obj(c3, 0, 360, 250, 0),
               obj(32, 2, 400, 0, 0, (8, 3)), obj(12, 0, 420, 250, 0, ((level + 2) % 4,)),
               obj(19, 1, 450, 12, 300), wave(470, c3, 3), obj(12, 0, 590, 250, 0, ((level + 3) % 4,))]
    boss = 13 + level
    c = 640
    if boss == 13:
        objects += [obj(13, 0, c, 280, 160, (80,)), obj(13, 2, c, 280, 115, (20, 10)),
                    obj(13, 6, c, 280, 205, (20, 5))]
    elif boss == 15:
        objects += [obj(15, 0, c, 290, 160, (90,))]
    elif boss == 16:
        objects += [obj(16, 0, c, 280, 160, (90,))]
        objects += [obj(16, 4, c, 320 + (i % 2) * 20, 100 + i * 24, (10,)) for i in range(6)]
    elif boss == 18:
        objects += [obj(18, 0, c, 280, 160, (80,)), obj(18, 2, c, 280, 115, (20,)), obj(18, 3, c, 280, 205, (20,))]
    else:
        objects += [obj(boss, 0, c, 280, 160, (90,))]
    objects.append(obj(32, 1, c, 0, 0))
    return struct.pack(">H", len(objects)) + b"".join(objects) + b"\0"


# kills the results screen counts against: enemies placed on their own and the waves' members
KILLABLE = [[1, 4, 1, 4, 1, 3] for level in range(6)]


def level_file():
    entries = [level_objects(i // 3) if i % 3 == 0 else b"" for i in range(16)]
    out, end = struct.pack(">H", len(entries)), 0
    for entry in entries:
        end += len(entry)
        out += struct.pack(">I", end)
    return out + b"".join(entries)


def set_file():
    count = 33
    out = struct.pack(">H", count)
    for i in range(count):
        mask = 0
        for level, kinds in enumerate(ENEMY_SETS):
            if i in kinds or i == 12:
                mask |= 1 << level * 3
        out += struct.pack(">bQ", 0, mask)
    for i in range(count):
        out += struct.pack(">HI", 0, len(SETS[i])) + SETS[i]
    return out


def main():
    os.makedirs(OUT, exist_ok=True)
    for name, (w, h, colour) in IMAGES.items():
        write(name + ".png", flat(w, h, colour))
    for name in ("menu_bgm", "game_start_star", "game_over", "game_title"):
        write(name + ".mid", midi())
    write("s", text_table())
    write("cfValue", cf_values())
    write("path", path_file())
    write("a", set_file())
    write("c", level_file())
    for index, name in enumerate(SHEET_PATHS):
        write(name, sheet(SHEETS[index]))


if __name__ == "__main__":
    main()

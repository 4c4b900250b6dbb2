#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: the locale (/ldf), the English string
bundles (/EN.*.lng), the fonts (/f), the colours (/c), and blank placeholders for the missing art
(one flat colour, sized for its frames) and sound (silence).

Run it from the project's root after changing a text: python3 tools/make-resources.py
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def png(name, width, height, rgb, frame=None):
    """One flat colour; with a frame size, a round piece in each frame on a clear ground."""
    rows = b''
    for y in range(height):
        row = b'\0'
        for x in range(width):
            inside = True
            if frame:
                fw, fh = frame
                dx, dy = x % fw - (fw - 1) / 2.0, y % fh - (fh - 1) / 2.0
                inside = dx * dx + dy * dy <= (min(fw, fh) / 2.0) ** 2
            row += struct.pack('>I', (rgb << 8) | (255 if inside else 0))
        rows += row

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)
    write(name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
          + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


# sprite image number: (frame width, frame height, columns, rows, colour)
SPRITES = {
    0: (10, 14, 11, 1, 0xF0F0F0), 1: (24, 24, 6, 1, 0xC8C8C8), 2: (240, 60, 1, 1, 0x2E5A2E),
    3: (30, 30, 4, 1, 0x4A7A4A), 4: (48, 48, 1, 1, 0x3E6E3E), 5: (30, 30, 4, 1, 0x4A7A4A),
    6: (12, 14, 1, 1, 0xF0F0F0), 7: (12, 14, 7, 4, 0xF0F0F0), 8: (8, 12, 1, 1, 0xFFD040),
    9: (16, 14, 1, 1, 0xFFD040), 10: (8, 8, 3, 3, 0x203050), 11: (24, 24, 1, 1, 0xC03030),
    13: (24, 24, 4, 1, 0xE0E0E0), 14: (20, 22, 7, 4, 0xD0D0D0), 15: (20, 22, 7, 4, 0xFFE060),
    16: (34, 120, 2, 1, 0x24344C), 17: (6, 40, 1, 1, 0x1A2638), 18: (186, 64, 2, 1, 0x1E2C44),
    19: (30, 30, 4, 1, 0x6080B0), 20: (40, 4, 1, 1, 0x3A4A66), 21: (4, 4, 1, 1, 0x5A6A86),
    22: (162, 162, 1, 1, 0x2A4A8A), 23: (40, 40, 3, 1, 0xF0D0A0), 24: (80, 80, 2, 1, 0xC04040),
    25: (20, 20, 8, 1, 0xE83030), 26: (40, 40, 3, 1, 0xF0D0A0), 27: (80, 80, 2, 1, 0xC0A020),
    28: (20, 20, 8, 1, 0xF0D020), 29: (40, 40, 3, 1, 0xF0D0A0), 30: (80, 80, 2, 1, 0x30A040),
    31: (20, 20, 8, 1, 0x30D040), 32: (40, 40, 3, 1, 0xF0D0A0), 33: (80, 80, 2, 1, 0x9040C0),
    34: (20, 20, 8, 1, 0xB050F0), 35: (40, 40, 1, 1, 0x101828), 36: (40, 20, 1, 1, 0x18283C),
    37: (40, 40, 1, 1, 0x203450), 38: (16, 16, 1, 1, 0x304060), 39: (36, 36, 2, 1, 0x8090A0),
    40: (36, 36, 1, 1, 0x8090A0), 41: (36, 36, 3, 1, 0x8090A0), 42: (27, 28, 2, 1, 0x1E2C44),
    43: (20, 20, 4, 1, 0xFF9090), 44: (20, 20, 4, 1, 0xFFF0A0), 45: (20, 20, 4, 1, 0xA0FFA0),
    46: (20, 20, 4, 1, 0xE0B0FF), 47: (30, 20, 2, 1, 0x6080B0), 48: (30, 20, 9, 1, 0x6080B0),
    49: (10, 10, 3, 3, 0x102040), 50: (24, 24, 2, 1, 0xC8C8C8), 51: (12, 12, 4, 1, 0xE0E0E0),
    52: (20, 20, 6, 1, 0x807010), 53: (20, 20, 6, 1, 0x186820), 54: (20, 20, 6, 1, 0x582878),
    55: (20, 20, 6, 1, 0x741818),
}
PIECES = (25, 28, 31, 34)

# 59 colours; the comments name what reads them
PALETTE = [
    0x000000, 0x202020, 0x404040, 0xFFFFFF, 0x808080,  # 0 check box, 3 check mark
    0xFFD040, 0x402000, 0x808080, 0x808080, 0x808080,  # 5, 6 heading
    0xE0E0E0, 0x000000, 0x102040, 0x808080, 0x808080,  # 10, 11, 12 rows
    0xFFFF60, 0x000000, 0x808080, 0x808080, 0x808080,  # 15, 16 chosen row
    0xFFFFFF, 0x808080, 0x808080, 0xA0FFA0, 0x003000,  # 20 text, 23, 24 row 67
    0x80FF80, 0x000000, 0x808080, 0x808080, 0x808080,  # 25, 26 row 67 chosen
    0x808080, 0x808080, 0x808080, 0x808080, 0x808080,
    0xFFFFFF, 0x808080, 0x808080, 0xFFFFFF, 0x808080,  # 35 text of boxes and tables, 38 pause
    0x808080, 0x808080, 0x000000, 0x000000, 0x000000,  # 42.. splash grounds
    0x000000, 0x000000, 0x808080, 0x808080, 0x808080,
    0x808080, 0x808080, 0xFFFFFF, 0x000000, 0x808080,  # 52, 53 descriptions
    0x808080, 0x808080, 0x808080, 0xFFFF80,            # 58 numbers of the pair table
]

# system/proportional face, size and style bits as HG.loadFonts reads them
FONTS = [0x00, 0x44, 0x14, 0x04]

# string id within its bundle: text
MAIN = {
    0: 'HG', 1: 'Play', 2: 'Pair table', 3: 'Settings', 4: 'Help', 5: 'About', 6: 'Extras', 7: 'Exit',
    8: 'Sound off', 9: 'Music only', 10: 'Effects only', 11: 'Music and effects', 12: 'Vibration on',
    13: 'Vibration off', 14: 'Save', 15: 'Cancel', 16: 'Continue', 17: 'Main menu', 18: 'Turn sound on?',
    19: 'Yes', 20: 'No', 21: 'Pairs', 22: 'Clear', 23: 'Pair table full',
    24: 'The pair table is full. Remove the pair with the fewest wins to make room for the new pair.',
    25: 'Remove the lowest pair', 26: 'Game mode', 27: 'Back', 28: 'Classic', 29: 'Rotating', 30: 'Random',
    31: 'Easy', 32: 'Normal', 33: 'Hard', 34: 'Expert', 35: 'Player', 36: 'Choose a player', 37: 'New player',
    38: 'Players', 39: 'Delete', 40: 'Delete this player?', 41: 'Opponent', 42: 'Choose an opponent',
    43: 'New opponent', 44: 'Opponents', 45: 'Your name', 46: 'Name taken', 47: 'No pair has played yet.',
    48: 'This name is already in the list. Choose another one.', 49: 'List full', 50: 'OK',
    51: 'The list is full. Choose a name from it, or delete one to make room.', 52: 'Theme',
    53: 'Loading...', 54: 'Touch controls', 67: 'Picture',
    69: 'PAUSED', 71: 'HG developers',
}
GAME = {
    4: 'The board is full. A draw!', 5: 'Nobody wins this time.', 6: 'A draw. Play again?',
    7: 'Full board, no line.', 8: 'Even match: a draw.', 9: 'Both lines count: a draw.',
    10: 'No winner this round.', 11: 'A draw. Well played, both.',
    12: 'Three in a row! Watch out.', 13: 'One more and it is over.', 14: 'Can you stop this?',
    15: 'Three already!', 16: 'The fourth is coming.', 17: 'Look at that row.', 18: 'Block it if you can.',
    19: 'Almost there!', 20: 'Three down, one to go.', 21: 'Mind the gap!', 22: 'Getting close now.',
    23: 'Better look twice.',
    24: 'Four in a row!', 25: 'Victory!', 26: 'That is the line!', 27: 'Well played!', 28: 'A clean win.',
    29: 'The row is complete.', 30: 'Nothing could stop that.', 31: 'Four of a kind!',
    32: 'Game, set and match.', 33: 'A fine line of four.',
    104: 'Classic: drop your pieces and make a line of four.',
    105: 'Random: the board turns now and then, either way.',
    106: 'Rotating: every few moves the board turns a quarter and the pieces fall.',
    108: 'Drop a piece into a column: it falls to the lowest free cell. The corners of the board are cut off.',
    109: 'Four of your pieces in a row, a column or a diagonal win the game.',
    110: 'In the rotating modes the board turns a quarter now and then; the pieces fall again, and lines of both sides count.',
    111: 'A full board with no line is a draw.',
    117: 'Wins of this pair',
}
POINTER = {
    0: 'Tap the arrows or the space above the board to move the piece, and tap the board to drop it. '
       'In the menus, tap a row to choose it and tap it again to confirm; drag to scroll.',
    1: 'Tap or press 0 to go on',
}


def bundle(strings):
    """The .lng layout HG.loadLanguageFile reads: a little-endian size counting itself, then the
    encoding (2, UTF-8), the string count and one start offset per string plus the end."""
    count = max(strings) + 1
    texts = [strings.get(i, '').encode('utf-8') for i in range(count)]
    offset = 3 + 2 * (count + 1)
    table = b''
    for t in texts:
        table += struct.pack('<H', offset)
        offset += len(t)
    table += struct.pack('<H', offset)
    body = bytes([2]) + struct.pack('<H', count) + table + b''.join(texts)
    return struct.pack('<H', len(body) + 2) + body


def midi(seconds):
    """A MIDI file of that many seconds of silence."""
    ticks = int(seconds * 2 * 96)  # 120 beats a minute, 96 ticks a beat
    delta = b''
    v = ticks
    delta = bytes([v & 0x7F])
    v >>= 7
    while v:
        delta = bytes([(v & 0x7F) | 0x80]) + delta
        v >>= 7
    track = delta + b'\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def main():
    os.makedirs(OUT, exist_ok=True)
    write('ldf', bytes([0, 1, 2]) + b'EN')
    write('EN.MAIN.lng', bundle(MAIN))
    write('EN.GAME.lng', bundle(GAME))
    write('EN.POINTER.lng', bundle(POINTER))
    write('f', struct.pack('>h', len(FONTS)) + b''.join(struct.pack('>h', b) for b in FONTS))
    write('c', struct.pack('>i', len(PALETTE)) + b''.join(struct.pack('>i', c) for c in PALETTE))
    for n, (w, h, cols, rows, rgb) in SPRITES.items():
        png('%03d.png' % n, w * cols, h * rows, rgb, (w, h) if n in PIECES else None)
    for i, rgb in enumerate((0x305080, 0x305080, 0x305080, 0x406090)):
        png('s%02d.png' % i, 120, 60, rgb)
    png('game_logo.png', 200, 40, 0x3050A0)
    png('i01.png', 16, 16, 0xFFD040)
    for n in range(6):
        write('%02d.mid' % n, midi(2))
    for n in (10, 11, 13, 14, 20, 21, 22, 23, 24, 25, 26, 27):
        write('%d.amr' % n, b'#!AMR\n')


if __name__ == '__main__':
    main()

#!/usr/bin/env python3
"""Base-board stand-in, started by stubs/board: python3 baseboard.py PORT TAGFILE LOGFILE

Serves GXWL frames on PORT (the other end of /dev/ttyS0): 0x5A | control word(32) | [RS485 addr(8)
when bit 13] | length(16) | data | CRC16-CCITT(poly 0x1021, init 0) over the bytes after 0x5A.
Every base ("0010"), test ("0101"), upgrade ("0100") frame and app ("0001") ids 0x00/0x01 gets a reply
with the same control word (mt_12 = 0): rtCode 0 for sets and commands, for a get what its set
wrote (or a default). An inventory (EPC 0x10/0x14, 6B 0x40, GB 0x50, GJB 0x60) reports each EPC of
TAGFILE (one hex EPC a line, re-read per round) on antenna 1, then its Over frame (0x00); in
continuous mode (inventoryMode 1) a round a second until Stop (0xFF), then Over 0x01.
LOGFILE gets one line per frame received (<) and sent (>).
"""
import os, sys, threading, time

port, tagfile, logfile = sys.argv[1:4]
fd = os.open(port, os.O_RDWR | os.O_NOCTTY)
log = open(logfile, 'a', buffering=1)
lock = threading.Lock()
started = time.time()

BASE, APP, UPGRADE, TEST = 0b0010, 0b0001, 0b0100, 0b0101
# set -> get: the get answers with the last set's data (a test 0x10 serial goes to app 0x00 reader info)
SET_GET = {(BASE, 0x01): (BASE, 0x02), (BASE, 0x03): (BASE, 0x04), (BASE, 0x05): (BASE, 0x06),
           (BASE, 0x07): (BASE, 0x08), (BASE, 0x09): (BASE, 0x0A), (BASE, 0x0B): (BASE, 0x0C),
           (BASE, 0x0D): (BASE, 0x0E), (BASE, 0xE0): (BASE, 0xE1), (BASE, 0xE2): (BASE, 0xE3),
           (BASE, 0xE4): (BASE, 0xE5), (TEST, 0x01): (TEST, 0x02), (TEST, 0x08): (TEST, 0x09),
           (TEST, 0x13): (TEST, 0x14), (TEST, 0x10): (APP, 0x00)}
# what a get answers before any set
store = {(BASE, 0x02): '011E021E031E041E', (BASE, 0x04): '00', (BASE, 0x06): '01', (BASE, 0x08): '010001',
         (BASE, 0x0A): '010000', (BASE, 0x0C): '0100', (BASE, 0x0E): '00', (BASE, 0xE1): '010000020000',
         (BASE, 0xE3): '00', (BASE, 0xE5): '00', (TEST, 0x02): '00', (TEST, 0x09): '0000', (TEST, 0x14): '0000'}
store = {k: bytes.fromhex(v) for k, v in store.items()}
store[(APP, 0x00)] = b'\0\x0cGX2024000001'  # reader serial: len16 + ASCII
# fixed replies; all other frames get rtCode 0
FIXED = {(BASE, 0x00): '00210401000400010203',  # power 0..33 dBm, 4 antennas, freq range 0, 6C/6B/GB/GJB
         (APP, 0x01): '00010203',                 # base version
         (BASE, 0x43): '0000',                     # Lock6bGet: rt, unlocked
         (TEST, 0x05): '000096',                   # VSWR: rt, 1.50
         (TEST, 0x07): '00000E0C31C4',             # RSSI detection: rt, freq 920625, rssi -60
         (TEST, 0x15): '00000000', (TEST, 0x16): '00000000'}  # register/gain: rt, 0, data 0
# inventory id -> (info id, Over id)
INVENTORY = {0x10: (0x00, 0x01), 0x14: (0x00, 0x01), 0x40: (0x20, 0x21), 0x50: (0x30, 0x31), 0x60: (0x40, 0x41)}
calibration = {}  # test 0x03/0x04: power -> value
running = None    # (stop event, thread) of the continuous inventory


def crc16(data):
    crc = 0
    for b in data:
        crc ^= b << 8
        for _ in range(8):
            crc = (crc << 1) ^ 0x1021 if crc & 0x8000 else crc << 1
    return crc & 0xFFFF


def note(line):
    log.write('%.3f %s\n' % (time.time() - started, line))


def send(cat, mid, data, upload=False, addr=None):
    body = bytes([0, 1, (addr is not None) << 5 | upload << 4 | cat, mid])
    body += (bytes([addr]) if addr is not None else b'') + len(data).to_bytes(2, 'big') + data
    with lock:
        os.write(fd, b'\x5a' + body + crc16(body).to_bytes(2, 'big'))
        note('> %s %02X%s %s' % (format(cat, '04b'), mid, ' up' if upload else '', data.hex().upper()))


def round_of_tags(info, stop):
    try:
        epcs = [bytes.fromhex(l.split()[0]) for l in open(tagfile) if l.strip() and not l.startswith('#')]
    except (OSError, ValueError) as e:
        note('tag file: %s' % e)
        epcs = []
    for epc in epcs:
        if stop.is_set():
            return
        # EPC/GB/GJB: EPC len16+bytes | PC | antId 1 | rssi -56; 6B: UID len16+bytes | antId 1 | rssi -56
        pc = b'' if info == 0x20 else (len(epc) // 2 << 11).to_bytes(2, 'big')
        send(BASE, info, len(epc).to_bytes(2, 'big') + epc + pc + b'\x01\x01\xc8', True)


def inventory(info, over, stop, continuous):
    round_of_tags(info, stop)
    while continuous and not stop.wait(1):
        round_of_tags(info, stop)
    send(BASE, over, b'\x01' if continuous else b'\x00', True)


def stop_running():
    global running
    if running:
        running[0].set()
        running[1].join()
        running = None


def reply(cat, mid, data, addr):
    global running
    key = (cat, mid)
    if key in SET_GET:
        store[SET_GET[key]] = data
        out = b'\x00'
    elif key == (APP, 0x00):  # reader info: serial, power-on time (s)
        out = store[key] + int(time.time() - started).to_bytes(4, 'big')
    elif key in FIXED:
        out = bytes.fromhex(FIXED[key])
    elif key in store:
        out = store[key]
    elif key == (TEST, 0x03):
        calibration[data[:1]] = data[1:3]
        out = b'\x00'
    elif key == (TEST, 0x04):
        out = data[:1] + calibration.get(data[:1], b'\0\0')
    elif key == (UPGRADE, 0x01):
        out = data[:4] + b'\x00'
    elif cat == APP:
        return
    else:
        out = b'\x00'
    if cat == BASE and mid in INVENTORY:
        stop_running()
    send(cat, mid, out, addr=addr)
    if cat == BASE and mid == 0xFF:
        stop_running()
    if cat == BASE and mid in INVENTORY:
        stop, continuous = threading.Event(), len(data) > 4 and data[4] == 1
        t = threading.Thread(target=inventory, args=(*INVENTORY[mid], stop, continuous))
        running = (stop, t) if continuous else None
        t.start()


buf = b''
while True:
    try:
        buf += os.read(fd, 4096)
    except OSError:  # the other end is not open
        time.sleep(0.1)
        continue
    while True:
        buf = buf[buf.find(b'\x5a'):] if b'\x5a' in buf else b''
        if len(buf) > 3 and (buf[1:3] != b'\0\1' or buf[3] & 0xC0):  # not a frame head
            buf = buf[1:]
            continue
        head = 6 if len(buf) > 3 and buf[3] & 0x20 else 5
        if len(buf) < head + 2 or len(buf) < head + 4 + int.from_bytes(buf[head:head + 2], 'big'):
            break
        n = head + 4 + int.from_bytes(buf[head:head + 2], 'big')
        frame = buf[:n]
        if crc16(frame[1:-2]) != int.from_bytes(frame[-2:], 'big'):
            note('< bad CRC %s' % frame.hex().upper())
            buf = buf[1:]
            continue
        buf = buf[n:]
        cat, mid, data = frame[3] & 0x0F, frame[4], frame[head + 2:-2]
        note('< %s %02X %s' % (format(cat, '04b'), mid, data.hex().upper()))
        reply(cat, mid, data, frame[5] if head == 6 else None)

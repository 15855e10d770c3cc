#!/usr/bin/env python3
"""Debian's aapt (v1) stops with "First type is not attr!" when a resource type is pinned to type
id 1, but the committed R.java gives that id to anim (0x7f01xxxx). So public.xml pins the anims at
the free type id 0x11, and after aapt this moves them to type 1 in the packaged resources, where
R.java looks for them.

    anim_type.py public RES_DIR   rewrites RES_DIR/values/public.xml: anim ids 0x7f01 -> 0x7f11
    anim_type.py apk FILE.ap_     moves type 0x11 to 0x01 in resources.arsc and in every reference
"""
import re
import struct
import sys
import zipfile

FROM, TO = 0x11, 0x01


def fix_public(res):
    path = res + "/values/public.xml"
    text = open(path, encoding="utf-8").read()
    fixed = re.sub(r'(type="anim" name="\w+" id="0x7f)01', r"\g<1>11", text)
    if fixed != text:
        open(path, "w", encoding="utf-8").write(fixed)


def fix_refs(data):
    # a Res_value is size=8, res0=0, dataType (1 reference, 2 attribute), data
    def swap(m):
        return m.group(1) + bytes([TO]) + b"\x7f"
    return re.sub(rb"(\x08\x00\x00[\x01\x02]..)\x11\x7f", swap, data, flags=re.S)


def swap_pool_strings(data, start, i, j):
    header_size, size = struct.unpack_from("<HI", data, start + 2)
    count, _, flags, strings_start = struct.unpack_from("<IIII", data, start + 8)
    offsets = list(struct.unpack_from("<%dI" % count, data, start + header_size))
    base = start + strings_start
    # each string's bytes run up to the next string's offset (pool strings are stored in order)
    order = sorted(range(count), key=lambda k: offsets[k])
    limit = {}
    for a, b in zip(order, order[1:] + [None]):
        limit[a] = offsets[b] if b is not None else size - strings_start
    blobs = [data[base + offsets[k]:base + limit[k]] for k in range(count)]
    blobs[i], blobs[j] = blobs[j], blobs[i]
    out, pos = bytearray(), 0
    for k in range(count):
        offsets[k] = pos
        out += blobs[k]
        pos += len(blobs[k])
    data[start + header_size:start + header_size + 4 * count] = struct.pack("<%dI" % count, *offsets)
    data[base:base + len(out)] = out


def fix_arsc(data):
    data = bytearray(fix_refs(bytes(data)))
    pos = struct.unpack_from("<H", data, 2)[0]
    while pos < len(data):
        ctype, header_size, size = struct.unpack_from("<HHI", data, pos)
        if ctype == 0x0200:  # package
            type_strings = struct.unpack_from("<I", data, pos + 8 + 4 + 256)[0]
            swap_pool_strings(data, pos + type_strings, FROM - 1, TO - 1)
            sub = pos + header_size
            while sub < pos + size:
                stype, _, ssize = struct.unpack_from("<HHI", data, sub)
                if stype in (0x0201, 0x0202) and data[sub + 8] == FROM:
                    data[sub + 8] = TO
                sub += ssize
        pos += size
    return bytes(data)


def fix_apk(path):
    with zipfile.ZipFile(path) as z:
        entries = [(info, z.read(info)) for info in z.infolist()]
    with zipfile.ZipFile(path, "w") as z:
        for info, data in entries:
            if info.filename == "resources.arsc":
                data = fix_arsc(data)
            elif info.filename.endswith(".xml"):
                data = fix_refs(data)
            z.writestr(info, data)


if __name__ == "__main__":
    (fix_public if sys.argv[1] == "public" else fix_apk)(sys.argv[2])

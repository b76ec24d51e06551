#!/usr/bin/env python3
"""Writes the Orekit data files 005_pt reads from ./geophysical-data.

  tai-utc.dat          UTC-TAI history, from Debian tzdata's leap-seconds.list
  unxp2024.405         JPL DE405 ephemeris (JPL binary layout) for the dates the configs use,
                       copied from Debian casacore-data-jpl-de405's casacore table
  j2-only.gfc          ICGEM gravity field, degree/order 20, C00 and C20 only (plainest form)
  jul2024f10_prd.txt   MSAFE solar activity, constant F10.7 = 150 and Ap = 15 (plainest form)

Usage: python3 tools/make-geophysical-data.py [out-dir] [first-date last-date]   (dates as YYYY-MM-DD)
Needs: apt-get install tzdata casacore-data-jpl-de405
"""
import datetime
import os
import re
import struct
import sys

LEAP_SECONDS = "/usr/share/zoneinfo/leap-seconds.list"
DE405_TABLE = "/usr/share/casacore/data/ephemerides/DE405"
MONTHS = ["JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"]
MJD_EPOCH = datetime.date(1858, 11, 17)


def mjd(d):
    return (d - MJD_EPOCH).days


def write_tai_utc(out):
    lines = []
    for line in open(LEAP_SECONDS):
        if line.startswith("#") or not line.strip():
            continue
        ntp, offset = line.split()[:2]
        m = 15020 + int(ntp) // 86400  # NTP seconds count from 1900-01-01 = MJD 15020
        d = MJD_EPOCH + datetime.timedelta(days=m)
        lines.append(" %4d %s %2d =JD %.1f  TAI-UTC=%5.1f       S + (MJD - 41317.) X 0.0      S\n"
                     % (d.year, MONTHS[d.month - 1], d.day, m + 2400000.5, float(offset)))
    open(os.path.join(out, "tai-utc.dat"), "w").write("".join(lines))


def casacore_keywords(path):
    """Names and values of the table's double keywords (table.dat: keyword descriptions, then values)."""
    d = open(os.path.join(path, "table.dat"), "rb").read()
    start = d.find(b"VS_CREATE") - 4
    end = d.find(b"0002.0000")  # TAB_VERSION, the last string value; the doubles follow it
    names = []
    for m in re.finditer(rb"\x00\x00\x00([\x01-\x0c])([A-Za-z][A-Za-z0-9_]{0,11})\x00\x00\x00(.)", d[start:end]):
        if len(m.group(2)) == m.group(1)[0] and m.group(3)[0] == 8:  # 8 = double
            names.append(m.group(2).decode())
    values = struct.unpack(">%dd" % len(names), d[end + 9:end + 9 + 8 * len(names)])
    return dict(zip(names, values)), names


def write_de405(out, first, last):
    keys, names = casacore_keywords(DE405_TABLE)
    mjd0, dmjd = keys["MJD0"], keys["dMJD"]
    coeffs = open(os.path.join(DE405_TABLE, "table.f0i"), "rb").read()
    ncoeff = 1018  # DE405 record: 2 dates + 1016 Chebyshev coefficients
    # Rows of the casacore table: 16-byte file header, then per row [3 ints][1018 doubles][int]
    row_size = 12 + 8 * ncoeff + 4
    k0 = int((mjd(first) - mjd0) // dmjd)
    k1 = int((mjd(last) - mjd0) // dmjd)
    jd = lambda k: mjd0 + k * dmjd + 2400000.5
    ipt = [(3, 14, 4), (171, 10, 2), (231, 13, 2), (309, 11, 1), (342, 8, 1), (366, 7, 1), (387, 6, 1),
           (405, 6, 1), (423, 6, 1), (441, 13, 8), (753, 11, 2), (819, 10, 4)]
    consts = [n for n in names if n not in ("MJD0", "dMJD")]
    rec1 = bytearray(8 * ncoeff)
    titles = ["JPL Planetary Ephemeris DE405/LE405",
              "Start Epoch: JED= %.1f" % jd(k0), "Final Epoch: JED= %.1f" % jd(k1 + 1)]
    for i, t in enumerate(titles):
        rec1[84 * i:84 * i + 84] = t.ljust(84).encode()
    for i, n in enumerate(consts):
        rec1[252 + 6 * i:258 + 6 * i] = n.ljust(6).encode()
    struct.pack_into(">3d", rec1, 2652, jd(k0), jd(k1 + 1), dmjd)
    struct.pack_into(">i2d", rec1, 2676, len(consts), keys["AU"], keys["EMRAT"])
    struct.pack_into(">36i", rec1, 2696, *[v for t in ipt for v in t])
    struct.pack_into(">i3i", rec1, 2840, int(keys["DENUM"]), 899, 10, 4)
    rec2 = bytearray(8 * ncoeff)
    struct.pack_into(">%dd" % len(consts), rec2, 0, *[keys[n] for n in consts])
    with open(os.path.join(out, "unxp%04d.405" % first.year), "wb") as f:
        f.write(rec1)
        f.write(rec2)
        for k in range(k0, k1 + 1):
            off = 16 + k * row_size
            shape = struct.unpack("<3i", coeffs[off:off + 12])
            assert shape[2] == ncoeff, shape
            row = struct.unpack("<%dd" % ncoeff, coeffs[off + 12:off + 12 + 8 * ncoeff])
            f.write(struct.pack(">%dd" % ncoeff, jd(k), jd(k + 1), *row[:ncoeff - 2]))


def write_gravity(out):
    lines = ["product_type gravity_field", "modelname j2-only", "earth_gravity_constant 3.986004415E+14",
             "radius 6.3781363E+06", "max_degree 20", "errors no", "norm fully_normalized",
             "tide_system tide_free", "end_of_head"]
    for n in range(21):
        for m in range(n + 1):
            c = {(0, 0): 1.0, (2, 0): -4.84165371736e-04}.get((n, m), 0.0)
            lines.append("gfc %d %d %.12e %.12e" % (n, m, c, 0.0))
    open(os.path.join(out, "j2-only.gfc"), "w").write("\n".join(lines) + "\n")


def write_msafe(out):
    lines = []
    for i in range(36):
        y, mo = 2024 + (6 + i) // 12, (6 + i) % 12
        lines.append("  %4d.%04d   %s   150.0   150.0   150.0    15.0    15.0    15.0"
                     % (y, int(round(mo / 12 * 10000)), MONTHS[mo]))
    open(os.path.join(out, "jul2024f10_prd.txt"), "w").write("\n".join(lines) + "\n")


if __name__ == "__main__":
    out = sys.argv[1] if len(sys.argv) > 1 else "geophysical-data"
    first = datetime.date.fromisoformat(sys.argv[2]) if len(sys.argv) > 2 else datetime.date(2024, 12, 15)
    last = datetime.date.fromisoformat(sys.argv[3]) if len(sys.argv) > 3 else datetime.date(2025, 4, 15)
    os.makedirs(out, exist_ok=True)
    write_tai_utc(out)
    write_de405(out, first, last)
    write_gravity(out)
    write_msafe(out)

#!/usr/bin/env python3
"""Copies android-all with the descriptors of android.annotation.Nullable and NonNull renamed
(same length), so kotlinc 1.3 reads Android's API as platform types. Used only to compile."""
import sys, zipfile

src, dst = sys.argv[1], sys.argv[2]
with zipfile.ZipFile(src) as zin, zipfile.ZipFile(dst, "w", zipfile.ZIP_STORED) as zout:
    for info in zin.infolist():
        data = zin.read(info)
        if info.filename.endswith(".class"):
            data = data.replace(b"Landroid/annotation/Nullable;", b"Landroid/annotation/Nullablx;")
            data = data.replace(b"Landroid/annotation/NonNull;", b"Landroid/annotation/NonNulx;")
        zout.writestr(info.filename, data)

#!/usr/bin/env python3
"""Unpacks every AAR in AARS: its classes.jar and libs/*.jar are merged into CLASSES (packed into one
jar by Maven), its res/ and AndroidManifest.xml go to OUT/<aar>/ for aapt. aapt v1 does not read
<id name="x"/> in values, so those are rewritten as <item type="id" name="x"/>."""
import io, os, re, sys, zipfile

aars, classes, out = sys.argv[1:4]
os.makedirs(classes, exist_ok=True)

def merge(jar_bytes):
    with zipfile.ZipFile(io.BytesIO(jar_bytes)) as jar:
        for name in jar.namelist():
            if name.endswith("/") or name.upper().startswith("META-INF/MANIFEST"):
                continue
            path = os.path.join(classes, name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as f:
                f.write(jar.read(name))

for aar in sorted(os.listdir(aars)):
    if not aar.endswith(".aar"):
        continue
    target = os.path.join(out, aar[:-4])
    with zipfile.ZipFile(os.path.join(aars, aar)) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                merge(z.read(name))
            elif (name.startswith("res/") or name == "AndroidManifest.xml") and not name.endswith("/"):
                data = z.read(name)
                if name.startswith("res/values"):
                    data = re.sub(rb'<id name="([^"]*)"\s*/>', rb'<item type="id" name="\1"/>', data)
                path = os.path.join(target, name)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                with open(path, "wb") as f:
                    f.write(data)

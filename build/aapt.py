#!/usr/bin/env python3
"""Links the app's resources with every library's (unpacked by unpack_aars.py) in one aapt run:
writes R.java for the app and for each library package, and the resource apk Robolectric loads.
Usage: aapt.py MAIN_DIR AAR_DIR FRAMEWORK_RES GEN_DIR OUT_APK"""
import os, re, subprocess, sys

main, aars, framework, gen, apk = sys.argv[1:6]
args = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", os.path.join(main, "AndroidManifest.xml"),
        "-I", framework, "-S", os.path.join(main, "res"), "-J", gen, "-F", apk]
packages = []
for aar in sorted(os.listdir(aars)):
    manifest = os.path.join(aars, aar, "AndroidManifest.xml")
    if os.path.isdir(os.path.join(aars, aar, "res")):
        args += ["-S", os.path.join(aars, aar, "res")]
    if os.path.isfile(manifest):
        package = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)
        if package not in packages:
            packages.append(package)
args += ["--extra-packages", ":".join(packages)]
os.makedirs(gen, exist_ok=True)
sys.exit(subprocess.call(args))

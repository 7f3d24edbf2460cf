#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AndroidX and Material AARs, puts their classes where
the compiler and Robolectric find them, and links src/main/res with the libraries' res through Debian's aapt,
which writes R.java for the app and each library package and the resource table Robolectric reads.

Usage: aapt.py <project dir> <build dir>
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
# src/main/java/androidx/cardview/R.java is part of the app's sources: no second one is generated.
OWN_R = {"androidx.cardview"}


def unpack_classes(aar, dest):
    """Extracts classes.jar and libs/*.jar of an AAR into the class folder dest."""
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                jar = os.path.join(dest, ".tmp.jar")
                with open(jar, "wb") as f:
                    f.write(z.read(name))
                with zipfile.ZipFile(jar) as j:
                    j.extractall(dest, [n for n in j.namelist() if not n.startswith("META-INF/")])
                os.remove(jar)


def fix_res(res):
    """Rewrites the newer res syntax that aapt 1 rejects (see ../shared/docs/BUILD-NOTES.md)."""
    for folder in os.listdir(res):
        m = re.search(r"-v(\d+)", folder)
        if m and int(m.group(1)) >= 31:
            shutil.rmtree(os.path.join(res, folder))
            continue
        for name in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, name)
            if not name.endswith(".xml"):
                continue
            with open(path, encoding="utf-8") as f:
                text = f.read()
            if folder.startswith("values"):
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                              r'<item type="dimen" name="\1" format="fraction">\2</item>', text)
                text = re.sub(r"<declare-styleable.*?</declare-styleable>", fix_styleable, text, flags=re.S)
            else:
                text = text.replace('"@id/', '"@+id/')
            with open(path, "w", encoding="utf-8") as f:
                f.write(text)


def fix_styleable(match):
    seen = set()

    def attr(m):
        name = re.search(r'name="([^"]+)"', m.group(1)).group(1)
        if name in seen:
            return ""
        seen.add(name)
        if name.startswith("android:"):
            return re.sub(r'\s+format="[^"]*"', "", m.group(0))
        return m.group(0)

    return re.sub(r"<attr\b([^>]*?)(/>|>.*?</attr>)", attr, match.group(0), flags=re.S)


def main(base, out):
    classes = os.path.join(out, "classes")
    test_classes = os.path.join(out, "test-classes")
    unpacked = os.path.join(out, "aar")
    gen = os.path.join(out, "generated-sources", "r")
    for d in (unpacked, gen):
        shutil.rmtree(d, ignore_errors=True)
    for d in (classes, test_classes, unpacked, gen):
        os.makedirs(d, exist_ok=True)

    main_aars = sorted(os.listdir(os.path.join(out, "aars", "main")))
    args, packages = [], []
    for aar in main_aars:
        path = os.path.join(out, "aars", "main", aar)
        unpack_classes(path, classes)
        dest = os.path.join(unpacked, aar[:-4])
        with zipfile.ZipFile(path) as z:
            z.extractall(dest, [n for n in z.namelist() if n.startswith("res/") or n == "AndroidManifest.xml"])
        with open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8") as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        if os.path.isdir(os.path.join(dest, "res")):
            fix_res(os.path.join(dest, "res"))
            args += ["-S", os.path.join(dest, "res")]
        if package not in OWN_R:
            packages.append(package)
    for aar in sorted(os.listdir(os.path.join(out, "aars", "test"))):
        if aar not in main_aars:
            unpack_classes(os.path.join(out, "aars", "test", aar), test_classes)

    subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay",
                    "-M", os.path.join(base, "src", "main", "AndroidManifest.xml"),
                    "-I", FRAMEWORK, "-J", gen, "-F", os.path.join(out, "resources.ap_"),
                    "-S", os.path.join(base, "src", "main", "res")] + args
                   + ["--extra-packages", ":".join(packages)], check=True)


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])

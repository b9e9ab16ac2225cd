#!/usr/bin/env python3
"""Unpacks the AARs that Maven copied to target/aars and runs Debian's aapt over the app's and the
AARs' resources: R classes go to target/generated-sources/r, the resource package that Robolectric
loads to target/resources.ap_. Maven cannot put an AAR on a class path, so each AAR's classes are
unzipped into target/classes."""
import glob, os, re, shutil, struct, subprocess, sys, zipfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(root, "target")
unpacked = os.path.join(target, "aar")
classes = os.path.join(target, "classes")
framework = "/usr/share/android-framework-res/framework-res.apk"
# The old support library classes that the rating dialog is built on, and their AndroidX names. Its
# base dialog inflates appcompat's window layouts, which this app has only in AndroidX's form, so
# its classes are pointed at AndroidX, as the Android Gradle build's Jetifier does.
JETIFIED = {
    b"android/support/v7/app/AppCompatDialog": b"androidx/appcompat/app/AppCompatDialog",
    b"android/support/v4/content/ContextCompat": b"androidx/core/content/ContextCompat",
    b"android/support/v4/graphics/drawable/DrawableCompat": b"androidx/core/graphics/drawable/DrawableCompat",
}
# Size of each constant pool entry but UTF-8 by tag; longs and doubles take two slots.
CONSTANT_SIZES = {3: 5, 4: 5, 5: 9, 6: 9, 7: 3, 8: 3, 9: 5, 10: 5, 11: 5, 12: 5, 15: 4, 16: 3, 17: 5, 18: 5,
                  19: 3, 20: 3}


def jetify(data):
    """Rewrites the JETIFIED names in a class file's constant pool."""
    if not any(old in data for old in JETIFIED):
        return data
    count = struct.unpack(">H", data[8:10])[0]
    out, i, slot = [data[:10]], 10, 1
    while slot < count:
        tag = data[i]
        if tag == 1:
            length = struct.unpack(">H", data[i + 1:i + 3])[0]
            text = data[i + 3:i + 3 + length]
            for old, new in JETIFIED.items():
                text = text.replace(old, new)
            out.append(b"\x01" + struct.pack(">H", len(text)) + text)
            i += 3 + length
        else:
            out.append(data[i:i + CONSTANT_SIZES[tag]])
            i += CONSTANT_SIZES[tag]
            slot += 1 if tag in (5, 6) else 0
        slot += 1
    out.append(data[i:])
    return b"".join(out)


def unpack(aar):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(unpacked, name)
    stamp = os.path.join(out, ".done")
    if os.path.exists(stamp):
        return out
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    jars = [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar"))
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if entry.endswith(".class"):
                        path = os.path.join(classes, entry)
                        os.makedirs(os.path.dirname(path), exist_ok=True)
                        open(path, "wb").write(jetify(z.read(entry)))
                    elif entry.endswith(".kotlin_module"):
                        z.extract(entry, classes)
    fix_res(os.path.join(out, "res"))
    open(stamp, "w").close()
    return out


def fix_res(res):
    """aapt 10 reads neither a format on a redeclared android: attribute nor an id used before
    it is declared with @+id."""
    for path in glob.glob(os.path.join(res, "values*", "*.xml")):
        text = open(path, encoding="utf-8").read()
        fixed = re.sub(r'<attr format="[^"]*" (name="android:)', r"<attr \1", text)
        fixed = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", fixed)
        if fixed != text:
            open(path, "w", encoding="utf-8").write(fixed)
    for path in glob.glob(os.path.join(res, "layout*", "*.xml")):
        text = open(path, encoding="utf-8").read()
        fixed = text.replace('"@id/', '"@+id/')
        if fixed != text:
            open(path, "w", encoding="utf-8").write(fixed)


def package_of(manifest):
    match = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read())
    return match.group(1) if match else None


def main():
    os.makedirs(classes, exist_ok=True)
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar"))):
        out = unpack(aar)
        res = os.path.join(out, "res")
        manifest = os.path.join(out, "AndroidManifest.xml")
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)
        if os.path.exists(manifest):
            package = package_of(manifest)
            if package and package not in packages:
                packages.append(package)
    gen = os.path.join(target, "generated-sources", "r")
    os.makedirs(gen, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-J", gen, "-M", os.path.join(root, "src", "main", "AndroidManifest.xml"),
           "-S", os.path.join(root, "src", "main", "res")]
    for res in res_dirs:
        cmd += ["-S", res]
    cmd += ["-I", framework, "--extra-packages", ":".join(packages),
            "-F", os.path.join(target, "resources.ap_")]
    sys.exit(subprocess.call(cmd))


if __name__ == "__main__":
    main()

#!/usr/bin/env python3
"""Unpacks the AARs that Maven copied to target/aars and runs Debian's aapt over the app's and the
AARs' resources: R classes go to target/generated-sources/r, the resource package that Robolectric
loads to target/resources.ap_. Maven cannot put an AAR on a class path, so each AAR's classes are
unzipped into target/classes."""
import glob, os, re, shutil, subprocess, sys, zipfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(root, "target")
unpacked = os.path.join(target, "aar")
classes = os.path.join(target, "classes")
framework = "/usr/share/android-framework-res/framework-res.apk"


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
                    if entry.endswith(".class") or entry.endswith(".kotlin_module"):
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
        # The old support library's resources clash with AndroidX's; its R is still made, from
        # the AndroidX resources of the same names.
        if os.path.isdir(res) and os.listdir(res) and not os.path.basename(out).startswith(
                "com.android.support."):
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

#!/usr/bin/env python3
"""Build step for the Android side, run by Maven in generate-sources.

Unpacks the AARs that maven-dependency-plugin copied to target/aars (classes into target/classes),
runs Debian's aapt v1 once over src/main/res and every AAR's res to make yo.app's R and the binary
resource apk that Robolectric reads, writes each library's R from its own R.txt with the final ids,
and points Robolectric at the apk through test_config.properties.

usage: android_res.py <project dir> <target dir>
"""
import glob, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
base, target = sys.argv[1], sys.argv[2]
manifest = os.path.join(base, "src/main/AndroidManifest.xml")
unpacked = os.path.join(target, "aar")
gen = os.path.join(target, "generated-sources/r")
out = os.path.join(target, "android")
classes = os.path.join(target, "classes")
for d in (unpacked, gen, out):
    shutil.rmtree(d, ignore_errors=True)
    os.makedirs(d)
os.makedirs(classes, exist_ok=True)


def patch_res(res):
    """aapt v1 rejects three things that aapt2-built AARs hold; rewrite them to what it reads."""
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        folder = os.path.basename(os.path.dirname(path))
        with open(path, encoding="utf-8") as f:
            text = f.read()
        new = text
        if folder.startswith("values"):
            new = re.sub(r"<id name=", '<item type="id" name=', new)
            new = re.sub(r'(<item type="id" name="[^"]*")\s*/>', r"\1/>", new)
            new = re.sub(r'<attr [^>]*name="android:[^>]*>',
                         lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), new)
        else:
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(new)


def symbols(path):
    """The (kind, type, name, value) lines of an R.txt."""
    with open(path, encoding="utf-8") as f:
        return [line.rstrip("\n").split(" ", 3) for line in f]


libraries = []  # (package, R.txt)
res_dirs = [os.path.join(base, "src/main/res")]
for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar"))):
    dest = os.path.join(unpacked, os.path.basename(aar)[:-4])
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    for jar in [os.path.join(dest, "classes.jar")] + glob.glob(os.path.join(dest, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/")])
    res = os.path.join(dest, "res")
    if os.path.isdir(res) and os.listdir(res):
        patch_res(res)
        res_dirs.append(res)
    rtxt = os.path.join(dest, "R.txt")
    with open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8") as f:
        package = re.search(r'package="([^"]+)"', f.read()).group(1)
    if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
        libraries.append((package, rtxt))

cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", FRAMEWORK,
       "-J", gen, "--output-text-symbols", out, "-F", os.path.join(out, "resources.ap_")]
for res in res_dirs:
    if os.path.isdir(res):
        cmd += ["-S", res]
subprocess.run(cmd, check=True)

# Final ids of every resource, from the app's R.txt.
final = {(type_, name): (kind, value) for kind, type_, name, value in symbols(os.path.join(out, "R.txt"))}

written = {"yo.app"}
for package, rtxt in libraries:
    if package in written:
        continue
    written.add(package)
    types = {}
    for kind, type_, name, value in symbols(rtxt):
        kind, value = final.get((type_, name), (kind, value))
        types.setdefault(type_, []).append((kind, name, value))
    lines = ["package %s;" % package, "", "public final class R {"]
    for type_, entries in types.items():
        lines.append("  public static final class %s {" % type_)
        for kind, name, value in entries:
            if kind == "int[]":
                value = "{" + value.strip("{} ") + "}"
            lines.append("    public static final %s %s = %s;" % (kind, name, value))
        lines.append("  }")
    lines.append("}")
    folder = os.path.join(gen, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w", encoding="utf-8") as f:
        f.write("\n".join(lines) + "\n")

config = os.path.join(target, "test-classes/com/android/tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
    f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=yo.app\n"
            % (os.path.join(out, "resources.ap_"), manifest))

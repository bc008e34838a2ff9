#!/usr/bin/env python3
"""Build step for the Android parts that Maven lacks (run by exec-maven-plugin in generate-sources).

Maven has copied the library AARs to ANDROID_DIR/aar/main (the app's) and ANDROID_DIR/aar/all
(with the test ones). This script:
  1. runs Jetifier over pre-AndroidX AARs,
  2. puts each AAR's classes.jar and libs/*.jar into target/classes (test AARs: target/test-classes),
  3. merges the AAR manifests into the app's manifest (the app's entries win),
  4. compiles and links all resources with Debian's aapt2 into one resource apk and the app's R,
  5. writes an R class for each library package from its R.txt, with the app's ids,
  6. compiles the Cast framework stand-in (stubs/cast) into target/classes,
  7. writes Robolectric's test_config.properties.
Usage: android.py ANDROID_DIR LOCAL_MAVEN_REPOSITORY
"""
import glob
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile
import xml.etree.ElementTree as ET

ANDROID = "http://schemas.android.com/apk/res/android"
TOOLS = "http://schemas.android.com/tools"
NAME = "{%s}name" % ANDROID
PACKAGE = "com.jalreren.heart"
FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
ANDROID_ALL = "org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar"

out, m2 = sys.argv[1], sys.argv[2]
base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(base, "target")
ET.register_namespace("android", ANDROID)
ET.register_namespace("tools", TOOLS)


def run(*cmd):
    subprocess.run(cmd, check=True)


def fresh(path):
    shutil.rmtree(path, ignore_errors=True)
    os.makedirs(path)
    return path


def extract_jar(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for entry in z.namelist():
            if not entry.startswith("META-INF/") and not entry.endswith("/"):
                z.extract(entry, dest)


# 1 + 2: unpack (jetified where needed) and put the classes on the class paths
main_aars = {os.path.basename(p) for p in glob.glob(os.path.join(out, "aar/main/*.aar"))}
tools_cp = os.path.join(out, "tools", "*")
unpacked = fresh(os.path.join(out, "x"))
libraries = []
for aar in sorted(glob.glob(os.path.join(out, "aar/all/*.aar"))):
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        classes = z.read("classes.jar") if "classes.jar" in z.namelist() else None
    if classes:
        jar = zipfile.ZipFile(io.BytesIO(classes))
        code = b"".join(jar.read(entry) for entry in jar.namelist())
    # pre-AndroidX: names the support library and nothing of AndroidX
    if classes and b"android/support/" in code and b"androidx/" not in code:
        jetified = os.path.join(out, "x", name + ".aar")
        run("java", "-cp", tools_cp, os.path.join(base, "build", "Jetify.java"), aar, jetified)
        aar = jetified
    home = os.path.join(unpacked, name)
    with zipfile.ZipFile(aar) as z:
        z.extractall(home)
    dest = os.path.join(target, "classes" if name + ".aar" in main_aars else "test-classes")
    for jar in [os.path.join(home, "classes.jar")] + glob.glob(os.path.join(home, "libs", "*.jar")):
        if os.path.exists(jar):
            extract_jar(jar, dest)
    if name + ".aar" in main_aars:
        libraries.append(home)


# 3: manifest merge
def merge(into, element):
    for child in element:
        if child.get("{%s}node" % TOOLS) == "remove":
            continue
        same = [c for c in into if c.tag == child.tag and child.get(NAME) is not None
                and c.get(NAME) == child.get(NAME)]
        if same:
            merge(same[0], child)
        else:
            into.append(child)


app_manifest = ET.parse(os.path.join(base, "src/main/AndroidManifest.xml"))
app_root = app_manifest.getroot()
application = app_root.find("application")
for home in libraries:
    path = os.path.join(home, "AndroidManifest.xml")
    text = open(path, encoding="utf-8").read().replace("${applicationId}", PACKAGE)
    lib_root = ET.fromstring(text)
    for permission in lib_root.findall("uses-permission"):
        merge(app_root, [permission])
    if lib_root.find("application") is not None:
        merge(application, lib_root.find("application"))
merged_dir = fresh(os.path.join(out, "manifest"))
merged_manifest = os.path.join(merged_dir, "AndroidManifest.xml")
app_manifest.write(merged_manifest, encoding="utf-8", xml_declaration=True)

# 4: resources
flat = fresh(os.path.join(out, "flat"))
overlays = []
for i, res in enumerate([os.path.join(h, "res") for h in libraries] + [os.path.join(base, "src/main/res")]):
    if os.path.isdir(res) and os.listdir(res):
        zipped = os.path.join(flat, "%03d.zip" % i)
        run("aapt2", "compile", "--dir", res, "-o", zipped)
        overlays += ["-R", zipped]
assets = [a for a in [os.path.join(h, "assets") for h in libraries] + [os.path.join(base, "src/main/assets")]
          if os.path.isdir(a)]
gen = fresh(os.path.join(out, "gen"))
symbols = os.path.join(out, "R.txt")
apk = os.path.join(out, "resources.apk")
run("aapt2", "link", "-I", FRAMEWORK_RES, "--manifest", merged_manifest, "-o", apk, "--java", gen,
    "--auto-add-overlay", "--no-version-vectors", "--stable-ids", os.path.join(base, "build", "stable-ids.txt"),
    "--output-text-symbols", symbols, *[x for a in assets for x in ("-A", a)], *overlays)

# 5: library R classes
app_symbols = {}
for line in open(symbols, encoding="utf-8"):
    kind, rtype, rname, value = line.rstrip("\n").split(" ", 3)
    app_symbols[(rtype, rname)] = (kind, value)
packages = {}
for home in libraries:
    r_txt = os.path.join(home, "R.txt")
    package = ET.parse(os.path.join(home, "AndroidManifest.xml")).getroot().get("package")
    if not os.path.exists(r_txt) or package in (PACKAGE, "androidx.cardview"):
        continue
    for line in open(r_txt, encoding="utf-8"):
        parts = line.split(" ", 3)
        if len(parts) == 4 and (parts[1], parts[2]) in app_symbols:
            packages.setdefault(package, set()).add((parts[1], parts[2]))
for package, names in packages.items():
    folder = os.path.join(gen, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    types = {}
    for rtype, rname in sorted(names):
        kind, value = app_symbols[(rtype, rname)]
        java = "int[]" if kind == "int[]" else "int"
        types.setdefault(rtype, []).append("    public static final %s %s = %s;" % (
            java, rname, value.replace("{", "new int[] {") if kind == "int[]" else value))
    with open(os.path.join(folder, "R.java"), "w", encoding="utf-8") as f:
        f.write("package %s;\n\n/** Generated by build/android.py from the library's R.txt. */\npublic final class R {\n" % package)
        for rtype, lines in types.items():
            f.write("  public static final class %s {\n%s\n  }\n" % (rtype, "\n".join(lines)))
        f.write("}\n")

# 6: the Cast framework stand-in, compiled in place of the library it stands in for
cast = sorted(glob.glob(os.path.join(base, "stubs/cast/**/*.java"), recursive=True))
if cast:
    run("javac", "-nowarn", "-d", os.path.join(target, "classes"),
        "-cp", os.pathsep.join([os.path.join(target, "classes"), os.path.join(m2, ANDROID_ALL)]), *cast)

# 7: where Robolectric finds the app
config = fresh(os.path.join(out, "test-config", "com", "android", "tools"))
with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
    f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
            % (merged_manifest, apk, PACKAGE))

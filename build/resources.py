#!/usr/bin/env python3
"""Build step (generate-sources): unpacks the AARs that Maven resolved, puts their classes into
target/classes, filters their res/ folders so that Debian's aapt (v1, API 29) accepts them, and
links them with the app's src/main/res and manifest into target/resources.ap_, generating the
library R classes. It also writes Robolectric's test_config.properties.

usage: resources.py TARGET_DIR FRAMEWORK_RES_APK
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

target, framework = sys.argv[1], sys.argv[2]
root = os.path.dirname(target)
main = os.path.join(root, "src", "main")
aars = [p for p in open(os.path.join(target, "aars.txt")).read().strip().split(os.pathsep) if p]
classes = os.path.join(target, "classes")
os.makedirs(classes, exist_ok=True)

ID_DECL = re.compile(r'<item[^>]*type="id"[^>]*name="([^"]+)"|<item[^>]*name="([^"]+)"[^>]*type="id"')
NEW_ID = re.compile(r'@\+id/([A-Za-z0-9_.]+)')
R_USE = re.compile(rb'([a-z][a-z0-9_]*(?:/[a-z0-9_]+)+)/R\$')


def filtered_copy(src, dst):
    """Copies an AAR's res/ with the rules aapt v1 needs (see BUILD-NOTES.md)."""
    macros = {}
    for d in os.listdir(src):
        if d.startswith("values"):
            for f in os.listdir(os.path.join(src, d)):
                text = open(os.path.join(src, d, f), encoding="utf-8").read()
                macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
    for d in os.listdir(src):
        if re.search(r"-v(3\d|[4-9]\d)$", d):
            continue
        os.makedirs(os.path.join(dst, d), exist_ok=True)
        for f in os.listdir(os.path.join(src, d)):
            s, t = os.path.join(src, d, f), os.path.join(dst, d, f)
            if not f.endswith(".xml"):
                shutil.copyfile(s, t)
                continue
            text = open(s, encoding="utf-8").read()
            text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)
            text = re.sub(r"[ \t]*<macro [^>]*>[^<]*</macro>\n?", "", text)
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<attr [^>]*name="android:[^>]*>',
                          lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), text)
            text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                          r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
            open(t, "w", encoding="utf-8").write(text)


res_dirs, referenced = [], set()
for aar in aars:
    name = os.path.basename(aar)[:-4]
    out = os.path.join(target, "aars", name)
    if not os.path.exists(out + ".done"):
        shutil.rmtree(out, ignore_errors=True)
        zipfile.ZipFile(aar).extractall(out)
        jars = [os.path.join(out, "classes.jar")] if os.path.exists(os.path.join(out, "classes.jar")) else []
        libs = os.path.join(out, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
        uses = set()
        for jar in jars:
            with zipfile.ZipFile(jar) as z:
                for e in z.namelist():
                    if e.endswith(".class"):
                        uses.update(m.decode() for m in R_USE.findall(z.read(e)))
                z.extractall(classes, [e for e in z.namelist()
                                       if not e.startswith("META-INF/") or e.endswith(".kotlin_module")])
        if os.path.isdir(os.path.join(out, "res")):
            filtered_copy(os.path.join(out, "res"), os.path.join(out, "res-aapt"))
        open(out + ".done", "w").write("\n".join(sorted(uses)))
    referenced.update(x for x in open(out + ".done").read().split("\n") if x)
    if os.path.isdir(os.path.join(out, "res-aapt")):
        res_dirs.append(os.path.join(out, "res-aapt"))

# The library packages whose R the libraries' code or the app uses.
referenced.add("com/google/android/material")
packages = sorted(p.replace("/", ".") for p in referenced if p not in ("com/galnotix/app", "android"))

# Every @+id/ declared up front, except ids that values already declare.
declared, wanted = set(), set()
for d in [os.path.join(main, "res")] + res_dirs:
    for sub, _, files in os.walk(d):
        for f in files:
            if f.endswith(".xml"):
                text = open(os.path.join(sub, f), encoding="utf-8").read()
                wanted.update(NEW_ID.findall(text))
                if os.path.basename(sub).startswith("values"):
                    declared.update(a or b for a, b in ID_DECL.findall(text))
ids = os.path.join(target, "ids-res", "values")
os.makedirs(ids, exist_ok=True)
with open(os.path.join(ids, "ids.xml"), "w") as f:
    f.write("<resources>\n" + "".join('  <item type="id" name="%s"/>\n' % i for i in sorted(wanted - declared)) + "</resources>\n")

# Framework attrs newer than API 29, a stub of the framework package: lStar (API 31) for core's
# styleables, dataExtractionRules (API 31) for the manifest.
stub = os.path.join(target, "lstar")
if not os.path.exists(os.path.join(stub, "lstar.apk")):
    os.makedirs(os.path.join(stub, "res", "values"), exist_ok=True)
    open(os.path.join(stub, "AndroidManifest.xml"), "w").write('<manifest package="android"/>\n')
    open(os.path.join(stub, "res", "values", "attrs.xml"), "w").write(
        '<resources>\n  <attr name="lStar" format="float"/>\n'
        '  <public type="attr" name="lStar" id="0x01010647"/>\n'
        '  <attr name="dataExtractionRules" format="reference"/>\n'
        '  <public type="attr" name="dataExtractionRules" id="0x0101063e"/>\n</resources>\n')
    subprocess.run(["aapt", "package", "-f", "-x", "-M", os.path.join(stub, "AndroidManifest.xml"),
                    "-S", os.path.join(stub, "res"), "-F", os.path.join(stub, "lstar.apk")], check=True)

gen = os.path.join(target, "generated-sources", "r")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
       "-M", os.path.join(main, "AndroidManifest.xml"), "-S", os.path.join(main, "res"),
       "-S", os.path.dirname(ids)]
for d in res_dirs:
    cmd += ["-S", d]
if os.path.isdir(os.path.join(main, "assets")):
    cmd += ["-A", os.path.join(main, "assets")]
cmd += ["-I", framework, "-I", os.path.join(stub, "lstar.apk"), "--extra-packages", ":".join(packages),
        "-J", gen, "-F", os.path.join(target, "resources.ap_")]
r = subprocess.run(cmd, capture_output=True, text=True)
errors = [l for l in r.stderr.splitlines() if "entry count" not in l and "beyond type entryCount" not in l]
if r.returncode != 0:
    sys.exit("\n".join(errors) or "aapt failed")
# The app keeps its own hand-written R.java.
os.remove(os.path.join(gen, "com", "galnotix", "app", "R.java"))

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.galnotix.app\n"
            % (os.path.join(target, "resources.ap_"), os.path.join(main, "AndroidManifest.xml")))

#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied
to target/aar/{main,test}, runs Debian's aapt over the app's and the AARs' resources (R for the app
and for each AAR package, plus the resource table), and writes Robolectric's test_config.properties
with a merged manifest. Usage: android.py <project dir> <target dir>"""
import os, re, shutil, subprocess, sys, zipfile

base, target = sys.argv[1], sys.argv[2]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
gen = os.path.join(target, "generated-sources", "r")
work = os.path.join(target, "android")


def unpack(kind, classes_dir):
    """Unzips each AAR's classes and jars into classes_dir; returns [(package, res dir, manifest)]."""
    found = []
    aar_dir = os.path.join(target, "aar", kind)
    if not os.path.isdir(aar_dir):
        return found
    for name in sorted(os.listdir(aar_dir)):
        if not name.endswith(".aar") or kind == "test" and os.path.exists(os.path.join(target, "aar", "main", name)):
            continue
        out = os.path.join(work, kind, name[:-4])
        if not os.path.isdir(out):
            with zipfile.ZipFile(os.path.join(aar_dir, name)) as aar:
                aar.extractall(out)
            jars = [os.path.join(out, "classes.jar")]
            libs = os.path.join(out, "libs")
            if os.path.isdir(libs):
                jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
            for jar in jars:
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        z.extractall(classes_dir, [m for m in z.namelist() if not re.match(r"META-INF/(MANIFEST\.MF|.*\.(SF|RSA|DSA))$", m)])
            fix_values(os.path.join(out, "res"))
        manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        found.append((package, os.path.join(out, "res"), manifest))
    return found


def fix_values(res):
    """aapt 10 rejects <id name="x"/> and the API 31 attribute android:lStar in library values."""
    if not os.path.isdir(res):
        return
    for folder in os.listdir(res):
        if not folder.startswith("values"):
            continue
        for f in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, f)
            text = open(path, encoding="utf-8").read()
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
            fixed = "\n".join(l for l in fixed.split("\n") if "android:lStar" not in l)
            if fixed != text:
                open(path, "w", encoding="utf-8").write(fixed)


main = unpack("main", os.path.join(target, "classes"))
test = unpack("test", os.path.join(target, "test-classes"))

# Robolectric's manifest: the app's own, with the <application> children of the test AARs.
app_manifest = open(os.path.join(base, "src/main/AndroidManifest.xml"), encoding="utf-8").read()
extra = ""
for _, _, manifest in test:
    m = re.search(r"<application[^>]*?(?<!/)>(.*)</application>", manifest, re.S)
    if m:
        extra += m.group(1)
merged_dir = os.path.join(work, "merged")
os.makedirs(merged_dir, exist_ok=True)
merged = os.path.join(merged_dir, "AndroidManifest.xml")
open(merged, "w", encoding="utf-8").write(app_manifest.replace("</application>", extra + "</application>", 1))

# aapt 10 knows the framework of API 29: newer manifest attributes are left out of its copy only.
# Robolectric's package manager reads the manifest inside the .ap_, so aapt compiles the merged one
# (without the test activities' own themes: the test AARs' res is not given to aapt).
aapt_dir = os.path.join(work, "aapt")
os.makedirs(aapt_dir, exist_ok=True)
aapt_manifest = os.path.join(aapt_dir, "AndroidManifest.xml")
test_children = re.sub(r'\s+android:theme="@style/[^"]*"', "", extra)
open(aapt_manifest, "w", encoding="utf-8").write(
    re.sub(r'\s+android:(localeConfig|foregroundServiceType)="[^"]*"', "",
           app_manifest.replace("</application>", test_children + "</application>", 1)))

shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
apk = os.path.join(target, "resources.ap_")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", aapt_manifest, "-S", os.path.join(base, "src/main/res")]
for _, res, _ in main:
    if os.path.isdir(res):
        cmd += ["-S", res]
packages = sorted({p for p, _, _ in main} - {"dev.obvolio.station"})
cmd += ["-I", FRAMEWORK, "-J", gen, "--extra-packages", ":".join(packages), "-F", apk]
subprocess.run(cmd, check=True)

# ColorStateList inflation reads ColorStateListItem_android_lStar, dropped above with its attribute.
core_r = os.path.join(gen, "androidx", "core", "R.java")
text = open(core_r, encoding="utf-8").read()
index = re.search(r"int ColorStateListItem_lStar\s*=\s*(\d+);", text).group(1)
text = text.replace("public static final int ColorStateListItem_lStar",
                    "public static final int ColorStateListItem_android_lStar=%s;\n    public static final int ColorStateListItem_lStar" % index, 1)
open(core_r, "w", encoding="utf-8").write(text)

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
    f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=dev.obvolio.station\n" % (merged, apk))

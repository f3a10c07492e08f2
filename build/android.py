#!/usr/bin/env python3
"""Android part of the Maven build: explodes the AndroidX AARs onto the class path and compiles the
app's and the libraries' resources with Debian's aapt (v1), so Robolectric and every R class see
one resource table.

Run by exec-maven-plugin at generate-sources: build/android.py TARGET_SDK
"""
import glob, hashlib, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.dranevex.paroletta"

root = os.path.abspath(os.path.join(os.path.dirname(__file__), ".."))
os.chdir(root)
target_sdk = sys.argv[1]
t = "target"
inputs = sorted(glob.glob(f"{t}/aar/all/*.aar")) + sorted(
    os.path.join(d, f) for top in ("src/main/res", "src/main/assets") for d, _, fs in os.walk(top) for f in fs
) + ["src/main/AndroidManifest.xml", "src/main/java/com/dranevex/paroletta/R.java"]
signature = hashlib.sha256("\n".join(f"{p} {os.path.getmtime(p)}" for p in inputs).encode()).hexdigest()
stamp = f"{t}/aar/stamp"
if os.path.isfile(stamp) and open(stamp).read() == signature and os.path.isfile(f"{t}/resources.ap_"):
    sys.exit(0)

main = {os.path.basename(p) for p in glob.glob(f"{t}/aar/main/*.aar")}
shutil.rmtree(f"{t}/aar/res", ignore_errors=True)
shutil.rmtree(f"{t}/generated-sources/r", ignore_errors=True)
res_dirs, packages = [], []
for aar in inputs:
    if not aar.endswith(".aar"):
        continue
    name = os.path.basename(aar)
    classes = f"{t}/classes" if name in main else f"{t}/test-classes"
    os.makedirs(classes, exist_ok=True)
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                with z.open(entry) as jar, zipfile.ZipFile(jar) as j:
                    j.extractall(classes)
        manifest = z.read("AndroidManifest.xml").decode()
        rtxt = z.read("R.txt").decode() if "R.txt" in z.namelist() else ""
        # Only the app's libraries bring resources; the test libraries' R is for activities not used here.
        if name not in main or not rtxt.strip():
            continue
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
        res = f"{t}/aar/res/{name[:-4]}"
        for entry in z.namelist():
            if not entry.startswith("res/") or entry.endswith("/"):
                continue
            data = z.read(entry)
            if "/values" in entry and entry.endswith(".xml"):
                # aapt v1 reads neither <id> tags nor the API-31 android:lStar attribute.
                text = re.sub(r"<id name=", '<item type="id" name=', data.decode())
                text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
                data = text.encode()
            path = os.path.join(res, entry)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            open(path, "wb").write(data)
        if os.path.isdir(f"{res}/res"):
            res_dirs.append(f"{res}/res")

gen = f"{t}/generated-sources/r"
os.makedirs(gen, exist_ok=True)
# android:dataExtractionRules is an API-31 attribute, missing from the API-29 framework-res that aapt links
# against; aapt gets the manifest without it (Robolectric reads the whole one).
manifest = re.sub(r'\s*android:dataExtractionRules="[^"]*"', "", open("src/main/AndroidManifest.xml").read())
open(f"{t}/AndroidManifest.xml", "w").write(manifest)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", f"{t}/AndroidManifest.xml", "-S", "src/main/res"]
for d in res_dirs:
    cmd += ["-S", d]
cmd += ["-A", "src/main/assets", "-I", FRAMEWORK, "--min-sdk-version", "26", "--target-sdk-version", target_sdk,
        "--extra-packages", ":".join(sorted(set(packages) - {APP_PACKAGE})), "-J", gen, "-F", f"{t}/resources.ap_"]
subprocess.run(cmd, check=True)

# The committed R.java keeps its ids: aapt's app R must give each of its fields the same value.
app_r = f"{gen}/{APP_PACKAGE.replace('.', '/')}/R.java"


def fields(path):
    out, kind = {}, None
    for line in open(path):
        m = re.search(r"class (\w+) \{", line)
        if m:
            kind = m.group(1)
        m = re.search(r"public static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);", line)
        if m:
            out[f"{kind}.{m.group(1)}"] = int(m.group(2), 0)
    return out


made = fields(app_r)
wrong = {k: v for k, v in fields("src/main/java/com/dranevex/paroletta/R.java").items() if made.get(k) != v}
if wrong:
    sys.exit(f"aapt gave other ids than R.java: { {k: made.get(k) for k in wrong} }")
os.remove(app_r)

config = f"{t}/test-classes/com/android/tools"
os.makedirs(config, exist_ok=True)
open(f"{config}/test_config.properties", "w").write(
    f"android_merged_manifest={root}/src/main/AndroidManifest.xml\n"
    f"android_merged_assets={root}/src/main/assets\n"
    f"android_resource_apk={root}/{t}/resources.ap_\n"
    f"android_custom_package={APP_PACKAGE}\n"
)
open(stamp, "w").write(signature)

#!/usr/bin/env python3
"""Build step (run by Maven at generate-sources): unpacks the AARs that maven-dependency-plugin copied
to target/aar, puts their classes in target/classes, mends the parts of their resources that Debian's
aapt (v1) rejects, links them with src/main/res into R and a resources APK, and writes the
test_config.properties through which Robolectric finds them.
Usage: link_resources.py <target dir>"""
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "v3.smarttech.fms4.user"


def mend_resources(res):
    for folder in os.listdir(res):
        path = os.path.join(res, folder)
        version = re.search(r"-v(\d+)", folder)
        if version and int(version.group(1)) >= 30:
            shutil.rmtree(path)
            continue
        for name in os.listdir(path):
            if not name.endswith(".xml"):
                continue
            file = os.path.join(path, name)
            with open(file, encoding="utf-8") as f:
                text = f.read()
            if folder.startswith("values"):
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'(<attr\b[^>]*name="android:[^"]*"[^>]*?)\s+format="[^"]*"', r"\1", text)
                text = re.sub(r'(<attr\b[^>]*?)\s+format="[^"]*"([^>]*name="android:[^"]*")', r"\1\2", text)
                text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                              r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
            elif folder.startswith("layout"):
                text = text.replace('"@id/', '"@+id/')
            with open(file, "w", encoding="utf-8") as f:
                f.write(text)


def main(target):
    aar_dir = os.path.join(target, "aar")
    classes = os.path.join(target, "classes")
    os.makedirs(classes, exist_ok=True)
    res_dirs, packages = [], []
    for aar in sorted(f for f in os.listdir(aar_dir) if f.endswith(".aar")):
        unpacked = os.path.join(aar_dir, aar[:-4])
        if not os.path.isdir(unpacked):
            with zipfile.ZipFile(os.path.join(aar_dir, aar)) as z:
                z.extractall(unpacked)
            if os.path.isdir(os.path.join(unpacked, "res")):
                mend_resources(os.path.join(unpacked, "res"))
        jars = [os.path.join(unpacked, "classes.jar")]
        libs = os.path.join(unpacked, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
        for jar in jars:
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/")])
        if os.path.isdir(os.path.join(unpacked, "res")):
            res_dirs.append(os.path.join(unpacked, "res"))
        with open(os.path.join(unpacked, "AndroidManifest.xml"), encoding="utf-8") as f:
            packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))

    base = os.path.dirname(os.path.abspath(target))
    manifest = os.path.join(base, "src/main/AndroidManifest.xml")
    r_dir = os.path.join(target, "generated-sources/r")
    apk = os.path.join(target, "resources.ap_")
    os.makedirs(r_dir, exist_ok=True)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
               "-S", os.path.join(base, "src/main/res")]
    for res in res_dirs:
        command += ["-S", res]
    command += ["-I", FRAMEWORK, "-J", r_dir, "-F", apk,
                "--extra-packages", ":".join(p for p in dict.fromkeys(packages) if p != APP_PACKAGE)]
    subprocess.run(command, check=True)

    config = os.path.join(classes, "com/android/tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write(f"android_resource_apk={apk}\nandroid_merged_manifest={manifest}\n"
                f"android_custom_package={APP_PACKAGE}\n")


if __name__ == "__main__":
    main(os.path.abspath(sys.argv[1]))

#!/usr/bin/env python3
"""Between the two Maven passes: unpacks the AARs that the first pass copied to target/android/aars,
merges their classes into aar-classes.jar, mends the library resources that Debian's aapt v1 can't
read, runs aapt over the app's and the libraries' resources (resources.ap_ and every package's R)
and compiles all R classes into r-classes.jar."""
import glob, os, re, shutil, subprocess, zipfile
import xml.etree.ElementTree as ET

OUT = "target/android"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
NS = {"android": "http://schemas.android.com/apk/res/android", "aapt": "http://schemas.android.com/aapt",
      "tools": "http://schemas.android.com/tools", "app": "http://schemas.android.com/apk/res-auto"}
for prefix, uri in NS.items():
    ET.register_namespace(prefix, uri)
AAPT_ATTR = "{%s}attr" % NS["aapt"]
FOLDER = {"drawable": "drawable", "animation": "animator", "interpolator": "interpolator"}


def outline(path):
    """Moves each <aapt:attr> inline resource out into a file of its own and points the attribute at it."""
    tree = ET.parse(path)
    folder, name = os.path.split(path)
    name = os.path.splitext(name)[0]
    count = 0
    for parent in list(tree.iter()):
        for attr in [c for c in parent if c.tag == AAPT_ATTR]:
            local = attr.get("name").split(":")[1]
            kind = FOLDER[local]
            target = os.path.join(os.path.dirname(folder), kind)
            os.makedirs(target, exist_ok=True)
            count += 1
            new = "%s_inline_%d" % (name, count)
            out = os.path.join(target, new + ".xml")
            ET.ElementTree(list(attr)[0]).write(out, encoding="utf-8", xml_declaration=True)
            outline(out)
            parent.set("{%s}%s" % (NS["android"], local), "@%s/%s" % (kind, new))
            parent.remove(attr)
    tree.write(path, encoding="utf-8", xml_declaration=True)


def mend(res):
    for path in glob.glob(res + "/**/*.xml", recursive=True):
        text = open(path, encoding="utf-8").read()
        fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        fixed = re.sub(r'<attr format="[^"]*" (name="android:)', r"<attr \1", fixed)
        fixed = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", fixed)
        if "/layout" in path:
            fixed = fixed.replace('"@id/', '"@+id/')
        if fixed != text:
            open(path, "w", encoding="utf-8").write(fixed)
        if "aapt:attr" in fixed:
            outline(path)


def main():
    for d in ("x", "classes", "gen", "r"):
        shutil.rmtree(os.path.join(OUT, d), ignore_errors=True)
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(OUT + "/aars/*.aar")):
        unpacked = os.path.join(OUT, "x", os.path.basename(aar)[:-4])
        zipfile.ZipFile(aar).extractall(unpacked)
        for jar in [unpacked + "/classes.jar"] + glob.glob(unpacked + "/libs/*.jar"):
            if os.path.exists(jar):
                zipfile.ZipFile(jar).extractall(OUT + "/classes")
        manifest = open(unpacked + "/AndroidManifest.xml", encoding="utf-8").read()
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
        if os.path.isdir(unpacked + "/res") and os.listdir(unpacked + "/res"):
            mend(unpacked + "/res")
            res_dirs.append(unpacked + "/res")
    subprocess.run(["jar", "cf", OUT + "/aar-classes.jar", "-C", OUT + "/classes", "."], check=True)
    os.makedirs(OUT + "/gen")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"]
    for res in res_dirs:
        cmd += ["-S", res]
    extra = sorted(set(packages) - {"com.solvivo"}) + ["com.solvivo.sphereviewer"]
    cmd += ["-I", FRAMEWORK, "-J", OUT + "/gen", "--custom-package", "com.solvivo",
            "--extra-packages", ":".join(extra), "-F", OUT + "/resources.ap_"]
    subprocess.run(cmd, check=True)
    sources = glob.glob(OUT + "/gen/**/R.java", recursive=True)
    subprocess.run(["javac", "-nowarn", "-source", "8", "-target", "8", "-d", OUT + "/r"] + sources, check=True)
    subprocess.run(["jar", "cf", OUT + "/r-classes.jar", "-C", OUT + "/r", "."], check=True)


if __name__ == "__main__":
    main()

#!/usr/bin/env python3
"""Packages the app's resources with the libraries' ones through Debian's aapt2.

Unpacks each AAR of target/aar (classes into target/classes, res into target/libres), pins the
app's resources to the ids of the first commit's R.java through aapt2's stable ids (aapt 1 can't:
it wants attr as the first type, where R.java has anim), and links everything into the resources
file Robolectric loads. Run from the project root (Maven does).
"""
import glob, os, re, shutil, subprocess, zipfile

T = "target"
APP_R = "src/main/java/com/app/myaigirlfriend/R.java"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack_aars():
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(T + "/aar/*.aar")):
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            manifest = z.read("AndroidManifest.xml").decode("utf-8")
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
            if "classes.jar" in names:
                jar = T + "/aar-classes/" + name + ".jar"
                os.makedirs(os.path.dirname(jar), exist_ok=True)
                with open(jar, "wb") as f:
                    f.write(z.read("classes.jar"))
                with zipfile.ZipFile(jar) as cj:
                    cj.extractall(T + "/classes", [n for n in cj.namelist() if not n.startswith("META-INF/")])
            res = [n for n in names if n.startswith("res/") and not n.endswith("/")]
            if res:
                out = T + "/libres/" + name
                shutil.rmtree(out, ignore_errors=True)
                z.extractall(out, res)
                res_dirs.append(out + "/res")
    return res_dirs, packages


def defined_resources(res):
    """(type, R field name) of every resource that src/main/res defines, to its own name."""
    found = {}
    value_types = {"string": "string", "integer": "integer", "color": "color", "style": "style",
                   "dimen": "dimen", "bool": "bool", "string-array": "array", "integer-array": "array", "array": "array"}
    for folder in os.listdir(res):
        kind = folder.split("-")[0]
        for path in glob.glob(os.path.join(res, folder, "*")):
            text = open(path, encoding="utf-8", errors="ignore").read() if path.endswith(".xml") else ""
            for name in re.findall(r'"@\+id/([A-Za-z0-9_]+)"', text):
                found[("id", name)] = name
            if kind != "values":
                found[(kind, os.path.basename(path).split(".")[0])] = os.path.basename(path).split(".")[0]
                continue
            for tag, name in re.findall(r'<([a-z-]+)\s+name="([^"]+)"', text):
                if tag in value_types:
                    found[(value_types[tag], name.replace(".", "_"))] = name
            for tag, name in re.findall(r'<item\s+type="([a-z]+)"\s+name="([^"]+)"', text):
                found[(tag, name)] = name
    return found


def write_stable_ids(res, path):
    """Pins each resource the app defines to the number the first commit's R.java gives it."""
    pins, kind = [], None
    defined = defined_resources(res)
    for line in open(APP_R, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
        m = re.match(r"\s*public static int (\w+) = (\d+);", line)
        if m and (kind, m.group(1)) in defined:
            pins.append("com.app.myaigirlfriend:%s/%s = 0x%08x" % (kind, defined[(kind, m.group(1))], int(m.group(2))))
    with open(path, "w", encoding="utf-8") as f:
        f.write("\n".join(pins) + "\n")


def main():
    lib_res, packages = unpack_aars()
    flat = T + "/flat"
    shutil.rmtree(flat, ignore_errors=True)
    os.makedirs(flat)
    units = []
    for i, d in enumerate(lib_res + ["src/main/res"]):
        unit = "%s/%02d.zip" % (flat, i)
        subprocess.run(["aapt2", "compile", "--dir", d, "-o", unit], check=True)
        units += ["-R", unit]
    write_stable_ids("src/main/res", T + "/stable-ids.txt")
    gen = T + "/generated-sources/r"
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    subprocess.run(["aapt2", "link", "-o", T + "/resources.ap_", "-I", FRAMEWORK,
                    "--manifest", "src/main/AndroidManifest.xml", "--warn-manifest-validation", "--java", gen, "--auto-add-overlay",
                    "--stable-ids", T + "/stable-ids.txt",
                    "--extra-packages", ":".join(p for p in packages if p != "com.app.myaigirlfriend")] + units,
                   check=True)
    # The first commit's R.java is the app's R class.
    os.remove(gen + "/com/app/myaigirlfriend/R.java")


main()

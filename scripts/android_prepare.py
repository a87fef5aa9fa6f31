#!/usr/bin/env python3
"""Build steps Maven has no plugin for, for an Android app built with Maven and run under Robolectric.

  main: copies the sources that are in the build to target/src-build (leaving out those listed in
        scripts/build-excludes.txt), unpacks the AARs' classes into target/classes, makes R and
        target/resources.ap_ with Debian's aapt from the app's res and the AARs' res (rewriting
        what this Android-10 aapt can't read), compiles R, and builds the JNI stand-ins (stubs/native).
  test: unpacks the test AARs into target/test-classes and writes Robolectric's test_config.properties.
Each step is skipped when its inputs haven't changed.
"""
import glob, hashlib, os, re, shutil, subprocess, sys, zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, "target")
APP_PACKAGE = "com.bradatra.leltekultrasound"
FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
# R classes that library code or the app reads besides its own and the AARs' packages.
EXTRA_R_PACKAGES = ["com.lxj.xpopup"]


def run(cmd, **kw):
    print("+", " ".join(cmd[:3]), "...", flush=True)
    subprocess.run(cmd, check=True, **kw)


def digest(paths):
    h = hashlib.sha1()
    for p in sorted(paths):
        h.update(p.encode())
        if os.path.isfile(p):
            st = os.stat(p)
            h.update(f"{st.st_size}:{st.st_mtime_ns}".encode())
    return h.hexdigest()


def files_under(*dirs):
    out = []
    for d in dirs:
        for root, _, names in os.walk(d):
            out += [os.path.join(root, n) for n in names]
    return out


def up_to_date(stamp, key):
    path = os.path.join(TARGET, "stamps", stamp)
    return os.path.exists(path) and open(path).read() == key


def mark(stamp, key):
    os.makedirs(os.path.join(TARGET, "stamps"), exist_ok=True)
    with open(os.path.join(TARGET, "stamps", stamp), "w") as f:
        f.write(key)


# ---------------------------------------------------------------- sources
def copy_sources():
    excludes = set()
    ex_file = os.path.join(BASE, "scripts", "build-excludes.txt")
    for line in open(ex_file):
        line = line.split("#", 1)[0].strip()
        if line:
            excludes.add(line)
    out = os.path.join(TARGET, "src-build")
    shutil.rmtree(out, ignore_errors=True)
    for root_name in ("src/main/java", "stubs/java"):
        root = os.path.join(BASE, root_name)
        for path in files_under(root):
            rel = os.path.relpath(path, root)
            if rel in excludes or not (rel.endswith(".java") or rel.endswith(".kt")):
                continue
            dest = os.path.join(out, rel)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            shutil.copy2(path, dest)


# ---------------------------------------------------------------- AARs
def unpack_aars(aar_dir, classes_dir, unpack_root):
    aars = sorted(glob.glob(os.path.join(aar_dir, "*.aar")))
    key = digest(aars)
    if up_to_date(os.path.basename(unpack_root), key) and os.path.isdir(classes_dir):
        return aars
    os.makedirs(classes_dir, exist_ok=True)
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        dest = os.path.join(unpack_root, name)
        shutil.rmtree(dest, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(dest)
        for jar in [os.path.join(dest, "classes.jar")] + glob.glob(os.path.join(dest, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    for info in z.infolist():
                        n = info.filename
                        if n.endswith("/") or n == "module-info.class" or n.startswith("META-INF/versions/"):
                            continue
                        if n.startswith("META-INF/") and not n.endswith(".kotlin_module") and "services/" not in n:
                            continue
                        z.extract(info, classes_dir)
    mark(os.path.basename(unpack_root), key)
    return aars


# ---------------------------------------------------------------- resources
ANDROID_ATTRS = None


def android_attrs():
    global ANDROID_ATTRS
    if ANDROID_ATTRS is None:
        dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK_RES], capture_output=True, text=True).stdout
        ANDROID_ATTRS = set(re.findall(r"spec resource 0x[0-9a-f]+ android:attr/(\w+)", dump))
    return ANDROID_ATTRS


def too_new(folder):
    m = re.search(r"-v(\d+)(?:-|$)", folder)
    return bool(m and int(m.group(1)) >= 30)


def rewrite_res(src, dest):
    """Copies an AAR's res, rewriting the parts Debian's (Android 10) aapt rejects."""
    known = android_attrs()
    macros = {}
    for path in glob.glob(os.path.join(src, "values*", "*.xml")):
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(path, encoding="utf-8").read()):
            macros[name] = value.strip()
    for folder in os.listdir(src):
        if too_new(folder):
            continue
        for path in glob.glob(os.path.join(src, folder, "*")):
            out = os.path.join(dest, folder, os.path.basename(path))
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if not path.endswith(".xml"):
                shutil.copy2(path, out)
                continue
            text = open(path, encoding="utf-8").read()
            text = re.sub(r"<!--.*?-->", "", text, flags=re.S)
            text = re.sub(r'<macro name="[^"]+">[^<]*</macro>\s*', "", text)
            for _ in range(3):
                text = re.sub(r"@macro/([\w.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)
            text = re.sub(r"<id name=", '<item type="id" name=', text)
            text = re.sub(r'<dimen name="([^"]+)">(-?[\d.]+%p?)</dimen>',
                          r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
            if folder.startswith("layout") or folder.startswith("menu"):
                text = text.replace('"@id/', '"@+id/')
            # android: attributes newer than API 29
            text = re.sub(r'\s+android:(\w+)="[^"]*"',
                          lambda m: m.group(0) if m.group(1) in known else "", text)
            text = re.sub(r'<item name="android:(\w+)"[^>]*>[^<]*</item>\s*',
                          lambda m: m.group(0) if m.group(1) in known else "", text)
            text = re.sub(r'<item name="android:(\w+)"[^>]*/>\s*',
                          lambda m: m.group(0) if m.group(1) in known else "", text)
            text = re.sub(r"\?android:attr/(\w+)", lambda m: m.group(0) if m.group(1) in known else "@null", text)

            def styleable(m):
                body, seen, out_attrs = m.group(2), set(), []
                for a in re.findall(r"<attr\b[^>]*?(?:/>|>.*?</attr>)", body, re.S):
                    name = re.search(r'name="([^"]+)"', a).group(1)
                    if name in seen:
                        continue
                    seen.add(name)
                    if name.startswith("android:"):
                        if name[8:] == "lStar":
                            a = '<attr name="lstarPlaceholder" format="float"/>'
                        elif name[8:] not in known:
                            continue
                        else:
                            a = re.sub(r'\s+format="[^"]*"', "", a)
                    out_attrs.append(a)
                return m.group(1) + "\n".join(out_attrs) + "</declare-styleable>"
            text = re.sub(r'(<declare-styleable\b[^>]*>)(.*?)</declare-styleable>', styleable, text, flags=re.S)
            with open(out, "w", encoding="utf-8") as f:
                f.write(text)


def aar_package(unpacked):
    manifest = os.path.join(unpacked, "AndroidManifest.xml")
    if not os.path.exists(manifest):
        return None
    m = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read())
    return m.group(1) if m else None


def make_resources(aars):
    unpack_root = os.path.join(TARGET, "aar-unpacked")
    app_res = os.path.join(BASE, "src", "main", "res")
    manifest = os.path.join(BASE, "src", "main", "AndroidManifest.xml")
    inputs = files_under(app_res) + [manifest] + aars + [os.path.abspath(__file__)]
    key = digest(inputs)
    gen = os.path.join(TARGET, "gen-r")
    if up_to_date("resources", key) and os.path.exists(os.path.join(TARGET, "resources.ap_")):
        return False
    res_root = os.path.join(TARGET, "aar-res")
    shutil.rmtree(res_root, ignore_errors=True)
    res_dirs, packages = [], []
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        unpacked = os.path.join(unpack_root, name)
        pkg = aar_package(unpacked)
        rtxt = os.path.join(unpacked, "R.txt")
        if pkg and os.path.exists(rtxt) and os.path.getsize(rtxt) > 0 and pkg not in packages and pkg != APP_PACKAGE:
            packages.append(pkg)
        if os.path.isdir(os.path.join(unpacked, "res")) and os.listdir(os.path.join(unpacked, "res")):
            dest = os.path.join(res_root, name)
            rewrite_res(os.path.join(unpacked, "res"), dest)
            res_dirs.append(dest)
    packages += [p for p in EXTRA_R_PACKAGES if p not in packages]
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest, "-I", FRAMEWORK_RES, "-S", app_res]
    for d in res_dirs:
        cmd += ["-S", d]
    assets = os.path.join(BASE, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["-J", gen, "--extra-packages", ":".join(packages), "-F", os.path.join(TARGET, "resources.ap_")]
    run(cmd)
    # aapt can't declare android:lStar (API 31); core reads its index under this name.
    for path in files_under(gen):
        text = open(path, encoding="utf-8").read()
        if "lstarPlaceholder" in text:
            text = text.replace("ColorStateListItem_lstarPlaceholder", "ColorStateListItem_android_lStar")
            open(path, "w", encoding="utf-8").write(text)
    classes = os.path.join(TARGET, "classes")
    os.makedirs(classes, exist_ok=True)
    sources = [p for p in files_under(gen) if p.endswith(".java")]
    with open(os.path.join(TARGET, "r-sources.txt"), "w") as f:
        f.write("\n".join(sources))
    run(["javac", "-nowarn", "-J-Xmx3g", "-encoding", "UTF-8", "-d", classes, "@" + os.path.join(TARGET, "r-sources.txt")])
    mark("resources", key)
    return True


# ---------------------------------------------------------------- native stand-ins
def build_native():
    script = os.path.join(BASE, "stubs", "native", "build.sh")
    if not os.path.exists(script):
        return
    key = digest(files_under(os.path.join(BASE, "stubs", "native")))
    out = os.path.join(TARGET, "native")
    if up_to_date("native", key) and os.path.isdir(out):
        return
    run(["bash", script, out])
    mark("native", key)


def main():
    os.makedirs(TARGET, exist_ok=True)
    copy_sources()
    aars = unpack_aars(os.path.join(TARGET, "aars"), os.path.join(TARGET, "classes"), os.path.join(TARGET, "aar-unpacked"))
    make_resources(aars)
    build_native()


def test():
    unpack_aars(os.path.join(TARGET, "test-aars"), os.path.join(TARGET, "test-classes"), os.path.join(TARGET, "test-aar-unpacked"))
    cfg = os.path.join(TARGET, "test-classes", "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(cfg), exist_ok=True)
    with open(cfg, "w") as f:
        f.write(f"android_merged_manifest={BASE}/src/main/AndroidManifest.xml\n")
        f.write(f"android_merged_assets={BASE}/src/main/assets\n")
        f.write(f"android_resource_apk={TARGET}/resources.ap_\n")
        f.write(f"android_custom_package={APP_PACKAGE}\n")


if __name__ == "__main__":
    {"main": main, "test": test}[sys.argv[1]]()

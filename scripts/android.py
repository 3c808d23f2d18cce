#!/usr/bin/env python3
"""Android build steps Maven can't do (run by exec-maven-plugin in generate-sources, from the project root).

1. Unpacks each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs: target/test-classes).
2. Rewrites the AARs' res for Debian's aapt v1 and runs aapt once: io.fenteno.R (non-constant ids),
   R.txt and the resources APK.
3. Writes one R.java per library package holding the names of that AAR's own R.txt, ids from aapt's R.txt.
4. Writes test_config.properties, which points Robolectric at the manifest and the resources APK.
"""
import io, os, re, shutil, subprocess, zipfile

T = os.path.abspath("target")
MANIFEST = os.path.abspath("src/main/AndroidManifest.xml")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def aars(name):
    path = os.path.join(T, name)
    text = open(path).read().strip() if os.path.exists(path) else ""
    return [p for p in text.split(os.pathsep) if p]


def unpack_jar(data, dest):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for n in jar.namelist():
            if not n.endswith("/") and n != "META-INF/MANIFEST.MF":
                jar.extract(n, dest)


def rewrite(path, text):
    """The few aapt2-only forms in library res that aapt v1 rejects."""
    text = re.sub(r"<id name=(\"[^\"]*\")\s*/>", r'<item type="id" name=\1/>', text)
    text = re.sub(r"<attr [^>]*name=\"android:[^>]*>", lambda m: re.sub(r"\s+format=\"[^\"]*\"", "", m.group(0)), text)
    text = re.sub(r"<dimen name=(\"[^\"]*\")>([0-9.]+%)</dimen>", r'<item type="fraction" name=\1>\2</item>', text)
    if "/layout" in path:
        text = text.replace('"@id/', '"@+id/')
    return text


def extract_res(aar, dest):
    count = 0
    for n in aar.namelist():
        if not n.startswith("res/") or n.endswith("/"):
            continue
        folder = n.split("/")[1]
        v = re.search(r"-v(\d+)(-|$)", folder)
        if v and int(v.group(1)) > 29:
            continue
        out = os.path.join(dest, n)
        os.makedirs(os.path.dirname(out), exist_ok=True)
        data = aar.read(n)
        if n.endswith(".xml"):
            data = rewrite(n, data.decode("utf-8")).encode("utf-8")
        with open(out, "wb") as f:
            f.write(data)
        count += 1
    return count


def symbols(text):
    """R.txt lines -> {(type, name): (java type, value)}."""
    out = {}
    for line in text.splitlines():
        parts = line.split(" ", 3)
        if len(parts) == 4:
            out[(parts[1], parts[2])] = (parts[0], parts[3])
    return out


def main():
    main_aars = aars("aars-main.txt")
    test_aars = [a for a in aars("aars-test.txt") if a not in main_aars]
    res_dirs, libraries = [os.path.abspath("src/main/res")], {}
    shutil.rmtree(os.path.join(T, "aar-res"), ignore_errors=True)
    for path in main_aars + test_aars:
        out = os.path.join(T, "classes" if path in main_aars else "test-classes")
        name = os.path.basename(path)[:-4]
        with zipfile.ZipFile(path) as aar:
            names = aar.namelist()
            for n in names:
                if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
                    unpack_jar(aar.read(n), out)
            if path not in main_aars:
                continue
            res = os.path.join(T, "aar-res", name)
            if extract_res(aar, res):
                res_dirs.append(os.path.join(res, "res"))
            if "R.txt" in names:
                package = re.search(r'package="([^"]+)"', aar.read("AndroidManifest.xml").decode()).group(1)
                libraries.setdefault(package, {}).update(symbols(aar.read("R.txt").decode()))

    gen, symdir = os.path.join(T, "generated-sources", "r"), os.path.join(T, "r")
    for d in (gen, symdir, os.path.join(T, "tmp")):
        os.makedirs(d, exist_ok=True)
    apk = os.path.join(T, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id", "-M", MANIFEST,
           "-I", FRAMEWORK, "-J", gen, "--output-text-symbols", symdir, "-F", apk]
    for d in res_dirs:
        cmd += ["-S", d]
    subprocess.run(cmd, check=True)

    ids = symbols(open(os.path.join(symdir, "R.txt")).read())
    libr = os.path.join(T, "generated-sources", "library-r")
    shutil.rmtree(libr, ignore_errors=True)
    for package, names in libraries.items():
        if package == "io.fenteno" or not names:
            continue
        classes = {}
        for key in sorted(names):
            if key in ids:
                jtype, value = ids[key]
                classes.setdefault(key[0], []).append(f"    public static {jtype} {key[1]} = {value};")
        body = "".join(f"  public static final class {t} {{\n" + "\n".join(f) + "\n  }\n" for t, f in classes.items())
        d = os.path.join(libr, *package.split("."))
        os.makedirs(d, exist_ok=True)
        with open(os.path.join(d, "R.java"), "w") as f:
            f.write(f"package {package};\n\npublic final class R {{\n{body}}}\n")

    config = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={MANIFEST}\nandroid_resource_apk={apk}\n"
                "android_custom_package=io.fenteno\n")


main()

#!/usr/bin/env python3
"""What an Android build does before compiling, for Maven: puts the AARs' classes on the class path,
packages the app's and the libraries' resources with aapt into a resource apk, writes each library's
R class with the ids of that table, and tells Robolectric where the apk is.
Usage: android_build.py FRAMEWORK_RES_APK (run from the project root; Maven copied the AARs to target/aars)."""
import glob, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = sys.argv[1]
TARGET = os.path.abspath('target')
APP_PACKAGE = 'com.galdetia.app'
KEEP_R = {APP_PACKAGE, 'androidx.recyclerview'}  # R classes committed in src/main/java


def unpack_classes(aar, zf, dest):
    for name in zf.namelist():
        if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
            with zf.open(name) as jar, zipfile.ZipFile(jar) as jz:
                for entry in jz.namelist():
                    if entry.endswith('.class') or entry.endswith('.kotlin_module'):
                        jz.extract(entry, dest)


def fix_values(res_dir):
    """aapt1 reads neither aapt2's <id name=""/> nor android:lStar (API 31)."""
    for path in glob.glob(os.path.join(res_dir, 'values*', '*.xml')):
        text = open(path, encoding='utf-8').read()
        fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        fixed = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', '', fixed)
        fixed = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', fixed)
        if fixed != text:
            open(path, 'w', encoding='utf-8').write(fixed)


def unpack_aars():
    main = sorted(glob.glob(os.path.join(TARGET, 'aars/main/*.aar')))
    main_names = {os.path.basename(a) for a in main}
    test = [a for a in sorted(glob.glob(os.path.join(TARGET, 'aars/test/*.aar')))
            if os.path.basename(a) not in main_names]
    libraries = []
    for aar in main + test:
        is_main = aar in main
        with zipfile.ZipFile(aar) as zf:
            unpack_classes(aar, zf, os.path.join(TARGET, 'classes' if is_main else 'test-classes'))
            if not is_main:
                continue
            names = zf.namelist()
            package = re.search(rb'package="([^"]+)"', zf.read('AndroidManifest.xml')).group(1).decode()
            r_txt = zf.read('R.txt').decode() if 'R.txt' in names else ''
            res = None
            if any(n.startswith('res/') and not n.endswith('/') for n in names):
                res = os.path.join(TARGET, 'aar-res', os.path.basename(aar)[:-4])
                shutil.rmtree(res, ignore_errors=True)
                for n in names:
                    if n.startswith('res/') and not n.endswith('/'):
                        zf.extract(n, res)
                res = os.path.join(res, 'res')
                fix_values(res)
            libraries.append((package, r_txt, res))
    return libraries


def package_resources(libraries):
    gen = os.path.join(TARGET, 'aapt')
    os.makedirs(gen, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors',
           '-M', 'src/main/AndroidManifest.xml', '-S', 'src/main/res', '-I', FRAMEWORK,
           '-F', os.path.join(TARGET, 'resources.ap_'), '-J', gen, '--output-text-symbols', gen]
    for _, _, res in libraries:
        if res:
            cmd += ['-S', res]
    subprocess.run(cmd, check=True)
    table = {}
    for line in open(os.path.join(gen, 'R.txt')):
        kind, rtype, name, value = line.rstrip('\n').split(' ', 3)
        table[(rtype, name)] = (kind, value)
    return table


def write_r_classes(libraries, table):
    out = os.path.join(TARGET, 'generated-sources/r')
    shutil.rmtree(out, ignore_errors=True)
    for package, r_txt, _ in libraries:
        if package in KEEP_R or not r_txt.strip():
            continue
        types = {}
        for line in r_txt.splitlines():
            parts = line.split(' ', 3)
            if len(parts) == 4 and (parts[1], parts[2]) in table:
                types.setdefault(parts[1], set()).add(parts[2])
        body = []
        for rtype in sorted(types):
            body.append(f'    public static final class {rtype} {{')
            for name in sorted(types[rtype]):
                kind, value = table[(rtype, name)]
                java_type = 'int[]' if kind == 'int[]' else 'int'
                body.append(f'        public static {java_type} {name} = {value};')
            body.append('    }')
        folder = os.path.join(out, *package.split('.'))
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, 'R.java'), 'w') as f:
            f.write(f'package {package};\n\npublic final class R {{\n' + '\n'.join(body) + '\n}\n')


def write_test_config():
    folder = os.path.join(TARGET, 'test-classes/com/android/tools')
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, 'test_config.properties'), 'w') as f:
        f.write(f'android_merged_manifest={os.path.abspath("src/main/AndroidManifest.xml")}\n'
                f'android_resource_apk={os.path.join(TARGET, "resources.ap_")}\n'
                f'android_custom_package={APP_PACKAGE}\n')


if __name__ == '__main__':
    libs = unpack_aars()
    write_r_classes(libs, package_resources(libs))
    write_test_config()

#!/usr/bin/env python3
"""The Android part of the Maven build (run by exec-maven-plugin at generate-sources).

Maven puts no AAR on a class path and has no resource compiler, so this step:
1. unpacks every AAR that maven-dependency-plugin copied to target/aar, and puts the classes of its
   classes.jar and libs/*.jar into target/classes (so kotlinc, javac and surefire see them);
2. rewrites what Debian's aapt v1 (API 29 framework) rejects in the AARs' resources;
3. merges the AARs' manifests into src/main/AndroidManifest.xml;
4. runs aapt over src/main/res and the AARs' res against framework-res.apk, giving the resource APK;
5. writes R for the app and for every library package, with the app's final ids;
6. tells Robolectric where the manifest and resources are (com/android/tools/test_config.properties).
"""
import glob, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, 'target')
UNPACKED = os.path.join(TARGET, 'aar-unpacked')
OUT = os.path.join(TARGET, 'android')
GEN = os.path.join(TARGET, 'generated-sources', 'r')
CLASSES = os.path.join(TARGET, 'classes')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
PACKAGE = 'raltevo.in.circlesettings'
ANDROID_NS = 'http://schemas.android.com/apk/res/android'
ET.register_namespace('android', ANDROID_NS)


def unpack_aars():
    libs = []
    for aar in sorted(glob.glob(os.path.join(TARGET, 'aar', '*.aar'))):
        dest = os.path.join(UNPACKED, os.path.basename(aar)[:-4])
        with zipfile.ZipFile(aar) as z:
            z.extractall(dest)
        for jar in [os.path.join(dest, 'classes.jar')] + glob.glob(os.path.join(dest, 'libs', '*.jar')):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(CLASSES, [n for n in z.namelist()
                                           if n.endswith('.class') and not n.endswith('module-info.class')])
        libs.append(dest)
    return libs


def framework_attrs():
    dump = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r'android:attr/(\w+)', dump))


def rewrite_res(res, known):
    """Rewrites one library's res folder in place so that aapt v1 takes it."""
    macros = {}
    for path in glob.glob(os.path.join(res, 'values*', '*.xml')):
        macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(path, encoding='utf-8').read()))
    for path in glob.glob(os.path.join(res, '*', '*.xml')):
        text = old = open(path, encoding='utf-8').read()
        folder = os.path.basename(os.path.dirname(path))
        text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', text)
        text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<attr\b[^>]*name="android:\w+"[^>]*>',
                      lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), text)
        text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>',
                      r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
        text = re.sub(r'@android:color/system_\w+', '#FF808080', text)
        # Styleable entries of attributes the API 29 framework lacks become local attributes, so the
        # R.styleable fields that the libraries' bytecode reads still exist.
        text = re.sub(r'<attr name="android:(\w+)"\s*/>',
                      lambda m: m.group(0) if m.group(1) in known else
                      '<attr name="android_%s" format="reference|color|float|dimension|integer|boolean|string"/>'
                      % m.group(1), text)
        text = re.sub(r'\s*<item name="android:(\w+)"[^>]*>[^<]*</item>',
                      lambda m: m.group(0) if m.group(1) in known else '', text)
        if folder.startswith('color'):
            text = text.replace('android:lStar=', 'app:lStar=')
            if 'app:lStar' in text and 'xmlns:app=' not in text:
                text = re.sub(r'<selector', '<selector xmlns:app="http://schemas.android.com/apk/res-auto"', text, 1)
        text = re.sub(r'\s+android:(\w+)="[^"]*"',
                      lambda m: m.group(0) if m.group(1) in known else '', text)
        if folder.startswith('layout'):
            text = text.replace('"@id/', '"@+id/')
        if text != old:
            open(path, 'w', encoding='utf-8').write(text)


def merge_manifests(libs):
    tree = ET.parse(os.path.join(BASE, 'src', 'main', 'AndroidManifest.xml'))
    root = tree.getroot()
    app = root.find('application')
    have = {(e.tag, e.get('{%s}name' % ANDROID_NS)): e for e in list(root) + list(app)}
    for lib in libs:
        path = os.path.join(lib, 'AndroidManifest.xml')
        if not os.path.exists(path):
            continue
        text = open(path, encoding='utf-8').read().replace('${applicationId}', PACKAGE)
        lib_root = ET.fromstring(text)
        for parent, into in ((lib_root, root), (lib_root.find('application'), app)):
            if parent is None:
                continue
            for e in parent:
                key = (e.tag, e.get('{%s}name' % ANDROID_NS))
                if e.tag in ('uses-sdk', 'application', 'queries'):
                    continue
                if key in have:  # e.g. each Firebase library adds its registrars to ComponentDiscoveryService
                    have[key].extend(c for c in e if c.tag == 'meta-data')
                    continue
                have[key] = e
                into.append(e)
    for e in root.iter():
        for a in list(e.attrib):
            if a.startswith('{http://schemas.android.com/tools}'):
                del e.attrib[a]
    text = ET.tostring(root, encoding='unicode')
    text = re.sub(r'\s+xmlns:\w+="http://schemas.android.com/tools"', '', text)
    path = os.path.join(OUT, 'AndroidManifest.xml')
    open(path, 'w', encoding='utf-8').write(text)
    return path


def read_symbols(path):
    """R.txt lines: `int[] styleable Name { ... }` and `int type name value`."""
    symbols = []
    for line in open(path, encoding='utf-8'):
        parts = line.split(None, 3)
        if len(parts) == 4:
            symbols.append(parts)
    return symbols


def write_r(package, names, values):
    lines = ['package %s;' % package, '', 'public final class R {']
    by_type = {}
    for kind, typ, name in names:
        if (typ, name) in values:
            by_type.setdefault(typ, []).append((kind, name))
    for typ in sorted(by_type):
        lines.append('    public static final class %s {' % typ)
        for kind, name in sorted(set(by_type[typ])):
            value = values[(typ, name)].strip()
            if kind == 'int[]':
                value = '{ %s }' % value.strip('{} ')
            lines.append('        public static final %s %s = %s;' % (kind, name, value))
        lines.append('    }')
    lines.append('}')
    folder = os.path.join(GEN, *package.split('.'))
    os.makedirs(folder, exist_ok=True)
    open(os.path.join(folder, 'R.java'), 'w', encoding='utf-8').write('\n'.join(lines) + '\n')


def main():
    for path in (UNPACKED, OUT, GEN):
        shutil.rmtree(path, ignore_errors=True)
        os.makedirs(path)
    os.makedirs(CLASSES, exist_ok=True)
    libs = unpack_aars()
    known = framework_attrs()
    res_dirs = [os.path.join(l, 'res') for l in libs if os.path.isdir(os.path.join(l, 'res'))]
    for res in res_dirs:
        rewrite_res(res, known)
    manifest = merge_manifests(libs)
    apk = os.path.join(OUT, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', manifest,
           '-S', os.path.join(BASE, 'src', 'main', 'res')]
    for res in res_dirs:
        cmd += ['-S', res]
    assets = os.path.join(BASE, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['-I', FRAMEWORK, '-J', os.path.join(OUT, 'r'), '-F', apk, '--output-text-symbols', OUT]
    os.makedirs(os.path.join(OUT, 'r'))
    aapt = subprocess.run(cmd, capture_output=True, text=True)
    # aapt warns once per library drawable that has no watch-v20 counterpart: noise here.
    print(''.join(l for l in (aapt.stdout + aapt.stderr).splitlines(True) if 'nothing matches overlay' not in l), end='')
    if aapt.returncode != 0:
        sys.exit('aapt failed')
    app_symbols = read_symbols(os.path.join(OUT, 'R.txt'))
    values = {(typ, name): value for kind, typ, name, value in app_symbols}
    packages = {PACKAGE: [(k, t, n) for k, t, n, v in app_symbols]}
    for lib in libs:
        r_txt, lib_manifest = os.path.join(lib, 'R.txt'), os.path.join(lib, 'AndroidManifest.xml')
        if os.path.exists(r_txt) and os.path.exists(lib_manifest):
            package = ET.parse(lib_manifest).getroot().get('package')
            packages.setdefault(package, []).extend((k, t, n) for k, t, n, v in read_symbols(r_txt))
    for package, names in packages.items():
        write_r(package, names, values)
    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                % (manifest, apk, PACKAGE))


main()

#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see pom.xml).

Puts each AAR's classes on the class path (main AARs into target/classes, test AARs into
target/test-classes), runs Debian's aapt over src/main/res and the AARs' res to make the resource
package Robolectric loads, writes each library's R class from its R.txt with the linked ids, and
writes Robolectric's test_config.properties. The committed com.telritix.app.R and
androidx.recyclerview.R are kept: res/values/public.xml pins their ids."""
import glob, io, os, re, shutil, subprocess, zipfile

TARGET = 'target'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
KEPT_R = {'com.telritix.app', 'androidx.recyclerview'}


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                with zipfile.ZipFile(io.BytesIO(z.read(name))) as jar:
                    jar.extractall(dest, [n for n in jar.namelist() if not n.endswith('MANIFEST.MF')])


def fix_values(text):
    text = re.sub(r'<macro name="[^"]*">[^<]*</macro>', '', text)
    text = re.sub(r'<id (name="[^"]*")\s*/>', r'<item type="id" \1/>', text)
    text = re.sub(r'<id (name="[^"]*")>([^<]*)</id>', r'<item type="id" \1>\2</item>', text)
    text = re.sub(r'<attr [^>]*name="android:[^>]*>', lambda m: re.sub(r' format="[^"]*"', '', m.group(0)), text)
    text = re.sub(r'<dimen (name="[^"]*")>([^<]*%)</dimen>', r'<item type="dimen" \1>\2</item>', text)
    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)
    return text


def unpack_res(aar, dest):
    """Copies the AAR's res without the API 30+ folders that framework-res (API 29) can't link."""
    macros, files = {}, {}
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            parts = name.split('/')
            if parts[0] != 'res' or len(parts) != 3 or not parts[2]:
                continue
            if re.search(r'-v(3\d|[4-9]\d)$', parts[1]):
                continue
            data = z.read(name)
            if parts[1].startswith('values'):
                for m, v in re.findall(r'<macro name="([^"]*)">([^<]*)</macro>', data.decode()):
                    macros[m] = v.strip()
            files[name] = data
    for name, data in files.items():
        if name.endswith('.xml'):
            text = data.decode()
            text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
            if name.split('/')[1].startswith('values'):
                text = fix_values(text)
            else:
                text = text.replace('"@id/', '"@+id/')
            data = text.encode()
        path = os.path.join(dest, name)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'wb') as f:
            f.write(data)
    return os.path.join(dest, 'res') if files else None


def symbols(text):
    """R.txt lines as {(type, name): (java type, value)}."""
    out = {}
    for line in text.splitlines():
        m = re.match(r'(int\[\]|int) (\w+) (\w+) (.*)', line)
        if m:
            out[(m.group(2), m.group(3))] = (m.group(1), m.group(4))
    return out


def write_r(package, names, linked):
    classes = {}
    for (kind, name), (jtype, _) in sorted(names.items()):
        value = linked.get((kind, name))
        if value is None and name.endswith('_android_lStar'):
            value = linked.get((kind, name.replace('_android_lStar', '_lStar')))
        if value is not None:
            classes.setdefault(kind, []).append(f'    public static {jtype} {name} = {value[1]};')
    body = ''.join(f'  public static final class {k} {{\n' + '\n'.join(v) + '\n  }\n' for k, v in classes.items())
    path = os.path.join(TARGET, 'generated-sources/r', package.replace('.', '/'), 'R.java')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w') as f:
        f.write(f'package {package};\n\npublic final class R {{\n{body}}}\n')


def main():
    for aar in glob.glob(f'{TARGET}/aar/test/*.aar'):
        unpack_classes(aar, f'{TARGET}/test-classes')
    shutil.rmtree(f'{TARGET}/aar-res', ignore_errors=True)
    shutil.rmtree(f'{TARGET}/generated-sources/r', ignore_errors=True)
    os.makedirs(f'{TARGET}/aapt-r', exist_ok=True)
    res_dirs, libraries = [], {}
    for aar in sorted(glob.glob(f'{TARGET}/aar/main/*.aar')):
        unpack_classes(aar, f'{TARGET}/classes')
        res = unpack_res(aar, f'{TARGET}/aar-res/{os.path.basename(aar)[:-4]}')
        if res:
            res_dirs += ['-S', res]
        with zipfile.ZipFile(aar) as z:
            package = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
            names = symbols(z.read('R.txt').decode()) if 'R.txt' in z.namelist() else {}
        libraries.setdefault(package, {}).update(names)
    subprocess.run(['aapt', 'package', '-f', '-M', 'src/main/AndroidManifest.xml', '-S', 'src/main/res', *res_dirs,
                    '--auto-add-overlay', '-I', FRAMEWORK, '-F', f'{TARGET}/resources.apk',
                    '-J', f'{TARGET}/aapt-r', '--output-text-symbols', TARGET], check=True)
    with open(f'{TARGET}/R.txt') as f:
        linked = symbols(f.read())
    for package, names in libraries.items():
        if package not in KEPT_R and names:
            write_r(package, names, linked)
    os.makedirs(f'{TARGET}/test-classes/com/android/tools', exist_ok=True)
    with open(f'{TARGET}/test-classes/com/android/tools/test_config.properties', 'w') as f:
        f.write(f'android_merged_manifest={os.path.abspath("src/main/AndroidManifest.xml")}\n'
                f'android_resource_apk={os.path.abspath(TARGET + "/resources.apk")}\n'
                'android_custom_package=com.telritix.app\n')


if __name__ == '__main__':
    main()

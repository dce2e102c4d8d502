#!/usr/bin/env python3
"""Compiles src/main/res with Debian's aapt into target/resources.ap_ for Robolectric.

The app's R (src/main/java/com/zentezo/helppoor/R.java) keeps its ids: a first aapt pass lists
what res/ (and the support-library AARs' res/) defines, and a generated public.xml pins each of
those that R.java names to R.java's id. The AARs' own R classes come out of the second pass
(--extra-packages), with the same ids, into target/generated-sources/aapt. Each AAR (copied to
target/aar by Maven) is unpacked, and its classes.jar into target/classes (androidx.test's into target/aar-jars, for the tests).
"""
import glob, os, re, shutil, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else '.')
target = os.path.abspath(sys.argv[2] if len(sys.argv) > 2 else os.path.join(base, 'target'))
framework = '/usr/share/android-framework-res/framework-res.apk'
manifest = os.path.join(base, 'src/main/AndroidManifest.xml')
app_r = os.path.join(base, 'src/main/java/com/zentezo/helppoor/R.java')
TEST_ONLY = ('monitor', 'espresso-idling-resource')


def read_r(path):
    ids, cls = {}, None
    for line in open(path, encoding='utf-8'):
        m = re.search(r'class (\w+)\s*\{', line)
        if m:
            cls = m.group(1)
            continue
        m = re.search(r'static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', line)
        if m and cls not in (None, 'R', 'styleable'):
            ids[(cls, m.group(1))] = int(m.group(2), 0)
    return ids


def aapt(res_dirs, gen, out, packages):
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest,
           '-I', framework, '-J', gen, '-F', out]
    os.makedirs(gen, exist_ok=True)
    if packages:
        cmd += ['--extra-packages', ':'.join(packages)]
    for d in res_dirs:
        cmd += ['-S', d]
    subprocess.run(cmd, check=True)


def main():
    classes = os.path.join(target, 'classes')
    jars = os.path.join(target, 'aar-jars')
    os.makedirs(classes, exist_ok=True)
    os.makedirs(jars, exist_ok=True)
    res_dirs, packages = [], []
    for path in sorted(glob.glob(os.path.join(target, 'aar', '*.aar'))):
        name = os.path.basename(path)[:-4]
        aar = os.path.join(target, 'aar', name)
        with zipfile.ZipFile(path) as z:
            z.extractall(aar)
        jar = os.path.join(aar, 'classes.jar')
        if os.path.isfile(jar):
            if name.startswith(TEST_ONLY):
                shutil.copy(jar, os.path.join(jars, name + '.jar'))
                continue
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes)
        res = os.path.join(aar, 'res')
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)
            pkg = re.search(r'package="([\w.]+)"', open(os.path.join(aar, 'AndroidManifest.xml')).read())
            packages.append(pkg.group(1))

    work = os.path.join(target, 'aapt')
    shutil.rmtree(work, ignore_errors=True)
    pinned = os.path.join(work, 'res')
    shutil.copytree(os.path.join(base, 'src/main/res'), pinned)
    os.makedirs(os.path.join(pinned, 'values'), exist_ok=True)
    own_res = [os.path.join(base, 'src/main/res')] + res_dirs

    # Pass 1: what res/ defines.
    aapt(own_res, os.path.join(work, 'gen1'), os.path.join(work, 'pass1.ap_'), [])
    defined = read_r(os.path.join(work, 'gen1/com/zentezo/helppoor/R.java'))
    wanted = read_r(app_r)
    # aapt checks public.xml before it reads the layouts' @+id, so those ids are declared first.
    with open(os.path.join(pinned, 'values/pinned_ids.xml'), 'w', encoding='utf-8') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for typ, name in sorted(defined):
            if typ == 'id' and (typ, name) in wanted:
                f.write('    <item type="id" name="%s" />\n' % name)
        f.write('</resources>\n')
    with open(os.path.join(pinned, 'values/public.xml'), 'w', encoding='utf-8') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for (typ, name), rid in sorted(wanted.items(), key=lambda kv: kv[1]):
            if (typ, name) in defined:
                f.write('    <public type="%s" name="%s" id="0x%08x" />\n' % (typ, name, rid))
        f.write('</resources>\n')

    # Pass 2: the resources file, with R.java's ids.
    gen = os.path.join(work, 'gen')
    aapt([pinned] + res_dirs, gen, os.path.join(target, 'resources.ap_'), packages)
    out = os.path.join(target, 'generated-sources', 'aapt')
    shutil.rmtree(out, ignore_errors=True)
    for pkg in packages:
        rel = pkg.replace('.', '/')
        os.makedirs(os.path.join(out, rel))
        shutil.copy(os.path.join(gen, rel, 'R.java'), os.path.join(out, rel, 'R.java'))

    props = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(props, exist_ok=True)
    with open(os.path.join(props, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % manifest)
        f.write('android_resource_apk=%s\n' % os.path.join(target, 'resources.ap_'))
        f.write('android_custom_package=com.zentezo.helppoor\n')


if __name__ == '__main__':
    main()

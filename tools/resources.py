#!/usr/bin/env python3
"""Unpacks the support library AARs onto the class path and runs aapt for R and resources.ap_.

Usage: resources.py <project dir> <target dir>
"""
import glob, io, os, subprocess, sys, zipfile, xml.etree.ElementTree as ET

base, target = sys.argv[1], sys.argv[2]
classes = os.path.join(target, 'classes')
test_classes = os.path.join(target, 'test-classes')
res_dirs, packages = [], []

for aar in sorted(glob.glob(os.path.join(target, 'aars', '*.aar'))):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(target, 'aar', name)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    jar = os.path.join(out, 'classes.jar')
    if os.path.exists(jar):
        # androidx.test comes with Robolectric: its classes belong to the tests alone.
        dest = test_classes if name.startswith('androidx.test') else classes
        with zipfile.ZipFile(jar) as j:
            j.extractall(dest)
    res = os.path.join(out, 'res')
    if os.path.isdir(res) and os.listdir(res):
        res_dirs.append(res)
        packages.append(ET.parse(os.path.join(out, 'AndroidManifest.xml')).getroot().get('package'))

gen = os.path.join(target, 'generated-sources', 'r')
os.makedirs(gen, exist_ok=True)
cmd = ['aapt', 'package', '-f', '-m', '-J', gen,
       '-M', os.path.join(base, 'src/main/AndroidManifest.xml'),
       '-S', os.path.join(base, 'src/main/res')]
for res in res_dirs:
    cmd += ['-S', res]
assets = os.path.join(base, 'src/main/assets')
if os.path.isdir(assets):
    cmd += ['-A', assets]
cmd += ['-I', '/usr/share/android-framework-res/framework-res.apk', '--auto-add-overlay',
        '--extra-packages', ':'.join(packages), '--custom-package', 'com.valvotia.btsfullalbum',
        '-F', os.path.join(target, 'resources.ap_')]
subprocess.check_call(cmd)

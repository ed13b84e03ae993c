#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml and values/ids.xml from the resources that exist under
src/main/res, with the ids that the hand-kept com/qihoo/magic/R.java gives them.
Usage: python3 pin.py [repo-top]   (prints resources that R.java does not name)"""
import os, re, sys, glob
import xml.etree.ElementTree as ET
top = sys.argv[1] if len(sys.argv) > 1 else '.'
R = open(os.path.join(top, 'src/main/java/com/qihoo/magic/R.java'), encoding='utf-8').read()
ids, cur = {}, None
for line in R.splitlines():
    m = re.match(r'\s*public static final class (\w+)', line)
    if m: cur = m.group(1); continue
    m = re.match(r'\s*public static final int (\w+) = (-?\d+);', line)
    if m and cur != 'styleable':
        ids[(cur, m.group(1))] = int(m.group(2))
res = os.path.join(top, 'src/main/res')
have = {}   # (type, R name) -> resource name
declared_ids = set()
for f in sorted(glob.glob(res + '/values*/*.xml')):
    if os.path.basename(f) in ('public.xml', 'ids.xml'): continue
    for e in ET.parse(f).getroot():
        t, n = e.tag, e.get('name')
        if n is None: continue
        if t in ('string', 'color', 'dimen', 'style', 'bool', 'integer', 'attr', 'plurals', 'drawable'):
            have[(t, n.replace('.', '_'))] = n
        elif t in ('array', 'string-array', 'integer-array'):
            have[('array', n)] = n
        elif t == 'item' and e.get('type'):
            have[(e.get('type'), n)] = n
            if e.get('type') == 'id': declared_ids.add(n)
        elif t == 'declare-styleable':
            for a in e:
                if a.tag == 'attr' and not a.get('name').startswith('android:') and a.get('format'):
                    have[('attr', a.get('name'))] = a.get('name')
newids = set()
for d in sorted(glob.glob(res + '/*')):
    base = os.path.basename(d).split('-')[0]
    if base == 'values': continue
    for f in sorted(glob.glob(d + '/*')):
        n = os.path.basename(f).split('.')[0]
        have[(base, n)] = n
        if f.endswith('.xml'):
            newids.update(re.findall(r'@\+id/(\w+)', open(f, encoding='utf-8').read()))
for n in newids:
    have[('id', n)] = n
pub = ['<?xml version="1.0" encoding="utf-8"?>',
       '<!-- Made by the pin step from the resources here: each keeps the id that com/qihoo/magic/R.java gives it. -->',
       '<resources>']
missing = []
for (t, n), name in sorted(have.items()):
    if (t, n) in ids:
        pub.append('    <public type="%s" name="%s" id="0x%08x" />' % (t, name, ids[(t, n)]))
    else:
        missing.append('%s/%s' % (t, name))
pub.append('</resources>')
open(res + '/values/public.xml', 'w').write('\n'.join(pub) + '\n')
idl = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
idl += ['    <item type="id" name="%s" />' % n for n in sorted(newids - declared_ids)]
idl.append('</resources>')
open(res + '/values/ids.xml', 'w').write('\n'.join(idl) + '\n')
if missing: print('not in R.java (not pinned):', ' '.join(missing))

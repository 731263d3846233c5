#!/usr/bin/env python3
"""Gradle-like (highest version wins) closure of AndroidX/Hilt dependencies, read from their POMs.

Usage: resolve.py [bom=G:A:V] ROOT... where ROOT is [test:]group:artifact:version
  bom=       a BOM whose versions act as minimums (like Gradle constraints), e.g. the Compose BOM
  test:      a root needed by tests only (its exclusive artifacts get <scope>test</scope>)
Downloads missing POMs with `mvn dependency:get -Dtransitive=false` (8 at a time) and prints one
<dependency> line per module (type aar or jar, wildcard exclusion), skipping Kotlin-multiplatform
root artifacts (whose -android/-jvm artifact is in the graph), then as comments the plain-jar
libraries outside androidx/dagger that the graph needs (declare those yourself, transitively).
POMs' own dependencyManagement entries act as minimum-version constraints (version alignment).
"""
import os, re, subprocess, sys, xml.etree.ElementTree as ET
from concurrent.futures import ThreadPoolExecutor

M2 = os.path.expanduser('~/.m2/repository')
NS = '{http://maven.apache.org/POM/4.0.0}'
TRAVERSE = re.compile(r'^(androidx\.|com\.google\.dagger$|com\.google\.android\.material$|com\.google\.android\.gms$|com\.google\.android\.datatransport$|com\.google\.android\.odml$)')

def qual_rank(q):
    order = {'alpha': 1, 'a': 1, 'beta': 2, 'b': 2, 'milestone': 3, 'm': 3, 'rc': 4, 'cr': 4, 'snapshot': 5, '': 6, 'ga': 6, 'final': 6, 'release': 6, 'sp': 7}
    return order.get(q, 0)

def vkey(v):
    parts = re.findall(r'\d+|[a-zA-Z]+', v)
    key = []
    for p in parts:
        if p.isdigit():
            key.append((1, int(p), 0))
        else:
            key.append((0, 0, qual_rank(p.lower())))
    # release (no qualifier) sorts above qualifiers with same numbers
    key.append((0, 0, 6))
    return key

def clean_version(v):
    if v is None: return None
    v = v.strip()
    m = re.match(r'^[\[(]([^,\])]*)(?:,([^\])]*))?[\])]$', v)
    if m:
        lo, hi = m.group(1), m.group(2)
        return (lo or hi or '').strip() or None
    if '$' in v or v == 'unspecified': return None
    return v

def pom_path(g, a, v):
    return f"{M2}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.pom"

def fetch(coords):
    def one(c):
        g, a, v = c
        if os.path.exists(pom_path(g, a, v)): return
        subprocess.run(['mvn', '-q', '-B', 'dependency:get', f'-Dartifact={g}:{a}:{v}:pom', '-Dtransitive=false'],
                       stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    with ThreadPoolExecutor(8) as ex:
        list(ex.map(one, coords))

def parse(g, a, v):
    p = pom_path(g, a, v)
    if not os.path.exists(p): return None
    root = ET.parse(p).getroot()
    def subst(x):
        return x.replace('${project.version}', v).replace('${version}', v) if x else x
    def deps(parent):
        out = []
        if parent is None: return out
        for d in parent.findall(f'{NS}dependency'):
            t = lambda n: (d.find(NS + n).text.strip() if d.find(NS + n) is not None and d.find(NS + n).text else None)
            out.append(dict(g=t('groupId'), a=t('artifactId'), v=clean_version(subst(t('version'))), type=t('type') or 'jar',
                            scope=t('scope') or 'compile', optional=(t('optional') == 'true')))
        return out
    pk = root.find(NS + 'packaging')
    return dict(packaging=pk.text if pk is not None else 'jar',
                deps=deps(root.find(f'{NS}dependencies')),
                mgmt=deps(root.find(f'{NS}dependencyManagement/{NS}dependencies')))

def closure(args):
    want = {}        # (g,a) -> best version
    types = {}       # (g,a) -> set of requested types
    constraints = {} # (g,a) -> min version from dependencyManagement constraints
    roots = [x for x in args if not x.lstrip('-').startswith('bom=')]
    for b in [x.lstrip('-')[4:] for x in args if x.lstrip('-').startswith('bom=')]:
        bg, ba, bv = b.split(':')
        fetch([(bg, ba, bv)])
        for c in parse(bg, ba, bv)['mgmt']:
            if c['v']: constraints[(c['g'], c['a'])] = c['v']
    packaging = {}
    for r in roots:
        g, a, v = r.split(':')[:3]
        t = r.split(':')[3] if len(r.split(':')) > 3 else 'aar'
        want[(g, a)] = v; types.setdefault((g, a), set()).add(t)
    done = set()
    while True:
        todo = [(g, a, v) for (g, a), v in want.items() if (g, a, v) not in done and TRAVERSE.match(g)]
        if not todo: break
        fetch(todo)
        for g, a, v in todo:
            done.add((g, a, v))
            info = parse(g, a, v)
            if info is None:
                print(f'# MISSING POM {g}:{a}:{v}', file=sys.stderr); continue
            packaging[(g, a)] = info['packaging']
            for c in info['mgmt']:
                if c['v'] and c['g'] and c['a']:
                    k = (c['g'], c['a'])
                    if k not in constraints or vkey(c['v']) > vkey(constraints[k]): constraints[k] = c['v']
            for d in info['deps']:
                if d['optional'] or d['scope'] not in ('compile', 'runtime') or not d['v']: continue
                k = (d['g'], d['a'])
                types.setdefault(k, set()).add(d['type'])
                if k not in want or vkey(d['v']) > vkey(want[k]): want[k] = d['v']
        # apply constraints to present nodes
        for k, cv in constraints.items():
            if k in want and vkey(cv) > vkey(want[k]): want[k] = cv
    return want, types, packaging

def main(args):
    main_roots = [x for x in args if not x.startswith('test:')]
    all_roots = [x[5:] if x.startswith('test:') else x for x in args]
    main_want = closure(main_roots)[0]
    want, types, packaging = closure(all_roots)
    ext = []
    for (g, a), v in sorted(want.items()):
        if (g, a + '-android') in want or (g, a + '-jvm') in want:
            continue  # Kotlin multiplatform root: its files hold only metadata
        if (g, a) in packaging:
            t = 'aar' if packaging[(g, a)] == 'aar' else 'jar'
        else:
            t = 'aar' if 'aar' in types.get((g, a), ()) else 'jar'
        scope = '' if (g, a) in main_want else '<scope>test</scope>'
        if (g, a) not in packaging:
            ext.append(f'<!-- external: {g}:{a}:{v}:{t} {"test" if scope else ""} -->')
            continue
        typ = '<type>aar</type>' if t == 'aar' else ''
        print(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{typ}{scope}<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>')
    for e in ext: print('    ' + e)

if __name__ == '__main__':
    main(sys.argv[1:])

#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml and ids.xml: every resource that src/main/res defines gets the id
that the given R.java names, so that the resource table aapt builds agrees with R.java. Run after adding a
resource."""
import os, re

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
RES = os.path.join(ROOT, "src/main/res")
RJAVA = os.path.join(ROOT, "src/main/java/com/caltefen/snoxter/R.java")

ids, kind = {}, None
for line in open(RJAVA):
    m = re.search(r"class (\w+) \{", line)
    if m:
        kind = m.group(1)
    m = re.search(r"int (\w+)=(0x[0-9a-fA-F]+);", line)
    if m and kind != "styleable":
        ids[(kind, m.group(1))] = m.group(2)

VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "bool": "bool", "integer": "integer",
              "style": "style", "array": "array", "string-array": "array", "integer-array": "array",
              "attr": "attr", "drawable": "drawable", "plurals": "plurals"}
defined, plus_ids = set(), set()
for d in sorted(os.listdir(RES)):
    for f in sorted(os.listdir(os.path.join(RES, d))):
        if f in ("public.xml", "ids.xml"):
            continue
        text = open(os.path.join(RES, d, f), errors="replace").read() if f.endswith(".xml") else ""
        plus_ids.update(re.findall(r'"@\+id/(\w+)"', text))
        if d.startswith("values"):
            for tag, name in re.findall(r"<([\w-]+)\s[^>]*?name=\"([\w.]+)\"", text):
                if tag == "item":
                    continue
                if tag in VALUE_TAGS:
                    defined.add((VALUE_TAGS[tag], name.replace(".", "_")))
            for t, name in re.findall(r'<item\s+type="(\w+)"\s+name="(\w+)"', text):
                defined.add((t, name))
        else:
            defined.add((d.split("-")[0], f.split(".")[0]))
defined.update(("id", i) for i in plus_ids)

with open(os.path.join(RES, "values/ids.xml"), "w") as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for i in sorted(plus_ids):
        out.write('    <item type="id" name="%s" />\n' % i)
    out.write("</resources>\n")
with open(os.path.join(RES, "values/public.xml"), "w") as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for t, n in sorted(defined):
        if (t, n) in ids:
            out.write('    <public type="%s" name="%s" id="%s" />\n' % (t, n, ids[(t, n)]))
    out.write("</resources>\n")

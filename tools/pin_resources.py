#!/usr/bin/env python3
"""Build step: pins every resource that a res/ folder defines to its number in the app's R.java.

usage: pin_resources.py R.java RES_DIR
Writes RES_DIR/values/public.xml and RES_DIR/values/ids.xml, so that aapt gives each resource
the number that the committed R.java holds. A resource that R.java lacks stops the build."""
import os, re, sys
import xml.etree.ElementTree as ET

r_java, res = sys.argv[1], sys.argv[2]
numbers, kind = {}, None
for line in open(r_java, encoding="utf-8"):
    m = re.search(r"static final class (\w+)", line)
    if m:
        kind = m.group(1)
        continue
    m = re.search(r"static final int (\w+) = (\d+);", line)
    if m and kind != "styleable":
        numbers[(kind, m.group(1))] = int(m.group(2))

VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "style": "style", "attr": "attr",
              "string-array": "array", "integer-array": "array", "array": "array", "drawable": "drawable"}
defined, ids, declared = {}, set(), set()
for folder in sorted(os.listdir(res)):
    kind = folder.split("-")[0]
    for name in sorted(os.listdir(os.path.join(res, folder))):
        path = os.path.join(res, folder, name)
        if kind == "values":
            if name in ("public.xml", "ids.xml"):
                continue
            for el in ET.parse(path).getroot().iter():
                if el.tag == "item" and el.get("type") == "id":
                    declared.add(el.get("name"))
                elif el.tag in VALUE_TAGS and el.get("name") and ":" not in el.get("name"):
                    defined[(VALUE_TAGS[el.tag], el.get("name").replace(".", "_"))] = el.get("name")
        else:
            defined[(kind, name.split(".")[0])] = name.split(".")[0]
            if name.endswith(".xml"):
                ids.update(re.findall(r'@\+id/(\w+)', open(path, encoding="utf-8").read()))
ids -= declared
defined.update((("id", i), i) for i in ids | declared)
unknown = sorted(k for k in defined if k not in numbers)
if unknown:
    sys.exit("resources missing from R.java: " + ", ".join("%s/%s" % k for k in unknown))
with open(os.path.join(res, "values", "ids.xml"), "w", encoding="utf-8") as f:
    f.write("<resources>\n" + "".join('  <item type="id" name="%s"/>\n' % n for n in sorted(ids)) + "</resources>\n")
with open(os.path.join(res, "values", "public.xml"), "w", encoding="utf-8") as f:
    f.write("<resources>\n")
    for kind, name in sorted(defined, key=lambda k: numbers[k]):
        f.write('  <public type="%s" name="%s" id="0x%08x"/>\n' % (kind, defined[(kind, name)], numbers[(kind, name)]))
    f.write("</resources>\n")

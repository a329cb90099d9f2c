#!/usr/bin/env bash
# Build step run by maven-antrun-plugin in generate-sources (see README):
#  1. expands each AAR's classes.jar and libs/*.jar into target/classes (main) or
#     target/test-classes (test-only AARs), so kotlinc, javac and surefire see them;
#  2. compiles the app resources with the AAR resources through Debian's aapt, keeps the
#     hand-written com.zenrodex.R (checked against aapt's ids) and compiles the library R classes;
#  3. writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
STAMP=$T/prepare.stamp
if [ -f "$STAMP" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml tools/prepare.sh pom.xml -newer "$STAMP" 2>/dev/null)" ]; then
  exit 0
fi
mkdir -p $T/classes $T/test-classes $T/aar-x $T/aar-res $T/gen-r

expand() { # aar dir, destination
  local aar=$1 dest=$2 name x
  name=$(basename "$aar" .aar)
  x=$T/aar-x/$name
  rm -rf "$x"; mkdir -p "$x"
  unzip -q -o "$aar" -d "$x"
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
  done
  return 0
}

for aar in $T/aar/main/*.aar; do expand "$aar" $T/classes; done
for aar in $T/aar/test/*.aar; do
  [ -f "$T/aar/main/$(basename "$aar")" ] || expand "$aar" $T/test-classes
done

# Library resources, patched for aapt1 (framework-res 29).
rm -rf $T/aar-res/* $T/gen-r/*
RES_ARGS=()
PACKAGES=()
for x in $T/aar-x/*; do
  name=$(basename "$x")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
  [ -s "$x/R.txt" ] && [ -n "$pkg" ] && PACKAGES+=("$pkg")
  if [ -d "$x/res" ]; then
    cp -r "$x/res" "$T/aar-res/$name"
    find "$T/aar-res/$name" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>##g' {} +
    RES_ARGS+=(-S "$T/aar-res/$name")
  fi
done
EXTRA=$(printf '%s\n' "${PACKAGES[@]}" | sort -u | grep -v '^com\.zenrodex$' | paste -sd:)

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${RES_ARGS[@]}" -A src/main/assets -J $T/gen-r \
  --extra-packages "$EXTRA" -F $T/resources.ap_

# The app keeps its hand-written R: every id it holds must be the one aapt assigned.
python3 - "$T/gen-r" <<'EOF'
import os, re, sys
gen = sys.argv[1]
def ids(path):
    out, cls = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"class (\w+)", line)
        if m: cls = m.group(1)
        m = re.search(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+);", line)
        if m: out[(cls, m.group(1))] = int(m.group(2), 16)
    return out
mine = ids("src/main/java/com/zenrodex/R.java")
theirs = ids(os.path.join(gen, "com/zenrodex/R.java"))
bad = [k for k, v in mine.items() if theirs.get(k) != v]
if bad:
    sys.exit("R.java ids differ from aapt's (pin them in res/values/public.xml): %s" % bad)
os.remove(os.path.join(gen, "com/zenrodex/R.java"))
# aapt1 cannot compile android:lStar (API 31): put it back into ColorStateListItem.
LSTAR = 0x01010647
for root, _, files in os.walk(gen):
    for f in files:
        p = os.path.join(root, f)
        src = open(p, encoding="utf-8").read()
        m = re.search(r"public static final int\[\] ColorStateListItem = \{([^}]*)\};", src)
        if not m:
            continue
        vals = [int(v, 16) for v in re.findall(r"0x[0-9a-fA-F]+", m.group(1))]
        names = dict((int(i), n) for n, i in re.findall(r"public static final int ColorStateListItem_(\w+) = (\d+);", src))
        pairs = sorted([(v, names[i]) for i, v in enumerate(vals)] + [(LSTAR, "android_lStar")])
        src = src.replace(m.group(0), "public static final int[] ColorStateListItem = {%s};" %
                          ", ".join("0x%08x" % v for v, _ in pairs))
        src = re.sub(r"\s*public static final int ColorStateListItem_\w+ = \d+;", "", src)
        decl = "".join("\n        public static final int ColorStateListItem_%s = %d;" % (n, i)
                       for i, (_, n) in enumerate(pairs))
        src = src.replace("public static final int[] ColorStateListItem = {", decl.lstrip() + "\n        public static final int[] ColorStateListItem = {", 1)
        open(p, "w", encoding="utf-8").write(src)
EOF
find $T/gen-r -name R.java > $T/gen-r.list
javac -nowarn -encoding UTF-8 -d $T/classes @$T/gen-r.list

# Robolectric reads these from the test class path (binary resources mode).
mkdir -p $T/test-manifest $T/test-classes/com/android/tools
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity"/>\n    </application>#' \
  src/main/AndroidManifest.xml > $T/test-manifest/AndroidManifest.xml
BASE=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$BASE/$T/test-manifest/AndroidManifest.xml
android_resource_apk=$BASE/$T/resources.ap_
android_merged_assets=$BASE/src/main/assets
android_custom_package=com.zenrodex
EOF
touch "$STAMP"

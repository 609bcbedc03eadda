#!/usr/bin/env bash
# Android build steps Maven has no plugin for (see README.md): unpack the AARs onto the
# class paths, compile every resource with Debian's aapt into one table (target/app.ap_) and
# generate R.java, keeping the ids of the committed R.java files.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aars $T/public-res $T/generated-sources/r
mkdir -p $T/aars $T/classes $T/test-classes $T/public-res/values $T/generated-sources/r

# 1. Unpack each AAR, its classes.jar and libs/*.jar into target/classes or target/test-classes.
for kind in main test; do
  dest=$T/classes; [ $kind = test ] && dest=$T/test-classes
  for aar in $T/aar/$kind/*.aar; do
    d=$T/aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    echo "$kind" > "$d/.kind"
  done
done

# 2. aapt v1 fixes in the AARs' resources: <id name="x"/> and android attributes API 29 lacks.
aapt dump resources $FRAMEWORK | sed -n 's/.*android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > $T/framework-attrs.txt
python3 - "$T" <<'PY'
import glob, re, sys
T = sys.argv[1]
known = set(open(f"{T}/framework-attrs.txt").read().split())
for f in glob.glob(f"{T}/aars/*/res/**/*.xml", recursive=True):
    s = open(f, encoding="utf-8").read()
    t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
    t = "\n".join(l for l in t.split("\n")
                  if all(a in known for a in re.findall(r'name="android:([A-Za-z0-9_]+)"', l))
                  and all(a in known for a in re.findall(r'\sandroid:([A-Za-z0-9_]+)=', l)))
    if t != s:
        open(f, "w", encoding="utf-8").write(t)
PY

# 3. Pin the ids of the committed R.java files (values/public.xml).
python3 - "$T" <<'PY'
import re, sys
T = sys.argv[1]
out = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
seen = set()
for f in ["src/main/java/com/belnolor/comicmaker/R.java", "src/main/java/com/ralvitix/fontawesomecomposelib/R.java"]:
    kind = None
    for line in open(f):
        m = re.search(r"class (\w+) \{", line)
        if m: kind = m.group(1)
        m = re.search(r"int (\w+) = (\d+);", line)
        if m and kind and (kind, m.group(1)) not in seen:
            seen.add((kind, m.group(1)))
            name = m.group(1).replace("_", ".") if kind == "style" else m.group(1)
            out.append(f'    <public type="{kind}" name="{name}" id="0x{int(m.group(2)):08x}"/>')
out.append("</resources>")
open(f"{T}/public-res/values/public.xml", "w").write("\n".join(out) + "\n")
PY

# 4. One aapt run over the app's and every main AAR's resources.
args=(); pkgs=()
for d in $T/aars/*/; do
  [ "$(cat "$d/.kind")" = main ] || continue
  [ -d "$d/res" ] && args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(printf '%s\n' "${pkgs[@]}" com.ralvitix.fontawesomecomposelib | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
  -S src/main/res -S $T/public-res "${args[@]}" -A src/main/assets \
  --extra-packages "$extra" -J $T/generated-sources/r -F $T/app.ap_

# 5. The committed R.java files stand for their packages; androidx.core reads <Styleable>_android_lStar.
rm -f $T/generated-sources/r/com/belnolor/comicmaker/R.java $T/generated-sources/r/com/ralvitix/fontawesomecomposelib/R.java
find $T/generated-sources/r -name R.java -exec sed -i -E \
  's/^(\s*public static (final )?int )(\w+)_lStar(=| = )(.*)$/&\n\1\3_android_lStar=\5/' {} +

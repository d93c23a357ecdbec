#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of the AAR dependencies where kotlinc, javac
# and surefire see them, and builds the resource package and the R classes of the libraries with aapt.
# usage: android-prep.sh TARGET_DIR   (the copied AARs are in TARGET_DIR/aar/main and TARGET_DIR/aar/all)
set -euo pipefail
T=$1
ROOT=$(cd "$(dirname "$0")/.." && pwd)
X=$T/aar-x
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if [ ! -f "$X/.done" ]; then
  rm -rf "$X"; mkdir -p "$X" "$T/classes" "$T/test-classes"
  for aar in "$T"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dest=$T/test-classes
    [ -f "$T/aar/main/$name.aar" ] && dest=$T/classes
    unzip -q -o "$aar" -d "$X/$name"
    for jar in "$X/$name"/classes.jar "$X/$name"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' \
        'META-INF/*.DSA' 'module-info.class' 'META-INF/versions/*' > /dev/null
    done
    # aapt1 fix-ups on the extracted copies only.
    if [ -d "$X/$name/res" ]; then
      find "$X/$name/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>##g' {} +
    fi
  done
  touch "$X/.done"
fi

# Resource package and R classes: the app's resources first, then every library's.
res_args=(-S "$ROOT/src/main/res")
pkgs=()
for d in "$X"/*/; do
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx 'tr.com.zenvarel.cardplease' | sort -u | paste -sd: -)
G=$T/generated-sources/r
rm -rf "$G"; mkdir -p "$G" "$T/aapt"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$ROOT/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I "$FRAMEWORK" -J "$G" --extra-packages "$extra" --output-text-symbols "$T/aapt" -F "$T/aapt/resources.ap_"

# The committed R.java is the app's R class: check aapt agrees with its ids, then drop aapt's copy.
APP_R=$G/tr/com/zenvarel/cardplease/R.java
python3 - "$ROOT/src/main/java/tr/com/zenvarel/cardplease/R.java" "$APP_R" <<'PY'
import re, sys
def ids(path):
    return {c + "." + n: v for c, body in re.findall(r"class (\w+) \{(.*?)\n\s*\}", open(path).read(), re.S)
            for n, v in re.findall(r"int (\w+)\s*=\s*(0x[0-9a-f]+);", body)}
committed, built = ids(sys.argv[1]), ids(sys.argv[2])
bad = [k for k in committed if k in built and built[k] != committed[k]]
if bad: sys.exit("aapt ids differ from R.java: " + ", ".join(bad[:10]))
PY
rm "$APP_R"

# aapt1 does not know android:lStar (API 31): put it back into ColorStateListItem for androidx.core.
grep -rl 'ColorStateListItem_android_alpha' "$G" | while read -r f; do
  python3 - "$f" <<'PY'
import re, sys
f = sys.argv[1]; s = open(f).read()
def arr(m):
    vals = sorted(set(re.findall(r"0x[0-9a-f]+", m.group(2)) + ["0x0101064d"]), key=lambda v: int(v, 16))
    return m.group(1) + ", ".join(vals) + m.group(3)
s = re.sub(r"(ColorStateListItem = \{\s*)([^}]*?)(\s*\};)", arr, s, 1)
s = re.sub(r"(int ColorStateListItem_(?:alpha|lStar) = )(\d+);", lambda m: m.group(1) + str(int(m.group(2)) + 1) + ";", s)
s = s.replace("public static int ColorStateListItem_lStar =",
              "public static int ColorStateListItem_android_lStar = 2;\n        public static int ColorStateListItem_lStar =")
open(f, "w").write(s)
PY
done

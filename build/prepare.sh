#!/usr/bin/env bash
# Run by Maven in generate-sources: fetches Apache Cordova's framework sources (npm), takes the AARs'
# classes and resources out of them, and has Debian's aapt make R for io.jalromex and for the AARs.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk

# Apache Cordova, the host of the project's Cordova plug-ins.
if [ ! -d "$T/cordova/package/framework/src" ]; then
  mkdir -p "$T/cordova"
  (cd "$T/cordova" && npm pack --silent cordova-android@10.1.2 >/dev/null && tar xzf cordova-android-10.1.2.tgz)
fi

# The AARs: classes into the class path, resources for aapt.
rm -rf "$T/aar-res"
mkdir -p "$T/aar-res" "$T/classes" "$T/test-classes"
packages=()
unpack() { # aar, classes dir
  local aar=$1 out=$2 name
  name=$(basename "$aar" .aar)
  local dir="$T/aar-res/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$dir" 2>/dev/null || true
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$out"
  if [ -d "$dir/res" ] && [ "$out" = "$T/classes" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  else
    rm -rf "$dir/res"
  fi
}
for aar in "$T"/aar/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/aar-test/*.aar; do # the tests' own AARs, such as androidx.test's monitor
  [ -e "$T/aar/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

# Folders for API 30 and above name framework resources that API 29's framework-res lacks: the base
# folders serve instead.
find "$T/aar-res" -mindepth 3 -maxdepth 3 -type d -regex '.*/res/[^/]*-v3[0-9][^/]*' -exec rm -rf {} +
# aapt 1 reads no aapt2 shorthand: rewrite the AARs' resources into its form. Material's <macro>s are
# written out where they are used.
python3 - "$T/aar-res" <<'PY'
import glob, os, re, sys
for res in glob.glob(os.path.join(sys.argv[1], '*', 'res')):
    files = glob.glob(os.path.join(res, '**', '*.xml'), recursive=True)
    macros = {}
    for f in files:
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()):
            macros[name] = value
    if not macros:
        continue
    for f in files:
        text = open(f, encoding='utf-8').read()
        new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], text)
        if new != text:
            open(f, 'w', encoding='utf-8').write(new)
PY
find "$T/aar-res" -path '*/res/*' -name '*.xml' -print0 | xargs -0 sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e '/<macro/d' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e '/<attr name="android:lStar"\s*\/>/d' \
  -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#'
find "$T/aar-res" -path '*/res/layout*' -name '*.xml' -print0 | xargs -0 sed -i -e 's#"@id/#"@+id/#g'

# R for io.jalromex and for each AAR's package; the resource table also holds src/main/assets.
res_args=()
for d in "$T"/aar-res/*/res; do res_args+=(-S "$d"); done
mkdir -p "$T/generated-sources/r"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${res_args[@]}" \
  -I "$FRAMEWORK_RES" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"

# androidx.core's classes read the styleable index of android:lStar, which aapt 1 can't link (API 31).
core_r="$T/generated-sources/r/androidx/core/R.java"
if [ -f "$core_r" ] && ! grep -q ColorStateListItem_android_lStar "$core_r"; then
  sed -i -E 's#^(\s*)public static (final )?int ColorStateListItem_lStar\s*=\s*([0-9]+);#&\n\1public static \2int ColorStateListItem_android_lStar = \3;#' "$core_r"
fi

# The R classes are compiled here, so that the compiler's exclusion of the first commit's
# src/main/java/io/jalromex/R.java (a list of names) can't drop aapt's io/jalromex/R.java too.
find "$T/generated-sources/r" -name R.java > "$T/r-sources.txt"
javac -nowarn --release 17 -d "$T/classes" @"$T/r-sources.txt"

#!/usr/bin/env bash
# The Android build step that Maven lacks, run at generate-sources (pom.xml):
#  1. puts the classes of every AAR on the class paths (main AARs into target/classes, AARs that
#     only the tests use into target/test-classes);
#  2. runs aapt once over src/main/res and every library's res, giving R for the app and for each
#     library package with the same ids, and the resource apk that Robolectric reads;
#  3. makes the certificate of the blog stand-in (stubs/) for its host names, and a trust store.
set -euo pipefail
target=$1 storepass=$2
base=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar/unpacked
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_args=() packages=()
for aar in "$target"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$target/aar/main/$name.aar" ]; then out=$target/classes; else out=$target/test-classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  if [ "$out" = "$target/classes" ] && [ -d "$dir/res" ]; then
    # This aapt is older than the libraries' tools: rewrite what it rejects in their values.
    python3 - "$dir"/res/values*/*.xml <<'PY'
import re, sys
for path in sys.argv[1:]:
    text = open(path, encoding="utf-8").read()
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', text)
    # android:lStar is newer than API 29: a local attribute keeps the R field's name.
    text = text.replace('<attr name="android:lStar"/>', '<attr format="float" name="android_lStar"/>')
    def dedupe(styleable):
        seen = set()
        def keep(attr):
            name = re.search(r'name="([^"]+)"', attr.group(0)).group(1)
            if name in seen:
                return ""
            seen.add(name)
            return attr.group(0)
        return re.sub(r'<attr\b[^>]*?(/>|>.*?</attr>)', keep, styleable.group(0), flags=re.S)
    text = re.sub(r'<declare-styleable\b.*?</declare-styleable>', dedupe, text, flags=re.S)
    open(path, "w", encoding="utf-8").write(text)
PY
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"

if [ ! -f "$target/stub-trust.p12" ] || [ "$base/stubs/hosts" -nt "$target/stub-trust.p12" ]; then
  rm -f "$target/stub-key.p12" "$target/stub-trust.p12"
  san=$(grep -v '^#' "$base/stubs/hosts" | awk 'NF {printf "%sdns:%s", sep, $2; sep=","}')
  keytool -genkeypair -keystore "$target/stub-key.p12" -storetype PKCS12 -storepass "$storepass" \
    -alias blog -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=blog stand-in" -ext "SAN=$san" 2>/dev/null
  keytool -exportcert -keystore "$target/stub-key.p12" -storepass "$storepass" -alias blog \
    -file "$target/stub.crt" 2>/dev/null
  keytool -importcert -noprompt -keystore "$target/stub-trust.p12" -storetype PKCS12 \
    -storepass "$storepass" -alias blog -file "$target/stub.crt" 2>/dev/null
fi

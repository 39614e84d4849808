#!/usr/bin/env bash
# Runs in generate-sources (exec-maven-plugin), after maven-dependency-plugin:copy-dependencies has
# copied the AAR files to target/aar/main (compile scope) and target/aar/test (test scope, all).
# 1. puts every AAR's classes.jar (and libs/*.jar) on the class path by unzipping it into
#    target/classes (main AARs) or target/test-classes (test-only AARs);
# 2. runs aapt over the app's res/ plus every main AAR's res/ -> R.java for com.example and for each
#    AAR package (same ids), and the binary resource table target/android/resources.ap_ that
#    Robolectric loads (see src/test/resources/com/android/tools/test_config.properties).
# Usage: android-res.sh <basedir> <builddir>
set -euo pipefail
base=$1; out=$2
aar=$out/aar; x=$out/aar-unpacked; gen=$out/generated-sources/aapt; apk=$out/android
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$x" "$gen" "$apk"; mkdir -p "$x" "$gen" "$apk" "$out/classes" "$out/test-classes"

unjar() { # $1 = unpacked aar dir, $2 = destination
  local j
  for j in "$1"/classes.jar "$1"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
  done
}
res=(); pkgs=()
for f in "$aar"/main/*.aar; do
  d=$x/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
  unjar "$d" "$out/classes"
  if [ -d "$d/res" ]; then
    # aapt (v1) does not know aapt2's <id name=".."/> shorthand, nor android:lStar (API 31; Debian's
    # framework-res.apk is API 29): rewrite / drop them.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    if [ -n "$p" ]; then pkgs+=("$p"); fi
  fi
done
for f in "$aar"/test/*.aar; do
  [ -e "$aar/main/$(basename "$f")" ] && continue
  d=$x/test-$(basename "$f" .aar); unzip -qo "$f" -d "$d"
  unjar "$d" "$out/test-classes"
done

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
# Robolectric registers activities from the manifest compiled into resources.ap_, so compile the
# test manifest (app's + activities that tests launch, e.g. ComponentActivity for createComposeRule)
# when there is one.
manifest=$base/src/main/AndroidManifest.xml
if [ -f "$base/src/test/AndroidManifest.xml" ]; then manifest=$base/src/test/AndroidManifest.xml; fi
assets=(); if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi
aapt package -f -m --auto-add-overlay \
  -M "$manifest" \
  -S "$base/src/main/res" "${res[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" \
  --extra-packages "$extra" \
  -J "$gen" -F "$apk/resources.ap_"
# src/main/java/com/example/R.java holds the app's fixed ids (res/values/public.xml pins the same
# values), so aapt's own copy is not compiled beside it.
rm -f "$gen/com/example/R.java"

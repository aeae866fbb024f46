#!/usr/bin/env bash
# Maven's generate-sources step: puts the support library's AAR classes on the class path and
# has aapt make R.java and the binary resources that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/aar-work"
for aar in "$out"/aars/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  [ -e "$out/aar-work/$name.done" ] && continue
  rm -rf "$out/aar-work/$name" && mkdir -p "$out/aar-work/$name"
  (cd "$out/aar-work/$name" && jar xf "../../aars/$name.aar" classes.jar 2>/dev/null || true)
  if [ -e "$out/aar-work/$name/classes.jar" ]; then
    (cd "$out/classes" && jar xf "../aar-work/$name/classes.jar")
  fi
  touch "$out/aar-work/$name.done"
done
aapt package -f -m -J "$out/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"

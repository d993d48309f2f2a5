#!/bin/bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin unpacked the AARs.
#   $1 = ${project.build.directory}   $2 = framework-res.apk (Debian android-framework-res)
set -euo pipefail
T="$1"; FW="$2"; B="$(cd "$T/.." && pwd)"
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"

# 0. unzip the .aar files copied by maven-dependency-plugin (plexus has no 'aar' unarchiver)
for kind in aars test-aars; do
  rm -rf "$T/$kind"; mkdir -p "$T/$kind"
  for f in "$T/$kind-files"/*.aar; do
    [ -f "$f" ] || continue
    n=$(basename "$f" .aar); mkdir -p "$T/$kind/$n"; unzip -q -o "$f" -d "$T/$kind/$n"
  done
done

# 1. classes of every AAR (classes.jar + libs/*.jar) onto the class paths
unpack_classes() { # $1 = aar dir, $2 = destination
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$2"
  done
  rm -rf "$2/META-INF"
  return 0
}
for d in "$T"/aars/*/;      do unpack_classes "$d" "$T/classes"; done
[ -d "$T/test-aars" ] && for d in "$T"/test-aars/*/; do unpack_classes "$d" "$T/test-classes"; done

# 2. aapt: app res first (highest priority), then every AAR's res; one R class per library package
RES=(-S "$B/src/main/res"); PKGS=()
for d in "$T"/aars/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && PKGS+=("$p")
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
ASSETS=(); [ -d "$B/src/main/assets" ] && ASSETS=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" "${RES[@]}" "${ASSETS[@]}" \
  -I "$FW" --extra-packages "$EXTRA" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

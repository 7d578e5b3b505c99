#!/usr/bin/env bash
# The resource step, run by exec-maven-plugin: unpacks the AARs' classes, and has Debian's aapt make
# R (for the app and for each AAR with resources) and the binary resource package.
set -euo pipefail
BASEDIR="$1"; TARGET="$2"; FRAMEWORK="${3:-/usr/share/android-framework-res/framework-res.apk}"
AAPT="${AAPT:-aapt}"
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }
MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"; GEN="$TARGET/generated-sources/r"
if command -v unzip >/dev/null; then extract() { unzip -qo "$1" -d "$2"; }
else extract() { (cd "$2" && jar xf "$1"); }; fi
unpack_aars() {   # SRC_DIR UNPACK_DIR CLASSES_DIR
	rm -rf "$2"; mkdir -p "$2" "$3"
	compgen -G "$1/*.aar" >/dev/null || return 0
	local aar d j
	for aar in "$1"/*.aar; do
		d="$2/$(basename "$aar" .aar)"; mkdir -p "$d"; extract "$aar" "$d"
		for j in "$d/classes.jar" "$d"/libs/*.jar; do
			if [ -f "$j" ]; then extract "$j" "$3"; fi
		done
	done
	rm -f "$3/META-INF/MANIFEST.MF"
}
unpack_aars "$TARGET/aars" "$TARGET/aar" "$TARGET/classes"
unpack_aars "$TARGET/test-aars" "$TARGET/test-aar" "$TARGET/test-classes"
RES=(-S "$BASEDIR/src/main/res"); ASSETS=(); PKGS=()
[ -d "$BASEDIR/src/main/assets" ] && ASSETS+=(-A "$BASEDIR/src/main/assets")
for d in "$TARGET"/aar/*/; do
	[ -d "$d" ] || continue
	if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES+=(-S "${d%/}/res"); fi
	if [ -d "$d/assets" ] && [ -n "$(ls -A "$d/assets")" ]; then ASSETS+=(-A "${d%/}/assets"); fi
	if [ -s "$d/R.txt" ]; then
		pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
		if [ -n "$pkg" ]; then PKGS+=("$pkg"); fi
	fi
done
EXTRA=(); if [ ${#PKGS[@]} -gt 0 ]; then EXTRA=(--extra-packages "$(IFS=:; echo "${PKGS[*]}")"); fi
rm -rf "$GEN"; mkdir -p "$GEN"
"$AAPT" package -f -m --auto-add-overlay -M "$MANIFEST" "${RES[@]}" "${ASSETS[@]}" \
	-I "$FRAMEWORK" -J "$GEN" "${EXTRA[@]}" -F "$TARGET/resources.ap_"

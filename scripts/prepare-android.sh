#!/usr/bin/env bash
# Unpacks the Android libraries (AARs) that Maven copied into <build dir>/aars, puts their classes
# on the class paths, links the app's resources with theirs through Debian's aapt (R classes and
# the resource package), and writes the config Robolectric reads.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
build=${1:-$root/target}
framework=/usr/share/android-framework-res/framework-res.apk
res_args=()
packages=()
for scope in compile test; do
	[ -d "$build/aars/$scope" ] || continue
	if [ "$scope" = compile ]; then classes=$build/classes; else classes=$build/test-classes; fi
	mkdir -p "$classes"
	for aar in "$build/aars/$scope"/*.aar; do
		dir=$build/aar/$(basename "$aar" .aar)
		rm -rf "$dir"
		mkdir -p "$dir"
		unzip -qo "$aar" -d "$dir"
		for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
			[ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
		done
		if [ "$scope" = compile ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
			res_args+=(-S "$dir/res")
			packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
		fi
	done
done
mkdir -p "$build/generated-sources/r" "$build/test-classes/com/android/tools"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
	-M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
	-A "$root/src/main/assets" -I "$framework" \
	-J "$build/generated-sources/r" -F "$build/resources.ap_" --extra-packages "$extra"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_custom_package=info.selmevia.appsound2
CONFIG

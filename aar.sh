#!/usr/bin/env bash
# Maven puts no AAR on a class path. This unpacks those that maven-dependency-plugin copied to
# target/aars: their classes go into target/classes, on every class path, and aapt links their
# resources with the tests' host manifest into the R classes and resource apk that Robolectric reads.
set -eu
t=$PWD/target h=$PWD/target/host
rm -rf "$h"; mkdir -p "$h/gen" "$t/classes" "$t/test-classes/com/android/tools"
res=() pkgs=()
for a in "$t"/aars/*.aar; do
  d=$h/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  # React Native's own resources are not needed by the host.
  case $a in */react-android-*) continue;; esac
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
aapt package -f -m --auto-add-overlay -M src/test/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$h/gen" -F "$h/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$h/resources.ap_
android_merged_manifest=$PWD/src/test/AndroidManifest.xml
android_custom_package=com.torrodex.host
END

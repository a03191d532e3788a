#!/bin/bash
# Called by exec-maven-plugin at generate-sources, after maven-dependency-plugin copied the AARs.
# 1) unzip each AAR; its classes.jar (+ libs/*.jar) go to target/classes (on every class path but kapt's)
# 2) aapt (v1) compiles src/main/res + every AAR's res/ -> R.java for app + library packages, and resources apk
# 3) writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
cd "$(dirname "$0")"
B=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$B/aar" "$B/generated-sources/r"
mkdir -p "$B/aar" "$B/classes" "$B/test-classes/com/android/tools" "$B/generated-sources/r"
res=() pkgs=()
# aapt2-only syntax -> aapt v1: <id name=..>, format= on android: attrs in styleables, <macro> (inlined),
# <dimen>N%</dimen>; android:lStar (API 31) -> local attr android_lStar so R.styleable.ColorStateListItem_android_lStar still exists
fix_res() {
  # framework-res.apk is API 29: drop qualifier dirs for API >= 30 (values-v31 splash attrs etc.)
  find "$1" -mindepth 1 -maxdepth 1 -type d -regextype egrep -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
  find "$1" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
    -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item name="\1" type="dimen">\2</item>#g' {} +
  # aapt v1 rejects forward @id/ references inside one file: make them @+id/
  find "$1" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  grep -rqs '<macro ' "$1" && find "$1" -name '*.xml' -print0 | xargs -0 perl -e '
    my %m; for my $f (@ARGV) { open my $h, "<", $f; local $/; my $s = <$h>;
      $m{$1} = $2 while $s =~ /<macro name="([^"]+)">([^<]*)<\/macro>/g }
    for my $f (@ARGV) { open my $h, "<", $f; local $/; my $s = <$h>; my $o = $s;
      $s =~ s/^\s*<macro [^\n]*\n//mg; 1 while $s =~ s/\@macro\/(\w+)/$m{$1}/g;
      if ($s ne $o) { open $h, ">", $f; print $h $s } }'
  return 0
}
for a in "$B"/aars/*.aar; do
  d="$B/aar/$(basename "$a" .aar)"
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$B/classes"; fi; done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    fix_res "$d/res"
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -I "$FW" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$B/generated-sources/r" -F "$B/resources.ap_"
# drop javadoc from the 40+ identical R.java files (96 MB -> 23 MB; faster kotlinc/javac)
find "$B/generated-sources/r" -name R.java -exec perl -0pi -e 's#/\*.*?\*/\n?##sg; s#^\s*\n##mg' {} +
cat > "$B/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$B/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=org.miledex.amar
P

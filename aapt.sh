#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar, puts their
# classes in target/classes and makes R and the resource APK (target/app.ap_) with Debian's aapt.
set -e
cd target
res=() pkgs=()
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d classes
  done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  # androidx.cardview.R is kept in src/main/java.
  [ "$pkg" != androidx.cardview ] && pkgs+=("$pkg")
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
  -J generated-sources/r -F app.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

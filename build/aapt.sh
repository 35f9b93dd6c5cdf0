#!/bin/sh
# Build step run by Maven before compile: puts the classes of the AAR dependencies on the class
# path and makes R (com.draledor.island.R and the libraries' R classes) and target/resources.ap_
# with aapt from src/main/res and the AARs' res folders.
set -e
FRAMEWORK_RES="$1"
T=target
mkdir -p $T/classes $T/test-lib $T/aar-x $T/generated-sources/r
RES="-S src/main/res"
PKGS="com.google.android.gms"
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && unzip -qo "../../../$aar")
  fi
  # androidx.test's monitor is Robolectric's: its classes go to target/test-lib, on the tests' class path
  case "$name" in *monitor) out=$T/test-lib ;; *) out=$T/classes ;; esac
  [ -f "$dir/classes.jar" ] && (cd $out && unzip -qo "../aar-x/$name/classes.jar")
  if [ "$out" = "$T/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
    RES="$RES -S $dir/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && PKGS="$PKGS:$pkg"
  fi
done
# the app's assets (read through getAssets()) go into the same package
ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES $ASSETS \
  -I "$FRAMEWORK_RES" -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$PKGS"

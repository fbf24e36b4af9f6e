#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar: each classes.jar goes onto the
# class path (target/classes; androidx.test's onto target/test-classes), each res/ to aapt. aapt then
# makes R for the app and for every AAR package, and the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=${1:-target}
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=(-S src/main/res)
packages=cz.dorvezo.gui:cz.dorvezo.gui.softphone
for aar in $t/aar/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
  classes=$t/classes
  case "$(basename "$aar")" in androidx.test.*) classes=$t/test-classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $classes -x 'META-INF/*' 2>/dev/null || true
  # The androidx AARs that firebase-common brings repeat the support library's attributes.
  case "$(basename "$aar")" in androidx.*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done
# The assets are src/main/assets plus the PDF.js library of the PDF viewer page: the pdfjs-dist
# version that PDF.js/index.html names, packed by npm into $t once, its two legacy build files to lib/.
pdfjs=$(sed -n 's/.*npm package pdfjs-dist \([0-9][0-9.]*[0-9]\).*/\1/p' src/main/assets/PDF.js/index.html)
[ -f $t/pdfjs-dist-$pdfjs.tgz ] || npm pack -q --pack-destination $t "pdfjs-dist@${pdfjs:?no version in index.html}" >/dev/null \
  || { echo "resources.sh: npm could not fetch pdfjs-dist@$pdfjs" >&2; exit 1; }
rm -rf $t/assets && cp -r src/main/assets $t/assets && mkdir -p $t/assets/PDF.js/lib
tar -xzf $t/pdfjs-dist-$pdfjs.tgz -C $t/assets/PDF.js/lib --strip-components=3 \
  package/legacy/build/pdf.min.js package/legacy/build/pdf.worker.min.js
assets=(-A $t/assets)
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I $framework "${res[@]}" "${assets[@]}" -J $t/generated-sources/r -F $t/resources.ap_ \
  --custom-package cz.dorvezo.cloudsoftphone --extra-packages "$packages"
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$(cd $t && pwd)/assets
android_resource_apk=$(cd $t && pwd)/resources.ap_
android_custom_package=cz.dorvezo.cloudsoftphone
PROPS

#!/bin/bash
# Compiles src/main/res with Debian's aapt2 into the resource apk that Robolectric loads.
# Each resource keeps the id that the project's own R.java gives it; aapt2's R is not used.
set -e
cd "$(dirname "$0")/.."
out=$2/res
mkdir -p $out/com/android/tools
awk '/public static final class/ { type = $5 }
	type != "styleable" && /public static final int / { sub(";", "", $7); print "com.melmezo.travel:" type "/" $5 " = " $7 }' \
	src/main/java/com/melmezo/travel/R.java > $out/stable-ids.txt
rm -f $out/compiled.zip
aapt2 compile --dir src/main/res -o $out/compiled.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
	--stable-ids $out/stable-ids.txt --auto-add-overlay -o $out/resources.ap_ $out/compiled.zip
cat > $out/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.melmezo.travel
PROPS
# Robolectric's androidx.test:monitor comes as an AAR, which Maven puts on no class path: its classes.jar goes on
# surefire's class path from here.
mkdir -p $2/monitor
(cd $2/monitor && jar xf "$1/androidx/test/monitor/1.8.0/monitor-1.8.0.aar" classes.jar)

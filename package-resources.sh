#!/bin/sh
# Packages src/main/AndroidManifest.xml and src/main/res into target/resources.ap_ with Debian's aapt, each id
# pinned to the value R.java gives it, and points Robolectric at the package.
# $1: the android-all jar to link against; $2: the androidx.test:monitor AAR, whose classes.jar the tests need.
set -e
gen=target/generated-res
mkdir -p $gen/values target/monitor target/test-classes/com/android/tools
awk '/static final class/ { type = $5 }
/public static int/ {
    name = $4; id = $6; sub(";", "", id)
    if (type == "style") gsub("_", ".", name)
    if (type == "id") print "<item type=\"id\" name=\"" name "\"/>"
    printf "<public type=\"%s\" name=\"%s\" id=\"0x%x\"/>\n", type, name, id
}
BEGIN { print "<resources>" } END { print "</resources>" }' src/main/java/net/lanmerel/dictate/R.java > $gen/values/public.xml
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $gen -I "$1" -F target/resources.ap_
(cd target/monitor && jar xf "$2" classes.jar)
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=net.lanmerel.dictate
PROPS

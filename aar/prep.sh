#!/usr/bin/env bash
# Unpacks the AARs that target/libs holds (copied there by this module's pom), merges their
# classes into target/androidx.jar, and links their resources with the app's (../src/main)
# through Debian's aapt: the libraries' R classes (javac'd into the same jar), the resource APK
# and the test configuration that Robolectric reads. Builds the native stand-in (../stubs/native).
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/x $T/merged $T/gen $T/rclasses $T/res
mkdir -p $T/x $T/merged $T/gen $T/rclasses $T/res $T/test-config/com/android/tools
packages=()
res_args=()
for lib in $T/libs/*; do
  name=$(basename "$lib"); name=${name%.*}
  case "$lib" in
    *.jar) (cd $T/merged && unzip -qo "../../$lib");;
    *.aar)
      d=$T/x/$name; mkdir -p "$d"; unzip -qo "$lib" -d "$d"
      [ -f "$d/classes.jar" ] && (cd $T/merged && unzip -qo "../x/$name/classes.jar")
      if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        cp -r "$d/res" "$T/res/$name"
        res_args+=(-S "$T/res/$name")
      fi
      if [ -s "$d/R.txt" ]; then
        pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        packages+=("$pkg")
      fi;;
  esac
done
rm -rf $T/merged/META-INF/versions $T/merged/META-INF/*.SF $T/merged/META-INF/*.RSA $T/merged/META-INF/MANIFEST.MF $T/merged/module-info.class
# aapt 1 knows neither <id name=".."/> in values nor API 33's android:lStar.
find $T/res -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g; /android:lStar/d' {} +
find $T/res -name '*.xml' -exec sed -i -E 's/ android:lStar="[^"]*"//g' {} +
# nor API 31's dataExtractionRules, which Robolectric reads from the manifest itself.
sed 's/ android:dataExtractionRules="[^"]*"//' ../src/main/AndroidManifest.xml > $T/AndroidManifest.xml
# As a phone's build does, the libraries' <application> entries join the app's (CameraX finds its
# default configuration there); same-named ones merge, ${applicationId} becomes the app's id. The
# test libraries' entries stay out, as they stay out of the app on a phone.
python3 - $T/AndroidManifest.xml $T/x/*/AndroidManifest.xml <<'PY'
import sys, xml.etree.ElementTree as ET
A, TOOLS = '{http://schemas.android.com/apk/res/android}', '{http://schemas.android.com/tools}'
ET.register_namespace('android', A[1:-1])
tree = ET.parse(sys.argv[1])
app, pkg = tree.getroot().find('application'), tree.getroot().get('package')
for path in sys.argv[2:]:
    lib = ET.parse(path).getroot()
    if lib.get('package', '').startswith('androidx.test'):
        continue
    for entry in lib.findall('application/*'):
        same = next((e for e in app if e.tag == entry.tag and e.get(A + 'name') == entry.get(A + 'name')), None)
        if same is None:
            app.append(entry)
            continue
        for k, v in entry.attrib.items():
            same.attrib.setdefault(k, v)
        for child in entry:
            if not any(c.tag == child.tag and c.get(A + 'name') == child.get(A + 'name') for c in same):
                same.append(child)
for e in app.iter():
    for k in list(e.attrib):
        if k.startswith(TOOLS):
            del e.attrib[k]
        else:
            e.set(k, e.get(k).replace('${applicationId}', pkg))
tree.write(sys.argv[1], encoding='utf-8', xml_declaration=True)
PY
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M $T/AndroidManifest.xml -A ../src/main/assets -S ../src/main/res "${res_args[@]}" \
  -I $FRAMEWORK -J $T/gen --extra-packages "$extra" -F $T/resources.ap_
# The app keeps its own R.java (ids pinned by res/values/public.xml).
rm -f $T/gen/space/lorleno/clusternode/R.java
javac -nowarn -d $T/rclasses $(find $T/gen -name R.java)
cp -r $T/rclasses/. $T/merged/
rm -f $T/androidx.jar
(cd $T/merged && zip -qr -X ../androidx.jar .)
cat > $T/test-config/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$(realpath ../src/main/AndroidManifest.xml)
android_resource_apk=$(realpath $T/resources.ap_)
android_custom_package=space.lorleno.clusternode
PROPS
if [ -f ../stubs/native/build.sh ]; then bash ../stubs/native/build.sh "$(realpath $T)/native"; fi

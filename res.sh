# Build step run by pom.xml: unpacks each AAR's classes into target/aar-classes and links the app's
# resources with every AAR's by aapt, giving R for each package and target/res.apk for Robolectric.
set -e
cd target
mkdir -p aar-classes gen
res=() pkgs=()
for a in aar/*.aar; do
  d=${a%.aar}
  rm -rf $d && unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d aar-classes; done
  if [ -d $d/res ]; then
    find $d/res -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
    res+=(-S $d/res)
  fi
  pkgs+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $(IFS=:; echo "${pkgs[*]}") -J gen -F res.apk
javac -nowarn -d aar-classes $(find gen -name R.java)

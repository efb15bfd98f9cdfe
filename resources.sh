#!/usr/bin/env bash
# Run by Maven: unpacks the AARs, links all res with aapt, makes the update apk and certificate.
set -e
cd target
res=(-S ../src/main/res) packages=()
for aar in aar/*.aar; do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
  [ -z "$(find "$dir/res" -type f 2>/dev/null)" ] && continue
  # Debian's aapt knows neither <id> tags in values nor API 31's android:lStar.
  sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' "$dir/res/values/values.xml"
  res+=(-S "$dir/res")
  packages+=("$(grep -o 'package="[^"]*' "$dir/AndroidManifest.xml" | cut -c10-)")
done
link() {
  aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --version-code "$@"
}
mkdir -p r
link 1 -F resources.apk -m -J r --extra-packages "$(IFS=:; echo "${packages[*]}")"
link 2 -F update.apk
javac -nowarn -d classes $(find r -name R.java -not -path '*/prideno/*')
rm -f server.p12
keytool -genkeypair -keystore server.p12 -storepass changeit -alias localhost -keyalg RSA \
  -dname CN=localhost -ext SAN=dns:localhost -validity 2 2>/dev/null

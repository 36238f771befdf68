# Run by exec-maven-plugin in generate-sources, after dependency:copy-dependencies
# copied every (transitive) AAR into target/aar/.
set -e
cd "$(dirname "$0")"
T=target RES="-S src/main/res" PKGS=""
mkdir -p $T/r $T/test-classes/com/android/tools
for a in $T/aar/*.aar; do
  d=${a%.aar}
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d $T/classes   # AAR classes -> compile+test classpath
  if [ -d $d/res ]; then
    find $d/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +  # aapt1 has no <id/>
    RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${PKGS#:}" -J $T/r -F $T/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.telretix.sikhworld.audio.plugin\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
# The stub link server's self-signed localhost certificate, and a trust store holding it.
if [ ! -f $T/stub-trust.p12 ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore $T/stub.p12 -storepass changeit >/dev/null 2>&1
  keytool -exportcert -alias stub -keystore $T/stub.p12 -storepass changeit -file $T/stub.cer >/dev/null 2>&1
  keytool -importcert -noprompt -alias stub -file $T/stub.cer -storetype PKCS12 -keystore $T/stub-trust.p12 -storepass changeit >/dev/null 2>&1
fi

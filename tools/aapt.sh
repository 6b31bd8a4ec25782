#!/usr/bin/env bash
# Build glue, run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied
# to TARGET/aars, puts their classes into TARGET/classes, rewrites the aapt2-era forms in their
# resources that Debian's aapt 1 rejects, packages the app's and every library's resources into
# TARGET/resources.apk, writes the library R classes to TARGET/generated-sources/aapt and tells
# Robolectric where the resources are. Usage: tools/aapt.sh TARGET
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar
gen=$target/generated-sources/aapt
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes/com/android/tools"

res=() packages=()
for aar in "$target"/aars/*.aar; do
  dir=$work/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
  done
  [ -d "$dir/res" ] || continue
  # Folders for API 30 and newer name framework resources that API 29's framework-res lacks.
  find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
  find "$dir/res" -name '*.xml' -exec perl -0pi -e '
    s/<id name=/<item type="id" name=/g;
    s/(<attr\b[^>]*name="android:[^"]*"[^>]*?)\s+format="[^"]*"/$1/g;
    s/(<attr\b[^>]*?)\s+format="[^"]*"([^>]*name="android:)/$1$2/g;
    s/<dimen name="([^"]*)">([0-9.]+%)<\/dimen>/<item type="dimen" name="$1">$2<\/item>/g;
  ' {} +
  # Material's layouts use an @id/ before the layout that declares it.
  [ -d "$dir/res/layout" ] && perl -pi -e 's/"\@id\//"\@+id\//g' "$dir"/res/layout/*.xml
  # <macro> (aapt2 only): expand every @macro/ reference, then drop the definitions.
  if grep -q '<macro ' "$dir/res/values/values.xml" 2>/dev/null; then
    perl -0ne 'while (/<macro name="([^"]+)">(.*?)<\/macro>/g) { print "$1\t$2\n" }' \
      "$dir/res/values/values.xml" > "$work/macros.tsv"
    find "$dir/res" -name '*.xml' -exec perl -0pi -e '
      BEGIN { local $/ = "\n"; open my $m, "<", "'"$work"'/macros.tsv"; while (<$m>) { chomp; my ($k, $v) = split /\t/, $_, 2; $macro{$k} = $v } }
      s/\s*<macro name="[^"]+">.*?<\/macro>//gs;
      1 while s/\@macro\/([A-Za-z0-9_.]+)/$macro{$1}/g;
    ' {} +
  fi
  res+=(-S "$dir/res")
  packages+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$dir/AndroidManifest.xml")")
done

# android:lStar (API 31) is missing from API 29's framework-res: a tiny package gives it its id.
extra=$work/lstar
mkdir -p "$extra/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$extra/AndroidManifest.xml"
cat > "$extra/res/values/attrs.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$extra/AndroidManifest.xml" -S "$extra/res" -I "$framework" -F "$extra.apk"

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I "$framework" -I "$extra.apk" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$gen" -F "$target/resources.apk" 2>&1 | grep -v 'entry index' || true
[ -f "$target/resources.apk" ]
# The app keeps its own R.java with fixed ids (res/values/public.xml holds them).
rm -f "$gen/com/branoro/relay/R.java"

cat > "$target/classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.branoro.relay
EOF

#!/bin/bash
# Compile check that several people can run at once on one work tree: makes R with aapt and compiles
# every file of src/main/java and stubs/ (the pom's excludes ignored) into a private folder, then prints
# the errors, only those in files whose path contains one of the arguments when arguments are given.
# Needs one `mvn -q compile` run before it (the unpacked AARs in target/aar and their classes).
cd "$(dirname "$0")/.."
out=$(mktemp -d); trap 'rm -rf $out' EXIT
[ -f target/cp.txt ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null
S=""; PK=""
for d in target/aar/*/; do [ -d $d/res ] && [ "$(ls -A $d/res)" ] || continue
  S="$S -S $d/res"; PK="$PK:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"; done
mkdir -p $out/r $out/c
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $out/r --extra-packages ${PK#:} >$out/aapt.log 2>&1 || { cat $out/aapt.log; exit 1; }
find src/main/java stubs -name '*.java' > $out/files
javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 -d $out/c -cp target/classes:$(cat target/cp.txt) $(find $out/r -name '*.java') @$out/files > $out/log 2>&1
if [ $# = 0 ]; then cat $out/log; else
  pat=$(printf '%s\n' "$@"); awk -v pat="$pat" 'BEGIN{n=split(pat,p,"\n")} /^[^ ].*\.java:[0-9]+: /{keep=0; for(i=1;i<=n;i++) if(index($0,p[i])) keep=1} keep' $out/log; fi
echo "errors in all files: $(grep -c ': error:' $out/log)"

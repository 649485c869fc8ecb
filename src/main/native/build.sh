#!/bin/sh
# Builds each JNI library of the project (src/main/native/*.c) and of the stand-ins
# (stubs/native/*.c) into OUTDIR as lib<Name>.so.  Called by Maven: build.sh JAVA_HOME OUTDIR
set -e
jh="$1"; out="$2"
mkdir -p "$out"
for c in src/main/native/*.c stubs/native/*.c; do
  [ -f "$c" ] || continue
  name=$(basename "$c" .c)
  gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "$out/lib$name.so" "$c"
done

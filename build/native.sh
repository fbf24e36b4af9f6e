#!/bin/bash
# Builds the native stand-ins of stubs/native into target/native: libsoftphone.so (the SIP engine
# SDK's library) and an empty libiconv.so. Needs gcc and a JDK's jni.h.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
src=$base/stubs/native
out=${1:-$base/target}/native
mkdir -p "$out"

include=
for home in "${JAVA_HOME:-}" "$(dirname "$(dirname "$(readlink -f "$(command -v javac || echo /nonexistent)")")")" /usr/lib/jvm/default-java; do
    if [ -n "$home" ] && [ -f "$home/include/jni.h" ]; then
        include=$home/include
        break
    fi
done
if [ -z "$include" ]; then
    include=$(dirname "$(find /usr/lib/jvm -name jni.h 2>/dev/null | head -n 1)")
fi
if [ ! -f "$include/jni.h" ]; then
    echo "native.sh: no jni.h found (set JAVA_HOME to a JDK)" >&2
    exit 1
fi

build() { # name source
    if [ ! -f "$out/$1" ] || [ "$2" -nt "$out/$1" ] || [ "$0" -nt "$out/$1" ]; then
        gcc -shared -fPIC -O2 -Wall -I"$include" -I"$include/linux" -o "$out/$1" "$2"
    fi
}
build libsoftphone.so "$src/softphone.c"
build libiconv.so "$src/iconv.c"

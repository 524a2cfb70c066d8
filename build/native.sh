#!/bin/bash
# Builds the stand-in native libraries (stubs/native) with the machine's gcc into target/native,
# which the tests put on java.library.path.
set -e
base="$(cd "$(dirname "$0")/.." && pwd)"
out="$base/target/native"
mkdir -p "$out"
java_home="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}"
lib="$out/libAudioResampler.so"
src="$base/stubs/native/audio_resampler.c"
if [ ! -f "$lib" ] || [ "$src" -nt "$lib" ]; then
    gcc -O2 -std=c99 -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" -o "$lib" "$src"
fi

#!/usr/bin/env bash
# Build step (run by pom.xml at generate-sources): makes TARGET_DIR/native, the java.library.path of
# the tests and runs, holding the libraries FfmpegUtils loads: the stand-in libsfftranscoder.so
# (built from sfftranscoder.c) and the eight ffmpeg library names it asks for, as links to the
# system ffmpeg's own libav*/libsw*/libpostproc libraries.
# usage: stubs/native/build.sh TARGET_DIR JAVA_HOME
set -euo pipefail
T="$1/native"
J="$2"
mkdir -p "$T"
src="$(dirname "$0")/sfftranscoder.c"
if [ ! -f "$T/libsfftranscoder.so" ] || [ "$src" -nt "$T/libsfftranscoder.so" ]; then
    gcc -shared -fPIC -O2 -Wall -I"$J/include" -I"$J/include/linux" -o "$T/libsfftranscoder.so" "$src"
fi
libs="$(ldd "$(command -v ffmpeg)")"
for pair in avutil-54:avutil swresample-1:swresample avcodec-56:avcodec avformat-56:avformat \
            swscale-3:swscale postproc-53:postproc avfilter-5:avfilter avdevice-56:avdevice; do
    name="${pair%%:*}"
    path="$(echo "$libs" | awk -v l="lib${pair##*:}.so." 'index($1, l) == 1 { print $3; exit }')"
    ln -sfn "$path" "$T/lib$name.so"
done

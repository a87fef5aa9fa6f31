#!/usr/bin/env bash
# Builds the JNI stand-ins: libnative-lib.so (the probe's kernel, with its DICOM part through
# Debian's dcmtk), libmain.so (the AI SDK) and libsqlcipher.so (the empty library SqliteHelper
# loads), into the directory given as the first argument.
# Needs g++, a JDK and libdcmtk-dev. Usage: bash stubs/native/build.sh target/native
set -euo pipefail

out="${1:?usage: build.sh OUTPUT_DIR}"
here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"

if [ -z "${JAVA_HOME:-}" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
    JAVA_HOME="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
fi
CXX="${CXX:-g++}"
flags=(-std=c++17 -O2 -Wall -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux")

mkdir -p "$out"
"$CXX" "${flags[@]}" -o "$out/libnative-lib.so" \
    "$here/native-lib/kernel.cpp" "$here/native-lib/dicom.cpp" \
    -ldcmnet -ldcmdata -loflog -lofstd -lpthread
"$CXX" "${flags[@]}" -o "$out/libmain.so" "$here/main/unsdk.cpp"
"${CC:-gcc}" -O2 -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$out/libsqlcipher.so" "$here/sqlcipher/sqlcipher.c"
echo "built $out/libnative-lib.so $out/libmain.so $out/libsqlcipher.so"

#!/usr/bin/env bash
# Compiles the JNI library LuaJavaLib (src/main/jni) against Debian's Lua 5.3 and zlib into target/native.
set -euo pipefail
T=${1:-target}
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
mkdir -p "$T/native"
gcc -shared -fPIC -O2 -Wall -I"$JH/include" -I"$JH/include/linux" -I/usr/include/lua5.3 src/main/jni/*.c -llua5.3 -lz -lpthread \
  -o "$T/native/libLuaJavaLib.so"

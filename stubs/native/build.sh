#!/usr/bin/env bash
# Builds the STAND-IN for the native llama/whisper bridge (llama_node.c) as OUTDIR/libllama-node.so
# with gcc and the JDK's jni.h, for this machine's architecture (aarch64 or x86_64).
# Usage: build.sh OUTDIR   (called by aar/prep.sh; tests run with -Djava.library.path=OUTDIR)
set -euo pipefail
out=${1:?usage: build.sh OUTDIR}
here=$(cd "$(dirname "$0")" && pwd)
jdk=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
mkdir -p "$out"
gcc -O2 -std=gnu11 -Wall -Wextra -shared -fPIC -fvisibility=hidden \
  -I"$jdk/include" -I"$jdk/include/linux" \
  -o "$out/libllama-node.so" "$here/llama_node.c" -lm -lpthread

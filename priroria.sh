#!/bin/sh
# Builds PriroRia and starts its window from target/, so that ../ is this folder: the program
# finds resources/, nds/ (output), bin/unrar.exe and its settings files there.
cd "$(dirname "$0")" || exit 1
mkdir -p nds bin
# the default unrar program is ../bin/unrar.exe: here, Debian's unrar-free
[ -e bin/unrar.exe ] || ln -s /usr/bin/unrar bin/unrar.exe
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt || exit 1
cd target && exec java -cp "classes:$(cat classpath.txt)" org.priroria.ui.PriroriaUI

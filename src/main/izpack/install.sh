#!/bin/sh
# Starts the installer as the Windows self-extractor does, from the project folder after the build:
# the installer's folder is target/installer/Disk1/InstData/VM, whose install.exe path goes into
# C:/temp/connectInstaller/connectExtractorDir.txt for PreInstallPanel. That path is relative here,
# so the installer starts in target/installer. Merge_Modules/installedversion.properties beside Disk1
# gives the media's versions. stubs/ comes first on PATH for its stand-ins of sc, reg and systeminfo.
mkdir -p target/installer/Disk1/InstData/VM target/installer/Merge_Modules target/installer/C:/temp/connectInstaller || exit 1
cp src/main/izpack/installedversion.properties target/installer/Merge_Modules/ || exit 1
echo "$PWD/target/installer/Disk1/InstData/VM/install.exe" > target/installer/C:/temp/connectInstaller/connectExtractorDir.txt
cd target/installer && PATH="$OLDPWD/stubs:$PATH" exec java -jar ../airspeed-installer.jar "$@"

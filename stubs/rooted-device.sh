#!/bin/sh
# Stand-in for the rooted phone (a device, not rebuilt here). Run once per machine as root: it
# gives this machine the phone's /system partition and lets it run the app's ARM busybox build
# through Debian's qemu-arm-static (package qemu-user-static), registered with binfmt_misc.
# The app's root shell makes /system/xbin itself; `su` is this machine's own.
set -e
mkdir -p /system
binfmt=/proc/sys/fs/binfmt_misc
[ -f $binfmt/register ] || mount -t binfmt_misc binfmt_misc $binfmt
# 32-bit little-endian ARM ELF executables, with the magic and mask of Debian's qemu-arm entry.
[ -e $binfmt/qemu-arm ] || printf '%s' ':qemu-arm:M::\x7fELF\x01\x01\x01\x00\x00\x00\x00\x00\x00\x00\x00\x00\x02\x00\x28\x00:\xff\xff\xff\xff\xff\xff\xff\x00\xff\xff\xff\xff\xff\xff\xff\xff\xfe\xff\xff\xff:/usr/bin/qemu-arm-static:F' > $binfmt/register

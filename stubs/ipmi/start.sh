#!/bin/sh
# Starts the stand-in BMC: Debian's ipmi_sim (IPMI 1.5 LAN on UDP 623 of the given address) with
# the sensors and event log of bmc.emu, chassis.sh for power and the oem.c module for the OEM
# commands. Usage: start.sh [address] [user] [password]   (needs root for port 623)
set -e
here=$(cd "$(dirname "$0")" && pwd)
addr=${1:-127.0.0.1}
user=${2:-admin}
password=${3:-admin-pass}
export IPMI_SIM_STATE=${IPMI_SIM_STATE:-$(mktemp -d)}
mkdir -p "$here/build"
gcc -shared -fPIC -Wall -o "$here/build/oem.so" "$here/oem.c"
cat > "$IPMI_SIM_STATE/lan.conf" <<CONF
name "standin"
set_working_mc 0x20
  startlan 1
    addr $addr 623
    priv_limit admin
    allowed_auths_callback none md2 md5 straight
    allowed_auths_user none md2 md5 straight
    allowed_auths_operator none md2 md5 straight
    allowed_auths_admin none md2 md5 straight
    guid a123456789abcdefa123456789abcdef
  endlan
  chassis_control "$here/chassis.sh 0x20"
  user 2 true "$user" "$password" admin 10 none md2 md5 straight
loadlib "$here/build/oem.so" "$here/chassis.sh"
CONF
echo 1 > "$IPMI_SIM_STATE/power"
exec ipmi_sim -c "$IPMI_SIM_STATE/lan.conf" -f "$here/bmc.emu" -s "$IPMI_SIM_STATE" -n

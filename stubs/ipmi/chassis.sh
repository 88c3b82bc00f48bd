#!/bin/sh
# Stand-in chassis power control for ipmi_sim (the BMC is a device, not rebuilt): ipmi_sim runs
# "chassis.sh <mc> get power" and "chassis.sh <mc> set <what> <value>"; the power state is kept
# in $IPMI_SIM_STATE/power (1 on, 0 off) so that Chassis Control and Get Chassis Status agree.
state="${IPMI_SIM_STATE:-/tmp}/power"
case "$2" in
get)
	shift 2
	for what in "$@"; do
		if [ "$what" = power ]; then
			echo "power:$(cat "$state" 2>/dev/null || echo 1)"
		fi
	done
	;;
set)
	case "$3" in
	power) echo "$4" > "$state" ;;
	reset) echo 1 > "$state" ;;
	shutdown) echo 0 > "$state" ;;
	esac
	;;
esac
exit 0

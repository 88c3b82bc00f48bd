/*
 * Stand-in for what the simulated BMC (ipmi_sim, a device not rebuilt) lacks: an ipmi_sim
 * module answering the commands the project sends that ipmi_sim does not know.
 *   netfn 0x06 cmd 0x07  Get ACPI Power State (S0 when the chassis is on, S5 when off)
 *   netfn 0x06 cmd 0x52  Master Write-Read of the power supplies (bus 7, 0x70 present with AC,
 *                        0x72 absent; register 0 presence, 0x0c AC)
 *   netfn 0x06 cmd 0x59  Get System Info Parameters 0xD4 CPU, 0xD5 PCI, 0xE9 DIMM
 *   netfn 0x30 cmd 0x04  OEM power: 1 shutdown, 2 reboot, 3 power cycle
 * The power state is the chassis script's, given as the module's options string.
 */
#include <stdio.h>
#include <string.h>
#include <stdlib.h>
#include <OpenIPMI/serv.h>
#include <OpenIPMI/mcserv.h>

static char chassis_script[512];

static int get_power(void)
{
	char cmd[600], line[64];
	int power = 1;
	FILE *f;

	snprintf(cmd, sizeof(cmd), "%s 0x20 get power", chassis_script);
	f = popen(cmd, "r");
	if (!f)
		return power;
	while (fgets(line, sizeof(line), f))
		if (strncmp(line, "power:", 6) == 0)
			power = atoi(line + 6);
	pclose(f);
	return power;
}

static void set_power(const char *what, int value)
{
	char cmd[600];

	snprintf(cmd, sizeof(cmd), "%s 0x20 set %s %d", chassis_script, what, value);
	if (system(cmd) != 0)
		fprintf(stderr, "oem: %s failed\n", cmd);
}

static void acpi_power_state(lmc_data_t *mc, msg_t *msg, unsigned char *rdata,
			     unsigned int *rdata_len, void *cb_data)
{
	rdata[0] = 0;
	rdata[1] = get_power() ? 0x00 : 0x05;
	rdata[2] = 0x00;
	*rdata_len = 3;
}

static void master_write_read(lmc_data_t *mc, msg_t *msg, unsigned char *rdata,
			      unsigned int *rdata_len, void *cb_data)
{
	if (msg->len < 4 || msg->data[0] != 7 || (msg->data[1] != 0x70 && msg->data[1] != 0x72)) {
		rdata[0] = 0x83; /* NAK on the bus */
		*rdata_len = 1;
		return;
	}
	rdata[0] = 0;
	rdata[1] = msg->data[1] == 0x70 ? 1 : 0;
	*rdata_len = 2;
}

static void system_info(lmc_data_t *mc, msg_t *msg, unsigned char *rdata,
			unsigned int *rdata_len, void *cb_data)
{
	unsigned char index;
	int count;

	if (msg->len < 3) {
		rdata[0] = 0xc7;
		*rdata_len = 1;
		return;
	}
	index = msg->data[2];
	memset(rdata, 0, 20);
	switch (msg->data[1]) {
	case 0xd4: /* CPU: id, 19-bit unique id */
		count = 2;
		rdata[3] = index;
		rdata[4] = 0x40 + index;
		rdata[5] = 0x06;
		rdata[6] = 0x05;
		*rdata_len = 7;
		break;
	case 0xd5: /* PCI: slot, vendor, device, PCI vendor, PCI device, link width */
		count = 2;
		rdata[3] = index;
		rdata[4] = 0x86; rdata[5] = 0x80;
		rdata[6] = index == 1 ? 0xfb : 0x21; rdata[7] = index == 1 ? 0x10 : 0x15;
		rdata[8] = 0x86; rdata[9] = 0x80;
		rdata[10] = rdata[6]; rdata[11] = rdata[7];
		rdata[14] = index == 1 ? 8 : 4;
		*rdata_len = 15;
		break;
	case 0xe9: /* DIMM: slot, size/type/rank, speed, voltage */
		count = 4;
		rdata[3] = index;
		rdata[4] = index == 1 ? 0x45 : index == 2 ? 0x46 : 0x00;
		rdata[5] = index <= 2 ? 0x03 : 0x00;
		rdata[15] = index <= 2 ? 0x22 : 0x00;
		*rdata_len = 16;
		break;
	default:
		rdata[0] = 0x80; /* parameter not supported */
		*rdata_len = 1;
		return;
	}
	if (index < 1 || index > count) {
		rdata[0] = 0xc9;
		*rdata_len = 1;
		return;
	}
	rdata[0] = 0;
	rdata[1] = count;
	rdata[2] = index;
}

static void oem_power(lmc_data_t *mc, msg_t *msg, unsigned char *rdata,
		      unsigned int *rdata_len, void *cb_data)
{
	if (msg->len < 1 || msg->data[0] < 1 || msg->data[0] > 3) {
		rdata[0] = 0xcc;
		*rdata_len = 1;
		return;
	}
	if (msg->data[0] == 1)
		set_power("power", 0);
	else if (msg->data[0] == 2)
		set_power("reset", 1);
	else {
		set_power("power", 0);
		set_power("power", 1);
	}
	rdata[0] = 0;
	*rdata_len = 1;
}

int ipmi_sim_module_print_version(sys_data_t *sys, char *options)
{
	printf("oem stand-in module 1.0\n");
	return 0;
}

int ipmi_sim_module_init(sys_data_t *sys, const char *options)
{
	snprintf(chassis_script, sizeof(chassis_script), "%s", options);
	ipmi_emu_register_cmd_handler(0x06, 0x07, acpi_power_state, NULL);
	ipmi_emu_register_cmd_handler(0x06, 0x52, master_write_read, NULL);
	ipmi_emu_register_cmd_handler(0x06, 0x59, system_info, NULL);
	ipmi_emu_register_cmd_handler(0x30, 0x04, oem_power, NULL);
	return 0;
}

/*
 * Reads the health of one server through its IPMI interface and runs power or event-log commands
 * on it. getNasInformation checks the configured address and credentials, resolves the host, logs
 * in through IPMIWrapper, reads ACPI and chassis power, walks the sensor list and the system event
 * log, and fills an IpmiNasServer with a power state, a connection flag, a memory-error flag and
 * four lists of threshold objects. runNasMethod goes through the same check, resolve and login
 * steps, then issues one power action or clears the event log. Once login has succeeded, both
 * methods log out in a finally block. Sensor lists are cached in static maps that every instance
 * shares, keyed by the address string.
 */
package com.rallarel.nas;

import com.rallarel.common.net.InetAddressHelper;
import com.rallarel.common.util.Util;
import com.rallarel.ipmi.IPMIError;
import com.rallarel.ipmi.IPMIWrapper;
import com.rallarel.ipmi.power.ACPIPower;
import com.rallarel.ipmi.power.ChassisPower;
import com.rallarel.ipmi.sel.SELEntry;
import com.rallarel.ipmi.sel.SELUtil;
import com.rallarel.ipmi.sensors.FanSensor;
import com.rallarel.ipmi.sensors.IPMISensor;
import com.rallarel.ipmi.sensors.PowerSupply;
import com.rallarel.ipmi.sensors.SensorUtil;
import com.rallarel.ipmi.sensors.TemperatureSensor;
import com.rallarel.ipmi.sensors.VoltageSensor;
import com.rallarel.sacommon.OsMessageCatalog;
import com.rallarel.sacommon.SaUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class IpmiNasUtil {
	/**
	 * Reset to empty at the start of each public call. Only runNasMethod fills it with a catalog
	 * message on failure; getNasInformation reports problems through the returned object's
	 * attributes instead. It is plain instance state, so getErrorString reflects the last call
	 * made on this instance.
	 */
	private String errorString;
	private final String name;

	private final String ipmiIpAddress;
	private final String user;
	private final String password;

	/**
	 * Holds sensor lists per IPMI address string and is shared across all instances. Reads and
	 * refreshes happen while holding this map's lock, which also guards lastClearTimeHash. An
	 * address given as a hostname and the same address given as a number get separate entries.
	 */
	private static HashMap<String, Vector<IPMISensor>> sensorListHash = new HashMap<String, Vector<IPMISensor>>();
	/**
	 * Stores the time in milliseconds when each address's sensor list was last read from the
	 * device, which drives the one-hour refresh.
	 */
	private static HashMap<String, Long> lastClearTimeHash = new HashMap<String, Long>();

	public IpmiNasUtil(String serverName, String ipAddress, String username, String password) {
		this.name = serverName;
		this.ipmiIpAddress = ipAddress;
		this.user = username;
		this.password = password;
	}

	/**
	 * Reuses the cached sensor list while it is still fresh.
	 */
	public IpmiNasServer getNasInformation() {
		return getNasInformation(false);
	}

	/**
	 * Device problems never escape as exceptions. Each failure sets IsConnected to false and an
	 * ErrorMessage, then returns the partly filled object. When force is true, the sensor list is
	 * read from the device again even if a cached one exists.
	 */
	public IpmiNasServer getNasInformation(boolean force) {
		errorString = "";
		if (SaUtil.doLog()) {
			log("Gather NAS information from Server Agent [Name: " + name + "] [IPMI interface: "
					+ ipmiIpAddress + "] [User: " + user + "]");
		}
		IpmiNasServer nasServer = new IpmiNasServer();
		// test that the users has set the ipmi ip address at all
		if (ipmiIpAddress.trim().length() == 0 || InetAddressHelper.isAnyLocalAddress(ipmiIpAddress)
				|| ipmiIpAddress.equalsIgnoreCase("0")) {
			// An empty address, a wildcard local address or the literal "0" all count as unset, so
			// no network call is attempted.
			nasServer.setAttribute(IpmiNasServer.ATTRIndex_IsConnected, false);
			nasServer.setAttribute(IpmiNasServer.ATTRIndex_ErrorMessage,
					OsMessageCatalog.getMessage("OS_IpmiIpAddressNotSetForServer"));
			if (SaUtil.doLog()) {
				log("	Error IPMI IP Address is not set for Server [Name: " + name
						+ "] [IPMI interface: " + ipmiIpAddress + "] [User: " + user + "]");
			}
			return nasServer;
		}
		// The password is not trimmed, so a password made only of spaces passes this check while a
		// blank user name does not.
		if (user.trim().length() == 0 || password.length() == 0) {
			nasServer.setAttribute(IpmiNasServer.ATTRIndex_IsConnected, false);
			nasServer.setAttribute(IpmiNasServer.ATTRIndex_ErrorMessage,
					OsMessageCatalog.getMessage("OS_UserNamePasswordNotConfigured"));
			if (SaUtil.doLog()) {
				log("	Error User Name and/or Password not configured[Name: " + name
						+ "] [IPMI interface: " + ipmiIpAddress + "] [User: " + user + "]");
			}
			return nasServer;
		}

		InetAddress myAddress = null;
		try {
			// Resolving a hostname can involve a DNS lookup. A failure here ends the call before
			// any IPMI session exists.
			myAddress = InetAddress.getByName(this.ipmiIpAddress);
		} catch (UnknownHostException e) {
			nasServer.setAttribute(IpmiNasServer.ATTRIndex_IsConnected, false);
			nasServer.setAttribute(IpmiNasServer.ATTRIndex_ErrorMessage, OsMessageCatalog
					.getMessage("OS_UnknownHostError", e.getMessage()));
			return nasServer;
		}

		IPMIWrapper myIPMI = new IPMIWrapper(myAddress);
		myIPMI.setUsername(this.user);
		myIPMI.setPassword(this.password);
		// Each list collects one sensor category. The lists are attached to the result only if the
		// whole read succeeds.
		ArrayList<IpmiNasThresholdObject> powerThresholds = new ArrayList<IpmiNasThresholdObject>();
		ArrayList<IpmiNasThresholdObject> fanThresholds = new ArrayList<IpmiNasThresholdObject>();
		ArrayList<IpmiNasThresholdObject> voltageThresholds = new ArrayList<IpmiNasThresholdObject>();
		ArrayList<IpmiNasThresholdObject> tempThresholds = new ArrayList<IpmiNasThresholdObject>();

		boolean poweredOn = false;
		// Becomes true once any sensor other than a power supply reports a nonzero reading.
		// Together with poweredOn, it decides the reported power state.
		boolean anyStats = false;
		try {
			if (SaUtil.doLog()) {
				log("	Log into NAS Server [Name: " + name + "] [IPMI interface: " + ipmiIpAddress
						+ "] [User: " + user + "]");
			}
			// A false return means the device rejected the credentials; a thrown exception is
			// handled separately below. The logout in the later finally block is not reached from
			// this block.
			if (!myIPMI.login()) {
				nasServer.setAttribute(IpmiNasServer.ATTRIndex_IsConnected, false);
				nasServer.setAttribute(IpmiNasServer.ATTRIndex_ErrorMessage,
						"User Name and/or Password is not configured properly (login fails)");
				if (SaUtil.doLog()) {
					log("	ErrorUser Name and/or Password is not configured properly (login fails) [Name: "
							+ name + "] [IPMI interface: " + ipmiIpAddress + "] [User: " + user
							+ "]");
				}
				return nasServer;
			}
		} catch (Exception e) {
			e.printStackTrace();
			nasServer.setAttribute(IpmiNasServer.ATTRIndex_IsConnected, false);
			nasServer.setAttribute(IpmiNasServer.ATTRIndex_ErrorMessage, OsMessageCatalog
					.getMessage("OS_ExceptionLoggingToNasServer", e.getMessage()));
			if (SaUtil.doLog()) {
				log("	Exception Logging on to NAS Server [Name: " + name
						+ "] [IPMI interface: " + ipmiIpAddress + "] [User: " + user + "]"
						+ "\r\n" + Util.createExceptionStackStringShort(e));
			}
			return nasServer;
		}

		try {
			int powerState = ACPIPower.acpiPowerState(myIPMI);
			ChassisPower chassisPower = new ChassisPower();
			int chassisPowerState = chassisPower.chassisPowerState(myIPMI);
			// Either source reporting on is enough. For example, ACPI off with chassis on still
			// counts as powered on.
			poweredOn = (powerState == ACPIPower.PowerState_On)
					|| (chassisPowerState == ChassisPower.PowerState_On);
			if (SaUtil.doLog()) {
				log("	IPMI Power State [Value: " + powerState + "] [PowerOn: " + poweredOn + "]");
			}
			if (poweredOn) {
				Vector<IPMISensor> sensorList = null;

				// the sensor list is cached per address and re-read after an hour or when forced
				synchronized (sensorListHash) {
					sensorList = sensorListHash.get(this.ipmiIpAddress);
					Long lastClear = lastClearTimeHash.get(this.ipmiIpAddress);
					// A missing timestamp is treated as just read, so in that case only a missing
					// list or force triggers a read.
					if (lastClear == null)
						lastClear = System.currentTimeMillis();
					// For example, a list read at time T is reused for calls up to T plus
					// 3,599,999 ms. At T plus 3,600,000 ms or later it is read again and its
					// timestamp is reset.
					if ((sensorList == null) || (force)
							|| (lastClear + 3600 * 1000 <= System.currentTimeMillis())) {
						if (SaUtil.doLog()) {
							log("	Get all sensors from IMPI [Name: " + name + "]");
						}
						sensorList = SensorUtil.getSensors(myIPMI);
						sensorListHash.put(this.ipmiIpAddress, sensorList);
						lastClearTimeHash.put(this.ipmiIpAddress, System.currentTimeMillis());
					} else {
						if (SaUtil.doLog()) {
							log("	Get all sensors from cache [Name: " + name + "]");
						}
					}
				}

				if (SaUtil.doLog()) {
					log("	Get all sensors [Name: " + name + "] [# Sensors: " + sensorList.size()
							+ "]");
				}
				// Each sensor object, cached or not, is refreshed with a current reading before it
				// is classified, so cached entries carry live values.
				for (IPMISensor mySensor : sensorList) {
					myIPMI.updateSensor(mySensor);
					// Power supplies are recorded whatever their reading and never count toward
					// anyStats. Installed is always true and failed is always false here.
					if (mySensor instanceof PowerSupply) {
						PowerSupply ps = (PowerSupply) mySensor;
						if (SaUtil.doLog()) {
							log("		Get Power Supply [Name: " + ps.getName() + "] [Present: "
									+ ps.isPresent() + "] [AcPower: " + ps.isACPower() + "]");
						}

						boolean isInstalled = true;
						boolean isFailed = false;

						IpmiNasThresholdObject threshold = IpmiNasThresholdObject.createPowerSupply(ps.getSensorNumber(),
								ps.getName(), ps.isPresent(), isInstalled, isFailed, ps
										.isACPower());
						powerThresholds.add(threshold);
					} else if (mySensor.getCurrentValue() != 0) {
						anyStats = true;
						if (mySensor instanceof FanSensor) {
							FanSensor fs = (FanSensor) mySensor;
							if (SaUtil.doLog()) {
								log("		Get Fan Sensor [Name: " + fs.getName()
										+ "] [CurrentValue: " + fs.getCurrentValue() + "]");
							}
							boolean isPresent = true;
							boolean isFailed = false;
							IpmiNasThresholdObject threshold = IpmiNasThresholdObject.createFan(fs.getSensorNumber(), fs
									.getName(), fs.getCurrentValue(),
									fs.getUpperNonCritical(), fs.getUpperCritical(), fs
											.getLowerNonCritical(), fs.getLowerCritical(),
									isPresent, isFailed);
							fanThresholds.add(threshold);
						}
						if (mySensor instanceof VoltageSensor) {
							VoltageSensor vs = (VoltageSensor) mySensor;
							// Reading type 1 is stored as a threshold sensor with its four limits.
							// Any other type is stored as a discrete sensor whose failed flag is
							// taken from isState1().
							if (vs.getReadingType() == 1) {
								if (SaUtil.doLog()) {
									log("		Get Voltage Sensor [Name: " + vs.getName()
											+ "] [CurrentValue: " + vs.getCurrentValue() + "]");
								}

								boolean isPresent = true;
								boolean isFailed = false;
								IpmiNasThresholdObject threshold = IpmiNasThresholdObject.createVoltage(vs
										.getSensorNumber(), vs.getName(), vs.getCurrentValue(),
										vs.getUpperNonCritical(), vs.getUpperCritical(), vs
												.getLowerNonCritical(), vs.getLowerCritical(),
										isPresent, isFailed);
								voltageThresholds.add(threshold);
							} else {
								boolean isFailed = vs.isState1();
								if (SaUtil.doLog()) {
									log("		Get Discrete Voltage Sensor [Name: " + vs.getName()
											+ "] [Fialed: " + isFailed + "] [Reading Type: "
											+ vs.getReadingType() + "]");
								}

								IpmiNasThresholdObject threshold = IpmiNasThresholdObject.createDiscreteVoltage(vs
										.getSensorNumber(), vs.getName(), isFailed, vs
										.getReadingType());
								voltageThresholds.add(threshold);
							}
						}
						if (mySensor instanceof TemperatureSensor) {
							TemperatureSensor ts = (TemperatureSensor) mySensor;
							// A temperature sensor whose trimmed name is exactly "Temp" is logged
							// and left out of the list, although it has already set anyStats
							// above.
							if (!ts.getName().trim().equals("Temp")) {
								if (SaUtil.doLog()) {
									log("		Get Temperature Sensor [Number: "
											+ ts.getSensorNumber() + "][Name: " + ts.getName()
											+ "] [CurrentValue: " + ts.getCurrentValue() + "]");
								}
								boolean isPresent = true;
								boolean isFailed = false;
								IpmiNasThresholdObject threshold = IpmiNasThresholdObject.createTemperature(ts
										.getSensorNumber(), ts.getName(), ts.getCurrentValue(),
										ts.getUpperNonCritical(), ts.getUpperCritical(), ts
												.getLowerNonCritical(), ts.getLowerCritical(),
										isPresent, isFailed);
								tempThresholds.add(threshold);
							} else {
								if (SaUtil.doLog()) {
									log("		Skip Sensor. It's weird. [Name: "
											+ mySensor.getName() + "] [CurrentValue: "
											+ mySensor.getCurrentValue()
											+ "] [IsLowerNonCriticalSet: "
											+ mySensor.isLowerNonCriticalSet()
											+ "] [IsUpperNonCriticalSet: "
											+ mySensor.isUpperNonCriticalSet() + "]");
								}
							}
						}
					} else {
						if (SaUtil.doLog()) {
							log("		Skip Sensor it has a current value of 0 [Name: "
									+ mySensor.getName() + "] [CurrentValue: "
									+ mySensor.getCurrentValue() + "]"
									+ " [IsLowerNonCriticalSet: "
									+ mySensor.isLowerNonCriticalSet()
									+ "] [IsUpperNonCriticalSet: "
									+ mySensor.isUpperNonCriticalSet() + "]");
						}
					}
				}
			}

			Vector<SELEntry> selEntryList = null;
			// A failure to read the event log is logged and treated like an empty log, so it does
			// not fail the whole call.
			try {
				selEntryList = myIPMI.getSELEntries();
			} catch (Exception error) {
				error.printStackTrace();
				if (SaUtil.doLog()) {
					log("	Error Getting SEL Entries [Error: " + error.getMessage() + "] [Count: "
							+ error.getMessage() + "]");
				}
			}

			if (selEntryList == null) {
				if (SaUtil.doLog()) {
					log("	SEL Entries were null set them to list of 0 [Name: " + name
							+ "] [IPMI interface: " + ipmiIpAddress + "] [User: " + user + "]");
				}
				selEntryList = new Vector<SELEntry>();
			}
			if (SaUtil.doLog()) {
				log("	Get all SEL Entries [Name: " + name + "] [IPMI interface: " + ipmiIpAddress
						+ "] [User: " + user + "] [Size: " + selEntryList.size() + "]");
			}
			boolean memoryError = false;
			// memoryError ends true if at least one entry reports a memory error; apart from that,
			// the loop only logs.
			for (SELEntry entry : selEntryList) {
				if (entry.isMemoryError()) {
					if (SaUtil.doLog()) {
						log("		Memory SEL Entry: " + entry.toDebugString());
					}
					memoryError = true;
				} else {
					if (SaUtil.doLog()) {
						log("		Non Memory SEL Entry: " + entry.toDebugString());
					}
				}
			}

			if (SaUtil.doLog()) {
				log("	Set Power State [IsPoweredOn: " + poweredOn + "] [AnyStatsGathered: "
						+ anyStats + "] [PowerState: " + (poweredOn && anyStats ? IpmiNasServer.PowerState_On : IpmiNasServer.PowerState_Off)
						+ "] [MemoryError: " + memoryError + "]");
			}
			// Reported as on only when the device says it is powered on and at least one sensor
			// gave a nonzero reading. For example, a server that is powered on but has all
			// readings at 0 is reported as off.
			nasServer.setAttribute(IpmiNasServer.ATTRIndex_PowerState, (poweredOn && anyStats) ? IpmiNasServer.PowerState_On
					: IpmiNasServer.PowerState_Off);

			// Reaching this point means login, the power reads and the sensor reads all completed.
			nasServer.setAttribute(IpmiNasServer.ATTRIndex_IsConnected, true);
			nasServer.setAttribute(IpmiNasServer.ATTRIndex_SingleBitEccError, memoryError);

			if (SaUtil.doLog()) {
				log("		Set Fan Threshold [Number: " + fanThresholds.size() + "]");
			}
			nasServer.setFanSpeedThresholds(fanThresholds);
			if (SaUtil.doLog()) {
				log("		Set Power Threshold [Number: " + powerThresholds.size() + "]");
			}
			nasServer.setPowerSupplyThresholds(powerThresholds);
			if (SaUtil.doLog()) {
				log("		Set Temp Thresholds [Number: " + tempThresholds.size() + "]");
			}
			nasServer.setTemperatureThresholds(tempThresholds);
			if (SaUtil.doLog()) {
				log("		Set Voltage Thresholds [Number: " + voltageThresholds.size() + "]");
			}
			nasServer.setVoltageThresholds(voltageThresholds);

		} catch (IPMIError e) {
			e.printStackTrace();
			// Dropping the cached list below forces the next call to read the sensors from the
			// device again. The old timestamp stays, but a missing list alone is enough to trigger
			// the read.
			nasServer.setAttribute(IpmiNasServer.ATTRIndex_IsConnected, false);
			nasServer.setAttribute(IpmiNasServer.ATTRIndex_ErrorMessage, OsMessageCatalog
					.getMessage("OS_ErrorGettingInfoFromNasServer", e.getMessage(), ipmiIpAddress));
			if (SaUtil.doLog()) {
				log("	Error Getting information from NAS Server [Name: " + name
						+ "] [Error: " + e.getMessage() + "] [IPMI interface: " + this.ipmiIpAddress
						+ "] [User: " + this.user + "]" + "\r\n"
						+ Util.createExceptionStackStringShort(e));
			}
			synchronized (sensorListHash) {
				sensorListHash.remove(this.ipmiIpAddress);
			}
			return nasServer;
		} catch (RuntimeException e) {
			e.printStackTrace();
			// Runtime failures get the same result and cache removal as IPMI errors.
			nasServer.setAttribute(IpmiNasServer.ATTRIndex_IsConnected, false);
			nasServer.setAttribute(IpmiNasServer.ATTRIndex_ErrorMessage, OsMessageCatalog
					.getMessage("OS_ErrorGettingInfoFromNasServer", e.getMessage(), ipmiIpAddress));
			if (SaUtil.doLog()) {
				log("	Exception Getting information from NAS Server [Name: " + name
						+ "] [Message: " + e.getMessage() + "] [IPMI interface: "
						+ this.ipmiIpAddress + "] [User: " + this.user + "]" + "\r\n"
						+ Util.createExceptionStackStringShort(e));
			}
			synchronized (sensorListHash) {
				sensorListHash.remove(this.ipmiIpAddress);
			}
			return nasServer;
		} finally {
			// Runs after the normal path and after the early returns in the catch blocks. A logout
			// failure is only logged, so it cannot replace the result already prepared.
			try {
				myIPMI.logout();
			} catch (Exception ex) {
				if (SaUtil.doLog()) {
					log("Exception logging out of IPMI Method [Message: " + ex.getMessage()
							+ " ] [Name: " + name + "] [IPMI interface: " + ipmiIpAddress + "]");
				}
			}
		}
		if (SaUtil.doLog()) {
			log("	Finished Gathered NAS Stats [Name: " + name + "] [IPMI interface: "
					+ ipmiIpAddress + "] [User: " + user + "]");
		}
		return nasServer;
	}

	/**
	 * Returns true on success; after a false return, the reason is in getErrorString. The address
	 * check here leaves out the literal "0" test, and empty credentials are not rejected up front,
	 * so they show up as a failed login.
	 */
	public boolean runNasMethod(int method) {
		errorString = "";
		if (SaUtil.doLog()) {
			log("Run NAS information from Server Agent [Name: " + name + "] [IPMI interface: "
					+ ipmiIpAddress + "] [Method: " + method + "]");
		}

		// test that the users has set the ipmi ip address at all
		if (ipmiIpAddress.trim().length() == 0
				|| InetAddressHelper.isAnyLocalAddress(ipmiIpAddress)) {
			// Uses the catalog message that includes the interface value, since this method
			// returns a string rather than setting attributes.
			errorString = OsMessageCatalog.getMessage(
					"OS_IpmiIpAddressNotSetForServerWithInterface", ipmiIpAddress);
			return false;
		}

		InetAddress myAddress = null;
		try {
			myAddress = InetAddress.getByName(this.ipmiIpAddress);
		} catch (UnknownHostException e) {
			errorString = OsMessageCatalog.getMessage("OS_UnknownHostError", e.getMessage());
			return false;
		}

		IPMIWrapper myIPMI = new IPMIWrapper(myAddress);
		myIPMI.setUsername(this.user);
		myIPMI.setPassword(this.password);

		try {
			if (SaUtil.doLog()) {
				log("	Log into NAS Server [Name: " + name + "] [IPMI interface: " + ipmiIpAddress
						+ "] [User: " + user + "]");
			}
			if (!myIPMI.login()) {
				errorString = OsMessageCatalog.getMessage("OS_UserNamePasswordNotConfigured");
				if (SaUtil.doLog()) {
					log("	ErrorUser Name and/or Password is not configured properly (login fails) [Name: "
							+ name + "] [IPMI interface: " + ipmiIpAddress + "] [User: " + user
							+ "]");
				}
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (SaUtil.doLog()) {
				log("Exception logging into NAS Server [Message: " + e.getMessage() + " ] [Name: "
						+ name + "]  [IPMI interface: " + ipmiIpAddress + "] [Method: " + method
						+ "] " + "\r\n" + Util.createExceptionStackStringShort(e));
			}
			errorString = OsMessageCatalog.getMessage("OS_ExceptionRunningIpmiMethod", e
					.getMessage());
			return false;
		}

		// Set before each action so the exception log can name it. It stays empty for an unknown
		// method code.
		String methodName = "";
		try {

			switch (method) {
				case IpmiNasServer.Method_PowerOn: {
					methodName = "PowerOn";
					if (SaUtil.doLog()) {
						log("Run Power On NAS Server Agent through IPMI");
					}
					// The wrapper's result is returned directly, so false means the device call
					// reported failure without throwing.
					return ACPIPower.doPowerOn(myIPMI);
				}
				case IpmiNasServer.Method_PowerOff: {
					methodName = "PowerOff";
					if (SaUtil.doLog()) {
						log("Run Power Off NAS Server Agent through IPMI");
					}
					return ACPIPower.doPowerOff(myIPMI);
				}
				case IpmiNasServer.Method_PowerReboot: {
					methodName = "PowerReboot";
					if (SaUtil.doLog()) {
						log("Run Power Reset NAS Server Agent through IPMI");
					}
					return ACPIPower.doReset(myIPMI);
				}
				case IpmiNasServer.Method_ClearSel: {
					methodName = "ClearSel";
					if (SaUtil.doLog()) {
						log("Clear the SEL Entry List");
					}
					// The first return code is only logged. retVal is then forced to the
					// in-progress code so that the polling loop runs at least once.
					int retVal = SELUtil.clearSELEntries(myIPMI);
					if (SaUtil.doLog()) {
						log("	Finished First Clear Logs Command [RetVal: " + retVal + "]");
					}
					// poll once a second until the erase has finished
					retVal = SELUtil.CLEARCode_EraseInProgress;
					// Each pass waits one second and asks the device again, continuing for as long
					// as it reports the erase in progress. The final code is not examined, so
					// ClearSel reaches the return of true once polling ends.
					while (retVal == SELUtil.CLEARCode_EraseInProgress) {
						Util.sleepInSeconds(1);
						retVal = SELUtil.checkClearSELEntries(myIPMI);
						if (SaUtil.doLog()) {
							log("	Check is Clear Logs Finished [RetVal: " + retVal + "]");
						}
					}
					break;
				}
				default:
					// An unknown code sets an error and returns false, and logout still runs in
					// the finally block.
					errorString = OsMessageCatalog.getMessage("OS_UnknownMethodForNas", method);
					if (SaUtil.doLog()) {
						log("Unknown Method for NAS [Name: " + name + "] [IPMI interface: "
								+ ipmiIpAddress + "] [Method: " + method + "]");
					}
					return false;
			}
			return true;

		} catch (Exception e) {
			e.printStackTrace();
			if (SaUtil.doLog()) {
				log("Exception running IPMI Method [Message: " + e.getMessage() + " ] [Name: "
						+ name + "] [Method: " + methodName + "] [IPMI interface: " + ipmiIpAddress
						+ "] [Method: " + method + "] " + "\r\n"
						+ Util.createExceptionStackStringShort(e));
			}
			errorString = OsMessageCatalog.getMessage("OS_ExceptionRunningIpmiMethod", e
					.getMessage());
			return false;
		} finally {
			// Covers every return inside the switch, including the power actions, so the session
			// is closed after each command.
			try {
				myIPMI.logout();
			} catch (Exception ex) {
				if (SaUtil.doLog()) {
					log("Exception logging out of IPMI Method [Message: " + ex.getMessage()
							+ " ] [Name: " + name + "] [IPMI interface: " + ipmiIpAddress
							+ "] [Method: " + method + "]");
				}
			}
		}
	}

	/**
	 * Prefixes each message with a tag and the address, and passes the server name and level 1 to
	 * the shared logger.
	 */
	private void log(String message) {
		SaUtil.log("[NasServer] [IpAddress:" + ipmiIpAddress + "] " + message, name,
				1);
	}

	public String getErrorString() {
		return errorString;
	}
}

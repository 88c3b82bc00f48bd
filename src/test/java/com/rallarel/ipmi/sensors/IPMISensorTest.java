/*
 * Unit tests for IPMISensor that need no BMC: a hand-built SDR record is decoded first, then
 * decode_reading gets raw reading bytes, and the masks, states, value and threshold flags are
 * checked.
 */
package com.rallarel.ipmi.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IPMISensorTest {

	/** An SDR record as SensorUtil hands it on: record byte N in buffer[N-1]. */
	private static byte[] record(int recordType, int readingType) {
		// Each index is the record byte number minus one, so buffer[3] is record byte 4 and
		// buffer[13] is record byte 14; every byte not set here stays zero.
		byte[] buffer = new byte[64];
		buffer[3] = (byte) recordType;
		buffer[7] = 0x05;
		buffer[12] = 0x01;
		buffer[13] = (byte) readingType;
		buffer[14] = 0x03; // assertion mask
		buffer[16] = 0x01; // deassertion mask
		buffer[18] = 0x02; // reading mask
		return buffer;
	}

	@Test
	public void fullDiscreteRecordKeepsItsMasksAndReadsTheMaskedStates() {
		IPMISensor sensor = new IPMISensor(record(1, 3));
		sensor.decode();
		assertEquals(0x03, sensor.getMask1());
		assertEquals(0x01, sensor.getMask2());
		assertEquals(0x02, sensor.getMask3());

		// The state byte 0x03 has bits 0 and 1 set, but 0x03 & reading mask 0x02 leaves only bit
		// 1, so state 1 reads true and state 0 false.
		sensor.decode_reading(new byte[] { 0, 0, 0x03, 0 });
		assertTrue(sensor.isState1());
		assertFalse(sensor.isState0());
	}

	@Test
	public void compactThresholdRecordReportsTheRawReading() {
		IPMISensor sensor = new IPMISensor(record(2, 1));
		sensor.decode();
		// A raw reading byte of 45 must come out as 4500.
		sensor.decode_reading(new byte[] { 45, 0, 0 });
		assertEquals(4500, sensor.getCurrentValue());
	}

	@Test
	public void thresholdStatusBitZeroIsLowerNonCritical() {
		IPMISensor sensor = new IPMISensor();
		sensor.setReadingType(1);
		sensor.decode_reading(new byte[] { 10, 0, 0x01 });
		assertTrue(sensor.isLowerNonCriticalSet());
		assertFalse(sensor.isLowerNonRecoverableSet());
	}
}

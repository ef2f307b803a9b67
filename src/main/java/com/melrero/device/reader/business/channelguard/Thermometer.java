/*
 * Decodes one reply frame from the temperature device into four readings.
 */
package com.melrero.device.reader.business.channelguard;

import com.melrero.device.reader.utils.BitBuffer;

public class Thermometer {
	/** 人体温度[℃] */
	private double temperature;
	/** 环境温度[℃] */
	private double environmentTemperature;
	/** 校正后的人体温度[℃]，（校正温度） */
	private double actualTemperature;
	/** 激光测距的距离 */
	private int laserRanging;

	public double getTemperature() {
		return temperature;
	}

	public void setTemperature(double temperature) {
		this.temperature = temperature;
	}

	public double getEnvironmentTemperature() {
		return environmentTemperature;
	}

	public void setEnvironmentTemperature(double environmentTemperature) {
		this.environmentTemperature = environmentTemperature;
	}

	public double getActualTemperature() {
		return actualTemperature;
	}

	public void setActualTemperature(double actualTemperature) {
		this.actualTemperature = actualTemperature;
	}

	public int getLaserRanging() {
		return laserRanging;
	}

	public void setLaserRanging(int laserRanging) {
		this.laserRanging = laserRanging;
	}
	
	public Thermometer()
	{
		
	}

	/**
	 * Reads the 16-bit length from bytes 2 and 3 and decodes only when it is 8. Four 16-bit
	 * unsigned values follow: the three temperatures in hundredths of a degree (raw 3650 becomes
	 * 36.5), then the laser distance as read. Any other length, or a decoding exception, leaves
	 * all four fields at 0.
	 */
	public Thermometer(byte[] msgByte) {
		try {
			BitBuffer buffer = BitBuffer.wrap(msgByte);
			buffer.position(2*8);
			int dataLen = buffer.getIntUnsigned(16);
			if(dataLen!=8)return;
			
			temperature = buffer.getIntUnsigned(16)/100d;
			environmentTemperature = buffer.getIntUnsigned(16)/100d;
			actualTemperature = buffer.getIntUnsigned(16)/100d;
			laserRanging = buffer.getIntUnsigned(16);
		} catch (Exception e) {
		}
	}

}

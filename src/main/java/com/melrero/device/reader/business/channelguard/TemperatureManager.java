/*
 * Talks to a temperature device over a serial port through one shared instance. open starts two
 * pool threads: a receiver that copies incoming bytes into a ring buffer, and a processor that
 * cuts 0xF0-headed frames out of that buffer. The processor turns each frame into a Thermometer
 * and wakes a waiting caller. getThermometer sends a request and waits briefly for that wake-up,
 * so open must have succeeded first. isOpen drives both loops, and close clears it and wakes the
 * processor so both can end.
 */
package com.melrero.device.reader.business.channelguard;

import com.melrero.device.reader.dal.SerialPort;
import com.melrero.device.reader.dal.base.BaseSerialClient;
import com.melrero.device.reader.utils.BitBuffer;
import com.melrero.device.reader.utils.HexUtils;
import com.melrero.device.reader.utils.RingBuffer;
import com.melrero.device.reader.utils.ThreadPoolUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TemperatureManager {
	private static TemperatureManager instance;
	protected static final int MAX_BUFFER_LEN = 100 * 1024;
	protected static final int RECEIVE_TIMEOUT = 300;
	private boolean isOpen = false;
	private SerialPort mSerialPort;
	private InputStream mInputStream;
	private OutputStream mOutputStream;
	/**
	 * When true the receiver does not feed the ring buffer, so the processor gets no frames.
	 */
	private boolean isTransport = false;
	private int iBaudRate = 115200;
	private int iDelay = 100;
	private String sPort = "/dev/ttyS2";
	/**
	 * Shared by the receiver and processor threads; every access holds lockRingBuffer, which also
	 * carries their wait/notify signals.
	 */
	protected RingBuffer ringBuffer = new RingBuffer(MAX_BUFFER_LEN);
	protected Object lockRingBuffer = new Object();
	protected byte[] rcvBuff = new byte[1024];
	/**
	 * Set by the processor thread for each frame and cleared by getThermometer before each
	 * request.
	 */
	private Thermometer lastThermometer = null;
	private Object lockGetThermometer = new Object();
	
	public static TemperatureManager getInstance()
	{
		if(instance==null)
		{
			synchronized (TemperatureManager.class) {
				if(instance==null)
				{
					instance=new TemperatureManager();
				}
			}
		}
		return instance;
	}
	
	public boolean isOpen() {
		return isOpen;
	}
	
	public boolean open()
	{
		boolean result = true;
		try {
			mSerialPort = new SerialPort(
				new File(sPort),
				iBaudRate,
				0);
			mSerialPort.setParity(8,0,1);
			mOutputStream = mSerialPort.getOutputStream();
		    mInputStream = mSerialPort.getInputStream();
		    // isOpen must be true before the threads start, since both loops exit as soon as they
		    // see it false.
		    isOpen = true;
		    startReceive();
			startProcess();
		} catch (Exception e) {
			result = false;
		}
		return result;
	}
	
	public void delayOpen()
	{
		ThreadPoolUtils.run(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(5000);
					if(open())
					{
						System.out.println("[TemperatureManager] [ttyS2] opened.");
					}
					else
					{
						System.out.println("[TemperatureManager] [ttyS2] open error.");
					}
				}
				catch (Exception e) {
				}
				
			}
		});
	}
	
	public void setParity(int databits,int parity,int stopbits)
	{
		try {
			if(mSerialPort != null)
			{
				mSerialPort.setParity(databits, parity, stopbits);
			}
		}
		catch (Exception e) 
		{
		}
	}
	
	public void send(byte[] data) {
		synchronized (BaseSerialClient.class) {
			try {
				mOutputStream.write(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void close()
	{
		try {
			isOpen = false;
			if (mSerialPort != null) {
				mSerialPort.close();
				mSerialPort = null;
			}
			// The processor may be in an untimed wait on this lock; without this notify it would
			// not see isOpen cleared.
			synchronized (lockRingBuffer) {
				lockRingBuffer.notify();
			}
			Thread.sleep(100);
		} catch (Exception e) {
		}
	}
	
	public Thermometer getThermometer() {
		lastThermometer = null;
		try {
			this.send(new byte[]{(byte) 0xF0, (byte) 0x4F, (byte) 0x01, (byte) 0xEF, (byte) 0xEE});
			
			synchronized (lockGetThermometer) {
				try {
					// Returns early when the processor notifies after a frame, otherwise after 300
					// ms; a null result then means no frame was parsed in that time. Send failures
					// are swallowed and also give null.
					lockGetThermometer.wait(RECEIVE_TIMEOUT);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}

		return lastThermometer;

	}

	public Thermometer getThermometerRetry(int retryCount) {
		Thermometer rt = null;
		// Each try can wait up to 300 ms, so a retryCount of 3 may block about 900 ms; a count of
		// 0 or less sends nothing and returns null.
		for (int i = 0; i < retryCount; i++) {
			rt = getThermometer();
			if (rt != null) {
				break;
			}
		}
		return rt;
	}
	
	public void startReceive()
	{
		ThreadPoolUtils.run(new Runnable() {
			
			@Override
			public void run() {
				while(isOpen && mInputStream != null)
				{
					try {
						int len = mInputStream.available();
						if(len <= 0)
						{
							Thread.sleep(iDelay);
						}
						
						if(len > 0)
						{
							len = mInputStream.read(rcvBuff, 0, rcvBuff.length);
							// 判断是否直接转发
							if(isTransport)
							{
								byte bTransport[] = new byte[len];
								System.arraycopy(rcvBuff, 0, bTransport, 0, len);
							}	else
							{
								// 入缓冲区
								synchronized (lockRingBuffer) {
									// Blocks while adding this read would pass 100 KiB, rechecking
									// on each notify or every 10 s.
									while(ringBuffer.getDataCount() + len > MAX_BUFFER_LEN )
									{
										lockRingBuffer.wait(10000);
									}
									ringBuffer.WriteBuffer(rcvBuff, 0, len);
									lockRingBuffer.notify();
								}
							}
							
						}
						
					} catch (Exception e) {
						try {
							Thread.sleep(1000);
						} catch (Exception e1) {
						}
					}
					
				}
				
			}
		});
	}
	
	public void startProcess()
	{
		ThreadPoolUtils.run(new Runnable() {

			@Override
			public void run() {
				BitBuffer buffer = BitBuffer.allocateDynamic();
				while(isOpen)
				{
					byte[] msgByte = null;
					try {
						synchronized (lockRingBuffer) {
							if (ringBuffer.getDataCount() <= 0) {
								lockRingBuffer.wait();
								continue;
							}

							if (ringBuffer.getDataCount() < 4) {
								// 数据长度不够, 还是等待
								lockRingBuffer.wait();
								continue;
							}
							
							// 获取包头
							if ((ringBuffer.Index(0) & 0xFF) != 0xF0) {
								ringBuffer.Clear(1);
							} else {
								buffer.rewind();
								int dataLenEndIndex = 4;
								byte[] preByte = new byte[dataLenEndIndex];
								ringBuffer.ReadBuffer(preByte, 0, preByte.length);
								buffer.put(preByte);
								
								// Points at bit 16, so the 16-bit length read next comes from
								// bytes 2 and 3 of the header.
								buffer.position(preByte.length*8 - 8*2);
								int dataLen = buffer.getIntUnsigned(16); // 接收的数据字节
								if (dataLen < 0 || dataLen > 1024) {
									// 可能识别错误
									ringBuffer.Clear(1);
									continue;
								}
								
								// A frame is the 4 header bytes, the data and 2 more bytes, so a
								// length of 8 gives 14 bytes. It is read again from its first
								// byte, and only Clear(msgLen) drops it from the ring buffer.
								int msgLen = dataLen + dataLenEndIndex + 2;
								if (ringBuffer.getDataCount() < msgLen) {
									// 数据长度不够, 还是等待
									lockRingBuffer.wait();
									continue;
								}

								
								msgByte = new byte[msgLen];
								ringBuffer.ReadBuffer(msgByte, 0, msgLen);
								ringBuffer.Clear(msgLen);
							}
						}
							
						if (msgByte != null) {
							System.out.println("[TemperatureManager] - receive: [" + HexUtils.bytes2HexString(msgByte)+"]");
							lastThermometer = new Thermometer(msgByte);
							synchronized (lockGetThermometer) {
								lockGetThermometer.notify();
							}
						}
					}
					catch(Exception ex)
					{
						try {
							Thread.sleep(1000);
						} catch (Exception e1) {
						}
					}
					
				}
			}
		});
	}
}

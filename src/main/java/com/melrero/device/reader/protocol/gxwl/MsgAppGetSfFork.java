/*
 * Carries a placement-tag reply: a building code, a tag code, a product ID, a product key and
 * password, a device IMEI and password, and an MQTT server link. ackPack writes these fields in
 * that fixed order into cData as a bit stream. Each string is a 16-bit length followed by its
 * ASCII bytes, and the product ID is 32 bits. ackUnpack reads cData back in the same order and
 * sets the return code to 0 when every field decodes. Fields carry no tags on the wire, so both
 * methods must keep the same order and widths.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

/** 
 * APP端/平台请求安放/安装标签信息
 */
public class MsgAppGetSfFork extends Message {

	private String buildingId; //建筑代码 buildingIdLen(16) buildingId
	private String forkId; //安放点标签代码型号 forkIdLen(16) forkId
	/**
	 * Held in a long so that the unsigned 32-bit value read by ackUnpack stays non-negative; for
	 * example, 0xFFFFFFFF decodes as 4294967295.
	 */
	private long productId; //产品ID productId(32)
	private String productKey; //产品密钥 productKeyLen(16) productKey
	private String productPwd; //产品密码 productPwdLen(16) productPwd
	private String deviceImei; //设备imei deviceImeiLen(16) deviceImei
	private String devicePwd; //设备密码 devicePwdLen(16) devicePwd
	private String mqttServerLink; //mqtt服务器连接地址 mqttServerLinkLen(16) mqttServerLink
	
	public String getBuildingId() {
		return buildingId;
	}
	public void setBuildingId(String buildingId) {
		this.buildingId = buildingId;
	}
	public String getForkId() {
		return forkId;
	}
	public void setForkId(String forkId) {
		this.forkId = forkId;
	}
	public long getProductId() {
		return productId;
	}
	public void setProductId(long productId) {
		this.productId = productId;
	}
	public String getProductKey() {
		return productKey;
	}
	public void setProductKey(String productKey) {
		this.productKey = productKey;
	}
	public String getProductPwd() {
		return productPwd;
	}
	public void setProductPwd(String productPwd) {
		this.productPwd = productPwd;
	}
	public String getDeviceImei() {
		return deviceImei;
	}
	public void setDeviceImei(String deviceImei) {
		this.deviceImei = deviceImei;
	}
	public String getDeivcePwd() {
		return devicePwd;
	}
	public void setDeivcePwd(String devicePwd) {
		this.devicePwd = devicePwd;
	}
	public String getMqttServerLink() {
		return mqttServerLink;
	}
	public void setMqttServerLink(String mqttServerLink) {
		this.mqttServerLink = mqttServerLink;
	}
	
	/**
	 * Sets the message type and a zero payload length; cData stays unset until ackPack or a caller
	 * fills it.
	 */
	public MsgAppGetSfFork() {
		try {
			msgType = new MsgType();
			msgType.mt_8_11 = "0001"; 
			msgType.msgId = 0x44; 
			dataLen=0;
		} catch (Exception e) {
		}
	}
	
	public MsgAppGetSfFork(byte[] data) {
		this();
	}
	
	public void pack() {
	}
	
	/**
	 * Builds the payload in a growing BitBuffer and copies it to cData and dataLen only at the
	 * end, so an exception partway through leaves the previous cData and dataLen unchanged.
	 */
	public void ackPack() {
		try {		
			BitBuffer pBitBuf = BitBuffer.allocateDynamic();
			//APP获取安放/安装标签信息确认报文--建筑代码
			if(null!=buildingId && ""!=buildingId) {
				byte[] bbuildingId = buildingId.getBytes("ASCII");
				pBitBuf.putInt(bbuildingId.length, 16);
				if(bbuildingId.length>0){
					pBitBuf.put(bbuildingId);
				}
			}else {
				pBitBuf.putInt(0, 16);
			}
			//APP获取安放/安装标签信息确认报文--安放点标签代码型号
			if(null!=forkId&&""!=forkId) {
				byte[] bforkId = forkId.getBytes("ASCII");
				pBitBuf.putInt(bforkId.length, 16);
				if(bforkId.length>0) {
					pBitBuf.put(bforkId);
				}
			}else {
				pBitBuf.putInt(0, 16);
			}
			//APP获取安放/安装标签信息确认报文--产品ID
			pBitBuf.putLong(productId, 32);
			//APP获取安放/安装标签信息确认报文--产品密钥
			if(null!=productKey&&""!=productKey) {
				byte[] bproductKey = productKey.getBytes("ASCII");
				pBitBuf.putInt(bproductKey.length, 16);
				if(bproductKey.length>0) {
					pBitBuf.put(bproductKey);
				}
			}else {
				pBitBuf.putInt(0, 16);
			}
			//APP获取安放/安装标签信息确认报文--产品密码
			if(null!=productPwd&&""!=productPwd) {
				byte[] bproductPwd = productPwd.getBytes("ASCII");
				pBitBuf.putInt(bproductPwd.length, 16);
				if(bproductPwd.length>0) {
					pBitBuf.put(bproductPwd);
				}
			}else {
				pBitBuf.putInt(0, 16);
			}
			//APP获取安放/安装标签信息确认报文--设备imei
			if(null!=deviceImei&&""!=deviceImei) {
				byte[] bdeviceImei = deviceImei.getBytes("ASCII");
				pBitBuf.putInt(bdeviceImei.length, 16);
				if(bdeviceImei.length>0) {
					pBitBuf.put(bdeviceImei);
				}
			}else {
				pBitBuf.putInt(0, 16);
			}
			//APP获取安放/安装标签信息确认报文--设备密码
			if(null!=devicePwd&&""!=devicePwd) {
				byte[] bdevicePwd = devicePwd.getBytes("ASCII");
				pBitBuf.putInt(bdevicePwd.length, 16);
				if(bdevicePwd.length>0) {
					pBitBuf.put(bdevicePwd);
				}
			}else {
				pBitBuf.putInt(0, 16);
			}
			//APP获取安放/安装标签信息确认报文--mqtt服务器连接地址
			if(null!=mqttServerLink&&""!=mqttServerLink) {
				byte[] bmqttServerLink = mqttServerLink.getBytes("ASCII");
				pBitBuf.putInt(bmqttServerLink.length, 16);
				if(bmqttServerLink.length>0) {
					pBitBuf.put(bmqttServerLink);
				}
			}else {
				pBitBuf.putInt(0, 16);
			}
			// Both payload fields are updated together here, after the last field has been
			// written.
			cData = pBitBuf.asByteArray();
			dataLen = cData.length;
		}catch (Exception e) {
		}
	}
	
	/**
	 * Decodes cData in the order ackPack wrote it, and a null or empty cData leaves every field
	 * untouched. A string whose length prefix is 0 keeps whatever value the field held before
	 * rather than being cleared.
	 */
	public void ackUnpack() {
		if (cData != null && cData.length > 0) {
			BitBuffer pBitBuf = BitBuffer.wrap(cData);
			// Reading starts at the first bit so that the length prefix lines up with the building
			// code field.
			pBitBuf.position(0);
			try {
				//APP获取安放/安装标签信息确认报文--建筑代码
				int buildingIdLen = pBitBuf.getIntUnsigned(16);
				if(buildingIdLen>0) {
					// The array is sized from the 16-bit prefix, so that exactly that many bytes
					// are consumed before the next field's prefix is read.
					byte bBuildingId[]= new byte[buildingIdLen];
					buildingId = new String(pBitBuf.get(bBuildingId), "ASCII");
				}
				//APP获取安放/安装标签信息确认报文--安放点标签代码型号 
				int forkIdLen = pBitBuf.getIntUnsigned(16);
				if(forkIdLen>0) {
					byte bForkId[]= new byte[forkIdLen];
					forkId = new String(pBitBuf.get(bForkId), "ASCII");
				}
				//APP获取安放/安装标签信息确认报文--产品ID
				productId = pBitBuf.getLongUnsigned(32);
				//APP获取安放/安装标签信息确认报文--产品密钥
				int productKeyLen = pBitBuf.getIntUnsigned(16);
				if(productKeyLen>0) {
					byte bProductKey[] = new byte[productKeyLen];
					productKey = new String(pBitBuf.get(bProductKey), "ASCII");
				}
				//APP获取安放/安装标签信息确认报文--产品密码
				int productPwdLen = pBitBuf.getIntUnsigned(16);
				if(productPwdLen>0) {
					byte bProductPwd[] = new byte[productPwdLen];
					productPwd = new String(pBitBuf.get(bProductPwd), "ASCII");
				}
				//APP获取安放/安装标签信息确认报文--设备imei
				int deviceImeiLen = pBitBuf.getIntUnsigned(16);
				if(deviceImeiLen>0) {
					byte bDeviceImei[] = new byte[deviceImeiLen];
					deviceImei = new String(pBitBuf.get(bDeviceImei), "ASCII");
				}
				//APP获取安放/安装标签信息确认报文--设备密码
				int devicePwdLen = pBitBuf.getIntUnsigned(16);
				if(devicePwdLen>0) {
					byte bDevicePwd[] = new byte[devicePwdLen];
					devicePwd = new String(pBitBuf.get(bDevicePwd), "ASCII");
				}
				//APP获取安放/安装标签信息确认报文--mqtt服务器连接地址
				int mqttServerLinkLen = pBitBuf.getIntUnsigned(16);
				if(mqttServerLinkLen>0) {
					byte bMqttServerLink[] = new byte[mqttServerLinkLen];
					mqttServerLink = new String(pBitBuf.get(bMqttServerLink), "ASCII");
				}

				// Reached only if every read succeeded; on an exception the return code is not
				// set, but fields decoded before the failure keep their new values.
				setRtCode((byte) 0);
			}catch(Exception e){
			}
		}
	}
}

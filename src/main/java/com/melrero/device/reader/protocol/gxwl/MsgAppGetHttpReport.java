/*
 * Holds HTTP report settings laid out as onOff (8 bits), cycle (16), format (8), timeout (16) and
 * isCache (8), followed by any number of URL entries, each a pid byte, a 16-bit length and the
 * ASCII bytes. The byte-array constructor and ackUnpack decode this same layout into the fields,
 * while ackPack writes it into cData and sets dataLen. Only ackUnpack also sets the return code to
 * 0.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class MsgAppGetHttpReport extends Message {
	private int onOff; // 0-Disable HTTP report agent, 1-Enable HTTP report agent
	private int cycle; // 默认为0
	private int format; // 0-CSV, 1-JSON
	private int timeout; // 网络超时时间，单位毫秒
	private int isCache; // 0-Disable cache 1-Enable cache
	private ArrayList<String> lsUrl; // HTTP report post URL 默认不超过3个

	public int getOnOff() {
		return onOff;
	}

	public void setOnOff(int onOff) {
		this.onOff = onOff;
	}

	public int getCycle() {
		return cycle;
	}

	public void setCycle(int cycle) {
		this.cycle = cycle;
	}

	public int getFormat() {
		return format;
	}

	public void setFormat(int format) {
		this.format = format;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getIsCache() {
		return isCache;
	}

	public void setIsCache(int isCache) {
		this.isCache = isCache;
	}

	public ArrayList<String> getLsUrl() {
		return lsUrl;
	}

	public void setLsUrl(ArrayList<String> lsUrl) {
		this.lsUrl = lsUrl;
	}

	public MsgAppGetHttpReport() {
		try {
			msgType = new MsgType();
			msgType.mt_8_11 = "0001";
			msgType.msgId = 0x2a;

			dataLen = 0;
		} catch (Exception ex) {

		}
	}

	public MsgAppGetHttpReport(byte[] data) {
		this();

		try {
			if (data != null && data.length > 0) {
				BitBuffer bb = BitBuffer.wrap(data);
				bb.position(0);

				onOff = bb.getIntUnsigned(8);

				cycle = bb.getIntUnsigned(16);
				format = bb.getIntUnsigned(8);
				timeout = bb.getIntUnsigned(16);
				isCache = bb.getIntUnsigned(8);

				// Recreated on every decode, so earlier URLs are replaced, and the list stays
				// empty when the payload ends right after the fixed seven bytes.
				lsUrl = new ArrayList<String>();

				// 包含扩展字段
				while (bb.position()/8 < data.length) {
					// extends: only pids up to 3 carry a url
					if (bb.getByteUnsigned(8) <= 3) {
						// url
						byte[] bUrl;
						// Reached only after a pid of 3 or less. Position is counted in bits, so
						// the loop above divides it by 8 to compare it with the byte length.
						int urlLen = bb.getIntUnsigned(16);
						bUrl = new byte[urlLen];

						bb.get(bUrl);

						String sUrl = new String(bUrl, Charset.forName("US-ASCII"));

						lsUrl.add(sUrl);
					}
				}
			}
		} catch (Exception ex) {

		}
	}

	@Override
	public void pack() {

	}

	@Override
	public void ackPack() {

		try {
			BitBuffer bb = BitBuffer.allocateDynamic();
			bb.putLong(onOff, 8);

			bb.putLong(cycle, 16);
			bb.putLong(format, 8);
			bb.putLong(timeout, 16);
			bb.putLong(isCache, 8);

			// url
			if (lsUrl != null && lsUrl.size() > 0) {
				// Pids are numbered from 1 in list order, so three URLs go out as pids 1, 2 and 3,
				// which the decoders' limit of 3 accepts.
				for (int i = 1; i <= lsUrl.size(); i++) {
					bb.putLong(i & 0xFF, 8);
					// The length written is the string's character count, which equals its
					// US-ASCII byte count for ASCII-only text.
					bb.putLong(lsUrl.get(i - 1).length(), 16);
					bb.put(lsUrl.get(i - 1).getBytes("US-ASCII"));
				}
			}

			cData = bb.asByteArray();
			dataLen = cData.length;
		} catch (Exception ex) {

		}
	}

	@Override
	public void ackUnpack() {

		// 解析数据
		if (cData != null && cData.length > 0) {
			BitBuffer bb = BitBuffer.wrap(cData);
			bb.position(0);

			onOff = bb.getIntUnsigned(8);
			cycle = bb.getIntUnsigned(16);
			format = bb.getIntUnsigned(8);
			timeout = bb.getIntUnsigned(16);
			isCache = bb.getIntUnsigned(8);

			lsUrl = new ArrayList<String>();

			// 包含扩展字段
			while (bb.position()/8 < cData.length) {
				// extends: only pids up to 3 carry a url
				if (bb.getByteUnsigned(8) <= 3) {
					// url
					byte[] bUrl;
					int urlLen = bb.getIntUnsigned(16);
					bUrl = new byte[urlLen];

					bb.get(bUrl);

					String sUrl = new String(bUrl, Charset.forName("US-ASCII"));

					lsUrl.add(sUrl);
				}
			}

			// Unlike the constructor, this path sets the return code to 0 after decoding.
			setRtCode((byte) 0);
		}
	}

}

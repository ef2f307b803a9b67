/*
 * Sends Wiegand frames to /dev/wiegand_out. send queues 3-, 4- or 8-byte payloads, and a pool
 * thread started by init takes them one at a time. The thread adds a leading parity bit over the
 * first half of the data bits and a trailing one over the second half, then writes the frame as a
 * string of '0' and '1' characters. The queue is shared through lockQueue: send notifies it for
 * each accepted payload, and dispose notifies it so the thread can see keepRun cleared.
 */
package com.melrero.device.reader.gpio;

import com.melrero.device.reader.utils.BitBuffer;
import com.melrero.device.reader.utils.GxwlLog;
import com.melrero.device.reader.utils.ThreadPoolUtils;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayDeque;

public class Wiegand {
    private final static String FILE_PATH = "/dev/wiegand_out";
    private static Wiegand instance;
    private OutputStreamWriter osw;
    /**
     * send offers while size <= 3, so up to four payloads wait and any more are dropped.
     */
    private static int QUEUE_MAX = 3;
    ArrayDeque<byte[]> queueData = new ArrayDeque<byte[]>();
    private Object lockQueue = new Object();
    private boolean keepRun = false;
    /**
     * Guards init against reopening; dispose clears it so that init can open the device again.
     */
    private boolean initialized = false;
    boolean isBusy = false;

    public static Wiegand getInstance() {
        if (instance == null) {
            synchronized (Wiegand.class) {
                if (instance == null) {
                    instance = new Wiegand();
                }
            }
        }
        return instance;
    }

    public void init() {
        synchronized (Wiegand.class) {
            if (!this.initialized) {
                try {
                    if (this.osw == null) {
                        this.osw = new OutputStreamWriter(new FileOutputStream(FILE_PATH));
                    }
                    this.keepRun = true;
                    process();
                    this.initialized = true;
                    GxwlLog.i("[Wiegand] initNormal success.");
                } catch (Exception ex) {
                    GxwlLog.e("[Wiegand] initNormal error:" + ex.getMessage());
                }
            }
        }
    }

    public void dispose() {
        synchronized (Wiegand.class) {
            try {
                this.keepRun = false;
                synchronized (this.lockQueue) {
                    this.lockQueue.notify();
                }
                if (this.osw != null) {
                    this.osw.close();
                    this.osw = null;
                }
                this.initialized = false;
            } catch (Exception ex) {
            }
        }
    }

    public void send(byte[] wData) {
        // null and any other length are dropped silently.
        if (wData != null && wData.length > 0 && (wData.length == 3 || wData.length == 4 || wData.length == 8)) {
            synchronized (this.lockQueue) {
                try {
                    if (this.queueData.size() <= QUEUE_MAX) {
                        this.queueData.offer(wData);
                        this.lockQueue.notify();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void process() {
        if (!this.isBusy) {
            this.isBusy = true;
            ThreadPoolUtils.run(new Runnable() {
                public void run() {
                    while (true) {
                        if (!Wiegand.this.keepRun) {
                            break;
                        }
                        byte[] bData = null;
                        synchronized (Wiegand.this.lockQueue) {
                            try {
                                if (Wiegand.this.queueData.size() > 0) {
                                    bData = Wiegand.this.queueData.poll();
                                } else {
                                    // After a wait bData stays null, so the pass sleeps 200 ms and
                                    // polls on the next pass.
                                    Wiegand.this.lockQueue.wait();
                                }
                            } catch (Exception e) {
                            }
                        }
                        try {
                            if (bData != null) {
                                // A frame is the data bits plus two parity bits: 3 bytes give 26
                                // bits, 4 give 34 and 8 give 66. The buffer is first filled with
                                // data alone to read its two halves, then rewound and rewritten as
                                // parity, data, parity.
                                BitBuffer buffer = BitBuffer.allocate((bData.length * 8) + 2);
                                buffer.put(bData);
                                buffer.rewind();
                                boolean[] preArr = new boolean[(bData.length * 4)];
                                boolean[] sufArr = new boolean[(bData.length * 4)];
                                preArr = buffer.get(preArr);
                                sufArr = buffer.get(sufArr);
                                // Example for 3 bytes: a first 12 bits holding 5 ones give a
                                // leading 1, for an even total; a last 12 bits holding 6 ones give
                                // a trailing 1, for an odd total.
                                boolean preCheck = Wiegand.this.Parity(0, preArr);
                                boolean sufCheck = Wiegand.this.Parity(1, sufArr);
                                buffer.rewind();
                                buffer.put(preCheck);
                                buffer.put(bData);
                                buffer.put(sufCheck);
                                buffer.rewind();
                                boolean[] wArr = new boolean[((bData.length * 8) + 2)];
                                buffer.get(wArr);
                                Wiegand.this.writeBit(wArr);
                            }
                            // Every pass ends with 200 ms, with or without a frame, so frames go
                            // out at least 200 ms apart.
                            Thread.sleep(200L);
                        } catch (Exception ex) {
                        }
                    }
                    // Cleared only as the thread leaves, so a process call made meanwhile starts
                    // no second thread.
                    Wiegand.this.isBusy = false;
                }
            });
        }
    }

    /**
     * Each element becomes one character, true as '1' and false as '0'; nothing is written if init
     * has not opened the device.
     */
    public void writeBit(boolean[] bArr) {
        if (bArr != null && bArr.length > 0) {
            try {
                String wStr = "";
                for (int i = 0; i < bArr.length; i++) {
                    if (bArr[i]) {
                        wStr = wStr + "1";
                    } else {
                        wStr = wStr + "0";
                    }
                }
                if (this.osw != null && "" != wStr) {
                    this.osw.write(wStr);
                    this.osw.flush();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * For type 1 it returns true when the count of set bits is even, making the total odd once the
     * bit is added; for type 0 it returns true when the count is odd, making the total even. Other
     * types return false.
     */
    private boolean Parity(int type, boolean[] src) {
        boolean parityBit = false;
        int tCount = 0;
        for (int i = 0; i < src.length; i++) {
            if (src[i]) {
                tCount++;
            }
        }
        if (1 == type) {
            if (tCount % 2 == 0) {
                parityBit = true;
            }
            return parityBit;
        }
        if (type != 0) {
            return false;
        }
        if (tCount % 2 != 0) {
            parityBit = true;
        }
        return parityBit;
    }
}

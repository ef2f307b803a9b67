/*
 * Runs a tag inventory loop in which EPC (6C) and 6B inventory commands take turns, and each round
 * is started by the reader's "over" event for the round before. inventory() and the two over
 * handlers notify lockPingPong. A relay thread turns each such notify into one notify on lockNext,
 * where a sender thread waits and then sends the next command through GxBase. init() builds both
 * commands, subscribes the handlers and starts the relay before the sender. stop() only clears
 * keepInventory, so the next signal sends nothing and the chain ends; dispose() also ends both
 * threads and unsubscribes.
 */
package com.melrero.device.reader.business;

import com.melrero.device.reader.dal.GxChannelManager;
import com.melrero.device.reader.dal.base.GxBase;
import com.melrero.device.reader.dal.base.HandlerTag6bOver;
import com.melrero.device.reader.dal.base.HandlerTagEpcOver;
import com.melrero.device.reader.protocol.gxwl.LogBase6bOver;
import com.melrero.device.reader.protocol.gxwl.LogBaseEpcOver;
import com.melrero.device.reader.protocol.gxwl.MsgBaseInventory6b;
import com.melrero.device.reader.protocol.gxwl.MsgBaseInventoryEpc;
import com.melrero.device.reader.protocol.gxwl.MsgBaseInventoryGb;
import com.melrero.device.reader.protocol.gxwl.Param6bReadUserdata;
import com.melrero.device.reader.protocol.gxwl.ParamEpcReadTid;
import com.melrero.device.reader.utils.ThreadPoolUtils;

public class Bus6b6CPingPong {
    private static Bus6b6CPingPong instance;
    private boolean keepRun = false;
    /**
     * Number of the current run. runPingPong() raises it, and each worker keeps the value it
     * started with and leaves once the two differ.
     */
    private int pingPongRun = 0;
    /**
     * These public flags pick which commands the sender issues on a signal; with read6c and read6b
     * both false it sends nothing.
     */
    public boolean read6c = true;
    public boolean read6b = false;
    public boolean readGb = false;
    private Object lockPingPong = new Object();
    private Object lockNext = new Object();
    /**
     * Set by inventory() and cleared by stop() and dispose(). The sender checks it just before
     * each send, so clearing it ends the chain after the round already in flight.
     */
    private boolean keepInventory = false;
    private Long antEnableNo = 1L;
    public MsgBaseInventoryEpc inventoryEpc = new MsgBaseInventoryEpc();
    public MsgBaseInventory6b inventory6b = new MsgBaseInventory6b();
    public MsgBaseInventoryGb inventoryGb = new MsgBaseInventoryGb();

    /**
     * Creates the single instance lazily; the second null check inside the class lock keeps two
     * racing first calls from building two objects.
     */
    public static Bus6b6CPingPong getInstance() {
        if (instance == null) {
            synchronized (Bus6b6CPingPong.class) {
                if (instance == null) {
                    instance = new Bus6b6CPingPong();
                }
            }
        }
        return instance;
    }

    /**
     * Sets the EPC command to also read TID (mode 0, length 6) and the 6B command to read user
     * data from start 0x0c with length 6. It then subscribes and starts the threads. Any exception
     * ends init silently, so a failure in subEvent() leaves no thread started.
     */
    public void init() {
        try {
            //region epc
            inventoryEpc.setAntennaEnable(antEnableNo);
            inventoryEpc.setInventoryMode(0);
            ParamEpcReadTid paramEpcReadTid = new ParamEpcReadTid();
            paramEpcReadTid.setMode(0);
            paramEpcReadTid.setLen(6);
            inventoryEpc.setReadTid(paramEpcReadTid);
            //endregion

            //region 6b
            inventory6b.setAntennaEnable(antEnableNo);
            inventory6b.setInventoryMode(0);
            inventory6b.setArea(1);
            Param6bReadUserdata param6bReadUserdata = new Param6bReadUserdata();
            param6bReadUserdata.setStart(0x0c);
            param6bReadUserdata.setLen(6);
            inventory6b.setReadUserdata(param6bReadUserdata);
            //endregion

            subEvent();
            // runPingPong() must come before run(), because run() starts only when keepRun is
            // already true and takes the run number that runPingPong() has just set.
            runPingPong();
            run();
        } catch (Exception ex) {
        }
    }

    /**
     * keepInventory is set before the notify, so the sender, woken through the relay, sends the
     * first EPC command. The notify reaches the relay only if it is waiting on lockPingPong at
     * that moment.
     */
    public void inventory() {
        try {
            keepInventory = true;
            synchronized (lockPingPong) {
                lockPingPong.notify();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Relay thread. Each signal on lockPingPong, from inventory() or an "over" handler, becomes
     * one signal on lockNext for the sender. It starts only once while keepRun is true. Each start
     * is a new run: threads of an earlier run leave their loops even when reInit() has set keepRun
     * again before they look at it.
     */
    public void runPingPong() {
        if (!keepRun) {
            keepRun = true;
            final int run = ++pingPongRun;
            ThreadPoolUtils.run(new Runnable() {
                @Override
                public void run() {
                    while (keepRun && run == pingPongRun) {
                        try {
                            synchronized (lockPingPong) {
                                lockPingPong.wait();
                            }
                            // The flags are read again after the wait because dispose() notifies
                            // precisely to wake this thread so it can leave.
                            if (keepRun && run == pingPongRun) {
                                synchronized (lockNext) {
                                    lockNext.notify();
                                }
                            } else {
                                break;
                            }
                        } catch (Exception ex) {
                        }
                    }

                }
            });
        }
    }

    /**
     * Sender thread. It does nothing unless runPingPong() has already set keepRun, and belongs to
     * the relay's run.
     */
    public void run() {
        if (keepRun) {
            final int run = pingPongRun;
            ThreadPoolUtils.run(new Runnable() {
                @Override
                public void run() {
                    while (keepRun && run == pingPongRun) {
                        try {
                            synchronized (lockNext) {
                                lockNext.wait();
                            }
                            if (read6c) {
                                // Without keepInventory the signal is dropped and the thread goes
                                // back to waiting; this is how stop() ends the chain.
                                if (!keepInventory) {
                                    continue;
                                }
                                GxBase.getInstance().sendUnsynMsg(inventoryEpc);
                            }
                            // The 6B command waits for a second signal, the EPC "over" event, so
                            // EPC and 6B rounds alternate and never overlap. With read6c off no
                            // EPC round runs, so the 6B command goes out on this signal.
                            if (read6b) {
                                if (read6c) {
                                    synchronized (lockNext) {
                                        lockNext.wait();
                                    }
                                }
                                // Checked again because stop() may have run while this thread
                                // waited for the EPC over event; in that case no 6B command goes
                                // out.
                                if (keepInventory) {
                                    GxBase.getInstance().sendUnsynMsg(inventory6b);
                                }
                            }
                            if (readGb) {
                            }

                        } catch (Exception ex) {
                        }

                    }
                }
            });
        }

    }

    public void stop() {
        try {
            keepInventory = false;
        } catch (Exception ex) {
        }
    }

    /**
     * keepRun is cleared first and the notifies come last, so the woken relay and sender see it
     * false and leave their loops.
     */
    public void dispose() {
        try {
            keepRun = false;
            unsubEvent();
            keepInventory = false;
            synchronized (lockPingPong) {
                lockPingPong.notify();
            }
            synchronized (lockNext) {
                lockNext.notify();
            }

        } catch (Exception ex) {
        }
    }

    /**
     * dispose() leaves keepRun false, which lets runPingPong() in init() start a fresh run with a
     * new run number.
     */
    public void reInit() {
        dispose();
        init();
    }

    /**
     * The handlers are held in fields so that unsubEvent() passes the same objects subEvent()
     * registered. The end of an EPC round signals the relay, which wakes the sender for its 6B
     * step or its next EPC round.
     */
    HandlerTagEpcOver hEpcLogOver = new HandlerTagEpcOver() {
        @Override
        public void log(String readerName, LogBaseEpcOver info) {
            try {
                synchronized (lockPingPong) {
                    lockPingPong.notify();
                }
            } catch (Exception ex) {
            }
        }
    };

    /**
     * The end of a 6B round wakes the sender, which is back at the top of its loop, for the next
     * round.
     */
    HandlerTag6bOver h6bLogOver = new HandlerTag6bOver() {
        @Override
        public void log(String readerName, LogBase6bOver info) {
            synchronized (lockPingPong) {
                lockPingPong.notify();
            }
        }
    };

    /**
     * Subscribes under the GxChannelManager class lock, the same lock unsubEvent() takes, so a
     * subscribe and an unsubscribe never interleave.
     */
    public void subEvent() {
        synchronized (GxChannelManager.class) {
            GxBase.getInstance().subTagEpcOver(hEpcLogOver);
            GxBase.getInstance().subTag6bOver(h6bLogOver);
        }
    }

    public void unsubEvent() {
        synchronized (GxChannelManager.class) {
            GxBase.getInstance().unsubTagEpcOver(hEpcLogOver);
            GxBase.getInstance().unsubTag6bOver(h6bLogOver);
        }
    }
}

/*
 * Lights the antenna channel LEDs and a status LED by writing to their sysfs brightness files,
 * where "0" turns an LED on and "1" turns it off. Callers queue channel numbers through
 * changeLedLightUp(). One worker takes them in order and keeps only the newest channel lit; -1
 * turns every LED off, and 999 asks a second worker to light the status LED for keepStatusLedTime.
 * Within this class only reInit() opens the writers and starts the workers, so requests are
 * ignored until it has run; dispose() closes the writers and ends both workers.
 */
package com.melrero.device.reader.business;

import com.melrero.device.reader.utils.SystemClock;
import com.melrero.device.reader.utils.ThreadPoolUtils;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayDeque;

public class BusAntennaLed {
    /**
     * One writer per LED file; null means not open, and ledChannel() and resetAll() skip null
     * writers.
     */
    private OutputStreamWriter oswch1, oswch2, oswch3, oswch4, oswch5, oswch6, oswch7, oswch8, oswStatus;
    private static final String LED_OFF = "1";
    private static final String LED_ON = "0";
    private static BusAntennaLed instance;

    /**
     * getInstance() does not open the LEDs; reInit() has to be called before any LED changes.
     */
    public static BusAntennaLed getInstance() {
        if (instance == null) {
            synchronized (BusAntennaLed.class) {
                if (instance == null) {
                    instance = new BusAntennaLed();
                }
            }
        }
        return instance;
    }

    public void reInit() {
        dispose();
        init();
    }

    /**
     * Writers that are already open are kept. Opening stops at the first failure: if chnl_led3
     * cannot be opened, LEDs 4 to 8 and the status LED stay closed, and neither worker starts
     * because the exception skips the calls below.
     */
    private void init() {
        try {
            if (oswch1 == null) {
                oswch1 = new OutputStreamWriter(new FileOutputStream("/sys/class/leds/chnl_led1/brightness"));
            }
            if (oswch2 == null) {
                oswch2 = new OutputStreamWriter(new FileOutputStream("/sys/class/leds/chnl_led2/brightness"));
            }
            if (oswch3 == null) {
                oswch3 = new OutputStreamWriter(new FileOutputStream("/sys/class/leds/chnl_led3/brightness"));
            }
            if (oswch4 == null) {
                oswch4 = new OutputStreamWriter(new FileOutputStream("/sys/class/leds/chnl_led4/brightness"));
            }
            if (oswch5 == null) {
                oswch5 = new OutputStreamWriter(new FileOutputStream("/sys/class/leds/chnl_led5/brightness"));
            }
            if (oswch6 == null) {
                oswch6 = new OutputStreamWriter(new FileOutputStream("/sys/class/leds/chnl_led6/brightness"));
            }
            if (oswch7 == null) {
                oswch7 = new OutputStreamWriter(new FileOutputStream("/sys/class/leds/chnl_led7/brightness"));
            }
            if (oswch8 == null) {
                oswch8 = new OutputStreamWriter(new FileOutputStream("/sys/class/leds/chnl_led8/brightness"));
            }
            if (oswStatus == null) {
                oswStatus = new OutputStreamWriter(new FileOutputStream("/sys/class/leds/status_led/brightness"));
            }
            // Every LED is switched off before the workers start.
            resetAll();
            processLedChange();
            processStatusLed();
        } catch (Exception ex) {
        }
    }

    /**
     * Each writer is closed and set to null, so the next init() opens a fresh one.
     */
    private void dispose() {
        try {
            if (oswch1 != null) {
                oswch1.close();
                oswch1 = null;
            }
            if (oswch2 != null) {
                oswch2.close();
                oswch2 = null;
            }
            if (oswch3 != null) {
                oswch3.close();
                oswch3 = null;
            }
            if (oswch4 != null) {
                oswch4.close();
                oswch4 = null;
            }
            if (oswch5 != null) {
                oswch5.close();
                oswch5 = null;
            }
            if (oswch6 != null) {
                oswch6.close();
                oswch6 = null;
            }
            if (oswch7 != null) {
                oswch7.close();
                oswch7 = null;
            }
            if (oswch8 != null) {
                oswch8.close();
                oswch8 = null;
            }
            if (oswStatus != null) {
                oswStatus.close();
                oswStatus = null;
            }
            // Worker flags are cleared before the notifies so the woken threads leave their loops;
            // one that looks only after init() has set its flag again leaves as well, since init()
            // starts a new run. With the writers now null, ledChannel() skips any later write.
            keepRunLedChange = false;
            keepStatusLed = false;
            synchronized (lockQueue) {
                lockQueue.notify();
            }
            synchronized (waitStatusLed) {
                waitStatusLed.notify();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The channel last turned on, 0 when none; changeChannel() turns it off before lighting the
     * next one.
     */
    private int lastChannelIndex = 0;
    /**
     * Caps ordinary channel requests at 255 queued entries; -1 and 999 are still queued past the
     * cap.
     */
    private static int QUEUE_MAX = 0xff;
    private ArrayDeque<Integer> queueChannel = new ArrayDeque<>();
    /**
     * Guards queueChannel and is the object the LED worker waits on.
     */
    private Object lockQueue = new Object();
    private boolean keepRunLedChange = false;
    /**
     * Run number, raised on each start, so a worker from before dispose() leaves even if
     * keepRunLedChange is true again.
     */
    private int ledChangeRun = 0;

    private void processLedChange() {
        if (!keepRunLedChange) {
            keepRunLedChange = true;
            final int run = ++ledChangeRun;
            ThreadPoolUtils.run(new Runnable() {
                @Override
                public void run() {
                    while (keepRunLedChange && run == ledChangeRun) {
                        try {
                            // Integer.MIN_VALUE marks a pass that took nothing. After waking from
                            // wait the loop goes round again to poll, so a notify never carries a
                            // value on its own.
                            int changeIndex = Integer.MIN_VALUE;
                            synchronized (lockQueue) {
                                if (queueChannel.size() > 0) {
                                    changeIndex = queueChannel.poll();
                                } else {
                                    lockQueue.wait();
                                }
                            }
                            // 999 is not a channel: it lights the status LED and leaves the lit
                            // channel as it is.
                            if (999 == changeIndex) {
                                statusLedLight();
                                continue;
                            }
                            if (Integer.MIN_VALUE == changeIndex) {
                                continue;
                            }
                            // Example: queuing 3 then 5 lights 3, then turns 3 off and 5 on,
                            // leaving lastChannelIndex at 5. A number outside 1 to 8 turns the
                            // last channel off, lights nothing and becomes lastChannelIndex.
                            changeChannel(changeIndex);

                            // -1 first goes through changeChannel(), which turns off the last
                            // channel and sets lastChannelIndex to -1, so the next request has
                            // nothing to turn off; resetAll() then writes off to every LED.
                            if (-1 == changeIndex) {
                                resetAll();
                            }
                        } catch (Exception ex) {
                            // A one-second pause after a failure keeps a repeating error from
                            // spinning the loop.
                            try {
                                Thread.sleep(1000);
                            } catch (Exception exx) {
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * 控制某通道的Led亮
     *
     * @param ledIndex 编号
     */
    public void changeLedLightUp(int ledIndex) {
        // Requests are dropped while the worker is not running, and ordinary channel numbers are
        // dropped when 255 entries are already queued.
        if (keepRunLedChange) {
            synchronized (lockQueue) {
                try {
                    if (ledIndex == -1 || ledIndex == 999 || queueChannel.size() < QUEUE_MAX) {
                        queueChannel.offer(ledIndex);
                        lockQueue.notify();
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Only a positive last index is turned off, so 0 (none) and -1 (after a reset) skip that step.
     */
    private void changeChannel(int channelIndex) {
        if (lastChannelIndex > 0) {
            ledChannel(lastChannelIndex, LED_OFF);
        }
        ledChannel(channelIndex, LED_ON);
        lastChannelIndex = channelIndex;
    }

    /**
     * Maps 1 to 8 to the channel writers and 999 to the status writer; any other number writes
     * nothing. Each write is flushed at once so the value reaches the file now, and errors are
     * ignored per LED.
     */
    private void ledChannel(int index, String onOff) {
        switch (index) {
            case 999:
                try {
                    if (oswStatus != null) {
                        oswStatus.write(onOff);
                        oswStatus.flush();
                    }
                } catch (Exception ex) {
                }
                break;
            case 1:
                try {
                    if (oswch1 != null) {
                        oswch1.write(onOff);
                        oswch1.flush();
                    }
                } catch (Exception ex) {
                }
                break;
            case 2:
                try {
                    if (oswch2 != null) {
                        oswch2.write(onOff);
                        oswch2.flush();
                    }
                } catch (Exception ex) {
                }
                break;
            case 3:
                try {
                    if (oswch3 != null) {
                        oswch3.write(onOff);
                        oswch3.flush();
                    }
                } catch (Exception ex) {
                }
                break;
            case 4:
                try {
                    if (oswch4 != null) {
                        oswch4.write(onOff);
                        oswch4.flush();
                    }
                } catch (Exception ex) {
                }
                break;
            case 5:
                try {
                    if (oswch5 != null) {
                        oswch5.write(onOff);
                        oswch5.flush();
                    }
                } catch (Exception ex) {
                }
                break;
            case 6:
                try {
                    if (oswch6 != null) {
                        oswch6.write(onOff);
                        oswch6.flush();
                    }
                } catch (Exception ex) {
                }
                break;
            case 7:
                try {
                    if (oswch7 != null) {
                        oswch7.write(onOff);
                        oswch7.flush();
                    }
                } catch (Exception ex) {
                }
                break;
            case 8:
                try {
                    if (oswch8 != null) {
                        oswch8.write(onOff);
                        oswch8.flush();
                    }
                } catch (Exception ex) {
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts with a 100 ms pause; if that sleep is interrupted, the exception skips every write.
     * The flush before each write pushes out any text still buffered before the off value goes in.
     */
    private void resetAll() {

        try {
            Thread.sleep(100);
            if (oswch1 != null) {
                oswch1.flush();
                oswch1.write(LED_OFF);
                oswch1.flush();
            }
            if (oswch2 != null) {
                oswch2.flush();
                oswch2.write(LED_OFF);
                oswch2.flush();
            }
            if (oswch3 != null) {
                oswch3.flush();
                oswch3.write(LED_OFF);
                oswch3.flush();
            }
            if (oswch4 != null) {
                oswch4.flush();
                oswch4.write(LED_OFF);
                oswch4.flush();
            }
            if (oswch5 != null) {
                oswch5.flush();
                oswch5.write(LED_OFF);
                oswch5.flush();
            }
            if (oswch6 != null) {
                oswch6.flush();
                oswch6.write(LED_OFF);
                oswch6.flush();
            }
            if (oswch7 != null) {
                oswch7.flush();
                oswch7.write(LED_OFF);
                oswch7.flush();
            }
            if (oswch8 != null) {
                oswch8.flush();
                oswch8.write(LED_OFF);
                oswch8.flush();
            }
            if (oswStatus != null) {
                oswStatus.flush();
                oswStatus.write(LED_OFF);
                oswStatus.flush();
            }
        } catch (Exception ex) {
        }

    }

    /**
     * State of the status LED worker: its running flag, run number, wait object and on time in
     * milliseconds.
     */
    private boolean keepStatusLed = false;
    private int statusLedRun = 0;
    private Object waitStatusLed = new Object();
    private long keepStatusLedTime = 100;

    /**
     * Starts at most one status worker per run and turns the status LED off first. Each signal
     * turns it on, and a signal during the hold starts a new full keepStatusLedTime; signals at 0
     * and 60 ms keep it lit until about 160 ms.
     */
    public void processStatusLed() {
        if (!keepStatusLed) {
            keepStatusLed = true;
            final int run = ++statusLedRun;
            ledChannel(999, LED_OFF);
            ThreadPoolUtils.run(new Runnable() {
                @Override
                public void run() {
                    while (keepStatusLed && run == statusLedRun) {
                        try {
                            synchronized (waitStatusLed) {
                                waitStatusLed.wait();
                            }
                            ledChannel(999, LED_ON);
                            while (keepStatusLed && run == statusLedRun) {
                                synchronized (waitStatusLed) {
                                    long s=SystemClock.now();
                                    waitStatusLed.wait(keepStatusLedTime);
                                    long e=SystemClock.now();
                                    if (e-s<keepStatusLedTime){
                                        continue;
                                    }
                                }
                                break;
                            }
                            ledChannel(999, LED_OFF);
                        } catch (Exception ex) {
                            try {
                                Thread.sleep(1000);
                            } catch (Exception exx) {
                            }
                        }
                    }
                }
            });

        }
    }

    /**
     * Wakes the status worker only if it is waiting on waitStatusLed; a signal sent while it is
     * writing to the LED has no effect.
     */
    public void statusLedLight() {
        try {
            synchronized (waitStatusLed) {
                waitStatusLed.notify();
            }
        } catch (Exception ex) {
        }
    }
}

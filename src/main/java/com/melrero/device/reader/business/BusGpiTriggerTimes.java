/*
 * Counts GPI triggers for ports 0 to 3 plus a running total in one shared object created on first
 * getInstance() call. plusOne() and clearTimes() change the counters under the class lock.
 */
package com.melrero.device.reader.business;

/**
 * 描述：GPI的触发次数
 */
public class BusGpiTriggerTimes {

    private static BusGpiTriggerTimes instance;
    public static BusGpiTriggerTimes getInstance() {
        if (instance == null) {
            synchronized (BusGpiTriggerTimes.class) {
                if (instance == null) {
                	instance = new BusGpiTriggerTimes();
                }
            }
        }
        return instance;
    }

    public BusGpiTriggerTimes() {

    }
    
    private long totalTimes = 0;
    public long getTotalTimes() {
        return totalTimes;
    }
    public void setTotalTimes(long totalTimes) {
        this.totalTimes = totalTimes;
    }
    
	private long times1 = 0;	
	public long getTimes1() {
		return times1;
	}
	public void setTimes1(long times1) {
		this.times1 = times1;
	}
	
	private long times2 = 0;
	public long getTimes2() {
		return times2;
	}
	public void setTimes2(long times2) {
		this.times2 = times2;
	}
	
	private long times3 = 0;
    public long getTimes3() {
        return times3;
    }
    public void setTimes3(long times3) {
        this.times3 = times3;
    }

    private long times4 = 0;   
    public long getTimes4() {
        return times4;
    }
    public void setTimes4(long times4) {
        this.times4 = times4;
    }

    /**
     * Index 0 adds to times1 and index 3 to times4, each adding one to the total as well. Calling
     * plusOne(2) twice gives times3 and total both 2. Any other index changes nothing.
     */
    public void plusOne(int index) {
        synchronized (BusGpiTriggerTimes.class) {
            switch (index) {
                case 0:
                    this.times1 += 1;
                    this.totalTimes += 1;
                    break;
                case 1:
                    this.times2 += 1;
                    this.totalTimes += 1;
                    break;
                case 2:
                    this.times3 += 1;
                    this.totalTimes += 1;
                    break;
                case 3:
                    this.times4 += 1;
                    this.totalTimes += 1;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Zeroes all five counters in one locked step, so a concurrent plusOne() lands wholly before
     * or after the reset.
     */
    public void clearTimes() {
        synchronized (BusGpiTriggerTimes.class) {
            this.times1 = 0;
            this.times2 = 0;
            this.times3 = 0;
            this.times4 = 0;
            this.totalTimes=0;
        }
    }    
}

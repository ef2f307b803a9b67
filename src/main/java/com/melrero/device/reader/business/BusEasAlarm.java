/*
 * Drives four GPIO outputs from two stored actions, one for matches and one for non-matches, each
 * read as JSON from settings. init() first switches all four outputs to 0. It then loads both
 * actions, scales each keep time by 1000 into the millisecond unit of the waits, and starts a pool
 * worker for each action that loaded. A worker blocks on its own lock object until matchAction()
 * or unMatchAction() wakes it, sets that action's levels, holds them until a full keep time passes
 * with no new wake, then sets the opposite levels. dispose() clears both run flags and wakes both
 * workers, and reInit() runs dispose() and then init().
 */
package com.melrero.device.reader.business;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melrero.device.reader.gpio.Gout;
import com.melrero.device.reader.protocol.gxwl.ParamEasAction;
import com.melrero.device.reader.sqlite.Settings;
import com.melrero.device.reader.utils.StringUtils;
import com.melrero.device.reader.utils.SystemClock;
import com.melrero.device.reader.utils.ThreadPoolUtils;

/**
 * 描述：EAS报警
 */
public class BusEasAlarm {

	/**
	 * Created on first getInstance() call under the class lock; the constructor is public and also
	 * runs init().
	 */
	private static BusEasAlarm instance;
	
	public static BusEasAlarm getInstance() {
		if (instance == null) {
			synchronized (BusEasAlarm.class) {
				if (instance == null) {
					instance = new BusEasAlarm();
				}
			}
		}
		return instance;
	}
	
	private boolean keepMatchAction = false;
	private ParamEasAction matchAction;
	private Object waitMatchAction = new Object();
	private long keepMatchActionTime = 1000;
	/**
	 * Counts starts of the match worker; each worker keeps the number it was started with and
	 * stops once this moves on.
	 */
	private int matchRun = 0;
			
	private boolean keepUnMatchAction = false;
	private ParamEasAction unMatchAction;
	private Object waitUnMatchAction = new Object();
	private long keepUnMatchActionTime = 1000;
	private int unMatchRun = 0;
	
	public BusEasAlarm(){
		
		this.init();
	}
	
	public void init() {
		
		try {			
			String s = Settings.getUseSettingItem("EsaOnOff").Value;
			// Every output is forced to 0 before any action is loaded, whatever the stored actions
			// say.
			Gout.getInstance().onOff(1, 0);
			Gout.getInstance().onOff(2, 0);
			Gout.getInstance().onOff(3, 0);
			Gout.getInstance().onOff(4, 0);
			
			// A missing setting or bad JSON ends this block early, and the action and keep-time
			// fields keep whatever values they already had.
			try {
				
				ObjectMapper mapperGetEas = new ObjectMapper();
				String serialStr = Settings.getUseSettingItem("BusEasMatchAction").Value;
				if (!StringUtils.isNullOfEmpty(serialStr))
				{
					this.matchAction = mapperGetEas.readValue(serialStr,ParamEasAction.class);
				}
				else
				{
					this.matchAction = null;
				}				
				
				serialStr = Settings.getUseSettingItem("BusEasUnMatchAction").Value;
				if (!StringUtils.isNullOfEmpty(serialStr))
				{
					this.unMatchAction = mapperGetEas.readValue(serialStr,ParamEasAction.class);
				}
				else
				{
					this.unMatchAction = null;
				}
				
				if (this.matchAction != null)
				{
					this.keepMatchActionTime = this.matchAction.getKeepTime();
					// A keep time of zero or less is raised to 1, so the shortest hold is 1000 ms;
					// a keep time of 3 gives 3000.
					if (this.keepMatchActionTime < 1)
					{
						this.keepMatchActionTime = 1;
					}
					this.keepMatchActionTime = this.keepMatchActionTime * 1000;
				}
				
				if (this.unMatchAction != null)
				{
					this.keepUnMatchActionTime = this.unMatchAction.getKeepTime();
					if (this.keepUnMatchActionTime < 1)
					{
						this.keepUnMatchActionTime = 1;
					}
					this.keepUnMatchActionTime = this.keepUnMatchActionTime * 1000;
				}
				
			} catch (Exception e) {
			}
			
			
			if (this.matchAction != null && this.keepMatchActionTime > 0)
			{
				this.runMatchAction();
			}
			if (this.unMatchAction != null && this.keepUnMatchActionTime > 0)
			{
				this.runUnMatchAction();
			}
			
		} catch (Exception e) {

		}	
	}

	public void reInit() {
		this.dispose();
		this.init();
	}
	
	/**
	 * Each start is a new run. A worker of an earlier run (init() runs again, with or without
	 * dispose()) is woken and leaves its loop, so one worker is left, even when reInit() has set
	 * the flag again before the old worker looks at it.
	 */
	public void runMatchAction() {
		this.keepMatchAction = true;
		final int run = ++this.matchRun;
		synchronized (waitMatchAction) {
			waitMatchAction.notifyAll();
		}
		// Puts the outputs at their idle levels before the worker begins to wait.
		this.matchDefaultGpo();
		ThreadPoolUtils.run(new Runnable() {
			public void run()
			{
				while (keepMatchAction && run == matchRun)
				{
					try {
						synchronized (waitMatchAction) {
							waitMatchAction.wait();
						}
						// Woken by dispose() or a newer start: it ends without driving the outputs.
						if (!keepMatchAction || run != matchRun)
						{
							break;
						}
						// A field equal to Integer.MAX_VALUE means leave that output alone, so
						// with all four set a wake drives nothing and the worker goes back to
						// waiting.
						if (matchAction.getGpo1() == Integer.MAX_VALUE
									&& matchAction.getGpo2() == Integer.MAX_VALUE
									&& matchAction.getGpo3() == Integer.MAX_VALUE
									&& matchAction.getGpo4() == Integer.MAX_VALUE)
						{
							continue;
						}
						matchActionGpo();
						long waitStart = 0;
						long waitEnd = 0;
						// A wake that comes before the keep time runs out restarts a full wait, so
						// repeated triggers stretch the hold. With 2000 ms, triggers at 0 and 1500
						// ms restore the outputs at about 3500 ms. Only a wait lasting the full
						// keep time, or a cleared flag or newer run, ends the loop.
						while (keepMatchAction && run == matchRun)
						{	
							synchronized (waitMatchAction) {
								waitStart = SystemClock.now();
								waitMatchAction.wait(keepMatchActionTime);
								waitEnd = SystemClock.now();
								if (waitEnd - waitStart < keepMatchActionTime)
								{
									continue;
								}
								else
								{
									break;
								}
							}
						}
						
						// Also runs when dispose() ends a hold early, so outputs go back to idle
						// before the worker exits.
						matchDefaultGpo();

					} catch (Exception e) {
				
					}
				}
			}			
		});				
	}
	
	/**
	 * The idle level is the inverse of the configured one: a configured 1 gives 0 and any other
	 * value gives 1, so a gpo2 of 0 idles at 1.
	 */
	public void matchDefaultGpo() {
		if (matchAction != null)
		{
			if (matchAction.getGpo1() != Integer.MAX_VALUE)
			{			
				Gout.getInstance().onOff(1, matchAction.getGpo1() == 1 ? 0 : 1);
			}
			if (matchAction.getGpo2() != Integer.MAX_VALUE)
			{
				Gout.getInstance().onOff(2, matchAction.getGpo2() == 1 ? 0 : 1);
			}
			if (matchAction.getGpo3() != Integer.MAX_VALUE)
			{
				Gout.getInstance().onOff(3, matchAction.getGpo3() == 1 ? 0 : 1);
			}
			if (matchAction.getGpo4() != Integer.MAX_VALUE)
			{
				Gout.getInstance().onOff(4, matchAction.getGpo4() == 1 ? 0 : 1);
			}
		}				
	}
	
	/**
	 * Writes the configured levels unchanged; outputs marked Integer.MAX_VALUE are skipped.
	 */
	public void matchActionGpo() {	

		if (matchAction != null)
		{
			if (matchAction.getGpo1() != Integer.MAX_VALUE)
			{			
				Gout.getInstance().onOff(1, matchAction.getGpo1());
			}
			if (matchAction.getGpo2() != Integer.MAX_VALUE)
			{
				Gout.getInstance().onOff(2, matchAction.getGpo2());
			}
			if (matchAction.getGpo3() != Integer.MAX_VALUE)
			{
				Gout.getInstance().onOff(3, matchAction.getGpo3());
			}
			if (matchAction.getGpo4() != Integer.MAX_VALUE)
			{
				Gout.getInstance().onOff(4, matchAction.getGpo4());
			}
		}		
	}
	
	/**
	 * Wakes one waiter on the match lock. That either fires an idle worker or restarts the hold of
	 * a worker that is already holding.
	 */
	public void matchAction() {
		try {
			
			synchronized (waitMatchAction) {
				waitMatchAction.notify();
			}
			
		} catch (Exception e) {
			
		}
	}		
	
	/**
	 * Mirrors runMatchAction() with its own flag, lock, run counter and keep time, so the two
	 * actions run independently.
	 */
	public void runUnMatchAction() {
		this.keepUnMatchAction = true;
		final int run = ++this.unMatchRun;
		synchronized (waitUnMatchAction) {
			waitUnMatchAction.notifyAll();
		}
		this.unMatchDefaultGpo();
		ThreadPoolUtils.run(new Runnable() {
			public void run()
			{
				while (keepUnMatchAction && run == unMatchRun)
				{
					try {
						synchronized (waitUnMatchAction) {
							waitUnMatchAction.wait();
						}
						if (!keepUnMatchAction || run != unMatchRun)
						{
							break;
						}
						if (unMatchAction.getGpo1() == Integer.MAX_VALUE
								&& unMatchAction.getGpo2() == Integer.MAX_VALUE
								&& unMatchAction.getGpo3() == Integer.MAX_VALUE
								&& unMatchAction.getGpo4() == Integer.MAX_VALUE)
						{
							continue;
						}
						unMatchActionGpo();
						long waitStart = 0;
						long waitEnd = 0;
						while (keepUnMatchAction && run == unMatchRun)
						{
							synchronized (waitUnMatchAction) {
								waitStart = SystemClock.now();
								waitUnMatchAction.wait(keepUnMatchActionTime);
								waitEnd = SystemClock.now();
								if (waitEnd - waitStart < keepUnMatchActionTime)
								{
									continue;
								}
								else
								{
									break;
								}
							}
						}
						
						unMatchDefaultGpo();
						
					} catch (Exception e) {
				
					}
				}
			}			
		});				
	}
	
	/**
	 * Same inversion rule as matchDefaultGpo(), applied to the non-match action.
	 */
	public void unMatchDefaultGpo() {
		if (unMatchAction != null)
		{
			if (unMatchAction.getGpo1() != Integer.MAX_VALUE)
			{			
				Gout.getInstance().onOff(1, unMatchAction.getGpo1() == 1 ? 0 : 1);
			}
			if (unMatchAction.getGpo2() != Integer.MAX_VALUE)
			{
				Gout.getInstance().onOff(2, unMatchAction.getGpo2() == 1 ? 0 : 1);
			}
			if (unMatchAction.getGpo3() != Integer.MAX_VALUE)
			{
				Gout.getInstance().onOff(3, unMatchAction.getGpo3() == 1 ? 0 : 1);
			}
			if (unMatchAction.getGpo4() != Integer.MAX_VALUE)
			{
				Gout.getInstance().onOff(4, unMatchAction.getGpo4() == 1 ? 0 : 1);
			}
		}				
	}
	
	public void unMatchActionGpo() {	

		if (unMatchAction != null)
		{
			if (unMatchAction.getGpo1() != Integer.MAX_VALUE)
			{			
				Gout.getInstance().onOff(1, unMatchAction.getGpo1());
			}
			if (unMatchAction.getGpo2() != Integer.MAX_VALUE)
			{
				Gout.getInstance().onOff(2, unMatchAction.getGpo2());
			}
			if (unMatchAction.getGpo3() != Integer.MAX_VALUE)
			{
				Gout.getInstance().onOff(3, unMatchAction.getGpo3());
			}
			if (unMatchAction.getGpo4() != Integer.MAX_VALUE)
			{
				Gout.getInstance().onOff(4, unMatchAction.getGpo4());
			}
		}		
	}
	
	public void unMatchAction() {
		try {
			
			synchronized (waitUnMatchAction) {
				waitUnMatchAction.notify();
			}			
		} catch (Exception e) {
			
		}
	}
		
	/**
	 * Clears each flag before waking its worker, so the woken worker sees the flag cleared and
	 * leaves. The 200 ms pause gives woken workers that time to restore idle levels before a
	 * following init() drives the outputs again.
	 */
	public void dispose() {
		try {
			
			this.keepMatchAction = false;						
			synchronized (waitMatchAction) {					
				waitMatchAction.notify(); 
			}
			this.keepUnMatchAction = false;						
			synchronized (waitUnMatchAction) {					
				waitUnMatchAction.notify(); 
			}
			Thread.sleep(200);
		} catch (Exception e) {			
		}
	}	
}

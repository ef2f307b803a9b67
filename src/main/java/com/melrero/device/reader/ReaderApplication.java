/*
 * Application startup: hands the application context to the device, settings, Bluetooth and
 * whitelist modules, opens the settings store and starts the log. Then, on a pool thread, it reads
 * the ServiceType setting into ReaderDevice.SERVICE_TYPE before calling ReaderDevice.init, so the
 * service that starts follows that setting.
 */
package com.melrero.device.reader;

import android.app.Application;

import com.melrero.device.reader.business.BusWhitelistCheck;
import com.melrero.device.reader.manager.DeviceSettings;
import com.melrero.device.reader.manager.bluetooth.BltSettings;
import com.melrero.device.reader.sqlite.Settings;
import com.melrero.device.reader.utils.GxwlLog;
import com.melrero.device.reader.utils.ThreadPoolUtils;

/**
 * 应用入口: 传入上下文, 启动日志, 读取服务类型后在后台线程启动读写器服务
 */
public class ReaderApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ReaderDevice.BASE_CONTEXT = this;
        DeviceSettings.setContext(this);
        BltSettings.setContext(this);
        BusWhitelistCheck.setContext(this);
        Settings.init(this);
        DeviceSettings.getInstance().initLog();

        ThreadPoolUtils.run(new Runnable() {
            @Override
            public void run() {
                try {
                    ReaderDevice.SERVICE_TYPE = Integer.parseInt(Settings.getUseSettingItem("ServiceType").Value);
                } catch (Exception ex) {
                    GxwlLog.e("[ReaderApplication] read ServiceType error.");
                }
                ReaderDevice.getInstance().init();
            }
        });
    }
}

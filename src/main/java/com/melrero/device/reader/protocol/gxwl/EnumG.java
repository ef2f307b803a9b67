/*
 * Gathers the shared numeric and string codes that the message classes put into their type fields
 * and payloads. These cover connection kinds, antenna bit masks, four-character message category
 * strings, message ids for each category, protocol and tag-area selectors, frequency-range codes
 * and serial device paths. The constants hold no state and run no logic. Many ids repeat across
 * categories, so an id is only meaningful together with the category string it is sent with.
 */
package com.melrero.device.reader.protocol.gxwl;

public class EnumG {
    // 连接类型
    public final static int ConnectType_Rs232 = 0;
    public final static int ConnectType_Rs485 = 1;
    public final static int ConnectType_TcpClient = 2;
    public final static int ConnectType_TcpServer = 3;
    public final static int ConnectType_Bluetooth = 4;
    // 天线端口号
    public final static long AntennaNo_1 = 1;
    public final static long AntennaNo_2 = 1L << 1;
    public final static long AntennaNo_3 = 1L << 2;
    public final static long AntennaNo_4 = 1L << 3;
    public final static long AntennaNo_5 = 1L << 4;
    public final static long AntennaNo_6 = 1L << 5;
    public final static long AntennaNo_7 = 1L << 6;
    public final static long AntennaNo_8 = 1L << 7;
    public final static long AntennaNo_9 = 1L << 8;
    public final static long AntennaNo_10 = 1L << 9;
    public final static long AntennaNo_11 = 1L << 10;
    public final static long AntennaNo_12 = 1L << 11;
    public final static long AntennaNo_13 = 1L << 12;
    public final static long AntennaNo_14 = 1L << 13;
    public final static long AntennaNo_15 = 1L << 14;
    public final static long AntennaNo_16 = 1L << 15;
    public final static long AntennaNo_17 = 1L << 16;
    public final static long AntennaNo_18 = 1L << 17;
    public final static long AntennaNo_19 = 1L << 18;
    public final static long AntennaNo_20 = 1L << 19;
    public final static long AntennaNo_21 = 1L << 20;
    public final static long AntennaNo_22 = 1L << 21;
    public final static long AntennaNo_23 = 1L << 22;
    public final static long AntennaNo_24 = 1L << 23;
    public final static long AntennaNo_25 = 1L << 24;
    public final static long AntennaNo_26 = 1L << 25;
    public final static long AntennaNo_27 = 1L << 26;
    public final static long AntennaNo_28 = 1L << 27;
    public final static long AntennaNo_29 = 1L << 28;
    public final static long AntennaNo_30 = 1L << 29;
    public final static long AntennaNo_31 = 1L << 30;
    /**
     * The shift is done on a long, which keeps bit 31 positive as 2147483648. The same shift on an
     * int would give a negative value.
     */
    public final static long AntennaNo_32 = 1L << 31;
    /**
     * Category codes are four-character bit strings rather than numbers, and the shown log
     * messages assign them to msgType.mt_8_11. Six categories are defined, 0000 through 0101.
     */
    public static final String MSG_TYPE_BIT_ERROR = "0000";
    public static final String MSG_TYPE_BIT_APP = "0001";
    public static final String MSG_TYPE_BIT_BASE = "0010";
    public static final String MSG_TYPE_BIT_LOG = "0011";
    public static final String MSG_TYPE_BIT_UPDATA = "0100";
    public static final String MSG_TYPE_BIT_TEST = "0101";
    /**
     * The same number is reused by several categories. For example, 0 is at once
     * AppMid_GetReaderInfo, UpdateMid_App, BaseLogMid_Epc, TestMid_CarrierWave and TestLog_Rssi.
     * The receiving side can only tell them apart through the category sent alongside the id.
     */
    public static final int AppMid_GetReaderInfo = 0;
    public static final int UpdateMid_App = 0;
    public static final int BaseLogMid_Epc = 0;
    public static final int TestMid_CarrierWave = 0;
    public static final int TestLog_Rssi = 0;
    public static final int BaseLogMid_AntChange = 2;
    public static final int AppMid_GetBaseVersion = 1;
    public static final int UpdateMid_Baseband = 1;
    /**
     * Each tag-report id is paired with an "Over" id one higher: Epc 0 and EpcOver 1, 6b 32 and
     * 33, Gb 48 and 49, GJb 64 and 65.
     */
    public static final int BaseLogMid_EpcOver = 1;
    public static final int TestMid_DCbias = 1;
    public static final int TestLog_RssiOver = 1;
    public static final int AppMid_SetSerialParam = 2;
    public static final int TestMid_DCbiasGet = 2;
    public static final int AppMid_GetSerialParam = 3;
    public static final int BaseLogMid_AntCheck = 3;
    public static final int TestMid_PowerCalibration = 3;
    public static final int AppMid_SetReaderIP = 4;
    public static final int TestMid_PowerCalibrationGet = 4;
    public static final int AppMid_GetReaderIP = 5;
    public static final int BaseLogMid_McuTemperature = 4;
    public static final int TestMid_VSWRcheck = 5;
    public static final int AppMid_GetEthernetMac = 6;
    public static final int TestMid_DCbiasAuto = 6;
    public static final int AppMid_SetTcpMode = 7;
    public static final int TestMid_RssiDetection = 7;
    public static final int AppMid_GetTcpMode = 8;
    public static final int TestMid_SetRssiCalibration = 8;
    public static final int AppMid_SetGpo = 9;
    public static final int TestMid_GetRssiCalibration = 9;
    public static final int AppMid_GetGpiState = 10;
    public static final int TestMid_RssiDetectionAuto = 10;
    public static final int AppMid_SetGpiTrigger = 11;
    public static final int AppMid_GetGpiTrigger = 12;
    public static final int AppMid_SetWiegand = 13;
    public static final int AppMid_GetWiegand = 14;
    public static final int AppMid_Reset = 15;
    public static final int AppMid_SetReaderTime = 16;
    public static final int AppMid_GetReaderTime = 17;
    public static final int AppMid_Heartbeat = 18;
    public static final int TestMid_GetWorkingMode = 18;
    public static final int AppMid_SetEthernetMac = 19;
    public static final int TestMid_SetEpcEncryParam = 19;
    public static final int TestMid_GetEpcEncryParam = 20;
    public static final int AppMid_RestoreDefault = 20;
    public static final int TestMid_R2000RegisterRW = 21;
    public static final int AppMid_SetRs485 = 21;
    public static final int TestMid_R2000GainSet = 22;
    public static final int AppMid_GetRs485 = 22;
    public static final int TestMid_SJCCapacity = 23;
    public static final int AppMid_SetResume = 23;
    public static final int AppMid_GetResume = 24;
    public static final int TestMid_AntAutoPointSearch = 24;
    public static final int AppMid_TcpHighSpeed = 25;
    /**
     * The App ids in this block are not declared in numeric order. Searching by name is more
     * reliable than reading them as a sequence.
     */
    public static final int AppMid_GetSfFork = 68;
    public static final int AppMid_SetSfFork = 67;
    public static final int AppMid_ClearGpiTriggerTimes = 66;
    public static final int AppMid_GetGpiTriggerTimes = 65;
    public static final int AppMid_GetEas = 64;
    public static final int AppMid_SetEas = 63;
    public static final int AppMid_GetHostName = 62;
    public static final int AppMid_SetHostName = 61;
    public static final int AppMid_GetWifiIp = 54;
    public static final int AppMid_SetWifiIp = 53;
    public static final int AppMid_GetWifiConnectStatus = 52;
    public static final int AppMid_SetWifiHotspot = 51;
    public static final int AppMid_GetWifiHotspotSearch = 50;
    public static final int AppMid_SetWifiHotspotSearch = 49;
    public static final int AppMid_GroupReportOnOff = 47;
    public static final int AppMid_GetWifiOnOff = 56;
    public static final int AppMid_SetWifiOnOff = 55;
    public static final int BaseMid_SetAntennaHub = 7;
    public static final int BaseMid_GetAntennaHub = 8;
    public static final int BaseMid_SetTagLog = 9;
    public static final int BaseMid_GetTagLog = 10;
    public static final int BaseMid_SetBaseband = 11;
    public static final int BaseMid_GetBaseband = 12;
    public static final int BaseMid_SetAutoDormancy = 13;
    public static final int BaseMid_GetAutoDormancy = 14;
    public static final int BaseMid_MonzaQT = 20;
    public static final int BaseMid_DestroyEpc = 19;
    public static final int BaseMid_LockEpc = 18;
    /**
     * The tag-operation ids run in blocks of consecutive values: EPC inventory, write, lock and
     * destroy are 16 to 19; 6b uses 64 to 67; Gb uses 80 to 83; GJb uses 96 to 99.
     */
    public static final int BaseMid_InventoryHybrid = 160;
    public static final int BaseMid_InventoryEpc = 16;
    public static final int BaseMid_WriteEpc = 17;
    public static final int BaseMid_Inventory6b = 64;
    public static final int BaseMid_Write6b = 65;
    public static final int BaseMid_Lock6b = 66;
    public static final int BaseMid_Lock6bGet = 67;
    public static final int BaseMid_SetFrequency = 5;
    public static final int BaseMid_GetFrequency = 6;
    public static final int BaseMid_SetFreqRange = 3;
    public static final int BaseMid_GetFreqRange = 4;
    public static final int BaseMid_SetPower = 1;
    public static final int BaseMid_GetPower = 2;
    public static final int BaseMid_GetCapabilities = 0;
    /**
     * The App log ids 0, 1 and 3 overlap with App command ids. The shown log messages send them
     * with mt_12 set to "1".
     */
    public static final int AppLogMid_gpi = 0;
    public static final int BaseMid_Stop = 255;
    public static final int AppLogMid_gpiOver = 1;
    public static final int AppLogMid_HttpUpgradeOver = 3;
    public static final int BaseMid_SuperRW = 26;
    public static final int BaseMid_TransportMsg = 161;
    public static final int AppMid_SetWhiteList = 33;
    public static final int BaseMid_InventoryGb = 80;
    public static final int BaseMid_WriteGb = 81;
    public static final int BaseMid_LockGb = 82;
    public static final int BaseMid_DestroyGb = 83;
    public static final int BaseLogMid_GbOver = 49;
    public static final int AppMid_HttpUpgrade = 84;
    public static final int BaseLogMid_Gb = 48;
    public static final int AppMid_CCBChannelGuardOnOff = 83;
    public static final int AppMid_GetDWChannelGuard = 70;
    public static final int AppMid_SetDWChannelGuard = 69;
    public static final int AppMid_GetCache = 27;
    public static final int AppMid_AckCache = 29;
    public static final int AppMid_SetBeepOnOff = 30;
    public static final int AppMid_SetBeep = 31;
    public static final int BaseMid_InventoryGJb = 96;
    public static final int BaseLogMid_GJb = 64;
    public static final int AppMid_GetWhiteList = 32;
    public static final int AppMid_DelWhiteList = 34;
    public static final int AppMid_SetAlarmPerform = 35;
    public static final int AppMid_GetAlarmPerform = 36;
    public static final int AppMid_SetWhiteListOnOff = 37;
    public static final int AppMid_GetWhiteListOnOff = 38;
    public static final int AppMid_SetUdpReport = 39;
    public static final int AppMid_GetUdpReport = 40;
    public static final int AppMid_SetHttpReport = 41;
    public static final int AppMid_GetHttpReport = 42;
    public static final int AppMid_SetJszy = 85;
    public static final int AppMid_GetJszy = 86;
    public static final int AppMid_NxpAntennaLed = 73;
    public static final int AppMid_WifiRoamingDetection = 74;
    public static final int AppMid_SetCykeoTcpPlc = 71;
    public static final int AppMid_WatchDog = 75;
    public static final int AppMid_GetCykeoTcpPlc = 72;
    public static final int AppMid_ClearCache = 28;
    public static final int BaseMid_WriteGJb = 97;
    public static final int BaseMid_LockGJb = 98;
    public static final int BaseMid_DestroyGJb = 99;
    public static final int BaseLogMid_6b = 32;
    /**
     * Residence time and the Gb and GJb baseband get/set ids occupy 224 to 229.
     * BaseMid_GetGbBaseband, 227, is declared further down among the serial constants.
     */
    public static final int BaseMid_SetResidenceTime = 224;
    public static final int BaseMid_GetResidenceTime = 225;
    public static final int BaseMid_SetGbBaseband = 226;
    public static final int BaseLogMid_6bOver = 33;
    public static final int BaseMid_SetGjbBaseband = 228;
    public static final int BaseLogMid_GJbOver = 65;
    public static final int BaseMid_GetGjbBaseband = 229;
    public static final int BaseLogMid_EpcGroupReport = 16;
    /**
     * The filter areas EPC, TID and Userdata share the values 1 to 3 with the matching WriteArea
     * codes. Only WriteArea adds Reserved as 0.
     */
    public static final int ParamFilterArea_EPC = 1;
    public static final int ParamFilterArea_TID = 2;
    public static final int ParamFilterArea_Userdata = 3;
    public static final int ParamTidMode_Auto = 0;
    public static final int ParamTidMode_Fixed = 1;
    /**
     * The four lock modes use 0 to 3, and permanent variants sit above the two temporary ones.
     */
    public static final int LockMode_Unlock = 0;
    public static final int LockMode_Lock = 1;
    public static final int LockMode_PermanentUnlock = 2;
    public static final int LockMode_PermanentLock = 3;
    /**
     * Single is 0 and continuous inventory is 1.
     */
    public static final int InventoryMode_Single = 0;
    public static final int InventoryMode_Inventory = 1;
    // Rfid基带协议编号：
    public static final int RfidProtocol_ISO18000_6c = 0;
    public static final int RfidProtocol_ISO18000_6b = 1;
    public static final int RfidProtocol_GBT_29768_2013 = 2;
    public static final int RfidProtocol_GJB_7383_1_2011 = 3;
    // 标签读模式6b：
    public static final int ReadMode6b_Tid = 0;
    public static final int ReadMode6b_TidAndUserdata = 1;
    public static final int ReadMode6b_Userdata = 2;
    // 频率标准：
    public static final int FrequencyRange_Gb920_925 = 0;  // gb
    public static final int FrequencyRange_Gb840_845 = 1;
    public static final int FrequencyRange_Gb840_845_920_925 = 2;
    public static final int FrequencyRange_FCC902_928 = 3;  // us
    public static final int FrequencyRange_ETSI866_868 = 4; // eu
    public static final int FrequencyRange_JP916_8_920_4 = 5;
    public static final int FrequencyRange_TW922_25_927_75 = 6;
    public static final int FrequencyRange_ID923_125_925_125 = 7;
    public static final int FrequencyRange_RUS866_6_867_4 = 8;
    // 写标签区域：
    public static final int WriteArea_Reserved = 0;
    public static final int WriteArea_Epc = 1;
    public static final int WriteArea_Tid = 2;
    public static final int WriteArea_Userdata = 3;
    /**
     * The test ids for setting the working mode and the serial number, 17 and 16, sit next to
     * TestMid_GetWorkingMode at 18.
     */
    public static final int TestMid_SetWorkingMode = 17;
    public static final int TestMid_SerialNoSet = 16;
    /**
     * Fixed device paths for the three serial ports, named base, 232 and 485 by their constants.
     */
    public static final String SERIAL_BASE = "/dev/ttyS0";
    public static final String SERIAL_232 = "/dev/ttyS1";
    public static final String SERIAL_485 = "/dev/ttyS2";
    public static final int BaseMid_GetGbBaseband = 227;
    /**
     * The GJb test command ids cover every value from 32 to 47 exactly once, declared out of
     * order.
     */
    public static final int TestMid_GjbACCESS = 35;
    public static final int TestMid_GjbACK = 47;
    public static final int TestMid_GjbKILL = 40;
    public static final int TestMid_GjbQuery = 45;
    public static final int TestMid_GjbQueryRep = 46;
    public static final int TestMid_GjbNAK = 32;
    public static final int TestMid_GjbREFRESHRN = 33;
    public static final int TestMid_GjbGETRN = 34;
    public static final int TestMid_GjbSHRINK = 43;
    public static final int TestMid_GjbSORT = 44;
    public static final int TestMid_GjbDISPERSE = 42;
    public static final int TestMid_GjbDIVIDE = 41;
    public static final int TestMid_GjbERASE = 38;
    public static final int TestMid_GjbREAD = 36;
    public static final int TestMid_GjbWRITE = 37;
    public static final int TestMid_GjbLOCK = 39;
}

/*
 * Collects the string keys by which reader settings are named, plus a few fixed values. Every
 * member is a public static final constant with no methods or state, so code can refer to a
 * setting by constant instead of repeating the literal. The name that matches is the string value,
 * not the constant's identifier. Keys fall into groups by prefix: interface switches, TCP and
 * transport TCP links, Wi-Fi and Ethernet addressing, UDP and HTTP reporting, RS485 and RS232, GPI
 * ports, bus options and group reporting.
 */
package com.melrero.device.reader.sqlite;

public class EnumSettingKeys {
	
	public static final String ENABLE_WATCH_DOG = "EnableWatchDog";
	
	public static final String TCP_BAUD_RATE = "TcpBaudRate";
	public static final String BASE_BAUD_RATE = "BaseBaudRate";
	
	public static final String WIEGAND_FORMAT = "WiegandFormat";
	public static final String WHITELIST_CHECK_TYPE = "WhitelistCheckType";
	public static final String WIEGAND_ON_OFF = "WiegandOnOff";
	public static final String WIEGAND_DATA_TYPE = "WiegandDataType";
	
	/**
	 * Each ENABLE_ key names the switch for one interface or feature and pairs with that feature's
	 * parameter keys, for example ENABLE_RS485 with RS485_ADDRESS and RS485_BAUD_RATE.
	 */
	public static final String ENABLE_WHITELIST_CHECK = "EnableWhitelistCheck";
	public static final String ENABLE_WIEGAND = "EnableWiegand";
	public static final String ENABLE_RS485 = "EnableRs485";
	public static final String ENABLE_RS232 = "EnableRs232";
	public static final String ENABLE_UDP = "EnableUdp";
	public static final String ENABLE_WIFI = "EnableWifi";
	public static final String ENABLE_ETHERNET = "EnableEthernet";
	
	public static final String SERVICE_TYPE = "ServiceType";
	
	/**
	 * TCP_* and TRANSPORT_TCP_* are parallel sets with the same suffixes but distinct strings, so
	 * the two links are configured separately.
	 */
	public static final String TCP_MODE = "TcpMode";
	public static final String TCP_SERVER_PORT = "TcpServerPort";  
	public static final String TCP_CLIENT_IP = "TcpClientIp";
	public static final String TCP_CLIENT_PORT = "TcpClientPort";
	public static final String TCP_CLIENT_INTERVAL = "TcpClientInterval";
	public static final String BREAKPOINT_ON_OFF = "BreakPointOnOff";
	
	public static final String TRANSPORT_TCP_MODE = "TransportTcpMode";
	public static final String TRANSPORT_TCP_SERVER_PORT = "TransportTcpServerPort";  
	public static final String TRANSPORT_TCP_CLIENT_IP = "TransportTcpClientIp";
	public static final String TRANSPORT_TCP_CLIENT_PORT = "TransportTcpClientPort";
	public static final String TRANSPORT_TCP_CLIENT_INTERVAL = "TransportTcpClientInterval";
	public static final String TRANSPORT_RS232_BAUD_RATE = "TransportRs232BaudRate";
	public static final String ENABLE_UDP_REPORT = "EnableUdpReport";
	
	public static final String DEVICE_HOST_NAME = "DeviceHostName";
	public static final String DEVICE_SERIAL = "DeviceSerial";
	public static final String JSZY = "Jszy";
	
	/**
	 * Wi-Fi and Ethernet each get a DHCP flag, address, mask, gateway, two DNS entries and a MAC
	 * key, but only Wi-Fi has a password key and a roaming key.
	 */
	public static final String WIFI_DHCP = "WifiDhcp";
	public static final String WIFI_IP = "WifiIp";
	public static final String WIFI_MASK = "WifiMask";
	public static final String WIFI_GATEWAY = "WifiGateway";
	public static final String WIFI_DNS1 = "WifiDns1";
	public static final String WIFI_DNS2 = "WifiDns2";
	public static final String WIFI_PASSWORD = "WifiPassword";
	public static final String WIFI_MAC = "WifiMac";
	public static final String WIFI_ROAMING_DETECTION = "WifiRoamingDetection";
	
	public static final String ETHERNET_DHCP = "EthernetDhcp";
	public static final String ETHERNET_IP = "EthernetIp";
	public static final String ETHERNET_MASK = "EthernetMask";
	public static final String ETHERNET_GATEWAY = "EthernetGateway";
	public static final String ETHERNET_DNS1 = "EthernetDns1";
	public static final String ETHERNET_DNS2 = "EthernetDns2";
	public static final String ETHERNET_MAC = "EthernetMac";
	
	/**
	 * Unlike the keys around them, UDP_CAST_IP and UDP_CAST_PORT hold the values themselves, an
	 * address literal and a port number as text, so they are not names for looking up a stored
	 * setting.
	 */
	public static final String UDP_CAST_IP = "230.1.1.168";
	public static final String UDP_CAST_PORT = "8161";

	public static final String UDP_REPORT_IP = "UdpReportIp";
	public static final String UDP_REPORT_PORT = "UdpReportPort";
	public static final String UDP_REPORT_INTERVAL = "UdpReportInterval";
	
	public static final String RS485_ADDRESS = "Rs485Address";
	public static final String RS485_BAUD_RATE = "Rs485BaudRate";
	public static final String TRANSPORT_RS485_PARAM = "TransportRs485Param";
	
	public static final String RS232_BAUD_RATE = "Rs232BaudRate";
	public static final String ENABLE_BLUETOOTH = "EnableBluetooth";
	public static final String ENABLE_HTTP_REPORT = "EnableHttpReport";
	
	public static final String ENABLE_GIN = "EnableGin";
	
	/**
	 * The identifier says EAS while the string reads EsaOnOff, and lookups match on the string, so
	 * the string must stay exactly as written.
	 */
	public static final String BUS_EAS_ON_OFF = "EsaOnOff";
	public static final String BUS_EAS_MATCH_START = "BusEasMatchStart";
	public static final String BUS_EAS_MATCH_MASK = "BusEasMatchMask";
	public static final String BUS_EAS_MATCH_DATA = "BusEasMatchData";
	public static final String BUS_EAS_MATCH_ACTION = "BusEasMatchAction";
	public static final String BUS_EAS_MATCH_AREA = "BusEasMatchArea";
	public static final String HTTP_REPORT_FORMAT = "HttpReportFormat";
	public static final String BUS_EAS_UNMATCH_ACTION = "BusEasUnMatchAction";
	
	public static final String ENABLE_BEEP_ONOFF = "EnableBeepOnOff";
	public static final String CYKEO_PLC_TCP = "CykeoPlcTcp";
	public static final String SF_FORK_SERVER_LINK = "SfForkServerLink";
	
	public static final String ENABLE_BOBAO_BUS = "EnableBobaoBus";
	public static final String BUS_ALARM_GPO_INDEX = "BusAlarmGpoIndex";
	public static final String BUS_ALARM_KEEP = "BusAlarmKeep";
	
	public static final String ENABLE_BUS_LED_BOARD = "EnableBusLedBoard";
	
	public static final String ENABLE_CCB_CHANNEL_GUARD = "EnableCCBChannelGuard";
	
	public static final String ENABLE_INVENTORY_HYBRID = "EnableInventoryHybrid";
	
	/**
	 * The identifier is mixed-case, but it is used like the other constants, and the key string is
	 * HttpPort.
	 */
	public static final String Http_PORT = "HttpPort";
	public static final String HTTP_REPORT_URL_LIST = "HttpReportUrlList";
	
	public static final String GPI_AMOUNT = "GpiAmount";
	public static final String GPO_AMOUNT = "GpoAmount";
	
	public static final String DW_CHANNEL_GUARD = "DwChannelGuard";
	
	/**
	 * These are eight keys for GPI ports 0 to 7. The identifiers say TRIGGER while the strings say
	 * GpiParam, and only the strings take part in matching.
	 */
	public static final String GPI_TRIGGER_PORT0 = "GpiParamPort0";
	public static final String GPI_TRIGGER_PORT1 = "GpiParamPort1";
	public static final String GPI_TRIGGER_PORT2 = "GpiParamPort2";
	public static final String GPI_TRIGGER_PORT3 = "GpiParamPort3";
	public static final String GPI_TRIGGER_PORT4 = "GpiParamPort4";
	public static final String GPI_TRIGGER_PORT5 = "GpiParamPort5";
	public static final String GPI_TRIGGER_PORT6 = "GpiParamPort6";
	public static final String GPI_TRIGGER_PORT7 = "GpiParamPort7";
	
	public static final String GPI_CHECK_INTERVAL = "GpiCheckInterval";
	public static final String GPI_CHECK_SHAKE_COUNT = "GpiCheckShakeCount";
	
	/**
	 * The SF_FORK_* keys belong to the feature that ENABLE_BUS_SF_FORK switches, and
	 * SF_FORK_SERVER_LINK above shares the same prefix.
	 */
	public static final String ENABLE_BUS_SF_FORK = "EnableBusSfFork";
	public static final String SF_FORK_PRODUCT_KEY = "SfForkProductKey";
	public static final String SF_FORK_PRODUCT_PASSWORD = "SfForkProductPassword";
	public static final String SF_FORK_PRODUCT_ID = "SfForkProductId";
	public static final String SF_FORK_DEVICE_KEY = "SfForkDeviceKey";
	public static final String SF_FORK_DEVICE_PASSWORD = "SfForkDevicePassword";
	public static final String SF_FORK_BUILDING_ID = "SfForkBuildingId";
	public static final String SF_FORK_WORKING_DAY = "SfForkWorkingDay";
	public static final String SF_FORK_WORKING_TIME = "SfForkWorkingTime";
	public static final String SF_FORK_ID = "SfForkId";
	
	public static final String ENABLE_CACHE_RESUME = "EnableCacheResume";
	
	/**
	 * These are int codes, not keys: 0 and 1, named for a default settings set and an in-use one.
	 */
	public static final int SETTINGS_TYPE_DEFAULT = 0;
	public static final int SETTINGS_TYPE_USE = 1;
	
	/**
	 * This is a fixed literal, not derived from the constants here, so adding or removing a key
	 * leaves it unchanged.
	 */
	public static final int SETTINGS_ITEMS_COUNT = 109;
	
	public static final String NXP_ANTENNA_LED = "NxpAntennaLed";
	
	public static final String ENABLE_TCP_HIGH_SPEED = "EnableTcpHighSpeed";
	
	/**
	 * The group report keys are an on/off switch, a type and a cycle. The HTTP report cycle and
	 * timeout follow them, while HTTP_REPORT_FORMAT and the URL list are declared earlier.
	 */
	public static final String GROUP_REPORT_ON_OFF = "GroupReportOnOff";
	public static final String GROUP_REPORT_TYPE = "GroupReportType";
	public static final String GROUP_REPORT_CYCLE = "GroupReportCycle";
	public static final String HTTP_REPORT_CYCLE = "HttpReportCycle";
	public static final String HTTP_REPORT_TIMEOUT = "HttpReportTimeout";
}

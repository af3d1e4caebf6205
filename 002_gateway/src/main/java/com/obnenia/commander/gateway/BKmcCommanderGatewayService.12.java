package com.obnenia.commander.gateway;

import java.nio.charset.StandardCharsets;
import javax.baja.sys.BAbstractService;

/**
 * The KMC Commander Gateway Service.
 */
public class BKmcCommanderGatewayService extends BAbstractService {

	///////////////////////////////////////////////////////////////////////////
	private static String BQL_POINT_QUERY = "|bql:select * from control:ControlPoint where " +
			"type = 'control:BooleanPoint' or " +
			"type = 'control:BooleanWritable' or " +
			"type = 'control:NumericPoint' or " +
			"type = 'control:NumericWritable' or " +
			"type = 'control:EnumPoint' or " +
			"type = 'control:EnumWritable' or " +
			"type = 'control:StringPoint' or " +
			"type = 'control:StringWritable'";
	/**
	 * A count rather than a duration, so unlike the values below it has no time unit.
	 */
	private static int MAX_EVENT_HISTORY_LENGTH = 10;
	/**
	 * All durations here are milliseconds held in long literals: 5000 ms is 5 seconds.
	 */
	private static long STARTUP_DELAY = 5000L;                 // 5 seconds
	private static long LEASE_PREFETCH_TIME = 10000L;   // 10 seconds
	/**
	 * 900000 ms divided by 60000 ms per minute gives 15 minutes.
	 */
	private static long NETWORK_UPDATE_INTERVAL = 900000L;      // 15 Min interval
	/**
	 * Zero milliseconds, so any use of this as an offset currently shifts nothing.
	 */
	private static long SCHEDULE_FUDGE_FACTOR = 0L;
	private static String STATION_SLOT_PLACEHOLDER = "station";
	private static String DISCOVER_NETWORK_FUNCTION_NAME = "discoverNetwork";
	private static String DISCOVER_POINTS_FOR_DEVICE_FUNCTION_NAME = "deviceObjects";
	private static String WRITE_POINT_TASK = "updatePointTask";
	private static String GET_PRIORITY_TASK = "getPriorityArrayTask";
	private static String RELINQUISH_POINT_TASK = "relinquishPointTask";
	/**
	 * Calling toString on the Charset yields its canonical name, "UTF-8", for APIs that take a
	 * charset by name rather than as a Charset object.
	 */
	private static String UTF8 = StandardCharsets.UTF_8.toString();
	private static String UNKNOWN = "Unknown";
	private static String SLOT_PREFIX = "slot:";
	private static String REGISTRATION_CODE_TAG = "registrationCode";
	private static String NIAGARA_LICENSE_TAG = "niagaraLicense";
	private static String SERIAL_NUMBER_TAG = "serialNumber";
	private static String RUNNING_TAG = "running";
	private static String STORE_TAG = "store";
	private static String CLOUD_ALARMS_TAG = "cloudAlarms";
	private static String LICENSE_KEY_TAG = "licenseKey";
	private static String SLOTPATH_TAG = "slotPath";
	private static String CMDR_USER_NAME = "CmdrCloud";
	private static String ORD_TAG = "ord";
	private static String ID_TAG = "id";
	private static String DEVICE_PATH_TAG = "devicePath";
	/**
	 * Keys are matched as exact, case-sensitive strings. "pointid", "devicename" and "displayname"
	 * are all lowercase, unlike their camelCase neighbours, so changing their case changes the
	 * key.
	 */
	private static String POINT_ID_TAG = "pointid";
	private static String POINT_PATH_TAG = "pointPath";
	private static String DEVICE_NAME_TAG = "devicename";
	private static String DEVICE_ID_TAG = "deviceid";
	private static String EVENTS_TAG = "events";
	/**
	 * This is a response value, not a key name, unlike SUCCESS_MESSAGE on the next line.
	 */
	private static String RESPONSE_SUCCESS = "Success";
	private static String SUCCESS_MESSAGE = "successMessage";
	private static String CMDR_STR_TAG = "Str";
	private static String CMDR_MARKER_TAG = "Marker";
	private static String CMDR_REF_TAG = "Ref";
	private static String STATION_NAME_TAG = "stationName";
	private static String IP_ADDRESS_TAG = "ipAddress";
	private static String HOST_ID_TAG = "hostId";
	private static String DEVICE_TAG = "device";
	private static String NETWORK_TAG = "network";
	private static String SCHEDULE_TAG = "schedule";
	private static String POINT_TAG = "point";
	private static String POINTS_TAG = "points";
	private static String MODULE_VERSION_TAG = "moduleVersion";
	private static String NEXT_EXECUTION_TAG = "nextExecution";
	private static String REPEAT_TAG = "repeat";
	private static String REPEAT_ON_TAG = "repeatOn";
	private static String PRIORITY_TAG = "priority";
	private static String NUMERIC_PRIORITY_TAG = "numericPriority";
	private static String START_TAG = "start";
	private static String END_TAG = "end";
	private static String DIS_TAG = "dis";
	private static String OBJECT_PROPERTIES_TAG = "objectProperties";
	private static String NIAGARA_TAG = "niagara";
	private static String STATE_TEXT_TAG = "stateText";
	private static String ACTIVE_TEXT_TAG = "activeText";
	private static String INACTIVE_TEXT_TAG = "inactiveText";
	private static String SCHEDULE_PRIORITY_HOLIDAY_TAG = "defaultScheduleWriteHolidayPriority";
	private static String SCHEDULE_PRIORITY_OVERRIDE_TAG = "defaultScheduleWriteOverridePriority";
	private static String SCHEDULE_PRIORITY_TAG = "defaultScheduleWritePriority";
	private static String ALL_DAY_TAG = "allDay";
	private static String REAPPLY_INTERVAL_TAG = "reapplyInterval";
	private static String SCHEDULE_REF_TAG = "scheduleRef";
	private static String CREATED_AT_TAG = "createdAt";
	private static String UPDATED_AT_TAG = "updatedAt";
	private static String ADVANCED_TAG = "advanced";
	private static String EVENT_DETAILS_TAG = "eventDetails";
	private static String RESULTS_TAG = "results";
	private static String RESPONSE_TAG = "response";
	private static String ARGUMENTS_TAG = "arguments";
	private static String PRIORITY_ARRAY_TAG = "priorityArray";
	private static String FALLBACK_TAG = "fallback";
	private static String TAGS_TAG = "tags";
	private static String TAGTYPES_TAG = "tagTypes";
	private static String NETWORK_REF_TAG = "networkRef";
	private static String BACNETCUR_TAG = "bacnetCur";
	private static String CURSTATUS_TAG = "curStatus";
	private static String HIS_STATUS_TAG = "hisStatus";
	private static String CURVAL_TAG = "curVal";
	private static String ENUM_TAG = "enum";
	private static String IS_TAG = "is";
	private static String PRECISION_TAG = "precision";
	private static String WRITABLE_TAG = "writable";
	private static String TREND_DATA_TAG = "trendData";
	private static String ACTIVE_TAG = "active";
	private static String INACTIVE_TAG = "inactive";
	private static String NORMAL_PRIORITY = "Normal";
	private static String HOLIDAY_PRIORITY = "Holiday";
	private static String OVERRIDE_PRIORITY = "Override";
	private static String DEFAULT_HISTORY_TAG = "defaultHistory";
	private static String ACTIVE_HISTORY_TAG = "activeHistory";
	private static String NEXT_PAGE_TAG = "nextPage";
	private static String RESTORE_VALUES_TAG = "restoreValues";
	private static String DEFAULT_TAG = "default";
	private static String FUNCTION_TAG = "function";
	private static String PROJECT_TAG = "project";
	private static String PROTOCOL_TAG = "protocol";
	private static String CRYPTOKEY_TAG = "cryptokey";
	private static String CACHE_TAG = "cache";
	private static String TYPE_TAG = "type";
	private static String STATUS_TAG = "status";
	private static String MAC_TAG = "mac";
	private static String VENDOR_NAME_TAG = "vendorName";
	private static String MODEL_NAME_TAG = "modelName";
	private static String OBJECT_NAME_TAG = "objectName";
	private static String UNIT_TAG = "unit";
	private static String DESCRIPTION_TAG = "description";
	private static String NAME_TAG = "name";
	private static String DISPLAY_NAME_TAG = "displayname";
	private static String KIND_TAG = "kind";
	/**
	 * A separate key from TS_TAG below; both spellings exist and are not interchangeable.
	 */
	private static String TIMESTAMP_TAG = "timeStamp";
	private static String TS_TAG = "ts";
	private static String VAL_TAG = "val";
	private static String JOB_TAG = "job";
	private static String POINTS_TO_UPDATE_TAG = "pointsToUpdate";
	private static String POINTS_TO_RESTORE_TAG = "pointsToRestore";
	private static String MIN_POINT_UPDATE_INTERVAL_TAG = "minimumPointUpdateInterval";

   /**
    * Public, unlike the private constants above, so other classes can use this key name and the
    * message below.
    */
   public static String RESPONSE_ERROR = "errorMessage";
   public static String NOT_LICENSED_MESSAGE = "KMC Commander Gateway Service not licensed.";
}

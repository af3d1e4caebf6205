package com.obnenia.commander.gateway;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;
import javax.baja.control.BControlPoint;
import javax.baja.naming.BOrd;
import javax.baja.net.HttpsConnection;
import javax.baja.security.BPassword;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;

public class BKmcCommanderGatewayService extends BAbstractService {

    public static final Property moduleVersion = newProperty(4, "Unknown", null);

    private String _licenseKey = "";
    private Timer _jobTimer = null;
    private Timer _leaseTimer = null;
    private Timer _scheduleCheckTimer = null;
    private Timer _nextScheduleTimer = null;
    private Timer _pointUpdateTimer = null;
    private Timer _networkUpdateTimer = null;
    private long _lastLeaseTime = new Date().getTime();
    private String _hostIdInCloud = "";
    private String _ipAddressInCloud = "";
    private String _stationNameInCloud = "";
    private String _moduleVersionInCloud = "";
    private long _latency = 0;
    /**
     * The map is keyed by ORD string and is static, so every instance of this class shares one set
     * of subscribed points.
     */
    private static HashMap<String, JSONObject> _subscribedPoints = new HashMap<>();
    private static final Logger _logger = Logger.getLogger("kmc.commander.gateway");
    /**
     * The minimum lease period, also used as the wait between a lease pass and the point update,
     * in milliseconds.
     */
    private static long LEASE_PREFETCH_TIME = 10 * 1000;
    /**
     * 900000 ms is 15 minutes between network info checks.
     */
    private static long NETWORK_UPDATE_INTERVAL = 900000L;

    private static String DISCOVER_NETWORK_FUNCTION_NAME = "discoverNetwork";
    private static String DISCOVER_POINTS_FOR_DEVICE_FUNCTION_NAME = "deviceObjects";
    private static String WRITE_POINT_TASK = "updatePointTask";
    private static String GET_PRIORITY_TASK = "getPriorityArrayTask";
    private static String RELINQUISH_POINT_TASK = "relinquishPointTask";

    /**
     * This is a charset name for URLEncoder.encode(String, String).
     */
    private static String UTF8 = StandardCharsets.UTF_8.toString();
    private static String RUNNING_TAG = "running";
    private static String LICENSE_KEY_TAG = "licenseKey";
    private static String SUCCESS_MESSAGE = "successMessage";
    private static String STATION_NAME_TAG = "stationName";
    private static String IP_ADDRESS_TAG = "ipAddress";
    private static String HOST_ID_TAG = "hostId";
    private static String NETWORK_TAG = "network";
    private static String SCHEDULE_TAG = "schedule";
    private static String MODULE_VERSION_TAG = "moduleVersion";
    private static String DIS_TAG = "dis";
    private static String SCHEDULE_PRIORITY_HOLIDAY_TAG = "defaultScheduleWriteHolidayPriority";
    private static String SCHEDULE_PRIORITY_OVERRIDE_TAG = "defaultScheduleWriteOverridePriority";
    private static String SCHEDULE_PRIORITY_TAG = "defaultScheduleWritePriority";
    private static String RESULTS_TAG = "results";
    private static String RESPONSE_TAG = "response";
    private static String TAGS_TAG = "tags";
    private static String NETWORK_REF_TAG = "networkRef";
    private static String FUNCTION_TAG = "function";
    private static String PROJECT_TAG = "project";
    private static String NAME_TAG = "name";
    private static String MIN_POINT_UPDATE_INTERVAL_TAG = "minimumPointUpdateInterval";

    public static String NOT_LICENSED_MESSAGE = "KMC Commander Gateway Service not licensed.";

    /**
     * Clear local license and all stored info
     */
    public BString doClearLocalLicense() {
        // Timers are stopped before the credentials are reset, so no poll reads a half-cleared
        // network id or token.
        stopTimers();

        setNetworkId(BPassword.make(""));
        setJsonWebToken(BPassword.make(""));
        setProjectName("None");
        setLicenseName("None");
        setLicenseKey(BPassword.make(""));
        // Saving the station persists the cleared values.
        Sys.getStation().save();
        String message = "Local license has been cleared.";
        _logger.finest( message );

        return BString.make(getSuccessJson(message));
    }

    /**
     * Returns json table of subscribed points.
     */
    public BString doGetPoints() {
        JSONArray jsonArray = new JSONArray();
        // HashMap order is unspecified, so the points come back in no fixed order. An empty map
        // still answers "Success" with an empty array.
        Iterator<String> pointIterator = _subscribedPoints.keySet().iterator();
        while (pointIterator.hasNext()) {
            JSONObject entry = _subscribedPoints.get(pointIterator.next());
            jsonArray.put(entry);
        }
        JSONObject resultJson = new JSONObject();
        resultJson.put(RESPONSE_TAG, "Success");
        resultJson.put(RESULTS_TAG, jsonArray);
        return BString.make(resultJson.toString());
    }

    public BString doGetStationName() {
        return BString.make(Sys.getStation().getStationName());
    }

    public BInteger doGetLatency() {
        // The latency in milliseconds is narrowed to int.
        return BInteger.make((int) _latency);
    }

    public BBoolean doIsRegistered() {
        // A token that is empty or only whitespace counts as not registered.
        return BBoolean.make(! getJsonWebToken().getValue().trim().isEmpty());
    }

    /**
     * Any earlier job timer is cancelled and replaced. The first poll runs after delay, then every
     * job polling interval.
     */
    private void startJobTimer(long delay) {
        stopTimer(_jobTimer);
        _jobTimer = new Timer();
        _jobTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getCloudJobs();
            }
        }, delay, getJobPollingInterval());
    }

    private void stopTimer( Timer timer) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void startLeaseTimer(long delay) {
        stopTimer(_leaseTimer);

        long pointUpdateInterval = getPointUpdateInterval();
        _leaseTimer = new Timer();
        _leaseTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                leaseSubscribedPoints();
            }
        }, delay, LEASE_PREFETCH_TIME > pointUpdateInterval ? LEASE_PREFETCH_TIME : pointUpdateInterval );
    }

    private void leaseSubscribedPoints() {
        Iterator<String> pointIterator = _subscribedPoints.keySet().iterator();
        while (pointIterator.hasNext()) {
            // The try is per point, so one ORD that fails to resolve is logged and the remaining
            // points are still leased.
            try {
                String ord = pointIterator.next();
                BObject resolvedObject = BOrd.make(ord).resolve().get();
                if (resolvedObject instanceof BControlPoint) {
                    ((BControlPoint) resolvedObject).lease(1, getPointUpdateInterval() + 30000L);
                }
            } catch (Exception argh) {
                _logger.warning("Prelease failed: " + argh);
            }
        }
        // This timestamp is what updatePointUpdateInterval measures elapsed time against.
        _lastLeaseTime = new Date().getTime();
        // Each lease pass schedules one point update LEASE_PREFETCH_TIME (10 s) later, so updates
        // follow leases rather than running on their own period.
        startPointUpdateTimer(LEASE_PREFETCH_TIME);
    }

    private void startNetworkUpdateTimer(long delay) {
        stopTimer(_networkUpdateTimer);
        _networkUpdateTimer = new Timer();
        _networkUpdateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkAndUpdateNetworkInfo();
            }
        }, delay, NETWORK_UPDATE_INTERVAL);
    }

    /**
     * The schedule check starts after delay and repeats every schedule polling interval.
     */
    private void startScheduleCheckTimer(long delay) {
        stopTimer(_scheduleCheckTimer);
        _scheduleCheckTimer = new Timer();
        _scheduleCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getSchedulesFromCloud();
            }
        }, delay, getSchedulePollingInterval());
    }

    /**
     * This timer runs executeEvents once, with no repeat period.
     */
    private void startNextScheduleTimer(long interval) {
        stopTimer(_nextScheduleTimer);
        _nextScheduleTimer = new Timer();
        _nextScheduleTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                executeEvents();
            }
        }, interval);
    }


    private void updatePointUpdateInterval(long newUpdateInterval) {
        long oldUpdateInterval = getPointUpdateInterval();
        // An unchanged interval leaves the running lease timer alone.
        if( oldUpdateInterval != newUpdateInterval ) {
            setPointUpdateInterval( newUpdateInterval );
            long elapsed = new Date().getTime() - _lastLeaseTime;
            // The lease timer restarts in phase with the last pass. With the last lease 20 s ago
            // and a new interval of 60000, the next pass runs in 40000 ms; at 70 s elapsed it runs
            // at once.
            startLeaseTimer(elapsed > newUpdateInterval ? 0 : newUpdateInterval - elapsed);
        }
    }

    /**
     * The older response format is recognised by a top-level "tags" object. Returning true makes
     * the caller skip the project, network and schedule sections. A non-numeric priority string
     * throws NumberFormatException. That ends checkAndUpdateNetworkInfo in its generic catch, so
     * the later settings and requests of that call are not applied.
     */
    private boolean checkOldProjectSettings(JSONObject projectResponse) {

        if( projectResponse.has(TAGS_TAG) ) {
            if( projectResponse.has( LICENSE_KEY_TAG ) ) {
                // This license key is kept only in this field, not in the licenseKey property.
                _licenseKey = projectResponse.getString( LICENSE_KEY_TAG );
            } else {
                _logger.warning("Project settings is missing '" + LICENSE_KEY_TAG + "'.");
            }
            JSONObject tagsObject = projectResponse.getJSONObject(TAGS_TAG);
            if (tagsObject.has(DIS_TAG)) {
                setProjectName( tagsObject.getString(DIS_TAG ) );
            } else {
                _logger.severe("Project settings is missing '" + DIS_TAG + "'.");
            }
            if (tagsObject.has(MIN_POINT_UPDATE_INTERVAL_TAG)) {
                updatePointUpdateInterval(tagsObject.getLong(MIN_POINT_UPDATE_INTERVAL_TAG));
            } else {
                _logger.severe("Project settings is missing '" + MIN_POINT_UPDATE_INTERVAL_TAG + "'.");
            }
            if (tagsObject.has(SCHEDULE_PRIORITY_TAG)) {
                String priorityString = tagsObject.getString(SCHEDULE_PRIORITY_TAG);
                setSchedulePriority(Integer.parseInt(priorityString));
            } else {
                _logger.severe("Project settings is missing '" + SCHEDULE_PRIORITY_TAG + "'.");
            }
            if (tagsObject.has(SCHEDULE_PRIORITY_HOLIDAY_TAG)) {
                String priorityString = tagsObject.getString(SCHEDULE_PRIORITY_HOLIDAY_TAG);
                setSchedulePriorityHoliday(Integer.parseInt(priorityString));
            } else {
                _logger.severe("Project settings is missing '" + SCHEDULE_PRIORITY_HOLIDAY_TAG + "'.");
            }
            if (tagsObject.has(SCHEDULE_PRIORITY_OVERRIDE_TAG)) {
                String priorityString = tagsObject.getString(SCHEDULE_PRIORITY_OVERRIDE_TAG);
                setSchedulePriorityOverride(Integer.parseInt(priorityString));
            } else {
                _logger.severe("Project settings is missing '" + SCHEDULE_PRIORITY_OVERRIDE_TAG + "'.");
            }
            return true;
        }
        return false;
    }

    private void checkAndUpdateNetworkInfo() {
        HttpsConnection conn = null;
        try {
            conn = getHttpsConnection("GET", "/settings/project", 0 );
            conn.setRequestHeader("Authorization", "Bearer " + getJsonWebToken().getValue());
            conn.connect();
            // configOk is called only once the connect has succeeded.
            configOk();
            JSONObject projectResponse = parseWebResponse("Get Project Info", conn);

            if( ! checkOldProjectSettings(projectResponse) ) {
                if (projectResponse.has(PROJECT_TAG)) {
                    JSONObject projectJson = projectResponse.getJSONObject(PROJECT_TAG);
                    if (projectJson.has(NAME_TAG)) {
                        setProjectName(projectJson.getString(NAME_TAG));
                    } else {
                        _logger.severe("'" + PROJECT_TAG + "' section is missing '" + NAME_TAG + "'.");
                    }
                } else {
                    _logger.severe("Project settings is missing '" + PROJECT_TAG + "' section.");
                }
                if (projectResponse.has(NETWORK_TAG)) {
                    JSONObject networkJson = projectResponse.getJSONObject(NETWORK_TAG);
                    if (networkJson.has(MIN_POINT_UPDATE_INTERVAL_TAG)) {
                        updatePointUpdateInterval(networkJson.getLong(MIN_POINT_UPDATE_INTERVAL_TAG));
                    } else {
                        _logger.severe("'" + NETWORK_TAG + "' section is missing " + MIN_POINT_UPDATE_INTERVAL_TAG + ".");
                    }
                } else {
                    _logger.severe("Project settings is missing '" + NETWORK_TAG + "' section.");
                }
                if (projectResponse.has(SCHEDULE_TAG)) {
                    JSONObject scheduleJson = projectResponse.getJSONObject(SCHEDULE_TAG);
                    if (scheduleJson.has(SCHEDULE_PRIORITY_TAG)) {
                        String priorityString = scheduleJson.getString(SCHEDULE_PRIORITY_TAG);
                        setSchedulePriority(Integer.parseInt(priorityString));
                    } else {
                        _logger.severe("'" + SCHEDULE_TAG + "' is missing '" + SCHEDULE_PRIORITY_TAG + "'.");
                    }
                    if (scheduleJson.has(SCHEDULE_PRIORITY_HOLIDAY_TAG)) {
                        String priorityString = scheduleJson.getString(SCHEDULE_PRIORITY_HOLIDAY_TAG);
                        setSchedulePriorityHoliday(Integer.parseInt(priorityString));
                    } else {
                        _logger.severe("'" + SCHEDULE_TAG + "' is missing '" + SCHEDULE_PRIORITY_HOLIDAY_TAG + "'.");
                    }
                    if (scheduleJson.has(SCHEDULE_PRIORITY_OVERRIDE_TAG)) {
                        String priorityString = scheduleJson.getString(SCHEDULE_PRIORITY_OVERRIDE_TAG);
                        setSchedulePriorityOverride(Integer.parseInt(priorityString));
                    } else {
                        _logger.severe("'" + SCHEDULE_TAG + "' is missing '" + SCHEDULE_PRIORITY_OVERRIDE_TAG + "'.");
                    }
                } else {
                    _logger.severe("Project settings is missing '" + SCHEDULE_TAG + "' section.");
                }
            }

            // The same connection is reused for each request. Method and headers are set again
            // before every newRequest.
            conn.setRequestHeader("content-length", 0);
            conn.setRequestHeader("content-type", "application/x-www-form-urlencoded");
            conn.setRequestHeader("Authorization", "Bearer " + getJsonWebToken().getValue());
            conn.setRequestHeader("niagara-module-version", getModuleVersion() );
            conn.newRequest("/users/me/activelicenses?app=Niagara&cryptokey=" + getLicenseKey().getValue());
            JSONObject licenseResult = parseWebResponse("Get License Info", conn);
            if( licenseResult.has("data") ) {
                JSONArray dataArray = licenseResult.getJSONArray("data");
                if (dataArray.length() > 0) {
                    JSONObject networkLicense = dataArray.getJSONObject(0);
                    if( networkLicense.has(NAME_TAG) ) {
                        setLicenseName(networkLicense.getString(NAME_TAG));
                    } else {
                        _logger.severe("License info does not contain 'name' field.");
                    }
                } else {
                    _logger.severe("License info data array is empty");
                }
            } else {
                _logger.severe("License info does not contain data");
            }

            BStation station = Sys.getStation();
            String stationName = station.getStationName();
            // Only the first "/" is removed from the local host text.
            String ipAddress = Sys.getLocalHost(null).toString().replaceFirst("/", "");
            String hostId = Sys.getHostId();
            String moduleVersion = getModuleVersion();

            // These are the values last read from the cloud network object. When all four match,
            // the network query and update are skipped. The cached fields start empty, so the
            // first run queries unless every local value is also empty.
            if ((_stationNameInCloud.equals(stationName)) &&
                    (_ipAddressInCloud.equals(ipAddress)) &&
                    (_hostIdInCloud.equals(hostId)) &&
                    (_moduleVersionInCloud.equals(moduleVersion))) {
                return;
            }

            String networkQuery = "network and id==" + getNetworkId().getValue();
            // The whole query is encoded so it travels as the single value of q.
            networkQuery = URLEncoder.encode(networkQuery, UTF8);
            conn.setRequestMethod("GET");
            conn.setRequestHeader("content-length", 0);
            conn.setRequestHeader("content-type", "application/x-www-form-urlencoded");
            conn.setRequestHeader("Authorization", "Bearer " + getJsonWebToken().getValue());
            conn.setRequestHeader("niagara-module-version", getModuleVersion() );
            conn.newRequest("/data/objects?q=" + networkQuery );
            JSONObject networkQueryResult = parseWebResponse("Get Network Info", conn);
            // Without a success message or results, this returns silently and the cached values
            // stay as they were.
            if (!networkQueryResult.has(SUCCESS_MESSAGE) || !networkQueryResult.has(RESULTS_TAG))
                return;
            JSONArray networksArray = networkQueryResult.getJSONArray(RESULTS_TAG);
            if (networksArray.length() <= 0)
                return;

            // Only the first matching network object is used.
            JSONObject networkEntry = (JSONObject) networksArray.get(0);
            if( ! networkEntry.has( TAGS_TAG ) ) {
                _logger.severe( "Error: no tags for network" );
                return;
            }

            JSONObject tagsObject = networkEntry.getJSONObject( TAGS_TAG );
            if (tagsObject != null) {
                // An absent tag is cached as "", so it never matches a non-empty local value, and
                // the update below is sent.
                _stationNameInCloud = tagsObject.has(STATION_NAME_TAG) ? tagsObject.getString(STATION_NAME_TAG) : "";
                _ipAddressInCloud = tagsObject.has(IP_ADDRESS_TAG) ? tagsObject.getString(IP_ADDRESS_TAG) : "";
                _hostIdInCloud = tagsObject.has(HOST_ID_TAG) ? tagsObject.getString(HOST_ID_TAG) : "";
                _moduleVersionInCloud = tagsObject.has(MODULE_VERSION_TAG) ? tagsObject.getString(MODULE_VERSION_TAG) : "";

                if ((_stationNameInCloud.equals(stationName)) &&
                        (_ipAddressInCloud.equals(ipAddress)) &&
                        (_hostIdInCloud.equals(hostId)) &&
                        (_moduleVersionInCloud.equals(moduleVersion))) {
                    // No need to update
                    return;
                }

                // The fetched entry is edited in place and posted back whole, so its other tags
                // are sent back unchanged.
                tagsObject.put(STATION_NAME_TAG, stationName);
                tagsObject.put(IP_ADDRESS_TAG, ipAddress);
                tagsObject.put(HOST_ID_TAG, hostId);
                tagsObject.put(MODULE_VERSION_TAG, moduleVersion);
                _logger.finest("Updating Station Name, IP Address and Host ID");

                // getBytes() with no charset uses the platform default. The content length is the
                // byte count, not the character count.
                byte[] content = networkEntry.toString().getBytes();

                conn.setRequestMethod("POST");
                conn.setRequestHeader("content-length", content.length);
                conn.setRequestHeader("content-type", "application/json");
                conn.removeRequestHeader("Cookie");
                conn.setRequestHeader("Authorization", "Bearer " + getJsonWebToken().getValue());
                conn.setRequestHeader("niagara-module-version", getModuleVersion() );
                conn.newRequest( "/api/objects/" + getNetworkId().getValue(), content.length,
                        new ByteArrayInputStream(content));
                parseWebResponse("Update Network Info", conn);
            }
            else {
                String errorMessage = "Missing tags object in network object response";
                _logger.severe(errorMessage);
            }
        } catch (EOFException argh) {
            configDown(argh.getMessage() + ": https://" + getCloudUrl() );
            _logger.finest( getStackTrace( argh ) );
        } catch (UnknownHostException argh) {
            configDown("Unable to connect to https://" + getCloudUrl());
            _logger.finest( getStackTrace(argh));
        } catch (Exception argh) {
            logError(argh);
        } finally {
            if (conn != null)
                conn.close();
        }
    }

    /**
     * This is a one-shot timer. It is started again by each lease pass.
     */
    private void startPointUpdateTimer(long delay) {
        stopTimer(_pointUpdateTimer);
        _pointUpdateTimer = new Timer();
        _pointUpdateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getAndUpdateSubscriptions(null);
            }
        }, delay);
    }

    private void getCloudJobs() {
        HttpsConnection conn = null;
        try {
            // The poll stops before any request while the network id or token is empty. This check
            // does not trim, unlike doIsRegistered.
            if (getNetworkId().getValue().isEmpty() || getJsonWebToken().getValue().isEmpty()) {
                _logger.info(NOT_LICENSED_MESSAGE);
                return;
            }
            String query = "remoteJob and running==true and networkRef==" + getNetworkId().getValue();
            query = URLEncoder.encode(query, UTF8);
            conn = getHttpsConnection("GET","/data/objects?q=" + query, 0);
            conn.setRequestHeader("Authorization", "Bearer " + getJsonWebToken().getValue());
            Date start = new Date();
            conn.connect();
            configOk();

            // Latency covers only the connect, not the parsing of the response.
            _latency = new Date().getTime() - start.getTime();

            JSONObject obj = parseWebResponse("Get Remote Jobs", conn, false);
            if (obj.has(SUCCESS_MESSAGE) && obj.has(RESULTS_TAG)) {
                List<JSONObject> relinquishTasks = new ArrayList<>();
                JSONArray resultArray = obj.getJSONArray(RESULTS_TAG);
                for (int i = 0; i < resultArray.length(); i++) {
                    // The try is per entry, so one malformed job is logged and the rest of the
                    // poll continues.
                    try {
                        JSONObject remoteJobEntry = resultArray.getJSONObject(i);
                        if( ! remoteJobEntry.has( TAGS_TAG ) ) {
                            _logger.severe("No tags in remote job entry");
                        } else {
                            JSONObject tagsObject = remoteJobEntry.getJSONObject(TAGS_TAG);
                            if( ! tagsObject.has( NETWORK_REF_TAG ) ) {
                                _logger.severe("NetworkRef not found in the remote job");
                            } else if( ! tagsObject.getString(NETWORK_REF_TAG).equals(getNetworkId().getValue()) ) {
                                _logger.severe("NetworkRef for the job is not ours - cloud gave us a remoteJob that is not for us!");
                            } else if( tagsObject.has(FUNCTION_TAG) &&
                                       tagsObject.has(RUNNING_TAG) &&
                                       tagsObject.getBoolean(RUNNING_TAG)) {
                                String functionName = tagsObject.getString( FUNCTION_TAG );
                                if( functionName.equals( DISCOVER_NETWORK_FUNCTION_NAME ) ) {
                                        discoverDevices(conn, tagsObject, remoteJobEntry);
                                } else if( functionName.equals( DISCOVER_POINTS_FOR_DEVICE_FUNCTION_NAME ) ) {
                                        discoverPoints(conn, tagsObject, remoteJobEntry);
                                } else if(functionName.equals(WRITE_POINT_TASK)) {
                                    writePoint(conn, tagsObject, remoteJobEntry);
                                } else if(functionName.equals(GET_PRIORITY_TASK)) {
                                    getPriority(conn, tagsObject, remoteJobEntry);
                                } else if(functionName.equals(RELINQUISH_POINT_TASK)) {
                                    // Relinquish jobs are deferred. Function names not listed here
                                    // are ignored without a log.
                                    relinquishTasks.add( remoteJobEntry );
                                }
                            }
                        }
                    } catch (Exception argh) {
                        logError(argh);
                    }
                }
                // Relinquish jobs run after all other jobs of this poll
                for (int i = 0; i < relinquishTasks.size(); i++) {
                    // This loop is outside the per-entry try, so an exception here skips the
                    // remaining relinquish jobs and reaches the outer catch.
                    JSONObject relinquishJobEntry = relinquishTasks.get(i);
                    JSONObject tagsObject = relinquishJobEntry.getJSONObject(TAGS_TAG);
                    relinquishPoint(conn, tagsObject, relinquishJobEntry);
                }
            }
        } catch (UnknownHostException argh) {
            configDown("Unable to connect to https://" + getCloudUrl());
            _logger.finest( getStackTrace(argh));
        } catch (Exception argh) {
            logError(argh);
        } finally {
            if (conn != null)
                conn.close();
        }
    }

}

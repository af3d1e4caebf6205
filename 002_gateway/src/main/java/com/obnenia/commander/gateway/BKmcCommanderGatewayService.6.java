package com.obnenia.commander.gateway;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONTokener;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.driver.BDevice;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.net.HttpsConnection;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.util.BFormat;

/**
 * Station service that mirrors the cached schedules and events into the component tree and answers
 * device and point discovery jobs by posting results back to the platform.
 */
public class BKmcCommanderGatewayService extends BAbstractService {
    /**
     * Static, so shared by every instance of this service. Each collection is guarded by locking
     * on itself; when both are needed, _scheduleEvents is locked first and _schedules inside it,
     * and other code must keep that order to avoid deadlock.
     */
    private static HashMap<String, JSONObject> _schedules = new HashMap<String, JSONObject>();
    private static List<JSONObject> _scheduleEvents = new ArrayList<JSONObject>();
    private static final Logger _logger = Logger.getLogger("kmc.commander.gateway");
    private static String STATION_SLOT_PLACEHOLDER = "station";
    private static String UTF8 = StandardCharsets.UTF_8.toString();
    private static String SLOT_PREFIX = "slot:";
    private static String RUNNING_TAG = "running";
    private static String LICENSE_KEY_TAG = "licenseKey";
    private static String SLOTPATH_TAG = "slotPath";
    private static String ID_TAG = "id";
    private static String EVENTS_TAG = "events";
    private static String SUCCESS_MESSAGE = "successMessage";
    private static String CMDR_STR_TAG = "Str";
    private static String CMDR_MARKER_TAG = "Marker";
    private static String CMDR_REF_TAG = "Ref";
    private static String DEVICE_TAG = "device";
    private static String POINTS_TAG = "points";
    private static String REPEAT_TAG = "repeat";
    private static String REPEAT_ON_TAG = "repeatOn";
    private static String PRIORITY_TAG = "priority";
    private static String START_TAG = "start";
    private static String END_TAG = "end";
    private static String DIS_TAG = "dis";
    private static String OBJECT_PROPERTIES_TAG = "objectProperties";
    private static String NIAGARA_TAG = "niagara";
    private static String ALL_DAY_TAG = "allDay";
    private static String REAPPLY_INTERVAL_TAG = "reapplyInterval";
    private static String SCHEDULE_REF_TAG = "scheduleRef";
    private static String CREATED_AT_TAG = "createdAt";
    private static String UPDATED_AT_TAG = "updatedAt";
    private static String ADVANCED_TAG = "advanced";
    private static String EVENT_DETAILS_TAG = "eventDetails";
    private static String RESULTS_TAG = "results";
    private static String ARGUMENTS_TAG = "arguments";
    private static String TAGS_TAG = "tags";
    private static String TAGTYPES_TAG = "tagTypes";
    private static String NETWORK_REF_TAG = "networkRef";
    private static String TYPE_TAG = "type";
    private static String STATUS_TAG = "status";
    private static String MAC_TAG = "mac";
    private static String VENDOR_NAME_TAG = "vendorName";
    private static String MODEL_NAME_TAG = "modelName";
    public static String RESPONSE_ERROR = "errorMessage";

    /**
     * Rebuilds the schedule and event child components from the cached JSON, removes children no
     * longer present, and stores both collections as JSON string properties. Only events whose
     * scheduleRef is a key in _schedules are shown or stored; the rest are dropped.
     */
    private void updatePropertiesForStorageAndDisplay() {
        BKmcCommanderSchedules schedulesNode = getCloudSchedules();
        JSONArray eventJsonArray = new JSONArray();
        JSONArray scheduleJsonArray = new JSONArray();

        HashMap<String, BComponent> activeSchedules = new HashMap<String, BComponent>();
        HashMap<String, BComponent> activeEvents = new HashMap<String, BComponent>();

        synchronized (_scheduleEvents) {
            for (int i = 0; i < _scheduleEvents.size(); i++) {
                JSONObject eventJson = _scheduleEvents.get(i);
                JSONObject eventTagsJson = eventJson.getJSONObject(TAGS_TAG);
                String scheduleId = eventTagsJson.getString(SCHEDULE_REF_TAG);

                synchronized (_schedules) {
                    if (_schedules.containsKey(scheduleId)) {
                        // Added before the try, so an event whose node cannot be built is still
                        // written to the events property.
                        eventJsonArray.put(eventJson);

                        JSONObject eventDetailsJson = eventTagsJson.getJSONObject(EVENT_DETAILS_TAG);

                        try {
                            String eventId = eventTagsJson.getString(ID_TAG);
                            BKmcCommanderSchedule scheduleObject = null;
                            // Slot names are the escaped ids, so ids holding characters that are
                            // not legal in slot names still map to one stable slot; the readable
                            // name goes into the display name.
                            BValue temp = schedulesNode.get(SlotPath.escape(scheduleId));
                            JSONObject scheduleTagsJson = _schedules.get(scheduleId);

                            if (temp != null && temp instanceof BKmcCommanderSchedule) {
                                scheduleObject = (BKmcCommanderSchedule) temp;
                                scheduleObject.setScheduleType(
                                        scheduleTagsJson.has(ADVANCED_TAG) && scheduleTagsJson.getBoolean(ADVANCED_TAG)
                                                ? "Advanced"
                                                : "Simplified");
                                // True only when reapplyInterval is present and above zero; a
                                // missing key or 0 gives false.
                                scheduleObject
                                        .setReapplySchedule(scheduleTagsJson.has(REAPPLY_INTERVAL_TAG)
                                                ? scheduleTagsJson.getLong(REAPPLY_INTERVAL_TAG) > 0
                                                : false);
                                // Stored pretty-printed with an indent of 4, or the literal "None"
                                // when the schedule has no objectProperties.
                                scheduleObject
                                        .setObjectList(
                                                scheduleTagsJson.has(OBJECT_PROPERTIES_TAG)
                                                        ? scheduleTagsJson.getJSONObject(OBJECT_PROPERTIES_TAG)
                                                                .toString(4)
                                                        : "None");
                                schedulesNode.setDisplayName(schedulesNode.getProperty(SlotPath.escape(scheduleId)),
                                        BFormat.make(scheduleTagsJson.getString(DIS_TAG)), null);
                            } else {
                                scheduleObject = new BKmcCommanderSchedule(scheduleId,
                                        scheduleTagsJson.has(ADVANCED_TAG) && scheduleTagsJson.getBoolean(ADVANCED_TAG)
                                                ? "Advanced"
                                                : "Simplified",
                                        scheduleTagsJson.has(REAPPLY_INTERVAL_TAG)
                                                ? scheduleTagsJson.getLong(REAPPLY_INTERVAL_TAG) > 0
                                                : false,
                                        scheduleTagsJson.has(OBJECT_PROPERTIES_TAG)
                                                ? scheduleTagsJson.getJSONObject(OBJECT_PROPERTIES_TAG).toString(4)
                                                : "None");
                                schedulesNode.add(SlotPath.escape(scheduleId), scheduleObject,
                                        scheduleTagsJson.getString(DIS_TAG));
                            }

                            // Only schedules recorded here survive the cleanup below. If an event
                            // fails before this point, its schedule is kept only when another
                            // event records it.
                            if (!activeSchedules.containsKey(scheduleId)) {
                                activeSchedules.put(scheduleId, scheduleObject);
                            }

                            BKmcCommanderScheduleEvent eventObject = null;
                            temp = scheduleObject.get(SlotPath.escape(eventId));

                            if (temp != null && temp instanceof BKmcCommanderScheduleEvent) {
                                eventObject = (BKmcCommanderScheduleEvent) temp;
                                eventObject.setAllDay(eventDetailsJson.getBoolean(ALL_DAY_TAG));
                                // The start and end values are turned into epoch milliseconds by
                                // getTimeValue and stored as Date.toString() text, so they show in
                                // the station's default time zone.
                                eventObject.setStart(new Date(getTimeValue(START_TAG, eventDetailsJson)).toString());
                                eventObject.setEnd(new Date(getTimeValue(END_TAG, eventDetailsJson)).toString());
                                eventObject.setPriority(eventDetailsJson.getString(PRIORITY_TAG));
                                eventObject.setRepeat(eventDetailsJson.getString(REPEAT_TAG));
                                // A JSON null repeatOn becomes an empty string; otherwise the
                                // array is stored as its JSON text.
                                eventObject.setRepeatOn(eventDetailsJson.isNull(REPEAT_ON_TAG) ? ""
                                        : eventDetailsJson.getJSONArray(REPEAT_ON_TAG).toString());
                                scheduleObject.setDisplayName(scheduleObject.getProperty(SlotPath.escape(eventId)),
                                        BFormat.make(eventTagsJson.getString(DIS_TAG)), new BasicContext());
                            } else {
                                eventObject = new BKmcCommanderScheduleEvent(eventId,
                                        eventDetailsJson.getBoolean(ALL_DAY_TAG),
                                        (new Date(getTimeValue(START_TAG, eventDetailsJson))).toString(),
                                        (new Date(getTimeValue(END_TAG, eventDetailsJson))).toString(),
                                        eventDetailsJson.getString(PRIORITY_TAG),
                                        eventDetailsJson.getString(REPEAT_TAG),
                                        eventDetailsJson.isNull(REPEAT_ON_TAG) ? ""
                                                : eventDetailsJson.getJSONArray(REPEAT_ON_TAG).toString());
                                scheduleObject.add(SlotPath.escape(eventId), eventObject,
                                        eventTagsJson.getString(DIS_TAG));
                            }

                            if (!activeEvents.containsKey(eventId)) {
                                activeEvents.put(eventId, eventObject);
                            }

                        } catch (Exception argh) {
                            // One bad event is logged and skipped, and the loop goes on with the
                            // remaining events.
                            logError(argh);
                        }
                    }
                }
            }
        }

        // Clean up schedules that no longer exist
        BKmcCommanderSchedule[] scheduleNodes = (BKmcCommanderSchedule[]) schedulesNode
                .getChildren(BKmcCommanderSchedule.class);

        // Children are removed only after the full pass, so a schedule or event that some entry
        // touched is never deleted during the same run.
        for (int i = 0; i < scheduleNodes.length; i++) {
            if (!activeSchedules.containsKey(scheduleNodes[i].getId())) {
                schedulesNode.remove(scheduleNodes[i]);
            } else {
                // Clean up Events in this schedule
                BKmcCommanderScheduleEvent[] eventNodes = (BKmcCommanderScheduleEvent[]) scheduleNodes[i]
                        .getChildren(BKmcCommanderScheduleEvent.class);

                for (int e = 0; e < eventNodes.length; e++) {
                    if (!activeEvents.containsKey(eventNodes[e].getId())) {
                        scheduleNodes[i].remove(eventNodes[e]);
                    }
                }
            }
        }

        synchronized (_schedules) {
            Iterator schedulesIterator = _schedules.entrySet().iterator();
            while (schedulesIterator.hasNext()) {
                Map.Entry<String, JSONObject> scheduleEntry = (Map.Entry<String, JSONObject>) schedulesIterator.next();
                scheduleJsonArray.put(scheduleEntry.getValue());
            }
        }

        // Update properties holding json results for display and persistence
        BValue scheduleValue = BString.make(scheduleJsonArray.toString());

        // The property is added on the first run and overwritten afterwards, so repeated calls
        // keep one slot.
        if (get("schedules") != null) {
            set("schedules", scheduleValue);
        } else {
            add("schedules", scheduleValue, 4);
        }

        BValue eventValue = BString.make(eventJsonArray.toString());
        if (get(EVENTS_TAG) != null) {
            set(EVENTS_TAG, eventValue);
        } else {
            add(EVENTS_TAG, eventValue, 4);
        }

    }

    
    /**
     * Answers a device discovery job by filling remoteJobEntry with the station's devices and
     * posting the whole entry back under the job's id. The results are put into tagsObject, yet
     * only remoteJobEntry is serialized, so tagsObject must be nested inside it for them to be
     * sent.
     */
    private void discoverDevices(HttpsConnection conn, JSONObject tagsObject,JSONObject remoteJobEntry) throws Exception {

        // *** Set running flag ***
        tagsObject.put(RUNNING_TAG, false);

        // Build results object to send back to the platform
        List<JSONObject> devices = getStationDevices();
        JSONArray resultsArray = new JSONArray();
        for (int x = 0; x < devices.size(); x++) {
            JSONObject deviceArrayEntry = new JSONObject();
            deviceArrayEntry.put(LICENSE_KEY_TAG, remoteJobEntry.getString(LICENSE_KEY_TAG));
            deviceArrayEntry.put(TAGS_TAG, devices.get(x));

            // Declares the type of each tag in the entry; it must list the same keys that
            // getStationDevices fills in.
            JSONObject deviceTagTypesObject = new JSONObject();
            deviceTagTypesObject.put(DEVICE_TAG, CMDR_MARKER_TAG);
            deviceTagTypesObject.put(ID_TAG, CMDR_REF_TAG);
            deviceTagTypesObject.put(SLOTPATH_TAG, CMDR_STR_TAG);
            deviceTagTypesObject.put(DIS_TAG, CMDR_STR_TAG);
            deviceTagTypesObject.put(NIAGARA_TAG, CMDR_MARKER_TAG);
            deviceTagTypesObject.put(NETWORK_REF_TAG, CMDR_REF_TAG);
            deviceTagTypesObject.put(TYPE_TAG, CMDR_STR_TAG);
            deviceTagTypesObject.put(STATUS_TAG, CMDR_STR_TAG);
            deviceTagTypesObject.put(MAC_TAG, CMDR_STR_TAG);
            deviceTagTypesObject.put(VENDOR_NAME_TAG, CMDR_STR_TAG);
            deviceTagTypesObject.put(MODEL_NAME_TAG, CMDR_STR_TAG);

            deviceArrayEntry.put(TAGTYPES_TAG, deviceTagTypesObject);
            resultsArray.put(x, deviceArrayEntry);
        }



        JSONObject resultsObject = new JSONObject();
        // Attached before it is filled; the JSON object holds a reference, so the puts below still
        // end up in the posted body.
        tagsObject.put(RESULTS_TAG, resultsObject);
        resultsObject.put(SUCCESS_MESSAGE, "Successfully discovered network");
        resultsObject.put(RESULTS_TAG, resultsArray);

        // Throws when the job entry has no tagTypes object; this declares the new results key as a
        // dictionary.
        JSONObject tagTypesObject = (JSONObject) remoteJobEntry.get(TAGTYPES_TAG);
        tagTypesObject.put(RESULTS_TAG, "Dict");        

        byte[] content = remoteJobEntry.toString().getBytes();

        // Post device list on platform
        conn.setRequestMethod("POST");
        // The header carries the byte count of the encoded body, not the character count of the
        // string.
        conn.setRequestHeader("content-length", content.length);
        conn.setRequestHeader("content-type", "application/json");
        conn.setRequestHeader("Authorization", "Bearer " + getJsonWebToken().getValue());
        conn.setRequestHeader("niagara-module-version", getModuleVersion());
        conn.newRequest("/api/objects/" + tagsObject.getString(ID_TAG), content.length, new ByteArrayInputStream(content));

        parseWebResponse("Device discovery", conn);
        addCompletedJob("Discover Devices");
    }

    private JSONObject parseWebResponse(String taskName, HttpsConnection conn) throws Exception {
        return parseWebResponse(taskName, conn, true);
    }

    /**
     * Reads the whole response body and returns it as JSON. Read errors never propagate: they are
     * logged and turned into an error object. Only close() in the finally block can throw.
     */
    private JSONObject parseWebResponse(String taskName, HttpsConnection conn, boolean logit) throws Exception {
        Reader reader = null;
        BufferedReader br = null;
        taskName += ": ";
        JSONObject json = null;

        try {
            // The transmit time is recorded before reading, so it changes even when the response
            // fails.
            setLastTx((new Date()).toString());
            reader = new InputStreamReader(conn.getInputStream(), UTF8);
            br = new BufferedReader(reader);
            String line = null;
            StringBuilder responseSb = new StringBuilder();

            while ((line = br.readLine()) != null) {
                // Lines are joined without separators, which is enough for parsing JSON.
                responseSb.append(line);
            }

            String responseString = responseSb.toString();

            // Only a body beginning with "{" is parsed. A JSON array, leading whitespace or an
            // empty body is reported as an unexpected response.
            if (responseString.startsWith("{")) {
                // Convert response to json and log the result
                json = new JSONObject(new JSONTokener(responseSb.toString()));

                // logit silences only the parsed-JSON case; unexpected responses are always logged
                // as severe.
                if (logit) {
                    if (json.has(BKmcCommanderGatewayService.SUCCESS_MESSAGE)) {
                        _logger.finest(taskName + json.getString(BKmcCommanderGatewayService.SUCCESS_MESSAGE));
                    } else if (json.has(RESPONSE_ERROR)) {
                        _logger.severe(taskName + json.getString(RESPONSE_ERROR));
                    } else {
                        _logger.finest(taskName + " succeeded.");
                    }
                }
            } else {
                // If response doesn't start with '{' log and return an error
                responseString = taskName + " Unexpected response - " + responseString;
                _logger.severe(responseString);
                json = getErrorJson(responseString.replace("\"", "\\\""));
            }

            return json;
        } catch (Exception argh) {
            logError(argh);

            json = getErrorJson(argh.getMessage());
        } finally {
            if (reader != null) {
                reader.close();
            }

            if (br != null) {
                br.close();
            }
        }

        return json;
    }

    // Get list of station devices to report to the platform
    private List<JSONObject> getStationDevices() {
        // BQL query over the whole station for every component of type driver:Device.
        BOrd ordDevices = BOrd.make("station:|slot:|bql:select * from driver:Device");
        BITable<BDevice> deviceCollection = (BITable) ordDevices.resolve().get();
        TableCursor<BDevice> deviceCollectionCursor = deviceCollection.cursor();

        List<JSONObject> deviceList = new ArrayList<JSONObject>();

        // Entry for the station itself
        JSONObject deviceEntry = new JSONObject();
        // The station itself is always the first entry, using the "station" placeholder in place
        // of a slot path and a fixed "{ok}" status.
        deviceEntry.put(DEVICE_TAG, true);
        deviceEntry.put(ID_TAG, "");
        deviceEntry.put(SLOTPATH_TAG, STATION_SLOT_PLACEHOLDER);
        deviceEntry.put(DIS_TAG, "Station");
        deviceEntry.put(NIAGARA_TAG, true);
        deviceEntry.put(NETWORK_REF_TAG, getNetworkId().getValue());
        deviceEntry.put(TYPE_TAG, "Station");
        deviceEntry.put(STATUS_TAG, "{ok}");
        deviceEntry.put(MAC_TAG, "");
        deviceEntry.put(VENDOR_NAME_TAG, "");
        deviceEntry.put(MODEL_NAME_TAG, "");
        deviceList.add(deviceEntry);

        while (deviceCollectionCursor.next()) {
            BDevice device = (BDevice) deviceCollectionCursor.get();
            deviceEntry = new JSONObject();

            // Actual device
            deviceEntry.put(DEVICE_TAG, true);
            deviceEntry.put(ID_TAG, "");
            // Removes every "slot:" in the path, for example "slot:/Drivers/Net/Dev1" becomes
            // "/Drivers/Net/Dev1".
            deviceEntry.put(SLOTPATH_TAG, device.getSlotPath().toString().replace(SLOT_PREFIX, ""));
            deviceEntry.put(DIS_TAG, device.getDisplayName(null));
            deviceEntry.put(NIAGARA_TAG, true);
            deviceEntry.put(NETWORK_REF_TAG, getNetworkId().getValue());
            deviceEntry.put(TYPE_TAG, device.getTypeDisplayName(null));
            deviceEntry.put(STATUS_TAG, device.getStatus().toString());            
            deviceEntry.put(MAC_TAG, "");
            deviceEntry.put(VENDOR_NAME_TAG, "");
            deviceEntry.put(MODEL_NAME_TAG, "");

            deviceList.add(deviceEntry);
        }

        return deviceList;
    }
    
    /**
     * Answers a point discovery job for one device. Every exit, early returns and exceptions
     * included, goes through the finally block, which always posts a response; any text collected
     * in errorMessageSb turns that response into an error.
     */
    private void discoverPoints(HttpsConnection conn, JSONObject tagsObject,JSONObject remoteJobEntry) throws Exception {
        StringBuilder errorMessageSb = new StringBuilder();
        JSONObject resultsObject = null;
        String slotPath = "";
        String action="";

        try {
            tagsObject.put(RUNNING_TAG, false);

            if (!tagsObject.has(ARGUMENTS_TAG)) {
                String localError = "No arguments in deviceObjects argument entry";
                _logger.severe(localError);
                errorMessageSb.append(localError + "\r\n");
                return;
            }

            // Based on the Argument information, get the appropriate info from the station
            // and then return a response

            // Get needed data from arguments entry
            JSONObject deviceObjectArgumentTagsObject = null;
            JSONObject deviceObjectArgumentTagTypesObject = null;
            JSONArray argumentsArray = tagsObject.getJSONArray(ARGUMENTS_TAG);

            // Get the needed data for the requested Argument Entry
            for (int j = 0; j < argumentsArray.length(); j++) {
                JSONObject deviceObjectArgument = (JSONObject) argumentsArray.get(j);

                if (!deviceObjectArgument.has(TAGS_TAG)) {
                    String localError = "No tags in deviceObjects argument entry";
                    _logger.severe(localError);
                    errorMessageSb.append(localError + "\r\n");
                    continue;
                }

                deviceObjectArgumentTagsObject = (JSONObject) deviceObjectArgument.get(TAGS_TAG);

                if (!deviceObjectArgumentTagsObject.has(DEVICE_TAG)
                        || !deviceObjectArgumentTagsObject.getBoolean(DEVICE_TAG)) {
                    continue;
                }

                if (!deviceObjectArgumentTagsObject.has(ID_TAG)) {
                    String localError = "No id in deviceObjects argument entry";
                    _logger.severe(localError);
                    errorMessageSb.append(localError + "\r\n");
                    continue;
                }

                if (!deviceObjectArgumentTagsObject.has(SLOTPATH_TAG)) {
                    String localError = "No slotPath in deviceObjects argument entry";
                    _logger.severe(localError);
                    errorMessageSb.append(localError + "\r\n");
                    continue;
                }

                // Set before the tagTypes check, so an entry rejected there still leaves its path
                // here for the checks below.
                slotPath = deviceObjectArgumentTagsObject.getString(SLOTPATH_TAG);

                if (!deviceObjectArgument.has(TAGTYPES_TAG)) {
                    String localError = "No tagTypes found";
                    _logger.severe(localError);
                    errorMessageSb.append(localError + "\r\n");
                    continue;
                }

                deviceObjectArgumentTagTypesObject = (JSONObject) deviceObjectArgument.get(TAGTYPES_TAG);
                break;
            }

            if (slotPath.isEmpty()) {
                String localError = "No device requested";
                _logger.severe(localError);
                errorMessageSb.append(localError + "\r\n");
                return;
            }

            // *** Set up resultsObject
            // resultsObject will hold the properties that will be used by the platform to
            // update the device point list
            JSONObject secondResultsObject = null;
            resultsObject = new JSONObject();
            resultsObject.put(SUCCESS_MESSAGE, "Device objects discovered successfully");
            secondResultsObject = new JSONObject();
            resultsObject.put(RESULTS_TAG, secondResultsObject);

            // Copied through a JSON text round trip so adding the point list does not change the
            // job's own argument entry.
            deviceObjectArgumentTagsObject = new JSONObject(new JSONTokener(deviceObjectArgumentTagsObject.toString()));
            secondResultsObject.put(TAGS_TAG, deviceObjectArgumentTagsObject);

             // Get list of points
             Object result = getDevicePoints(slotPath, getCmdrUser());

             // Any result that is not an array is taken as error text and is reported as such.
             if (!(result instanceof JSONArray)) {
                 _logger.severe(result.toString());
                 errorMessageSb.append(result.toString() + "\r\n");
                 return; 
             }

            deviceObjectArgumentTagsObject.put(POINTS_TAG, (JSONArray) result);

            // Store a copy of the argument's tag types and mark the point list as a List
            deviceObjectArgumentTagTypesObject = new JSONObject(new JSONTokener(deviceObjectArgumentTagTypesObject.toString()));
            secondResultsObject.put(TAGTYPES_TAG, deviceObjectArgumentTagTypesObject);
            deviceObjectArgumentTagTypesObject.put(POINTS_TAG, "List");

            resultsObject.put(LICENSE_KEY_TAG, remoteJobEntry.getString(LICENSE_KEY_TAG));
            resultsObject.put(CREATED_AT_TAG, remoteJobEntry.getString(CREATED_AT_TAG));
            resultsObject.put(UPDATED_AT_TAG, remoteJobEntry.getString(UPDATED_AT_TAG));

            JSONObject tagTypesObject = (JSONObject) remoteJobEntry.get(TAGTYPES_TAG);
            tagTypesObject.put(RESULTS_TAG, "Dict");

        } catch (Exception argh) {
            logError(argh);
            errorMessageSb.append(argh.toString() + "\r\n");
        } finally {
            // Send back a response with results of point discovery

            action = "Discover points" + (slotPath != null && !slotPath.isEmpty() ? " for " + slotPath : "");
            
            if (errorMessageSb.length() > 0) {
                resultsObject = getErrorJson(errorMessageSb.toString());
                action += " failed: " + errorMessageSb.toString();
            }
            else {
                action += " succeeded.";
            }

            // Set output status
            addCompletedJob(action);

            // Add results object to output tags
            tagsObject.put(RESULTS_TAG, resultsObject);

            // Posted in the same way as device discovery; an exception thrown here inside finally
            // reaches the caller.
            byte[] content = remoteJobEntry.toString().getBytes();

            // Send response back to the platform
            conn.setRequestMethod("POST");
            conn.setRequestHeader("content-length", content.length);
            conn.setRequestHeader("content-type", "application/json");
            conn.setRequestHeader("Authorization", "Bearer " + getJsonWebToken().getValue());
            conn.setRequestHeader("niagara-module-version", getModuleVersion());
            conn.newRequest("/api/objects/" + tagsObject.getString(ID_TAG), content.length, new ByteArrayInputStream(content));

            parseWebResponse(action, conn);
        }
    }
 
}

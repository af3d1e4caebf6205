package com.obnenia.commander.gateway;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.control.BControlPoint;
import javax.baja.control.BIWritablePoint;
import javax.baja.control.BStringPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.driver.BDevice;
import javax.baja.driver.point.BProxyExt;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.net.HttpsConnection;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;

public class BKmcCommanderGatewayService extends BAbstractService {
    private String _licenseKey = "";

    /**
     * Shared by every instance of the service and keyed by point ord string. It is replaced as a
     * whole only at the end of a successful update pass, so readers during a pass see the previous
     * cycle's subscriptions and their cached values.
     */
    private static HashMap<String, JSONObject> _subscribedPoints = new HashMap<>(); // ord, point info json


    private static final Logger _logger = Logger.getLogger("kmc.commander.gateway");

    private static int POINT_BATCH_UPDATE_TRIGGER_COUNT = 20;
    private static String STATION_SLOT_PLACEHOLDER = "station";
    private static String UTF8 = StandardCharsets.UTF_8.toString();
    private static String UNKNOWN = "Unknown";
    private static String SLOT_PREFIX = "slot:";

    private static String LICENSE_KEY_TAG = "licenseKey";
    private static String SLOTPATH_TAG = "slotPath";
    private static String ORD_TAG = "ord";
    private static String ID_TAG = "id";
    private static String DEVICE_PATH_TAG = "devicePath";
    private static String POINT_ID_TAG = "pointid";
    private static String POINT_PATH_TAG = "pointPath";
    private static String DEVICE_NAME_TAG = "devicename";
    private static String DEVICE_ID_TAG = "deviceid";
    private static String SUCCESS_MESSAGE = "successMessage";
    private static String POINT_TAG = "point";
    private static String DIS_TAG = "dis";
    private static String NIAGARA_TAG = "niagara";
    private static String STATE_TEXT_TAG = "stateText";
    private static String ACTIVE_TEXT_TAG = "activeText";
    private static String INACTIVE_TEXT_TAG ="inactiveText";
    private static String RESULTS_TAG ="results";
    private static String TAGS_TAG ="tags";
    private static String BACNETCUR_TAG ="bacnetCur";
    private static String IS_TAG ="is";
    private static String PRECISION_TAG ="precision";
    private static String WRITABLE_TAG ="writable";
    private static String CACHE_TAG ="cache";
    private static String STATUS_TAG ="status";
    private static String OBJECT_NAME_TAG ="objectName";
    private static String UNIT_TAG = "unit";
    private static String DESCRIPTION_TAG = "description";
    private static String NAME_TAG = "name";
    private static String DISPLAY_NAME_TAG = "displayname";
    private static String KIND_TAG = "kind";

    private static String BQL_POINT_QUERY = "|bql:select * from control:ControlPoint where type = 'control:BooleanPoint'" +
            " or type = 'control:BooleanWritable' or type = 'control:NumericPoint' or type = 'control:NumericWritable' " +
            "or type = 'control:EnumPoint' or type = 'control:EnumWritable' or type = 'control:StringPoint' or type = " +
            "'control:StringWritable'";
    public static String RESPONSE_ERROR = "errorMessage";


    /**
     * Builds the discovery list for one device slot path, or for the whole station when given
     * "station". Points with an unknown kind, or whose current value cannot be added, are left
     * out.
     */
    private Object getDevicePoints(String deviceSlotPath, Context cx) {

        try {
            if (deviceSlotPath.equals(STATION_SLOT_PLACEHOLDER)) {
                // Get stationwide points
                BOrd ordDevices = BOrd.make("station:|slot:|bql:select * from driver:Device");
                BITable<BDevice> deviceCollection = (BITable<BDevice>) ordDevices.resolve().get();
                TableCursor<BDevice> deviceCollectionCursor = deviceCollection.cursor();
                List<String> deviceSlotPaths = new ArrayList<String>();
                while (deviceCollectionCursor.next()) {
                    BDevice device = deviceCollectionCursor.get();
                    deviceSlotPaths.add(device.getSlotPath().toString());
                }

                // Queries every control point from the station root. Points under any device are
                // filtered out below, so only points outside devices are reported here.
                String bqlStationPoints = "station:|slot:/" + BQL_POINT_QUERY;
                BOrd ordDevicePoints = BOrd.make(bqlStationPoints);
                BITable<BControlPoint> pointsCollection = (BITable<BControlPoint>) ordDevicePoints.resolve().get();
                TableCursor<BControlPoint> pointsCollectionCursor = pointsCollection.cursor();
                JSONArray pointsArray = new JSONArray();
                int x = 0;
                while (pointsCollectionCursor.next()) {
                    Object point = pointsCollectionCursor.get();
                    if (!(point instanceof BControlPoint)) {
                        continue;
                    }
                    BControlPoint controlPoint = (BControlPoint) point;

                    // Exclude device points
                    boolean isDevicePoint = false;
                    String pointSlotPath = controlPoint.getSlotPath().toString();
                    for (int i = 0; i < deviceSlotPaths.size(); i++) {
                        if (pointSlotPath.startsWith(deviceSlotPaths.get(i))) {
                            isDevicePoint = true;
                            break;
                        }
                    }

                    if (!isDevicePoint) {
                        String kindString = getKindString(controlPoint);

                        if (kindString == UNKNOWN) {
                            continue;
                        }

                        String displayName = controlPoint.getDisplayName(cx);

                        JSONObject pointArrayEntry = new JSONObject();

                        pointArrayEntry.put(KIND_TAG, kindString);
                        pointArrayEntry.put(IS_TAG, "");
                        // For station-wide points, bacnetCur is the full slot path with "slot:"
                        // removed. This matches getPointsOfInterest, which adds no device path for
                        // the "station" placeholder.
                        pointArrayEntry.put(BACNETCUR_TAG, pointSlotPath.substring(SLOT_PREFIX.length()));
                        pointArrayEntry.put(PRECISION_TAG, 1);
                        // String points are always reported as not writable, even when they
                        // implement BIWritablePoint.
                        pointArrayEntry.put(WRITABLE_TAG, !(point instanceof BStringPoint) && point instanceof BIWritablePoint);
                        pointArrayEntry.put(OBJECT_NAME_TAG, displayName);

                        // Set current value
                        String errorMessage = addCurrentValueAndStrings(pointArrayEntry, controlPoint, cx);

                        // A point whose value cannot be read is logged and omitted. It does not
                        // fail the whole discovery.
                        if (!errorMessage.isEmpty()) {
                            _logger.severe("Could not add " + pointSlotPath + " to Commander point discovery result: " + errorMessage);
                            continue;
                        }

                        String units = getUnitsFromFacets(controlPoint);
                        pointArrayEntry.put(UNIT_TAG, units != null ? units : "");
                        pointArrayEntry.put(DESCRIPTION_TAG, "");
                        pointArrayEntry.put(DIS_TAG, displayName);
                        pointArrayEntry.put(NIAGARA_TAG, "m:");
                        pointArrayEntry.put(STATUS_TAG, controlPoint.getStatus().toString());
                        pointsArray.put(x++, pointArrayEntry);
                    }
                }

                return pointsArray;
            }

            // Prefixes "slot:" so the path matches getSlotPath().toString() when the relative path
            // is cut off below.
            deviceSlotPath = SLOT_PREFIX + deviceSlotPath;

            String bqlDevicePoints = "station:|" + deviceSlotPath + BQL_POINT_QUERY;
            BOrd ordDevicePoints = BOrd.make(bqlDevicePoints);
            BITable<BControlPoint> pointsCollection = (BITable<BControlPoint>) ordDevicePoints.resolve().get();
            TableCursor<BControlPoint> cursor = pointsCollection.cursor();
            JSONArray pointsArray = new JSONArray();
            int x = 0;
            while (cursor.next()) {
                Object point = cursor.get();
                if (!(point instanceof BControlPoint)) {
                    continue;
                }

                BControlPoint controlPoint = (BControlPoint) point;
                String kindString = getKindString(controlPoint);

                if (kindString.equals(UNKNOWN)) {
                    continue;
                }
                JSONObject pointArrayEntry = new JSONObject();

                pointArrayEntry.put(KIND_TAG, kindString);
                String isString = "";
                String units = getUnitsFromFacets(controlPoint);

                BAbstractProxyExt proxyExt = controlPoint.getProxyExt();
                if (proxyExt  != null && proxyExt instanceof BProxyExt) {
                    BValue propertyValue = proxyExt.get("objectId");
                    if (propertyValue != null && propertyValue instanceof BBacnetObjectIdentifier) {
                        BBacnetObjectIdentifier objectId = (BBacnetObjectIdentifier) propertyValue;
                        // BACnet object type numbers
                        switch (objectId.getObjectType()) {
                            case 0:
                                isString = "ANALOG_INPUT";
                                break;
                            case 1:
                                isString = "ANALOG_OUTPUT";
                                break;
                            case 2:
                                isString = "ANALOG_VALUE";
                                break;
                            case 3:
                                isString = "BINARY_INPUT";
                                break;
                            case 4:
                                isString = "BINARY_OUTPUT";
                                break;
                            case 5:
                                isString = "BINARY_VALUE";
                                break;
                            case 13:
                                isString = "MULTI_STATE_INPUT";
                                break;
                            case 14:
                                isString = "MULTI_STATE_OUTPUT";
                                break;
                            case 19:
                                isString = "MULTI_STATE_VALUE";
                                break;
                            default:
                                break;
                        }
                    }
                }

                pointArrayEntry.put(IS_TAG, isString);
                // The relative path is what the cloud stores as bacnetCur, and getPointsOfInterest
                // rebuilds the ord from it. For example, device "slot:/Drivers/Net/Dev1" with
                // point "slot:/Drivers/Net/Dev1/points/AI1" gives "/points/AI1", which becomes
                // "station:|slot:/Drivers/Net/Dev1/points/AI1".
                pointArrayEntry.put(BACNETCUR_TAG, controlPoint.getSlotPath().toString().substring(deviceSlotPath.length()));
                pointArrayEntry.put(PRECISION_TAG, 1);
                pointArrayEntry.put(WRITABLE_TAG, !(point instanceof BStringPoint) && point instanceof BIWritablePoint);
                String displayName = controlPoint.getDisplayName(cx);
                pointArrayEntry.put(OBJECT_NAME_TAG, displayName);

                // Set current value
                String errorMessage = addCurrentValueAndStrings(pointArrayEntry, controlPoint, cx);

                if (!errorMessage.isEmpty()) {
                    _logger.severe("Could not add " + controlPoint.getSlotPath().toString() + " to Commander point discovery result: " + errorMessage);
                    continue;
                }

                pointArrayEntry.put(UNIT_TAG, units != null ? units : "");
                pointArrayEntry.put(DESCRIPTION_TAG, "");
                pointArrayEntry.put(DIS_TAG, displayName);
                pointArrayEntry.put(NIAGARA_TAG, "m:");
                pointArrayEntry.put(STATUS_TAG, controlPoint.getStatus().toString());
                pointsArray.put(x++, pointArrayEntry);

            }

            return pointsArray;

        } catch (Exception argh) {
            logError(argh);
            return argh.toString();
        }

    }


    private String getAndUpdateSubscriptions(Context cx) {
        HttpsConnection conn = null;
        HashMap<String, JSONObject> subscribedPoints = new HashMap<>();

        try {
            // Returns before any connection is made, so subscriptions are neither refreshed nor
            // pushed until both values are set.
            if (getNetworkId().getValue().isEmpty() || getJsonWebToken().getValue().isEmpty()) {
                return "{\"response\":\"Error\",\"message\":\"Network ID or JWT is not yet initialized.\"}";
            }

            // Get network devices
            String query = "device and networkRef==" + getNetworkId().getValue();
            query = URLEncoder.encode(query, UTF8);
            conn = getHttpsConnection("GET", "/data/objects?q=" + query, 0);
            conn.setRequestHeader("Authorization", "Bearer " + getJsonWebToken().getValue());
            conn.connect();
            configOk();

            JSONObject devicesResponse = parseWebResponse("Get Devices", conn);
            if (devicesResponse.has(SUCCESS_MESSAGE) &&  devicesResponse.has(RESULTS_TAG)) {
                JSONArray devicesArray = devicesResponse.getJSONArray(RESULTS_TAG);
                for (int d = 0; d < devicesArray.length(); d++) {
                    try {
                        // A malformed device entry throws here and is skipped by the per-device
                        // catch.
                        JSONObject deviceEntry = (JSONObject) devicesArray.get(d);

                        if (!deviceEntry.has(TAGS_TAG)) {
                            _logger.severe("updatePointTask Error: no tags for network device");
                            continue;
                        }

                        JSONObject deviceTagObject = (JSONObject) deviceEntry.get(TAGS_TAG);
                        if (deviceTagObject.has(ID_TAG) && deviceTagObject.has(SLOTPATH_TAG)) {
                            String devicePath = deviceTagObject.getString(SLOTPATH_TAG);

                            // Get points of interest
                            String tempLicenseKey = getPointsOfInterest(subscribedPoints, conn, devicePath, deviceTagObject.getString(ID_TAG), deviceTagObject.has(DIS_TAG) ? deviceTagObject.getString(DIS_TAG) : "NULL");
                            // The key from the last device processed wins, including an empty key.
                            if (!(_licenseKey.equals(tempLicenseKey))) {
                                _licenseKey = tempLicenseKey;
                            }
                        }
                    } catch (Exception argh) {
                        // Try next device
                        logError(argh);
                    }
                }
            }
        } catch (UnknownHostException argh) {
            configDown("Unable to connect to " + "https://" + getCloudUrl());
            _logger.finest(getStackTrace(argh));
            // The previous subscriptions are reused, so the value push below still runs for the
            // last known points of interest. Because this is the same map object, any cache
            // written during this pass goes straight into the shared map.
            subscribedPoints = _subscribedPoints;
        } catch (Exception argh) {
            logError(argh);
            // Any other failure while listing devices also throws away points gathered so far and
            // keeps the previous subscriptions. Failures for a single device are caught inside the
            // loop and do not reach here.
            subscribedPoints = _subscribedPoints;
        }

        // Update subscriptions
        try {
            HashMap<String, String> pointIdsInBatch = new HashMap<>();

            JSONObject pointDictionary = new JSONObject();

            HashMap<String, JSONObject> recheckPoints = new HashMap<>();
            Iterator<Map.Entry<String, JSONObject>> pointEntryIterator = subscribedPoints.entrySet().iterator();
            while (pointEntryIterator.hasNext()) {
                Map.Entry<String, JSONObject> pointEntry = pointEntryIterator.next();
                String pointOrd = pointEntry.getKey();
                JSONObject ordJson = pointEntry.getValue();

                // Get point from ord
                BObject resolvedObject = null;

                try {
                    resolvedObject = BOrd.make(pointOrd).resolve().get();
                } catch (UnresolvedException argh) {
                    String errorMessage = pointOrd + " does not resolve and may not exist.";
                    _logger.severe(errorMessage);
                    // An unresolved ord stays subscribed. The error is only recorded on its entry.
                    ordJson.put(RESPONSE_ERROR, errorMessage);
                    continue;
                } catch (Exception argh) {
                    logError(argh);
                    ordJson.put(RESPONSE_ERROR, argh.getMessage());
                    continue;
                }

                if (resolvedObject instanceof BControlPoint) {
                    JSONObject pointObject = new JSONObject();

                    JSONObject cachedPointObject = null;
                    // The cache comes from the previous cycle's map, not from the one being built.
                    if (_subscribedPoints.containsKey(pointOrd)) {
                        cachedPointObject = _subscribedPoints.get(pointOrd);
                        cachedPointObject = cachedPointObject.has(CACHE_TAG) ? cachedPointObject.getJSONObject(CACHE_TAG) : null;
                    }

                    // A true result defers the point to the second pass below. Deferred points are
                    // not added to the current batch.
                    if (addCurrentValueStatusesAndTrendData((BControlPoint) resolvedObject, pointObject, cachedPointObject, ordJson, cx)) {
                        recheckPoints.put(pointOrd, ordJson); // Mark for recheck
                        continue;
                    }

                    // Prefers "id" and falls back to "pointid", which is what getPointsOfInterest
                    // writes. If neither key is present, getString throws, and the whole update
                    // ends through the outer catch without replacing the subscriptions.
                    String pointId = ordJson.has(ID_TAG) ? ordJson.getString(ID_TAG) : ordJson.getString(POINT_ID_TAG);
                    pointDictionary.put(pointId, pointObject);
                    // Keyed by point id, so a duplicate id overwrites the earlier entry and does
                    // not increase the batch count.
                    pointIdsInBatch.put(pointId, pointOrd);
                    ordJson.put(NAME_TAG, ((BControlPoint) resolvedObject).getName());
                    ordJson.put(DISPLAY_NAME_TAG, ((BControlPoint) resolvedObject).getDisplayName(cx));
                }

                // Runs after every entry, including ones that did not resolve to a control point.
                // It flushes once 20 distinct point ids are pending. Callers must keep the
                // returned dictionary, because a flush replaces it.
                pointDictionary = checkAndUpdatePoints(POINT_BATCH_UPDATE_TRIGGER_COUNT,pointDictionary, pointIdsInBatch, subscribedPoints, conn, _licenseKey);
            }

            pointEntryIterator = recheckPoints.entrySet().iterator();
            while (pointEntryIterator.hasNext()) {
                Map.Entry<String, JSONObject> pointEntry = pointEntryIterator.next();
                String pointOrd = pointEntry.getKey();
                JSONObject ordJson = pointEntry.getValue();

                // Get point from ord
                BObject resolvedObject = null;

                try {
                    resolvedObject = BOrd.make(pointOrd).resolve().get();
                } catch (UnresolvedException argh) {
                    String errorMessage = pointOrd + " does not resolve and may not exist.";
                    _logger.severe(errorMessage);
                    ordJson.put(RESPONSE_ERROR, errorMessage);
                    continue;
                } catch (Exception argh) {
                    logError(argh);
                    ordJson.put(RESPONSE_ERROR, argh.getMessage());
                    continue;
                }

                if (resolvedObject instanceof BControlPoint) {
                    JSONObject pointObject = new JSONObject();

                    JSONObject cachedPointObject = null;
                    if (_subscribedPoints.containsKey(pointOrd)) {
                        cachedPointObject = _subscribedPoints.get(pointOrd);
                        cachedPointObject = cachedPointObject.has(CACHE_TAG) ? cachedPointObject.getJSONObject(CACHE_TAG) : null;
                    }

                    // In the second pass the result is ignored, so a point is never deferred more
                    // than once and is always sent.
                    addCurrentValueStatusesAndTrendData((BControlPoint) resolvedObject, pointObject, cachedPointObject, ordJson, cx);

                    String pointId = ordJson.has(ID_TAG) ? ordJson.getString(ID_TAG) : ordJson.getString(POINT_ID_TAG);
                    pointDictionary.put(pointId, pointObject);
                    pointIdsInBatch.put(pointId, pointOrd);
                    ordJson.put(NAME_TAG, ((BControlPoint) resolvedObject).getName());
                    ordJson.put(DISPLAY_NAME_TAG, ((BControlPoint) resolvedObject).getDisplayName(cx));
                }

                pointDictionary = checkAndUpdatePoints(POINT_BATCH_UPDATE_TRIGGER_COUNT,pointDictionary, pointIdsInBatch, subscribedPoints, conn, _licenseKey);
            }

            // Final update
            pointDictionary = checkAndUpdatePoints(0,pointDictionary, pointIdsInBatch, subscribedPoints, conn, _licenseKey);

            // This assignment happens only after the final flush, so the cache entries written by
            // checkAndUpdatePoints for failed batches survive into the next cycle. If an exception
            // is thrown earlier in this block, the shared map is left unchanged.
            _subscribedPoints = subscribedPoints;
            saveCachedPointSubscriptions();

            addCompletedJob("Updated point of interest values.");

            return "{\"response\":\"Success\",\"message\":\"Retrieve subscribed points finished.\"}";
        } catch (Exception argh) {
            logError(argh);

            return "{\"response\":\"Error\",\"message\":\"Exception: " + argh.toString() + "\"}";
        } finally {
            // Closed only after every batch, because the batches reuse this connection.
            if (conn != null) {
                conn.close();
            }
        }
    }


    private String getPointsOfInterest(HashMap<String, JSONObject> subscribedPoints, HttpsConnection conn, String devicePath, String deviceId, String deviceName) throws Exception {
        String licenseKey = "";

        // Get device points of interest
        String newRequest = "/data/objects?q=" + URLEncoder.encode("pointOfInterest and deviceRef==" + deviceId, UTF8);

        // Reuses the connection opened for the device query, so every request in one pass shares
        // the same connection and authorization header.
        conn.newRequest(newRequest);

        JSONObject pointsObject = parseWebResponse("Get points of interest for " + devicePath, conn);
        if (pointsObject.has(SUCCESS_MESSAGE) && pointsObject.has(RESULTS_TAG)) {
            JSONArray resultArray = pointsObject.getJSONArray(RESULTS_TAG);
            for (int i = 0; i < resultArray.length(); i++) {
                JSONObject pointEntry = (JSONObject) resultArray.get(i);
                if (!pointEntry.has(TAGS_TAG)) {
                    _logger.severe("No tags in point result");
                    continue;
                }

                // Takes the first non-empty license key found. An entry carrying an empty key does
                // not block a later one.
                if(licenseKey.isEmpty() && pointEntry.has(LICENSE_KEY_TAG)) {
                    licenseKey = pointEntry.getString(LICENSE_KEY_TAG);
                }

                JSONObject tagsObject = (JSONObject) pointEntry.get(TAGS_TAG);
                if (tagsObject.has(POINT_TAG) && tagsObject.getBoolean(POINT_TAG) && tagsObject.has(BACNETCUR_TAG)) {
                    String pointPath = tagsObject.getString(BACNETCUR_TAG);
                    // The "station" placeholder means pointPath is already a full slot path from
                    // the root.
                    String pointOrd = "station:|slot:" + (devicePath.equals(STATION_SLOT_PLACEHOLDER) ? "" : devicePath) + pointPath;

                    JSONObject ordJson = new JSONObject();
                    ordJson.put(ORD_TAG, pointOrd);
                    ordJson.put(DEVICE_PATH_TAG, devicePath);
                    ordJson.put(DEVICE_NAME_TAG, deviceName);
                    ordJson.put(DEVICE_ID_TAG, deviceId);
                    ordJson.put(POINT_ID_TAG, tagsObject.getString(ID_TAG));
                    ordJson.put(POINT_PATH_TAG, pointPath);

                    // A non-null stateText takes precedence. Active and inactive texts are copied
                    // only when it is absent, and JSON null values are skipped.
                    if (tagsObject.has(STATE_TEXT_TAG) && !tagsObject.isNull(STATE_TEXT_TAG)) {
                        ordJson.put(STATE_TEXT_TAG, tagsObject.get(STATE_TEXT_TAG));
                    } else {
                        if (tagsObject.has(ACTIVE_TEXT_TAG) && !tagsObject.isNull(ACTIVE_TEXT_TAG)) {
                            ordJson.put(ACTIVE_TEXT_TAG, tagsObject.get(ACTIVE_TEXT_TAG));
                        }

                        if (tagsObject.has(INACTIVE_TEXT_TAG) && !tagsObject.isNull(INACTIVE_TEXT_TAG)) {
                            ordJson.put(INACTIVE_TEXT_TAG, tagsObject.get(INACTIVE_TEXT_TAG));
                        }
                    }

                    // A point listed twice replaces the earlier entry with the same ord.
                    subscribedPoints.put(pointOrd, ordJson);
                }


            }
        }

        return licenseKey;
    }

    /**
     * Sends the pending batch once it holds at least updateTrigger point ids. If the send fails,
     * each point's values are stored under "cache" on its subscription so the next cycle can pass
     * them on. pointIdsInBatch is cleared in place, and a fresh dictionary is returned.
     */
    private JSONObject checkAndUpdatePoints(int updateTrigger, JSONObject pointDictionary, HashMap<String, String> pointIdsInBatch , HashMap<String, JSONObject> subscribedPoints, HttpsConnection conn, String licenseKey) throws Exception {
        if (pointIdsInBatch.size() >= updateTrigger) {
            if (!batchPointUpdate(conn, pointDictionary, licenseKey)) {
                // Event update failed so update cache
                Iterator<String> pointIterator = pointIdsInBatch.keySet().iterator();
                while (pointIterator.hasNext()) {
                    String pointId = pointIterator.next();
                    String pointOrd = pointIdsInBatch.get(pointId);
                    // Skips ids whose ord has left the subscriptions or whose values are no longer
                    // in this batch.
                    if (subscribedPoints.containsKey(pointOrd) && pointDictionary.has(pointId)) {
                        subscribedPoints.get(pointOrd).put(CACHE_TAG, pointDictionary.get(pointId));
                    }
                }
            }

            pointDictionary = new JSONObject();
            pointIdsInBatch.clear();
        }

        return pointDictionary;
    }

}

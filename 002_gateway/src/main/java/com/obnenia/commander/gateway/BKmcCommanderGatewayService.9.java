package com.obnenia.commander.gateway;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import java.io.ByteArrayInputStream;
import java.util.logging.Logger;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumWritable;
import javax.baja.control.BIWritablePoint;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringWritable;
import javax.baja.control.util.BBooleanOverride;
import javax.baja.control.util.BEnumOverride;
import javax.baja.control.util.BNumericOverride;
import javax.baja.control.util.BStringOverride;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.net.HttpsConnection;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BasicContext;
import javax.baja.user.BUser;

public class BKmcCommanderGatewayService extends BAbstractService {

    private static final Logger _logger = Logger.getLogger("kmc.commander.gateway");

    private static int MINIMUM_PRIORITY = 1;
    private static int MAXIMUM_PRIORITY = 16;

    private static String STATION_SLOT_PLACEHOLDER = "station";
    private static String RUNNING_TAG = "running";
    private static String ID_TAG = "id";
    private static String SUCCESS_MESSAGE = "successMessage";
    private static String DEVICE_TAG = "device";
    private static String POINT_TAG = "point";
    private static String STATE_TEXT_TAG = "stateText";
    private static String ACTIVE_TEXT_TAG = "activeText";
    private static String INACTIVE_TEXT_TAG = "inactiveText";
    private static String RESULTS_TAG = "results";
    private static String ARGUMENTS_TAG = "arguments";
    private static String PRIORITY_ARRAY_TAG = "priorityArray";
    private static String FALLBACK_TAG = "fallback";
    private static String TAGTYPES_TAG = "tagTypes";
    private static String STATUS_TAG = "status";

    /**
     * Writes value to the point at slotPath and returns null on success or an error message on
     * failure. Priority "8" invokes the timed override action (timeout in minutes), "0" writes the
     * fallback slot, and any other priority writes the matching inN slot.
     */
    private String writePoint(String slotPath, String priority, String value, int timeout, JSONObject pointArgumentTags) {

        BObject resolvedObject = null;
        BUser cmdrUser;

        try {

            resolvedObject = BOrd.make(slotPath).resolve().get();

        } catch (UnresolvedException argh) {
            return slotPath + " does not resolve and may not exist.";
        }

        try {

            cmdrUser = getCmdrUser();

        } catch (Exception argh) {
            logError(argh);
            return argh.toString();
        }

        BasicContext cmdrContext = new BasicContext(cmdrUser);

        // "null" in any letter case releases the priority instead of writing. It is checked before
        // the type dispatch, so a string point can never be written the literal text "null".
        if (value.toLowerCase().equals("null")) {

            // The fallback slot always needs a real value, so it cannot be released.
            if (priority.equals("0")) {
                return "Fallback may not be null.";
            }

            // Priority 8 is released through the auto action, which clears the override. Other
            // levels have their inN status set to null.
            if (priority.equals("8")) {
                ((BControlPoint)resolvedObject).invoke(((BControlPoint)resolvedObject).getAction("auto"), null, cmdrContext);
            } else {
                ((BStatusValue)((BControlPoint)resolvedObject).get("in" + priority)).set(STATUS_TAG, BStatus.nullStatus, cmdrContext);
            }

        } else if (resolvedObject instanceof BNumericWritable) {

            BNumericWritable numericWritable = (BNumericWritable)resolvedObject;

            double doubleValue = getDoubleValue(value);

            // The range check runs before any write, so an out-of-range value leaves the point
            // untouched.
            if (!isValueWithinRange(numericWritable, doubleValue)) return "Value (" + value + ") is out of range.";

            if (priority.equals("8")) {

                // override = 8

                ((BNumericWritable)resolvedObject).invoke(((BNumericWritable)resolvedObject).getAction("override"), new BNumericOverride(BRelTime.makeMinutes(timeout), doubleValue), cmdrContext);

            } else {

                // inN for any other priority, fallback = 0 (value required)

                ((BNumericWritable)resolvedObject).set(priority.equals("0") ? FALLBACK_TAG : "in" + priority, new BStatusNumeric(doubleValue, BStatus.ok), cmdrContext);

            }

        } else if (resolvedObject instanceof BBooleanWritable) {

            // Matching order is the caller's activeText/inactiveText (exact case), then
            // "true"/"false" (any case), then the point's own trueText/falseText facets. The first
            // match wins.
            boolean active = false;

            if (pointArgumentTags.has(ACTIVE_TEXT_TAG) && value.equals(pointArgumentTags.getString(ACTIVE_TEXT_TAG))) {

                active = true;

            } else if (pointArgumentTags.has(INACTIVE_TEXT_TAG) && value.equals(pointArgumentTags.getString(INACTIVE_TEXT_TAG))) {

                active = false;

            } else if (value.toLowerCase().equals("true")) {

                active = true;

            } else if (value.toLowerCase().equals("false")) {

                active = false;

            } else {

                // Check writable point for possible boolean states

                BObject trueTextObject = ((BBooleanWritable)resolvedObject).getFacets().get("trueText");
                BObject falseTextObject = ((BBooleanWritable)resolvedObject).getFacets().get("falseText");

                if (trueTextObject != null && trueTextObject.toString().equals(value)) {
                    active = true;
                } else if (falseTextObject != null && falseTextObject.toString().equals(value)) {
                    active = false;
                } else {
                    return "Boolean Write received unknown value: " + value;
                }

            }

            if (priority.equals("8")) {

                // override = 8

                if (active) {
                    ((BBooleanWritable)resolvedObject).invoke(((BBooleanWritable)resolvedObject).getAction("active"), new BBooleanOverride(BRelTime.makeMinutes(timeout), true), cmdrContext);
                } else {
                    ((BBooleanWritable)resolvedObject).invoke(((BBooleanWritable)resolvedObject).getAction("inactive"), new BBooleanOverride(BRelTime.makeMinutes(timeout), false), cmdrContext);
                }

            } else {

                // inN for any other priority, fallback = 0 (value required)

                ((BBooleanWritable)resolvedObject).set(priority.equals("0") ? FALLBACK_TAG : "in" + priority, new BStatusBoolean(active, BStatus.ok), cmdrContext);

            }

        } else if (resolvedObject instanceof BEnumWritable) {

            // Enum values arrive as state text, so the caller must supply the state list to map
            // text to a position.
            if (!pointArgumentTags.has(STATE_TEXT_TAG)) return ("Did not find " + STATE_TEXT_TAG + " in point." + STATE_TEXT_TAG);

            JSONArray stateTextArray = pointArgumentTags.getJSONArray(STATE_TEXT_TAG);

            // i is kept outside the loop so the matched position survives the break. Duplicate
            // texts resolve to the first occurrence.
            int i = 0;
            boolean found = false;

            for (; i < stateTextArray.length(); i++) {

                if (stateTextArray.getString(i).equals(value)) {
                    found = true;
                    break;
                }

            }

            if (!found) return "Enum Write received unknown state: " + value;

            // check for range to determine possible enum ordinals

            BObject rangeObject = ((BEnumWritable)resolvedObject).getFacets().get("range");

            if (rangeObject != null) {

                BEnumRange range = (BEnumRange)rangeObject;

                int[] rangeOrdinals = range.getOrdinals();

                if (i < 0 || i >= rangeOrdinals.length) return "Enum Write state (" + value + ") is out of range.";

                i = rangeOrdinals[i];

            }

            if (priority.equals("8")) {

                // override = 8

                ((BEnumWritable)resolvedObject).invoke(((BEnumWritable)resolvedObject).getAction("override"), new BEnumOverride(BRelTime.makeMinutes(timeout), BDynamicEnum.make(i)), cmdrContext);

            } else {

                // inN for any other priority, fallback = 0 (value required)

                ((BEnumWritable)resolvedObject).set(priority.equals("0") ? FALLBACK_TAG : "in" + priority, new BStatusEnum(BDynamicEnum.make(i), BStatus.ok), cmdrContext);

            }

        } else if (resolvedObject instanceof BStringWritable) {

            if (priority.equals("8")) {

                // override = 8

                ((BStringWritable)resolvedObject).invoke(((BStringWritable)resolvedObject).getAction("override"), new BStringOverride(BRelTime.makeMinutes(timeout), value), cmdrContext);

            } else {

                // inN for any other priority, fallback = 0 (value required)

                ((BStringWritable)resolvedObject).set(priority.equals("0") ? FALLBACK_TAG : "in" + priority, new BStatusString(value, BStatus.ok), cmdrContext);

            }

        } else {

            return resolvedObject + " is read-only!";

        }

        return null;
    }

    /**
     * Reads in1..in16 and the fallback of a point and posts them back as the job's results. Every
     * path, including early returns and exceptions, ends in the finally block that reports to the
     * server.
     */
    private void getPriority(HttpsConnection conn, JSONObject tagsObject, JSONObject remoteJobEntry) throws Exception {

        StringBuilder errorMessageSb = new StringBuilder();

        JSONObject resultsObject = null;

        BObject resolvedObject;

        // Starts empty so that a failure before the path is built leaves " for <path>" out of the
        // logged action.
        String slotPath = "";

        try {

            // Cleared first so the job is reported as not running even when it fails.
            tagsObject.put(RUNNING_TAG, false);

            if (!(tagsObject.has(ARGUMENTS_TAG))) {

                String localError = "No arguments in getPriorityTask argument entry";

                _logger.severe(localError);

                errorMessageSb.append(localError + "\r\n");

                // This return still runs the finally block, which posts the error result.
                return;

            }

            JSONObject argumentsObject = tagsObject.getJSONObject(ARGUMENTS_TAG);

            String deviceString = argumentsObject.getString(DEVICE_TAG);

            // The placeholder addresses slots directly under the station root.
            if (deviceString.equals(STATION_SLOT_PLACEHOLDER)) deviceString = "";

            String pointString = argumentsObject.getString(POINT_TAG);

            // Device and point are joined with no separator, so any slash must already be part of
            // the values.
            slotPath = "station:|slot:" + deviceString + pointString;

            JSONArray priorityResultsArray = new JSONArray();

            resolvedObject = BOrd.make(slotPath).resolve().get();

            if (resolvedObject instanceof BIWritablePoint) {

                // The bounds are inclusive, giving 16 entries for in1..in16. A null status is
                // reported as the text "Null".
                for (int i = MINIMUM_PRIORITY; i <= MAXIMUM_PRIORITY; i++) {

                    BStatusValue statusValue = (BStatusValue)((BControlPoint)resolvedObject).get("in" + i);

                    priorityResultsArray.put(statusValue.getStatus().isNull() ? "Null" : statusValue.getValueValue().toString());

                }

            }

            resultsObject = new JSONObject();

            resultsObject.put(SUCCESS_MESSAGE, "Successfully retrieved priority array.");

            JSONObject secondResultsObject = new JSONObject();

            resultsObject.put(RESULTS_TAG, secondResultsObject);

            secondResultsObject.put(PRIORITY_ARRAY_TAG, priorityResultsArray);

            BStatusValue fallbackStatusValue = (BStatusValue)((BControlPoint)resolvedObject).get(FALLBACK_TAG);

            secondResultsObject.put(FALLBACK_TAG, fallbackStatusValue.getStatus().isNull() ? "Null" : fallbackStatusValue.getValueValue().toString());

            JSONObject tagTypesObject = (JSONObject)remoteJobEntry.get(TAGTYPES_TAG);

            // Marks the results entry as a dictionary for the receiving side.
            tagTypesObject.put(RESULTS_TAG, "Dict");

        } catch (Exception argh) {

            logError(argh);

            errorMessageSb.append(argh.toString() + "\r\n");

            return;

        } finally {

            String action = "Get priority array";

            if (slotPath != null && (!slotPath.isEmpty())) action += (" for " + slotPath);

            if (errorMessageSb.length() > 0) {

                action += (" failed: " + errorMessageSb.toString());
                // On failure, the error JSON replaces any partially built results.
                resultsObject = getErrorJson(errorMessageSb.toString());

            } else {

                action += " succeeded";

            }

            addCompletedJob(action);

            tagsObject.put(RESULTS_TAG, resultsObject);

            // content-length is taken from this byte array, so the header and the body always
            // agree.
            byte[] content = remoteJobEntry.toString().getBytes();

            conn.setRequestMethod("POST");
            conn.setRequestHeader("content-length", content.length);
            conn.setRequestHeader("content-type", "application/json");
            conn.setRequestHeader("Authorization", "Bearer " + getJsonWebToken().getValue());
            conn.setRequestHeader("niagara-module-version", getModuleVersion());
            // An exception thrown here is not caught and propagates out of the method.
            conn.newRequest("/api/objects/" + tagsObject.getString(ID_TAG), content.length, new ByteArrayInputStream(content));

            parseWebResponse("Get priority array", conn);

        }

    }

}

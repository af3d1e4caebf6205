package com.obnenia.commander.gateway;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.logging.Logger;
import javax.baja.control.BControlPoint;
import javax.baja.control.BIWritablePoint;
import javax.baja.naming.BOrd;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BObject;

/**
 * Gateway service that runs timed schedule events by writing values to control points at a
 * BACnet-style numeric priority (1 to 16, 16 the lowest by default). Schedules and pending events
 * are static, so all instances in one VM share them.
 */
public class BKmcCommanderGatewayService extends BAbstractService
{

    private Timer _nextScheduleTimer = null;

    /**
     * Schedule tag objects keyed by schedule id. Guarded by its own monitor. executeEvents takes
     * this lock while already holding _scheduleEvents, so any other code taking both must use the
     * same order.
     */
    private static HashMap<String, JSONObject> _schedules = new HashMap<>();
    /**
     * Pending events. The loop in executeEvents stops at the first event not yet due, so this list
     * must stay sorted by nextExecution, earliest first.
     */
    private static List<JSONObject> _scheduleEvents = new ArrayList<>();
    private static final Logger _logger = Logger.getLogger("kmc.commander.gateway");

    /**
     * Upper bound on each defaultHistory and activeHistory array. The oldest timestamps are
     * dropped beyond this.
     */
    private static int MAX_EVENT_HISTORY_LENGTH = 10;

    /**
     * With 0, an event runs only once the clock has reached nextExecution. A positive value lets
     * events fire that many milliseconds early.
     */
    private static long SCHEDULE_FUDGE_FACTOR = 0; // Tolerance in milliseconds for executing an event ahead of its scheduled time

    private static String SLOTPATH_TAG = "slotPath";
    private static String NEXT_EXECUTION_TAG = "nextExecution";

    private static String PRIORITY_TAG = "priority";
    private static String NUMERIC_PRIORITY_TAG = "numericPriority";
    private static String END_TAG = "end";
    private static String DIS_TAG = "dis";
    private static String OBJECT_PROPERTIES_TAG = "objectProperties";
    private static String REAPPLY_INTERVAL_TAG = "reapplyInterval";
    private static String SCHEDULE_REF_TAG = "scheduleRef";
    private static String EVENT_DETAILS_TAG = "eventDetails";
    private static String TAGS_TAG = "tags";
    private static String NORMAL_PRIORITY = "Normal";
    private static String HOLIDAY_PRIORITY = "Holiday";
    private static String OVERRIDE_PRIORITY = "Override";
    private static String DEFAULT_HISTORY_TAG = "defaultHistory";
    private static String ACTIVE_HISTORY_TAG = "activeHistory";
    private static String RESTORE_VALUES_TAG = "restoreValues";
    private static String DEFAULT_TAG = "default";

    /**
     * Executes all schedule events that are due, re-evaluates them and resets the schedule timer.
     */
    private void executeEvents()
    {
        // Stop the next schedule Timer
        stopTimer(_nextScheduleTimer);

        int eventsToReevaluate = 0;
        // Keyed by "nextExecution.scheduleId.numericPriority", for example "5000.abc.16". Only the
        // first event written for a key really writes. Later events with the same key run with
        // skipAll, so within one pass the first one listed wins.
        final HashMap<String, JSONObject> writtenStartsByNextExecutionScheduleIdAndPriority = new HashMap<>();
        synchronized (_scheduleEvents)
        {
            for (int i = 0; i < _scheduleEvents.size(); i++)
            {
                // Read per event, so an event that becomes due while earlier writes are running is
                // still picked up in this pass.
                long currentMilliseconds = System.currentTimeMillis();

                JSONObject scheduleEventJson = _scheduleEvents.get(i);

                long nextExecution = scheduleEventJson.getLong(NEXT_EXECUTION_TAG);

                if (nextExecution <= currentMilliseconds + SCHEDULE_FUDGE_FACTOR)
                {
                    // this event needs to be executed now
                    JSONObject eventTagsJson = scheduleEventJson.getJSONObject(TAGS_TAG);
                    // An event without tags is neither written nor counted for reevaluation.
                    if (eventTagsJson == null)
                    {
                        _logger.severe("Missing tags in schedule event.");
                    }
                    else
                    {
                        String scheduleId = eventTagsJson.getString(SCHEDULE_REF_TAG);

                        JSONObject scheduleTagsJson = null;
                        synchronized (_schedules)
                        {
                            scheduleTagsJson = (_schedules.containsKey(scheduleId)) ? _schedules.get(scheduleId) : null;
                        }

                        if (scheduleTagsJson != null)
                        {
                            // Looked up before the put below, so the first event for a key gets
                            // skipAll false and any later one gets true.
                            String writtenItemKey = nextExecution + "." + scheduleId + "." + getNumericPriority(eventTagsJson);
                            writeScheduledPoints(eventTagsJson, nextExecution, scheduleTagsJson, null, writtenStartsByNextExecutionScheduleIdAndPriority.containsKey(writtenItemKey), "");

                            if (!writtenStartsByNextExecutionScheduleIdAndPriority.containsKey(writtenItemKey))
                            {
                                writtenStartsByNextExecutionScheduleIdAndPriority.put(writtenItemKey, eventTagsJson);
                            }
                            else
                            // This is an end command at a priority that is being overwritten. Replace the subsequent active start with the default value for that point.
                            {
                                JSONObject previouslyWrittenEventTagsJson = writtenStartsByNextExecutionScheduleIdAndPriority.get(writtenItemKey);
                                // Only when the earlier start captured restore values and this
                                // event has none of its own. The earlier start's captured values
                                // for its priority are replaced by each point's default, or the
                                // text "null" when there is none. A later restore then writes
                                // defaults instead of the pre-schedule values.
                                if (previouslyWrittenEventTagsJson.has(RESTORE_VALUES_TAG) && !eventTagsJson.has(RESTORE_VALUES_TAG)) // Set this to return to default values
                                {

                                    JSONObject restoreValueObject = previouslyWrittenEventTagsJson.getJSONObject(RESTORE_VALUES_TAG);
                                    if (restoreValueObject == null)
                                    {
                                        _logger.severe("Missing restoreValuesTag in previously written event tags.");
                                        // Leaves the event without the reevaluation count
                                        // increment below.
                                        continue;
                                    }
                                    JSONObject restoreValuesAtPriority = restoreValueObject.getJSONObject(getNumericPriority(previouslyWrittenEventTagsJson));

                                    if (restoreValuesAtPriority == null)
                                    {
                                        _logger.severe("Missing restoreValuesAtPriority in restoreValueObject.");
                                        continue;
                                    }

                                    JSONObject objectPropertiesJson = scheduleTagsJson.getJSONObject(OBJECT_PROPERTIES_TAG);
                                    if (objectPropertiesJson == null)
                                    {
                                        _logger.severe("Missing objectPropertiesJson in scheduleTagsJson.");
                                        continue;
                                    }

                                    JSONArray deviceIds = objectPropertiesJson.names();
                                    for (int d = 0; deviceIds != null && d < deviceIds.length(); d = d + 1)
                                    {
                                        JSONObject devicesJson = objectPropertiesJson.getJSONObject(deviceIds.getString(d));
                                        if (devicesJson == null)
                                        {
                                            _logger.severe("Missing devicesJson in objectPropertiesJson.");
                                            continue;
                                        }

                                        JSONArray pointIds = devicesJson.names();
                                        for (int p = 0; pointIds != null && p < pointIds.length(); p = p + 1)
                                        {
                                            JSONObject pointJson = devicesJson.getJSONObject(pointIds.getString(p));
                                            if (devicesJson == null)
                                            {
                                                _logger.severe("Missing pointJson in devicesJson.");
                                                continue;
                                            }

                                            String slotPath = pointJson.getString(SLOTPATH_TAG);
                                            String defaultValue = (pointJson.has(DEFAULT_TAG)) ? pointJson.getString(DEFAULT_TAG) : "null";

                                            // Only slots already captured are overwritten. No new
                                            // restore entries are added here.
                                            if (restoreValuesAtPriority.has(slotPath))
                                            {
                                                restoreValuesAtPriority.put(slotPath, defaultValue);
                                            }

                                        }

                                    }
                                }
                            }
                        }

                        // Counted even when its schedule was not found. Reevaluation then removes
                        // such an event.
                        eventsToReevaluate = eventsToReevaluate + 1;
                    }
                }
                else
                {
                    // We've arrived to an event which is not ready to be executed. Since events are sorted from earliest to latest we are done
                    break;
                }
            }

            // time to reevaluate...
            while (eventsToReevaluate > 0)
            {
                // Walks from the last due index down to 0. Removing by index from the back leaves
                // the lower indices still to be visited unchanged.
                eventsToReevaluate = eventsToReevaluate - 1;
                JSONObject scheduleEventJson = _scheduleEvents.get(eventsToReevaluate);

                long currentMilliseconds = System.currentTimeMillis();

                JSONObject tagsObject = scheduleEventJson.getJSONObject(TAGS_TAG);
                if (tagsObject == null)
                {
                    _logger.severe("Missing tags object in scheduleEventJson.");
                    continue;
                }

                String scheduleId = tagsObject.getString(SCHEDULE_REF_TAG);

                JSONObject scheduleTagsJson = null;
                synchronized (_schedules)
                {
                    scheduleTagsJson = (_schedules.containsKey(scheduleId)) ? _schedules.get(scheduleId) : null;
                }

                try
                {
                    // Removed when its schedule no longer exists or evaluateEvent returns false. A
                    // missing reapplyInterval is passed as 0.
                    if ((scheduleTagsJson == null) || !(evaluateEvent(scheduleEventJson, currentMilliseconds, (scheduleTagsJson.has(REAPPLY_INTERVAL_TAG)) ? scheduleTagsJson.getLong(REAPPLY_INTERVAL_TAG) : 0, "", scheduleTagsJson, scheduleTagsJson)))
                    {
                        _scheduleEvents.remove(eventsToReevaluate);
                    }
                }
                catch (Exception argh)
                {
                    logError(argh);
                }
            }
        }
        // Called after the _scheduleEvents lock is released.
        sortEventsAndSetScheduleEventTimer();
    }

    /**
     * Writes the values captured under restoreValues[restorePriorityString] back to their points
     * at that priority. It acts only on slots in subsetOfPoints, or on every slot when it is null.
     * Each restored slot is removed, so a value is restored once. Slots outside the subset stay
     * for a later call.
     */
    private void restoreScheduledPoints(JSONObject eventTagsJson, String restorePriorityString, JSONObject scheduleTagsJson, JSONObject subsetOfPoints)
    {
        // Nothing to do when there are no captured values for this priority. This also guarantees
        // RESTORE_VALUES_TAG exists for the check at the end.
        JSONArray restoreValueNames = (eventTagsJson.has(RESTORE_VALUES_TAG) && eventTagsJson.getJSONObject(RESTORE_VALUES_TAG).has(restorePriorityString)) ? eventTagsJson.getJSONObject(RESTORE_VALUES_TAG).getJSONObject(restorePriorityString).names() : null;
        if (restoreValueNames == null)
        {
            return;
        }

        JSONObject restoreValuesJson = (JSONObject) eventTagsJson.getJSONObject(RESTORE_VALUES_TAG).getJSONObject(restorePriorityString);

        for (int i = 0; i < restoreValueNames.length(); i++)
        {
            String slotPath = restoreValueNames.getString(i);
            if ((subsetOfPoints == null) || subsetOfPoints.has(slotPath))
            {
                String value = (String) restoreValuesJson.getString(slotPath);

                JSONObject objectPropertiesJson = scheduleTagsJson.getJSONObject(OBJECT_PROPERTIES_TAG);
                if (objectPropertiesJson == null)
                {
                    _logger.severe("scheduleTags is missing objectProperties");
                }
                else
                {
                    JSONArray scheduleDeviceIdArray = objectPropertiesJson.names();
                    for (int x = 0; scheduleDeviceIdArray != null && x < scheduleDeviceIdArray.length(); x++)
                    {
                        String scheduleDeviceId = scheduleDeviceIdArray.getString(x);
                        JSONObject scheduleDevicePoints = (JSONObject) objectPropertiesJson.getJSONObject(scheduleDeviceId);
                        if (objectPropertiesJson == null)
                        {
                            _logger.severe("objectPropertiesJson is missing scheduleDevicePoints");
                        }
                        else
                        {
                            JSONArray schedulePointArray = scheduleDevicePoints.names();
                            boolean found = false;
                            for (int p = 0; schedulePointArray != null && p < schedulePointArray.length(); p++)
                            {
                                JSONObject schedulePointJson = (JSONObject) scheduleDevicePoints.getJSONObject(schedulePointArray.getString(p));
                                if (objectPropertiesJson == null)
                                {
                                    _logger.severe("scheduleDevicePoints is missing schedulePoints");
                                }
                                else
                                {
                                    // Points are matched by their slotPath field, not by their
                                    // JSON key. Only the first match across all devices is
                                    // written.
                                    if (slotPath.equals(schedulePointJson.getString(SLOTPATH_TAG)))
                                    {
                                        String errorMessage = writePoint(slotPath, restorePriorityString, value, 0, schedulePointJson);
                                        if (errorMessage == null)
                                        {
                                            addCompletedJob("Schedules - " + scheduleTagsJson.getString(DIS_TAG) + "." + eventTagsJson.getString(DIS_TAG) + ": Restored " + value + "@" + restorePriorityString + " to " + slotPath + " succeeded.");
                                        }
                                        else
                                        {
                                            addCompletedJob("Schedules - " + scheduleTagsJson.getString(DIS_TAG) + "." + eventTagsJson.getString(DIS_TAG) + ": Restore " + value + "@" + restorePriorityString + " to " + slotPath + " failed: " + errorMessage);
                                        }
                                        found = true;
                                        // Removed whether the write succeeded or failed.
                                        restoreValuesJson.remove(slotPath);
                                        // names() returns null for an empty object. The emptied
                                        // priority area is dropped so that has(priority) later
                                        // reports no captured values.
                                        if (restoreValuesJson.names() == null)
                                        {
                                            eventTagsJson.getJSONObject(RESTORE_VALUES_TAG).remove(restorePriorityString);
                                        }
                                        break;
                                    }
                                }
                            }
                            if (found)
                            {
                                break;
                            }

                        }
                    }

                }

            }
        }
        if (eventTagsJson.getJSONObject(RESTORE_VALUES_TAG).names() == null)
        {
            eventTagsJson.remove(RESTORE_VALUES_TAG);
        }

    }

    /**
     * Applies one event to every point of the schedule, or only to those in subsetOfPoints. When
     * nextExecution has reached the event's end it writes each point's default. Otherwise it
     * writes the active value and first saves the point's current value at this priority into
     * restoreValues. With skipAll the bookkeeping and history still happen and only the writes are
     * replaced by log entries.
     */
    private void writeScheduledPoints(JSONObject eventTagsJson, long nextExecution, JSONObject scheduleTagsJson, JSONObject subsetOfPoints, boolean skipAll, String note)
    {
        JSONObject eventDetailsJson = eventTagsJson.getJSONObject(EVENT_DETAILS_TAG);

        String eventPriorityString = getNumericPriority(eventTagsJson);
        JSONArray historyArray = null;

        JSONObject objectPropertiesJson = scheduleTagsJson.getJSONObject(OBJECT_PROPERTIES_TAG);
        JSONArray scheduleDeviceIdArray = objectPropertiesJson.names();
        for (int x = 0; scheduleDeviceIdArray != null && x < scheduleDeviceIdArray.length(); x++)
        {
            String scheduleDeviceId = scheduleDeviceIdArray.getString(x);
            JSONObject scheduleDevicePoints = (JSONObject) objectPropertiesJson.getJSONObject(scheduleDeviceId);
            JSONArray schedulePointArray = scheduleDevicePoints.names();
            for (int p = 0; schedulePointArray != null && p < schedulePointArray.length(); p++)
            {
                JSONObject schedulePointJson = (JSONObject) scheduleDevicePoints.getJSONObject(schedulePointArray.getString(p));
                String slotPath = schedulePointJson.getString(SLOTPATH_TAG);
                if ((subsetOfPoints == null) || subsetOfPoints.has(slotPath))
                {
                    String currentValue = "null";
                    BObject resolvedObject;
                    // Non-writable targets keep currentValue "null". They are still written below
                    // unless skipAll is set or the value is "null".
                    resolvedObject = BOrd.make(slotPath).resolve().get();
                    if (resolvedObject instanceof BIWritablePoint)
                    {
                        BStatusValue statusValue;
                        // Reads the slot for this priority, for example "in16" for priority 16.
                        // Booleans are rendered with the point's trueText/falseText facets so they
                        // compare with the configured text values.
                        statusValue = (BStatusValue) ((BControlPoint) resolvedObject).get("in" + eventPriorityString);
                        if (statusValue instanceof BStatusBoolean)
                        {
                            BObject trueTextObject = (BObject) ((BControlPoint) resolvedObject).getFacets().get("trueText");
                            BObject falseTextObject = (BObject) ((BControlPoint) resolvedObject).getFacets().get("falseText");
                            String trueText = (trueTextObject == null) ? "active" : trueTextObject.toString();
                            String falseText = (falseTextObject == null) ? "inactive" : falseTextObject.toString();
                            currentValue = statusValue.getStatus().isNull() ? "Null" : (((BStatusBoolean) statusValue).getValue()) ? trueText : falseText;

                        }
                        else
                        {
                            currentValue = statusValue.getStatus().isNull() ? "Null" : ((BStatusValue) statusValue).getValueValue().toString();
                        }

                    }

                    String value = "null";
                    // The end boundary itself counts as end, so an event whose start equals its
                    // end writes defaults.
                    if (nextExecution >= eventDetailsJson.getLong(END_TAG))
                    {
                        if (schedulePointJson.has(DEFAULT_TAG) && !schedulePointJson.isNull(DEFAULT_TAG))
                        {
                            value = schedulePointJson.getString(DEFAULT_TAG);
                        }
                        if (eventDetailsJson.has(DEFAULT_HISTORY_TAG))
                        {
                            // add values to existing array
                            historyArray = eventDetailsJson.getJSONArray(DEFAULT_HISTORY_TAG);
                        }
                        else
                        {
                            // add new array
                            historyArray = new JSONArray();
                            eventDetailsJson.put(DEFAULT_HISTORY_TAG, historyArray);
                        }
                        // Remove restore values as we are moving items back to default and don't need values to restore
                        // Note this will remove other priority values when Normal priority is released.
                        if (eventTagsJson.has(RESTORE_VALUES_TAG))
                        {
                            eventTagsJson.remove(RESTORE_VALUES_TAG);
                        }
                    }
                    else
                    {
                        if (schedulePointJson.has("active") && !schedulePointJson.isNull("active"))
                        {
                            value = schedulePointJson.getString("active");
                        }

                        JSONObject restoreValues = null;
                        if (eventTagsJson.has(RESTORE_VALUES_TAG))
                        {
                            restoreValues = (JSONObject) eventTagsJson.getJSONObject(RESTORE_VALUES_TAG);
                        }
                        else
                        {
                            // add new object to hold current values
                            restoreValues = new JSONObject();
                            eventTagsJson.put(RESTORE_VALUES_TAG, restoreValues);
                        }
                        JSONObject eventPriorityValues = null;
                        if (restoreValues.has(eventPriorityString))
                        {
                            // just pull the values at the existing priority holding area
                            eventPriorityValues = (JSONObject) restoreValues.getJSONObject(eventPriorityString);
                        }
                        else
                        {
                            // add a priority area and the active history array
                            eventPriorityValues = new JSONObject();
                            restoreValues.put(eventPriorityString, eventPriorityValues);
                            // The active history is stamped only when this priority area is first
                            // created, once per activation. Reapplying while the area exists adds
                            // no entry.
                            if (eventDetailsJson.has(ACTIVE_HISTORY_TAG))
                            {
                                // add values to existing array
                                historyArray = eventDetailsJson.getJSONArray(ACTIVE_HISTORY_TAG);
                            }
                            else
                            {
                                // add new array
                                historyArray = new JSONArray();
                                eventDetailsJson.put(ACTIVE_HISTORY_TAG, historyArray);
                            }

                        }
                        // Keeps the value from before the first activation. A reapply would
                        // otherwise record the scheduled value as the one to restore.
                        if (!eventPriorityValues.has(slotPath))
                        {
                            // Insert the current value if the existing priority area does not have a value already
                            eventPriorityValues.put(slotPath, currentValue);
                        }
                    }
                    if (!note.isEmpty())
                    {
                        note = " " + note;
                    }

                    if (skipAll)
                    {
                        addCompletedJob("Schedules - " + scheduleTagsJson.getString(DIS_TAG) + "." + eventTagsJson.getString(DIS_TAG) + ": " + slotPath + " is immediately followed by another write. No write necessary." + note);
                    }
                    else if (value.equals(currentValue))
                    {
                        addCompletedJob("Schedules - " + scheduleTagsJson.getString(DIS_TAG) + "." + eventTagsJson.getString(DIS_TAG) + ": " + slotPath + " is already " + value + "@" + eventPriorityString + ". No write necessary." + note);
                    }
                    else
                    {
                        String errorMessage = writePoint(slotPath, eventPriorityString, value, 0, schedulePointJson);
                        if (errorMessage == null)
                        {
                            addCompletedJob("Schedules - " + scheduleTagsJson.getString(DIS_TAG) + "." + eventTagsJson.getString(DIS_TAG) + ": Write " + value + "@" + eventPriorityString + " to " + slotPath + " succeeded." + note);
                        }
                        else
                        {
                            addCompletedJob("Schedules - " + scheduleTagsJson.getString(DIS_TAG) + "." + eventTagsJson.getString(DIS_TAG) + ": Write " + value + "@" + eventPriorityString + " to " + slotPath + " failed: " + errorMessage + "." + note);
                        }
                    }
                }
            }
        }

        // One timestamp per call, not per point. The array holds the last writes of that kind for
        // the event.
        if (historyArray != null)
        {
            historyArray.put(System.currentTimeMillis());
            // Removes the smallest timestamp rather than index 0, so an unordered array still
            // keeps the newest entries. With 11 entries, one is removed.
            while (historyArray.length() > MAX_EVENT_HISTORY_LENGTH)
            {
                long oldestValue;
                int oldestIndex = 0;
                oldestValue = historyArray.getLong(0);
                for (int i = 1; i < historyArray.length(); i++)
                {
                    long nextValue = historyArray.getLong(i);
                    if (nextValue < oldestValue)
                    {
                        oldestValue = nextValue;
                        oldestIndex = i;
                    }
                }
                historyArray.remove(oldestIndex);
            }
        }
    }

    private String getNumericPriority(JSONObject eventTagsJson)
    {
        JSONObject eventDetailsJson = eventTagsJson.getJSONObject(EVENT_DETAILS_TAG);
        String eventPriorityString = (eventDetailsJson.has(NUMERIC_PRIORITY_TAG)) ? eventDetailsJson.getString(NUMERIC_PRIORITY_TAG) : "16"; // If no priority provided use 16, the lowest priority

        return eventPriorityString;
    }

    /**
     * Maps the named priorities Normal, Holiday and Override to the service's configured numbers.
     * A missing priority counts as Normal. Any other string is returned unchanged.
     */
    private String getPriority(JSONObject eventTagsJson)
    {
        JSONObject eventDetailsJson = eventTagsJson.getJSONObject(EVENT_DETAILS_TAG);
        String eventPriorityString = (eventDetailsJson.has(PRIORITY_TAG)) ? eventDetailsJson.getString(PRIORITY_TAG) : NORMAL_PRIORITY;
        int eventPriority = 16;
        if (eventPriorityString.equals(NORMAL_PRIORITY))
        {
            eventPriority = getSchedulePriority();
            eventPriorityString = eventPriority + "";
        }
        else if (eventPriorityString.equals(HOLIDAY_PRIORITY))
        {
            eventPriority = getSchedulePriorityHoliday();
            eventPriorityString = eventPriority + "";
        }
        else if (eventPriorityString.equals(OVERRIDE_PRIORITY))
        {
            eventPriority = getSchedulePriorityOverride();
            eventPriorityString = eventPriority + "";
        }
        return eventPriorityString;
    }

}

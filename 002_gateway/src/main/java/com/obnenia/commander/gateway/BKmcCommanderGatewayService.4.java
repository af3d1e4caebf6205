package com.obnenia.commander.gateway;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.logging.Logger;
import javax.baja.net.HttpsConnection;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Property;

public class BKmcCommanderGatewayService extends BAbstractService {
	// This is the interval in milliseconds that jobs should be checked
	public static final Property schedulePollingInterval = newProperty(4, 60000, null);
	private Timer _nextScheduleTimer = null;
	/**
	 * Static and shared by all instances; every access here synchronizes on the list itself.
	 */
	private static List<JSONObject> _scheduleEvents = new ArrayList<>();
	private static final Logger _logger = Logger.getLogger("kmc.commander.gateway");
	private static long TWENTY_FOUR_HOURS = 86400000;
	private static long FIVE_MINUTES = 300000;
	private static long SCHEDULE_FUDGE_FACTOR = 0;
	
	private static String UTF8 = StandardCharsets.UTF_8.toString();
	private static String ID_TAG = "id";
	private static String SUCCESS_MESSAGE = "successMessage";
	private static String CMDR_MARKER_TAG = "Marker";
	private static String NEXT_EXECUTION_TAG = "nextExecution";
	private static String REPEAT_TAG = "repeat";
	private static String REPEAT_ON_TAG = "repeatOn";
	private static String START_TAG = "start";
	private static String END_TAG = "end";
	private static String DIS_TAG = "dis";
	private static String ALL_DAY_TAG = "allDay";
	private static String SCHEDULE_REF_TAG = "scheduleRef";
	private static String EVENT_DETAILS_TAG = "eventDetails";
	private static String RESULTS_TAG = "results";
	private static String TAGS_TAG = "tags";
	private static String TAGTYPES_TAG = "tagTypes";
	private static String ACTIVE_TAG = "active";
	private static String INACTIVE_TAG = "inactive";
	private static String NEXT_PAGE_TAG = "nextPage";
	private static String RESTORE_VALUES_TAG = "restoreValues";
	private static String POINTS_TO_UPDATE_TAG = "pointsToUpdate";
	private static String POINTS_TO_RESTORE_TAG = "pointsToRestore";

	private long getTimeValue(String tag, JSONObject jsonObject) throws Exception {
		// Accept the time either as epoch milliseconds or as an ISO 8601 timestamp
		try {
			// Numeric values are read as epoch milliseconds. Otherwise the string must match the
			// pattern, and XXX accepts either "Z" or an offset such as +05:00.
			return jsonObject.getLong(tag);
		} catch (Exception argh) {
			try {
				String timeStamp = jsonObject.getString(tag);
				// A new formatter is made per call because SimpleDateFormat holds parse state and
				// is not thread-safe.
				DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
				long milliseconds = format.parse(timeStamp).getTime();
				return milliseconds;
			} catch (Exception argh2) {
				throw new Exception("Could not parse " + tag + " from JSON as a valid time: " + argh2);
			}
		}
	}
	
	private boolean evaluateEvent(JSONObject eventJson, long currentMilliseconds, long reApplyInterval, String oldPriority, JSONObject oldScheduleTagsJson, JSONObject newScheduleTagsJson) {
		// Returns false if the event is not active and should be removed
		// Sets the next execution value for the event and returns true if it is active and should keep checking
		boolean allDay = false;
		boolean repeat = false;
		List<Integer> repeatDays = null;
		try {
			JSONObject eventTagsJson = eventJson.getJSONObject(TAGS_TAG);
			JSONObject eventDetailsJson = eventTagsJson.getJSONObject(EVENT_DETAILS_TAG);
			if (!eventDetailsJson.has(START_TAG) || !eventDetailsJson.has(END_TAG)) {
				return false;
			}
			long startValue = 0;
			long endValue = 0;
			try {
				startValue = getTimeValue(START_TAG, eventDetailsJson);
			} catch (Exception argh) {
				_logger.severe("Could not parse schedule event: " + argh.toString());
				return false;
			}
			try {
				endValue = getTimeValue(END_TAG, eventDetailsJson);
			} catch (Exception argh) {
				_logger.severe("Could not parse schedule event: " + argh.toString());
				return false;
			}
			allDay = (eventDetailsJson.has(ALL_DAY_TAG) ? eventDetailsJson.getBoolean(ALL_DAY_TAG) : false);
			// Only the value "Weekly" counts as repeating. Without a repeatOn array as well, the
			// event is handled as a one-off below.
			repeat = (eventDetailsJson.has(REPEAT_TAG) && !eventDetailsJson.isNull(REPEAT_TAG) && eventDetailsJson.getString(REPEAT_TAG).equals("Weekly")) ;
			JSONArray repeatOnJsonArray = (eventDetailsJson.has(REPEAT_ON_TAG) && !eventDetailsJson.isNull(REPEAT_ON_TAG) ? eventDetailsJson.getJSONArray(REPEAT_ON_TAG) : null);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(currentMilliseconds);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			// For a weekly all-day event the stored times are ignored and the event covers today
			// from local midnight for 24 hours. So the hour, minute and second read below are all
			// zero.
			long start = (allDay && repeat && repeatOnJsonArray != null) ? calendar.getTimeInMillis() : startValue;
			long end = (allDay && repeat && repeatOnJsonArray != null) ? start + TWENTY_FOUR_HOURS : endValue;
			if (repeat && repeatOnJsonArray != null) {
				// This is a recurring event
				// Change the start and end times
				// Get the start time hour, minute, second and millisecond
				calendar.setTimeInMillis(start);
				int startHour = calendar.get(Calendar.HOUR_OF_DAY);
				int startMinute = calendar.get(Calendar.MINUTE);
				int startSecond = calendar.get(Calendar.SECOND);
				int startMillisecond = calendar.get(Calendar.MILLISECOND);
				// Now set the calendar to the current time
				calendar.setTimeInMillis(currentMilliseconds);
				int currentWeekDay = calendar.get(Calendar.DAY_OF_WEEK);
				// Reset the calendar hour and other quantities
				calendar.set(Calendar.HOUR_OF_DAY, startHour);
				calendar.set(Calendar.MINUTE, startMinute);
				calendar.set(Calendar.SECOND, startSecond);
				calendar.set(Calendar.MILLISECOND, startMillisecond);
				repeatDays = getRepeatDaysStartingWithToday(currentWeekDay, repeatOnJsonArray);
				if (repeatDays.size() == 0) {
					// This is an error.  There are no repeat days
					return false;
				}
				long duration = end - start;
				int repeatDay = repeatDays.get(0);
				// Days to move forward to the first repeat day, using Calendar's numbering where
				// Sunday is 1. For example, today Thursday (5) and repeat on Monday (2) gives 2 -
				// 5 + 7 = 4 days; repeat on Thursday itself gives 0, so today's occurrence is
				// kept.
				calendar.add(Calendar.DAY_OF_YEAR, (currentWeekDay > repeatDay ? repeatDay - currentWeekDay + 7 : repeatDay - currentWeekDay));
				start = calendar.getTimeInMillis();
				end = start + duration;
				// The shifted end is stored before branching, so every branch below leaves the
				// event with the recomputed end.
				eventDetailsJson.put(END_TAG, end);
				if (start > currentMilliseconds) {
					// Restore the values that are currently written; start is in future for current cycle
					if (eventTagsJson.has(RESTORE_VALUES_TAG)) {
						restoreScheduledPoints(eventTagsJson, getNumericPriority(eventTagsJson), oldScheduleTagsJson,
							   null);
					}
					eventDetailsJson.put(START_TAG, start);
					eventJson.put(NEXT_EXECUTION_TAG, start);
					return true;
				} else if (end > currentMilliseconds) {
					// Write the points (because we're in the current repeat cycle and the start is late)
					if (!eventTagsJson.has(RESTORE_VALUES_TAG)) {
						// Write a constant values with given priority because restore is not allowed
						writeScheduledPoints(eventTagsJson, System.currentTimeMillis(), newScheduleTagsJson, null, false, "Event start is late.");
					} else {
						// oldPriority must not be null here; an empty string means the priority
						// did not change.
						if (!oldPriority.isEmpty()) {
							writeScheduledPoints(eventTagsJson, System.currentTimeMillis(), newScheduleTagsJson, null, false, "Result of Event priority change.");
							restoreScheduledPoints(eventTagsJson, oldPriority, oldScheduleTagsJson, null);
						} else {
							if (oldScheduleTagsJson.has(POINTS_TO_UPDATE_TAG)) {
								writeScheduledPoints(eventTagsJson, System.currentTimeMillis(), newScheduleTagsJson, oldScheduleTagsJson.getJSONObject(POINTS_TO_UPDATE_TAG), false, "Points were added to the schedule.");
							}
							if (oldScheduleTagsJson.has(POINTS_TO_RESTORE_TAG)) {
								restoreScheduledPoints(eventTagsJson, getNumericPriority(eventTagsJson), oldScheduleTagsJson, oldScheduleTagsJson.getJSONObject(POINTS_TO_RESTORE_TAG));
							}
						}
					}
					if (reApplyInterval > 0) {
						// Steps in fixed five-minute marks from start; reApplyInterval only turns
						// this on or off. For example, start 10:00, now 10:12 and end 11:00 gives
						// a next execution of 10:15. If no mark falls before end, the next
						// execution is end.
						for (long reApply = start + FIVE_MINUTES; reApply < end; reApply += FIVE_MINUTES) {
							if (reApply > currentMilliseconds) {
								eventDetailsJson.put(START_TAG, reApply);
								eventJson.put(NEXT_EXECUTION_TAG, reApply);
								return true;
							}
						}
					}
					// We're on the current repeat
					eventDetailsJson.put(START_TAG, start);
					eventJson.put(NEXT_EXECUTION_TAG, end);
					return true;
				} else {
					// The end is in the past
					if (eventTagsJson.has(RESTORE_VALUES_TAG)) {
						writeScheduledPoints(eventTagsJson, System.currentTimeMillis(), newScheduleTagsJson, null, false, "Event end is late.");
					}
					// With several repeat days the event moves to the next listed day. With a
					// single day it moves seven days ahead.
					if (repeatDays.size() > 1) {
						// First restore the values from the previous event cycle
						if (eventTagsJson.has(RESTORE_VALUES_TAG)) {
							restoreScheduledPoints(eventTagsJson, getNumericPriority(eventTagsJson), oldScheduleTagsJson,
								   null);
						}
						// If there is more than one day going forward then just roll the event to the next repeat day
						// If there is only one day then add seven days and let it pick it up on the next poll.
						repeatDay = repeatDays.get(1);
						calendar.add(Calendar.DAY_OF_YEAR, (currentWeekDay > repeatDay ? repeatDay - currentWeekDay + 7 : repeatDay - currentWeekDay));
						start = calendar.getTimeInMillis();
						end = start + duration;
						eventDetailsJson.put(START_TAG, start);
						eventDetailsJson.put(END_TAG, end);
						eventJson.put(NEXT_EXECUTION_TAG, start);
						return true;
					} else {
						calendar.add(Calendar.DAY_OF_YEAR,7);
						start = calendar.getTimeInMillis();
						end = start + duration;
						eventDetailsJson.put(START_TAG, start);
						eventDetailsJson.put(END_TAG, end);
						eventJson.put(NEXT_EXECUTION_TAG, start);
						return true;
					}
				}
			} else if (start > currentMilliseconds) {
				// Restore the values that are currently written; start is in future
				if (eventTagsJson.has(RESTORE_VALUES_TAG)) {
					restoreScheduledPoints(eventTagsJson, getNumericPriority(eventTagsJson), oldScheduleTagsJson, null);
				}
				eventJson.put(NEXT_EXECUTION_TAG, start);
				return true;
			} else if (end > currentMilliseconds) {
				// Write the points (because start is in the past and end is in the future)
				if (!eventTagsJson.has(RESTORE_VALUES_TAG)) {
					// Write a constant values with given priority because restore is not allowed
					writeScheduledPoints(eventTagsJson, System.currentTimeMillis(), newScheduleTagsJson, null, false, "Event start is late.");
				} else {
					if (!oldPriority.isEmpty()) {
						writeScheduledPoints(eventTagsJson, System.currentTimeMillis(), newScheduleTagsJson, null, false, "Result of Event priority change.");
						restoreScheduledPoints(eventTagsJson, oldPriority, oldScheduleTagsJson, null);
					} else {
						if (oldScheduleTagsJson.has(POINTS_TO_UPDATE_TAG)) {
							writeScheduledPoints(eventTagsJson, System.currentTimeMillis(), newScheduleTagsJson, oldScheduleTagsJson.getJSONObject(POINTS_TO_UPDATE_TAG), false, "Points were added to the schedule.");
						}
						if (oldScheduleTagsJson.has(POINTS_TO_RESTORE_TAG)) {
							restoreScheduledPoints(eventTagsJson, getNumericPriority(eventTagsJson), oldScheduleTagsJson, oldScheduleTagsJson.getJSONObject(POINTS_TO_RESTORE_TAG));
						}
					}
				}
				if (reApplyInterval > 0) {
					// Advances start itself, so the stored start becomes the reapply time rather
					// than the original start.
					for (start += FIVE_MINUTES; start < end; start += FIVE_MINUTES) {
						if (start > currentMilliseconds) {
							eventDetailsJson.put(START_TAG, start);
							eventJson.put(NEXT_EXECUTION_TAG, start);
							return true;
						}
					}
				}
				eventJson.put(NEXT_EXECUTION_TAG, end);
				return true;
			} else {
				// Restore the original values (because end is in the past)
				if (eventTagsJson.has(RESTORE_VALUES_TAG)) {
					writeScheduledPoints(eventTagsJson, System.currentTimeMillis(), newScheduleTagsJson, null, false, "Event end is late.");
				}
				// The event is deactivated only once its end is more than 1.5 polling intervals in
				// the past. With a 60000 ms interval that is 90000 ms, which leaves room for a
				// late final evaluation.
				if (end + ((double)getSchedulePollingInterval()*1.5) < currentMilliseconds) {
					// Make the event inactive
					deactivateEvent(eventJson);
				}
				return false;
			}
		} catch (Exception argh) {
			// Any unexpected failure is logged and the event is treated as inactive and removed.
			logError(argh);
		}
		return false;
	}
	
	private void deactivateEvent(JSONObject eventJson) {
		// Marks the event as inactive in the cloud service
		try {
			JSONObject eventTagsJson = eventJson.getJSONObject(TAGS_TAG);
			if (eventTagsJson == null) {
				String errorMessage = "Missing eventTags in in event";
				_logger.severe(errorMessage);
				return;
			}
			// Create the active object
			JSONObject tagsJson = new JSONObject();
			tagsJson.put(ACTIVE_TAG, (boolean) false);
			tagsJson.put(INACTIVE_TAG, (boolean) true);

			// Create the tag types
			JSONObject tagTypesJson = new JSONObject();
			tagTypesJson.put(INACTIVE_TAG, CMDR_MARKER_TAG);
			JSONObject patchJson = new JSONObject();
			patchJson.put(TAGS_TAG, tagsJson);
			patchJson.put(TAGTYPES_TAG,tagTypesJson);
			byte[] content = patchJson.toString().getBytes();
			HttpsConnection conn = getHttpsConnection("PATCH","/api/objects/" + eventTagsJson.getString(ID_TAG),content.length);
			conn.setRequestHeader("Authorization", "Bearer " + getJsonWebToken().getValue());
			conn.connect(content.length, new ByteArrayInputStream(content));
			addCompletedJob("Schedule Event Inactivated: " + eventTagsJson.getString(DIS_TAG));
		} catch (Exception argh) {
			_logger.severe("Failed to mark schedule event () inactive: " + getStackTrace(argh));
		}
	}
	
	private List<Integer> getRepeatDaysStartingWithToday(int currentWeekDay, JSONArray repeatOnDaysJson) {
		// This will return a list of the days on which the event recurs starting with the closest days following today
		// Note that "today" could be included in this list.
		List<Integer> repeatDays = new ArrayList<>();
		// Names other than the seven English weekday names are skipped, and duplicates are kept.
		// An empty result makes the caller drop the event.
		for (int i = 0; i < repeatOnDaysJson.length(); i++) {
			String weekDayString = repeatOnDaysJson.getString(i);
			if (weekDayString.equals("Sunday")) {
				repeatDays.add(1);
			} else if (weekDayString.equals("Monday")) {
				repeatDays.add(2);
			} else if (weekDayString.equals("Tuesday")) {
				repeatDays.add(3);
			} else if (weekDayString.equals("Wednesday")) {
				repeatDays.add(4);
			} else if (weekDayString.equals("Thursday")) {
				repeatDays.add(5);
			} else if (weekDayString.equals("Friday")) {
				repeatDays.add(6);
			} else if (weekDayString.equals("Saturday")) {
				repeatDays.add(7);
			}
		}
		// Sort the days into weekday order
		if (repeatDays.size() > 1) {
			repeatDays.sort(null);
			// If the last entry is not before the current weekday the earlier days need to move to the end
			if (repeatDays.get(repeatDays.size() - 1) >= currentWeekDay) {
				// Loop while moving days earlier in the week to the end until the list starts at or after today
				while (repeatDays.get(0) < currentWeekDay) {
					// This means that the event should repeat on the earlier day next week
					repeatDays.add(repeatDays.remove(0));
				}
			}
		}
		return repeatDays;
	}
	
	private void sortEventsAndSetScheduleEventTimer() {
		// The pending timer is stopped first so that at most one schedule timer is outstanding
		// after the re-sort.
		stopTimer(_nextScheduleTimer);
		synchronized(_scheduleEvents) {
			if (_scheduleEvents.size() > 0) {
				_scheduleEvents.sort(new SortScheduleEventsByNextExecutionTime());
				long nextExecution = _scheduleEvents.get(0).getLong(NEXT_EXECUTION_TAG);
				long currentTime = System.currentTimeMillis();
				long schedulePollingInterval = getSchedulePollingInterval();
				long interval = nextExecution - currentTime;
				// A timer is only set when the next execution falls within one polling interval;
				// later events wait for a later poll. An overdue event gives a negative interval
				// and fires at once with delay 0.
				if (interval < schedulePollingInterval) {
					// Make the timer
					startNextScheduleTimer((interval > SCHEDULE_FUDGE_FACTOR ? interval : 0));
				}
			}
		}
	}
	
	static class SortScheduleEventsByNextExecutionTime implements Comparator<JSONObject> {
		@Override
		public int compare(JSONObject first, JSONObject second) {
			long aNextExecution = first.getLong(NEXT_EXECUTION_TAG);
			long aNextEnd = first.getJSONObject(TAGS_TAG).getJSONObject(EVENT_DETAILS_TAG).getLong(END_TAG);
			long bNextExecution = second.getLong(NEXT_EXECUTION_TAG);
			long bNextEnd = second.getJSONObject(TAGS_TAG).getJSONObject(EVENT_DETAILS_TAG).getLong(END_TAG);
			if (aNextExecution > bNextExecution) {
				return 1;
			} else if (aNextExecution < bNextExecution) {
				return -1;
			} else if (aNextExecution == aNextEnd) {
				return 1;
			} else if (bNextExecution == bNextEnd) {
				return -1;
			} else {
				return 0;
			}
		}
	}
	
	private JSONArray getEventsForSchedule(String scheduleId) {
		// This will query for all of the events for a given schedule and return the JSON array of event objects
		// Returns null on error
		HttpsConnection conn = null;
		try {
            String query = "event and active and " + SCHEDULE_REF_TAG + "==" + scheduleId;
            // The query contains spaces and "==", so it is URL-encoded before being put in the
            // query string.
            query = URLEncoder.encode(query, UTF8);
            // The URI ends in "page=" so that the nextPage value returned by the service can be
            // appended for each later page.
            String uri = "/data/objects?q=" + query +"&page=";
            conn = getHttpsConnection("GET",uri,0);
			conn.setRequestHeader("Authorization", "Bearer " + getJsonWebToken().getValue());
            conn.connect();
            configOk();
            JSONArray eventArray = null;
            while (true) {
	            JSONObject obj = parseWebResponse("Get Events", conn, false);
				if (!obj.has(SUCCESS_MESSAGE) || !obj.has(RESULTS_TAG)) {
	            	_logger.severe("No results in schedule event response: " + obj);
					// If the first page lacks results this returns null. On a later page it
					// returns the records gathered so far.
					return eventArray;
				} else {
					if (eventArray == null) {
						eventArray = obj.getJSONArray(RESULTS_TAG);
					} else {
						// Append these records to the ones from the previous page
						JSONArray temp = obj.getJSONArray(RESULTS_TAG);
						for (int i = 0; i < temp.length(); i++) {
							eventArray.put(temp.get(i));
						}
					}
					if (obj.has(NEXT_PAGE_TAG) && !obj.isNull(NEXT_PAGE_TAG)) {
						// The same connection is reused for each page and is closed only once, in
						// the finally block.
						conn.newRequest(uri + obj.getString(NEXT_PAGE_TAG));
					} else {
						break;
					}
				}
			}
            return eventArray;
		} catch (UnknownHostException argh) {
			configDown("Unable to connect to https://" + getCloudUrl());
			_logger.finest(getStackTrace(argh));
			// A DNS failure marks the configuration down rather than logging a full error, and
			// null is returned as for other failures.
			return null;
        } catch (Exception argh) {
        	logError(argh);
        	return null;
        } finally {
        	if (conn != null) {
        		conn.close();
        	}
        }
	}
}

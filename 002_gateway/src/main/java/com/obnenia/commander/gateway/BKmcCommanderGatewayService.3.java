package com.obnenia.commander.gateway;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import javax.baja.net.HttpsConnection;
import javax.baja.sys.BAbstractService;

/**
 * Service that pulls schedules and their events from the cloud API and maps each scheduled point
 * to a local slot path. The caches below are static, so every instance of the service shares them.
 */
public class BKmcCommanderGatewayService extends BAbstractService
{
	/**
	 * Keyed by full slot path. Each value carries deviceid, devicePath, devicename and pointPath,
	 * plus any state text. Guarded by synchronizing on the map itself.
	 */
	private static HashMap<String,JSONObject> _subscribedPoints = new HashMap<String,JSONObject>();
	/**
	 * Keyed by schedule id. Each value is the schedule's tags object, whose updatedAt is always
	 * set by this method before it is stored.
	 */
	private static HashMap<String,JSONObject> _schedules = new HashMap<String,JSONObject>();
	private static List<JSONObject> _scheduleEvents = new ArrayList<JSONObject>();

	private static final Logger _logger = Logger.getLogger("kmc.commander.gateway");

	/**
	 * Charset name in the String form that URLEncoder.encode(String, String) takes.
	 */
	private static String UTF8 = java.nio.charset.StandardCharsets.UTF_8.toString();
	private static String SLOTPATH_TAG = "slotPath";
	private static String ID_TAG = "id";
	private static String DEVICE_PATH_TAG = "devicePath";
	private static String POINT_PATH_TAG = "pointPath";
	private static String DEVICE_NAME_TAG = "devicename";
	private static String DEVICE_ID_TAG = "deviceid";
	private static String SUCCESS_MESSAGE = "successMessage";
	private static String PRIORITY_TAG = "priority";
	private static String NUMERIC_PRIORITY_TAG = "numericPriority";
	private static String DIS_TAG = "dis";
	private static String OBJECT_PROPERTIES_TAG = "objectProperties";
	private static String STATE_TEXT_TAG = "stateText";
	private static String ACTIVE_TEXT_TAG = "activeText";
	private static String INACTIVE_TEXT_TAG = "inactiveText";
	private static String REAPPLY_INTERVAL_TAG = "reapplyInterval";
	private static String SCHEDULE_REF_TAG = "scheduleRef";
	private static String UPDATED_AT_TAG = "updatedAt";
	private static String EVENT_DETAILS_TAG = "eventDetails";
	private static String RESULTS_TAG = "results";
	private static String TAGS_TAG = "tags";
	private static String NETWORK_REF_TAG = "networkRef";
	private static String ACTIVE_TAG = "active";
	private static String DEFAULT_HISTORY_TAG = "defaultHistory";
	private static String ACTIVE_HISTORY_TAG = "activeHistory";
	private static String NEXT_PAGE_TAG = "nextPage";
	private static String RESTORE_VALUES_TAG = "restoreValues";
	private static String POINTS_TO_UPDATE_TAG = "pointsToUpdate";
	private static String POINTS_TO_RESTORE_TAG = "pointsToRestore";
	public static String NOT_LICENSED_MESSAGE = "KMC Commander Gateway Service not licensed.";
	
	/**
	 * Rebuilds the schedule and event caches from the cloud. Schedules whose updatedAt is
	 * unchanged reuse their cached tags. Points dropped from a changed schedule go into
	 * pointsToRestore, and points that are new or whose "active" value changed go into
	 * pointsToUpdate. Both are recorded on the previous tags object. Events of schedules that no
	 * longer have a mapped point are restored and dropped.
	 */
	private void getSchedulesFromCloud() 
	{
		HttpsConnection conn = null;		
		try 
		{ 		
			// This return skips updatePropertiesForStorageAndDisplay() at the end of the method.
			// The finally block still re-sorts the events and resets the event timer.
			if (getNetworkId().getValue().isEmpty() || getJsonWebToken().getValue().isEmpty())
			{
				_logger.info(NOT_LICENSED_MESSAGE);
				return; 		
			}
			
			String query = "schedule";
			query = URLEncoder.encode(query, UTF8);
			// The uri ends in "page=" so that each nextPage value from a response can be appended
			// to it.
			String uri = "/api/objects?q=" + query + "&page=";
			
			conn = getHttpsConnection("GET", uri, 0);						
			conn.setRequestHeader("Authorization", "Bearer " + getJsonWebToken().getValue());
			conn.connect();
			configOk();					
			JSONArray scheduleArray = null;
			
			// Every page's results are appended to the first page's array. Paging stops when
			// nextPage is missing or null, or when a response lacks successMessage or results.
			while (true)
			{
				JSONObject obj = parseWebResponse("Get Schedules", conn, false);
				if (obj.has(SUCCESS_MESSAGE) && obj.has(RESULTS_TAG))
				{
					if (scheduleArray == null)
						scheduleArray = obj.getJSONArray(RESULTS_TAG);
					else
					{
						JSONArray temp = obj.getJSONArray(RESULTS_TAG);
						for (int i = 0; i < temp.length(); i++)
							scheduleArray.put(temp.get(i));						
					}
					
					if (!obj.has(NEXT_PAGE_TAG) || obj.isNull(NEXT_PAGE_TAG))
						break;
					
					conn.newRequest(uri + obj.getString(NEXT_PAGE_TAG));
				}
				else
				{
					_logger.severe("No results in schedule response: " + obj);
					break;
				}
			}
			
			// When the cloud returns no schedules at all, both caches keep their previous
			// contents.
			if (scheduleArray != null && scheduleArray.length() > 0)
			{
				HashMap<String,JSONObject> newSchedules = new HashMap<String,JSONObject>();
				HashMap<String,JSONObject> addedEvents = new HashMap<String,JSONObject>();
				List<JSONObject> newScheduleEvents = new ArrayList<JSONObject>();
				// Device ids already looked up in this pass, including failed lookups, so that
				// each device is fetched at most once per refresh.
				List<String> devicesQueried = new ArrayList<String>();				
				for (int i = 0; i < scheduleArray.length(); i++)
				{	
					// A malformed schedule is logged and skipped without aborting the others.
					try 
					{
						JSONObject cloudSchedule = scheduleArray.getJSONObject(i);						
						if (!cloudSchedule.has(TAGS_TAG)) 
							_logger.severe("No tags in cloud schedule");
						else
						{
							JSONObject scheduleTagsObject = cloudSchedule.getJSONObject(TAGS_TAG); //cloud schedule's tags.		
							if (!scheduleTagsObject.has(ID_TAG))
								_logger.severe("id not found in schedule '"+ (scheduleTagsObject.has(DIS_TAG) ? scheduleTagsObject.getString(DIS_TAG) : "unknown") + "'");
							else
							{
								String scheduleId = scheduleTagsObject.getString(ID_TAG);
								if (!scheduleTagsObject.has(OBJECT_PROPERTIES_TAG) || scheduleTagsObject.isNull(OBJECT_PROPERTIES_TAG))
									_logger.fine("objectProperties not found in schedule '"+ (scheduleTagsObject.has(DIS_TAG) ? scheduleTagsObject.getString(DIS_TAG) : "unknown") + "'");
								else
								{	
									JSONObject existingScheduleTagsObject = null;
									synchronized(_schedules)
									{
										existingScheduleTagsObject = _schedules.containsKey(scheduleId) ? _schedules.get(scheduleId) : null;
									}
									
									String existingScheduleUpdatedAt = existingScheduleTagsObject != null ? existingScheduleTagsObject.getString(UPDATED_AT_TAG) : "";
									String cloudScheduleUpdatedAt = cloudSchedule.has(UPDATED_AT_TAG) && !cloudSchedule.isNull(UPDATED_AT_TAG) ? cloudSchedule.getString(UPDATED_AT_TAG) : "";
									
									boolean scheduleHasAPoint = false;
									// An empty updatedAt never matches a cached one, so a schedule
									// without it is rebuilt on every refresh.
									if (cloudScheduleUpdatedAt.equals(existingScheduleUpdatedAt) && !cloudScheduleUpdatedAt.isEmpty())
									{
										// Reuses the cached tags, whose points already carry their
										// resolved slotPath.
										scheduleTagsObject = existingScheduleTagsObject;
										JSONArray scheduleDeviceIdArray = scheduleTagsObject.getJSONObject(OBJECT_PROPERTIES_TAG).names();
										scheduleHasAPoint = scheduleDeviceIdArray != null && scheduleDeviceIdArray.length() > 0;
										newSchedules.put(scheduleId, scheduleTagsObject);
									}
									else
									{											
										JSONObject objectProperties = scheduleTagsObject.getJSONObject(OBJECT_PROPERTIES_TAG);
										JSONArray scheduleDeviceIdArray = objectProperties.names();																			
										for (int x = 0; scheduleDeviceIdArray != null && x < scheduleDeviceIdArray.length(); x++)								
										{	
											String scheduleDeviceId = scheduleDeviceIdArray.getString(x);											
											JSONObject scheduleDevicePoints = objectProperties.getJSONObject(scheduleDeviceId);
											JSONArray schedulePointArray = scheduleDevicePoints.names();
											
											JSONObject schedulePointJson = null;
											for (int p = 0; schedulePointArray != null && p < schedulePointArray.length(); p++)
											{
												String bacnetCur = schedulePointArray.getString(p);
												schedulePointJson = null;

												String devicePath = "";
												String deviceName = "";
												synchronized(_subscribedPoints)
												{
													// devicePath and devicename are taken from any
													// subscribed point of the device, even when its
													// pointPath differs. That tells the code below the
													// device is known locally.
													Iterator<Map.Entry<String, JSONObject>> subscribedPointsIterator = _subscribedPoints.entrySet().iterator(); 
													while (subscribedPointsIterator.hasNext()) 
													{ 												
														Map.Entry<String, JSONObject> subscribedPointEntry = (Map.Entry<String, JSONObject>)subscribedPointsIterator.next(); 
														JSONObject subscribedPointJson = subscribedPointEntry.getValue();
														if (!subscribedPointJson.getString(DEVICE_ID_TAG).equals(scheduleDeviceId))
															continue;
														
														devicePath = subscribedPointJson.getString(DEVICE_PATH_TAG);
														deviceName = subscribedPointJson.getString(DEVICE_NAME_TAG);
														
														if (!subscribedPointJson.getString(POINT_PATH_TAG).equals(bacnetCur))
															continue;

														schedulePointJson = scheduleDevicePoints.getJSONObject(bacnetCur);
														schedulePointJson.put(SLOTPATH_TAG, subscribedPointEntry.getKey());
														if (subscribedPointJson.has(STATE_TEXT_TAG))											
															schedulePointJson.put(STATE_TEXT_TAG, subscribedPointJson.get(STATE_TEXT_TAG));											
														else
														{
															if (subscribedPointJson.has(ACTIVE_TEXT_TAG))
																schedulePointJson.put(ACTIVE_TEXT_TAG, subscribedPointJson.get(ACTIVE_TEXT_TAG));

															if (subscribedPointJson.has(INACTIVE_TEXT_TAG))
																schedulePointJson.put(INACTIVE_TEXT_TAG, subscribedPointJson.get(INACTIVE_TEXT_TAG));
														}											
														// Only the first subscribed point with a matching
														// device and pointPath is used.
														break;											
													} 
												}

												if (schedulePointJson == null)
												{
													//did we ever get the subscribed device? 
													if (devicePath.isEmpty() && !devicesQueried.contains(scheduleDeviceId))
													{
														try 
														{
															// query and uri are reused here. This is only
															// possible because paging has already finished.
															query = "device and id==" + scheduleDeviceId; //TODO - might need to check id OR deviceId or condition
															// Encoding is needed because the query contains
															// spaces and "==".
															query = URLEncoder.encode(query, UTF8);
															uri = "/data/objects/?q=" + query;
															conn.newRequest(uri);
															JSONObject deviceResponse = parseWebResponse("Get device for schedule", conn);
															if (deviceResponse.has(SUCCESS_MESSAGE) && deviceResponse.has(RESULTS_TAG) && deviceResponse.getJSONArray(RESULTS_TAG).length() > 0)
															{
																JSONObject deviceTagObject = deviceResponse.getJSONArray(RESULTS_TAG).getJSONObject(0).getJSONObject(TAGS_TAG);
																if (getNetworkId().getValue().equals(deviceTagObject.getString(NETWORK_REF_TAG)))
																{
																	devicePath = deviceTagObject.getString(SLOTPATH_TAG);
																	deviceName = deviceTagObject.has(DIS_TAG) ? deviceTagObject.getString(DIS_TAG) : "NULL";
																}
																else
																	devicesQueried.add(scheduleDeviceId);
															}
															else
																devicesQueried.add(scheduleDeviceId);
														}
														catch(Exception argh)
														{
															logError(argh);
															devicesQueried.add(scheduleDeviceId);															
														}												
													}

													// Fetches all points of the device into a local map,
													// then merges into the shared map only the slot
													// paths not already present. Only a newly added
													// point can resolve the current schedule point. If
													// the fetch throws, the device is not marked, so a
													// later point of the same device retries it.
													if (!devicesQueried.contains(scheduleDeviceId))
													{
														try 
														{																								
															HashMap<String,JSONObject> subscribedPoints = new HashMap<String,JSONObject>();
															getPointsOfInterest(subscribedPoints, conn, devicePath, scheduleDeviceId, deviceName);
															devicesQueried.add(scheduleDeviceId);	
															Iterator<Map.Entry<String, JSONObject>> pointsIterator = subscribedPoints.entrySet().iterator(); 
															while (pointsIterator.hasNext()) 
															{ 												
																Map.Entry<String, JSONObject> pointEntry = (Map.Entry<String, JSONObject>)pointsIterator.next(); 
																JSONObject subscribedPointJson = pointEntry.getValue();
																synchronized(_subscribedPoints)
																{
																	String pointFullSlotPath = pointEntry.getKey();
																	if (!_subscribedPoints.containsKey(pointFullSlotPath))
																	{
																		_subscribedPoints.put(pointFullSlotPath, subscribedPointJson);
																		if (subscribedPointJson.getString(POINT_PATH_TAG).equals(bacnetCur))
																		{																	
																			schedulePointJson = scheduleDevicePoints.getJSONObject(bacnetCur);
																			schedulePointJson.put(SLOTPATH_TAG, pointFullSlotPath);
																			
																			if (subscribedPointJson.has(STATE_TEXT_TAG))											
																				schedulePointJson.put(STATE_TEXT_TAG, subscribedPointJson.get(STATE_TEXT_TAG));											
																			else
																			{
																				if (subscribedPointJson.has(ACTIVE_TEXT_TAG))
																					schedulePointJson.put(ACTIVE_TEXT_TAG, subscribedPointJson.get(ACTIVE_TEXT_TAG));

																				if (subscribedPointJson.has(INACTIVE_TEXT_TAG))
																					schedulePointJson.put(INACTIVE_TEXT_TAG, subscribedPointJson.get(INACTIVE_TEXT_TAG));
																			}											
																		}
																	}
																}
															}																			
														}
														catch(Exception argh)
														{
															logError(argh);											
														}		
													}	
												}

												// Points that cannot be mapped to a slot path are
												// dropped from the schedule. So every point kept in
												// a cached schedule has a slotPath, which the
												// restore step relies on.
												if (schedulePointJson == null)
													scheduleDevicePoints.remove(bacnetCur);
												else
												{
													scheduleHasAPoint = true;
													// For a schedule seen before, a point that is new to
													// its device, or whose "active" value was added,
													// removed or changed, is queued under
													// pointsToUpdate. The queue is keyed by slot path
													// and held on the previous tags object.
													if (schedulePointJson != null && existingScheduleTagsObject != null)
													{
														//check for updated properties
														JSONObject existingObjectProperties = existingScheduleTagsObject.getJSONObject(OBJECT_PROPERTIES_TAG);
														if (existingObjectProperties.has(scheduleDeviceId))
														{
															JSONObject existingScheduleDevices = existingObjectProperties.getJSONObject(scheduleDeviceId);
															if (existingScheduleDevices.has(bacnetCur))
															{
																JSONObject existingSchedulePointJson = existingScheduleDevices.getJSONObject(bacnetCur);
																if (existingSchedulePointJson.has(ACTIVE_TAG) != schedulePointJson.has(ACTIVE_TAG) || 
																		(existingSchedulePointJson.has(ACTIVE_TAG) && !existingSchedulePointJson.getString(ACTIVE_TAG).equals(schedulePointJson.getString(ACTIVE_TAG))))
																{
																	JSONObject pointsToUpdateArray = null;
																	if (existingScheduleTagsObject.has(POINTS_TO_UPDATE_TAG))
																		pointsToUpdateArray = existingScheduleTagsObject.getJSONObject(POINTS_TO_UPDATE_TAG);
																	else
																	{
																		pointsToUpdateArray = new JSONObject();
																		existingScheduleTagsObject.put(POINTS_TO_UPDATE_TAG, pointsToUpdateArray);
																	}																		
																	pointsToUpdateArray.put(schedulePointJson.getString(SLOTPATH_TAG), schedulePointJson);
																}
															}
															else
															{
																JSONObject pointsToUpdateArray = null;
																if (existingScheduleTagsObject.has(POINTS_TO_UPDATE_TAG))
																	pointsToUpdateArray = existingScheduleTagsObject.getJSONObject(POINTS_TO_UPDATE_TAG);
																else
																{
																	pointsToUpdateArray = new JSONObject();
																	existingScheduleTagsObject.put(POINTS_TO_UPDATE_TAG, pointsToUpdateArray);
																}

																pointsToUpdateArray.put(schedulePointJson.getString(SLOTPATH_TAG), schedulePointJson);
															}
														}
														else
														{
															JSONObject pointsToUpdateArray = null;
															if (existingScheduleTagsObject.has(POINTS_TO_UPDATE_TAG))
																pointsToUpdateArray = existingScheduleTagsObject.getJSONObject(POINTS_TO_UPDATE_TAG);
															else
															{
																pointsToUpdateArray = new JSONObject();
																existingScheduleTagsObject.put(POINTS_TO_UPDATE_TAG, pointsToUpdateArray);
															}
															pointsToUpdateArray.put(schedulePointJson.getString(SLOTPATH_TAG), schedulePointJson);															
														}
													}													
												}
											}

											// names() is null once no points remain, and the empty
											// device entry is then removed.
											if (scheduleDevicePoints.names() == null)
												objectProperties.remove(scheduleDeviceId);
										}

										scheduleTagsObject.put(UPDATED_AT_TAG, cloudScheduleUpdatedAt);
										newSchedules.put(scheduleId, scheduleTagsObject);

										//any existing schedule points that are removed should be restored
										if (existingScheduleTagsObject != null)
										{
											JSONObject existingOjectProperties = existingScheduleTagsObject.getJSONObject(OBJECT_PROPERTIES_TAG);
											JSONArray existingScheduleDeviceIdArray = existingOjectProperties.names();									

											for (int x = 0; existingScheduleDeviceIdArray != null && x < existingScheduleDeviceIdArray.length(); x++)								
											{	
												String existingScheduleDeviceId = existingScheduleDeviceIdArray.getString(x);										
												JSONObject existingScheduleDevicePoints = existingOjectProperties.getJSONObject(existingScheduleDeviceId);
												JSONArray existingSchedulePointArray = existingScheduleDevicePoints.names();
												for (int p = 0; existingSchedulePointArray != null && p < existingSchedulePointArray.length(); p++)
												{
													String bacnetCur = existingSchedulePointArray.getString(p);
													if (!objectProperties.has(existingScheduleDeviceId) || !objectProperties.getJSONObject(existingScheduleDeviceId).has(bacnetCur))
													{
														JSONObject pointsToRestore = null;
														if (existingScheduleTagsObject.has(POINTS_TO_RESTORE_TAG))
															pointsToRestore = existingScheduleTagsObject.getJSONObject(POINTS_TO_RESTORE_TAG);
														else
														{
															pointsToRestore = new JSONObject();
															existingScheduleTagsObject.put(POINTS_TO_RESTORE_TAG, pointsToRestore);
														}															

														JSONObject schedulePointObject = existingScheduleDevicePoints.getJSONObject(bacnetCur);
														pointsToRestore.put(schedulePointObject.getString(SLOTPATH_TAG), schedulePointObject);
													}
												}
											}
										}						
									}								

									// A schedule with no mapped point stays in the new schedule
									// map, but its events are not fetched. Its cached events are
									// therefore restored further below.
									if (scheduleHasAPoint)
									{
										JSONArray eventsArray = getEventsForSchedule(scheduleId);									
										if (eventsArray != null && eventsArray.length() > 0)
										{
											// A missing reapplyInterval is passed to evaluateEvent
											// as 0.
											long reApplyInterval = scheduleTagsObject.has(REAPPLY_INTERVAL_TAG) ? scheduleTagsObject.getLong(REAPPLY_INTERVAL_TAG) : 0;														
											for (int e = eventsArray.length() - 1; e >= 0; e--)
											{
												JSONObject eventJson = eventsArray.getJSONObject(e);
												if (!eventJson.has(TAGS_TAG)) 
													_logger.severe("No tags in schedule event");
												else
												{
													JSONObject eventTagsJson = eventJson.getJSONObject(TAGS_TAG);				
													if (!eventTagsJson.has(EVENT_DETAILS_TAG))
														_logger.severe("No eventDetails in schedule event tags");
													else
													{
														String eventId = eventTagsJson.getString(ID_TAG);
														JSONObject existingEventJson = null;
														synchronized(_scheduleEvents)
														{
															// existingEventJson is reset after each miss, so it
															// is null unless an event with the same id is
															// cached.
															for (int se=0; se < _scheduleEvents.size(); se++)
															{
																existingEventJson = _scheduleEvents.get(se);
																if (existingEventJson.getJSONObject(TAGS_TAG).getString(ID_TAG).equals(eventId))
																	break;

																existingEventJson = null;
															}
														}

														String existingEventUpdatedAt = existingEventJson != null ? existingEventJson.getString(UPDATED_AT_TAG) : "";
														String cloudEventUpdatedAt = eventJson.has(UPDATED_AT_TAG) && !eventJson.isNull(UPDATED_AT_TAG) ? eventJson.getString(UPDATED_AT_TAG) : "";

														String newEventPriority = getPriority(eventTagsJson);
														JSONObject eventDetailsJson = eventTagsJson.getJSONObject(EVENT_DETAILS_TAG);
														eventDetailsJson.put(NUMERIC_PRIORITY_TAG, newEventPriority);

														JSONObject existingEventTagsJson = existingEventJson != null ? existingEventJson.getJSONObject(TAGS_TAG) : null;
														// With no cached event the two priorities are equal,
														// so only updatedAt decides whether the event is
														// refreshed.
														String existingPriority = existingEventTagsJson != null ? getNumericPriority(existingEventTagsJson) : newEventPriority; //just so if updatedAt is the same we just skip to the next event

														//if updatedAt is the same, dont refresh the eventTagsJson of this event
														if (cloudEventUpdatedAt.equals(existingEventUpdatedAt) && !cloudEventUpdatedAt.equals("") && existingPriority.equals(newEventPriority))
														{
															long currentMilliseconds = System.currentTimeMillis();
															// An unchanged event is kept as is, unless the
															// schedule is new or has queued restores or updates.
															// In that case evaluateEvent decides whether it
															// stays.
															if (existingScheduleTagsObject == null || existingScheduleTagsObject.has(POINTS_TO_RESTORE_TAG) || existingScheduleTagsObject.has(POINTS_TO_UPDATE_TAG))
															{
																//if there are points to restore from the schedule make sure we store the active event so we can set new points values if needed
																if (evaluateEvent(existingEventJson, currentMilliseconds, reApplyInterval, "", existingScheduleTagsObject, scheduleTagsObject))
																{
																	newScheduleEvents.add(existingEventJson);
																	addedEvents.put(eventId, existingEventJson);																		
																}
															}
															else
															{
																newScheduleEvents.add(existingEventJson);
																addedEvents.put(eventId, existingEventJson);	
															}
														}
														else
														{
															String restorePriority = "";
															if (existingEventTagsJson != null)
															{
																//if this event was in the old state with a collection of scheduled values - lets carry the restore values forward instead of getting new ones from schedule!
																if (existingEventTagsJson.has(RESTORE_VALUES_TAG))
																	eventTagsJson.put(RESTORE_VALUES_TAG, existingEventTagsJson.getJSONObject(RESTORE_VALUES_TAG));

																//preserve the history values by swapping in the old values.
																JSONObject existingEventDetailsJson = existingEventTagsJson.getJSONObject(EVENT_DETAILS_TAG);
																if (existingEventDetailsJson.has(ACTIVE_HISTORY_TAG))														
																	eventDetailsJson.put(ACTIVE_HISTORY_TAG, existingEventDetailsJson.getJSONArray(ACTIVE_HISTORY_TAG));

																if (existingEventDetailsJson.has(DEFAULT_HISTORY_TAG))														
																	eventDetailsJson.put(DEFAULT_HISTORY_TAG, existingEventDetailsJson.getJSONArray(DEFAULT_HISTORY_TAG));

																// A change in either the priority text or the
																// numeric priority passes the old numeric priority
																// on to evaluateEvent.
																if (!existingEventDetailsJson.getString(PRIORITY_TAG).equals(eventDetailsJson.getString(PRIORITY_TAG)) || !newEventPriority.equals(existingPriority))
																	restorePriority = existingPriority;																
															}

															long currentMilliseconds = System.currentTimeMillis();
															// The previous tags object is passed when there is
															// one, because it holds the pointsToUpdate and
															// pointsToRestore entries.
															if (evaluateEvent(eventJson, currentMilliseconds, reApplyInterval, restorePriority, existingScheduleTagsObject != null ? existingScheduleTagsObject : scheduleTagsObject, scheduleTagsObject))
															{
																newScheduleEvents.add(eventJson);
																addedEvents.put(eventId, eventJson);							
															}
														}
													}
												}
											}
										}										
									}
								}
							}
						}
					} 
					catch(Exception argh)
					{
						logError(argh);
					}
				}

				//anything in _scheduleEvents that is not in newScheduleEvents had a schedule deleted in conjunction so lets put back the restore values.
				synchronized(_scheduleEvents)
				{
					// This must run before _schedules is replaced below. The old tags and events
					// still hold the slot paths and restoreValues needed to put back values for
					// events that were not carried forward.
					for (int i = 0; i < _scheduleEvents.size(); i++)
					{
						JSONObject eventJson = _scheduleEvents.get(i);
						JSONObject eventTagsJson = eventJson.getJSONObject(TAGS_TAG);
						String scheduleId = eventTagsJson.getString(SCHEDULE_REF_TAG);
						if (_schedules.containsKey(scheduleId) && !addedEvents.containsKey(eventTagsJson.getString(ID_TAG)) && eventTagsJson.has(RESTORE_VALUES_TAG))
						{
							JSONObject scheduleTagsJson = _schedules.get(scheduleId);
							restoreScheduledPoints(eventTagsJson, getNumericPriority(eventTagsJson), scheduleTagsJson, null);
						}
					}

					_scheduleEvents = newScheduleEvents;
				}

				//update the global schedules map
				synchronized(_schedules)
				{
					_schedules = newSchedules;
				}
			}
		} 
		catch (java.net.UnknownHostException argh)
		{			
			// An unknown host marks the config down. The stack trace is logged only at finest
			// level.
			configDown("Unable to connect to https://" + getCloudUrl());
			_logger.finest(getStackTrace(argh));
		}
		catch (Exception argh)
		{
			logError(argh);
		}
		finally
		{			
			if (conn != null)
				conn.close();
			// Runs on success, on failure and on the unlicensed return, so the event timer always
			// reflects the current _scheduleEvents.
			sortEventsAndSetScheduleEventTimer();
		}
		updatePropertiesForStorageAndDisplay();
	}

}

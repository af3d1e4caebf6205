package com.obnenia.commander.gateway;
import com.tridium.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Reader;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Timer;
import java.util.logging.Logger;
import javax.baja.net.HttpsConnection;
import javax.baja.sys.BAbstractService;

public class BKmcCommanderGatewayService extends BAbstractService
{
	/**
	 * Keys are slot path plus "@" plus priority, for example "station:|slot:/Drivers/Dev/Pt@8".
	 */
	private static HashMap<String, Timer> _relinquishTimers = new HashMap<String, Timer>();
	private static final Logger _logger = Logger.getLogger("kmc.commander.gateway");
	   
	private static String STATION_SLOT_PLACEHOLDER = "station";
	private static String RUNNING_TAG = "running";
	private static String STORE_TAG = "store";
	private static String CLOUD_ALARMS_TAG = "cloudAlarms";
	private static String LICENSE_KEY_TAG = "licenseKey";
	private static String SLOTPATH_TAG = "slotPath";
	private static String ID_TAG = "id";
	private static String SUCCESS_MESSAGE = "successMessage";
	private static String DEVICE_TAG = "device";
	private static String NETWORK_TAG = "network";
	private static String POINT_TAG = "point";
	private static String PRIORITY_TAG = "priority";
	private static String RESULTS_TAG = "results";
	private static String ARGUMENTS_TAG = "arguments";
	private static String TAGS_TAG = "tags";
	private static String TAGTYPES_TAG = "tagTypes";
	private static String BACNETCUR_TAG = "bacnetCur";
	private static String CURVAL_TAG = "curVal";
	
	/**
	 * Returns true only when the response contains successMessage. Exceptions raised in the try
	 * block are logged and turned into false.
	 */
	private boolean batchPointUpdate(HttpsConnection conn, JSONObject pointDictionary, String licenseKey) throws Exception
	{
		Reader reader = null;
		BufferedReader br = null;
		try
		{   
			_logger.finest("Posting point values.");
			
			JSONObject storeObject = new JSONObject();
			storeObject.put(POINT_TAG,  pointDictionary);
			
			JSONObject tagsObject = new JSONObject();
			// Sent as epoch milliseconds, declared as type "Number" in tagTypes.
			tagsObject.put("statusTime", System.currentTimeMillis());
			JSONObject tagTypesObject = new JSONObject();
			tagTypesObject.put("statusTime", "Number");
			JSONObject networkData = new JSONObject();
			networkData.put(TAGS_TAG, tagsObject);
			networkData.put(TAGTYPES_TAG, tagTypesObject);
			JSONObject networkObject = new JSONObject();
			// Network data is keyed by this service's network id.
			networkObject.put(getNetworkId().getValue(), networkData);
			storeObject.put(NETWORK_TAG, networkObject);
			
			JSONObject postData = new JSONObject();
			postData.put(LICENSE_KEY_TAG, licenseKey);
			postData.put(STORE_TAG, storeObject);
			postData.put(CLOUD_ALARMS_TAG, true);
			
			// getBytes uses the platform default charset, and content-length is the byte count,
			// not the character count.
			byte[] content = postData.toString().getBytes();
			conn.setRequestMethod("POST");
			conn.setRequestHeader("content-length", content.length);
			conn.setRequestHeader("content-type", "application/json");
			conn.setRequestHeader("niagara-module-version", this.getModuleVersion());
			conn.newRequest("/batchpointupdate", content.length, new ByteArrayInputStream(content));
		
            // The request went out, so the service configuration is marked as ok
            configOk();
            JSONObject pointUpdateResponseObject = parseWebResponse("Batch Point Update", conn);
			
			if (!pointUpdateResponseObject.has(SUCCESS_MESSAGE))
				return false;
           return true;
		}
		catch (UnknownHostException argh)
		{
			this.configDown("Unable to connect to https://" + this.getCloudUrl());
			_logger.finest(getStackTrace(argh));
		 	return false; 
		}
		catch (Exception argh)
		{
			logError(argh);
			return false;
		}
		finally
		{
			if (reader != null) reader.close();  
			if (br != null) br.close();
		}
	}		
	
	/**
	 * Handles one point-write job. The job entry is always posted back from the finally block,
	 * even when parsing fails. tagsObject must be the object nested inside remoteJobEntry, or the
	 * running flag and results never reach the cloud. An exception from that final post propagates
	 * to the caller.
	 */
	private void writePoint(HttpsConnection conn, JSONObject tagsObject, JSONObject remoteJobEntry) throws Exception
	{
		String errorMessage = "";
		JSONObject resultsObject = null;
		String value = "";
		String priority = "";
		String slotPath = "";
		
		try
		{
			// Clear the running flag on the job entry
			tagsObject.put(RUNNING_TAG, false);
			
			if (tagsObject.has(ARGUMENTS_TAG))
			{
				JSONObject argumentsObject = tagsObject.getJSONObject(ARGUMENTS_TAG);
				
				//Get device tags
				if (argumentsObject.has(DEVICE_TAG))
				{
					JSONObject deviceObjectArgument = (JSONObject)argumentsObject.get(DEVICE_TAG);	
					if (deviceObjectArgument.has(TAGS_TAG))
					{
						JSONObject deviceArgumentTags = (JSONObject)deviceObjectArgument.get(TAGS_TAG);
						if (deviceArgumentTags.has(SLOTPATH_TAG))
						{
							//Get device slot path
							String devicePath = deviceArgumentTags.getString(SLOTPATH_TAG);
							
							//Get point tags
							if (argumentsObject.has(POINT_TAG))
							{
								JSONObject pointObjectArgument = argumentsObject.getJSONObject(POINT_TAG);
								if (pointObjectArgument.has(TAGS_TAG))
								{
									JSONObject pointArgumentTags = pointObjectArgument.getJSONObject(TAGS_TAG);
									if (pointArgumentTags.has(BACNETCUR_TAG))
									{
										//Build the full slot path; the station placeholder stands for the station root
										slotPath = ("station:|slot:" + (devicePath.equals(STATION_SLOT_PLACEHOLDER) ? "" : devicePath) + pointArgumentTags.getString(BACNETCUR_TAG));										
										
										if (argumentsObject.has(CURVAL_TAG))
										{
											value = argumentsObject.get(CURVAL_TAG).toString();
											if (argumentsObject.has(PRIORITY_TAG))
											{
												priority = argumentsObject.get(PRIORITY_TAG).toString();
												
												//Don't allow writing to priority 1 or 6, return error to user
												if (priority.equals("1") || priority.equals("6"))
												{
													errorMessage = "Priority " + priority + " is not writable.";
												}
												else
												{
													write:
													{
														int timeout = 0;

														// Only a priority 8 write with a non-null value
														// needs a timeout. A value of "null", in any letter
														// case, skips the check and writes with timeout 0.
														if (priority.equals("8") && !value.toLowerCase().equals("null"))
														{
															if (argumentsObject.has("timeout"))
																timeout = (int)(argumentsObject.getLong("timeout") / 60000L);
															else
															{
																_logger.severe("Timout parameter is missing from write " + value + "@" + priority + " to " + deviceArgumentTags.getString(SLOTPATH_TAG) + pointArgumentTags.getString(BACNETCUR_TAG) + ".  Using 60 minutes.");
																errorMessage = "Required timeout parameter is missing or null";
																break write;
															}
														}												
								
														// Cancel any timer already set for this point and priority
														synchronized(_relinquishTimers)
														{
															String slotAndPriority = slotPath + "@" + priority;
															Timer timer = null;
															if (_relinquishTimers.containsKey(slotAndPriority))
															{
																timer = _relinquishTimers.get(slotAndPriority);
																timer.cancel();
																_relinquishTimers.remove(slotAndPriority);												
															}
														}
														
														//Write the point
														errorMessage = writePoint(slotPath, priority, value, timeout, pointArgumentTags);
														
														// Success results are built only when the write
														// returns null.
														if (errorMessage == null)
														{
															//no error message, initialize results
															resultsObject = new JSONObject();
															resultsObject.put(SUCCESS_MESSAGE,  "Point written successfully");
															
															JSONObject secondResultsObject = new JSONObject();
															resultsObject.put(RESULTS_TAG, secondResultsObject);
														}
													}
												}
											}
											else
											{
												errorMessage = "No priority argument in updatePointTask.";
											}
										}
										else
										{
											errorMessage = "No curVal argument in updatePointTask";
										}
									}
									else
									{
										errorMessage = "Did not find point.tags.bacnetCur in updatePointTask";
									}
								}
								else
								{
									errorMessage = "Did not find point.tags in updatePointTask";
								}
							}
							else
							{
								errorMessage = "No point argument in updatePointTask";
							}
						}
						else
						{
							errorMessage = "Did not find device.tags.slotPath in updatePointTask";
						}
					}
					else
					{
						errorMessage = "Did not find device.tags in updatePointTask";
					}					
				}
				else
				{
					errorMessage = "No device argument in updatePointTask";
				}
			}
			else
			{
				errorMessage = "No arguments in updatePointTask request";
			}			
		}
		catch (Exception argh)
		{
			logError(argh);
			errorMessage = argh.getMessage();
		}
		finally
		{			
			// Builds the job history text from whatever was parsed before any failure, for example
			// "Write 72@8 to station:|slot:/Drivers/Dev/Pt succeeded."
			String action = "Write ";
			if (value != null && !value.isEmpty())
				action += value;
			if (priority != null && !priority.isEmpty())
				action += "@" + priority + " ";
			if (slotPath != null && !slotPath.isEmpty())
				action += "to " + slotPath;
			
			// A non-empty error replaces any results with the error JSON.
			if (errorMessage != null && !errorMessage.isEmpty())
			{
				_logger.severe(errorMessage);
				resultsObject = getErrorJson(errorMessage);
				action += " failed: " + errorMessage;
			}
			else
			{
				action += " succeeded.";
			}
			
			addCompletedJob(action);
			
			// Post the updated job entry with its results back to the cloud
			tagsObject.put(RESULTS_TAG, resultsObject);			
			byte[] content = remoteJobEntry.toString().getBytes();
			conn.setRequestMethod("POST");
			conn.setRequestHeader("content-length", content.length);
			conn.setRequestHeader("content-type", "application/json");
			conn.setRequestHeader("Authorization", "Bearer " + this.getJsonWebToken().getValue());
			conn.setRequestHeader("niagara-module-version", this.getModuleVersion());
			conn.newRequest("/api/objects/" + tagsObject.getString(ID_TAG), content.length, new ByteArrayInputStream(content));
			this.parseWebResponse("Updated Point Task Response", conn);
		}
	}	
}

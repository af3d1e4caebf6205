package com.obnenia.commander.gateway;

import com.tridium.json.JSONObject;
import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Timer;
import java.util.logging.Logger;
import javax.baja.control.BControlPoint;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.net.HttpsConnection;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BObject;
import javax.baja.sys.BasicContext;
import javax.baja.user.BUser;

public class BKmcCommanderGatewayService extends BAbstractService {

/**
 * Pending relinquish timers, keyed by "slotPath@priority" and shared by every instance of the
 * service. All access synchronizes on this map.
 */
private static HashMap<String, Timer> _relinquishTimers = new HashMap<String, Timer>();

private static final Logger _logger = Logger.getLogger("kmc.commander.gateway");

// JSON Object Strings
private static String STATION_SLOT_PLACEHOLDER = "station";
private static String RUNNING_TAG = "running";
private static String SLOTPATH_TAG = "slotPath";
private static String ID_TAG = "id";

// Response Strings
private static String SUCCESS_MESSAGE = "successMessage";

// Update Point Task Strings
private static String DEVICE_TAG = "device";
private static String POINT_TAG = "point";
private static String PRIORITY_TAG = "priority";
private static String RESULTS_TAG = "results";
private static String ARGUMENTS_TAG = "arguments";

// Point Tag Strings
private static String TAGS_TAG = "tags";
private static String BACNETCUR_TAG = "bacnetCur";

// Property Strings
private static String STATUS_TAG = "status";

private void relinquishPoint(HttpsConnection conn, JSONObject tagsObject, JSONObject remoteJobEntry) throws Exception {
  String errorMessage = "";
  JSONObject results = null;
  String priority = "";
  String slotPath = "";
  long timeout = 60000;
  try {
    // Get arguments to call relinquish function
    String retInfo = "";
    // Running is cleared before any argument checks, so the job posted in the finally block is
    // marked not running even when the request fails.
    tagsObject.put(RUNNING_TAG, false);
    if (tagsObject.has(ARGUMENTS_TAG)) {
    JSONObject args = tagsObject.getJSONObject(ARGUMENTS_TAG);
    if (args.has(DEVICE_TAG)) {
        // Get the device to relinquish point from first
        JSONObject device = (JSONObject) args.get(DEVICE_TAG);
        if (device.has(TAGS_TAG)) {
          device = (JSONObject) device.get(TAGS_TAG);
          if (device.has(SLOTPATH_TAG)) {
            String devicePath = device.getString(SLOTPATH_TAG);
  
            // Now get the point to relinquish
            if (args.has(POINT_TAG)) {
              JSONObject point = (JSONObject) args.get(POINT_TAG);
              if (point.has(TAGS_TAG)) {
                JSONObject pointTag = (JSONObject) point.get(TAGS_TAG);
                if (pointTag.has(BACNETCUR_TAG)) {
                  // When the device path is "station", only the point path follows the prefix. For
                  // example, device "/Drivers/Net/Dev" plus bacnetCur "/Points/AV1" gives
                  // "station:|slot:/Drivers/Net/Dev/Points/AV1".
                  slotPath = "station:|slot:" + (devicePath.equals(STATION_SLOT_PLACEHOLDER) ? "" : devicePath) + pointTag.getString(BACNETCUR_TAG);
                  
                  // And the priority
                  if (args.has(PRIORITY_TAG)) {
                    priority = args.get(PRIORITY_TAG).toString();
                    // These checks compare the raw argument text before it is parsed, so only the
                    // exact strings "1", "6" and "0" are turned away here.
                    if (priority.equals("1") || priority.equals("6")) {
                      errorMessage = "Priority " + priority + " is not writable.";
                    } else if (priority.equals("0")) {
                      errorMessage = "Fallback may not be null.";
                    } else {
                      // We can try releasing the point at the priority specified
                      int priorityVal = 0;
                      try {
                        priorityVal = Integer.parseInt(priority);
                      } catch (Exception argh) {
                        errorMessage = "Priority is not a valid integer";
                        // Returning here still runs the finally block, so this error is logged,
                        // recorded and posted like the others.
                        return;
                      }
                      if(!(priorityVal >= 1 && priorityVal <= 16)) {
                        errorMessage = "Priority (" + priority + " is not a valid level.";                                                                              
                      } else {
                        // Get the timeout, then cancel existing timers and schedule the relinquish
                        if (!args.has("timeout")) {
                          errorMessage = "Timout parameter is missing from relinquish " + slotPath + " @" + priority;
                        } else {
                          timeout = args.getLong("timeout");

                          final String slotPathF = slotPath;
                          final int priorityF = priorityVal;

                          // A second request for the same slot and priority replaces the pending
                          // one. The old timer is cancelled, so only the latest delay takes
                          // effect.
                          String slotAndPriority = slotPath + "@" + priority;
                          synchronized (_relinquishTimers) {
                            Timer t = null;
                            if (_relinquishTimers.containsKey(slotAndPriority)) {
                              t = _relinquishTimers.get(slotAndPriority);
                              t.cancel();
                              _relinquishTimers.remove(slotAndPriority);
                            }
                            t = new Timer();
                            // Each request gets its own Timer and so its own background thread.
                            // The finally block inside the task cancels that Timer so the thread
                            // ends after its single run.
                            t.schedule(new RelinquishPriorityTask(slotPathF, priorityF) {
                              public void run() {
                                try {
                                  BObject slotObject = null;
                                  try {
                                    slotObject = BOrd.make(_slotPath).resolve().get();
                                  } catch (UnresolvedException ure) {
                                    _logger.severe(_slotPath + " does not resolve and may not exist.");
                                    return;
                                  }
                                  // Write with the commander user's context
                                  BUser user = getCmdrUser();
                                  BasicContext ctx = new BasicContext(user);
                                  BControlPoint point = (BControlPoint) slotObject;
                                  // The priority picks the input property, for example 8 gives
                                  // "in8". Setting its status to null releases that level.
                                  BStatusValue pointval = (BStatusValue) point.get("in" + _priority);
                                  pointval.set(STATUS_TAG, BStatus.nullStatus, ctx);
                                  addCompletedJob("Relinquished " + _slotPath + " @" + _priority);
                                } catch (Exception e) {
                                  logError(e);
                                } finally {
                                  // The task removes its own map entry once it has run, whether or
                                  // not the write succeeded.
                                  String slotAndPriority = _slotPath + "@" + _priority;
                                  synchronized (_relinquishTimers) {
                                    if (_relinquishTimers.containsKey(slotAndPriority)) {
                                      Timer t = _relinquishTimers.get(slotAndPriority);
                                      t.cancel();
                                      _relinquishTimers.remove(slotAndPriority);
                                    }
                                  }
                                }
                              }
                            },timeout);
                            // The entry is stored while the lock is still held, so a concurrent
                            // request for the same key sees this timer and cancels it.
                            _relinquishTimers.put(slotAndPriority, t);
                          }
                          retInfo = "Relinquish scheduled";
                          results = new JSONObject();
                          results.put(SUCCESS_MESSAGE, retInfo);
                          JSONObject resultsJSON = new JSONObject();
                          results.put(RESULTS_TAG, resultsJSON);
                        }
                      }
                    }
                  } else {
                    errorMessage = "No priority argument in updatePointTask.";
                  }
                } else {
                  errorMessage = "Did not find point.tags.bacnetCur in relinquishPriorityTask";
                }
              } else {
                errorMessage = "Did not find point.tags in relinquishPriorityTask";
              }
            } else {
              errorMessage ="No point argument in relinquishPriorityTask";
            }
          } else {
            errorMessage = "Did not find device.tags.slotPath in relinquishPriorityTask";
          }
        } else {
          errorMessage = "Did not find device.tags in relinquishPriorityTask";
        }
      } else {
        errorMessage = "No device argument in relinquishPriorityTask";
      }
    } else {
      errorMessage = "No arguments in relinquishPriorityTask request";
    }
  } catch (Exception argh) {
    logError(argh);
    errorMessage = argh.getMessage();
  } finally {
    // Record the results
    String jobMessage = "Relinquish ";
    // Both values can still be empty if validation stopped early. In that case the job message
    // shows only the parts that are known.
    if (slotPath != null && !slotPath.isEmpty()) {
      jobMessage += slotPath;
    }
    if (priority != null && !priority.isEmpty()) {
      jobMessage += " @" + priority;
    }
    if (errorMessage != null && !errorMessage.isEmpty()) {
      _logger.severe(errorMessage);
      results = getErrorJson(errorMessage);
      jobMessage += " failed: " + errorMessage;
    } else {
      // This uses integer division. A timeout of 90000 ms reports 1 minute, and anything under
      // 60000 ms reports 0.
      jobMessage = jobMessage + " scheduled for " + (timeout / 60000) + " minutes";
    }
    addCompletedJob(jobMessage);
    _logger.finest(jobMessage);
    tagsObject.put(RESULTS_TAG, results);
    
    // Update the job on the web API
    byte[] postData = remoteJobEntry.toString().getBytes();
    conn.setRequestMethod("POST");
    conn.setRequestHeader("content-length", postData.length);
    conn.setRequestHeader("content-type", "application/json");
    conn.setRequestHeader("Authorization", "Bearer " + getJsonWebToken().getValue());
    conn.setRequestHeader("niagara-module-version", getModuleVersion());
    // getString throws if tagsObject has no id. By that point the completed job has already been
    // recorded locally.
    conn.newRequest("/api/objects/" + tagsObject.getString(ID_TAG), postData.length, new ByteArrayInputStream(postData));  

    parseWebResponse("Relinquish Priority Task Response", conn);
  }
}

}

package com.obnenia.commander.gateway;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONTokener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.logging.Logger;
import javax.baja.control.BBooleanPoint;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringPoint;
import javax.baja.naming.SlotPath;
import javax.baja.nre.security.ClientTlsParameters;
import javax.baja.nre.util.TextUtil;
import javax.baja.security.BPassword;
import javax.baja.security.BPasswordAuthenticator;
import javax.baja.security.BPbkdf2HmacSha256PasswordEncoder;
import javax.baja.security.PermissionException;
import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.security.crypto.ICryptoManager;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.net.ssl.SSLSocketFactory;

public class BKmcCommanderGatewayService
  extends BAbstractService
{

////////////////////////////////////////////////////////////////
// CONSTANTS
////////////////////////////////////////////////////////////////
private static String UNKNOWN                 = "Unknown";
private static String CMDR_USER_NAME          = "CmdrCloud";
private static String ORD_TAG                 = "ord";
private static String ID_TAG                  = "id";
private static String EVENTS_TAG              = "events";
private static String RESPONSE_SUCCESS        = "Success";
private static String CMDR_STR_TAG            = "Str";
private static String NUMERIC_PRIORITY_TAG    = "numericPriority";
private static String STATE_TEXT_TAG          = "stateText";
private static String ACTIVE_TEXT_TAG         = "activeText";
private static String INACTIVE_TEXT_TAG       = "inactiveText";
private static String SCHEDULE_REF_TAG        = "scheduleRef";
private static String EVENT_DETAILS_TAG       = "eventDetails";
private static String TAGS_TAG                = "tags";
private static String TAGTYPES_TAG            = "tagTypes";
private static String CURSTATUS_TAG           = "curStatus";
private static String HIS_STATUS_TAG          = "hisStatus";
private static String CURVAL_TAG              = "curVal";
private static String ENUM_TAG                = "enum";
private static String TREND_DATA_TAG          = "trendData";
private static String TIMESTAMP_TAG           = "timeStamp";
private static String TS_TAG                  = "ts";
private static String VAL_TAG                 = "val";
private static String JOB_TAG                 = "job";
public static String RESPONSE_ERROR           = "errorMessage";

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////
private boolean saveCachedPointSubscriptions()
{
  try
  {
    JSONArray objectArray = new JSONArray();
    for (Map.Entry<String, JSONObject> entry : _subscribedPoints.entrySet() )
    {
      JSONObject jsonObject = entry.getValue();
      objectArray.put ( jsonObject );
    }
    // The slot is added with flag 4 the first time and only overwritten after that. Entry order
    // follows the HashMap and is not fixed.
    if (get ( _pointsOfInterestSlotName ) == null)
    {
      add ( _pointsOfInterestSlotName, BString.make ( objectArray.toString() ), 4 );
    }
    else
    {
      set ( _pointsOfInterestSlotName, BString.make ( objectArray.toString() ) );
    }
    return true;
  }
  catch (Exception argh)
  {
    logError ( argh );
  }
  return false;
}

private boolean loadCachedPointSubscriptions()
{
  try
  {
    BValue subscriptionsValue = get ( _pointsOfInterestSlotName );
    if (subscriptionsValue instanceof BString )
    {
      String subscribedPointsString = ((BString)subscriptionsValue).getString();
      // The map is cleared before parsing. A parse failure therefore leaves it empty or only
      // partly filled, and false is returned.
      _subscribedPoints.clear();
      // Only a stored value starting with "[" is parsed; anything else leaves no subscriptions.
      // Entries without "ord" are skipped. When two entries share an ord, the later one replaces
      // the earlier.
      if ( subscribedPointsString.startsWith ( "[" ) == true )
      {
        JSONArray ordArray = new JSONArray ( new JSONTokener ( subscribedPointsString ) );
        for ( int i = 0; i < ordArray.length(); i++ )
        {
          JSONObject ordEntry = (JSONObject)ordArray.get ( i );
          if ( ordEntry.has( ORD_TAG ) == true )
          {
            String slotPath = ordEntry.getString( ORD_TAG );
            _subscribedPoints.put ( slotPath, ordEntry );
          }
        }
      }
    }
    return true;
  }
  catch (Exception argh)
  {
    logError ( argh );
  }
  return false;
}

private boolean loadSchedulesFromProperties()
{
  try
  {
    BValue value = get ( "schedules" );
    if (value != null && value instanceof BString )
    {
      String schedulesString = ((BString)value).getString();
      // An empty stored string is treated as an empty array.
      JSONArray schedulesArrayJson = new JSONArray ( schedulesString.isEmpty() ? "[]" : schedulesString );
      synchronized ( _schedules )
      {
        // Schedules are keyed by id and added to the existing map. An entry with a repeated id
        // replaces the earlier one.
        for ( int i = 0; i < schedulesArrayJson.length(); i++ )
        {
          JSONObject scheduleTagsJson = schedulesArrayJson.getJSONObject ( i );
          _schedules.put( scheduleTagsJson.getString ( ID_TAG ), scheduleTagsJson );
        }
      }
      value = get ( EVENTS_TAG );
      if ( value != null && value instanceof BString )
      {
        String eventsString = ((BString)value).getString();
        JSONArray eventArrayJson = new JSONArray ( eventsString.isEmpty() ? "[]" : eventsString );
        synchronized ( _scheduleEvents )
        {
          for (int i = 0; i < eventArrayJson.length(); i++)
          {
            JSONObject eventJson = eventArrayJson.getJSONObject ( i );
            if ( eventJson.has ( TAGS_TAG ) == true )
            {
              JSONObject eventTagsObject = eventJson.getJSONObject ( TAGS_TAG );
              if ( eventTagsObject.has ( EVENT_DETAILS_TAG ) == true )
              {
                JSONObject eventDetailsJson = eventTagsObject.getJSONObject ( EVENT_DETAILS_TAG );
                if ( eventDetailsJson.has ( NUMERIC_PRIORITY_TAG ) == false )
                {
                  // Events stored without numericPriority get one computed by getPriority from
                  // their tags.
                  eventDetailsJson.put ( NUMERIC_PRIORITY_TAG, getPriority ( eventTagsObject ) );
                }
              }
              // An event is kept only if its scheduleRef names a schedule already in _schedules,
              // so schedules must be loaded before events. A missing scheduleRef aborts the rest
              // of the load and returns false.
              String scheduleId = eventTagsObject.getString ( SCHEDULE_REF_TAG );
              if ( _schedules.containsKey ( scheduleId ) == true )
              {
                _scheduleEvents.add ( eventJson );
              }
            }
          }
        }
        // Sorting and timer setup run only when an events property exists.
        sortEventsAndSetScheduleEventTimer();
      }
    }
    return true;
  }
  catch (Exception argh)
  {
    logError ( argh );
  }
  return false;
}

private static BUser getCmdrUser()
{
  try
  {
    BUserService userService = (BUserService)Sys.getService ( BUserService.TYPE );
    BUser cmdrUser = userService.getUser ( CMDR_USER_NAME );
    if (cmdrUser == null )
    {
      // The new user is read back from the service by the property that add returned.
      cmdrUser = (BUser)userService.get( userService.add ( CMDR_USER_NAME, new BUser() ) );
      cmdrUser.setFullName ( "Account used for Example Commander Service monitor/control" );
      cmdrUser.setAuthenticator( new BPasswordAuthenticator ( BPassword.make( "<CMDR_USER_PASSWORD>", BPbkdf2HmacSha256PasswordEncoder.ENCODING_TYPE ) ) );
      cmdrUser.setRoles ( "admin" );
      // The enabled check is applied only to a user created here. An existing user is returned
      // without it.
      if ( cmdrUser.getEnabled() == false )
      {
        throw new PermissionException ( "Commander User not enabled" );
      }
    }
    // Make sure the user slot carries flag 4 on the user service
    Property cmdrUserProp = cmdrUser.getPropertyInParent();
    int cmdrUserFlags = userService.getFlags ( cmdrUserProp );
    // Flag 4 is only ever added; the other flag bits on the user's slot are kept as they were.
    if ( ( cmdrUserFlags & 4) == 0 )
    {
      cmdrUserFlags |= 4;
      userService.setFlags ( cmdrUserProp, cmdrUserFlags );
    }
    return cmdrUser;
  }
  catch ( Exception argh )
  {
    // Every failure, including the not-enabled one above, is rethrown as a PermissionException
    // with a prefixed message.
    throw new PermissionException ( "Error retrieving Commander User : " + argh.getMessage() );
  }
}

private void addCompletedJob ( String action )
{
  JSONArray jsonArray = null;
  try
  {
    // If the stored history cannot be parsed, the history starts again from an empty list.
    jsonArray = new JSONArray ( new JSONTokener ( getCompletedJobs() ) );
  }
  catch ( Exception argh )
  {
    jsonArray = new JSONArray();
  }
  JSONObject newEntry = new JSONObject();
  newEntry.put ( TIMESTAMP_TAG, new Date().toString() );
  newEntry.put ( JOB_TAG, action );
  jsonArray.put ( newEntry );
  int maxHistory = getMaxJobHistory();
  // The oldest jobs are removed from the front. For example, with a maximum of 10 and 11 entries,
  // one entry is removed.
  while ( jsonArray.length() > maxHistory )
  {
    jsonArray.remove ( 0 );
  }
  setCompletedJobs ( jsonArray.toString() );
}

private boolean saveCredentials ( String networkId, String jwt, String licenseName, String projectName, String licenseKey )
{
  try
  {
    // Each credential is wrapped in a BPassword. Setters that ran before a failure remain applied
    // even though false is returned.
    BPassword pwdNetworkId = BPassword.make(AccessController.doPrivileged(new PrivilegedAction<String>() { public String run()  { return networkId;  }}));
    setNetworkId( pwdNetworkId );
    BPassword pwdJsonWebToken = BPassword.make(AccessController.doPrivileged(new PrivilegedAction<String>() { public String run()  { return jwt;  }}));
    setJsonWebToken ( pwdJsonWebToken );
    setLicenseKey ( BPassword.make(AccessController.doPrivileged(new PrivilegedAction<String>() { public String run()  { return licenseKey;  }})));
    setLicenseName ( licenseName );
    setProjectName ( projectName );
    // The station is saved straight away so the new credentials persist.
    Sys.getStation().save();
    return true;
  }
  catch ( Exception argh )
  {
    logError ( argh );
  }
  return false;
}

private String getKindString ( BControlPoint controlPoint )
{
  if (  controlPoint instanceof BNumericPoint )
  {
    return "Number";
  }
  else if (  controlPoint instanceof BBooleanPoint )
  {
    return "Bool";
  }
  else if (  controlPoint instanceof BEnumPoint )
  {
    // Enum and string points both report the Str kind.
    return CMDR_STR_TAG;
  }
  else if (  controlPoint instanceof BStringPoint )
  {
    return CMDR_STR_TAG;
  }
  return UNKNOWN;
}

private String getUnitsFromFacets ( BControlPoint controlPoint )
{
  BFacets facets = controlPoint.getFacets();
  BObject value = facets.get ( "units" );
  if ( value != null && value.isNull() == false )
  {
    return value.toString();
  }
  // Returns null when the units facet is absent or holds a null value.
  return null;
}

/**
 * Bounds are inclusive, and a missing min or max facet leaves that side unbounded. A bound that
 * cannot be parsed counts as 0.0. A NaN bound never rejects a value, because comparisons with NaN
 * are false.
 */
private boolean isValueWithinRange ( BNumericWritable numericWritable, double value )
{
  BFacets facets = numericWritable.getFacets();
  BObject maxValue = facets.get ( "max" );
  if ( maxValue != null )
  {
    if ( value > getDoubleValue ( maxValue.toString() ) )
    {
      return false;
    }
  }
  BObject minValue = facets.get ( "min" );
  if ( minValue != null )
  {
    if ( value < getDoubleValue ( minValue.toString() ) )
    {
      return false;
    }
  }
  return true;
}

private double getDoubleValue ( String string )
{
  try
  {
    // The special values "+inf", "-inf" and "nan" are matched case-insensitively. Any other
    // unparsable text yields 0.0.
    string = string.trim().toLowerCase();
    if ( string.equals ( "+inf" ) == true )
    {
      return Double.POSITIVE_INFINITY;
    }
    if ( string.equals ( "-inf" ) == true )
    {
      return Double.NEGATIVE_INFINITY;
    }
    if ( string.equals ( "nan" ) == true )
    {
      return Double.NaN;
    }
    return Double.parseDouble ( string );
  }
  catch ( Exception argh )
  {
    argh.printStackTrace();
  }
  return 0.0;
}

private String addCurrentValueAndStrings ( JSONObject pointsArrayEntry, BControlPoint controlPoint, Context cx )
{
  BValue valueOut = controlPoint.get ( "out" );
  if ( valueOut == null )
  {
    return "Control point does not have an 'out' property";
  }
  if ( valueOut instanceof BStatusNumeric )
  {
    pointsArrayEntry.put ( CURVAL_TAG, ( (BStatusNumeric) valueOut ).getValue() );
  }
  else if ( valueOut instanceof BStatusBoolean )
  {
    BObject trueTextObject = controlPoint.getFacets().get ( "trueText" );
    BObject falseTextObject = controlPoint.getFacets().get ( "falseText" );
    String trueText = trueTextObject == null ? "active" : trueTextObject.toString();
    String falseText = falseTextObject == null ? "inactive" : falseTextObject.toString();
    pointsArrayEntry.put ( CURVAL_TAG, ( (BStatusBoolean) valueOut ).getValue() ? trueText : falseText );
    pointsArrayEntry.put ( ACTIVE_TEXT_TAG, trueText );
    pointsArrayEntry.put ( INACTIVE_TEXT_TAG, falseText );
    // The enum text lists the false text first, for example "inactive,active".
    pointsArrayEntry.put ( ENUM_TAG, falseText + "," + trueText );
  }
  else if ( valueOut instanceof BStatusString )
  {
    String currentValueString = ( (BStatusString) valueOut ).valueToString ( cx );
    pointsArrayEntry.put ( CURVAL_TAG, currentValueString );
    // A string point reports its current value as its only state text.
    JSONArray stateTextJson = new JSONArray();
    stateTextJson.put ( currentValueString );
    pointsArrayEntry.put ( STATE_TEXT_TAG, stateTextJson );
    pointsArrayEntry.put ( ENUM_TAG, currentValueString );
  }
  else if ( valueOut instanceof BStatusEnum )
  {
    int currentValueOrdinal = ( (BStatusEnum) valueOut ).getValue().getOrdinal();
    // Without a range facet, or when the range lacks the ordinal, curVal is the ordinal itself,
    // for example "3".
    String currentValue = "" + currentValueOrdinal;
    List<String> stateTextList = new ArrayList<>();
    BObject rangeObject = controlPoint.getFacets().get( "range" );
    if ( rangeObject != null )
    {
      BEnumRange range = (BEnumRange)rangeObject;
      int[] rangeOrdinals = range.getOrdinals();
      for ( int i = 0; i < rangeOrdinals.length; i++ )
      {
        stateTextList.add ( range.getTag ( rangeOrdinals[i] ) );
        if ( rangeOrdinals[i] == currentValueOrdinal )
        {
          currentValue = range.getTag ( currentValueOrdinal );
        }
      }
    }
    pointsArrayEntry.put ( CURVAL_TAG, currentValue );
    JSONArray stateTextJson = new JSONArray();
    String delimiter = "";
    String stateTexts = "";
    for ( int i = 0; i < stateTextList.size(); i++ )
    {
      stateTextJson.put( stateTextList.get ( i ) );
      // stateText keeps the range's tag order, and enum joins the same tags with commas, for
      // example "off,on,auto".
      stateTexts = stateTexts + delimiter + stateTextList.get ( i );
      delimiter = ",";
    }
    pointsArrayEntry.put ( STATE_TEXT_TAG, stateTextJson );
    pointsArrayEntry.put ( ENUM_TAG, stateTexts );
  }
  else
  {
    pointsArrayEntry.put( CURVAL_TAG, valueOut.toDataValue().toString() );
  }
  // An empty string means success; any other return value is an error message.
  return "";
}

private boolean addCurrentValueStatusesAndTrendData ( BControlPoint controlPoint,
                                                      JSONObject pointObject,
                                                      JSONObject cachedPointObject,
                                                      JSONObject ordJson,
                                                      Context cx )
{
  boolean recheck = false;
  BValue valueOut = controlPoint.get ( "out" );
  JSONArray statusArray = new JSONArray();
  JSONObject trendValue = new JSONObject();
  trendValue.put(TS_TAG, System.currentTimeMillis() );
  JSONObject tagObject = new JSONObject();
  JSONObject tagTypesObject = new JSONObject();
  if ( valueOut == null )
  {
    String errorMessage = "Control point does not have an 'out' property";
    ordJson.put( RESPONSE_ERROR, errorMessage );
    _logger.severe ( errorMessage );
    tagObject.put( CURVAL_TAG, "null" );
    trendValue.put ( VAL_TAG, "null" );
    tagTypesObject.put( CURVAL_TAG, CMDR_STR_TAG );
    // A point without "out" still produces a full entry: curVal is the text "null", its type is
    // Str, and the only status is fault.
    statusArray.put ( BStatus.fault.toString (cx ) );
  }
  else
  {
    if ( valueOut instanceof BStatusValue )
    {
      // An unsubscribed point is leased so that its value gets refreshed
      if (controlPoint.isSubscribed() == false )
      {
        // Only unsubscribed points are leased. recheck takes the point's status validity straight
        // after the lease call.
        controlPoint.lease();
        recheck = controlPoint.getStatus().isValid();
      }
      String statusString = ( (BStatusValue) valueOut ).getStatus().flagsToString(cx);
      // Status flags arrive as one comma-separated string and are stored as a JSON array, one flag
      // per element.
      String[] statuses = TextUtil.split ( statusString, ',' );
      for ( int i = 0; i < statuses.length; i++ )
      {
        statusArray.put ( statuses[i] );
      }
    }
    if ( valueOut instanceof BStatusNumeric )
    {
      tagObject.put( CURVAL_TAG, ( (BStatusNumeric) valueOut ).getValue() );
      trendValue.put ( VAL_TAG, ( (BStatusNumeric) valueOut ).getValue() );
      tagTypesObject.put( CURVAL_TAG, "Number" );
    }
    else if ( valueOut instanceof BStatusBoolean )
    {
      BObject trueTextObject = controlPoint.getFacets().get ( "trueText" );
      BObject falseTextObject = controlPoint.getFacets().get ( "falseText" );
      String falseText = falseTextObject == null ? "inactive" : falseTextObject.toString();
      String trueText = trueTextObject == null ? "active" : trueTextObject.toString();
      tagObject.put( CURVAL_TAG, ( (BStatusBoolean) valueOut ).getValue() ? trueText : falseText );
      trendValue.put ( VAL_TAG,  ( (BStatusBoolean) valueOut ).getValue() ? trueText : falseText );
      tagTypesObject.put( CURVAL_TAG, "Bool" );
    }
    else if ( valueOut instanceof BStatusString )
    {
      tagObject.put( CURVAL_TAG, ( (BStatusString) valueOut ).valueToString ( cx ) );
      trendValue.put ( VAL_TAG, ( (BStatusString) valueOut ).valueToString ( cx ) );
      tagTypesObject.put( CURVAL_TAG, CMDR_STR_TAG );
    }
    else if ( valueOut instanceof BStatusEnum )
    {
      int currentValueOrdinal = ( (BStatusEnum) valueOut ).getValue().getOrdinal();
      String currentValue = "" + currentValueOrdinal;
      BObject rangeObject = controlPoint.getFacets().get( "range" );
      if ( rangeObject != null )
      {
        BEnumRange range = (BEnumRange)rangeObject;
        int[] rangeOrdinals = range.getOrdinals();
        for ( int i = 0; i < rangeOrdinals.length; i++ )
        {
          if ( rangeOrdinals[i] == currentValueOrdinal )
          {
            currentValue = range.getTag ( currentValueOrdinal );
          }
        }
      }
      tagObject.put( CURVAL_TAG, currentValue );
      trendValue.put ( VAL_TAG, currentValue );
      tagTypesObject.put( CURVAL_TAG, CMDR_STR_TAG );
    }
    else
    {
      tagObject.put( CURVAL_TAG, valueOut.toDataValue().toString() );
      trendValue.put ( VAL_TAG, valueOut.toDataValue().toString() );
      tagTypesObject.put( CURVAL_TAG, CMDR_STR_TAG );
    }
  }
  tagObject.put(CURSTATUS_TAG, statusArray );
  // hisStatus is always reported as "ok", whatever the point's status.
  tagObject.put(HIS_STATUS_TAG, "ok");
  pointObject.put(TAGS_TAG, tagObject );
  tagTypesObject.put(CURSTATUS_TAG, CMDR_STR_TAG );
  tagTypesObject.put(HIS_STATUS_TAG, CMDR_STR_TAG );
  pointObject.put(TAGTYPES_TAG, tagTypesObject );
  JSONArray trendDataArray = new JSONArray();
  // When recheck is true the point was only just leased, so the sample read now is not recorded.
  // Only cached history is carried forward, and true is returned to the caller.
  if ( recheck == false )
  {
    trendDataArray.put ( trendValue );
  }
  if ( cachedPointObject != null )
  {
    JSONArray cachedTrendArray = cachedPointObject.getJSONArray ( TREND_DATA_TAG );
    for ( int i = 0; i < cachedTrendArray.length(); i++ )
    {
      trendDataArray.put ( cachedTrendArray.get ( i ) );
      // Trend entries are newest first: the sample just taken sits at index 0 and cached samples
      // follow in their stored order. Copying stops once the array reaches
      // getMaxHistoricalValues(). For example, with a maximum of 100 and 100 cached samples, the
      // result is the new sample plus the first 99 cached ones, and the oldest cached sample is
      // dropped.
      if ( trendDataArray.length() >= getMaxHistoricalValues() )
      {
        break;
      }
    }
  }
  pointObject.put(TREND_DATA_TAG, trendDataArray );
  // The caller's ordJson gets the same curVal and curStatus that were written into the tags.
  ordJson.put(CURVAL_TAG, tagObject.get(CURVAL_TAG) );
  ordJson.put(CURSTATUS_TAG, tagObject.get(CURSTATUS_TAG) );
  return recheck;
}

private SSLSocketFactory getSSLSocketFactory() throws Exception
{
  // The socket factory is built on first use and reused after that.
  if ( _factory == null )
  {
    _cryptoManager = CertManagerFactory.getInstance();
    _tlsParameters = new ClientTlsParameters ( ClientTlsParameters.DEFAULT.getCertAlias() );
    _factory = (SSLSocketFactory)_cryptoManager.getClientSocketFactory( _tlsParameters );
  }
  return _factory;
}

private String getSuccessJson ( String message )
{
  // The message is escaped with JSONObject.quote, so quotes inside it cannot break the JSON.
  return "{\"response\":\"" + RESPONSE_SUCCESS + "\",\"message\":" + JSONObject.quote ( message ) + "}";
}

private JSONObject getErrorJson ( String errorMessage )
{
  JSONObject result = new JSONObject();
  result.put( RESPONSE_ERROR, errorMessage );
  return result;
}

private String getStackTrace ( Exception argh )
{
  try
  {
 	  StringWriter sw = new StringWriter();
 	  argh.printStackTrace ( new PrintWriter(sw) );
 	  return sw.toString();
  }
  catch (Exception e)
  {
	e.printStackTrace();
	return "Could not get the stack trace";
  }
}

private boolean validInstance()
{
    // The first instance to call this claims the static slot, and later calls from that same
    // instance succeed. Any other instance is reported with the claiming instance's path and is
    // refused.
    synchronized( BKmcCommanderGatewayService.class )
    {
        if (_instance == this) return true;
        if (_instance == null)
        {
            _instance = this;
            return true;
        }
    }
    
    configFail("Duplicate service of " + _instance.toPathString());
    return false;
}

private void logError ( Exception argh )
{
  _logger.severe ( getStackTrace (argh ) );
  // The stack trace is always logged at severe level. It is printed to standard error as well only
  // in debug mode.
  if ( getDebug() == true )
  {
    argh.printStackTrace();
  }
}

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
private String _licenseKey                                    = "";
private ICryptoManager _cryptoManager                         = null;
private ClientTlsParameters _tlsParameters                    = null;
private SSLSocketFactory _factory                             = null;
private String _cookieString                                  = "";
private Timer _jobTimer                                       = null;
private Timer _leaseTimer                                     = null;
private Timer _scheduleCheckTimer                             = null;
private Timer _nextScheduleTimer                              = null;
private Timer _pointUpdateTimer                               = null;
private Timer _networkUpdateTimer                             = null;
private long _lastLeaseTime                                   = new Date().getTime();
private String _hostIdInCloud                                 = "";
private String _ipAddressInCloud                              = "";
private String _stationNameInCloud                            = "";
private String _moduleVersionInCloud                          = "";
private long _latency                                         = 0;
/**
 * These collections are static, so they are shared by every instance of the service.
 */
private static HashMap<String, JSONObject> _subscribedPoints  = new HashMap<>();
private static HashMap<String, Timer> _relinquishTimers       = new HashMap<>();
private static HashMap<String, JSONObject> _schedules         = new HashMap<>();
private static List<JSONObject> _scheduleEvents               = new ArrayList<>();
private static BKmcCommanderGatewayService _instance          = null;
private static final Logger _logger                           = Logger.getLogger("kmc.commander.gateway");
/**
 * The slot name is escaped so it can be used directly with get, add and set.
 */
private static String _pointsOfInterestSlotName               = SlotPath.escape ( "pointsOfInterest" );
/**
 * 24 hours is 86,400,000 ms and five minutes is 300,000 ms.
 */
private static long TWENTY_FOUR_HOURS                         = 24 * 60 * 60 * 1000;
private static long FIVE_MINUTES                              = 5 * 60 * 1000;
private static int POINT_BATCH_UPDATE_TRIGGER_COUNT           = 20;
/**
 * Priorities run from 1 to 16 inclusive.
 */
private static int MINIMUM_PRIORITY                           = 1;
private static int MAXIMUM_PRIORITY                           = 16;
private static int HTTPS_PORT                                 = 443;

}

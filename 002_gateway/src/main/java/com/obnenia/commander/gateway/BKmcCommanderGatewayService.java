package com.obnenia.commander.gateway;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONTokener;
import java.io.ByteArrayInputStream;
import java.util.Timer;
import java.util.logging.Logger;
import javax.baja.license.Feature;
import javax.baja.naming.BIpHost;
import javax.baja.naming.BOrd;
import javax.baja.net.HttpsConnection;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.registry.ModuleInfo;
import javax.baja.security.BPassword;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BServiceContainer;

/*
   This service connects the station to the cloud server: it checks the
   kmccontrols gateway license, registers the station with the cloud and
   runs the job, lease, network update and schedule timers.
 */
public class BKmcCommanderGatewayService
   extends BAbstractService {
   /**
    * This holds the session cookie from the last successful doLogin, as one "name=value" pair.
    */
   private String _cookieString = "";
   private Timer _jobTimer = null;
   private Timer _leaseTimer = null;
   private Timer _scheduleCheckTimer = null;
   private Timer _nextScheduleTimer = null;
   private Timer _pointUpdateTimer = null;
   private Timer _networkUpdateTimer = null;
   /**
    * The running instance is cleared in stopped only when it is this object.
    */
   private static BKmcCommanderGatewayService _instance = null;
   private static final Logger _logger = Logger.getLogger("kmc.commander.gateway");
   /**
    * All cloud requests use HTTPS on this port against the host in cloudUrl.
    */
   private static int HTTPS_PORT = 443;
   private static long STARTUP_DELAY = 5000L;
   private static String REGISTRATION_CODE_TAG = "registrationCode";
   private static String NIAGARA_LICENSE_TAG = "niagaraLicense";
   private static String SERIAL_NUMBER_TAG = "serialNumber";
   private static String LICENSE_KEY_TAG = "licenseKey";
   private static String ID_TAG = "id";
   private static String RESPONSE_SUCCESS = "Success";
   private static String CMDR_STR_TAG = "Str";
   private static String CMDR_MARKER_TAG = "Marker";
   private static String STATION_NAME_TAG = "stationName";
   private static String IP_ADDRESS_TAG = "ipAddress";
   private static String HOST_ID_TAG = "hostId";
   private static String NETWORK_TAG = "network";
   private static String MODULE_VERSION_TAG = "moduleVersion";
   private static String DIS_TAG = "dis";
   private static String NIAGARA_TAG = "niagara";
   private static String RESULTS_TAG = "results";
   private static String TAGS_TAG = "tags";
   private static String TAGTYPES_TAG = "tagTypes";
   private static String PROJECT_TAG = "project";
   private static String PROTOCOL_TAG = "protocol";
   private static String CRYPTOKEY_TAG = "cryptokey";
   private static String NAME_TAG = "name";
   public static String RESPONSE_ERROR = "errorMessage";

   @Override
   public BIcon getIcon() { return (BIcon) get( icon ); }
   public void setIcon( BIcon v ) { set( icon, v, null ); }

   public BPassword getNetworkId() { return (BPassword) get( networkId ); }
   public void setNetworkId( BPassword v ) { set( networkId, v, null ); }

   public BPassword getJsonWebToken() { return (BPassword) get( jsonWebToken ); }
   public void setJsonWebToken( BPassword v ) { set( jsonWebToken, v, null ); }

   public String getCompletedJobs() { return getString( completedJobs ); }
   public void setCompletedJobs( String v ) { setString( completedJobs, v, null ); }

   public int getMaxJobHistory() { return getInt( maxJobHistory ); }
   public void setMaxJobHistory( int v ) { setInt(maxJobHistory, v, null); }

   public String getNetworkName() { return getString( networkName ); }
   public void setNetworkName( String v ) { setString( networkName, v, null ); }

   public long getJobPollingInterval() { return getLong( jobPollingInterval ); }
   public void setJobPollingInterval( long v ) { setLong(jobPollingInterval, v, null); }

   public long getPointUpdateInterval() { return getLong( pointUpdateInterval ); }
   public void setPointUpdateInterval( long v ) { setLong( pointUpdateInterval, v, null ); }

   public long getSchedulePollingInterval() { return getLong( schedulePollingInterval ); }
   public void setSchedulePollingInterval( long v ) { setLong( schedulePollingInterval, v, null ); }

   public String getProjectName() { return getString( projectName ); }
   public void setProjectName( String v ) { setString( projectName, v, null ); }

   public String getLastTx() { return getString( lastTx ); }
   public void setLastTx( String v ) { setString( lastTx, v, null ); }

   public String getCloudUrl() { return getString( cloudUrl ); }
   public void setCloudUrl( String v ) { setString( cloudUrl, v, null ); }

   public BPassword getLicenseKey() { return (BPassword) get( licenseKey ); }
   public void setLicenseKey( BPassword v ) { set( licenseKey, v, null ); }

   public String getLicenseName() { return getString( licenseName ); }
   public void setLicenseName( String v ) { setString( licenseName, v, null ); }

   public int getMaxHistoricalValues() { return getInt( maxHistoricalValues ); }
   public void setMaxHistoricalValues( int v ) { setInt(maxHistoricalValues, v, null); }

   public String getModuleVersion() { return getString( moduleVersion ); }
   public void setModuleVersion( String v ) { setString( moduleVersion, v, null ); }

   public int getSchedulePriority() { return getInt( schedulePriority ); }
   public void setSchedulePriority( int v ) { setInt(schedulePriority, v, null); }

   public int getSchedulePriorityHoliday() { return getInt( schedulePriorityHoliday ); }
   public void setSchedulePriorityHoliday( int v ) { setInt(schedulePriorityHoliday, v, null); }

   public int getSchedulePriorityOverride() { return getInt( schedulePriorityOverride ); }
   public void setSchedulePriorityOverride( int v ) { setInt(schedulePriorityOverride, v, null); }

   public BKmcCommanderSchedules getCloudSchedules() { return (BKmcCommanderSchedules) get( cloudSchedules ); }
   public void setCloudSchedules( BKmcCommanderSchedules v ) { set(cloudSchedules, v, null); }

   public boolean getDebug() { return getBoolean( debug ); }
   public void setDebug( boolean v ) { setBoolean( debug, v, null ); }

   // Properties
   /***
    * This property holds the image that we use as the icon for this service/view
    */
   //region Property "icon"
   /**
    * Slot for the {@code icon} property.
    * @see #getIcon
    * @see #setIcon
    */
   public static final Property icon = newProperty( 4, BIcon.make( "module://kmcCommanderGateway/rsc/icon16.png" ), null );

   //endregion Property "icon"

   //region Property "networkId"
   /**
    * Slot for the {@code networkId} that identifies this station's network
    * on the cloud server
    */
   public static final Property networkId = newProperty( 5, BPassword.make(""), null );

   //endregion Property "networkId"

   //region Property "jsonWebToken"
   /**
    * Slot for the {@code jsonWebToken} property.
    * The JSON web token is the security token that authenticates this service with the cloud server.
    * @see #getJsonWebToken
    * @see #setJsonWebToken
    */
   public static final Property jsonWebToken = newProperty( 5, BPassword.make(""), null );

   //endregion Property "jsonWebToken"

   //region Property "completedJobs"
   /**
    * Slot for the {@code completedJobs} list of jobs already performed.
    * @see #getCompletedJobs
    * @see #setCompletedJobs
    */
   public static final Property completedJobs = newProperty( 4, "[]", null );

   //endregion Property "completedJobs"

   //region Property "maxJobHistory"
   /**
    * Slot for the {@code maxJobHistory} property.
    * The maximum number of jobs in the job history we save locally
    * @see #getMaxJobHistory
    * @see #setMaxJobHistory
    */
   public static final Property maxJobHistory = newProperty( 4, 10, null );

   //endregion Property "maxJobHistory"

   //region Property "networkName"
   /**
    * Slot for the {@code network name} unique name of the network in the commander cloud
    * @see #getNetworkName()
    * @see #setNetworkName( String v )
    */
   public static final Property networkName = newProperty( 4, "", null );

   //endregion Property "networkName"

   //region Property "jobPollingInterval"
   /**
    * Slot for the {@code jobPollingInterval} property.
    * The amount of time we wait between polling for new jobs.
    * @see #getJobPollingInterval
    * @see #setJobPollingInterval
    */
   public static final Property jobPollingInterval = newProperty( 4, 15000, null );

   //endregion Property "jobPollingInterval"

   //region Property "pointUpdateInterval"
   /**
    * Slot for the {@code pointUpdateInterval} property.
    * The amount of time we wait between point updates.
    * @see #getPointUpdateInterval
    * @see #setPointUpdateInterval
    */
   public static final Property pointUpdateInterval = newProperty( 4, 60000, null );

   //endregion Property "pointUpdateInterval"

   //region Property "schedulePollingInterval"
   /**
    * Slot for the {@code schedulePollingInterval} property.
    * The amount of time between when we re-load the schedule states from the server.
    * default is one minute
    * @see #getSchedulePollingInterval
    * @see #setSchedulePollingInterval
    */
   public static final Property schedulePollingInterval = newProperty( 4, 60000, null );

   //endregion Property "schedulePollingInterval"

   //region Property "projectName"
   /**
    * Slot for the {@code projectName} property.
    * The name of the Project attached to our commander license - if any
    * @see #getProjectName
    * @see #setProjectName
    */
   public static final Property projectName = newProperty( 4, "None", null );

   //endregion Property "projectName"

   //region Property "lastTx"
   /**
    * Slot for the {@code lastTx} property.
    * The last time we transmitted data to the cloud
    * @see #getLastTx
    * @see #setLastTx
    */
   public static final Property lastTx = newProperty( 4, "Never", null );

   //endregion Property "lastTx"

   //region Property "cloudUrl"
   /**
    * The cloud server url
    * Slot for the {@code cloudUrl} property.
    * @see #getCloudUrl()
    * @see #setCloudUrl( String v )
    */
   public static final Property cloudUrl = newProperty( 4, "app.service.example", null );

   //endregion Property "cloudUrl"

   //region Property "licenseKey"
   /**
    * The cloud server license key
    */
   public static final Property licenseKey = newProperty( 4, BPassword.make(""), null );

   //endregion Property "licenseKey"

   //region Property "licenseName"
   /**
    * The license name we assigned to the registered Niagara License
    */
   public static final Property licenseName = newProperty( 4, "None", null );

   //endregion Property "licenseName"

   //region Property "maxHistoricalValues"
   /**
    * Number of historical values for each point
    */
   public static final Property maxHistoricalValues = newProperty( 4, 10, null );

   //endregion Property "maxHistoricalValues"

   //region Property "moduleVersion"
   /**
    * Module version is taken from the registered module's vendor version when the service starts
    */
   public static final Property moduleVersion = newProperty( 4, "Unknown", null );

   //endregion Property "moduleVersion"

   //region Property "schedulePriority"
   /**
    * Slot for the {@code schedulePriority} property.
    * Default schdule priority
    * @see #getSchedulePriority
    * @see #setSchedulePriority
    */
   public static final Property schedulePriority = newProperty( 4, 16, null );

   //endregion Property "schedulePriority"

   //region Property "schedulePriorityHoliday"
   /**
    * Slot for the {@code schedulePriorityHoliday} property.
    * Schedule priority for holidays
    * @see #getSchedulePriorityHoliday
    * @see #setSchedulePriorityHoliday
    */
   public static final Property schedulePriorityHoliday = newProperty( 4, 15, null );

   //endregion Property "schedulePriorityHoliday"

   //region Property "schedulePriorityOverride"
   /**
    * Slot for the {@code schedulePriorityOverride} property.
    * Schedule priority for overrides
    * @see #getSchedulePriorityOverride
    * @see #setSchedulePriorityOverride
    */
   public static final Property schedulePriorityOverride = newProperty( 4, 8, null );

   //endregion Property "schedulePriorityOverride"

   //region Property "cloudSchedules"
   /**
    * Vector of cloud schedules
    * Slot for the {@code cloudSchedules} property.
    * @see #getCloudSchedules
    * @see #setCloudSchedules
    */
   public static final Property cloudSchedules = newProperty( 0, new BKmcCommanderSchedules(), null );

   //endregion Property "cloudSchedules"

   //region Property "debug"
   /**
    * Slot for the {@code debug} property.
    * Set to true to turn on commander debugging
    * @see #getDebug
    * @see #setDebug
    */
   public static final Property debug = newProperty( 0, false, null );

   //endregion Property "debug"

   //region Action "isLicenseValid"
   /**
    * Slot for the {@code isLicenseValid} action.
    * @see #isLicenseValid()
    */
   public static final Action isLicenseValid = newAction( 2052, null );

   /**
    * Check whether the kmccontrols gateway license feature is valid.
    * @return a Boolean object; the action parameter value is null.
    */
   public BBoolean isLicenseValid() { return (BBoolean)invoke( isLicenseValid, null, null ); }

   //endregion Action "isLicenseValid"

   //region Action "login"
   /**
    * Slot for the {@code login} action.
    * @see #login(BKmcCredentials v)
    */
   public static final Action login = newAction( 4, new BKmcCredentials(), null );

   /**
    * Call this routine to login to the cloud with BKmcCredentials
    * If successful, return a JSON Object with a collection of the available commander Licenses for this user
    * @param v BKmcCredentials - the credentials for logging in
    * @return a JSON Object with the available licenses or an error object
    */
   public BString login(BKmcCredentials v) { return (BString)invoke( login, v, null ); }
   //endregion Action "login"

   //region Action "setActiveLicense"
   /**
    * Slot for the {@code setActiveLicense} action.
    * @see #setActiveLicense(BString licenseJson)
    */
   public static final Action setActiveLicense = newAction( 2052, BString.DEFAULT, null );

   /**
    * Register this station with the cloud using the selected license,
    * then look up the commander license of the same project and use it.
    * @param licenseJson the selected license from the login results, as JSON
    */
   public BString setActiveLicense(BString licenseJson) { return (BString)invoke( setActiveLicense, licenseJson, null ); }

   //endregion Action "setActiveLicense"

   //region Action "clearLocalLicense"

   /**
    * Slot for the {@code clearLocalLicense} action.
    * @see #clearLocalLicense()
    */
   public static final Action clearLocalLicense = newAction( 4, null );

   /**
    * Clear the local license.
    * @return a JSON result string
    */
   public BString clearLocalLicense() { return (BString)invoke( clearLocalLicense, null, null ); }

   //endregion Action "clearLocalLicense"

   //region Action "getPoints"
   /**
    * Slot for the {@code getPoints} action.
    */
   public static final Action getPoints = newAction( 2052, null );

   /**
    * Get the list of points we plan to pre-subscribe to from the cloud server
    */
   public BString getPoints() { return (BString)invoke( getPoints, null, null ); }

   //endregion Action "getPoints"

   //region Action "getStationName"
   /**
    * Slot for the {@code getStationName} action.
    * Get the name of our commander gateway station host
    */
   public static final Action getStationName = newAction( 2052, null );


   /**
    * Get the name of our commander gateway station host.
    */
   public BString getStationName() { return (BString)invoke( getStationName, null, null ); }
   //endregion Action "getStationName"

   //region Action "getLatency"
   /**
    * Slot for the {@code getLatency} action.
    */
   public static final Action getLatency = newAction( 2052, null );


   /**
    * Get the network latency of the connection to the cloud server.
    */
   public BInteger getLatency() { return (BInteger)invoke( getLatency, null, null ); }

   //endregion Action "getLatency"

   //region Action "isRegistered"
   /**
    * Slot for the {@code isRegistered} action.
    */
   public static final Action isRegistered = newAction( 2052, null );


   public BBoolean isRegistered() { return (BBoolean)invoke( isRegistered, null, null );}
   //endregion Action "isRegistered"

   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType( BKmcCommanderGatewayService.class );

   public Type[] getServiceTypes() {
      return new Type[] { TYPE };
   }

   /**
    * This service may only be placed in a service container.
    */
   public boolean isParentLegal( BComponent parent ) {
      // Any parent other than a service container is refused.
      if( parent instanceof BServiceContainer ) {
         return true;
      }

      return false;
   }

   /**
    * configDown
    * 
    * @param  cause String that describes the faultcause to be displayed
    */

   public void configDown( String cause ) {
      // The status is set to DOWN and the cause is shown as the fault cause.
      setStatus( BStatus.make( BStatus.DOWN ) );
      setFaultCause( cause );
   }

   @Override
   /*
    * Start this service and record the module version
    */
   public void started() throws Exception {
      validInstance();
      // The version comes from the registered kmcCommanderGateway module in the rt runtime
      // profile. It is sent as the niagara-module-version header on every cloud request and as a
      // tag on the network object.
      ModuleInfo mi = Sys.getRegistry().getModule("kmcCommanderGateway", RuntimeProfile.rt);
      setModuleVersion(mi.getVendorVersion().toString());
      super.started();
   }

   @Override
   public void atSteadyState() throws Exception {
      super.atSteadyState();
      if (getEnabled()) {
         // At steady state the first timer runs are delayed by STARTUP_DELAY (5000 ms). Enabling
         // the service later starts them with no delay.
         startTimers(STARTUP_DELAY);

      }
   }

   @Override
   public void enabled() {
      startTimers(0);
      _logger.finest("KMC Commander Gateway Service is enabled.");
      super.enabled();
   }

   @Override
   public void disabled() {
      // All six timers are stopped, including the point update and next schedule timers that
      // startTimers does not start directly.
      stopTimers();
      _logger.finest("KMC Commander Gateway Service is disabled.");
      super.disabled();
   }

   private void startTimers(long delay) {
      // The license is checked before anything else. An unlicensed service is marked failed and
      // returns before contacting the cloud or starting any timer.
      if(!doIsLicenseValid().getBoolean()) {
         configFail("KMC Commander Gateway Service is not licensed.");
         return;
      } else {
         configOk();
      }
      try {
         // A failure here is logged and does not stop the registration check or the timers.
         getCmdrUser();
      } catch ( Exception argh) {
         logError( argh );
      }
      // The timers only run once the station is registered with the cloud
      if(getNetworkId().getValue().isEmpty() || getJsonWebToken().getValue().isEmpty()) {
         // For an unregistered station the project name is reset to its default "None", and
         // nothing is loaded or started.
         setProjectName("None");
         return;
      } else {
         // Cached subscriptions and schedules are loaded before the timers start, so the first
         // timer runs already see them.
         loadCachedPointSubscriptions();
         loadSchedulesFromProperties();
         startJobTimer(delay);
         startLeaseTimer(delay);
         startNetworkUpdateTimer(delay);
         startScheduleCheckTimer(delay);
      }
   }

   private void stopTimers() {
      stopTimer(_jobTimer);
      stopTimer(_leaseTimer);
      stopTimer(_pointUpdateTimer);
      stopTimer(_networkUpdateTimer);
      stopTimer(_scheduleCheckTimer);
      stopTimer(_nextScheduleTimer);
   }

   @Override
   public void stopped() throws Exception {
      stopTimers();
      // The static instance is cleared only when it still refers to this object, so a newer
      // instance is left in place.
      if (_instance == this)
         _instance = null;
      super.stopped();
   }

   /**
    * A missing feature and any exception thrown by the feature check both give FALSE. This method
    * never throws.
    */
   public BBoolean doIsLicenseValid() {
      try {
         Feature feature = getLicenseFeature();
         if (feature == null) {
            return BBoolean.FALSE;
         }

         feature.check();
         return BBoolean.TRUE;
      }
      catch (Exception argh) {
         return BBoolean.FALSE;
      }
   }

   public final Feature getLicenseFeature() {
      return Sys.getLicenseManager().getFeature("kmccontrols", "kmcCmdrGateway");
   }


   /**
    * The connection always uses port 443 and follows redirects. GET requests get a form-urlencoded
    * content type and every other method gets JSON. If building the host or connection throws, the
    * error is logged and null is returned.
    */
   protected HttpsConnection getHttpsConnection(String httpMethod, String path, int contentLength) {
      try {
         BIpHost host = new BIpHost(getCloudUrl());
         HttpsConnection httpsConnection = new HttpsConnection(host, HTTPS_PORT, path, getSSLSocketFactory());
         httpsConnection.setFollowRedirects(true);
         httpsConnection.setRequestMethod(httpMethod);
         httpsConnection.setRequestHeader("content-length", contentLength);
         httpsConnection.setRequestHeader("content-type", (httpMethod.equals("GET") ? "application/x-www-form-urlencoded" : "application/json"));
         httpsConnection.setRequestHeader("niagara-module-version", getModuleVersion());
         return httpsConnection;
      } catch ( Exception argh ) {
         logError(argh);
      }

      return null;
   }


   /**
    * The Cookie header is taken from the session cookie kept by doLogin.
    */
   protected HttpsConnection getHttpsConnection(String httpMethod, String path, int contentLength, String cookie) {
      HttpsConnection httpsConnection = getHttpsConnection(httpMethod, path, contentLength);

      httpsConnection.setRequestHeader("Cookie", _cookieString);
      return httpsConnection;
   }

   /*
    * Log in to the cloud, keep the session cookie and return the user's
    * Niagara licenses as a JSON string.
    */
   public BString doLogin( BKmcCredentials credentials ) {
      HttpsConnection conn = null;
      try {
         JSONObject loginJson = new JSONObject();
         loginJson.put("email", credentials.getEmail());
         loginJson.put("password", credentials.getPassword().getValue());
         byte[] content = loginJson.toString().getBytes();
         conn = getHttpsConnection("POST", "/api/login", content.length);
         conn.connect(content.length, new ByteArrayInputStream(content));
         JSONObject obj = parseWebResponse("Login", conn);
         // An error reported in the response body returns the same JSON shape as the catch block
         // below. No cookie is read in that case.
         if (obj.has(RESPONSE_ERROR)) {
            String errorJson = "{\"response\":\"" + RESPONSE_ERROR + "\",\"message\":\"" + obj.getString(RESPONSE_ERROR) + "\"}";
            _logger.severe(errorJson);
            return BString.make(errorJson);
         }

         // The login connection is reused for the license list. The method, length and content
         // type are switched before newRequest, so the follow-up goes out as a bodiless GET
         // instead of repeating the login POST headers.
         conn.setRequestMethod("GET");
         conn.setRequestHeader("content-length", 0);
         conn.setRequestHeader("content-type", "application/x-www-form-urlencoded");
         // Only the first cookie pair is kept, before any attributes. For example "sid=abc;
         // Path=/; HttpOnly" becomes "sid=abc". The value is stored in _cookieString, so later
         // requests in this method and in doSetActiveLicense send the same session.
         _cookieString = conn.getResponseHeader("set-cookie").split(";")[0];
         conn.setRequestHeader("Cookie", _cookieString);
         conn.newRequest("/users/me/licenses?app=Niagara");
         obj = parseWebResponse("Available licenses", conn, false);
         JSONArray licensesArray = obj.getJSONArray("data");
         // The result is {"response":"Success","results":[...]}, where each entry has cryptokey,
         // niagaraLicenseId, projectid, licensename and projectName. doSetActiveLicense reads
         // exactly these keys back from the selected entry, so renaming a key here means renaming
         // it there too. An empty data array gives "results":[].
         String responseJson = "{\"response\":\"" + RESPONSE_SUCCESS + "\",\"results\":[";
         // The delimiter is empty for the first entry and "," afterwards. Two licenses therefore
         // give "[{...},{...}]" with no leading comma.
         String delimiter = "";
         for (int i = 0; i < licensesArray.length(); i++) {
            JSONObject license = (JSONObject) licensesArray.get(i);
            JSONObject project = (JSONObject) license.get(PROJECT_TAG);
            String cryptoKey = license.getString(CRYPTOKEY_TAG);
            responseJson = responseJson + delimiter + "{\"cryptokey\":\"" + cryptoKey
                  + "\",\"niagaraLicenseId\":\"" + license.getString("objectId")
                  + "\",\"projectid\":\"" + project.getString("objectId")
                  + "\",\"licensename\":\"" + license.getString(NAME_TAG)
                  + "\",\"projectName\":\"" + project.getString(NAME_TAG) + "\"}";
            delimiter = ",";
         }
         responseJson = responseJson + "]}";
         return BString.make(responseJson);
      } catch ( Exception argh ) {
         logError(argh);
         return BString.make("{\"response\":\"" + RESPONSE_ERROR + "\",\"message\":\"" + argh.getMessage() + "\"}");
      } finally {
         // The connection is closed on every path, including the early error return.
         if (conn != null) {
            conn.close();
         }
      }
   }

   /*
    * Register this station as a device, pick the commander license of the
    * selected project, register the Niagara license and create the network
    * object in the cloud. On success the credentials are saved and the timers start.
    */
   public BString doSetActiveLicense( BString licenseJson ) {
      HttpsConnection conn = null;
      try {
         // The input is one entry of the "results" array returned by doLogin.
         JSONTokener tokener = new JSONTokener(licenseJson.getString());
         JSONObject license = new JSONObject(tokener);
         String cryptoKey = license.getString(CRYPTOKEY_TAG);
         String niagaraLicenseId = license.getString("niagaraLicenseId");
         String projectId = license.getString("projectid");
         String projectName = license.getString("projectName");
         String licenseName = license.getString("licensename");
         BStation station = Sys.getStation();
         String stationName = station.getStationName();
         // The SystemService is resolved on each call. It supplies the optional hostId and
         // serialNumber properties used below.
         BComponent systemService = BOrd.make("station:|slot:/Services/PlatformServices/SystemService").resolve(station).get().asComponent();

         // Register the device, identified by host id when available
         JSONObject deviceCreationObject = new JSONObject();
         deviceCreationObject.put(REGISTRATION_CODE_TAG, cryptoKey);
         // The device id falls back to the station name when the SystemService has no hostId
         // property. The same value is sent as "deviceId" when the license is registered, so both
         // requests always carry the same id.
         String stationId = stationName;
         Property hostIdProperty = systemService.getProperty("hostId");
         if (hostIdProperty != null) {
            stationId = systemService.getString(hostIdProperty);
         }
         deviceCreationObject.put(ID_TAG, stationId);
         Property serialNumberProperty = systemService.getProperty(SERIAL_NUMBER_TAG);
         if (serialNumberProperty != null) {
            deviceCreationObject.put(SERIAL_NUMBER_TAG, systemService.getString(serialNumberProperty));
         }
         byte[] content = deviceCreationObject.toString().getBytes();
         // This request carries the session cookie kept by doLogin, so a successful login has to
         // come before this action.
         conn = getHttpsConnection("POST", "/api/device", content.length, _cookieString);
         conn.connect(content.length, new ByteArrayInputStream(content));
         JSONObject obj = parseWebResponse("Register device", conn);

         // Find the active commander license of the selected project
         conn.setRequestMethod("GET");
         conn.setRequestHeader("content-length", 0);
         conn.setRequestHeader("content-type", "application/x-www-form-urlencoded");
         conn.setRequestHeader("Cookie", _cookieString);
         conn.setRequestHeader("niagara-module-version", getModuleVersion());
         conn.newRequest("/users/me/activelicenses");
         obj = parseWebResponse("Active Licenseses", conn);
         // This stays empty when no active license belongs to the selected project, and the
         // registration below is then sent with an empty licenseKey. The loop stops at the first
         // license whose project objectId matches.
         String commanderLicenseToUse = "";
         JSONArray activeLicensesArray = obj.getJSONArray("data");
         for (int i = 0; i < activeLicensesArray.length(); i++) {
            JSONObject activeLicense = (JSONObject) activeLicensesArray.get(i);
            JSONObject project = (JSONObject) activeLicense.get(PROJECT_TAG);
            String objectid = project.getString("objectId");
            if (objectid.equals(projectId)) {
               commanderLicenseToUse = activeLicense.getString(CRYPTOKEY_TAG);
               _logger.finest("Commander license to use " + activeLicense.getString(NAME_TAG));
               break;
            }
         }

         // Register the Niagara license and receive the web token
         JSONObject registrationObject = new JSONObject();
         registrationObject.put(NIAGARA_LICENSE_TAG, niagaraLicenseId);
         registrationObject.put("deviceId", stationId);
         registrationObject.put(LICENSE_KEY_TAG, commanderLicenseToUse);
         content = registrationObject.toString().getBytes();
         conn.setRequestMethod("POST");
         conn.setRequestHeader("content-length", content.length);
         conn.setRequestHeader("content-type", "application/json");
         conn.setRequestHeader("Cookie", _cookieString);
         conn.setRequestHeader("niagara-module-version", getModuleVersion());
         conn.newRequest("/api/niagara/registerLicense", content);
         obj = parseWebResponse("Set Commander License", conn);
         // This token authorizes the network creation below. It is saved only after a network id
         // comes back.
         String jwt = obj.getString("jwt");

         // Create the network object for this station
         JSONObject tagsObject = new JSONObject();
         tagsObject.put(DIS_TAG, getNetworkName());
         tagsObject.put(NETWORK_TAG, true);
         tagsObject.put(NIAGARA_TAG, true);
         tagsObject.put(PROTOCOL_TAG, "Niagara");
         tagsObject.put(STATION_NAME_TAG, stationName);
         tagsObject.put(IP_ADDRESS_TAG, Sys.getLocalHost(null).toString().replaceFirst("/", ""));
         tagsObject.put(HOST_ID_TAG, Sys.getHostId());
         tagsObject.put(MODULE_VERSION_TAG, getModuleVersion());
         // Every key in tagsObject has a matching entry here. Text values are typed Str and the
         // true flags are typed Marker, so a new tag also needs its type added here.
         JSONObject tagTypes = new JSONObject();
         tagTypes.put(DIS_TAG, CMDR_STR_TAG);
         tagTypes.put(NETWORK_TAG, CMDR_MARKER_TAG);
         tagTypes.put(NIAGARA_TAG, CMDR_MARKER_TAG);
         tagTypes.put(PROTOCOL_TAG, CMDR_STR_TAG);
         tagTypes.put(STATION_NAME_TAG, CMDR_STR_TAG);
         tagTypes.put(IP_ADDRESS_TAG, CMDR_STR_TAG);
         tagTypes.put(HOST_ID_TAG, CMDR_STR_TAG);
         tagTypes.put(MODULE_VERSION_TAG, CMDR_STR_TAG);
         JSONObject insertNetwork = new JSONObject();
         insertNetwork.put(TAGS_TAG, tagsObject);
         insertNetwork.put(TAGTYPES_TAG, tagTypes);
         content = insertNetwork.toString().getBytes();
         conn.setRequestMethod("POST");
         conn.setRequestHeader("content-length", content.length);
         conn.setRequestHeader("content-type", "application/json");
         // The network object is created with the bearer token, not the session cookie. The cookie
         // header is removed so only the token identifies this request.
         conn.removeRequestHeader("Cookie");
         conn.setRequestHeader("Authorization", "Bearer " + jwt);
         conn.setRequestHeader("niagara-module-version", getModuleVersion());
         conn.newRequest("/api/objects", content.length, new ByteArrayInputStream(content));
         obj = parseWebResponse("Create Niagara Network", conn);
         // The network id is read from results.tags.id. A missing object at either level returns
         // an error JSON instead of an exception.
         JSONObject resultsObject = obj.getJSONObject(RESULTS_TAG);
         if (resultsObject == null) {
            String errorMessage = "Missing results object in response to add network request";
            _logger.severe(errorMessage);
            return BString.make("{\"response\":\"" + RESPONSE_ERROR + "\",\"message\":\"" + errorMessage + "\"}");
         }
         tagsObject = resultsObject.getJSONObject(TAGS_TAG);
         if (tagsObject == null) {
            String errorMessage = "Missing tags object in response to add network request";
            _logger.severe(errorMessage);
            return BString.make("{\"response\":\"" + RESPONSE_ERROR + "\",\"message\":\"" + errorMessage + "\"}");
         }
         String networkId = tagsObject.getString(ID_TAG);
         // Credentials are saved and the timers started only when a non-empty network id comes
         // back. On any earlier failure nothing is stored locally, even though the device and
         // license requests may already have reached the cloud.
         if (networkId != null && !networkId.isEmpty()) {
            saveCredentials(networkId, jwt, licenseName, projectName, cryptoKey);
            // startTimers checks the license again and starts the timers only when networkId and
            // jsonWebToken are both non-empty.
            startTimers(0L);
            return BString.make(getSuccessJson("License registered."));
         }
         String errorMessage = "Network ID is missing or blank in response to add network request";
         _logger.severe(errorMessage);
         return BString.make("{\"response\":\"" + RESPONSE_ERROR + "\",\"message\":\"" + errorMessage + "\"}");
      } catch ( Exception argh ) {
         logError(argh);
         // Exceptions are reported in the same JSON shape as the explicit errors, with the
         // exception message as the text.
         return BString.make("{\"response\":\"" + RESPONSE_ERROR + "\",\"message\":\"" + argh.getMessage() + "\"}");
      } finally {
         if (conn != null) {
            conn.close();
         }
      }
   }
}

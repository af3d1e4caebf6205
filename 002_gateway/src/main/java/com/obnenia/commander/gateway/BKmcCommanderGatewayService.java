/*
 * Connects a station to a cloud server over HTTPS and carries out the work the cloud hands it. The
 * login action returns the user's licenses. setActiveLicense registers the station and stores a
 * network id and a bearer web token, and from then on timers poll with that token. The job timer
 * dispatches each running remote job to device discovery, point discovery, point write, priority
 * read or delayed relinquish, and each handler posts the job back with its results. The lease and
 * point-update timers keep subscribed points leased and push their values in batches, caching
 * failed batches as trend data. The schedule timers pull schedules and events, write and restore
 * point priorities as events start and end, and mirror them into child components and hidden
 * string slots; static maps and lists shared across timer threads are guarded by locking the
 * collection itself.
 */
package com.obnenia.commander.gateway;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONTokener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.control.BBooleanPoint;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BEnumWritable;
import javax.baja.control.BIWritablePoint;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringPoint;
import javax.baja.control.BStringWritable;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.control.util.BBooleanOverride;
import javax.baja.control.util.BEnumOverride;
import javax.baja.control.util.BNumericOverride;
import javax.baja.control.util.BStringOverride;
import javax.baja.driver.BDevice;
import javax.baja.driver.point.BProxyExt;
import javax.baja.license.Feature;
import javax.baja.naming.BIpHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.naming.UnresolvedException;
import javax.baja.net.HttpsConnection;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.nre.security.ClientTlsParameters;
import javax.baja.nre.util.TextUtil;
import javax.baja.registry.ModuleInfo;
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
import javax.baja.sys.Action;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BFormat;
import javax.baja.util.BServiceContainer;
import javax.net.ssl.SSLSocketFactory;

/*
   This service connects the station to the cloud server: it checks the
   kmccontrols gateway license, registers the station with the cloud and
   runs the job, lease, network update and schedule timers.
 */
public class BKmcCommanderGatewayService
   extends BAbstractService {
   /**
    * Session cookie taken from the login response, cut at the first ';' (for example "sid=abc;
    * Path=/" keeps "sid=abc"). It stays empty until doLogin succeeds and is sent only by the
    * registration requests in doSetActiveLicense, which therefore must follow a login in the same
    * run.
    */
   private String _cookieString = "";
   /**
    * Each java.util.Timer runs its tasks on its own background thread. A start method cancels the
    * previous timer of its kind before building a new one, and stopTimers cancels all six. The
    * point-update and next-schedule timers are one-shot and are re-armed by the lease pass and by
    * sortEventsAndSetScheduleEventTimer.
    */
   private Timer _jobTimer = null;
   private Timer _leaseTimer = null;
   private Timer _scheduleCheckTimer = null;
   private Timer _nextScheduleTimer = null;
   private Timer _pointUpdateTimer = null;
   private Timer _networkUpdateTimer = null;
   /**
    * The one instance allowed to run. validInstance claims it under the class lock and stopped
    * releases it. A second service started while this is set is put into fault instead.
    */
   private static BKmcCommanderGatewayService _instance = null;
   private static final Logger _logger = Logger.getLogger("kmc.commander.gateway");
   /**
    * Every request goes to the host in cloudUrl on this port, so cloudUrl must hold only a host
    * name, with no scheme or path.
    */
   private static int HTTPS_PORT = 443;
   /**
    * Delay in milliseconds before the first run of each timer when the station reaches steady
    * state. enabled() and a fresh license registration start the timers with no delay.
    */
   private static long STARTUP_DELAY = 5000L;
   /**
    * JSON field names shared with the cloud server. They must match exactly what the server sends
    * and expects, because lookups such as getString throw when a name is absent.
    */
   private static String REGISTRATION_CODE_TAG = "registrationCode";
   private static String NIAGARA_LICENSE_TAG = "niagaraLicense";
   private static String SERIAL_NUMBER_TAG = "serialNumber";
   private static String LICENSE_KEY_TAG = "licenseKey";
   private static String ID_TAG = "id";
   private static String RESPONSE_SUCCESS = "Success";
   /**
    * Tag type names placed in the tagTypes objects that travel beside each tags object sent to the
    * cloud: CMDR_STR_TAG marks text values and CMDR_MARKER_TAG marks boolean markers.
    * getKindString also reports CMDR_STR_TAG as the kind of enum and string points.
    */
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
   /**
    * Key of the error objects built by getErrorJson and the "response" value in hand-built error
    * strings. Callers test responses with has(RESPONSE_ERROR), so changing it changes how every
    * failure is recognised.
    */
   public static String RESPONSE_ERROR = "errorMessage";

   @Override
   public BIcon getIcon() { return (BIcon) get( icon ); }
   public void setIcon( BIcon v ) { set( icon, v, null ); }

   /**
    * The network id, web token and license key are kept in BPassword slots. Every request builder
    * reads their plain text with getValue, and an empty value means the station is not registered.
    */
   public BPassword getNetworkId() { return (BPassword) get( networkId ); }
   public void setNetworkId( BPassword v ) { set( networkId, v, null ); }

   public BPassword getJsonWebToken() { return (BPassword) get( jsonWebToken ); }
   public void setJsonWebToken( BPassword v ) { set( jsonWebToken, v, null ); }

   /**
    * JSON array text of {timeStamp, job} entries. addCompletedJob appends to it and trims it to
    * maxJobHistory, and an unparsable value is silently replaced by a new array.
    */
   public String getCompletedJobs() { return getString( completedJobs ); }
   public void setCompletedJobs( String v ) { setString( completedJobs, v, null ); }

   /**
    * Upper bound on completedJobs entries. At 0, each new entry is removed as soon as it is
    * appended.
    */
   public int getMaxJobHistory() { return getInt( maxJobHistory ); }
   public void setMaxJobHistory( int v ) { setInt(maxJobHistory, v, null); }

   public String getNetworkName() { return getString( networkName ); }
   public void setNetworkName( String v ) { setString( networkName, v, null ); }

   /**
    * The three intervals are milliseconds and are passed straight to Timer as periods, so a
    * changed value takes effect only when the matching timer is restarted.
    * updatePointUpdateInterval does that for the point interval.
    */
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

   /**
    * Cap on the trendData length in each pushed point object: one fresh sample plus cached samples
    * from failed batches.
    */
   public int getMaxHistoricalValues() { return getInt( maxHistoricalValues ); }
   public void setMaxHistoricalValues( int v ) { setInt(maxHistoricalValues, v, null); }

   public String getModuleVersion() { return getString( moduleVersion ); }
   public void setModuleVersion( String v ) { setString( moduleVersion, v, null ); }

   /**
    * Write levels for Normal, Holiday and Override events. getPriority turns an event's priority
    * name into one of these, and checkAndUpdateNetworkInfo overwrites them from the project
    * settings.
    */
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
   public static final Property icon = newProperty( Flags.HIDDEN, BIcon.make( "module://kmcCommanderGateway/rsc/icon16.png" ), null );

   //endregion Property "icon"

   //region Property "networkId"
   /**
    * Slot for the {@code networkId} that identifies this station's network
    * on the cloud server
    */
   public static final Property networkId = newProperty( Flags.READONLY | Flags.HIDDEN, BPassword.make(""), null );

   //endregion Property "networkId"

   //region Property "jsonWebToken"
   /**
    * Slot for the {@code jsonWebToken} property.
    * The JSON web token is the security token that authenticates this service with the cloud server.
    * @see #getJsonWebToken
    * @see #setJsonWebToken
    */
   public static final Property jsonWebToken = newProperty( Flags.READONLY | Flags.HIDDEN, BPassword.make(""), null );

   //endregion Property "jsonWebToken"

   //region Property "completedJobs"
   /**
    * Slot for the {@code completedJobs} list of jobs already performed.
    * @see #getCompletedJobs
    * @see #setCompletedJobs
    */
   public static final Property completedJobs = newProperty( Flags.HIDDEN, "[]", null );

   //endregion Property "completedJobs"

   //region Property "maxJobHistory"
   /**
    * Slot for the {@code maxJobHistory} property.
    * The maximum number of jobs in the job history we save locally
    * @see #getMaxJobHistory
    * @see #setMaxJobHistory
    */
   public static final Property maxJobHistory = newProperty( Flags.HIDDEN, 10, null );

   //endregion Property "maxJobHistory"

   //region Property "networkName"
   /**
    * Slot for the {@code network name} unique name of the network in the commander cloud
    * @see #getNetworkName()
    * @see #setNetworkName( String v )
    */
   public static final Property networkName = newProperty( Flags.HIDDEN, "", null );

   //endregion Property "networkName"

   //region Property "jobPollingInterval"
   /**
    * Slot for the {@code jobPollingInterval} property.
    * The amount of time we wait between polling for new jobs.
    * @see #getJobPollingInterval
    * @see #setJobPollingInterval
    */
   public static final Property jobPollingInterval = newProperty( Flags.HIDDEN, 15000, null );

   //endregion Property "jobPollingInterval"

   //region Property "pointUpdateInterval"
   /**
    * Slot for the {@code pointUpdateInterval} property.
    * The amount of time we wait between point updates.
    * @see #getPointUpdateInterval
    * @see #setPointUpdateInterval
    */
   public static final Property pointUpdateInterval = newProperty( Flags.HIDDEN, 60000, null );

   //endregion Property "pointUpdateInterval"

   //region Property "schedulePollingInterval"
   /**
    * Slot for the {@code schedulePollingInterval} property.
    * The amount of time between when we re-load the schedule states from the server.
    * default is one minute
    * @see #getSchedulePollingInterval
    * @see #setSchedulePollingInterval
    */
   public static final Property schedulePollingInterval = newProperty( Flags.HIDDEN, 60000, null );

   //endregion Property "schedulePollingInterval"

   //region Property "projectName"
   /**
    * Slot for the {@code projectName} property.
    * The name of the Project attached to our commander license - if any
    * @see #getProjectName
    * @see #setProjectName
    */
   public static final Property projectName = newProperty( Flags.HIDDEN, "None", null );

   //endregion Property "projectName"

   //region Property "lastTx"
   /**
    * Slot for the {@code lastTx} property.
    * The last time we transmitted data to the cloud
    * @see #getLastTx
    * @see #setLastTx
    */
   public static final Property lastTx = newProperty( Flags.HIDDEN, "Never", null );

   //endregion Property "lastTx"

   //region Property "cloudUrl"
   /**
    * The cloud server url
    * Slot for the {@code cloudUrl} property.
    * @see #getCloudUrl()
    * @see #setCloudUrl( String v )
    */
   public static final Property cloudUrl = newProperty( Flags.HIDDEN, "app.service.example", null );

   //endregion Property "cloudUrl"

   //region Property "licenseKey"
   /**
    * The cloud server license key
    */
   public static final Property licenseKey = newProperty( Flags.HIDDEN, BPassword.make(""), null );

   //endregion Property "licenseKey"

   //region Property "licenseName"
   /**
    * The license name we assigned to the registered Niagara License
    */
   public static final Property licenseName = newProperty( Flags.HIDDEN, "None", null );

   //endregion Property "licenseName"

   //region Property "maxHistoricalValues"
   /**
    * Number of historical values for each point
    */
   public static final Property maxHistoricalValues = newProperty( Flags.HIDDEN, 10, null );

   //endregion Property "maxHistoricalValues"

   //region Property "moduleVersion"
   /**
    * Module version is taken from the registered module's vendor version when the service starts
    */
   public static final Property moduleVersion = newProperty( Flags.HIDDEN, "Unknown", null );

   //endregion Property "moduleVersion"

   //region Property "schedulePriority"
   /**
    * Slot for the {@code schedulePriority} property.
    * Default schdule priority
    * @see #getSchedulePriority
    * @see #setSchedulePriority
    */
   public static final Property schedulePriority = newProperty( Flags.HIDDEN, 16, null );

   //endregion Property "schedulePriority"

   //region Property "schedulePriorityHoliday"
   /**
    * Slot for the {@code schedulePriorityHoliday} property.
    * Schedule priority for holidays
    * @see #getSchedulePriorityHoliday
    * @see #setSchedulePriorityHoliday
    */
   public static final Property schedulePriorityHoliday = newProperty( Flags.HIDDEN, 15, null );

   //endregion Property "schedulePriorityHoliday"

   //region Property "schedulePriorityOverride"
   /**
    * Slot for the {@code schedulePriorityOverride} property.
    * Schedule priority for overrides
    * @see #getSchedulePriorityOverride
    * @see #setSchedulePriorityOverride
    */
   public static final Property schedulePriorityOverride = newProperty( Flags.HIDDEN, 8, null );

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
   public static final Action login = newAction( Flags.HIDDEN, new BKmcCredentials(), null );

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
   public static final Action clearLocalLicense = newAction( Flags.HIDDEN, null );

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


   /**
    * Wraps doIsRegistered, which reports true once the stored web token is non-blank after
    * trimming.
    */
   public BBoolean isRegistered() { return (BBoolean)invoke( isRegistered, null, null );}
   //endregion Action "isRegistered"

   @Override
   public Type getType() { return TYPE; }
   /**
    * Type handle loaded from this class; getType and getServiceTypes both return it.
    */
   public static final Type TYPE = Sys.loadType( BKmcCommanderGatewayService.class );

   /**
    * Lets the station find this service by its own type through the service lookup.
    */
   public Type[] getServiceTypes() {
      return new Type[] { TYPE };
   }

   /**
    * This service may only be placed in a service container.
    */
   public boolean isParentLegal( BComponent parent ) {
      // A null or non-container parent falls to false, so the framework refuses to place the
      // service anywhere but a service container.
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
      // Marks the service down and records the cause as its fault text. It is called when the
      // cloud host cannot be reached; the next successful connect calls configOk.
      setStatus( BStatus.make( BStatus.DOWN ) );
      setFaultCause( cause );
   }

   @Override
   /*
    * Start this service and record the module version
    */
   public void started() throws Exception {
      // validInstance faults a second copy of the service, but its result is not checked here, so
      // the module version is still read and the normal start continues.
      validInstance();
      // The vendor version read here becomes the niagara-module-version header on every request
      // and the moduleVersion tag of the network object, so it must be set before any timer runs.
      ModuleInfo mi = Sys.getRegistry().getModule("kmcCommanderGateway", RuntimeProfile.rt);
      setModuleVersion(mi.getVendorVersion().toString());
      super.started();
   }

   @Override
   public void atSteadyState() throws Exception {
      // Timers start here only when the service is enabled, and STARTUP_DELAY gives the station a
      // few seconds before the first cloud calls.
      super.atSteadyState();
      if (getEnabled()) {
         startTimers(STARTUP_DELAY);

      }
   }

   @Override
   public void enabled() {
      // Starts the timers immediately. startTimers applies its own license and registration
      // checks, so enabling an unregistered service only refreshes the status.
      startTimers(0);
      _logger.finest("KMC Commander Gateway Service is enabled.");
      super.enabled();
   }

   @Override
   public void disabled() {
      // Cancels the polling and schedule timers. Relinquish timers in _relinquishTimers are
      // separate and still fire after the service is disabled.
      stopTimers();
      _logger.finest("KMC Commander Gateway Service is disabled.");
      super.disabled();
   }

   /**
    * The license check comes first: without the license feature the service goes to fault and
    * nothing else runs. Otherwise configOk clears any earlier fault before the registration check.
    */
   private void startTimers(long delay) {
      if(!doIsLicenseValid().getBoolean()) {
         configFail("KMC Commander Gateway Service is not licensed.");
         return;
      } else {
         configOk();
      }
      // Makes sure the local cloud user exists before any job needs its context. A failure here is
      // only logged, and the timers still start.
      try {
         getCmdrUser();
      } catch ( Exception argh) {
         logError( argh );
      }
      // The timers only run once the station is registered with the cloud
      if(getNetworkId().getValue().isEmpty() || getJsonWebToken().getValue().isEmpty()) {
         setProjectName("None");
         return;
      } else {
         // Cached subscriptions and stored schedules are loaded before the timers start, so the
         // first lease pass has points to lease and stored events can fire before the first
         // schedule poll returns. The point-update timer is not started here; each lease pass
         // schedules it.
         loadCachedPointSubscriptions();
         loadSchedulesFromProperties();
         startJobTimer(delay);
         startLeaseTimer(delay);
         startNetworkUpdateTimer(delay);
         startScheduleCheckTimer(delay);
      }
   }

   /**
    * Cancels all six timers, including the one-shot point-update and next-event timers that other
    * methods create.
    */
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
      // Releases the instance slot only if this object holds it, so stopping a faulted duplicate
      // leaves the working service registered.
      stopTimers();
      if (_instance == this)
         _instance = null;
      super.stopped();
   }

   /**
    * Returns FALSE when the feature is absent. Otherwise Feature.check throws if the license does
    * not allow the feature, and any exception also yields FALSE.
    */
   public BBoolean doIsLicenseValid() {
      try {
         Feature feature = getLicenseFeature();
         if (feature == null) {
            return BBoolean.FALSE;
         }

         // check() either returns normally or throws, so reaching the next line means the feature
         // is usable.
         feature.check();
         return BBoolean.TRUE;
      }
      catch (Exception argh) {
         return BBoolean.FALSE;
      }
   }

   public final Feature getLicenseFeature() {
      // Vendor and feature names must match those in the station's license file for the lookup to
      // find the feature.
      return Sys.getLicenseManager().getFeature("kmccontrols", "kmcCmdrGateway");
   }


   /**
    * Builds a connection but does not open it. The caller connects, or reuses it through
    * newRequest. The path may carry a query string. Any failure is logged and null is returned.
    */
   protected HttpsConnection getHttpsConnection(String httpMethod, String path, int contentLength) {
      try {
         // cloudUrl is used as a bare host; the scheme and port come from HttpsConnection and
         // HTTPS_PORT.
         BIpHost host = new BIpHost(getCloudUrl());
         HttpsConnection httpsConnection = new HttpsConnection(host, HTTPS_PORT, path, getSSLSocketFactory());
         httpsConnection.setFollowRedirects(true);
         httpsConnection.setRequestMethod(httpMethod);
         httpsConnection.setRequestHeader("content-length", contentLength);
         // GET requests are labelled form-encoded and every other method JSON. Reused connections
         // set these headers again by hand before each newRequest.
         httpsConnection.setRequestHeader("content-type", (httpMethod.equals("GET") ? "application/x-www-form-urlencoded" : "application/json"));
         httpsConnection.setRequestHeader("niagara-module-version", getModuleVersion());
         return httpsConnection;
      } catch ( Exception argh ) {
         logError(argh);
      }

      return null;
   }


   /**
    * Same as the three-argument form, plus the session cookie from _cookieString, which doLogin
    * must have set.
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
      // Declared before the try so the finally block can close whatever connection was opened,
      // including on the early error return.
      HttpsConnection conn = null;
      try {
         // The body is sent as UTF-8 bytes so that content-length counts bytes; a password with
         // non-ASCII characters is longer in bytes than in characters.
         JSONObject loginJson = new JSONObject();
         loginJson.put("email", credentials.getEmail());
         loginJson.put("password", credentials.getPassword().getValue());
         byte[] content = loginJson.toString().getBytes(StandardCharsets.UTF_8);
         conn = getHttpsConnection("POST", "/api/login", content.length);
         // Sends the body and waits for the reply; parseWebResponse then reads the response stream
         // of this same connection.
         conn.connect(content.length, new ByteArrayInputStream(content));
         JSONObject obj = parseWebResponse("Login", conn);
         // A rejected login returns {"response":"errorMessage","message":"..."}. JSONObject.quote
         // escapes the server's text, so quotes in it cannot break the JSON.
         if (obj.has(RESPONSE_ERROR)) {
            String errorJson = "{\"response\":\"" + RESPONSE_ERROR + "\",\"message\":" + JSONObject.quote(obj.getString(RESPONSE_ERROR)) + "}";
            _logger.severe(errorJson);
            return BString.make(errorJson);
         }

         // The same connection is turned into a GET for the next request, so the method, length
         // and type headers from the POST must be reset before newRequest.
         conn.setRequestMethod("GET");
         conn.setRequestHeader("content-length", 0);
         conn.setRequestHeader("content-type", "application/x-www-form-urlencoded");
         // The cookie must be read from the login response before newRequest replaces it, because
         // the license listing is authorized by this session cookie rather than a token.
         _cookieString = conn.getResponseHeader("set-cookie").split(";")[0];
         conn.setRequestHeader("Cookie", _cookieString);
         conn.newRequest("/users/me/licenses?app=Niagara");
         // logit is false, so this response is parsed but not written to the log.
         obj = parseWebResponse("Available licenses", conn, false);
         JSONArray licensesArray = obj.getJSONArray("data");
         // Builds the result text by hand, with one object per license carrying its cryptokey, the
         // license and project object ids and both names. The delimiter is empty for the first
         // entry and a comma after it, so two licenses give
         // {"response":"Success","results":[{...},{...}]}.
         String responseJson = "{\"response\":\"" + RESPONSE_SUCCESS + "\",\"results\":[";
         String delimiter = "";
         for (int i = 0; i < licensesArray.length(); i++) {
            JSONObject license = (JSONObject) licensesArray.get(i);
            JSONObject project = (JSONObject) license.get(PROJECT_TAG);
            String cryptoKey = license.getString(CRYPTOKEY_TAG);
            responseJson = responseJson + delimiter + "{\"cryptokey\":" + JSONObject.quote(cryptoKey)
                  + ",\"niagaraLicenseId\":" + JSONObject.quote(license.getString("objectId"))
                  + ",\"projectid\":" + JSONObject.quote(project.getString("objectId"))
                  + ",\"licensename\":" + JSONObject.quote(license.getString(NAME_TAG))
                  + ",\"projectName\":" + JSONObject.quote(project.getString(NAME_TAG)) + "}";
            delimiter = ",";
         }
         responseJson = responseJson + "]}";
         return BString.make(responseJson);
      } catch ( Exception argh ) {
         logError(argh);
         // Any exception, including a missing field in a license entry, becomes an error JSON
         // string, so the caller always gets JSON back.
         return BString.make("{\"response\":\"" + RESPONSE_ERROR + "\",\"message\":" + JSONObject.quote(argh.getMessage()) + "}");
      } finally {
         // Closes the connection on every path, including the early return after a rejected login.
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
      // Declared before the try so the finally block can close it after any of the four requests
      // below fails.
      HttpsConnection conn = null;
      try {
         // Expects one entry from the doLogin results. All five keys are read with getString, so a
         // missing key throws and becomes an error JSON.
         JSONTokener tokener = new JSONTokener(licenseJson.getString());
         JSONObject license = new JSONObject(tokener);
         String cryptoKey = license.getString(CRYPTOKEY_TAG);
         String niagaraLicenseId = license.getString("niagaraLicenseId");
         String projectId = license.getString("projectid");
         String projectName = license.getString("projectName");
         String licenseName = license.getString("licensename");
         BStation station = Sys.getStation();
         String stationName = station.getStationName();
         // The platform SystemService provides the host id and serial number. If this ord does not
         // resolve, the exception ends registration with an error JSON.
         BComponent systemService = BOrd.make("station:|slot:/Services/PlatformServices/SystemService").resolve(station).get().asComponent();

         // Register the device, identified by host id when available
         JSONObject deviceCreationObject = new JSONObject();
         deviceCreationObject.put(REGISTRATION_CODE_TAG, cryptoKey);
         // The station name is the device id only when the SystemService has no hostId slot. The
         // chosen id is sent twice: as the device id here and as deviceId in the license
         // registration.
         String stationId = stationName;
         Property hostIdProperty = systemService.getProperty("hostId");
         if (hostIdProperty != null) {
            stationId = systemService.getString(hostIdProperty);
         }
         deviceCreationObject.put(ID_TAG, stationId);
         // The serial number is added only when the slot exists, so the device body may carry just
         // the code and id.
         Property serialNumberProperty = systemService.getProperty(SERIAL_NUMBER_TAG);
         if (serialNumberProperty != null) {
            deviceCreationObject.put(SERIAL_NUMBER_TAG, systemService.getString(serialNumberProperty));
         }
         byte[] content = deviceCreationObject.toString().getBytes(StandardCharsets.UTF_8);
         // This request and the next two are authorized by the session cookie from doLogin, not by
         // a token.
         conn = getHttpsConnection("POST", "/api/device", content.length, _cookieString);
         conn.connect(content.length, new ByteArrayInputStream(content));
         // The registration reply is only logged by parseWebResponse; the flow goes on to the
         // license lookup whether or not it reported an error.
         JSONObject obj = parseWebResponse("Register device", conn);

         // Find the active commander license of the selected project
         conn.setRequestMethod("GET");
         // Resets the reused connection to a bodyless GET, because it still carries the POST's
         // length and JSON type.
         conn.setRequestHeader("content-length", 0);
         conn.setRequestHeader("content-type", "application/x-www-form-urlencoded");
         conn.setRequestHeader("Cookie", _cookieString);
         conn.setRequestHeader("niagara-module-version", getModuleVersion());
         conn.newRequest("/users/me/activelicenses");
         obj = parseWebResponse("Active Licenseses", conn);
         // Stays empty when no active license belongs to the selected project, and the empty key
         // is then sent in the registration. The loop stops at the first match.
         String commanderLicenseToUse = "";
         JSONArray activeLicensesArray = obj.getJSONArray("data");
         for (int i = 0; i < activeLicensesArray.length(); i++) {
            JSONObject activeLicense = (JSONObject) activeLicensesArray.get(i);
            JSONObject project = (JSONObject) activeLicense.get(PROJECT_TAG);
            String objectid = project.getString("objectId");
            // Matching is by project object id, so the first active license of the chosen project
            // wins even if the project has several.
            if (objectid.equals(projectId)) {
               commanderLicenseToUse = activeLicense.getString(CRYPTOKEY_TAG);
               _logger.finest("Commander license to use " + activeLicense.getString(NAME_TAG));
               break;
            }
         }

         // Register the Niagara license and receive the web token
         JSONObject registrationObject = new JSONObject();
         // Ties the selected station license to the device id used above and to the project
         // license found in the loop.
         registrationObject.put(NIAGARA_LICENSE_TAG, niagaraLicenseId);
         registrationObject.put("deviceId", stationId);
         registrationObject.put(LICENSE_KEY_TAG, commanderLicenseToUse);
         content = registrationObject.toString().getBytes(StandardCharsets.UTF_8);
         conn.setRequestMethod("POST");
         conn.setRequestHeader("content-length", content.length);
         conn.setRequestHeader("content-type", "application/json");
         conn.setRequestHeader("Cookie", _cookieString);
         conn.setRequestHeader("niagara-module-version", getModuleVersion());
         // This newRequest overload takes the body bytes directly, and the length header is set
         // from the same array just before it.
         conn.newRequest("/api/niagara/registerLicense", content);
         obj = parseWebResponse("Set Commander License", conn);
         // The web token that authorizes every later call. getString throws if the reply lacks it,
         // and the catch turns that into an error JSON.
         String jwt = obj.getString("jwt");

         // Create the network object for this station
         JSONObject tagsObject = new JSONObject();
         // Network object tags: a display name, network and niagara markers, the protocol, and the
         // station's name, IP address, host id and module version. checkAndUpdateNetworkInfo later
         // compares the last four with the station.
         tagsObject.put(DIS_TAG, getNetworkName());
         tagsObject.put(NETWORK_TAG, true);
         tagsObject.put(NIAGARA_TAG, true);
         tagsObject.put(PROTOCOL_TAG, "Niagara");
         tagsObject.put(STATION_NAME_TAG, stationName);
         tagsObject.put(IP_ADDRESS_TAG, Sys.getLocalHost(null).getHostAddress());
         tagsObject.put(HOST_ID_TAG, Sys.getHostId());
         tagsObject.put(MODULE_VERSION_TAG, getModuleVersion());
         // Gives each tag above its type, Str for text and Marker for the two flags, so the key
         // sets of the two objects match.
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
         content = insertNetwork.toString().getBytes(StandardCharsets.UTF_8);
         conn.setRequestMethod("POST");
         conn.setRequestHeader("content-length", content.length);
         conn.setRequestHeader("content-type", "application/json");
         // The cookie is dropped and the new bearer token is used from here on. All timer-driven
         // requests authorize the same way, with the stored token.
         conn.removeRequestHeader("Cookie");
         conn.setRequestHeader("Authorization", "Bearer " + jwt);
         conn.setRequestHeader("niagara-module-version", getModuleVersion());
         conn.newRequest("/api/objects", content.length, new ByteArrayInputStream(content));
         obj = parseWebResponse("Create Niagara Network", conn);
         // The new network's id is nested in results.tags.id; each missing level gives its own
         // error JSON and logged message.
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
         // Credentials are saved and the timers started only when a non-empty network id comes
         // back. A blank id ends the call with an error, and nothing is stored.
         String networkId = tagsObject.getString(ID_TAG);
         if (networkId != null && !networkId.isEmpty()) {
            saveCredentials(networkId, jwt, licenseName, projectName, cryptoKey);
            startTimers(0L);
            return BString.make(getSuccessJson("License registered."));
         }
         String errorMessage = "Network ID is missing or blank in response to add network request";
         _logger.severe(errorMessage);
         return BString.make("{\"response\":\"" + RESPONSE_ERROR + "\",\"message\":\"" + errorMessage + "\"}");
      } catch ( Exception argh ) {
         logError(argh);
         return BString.make("{\"response\":\"" + RESPONSE_ERROR + "\",\"message\":" + JSONObject.quote(argh.getMessage()) + "}");
      } finally {
         if (conn != null) {
            conn.close();
         }
      }
   }

    /**
     * License key sent with each batch point update. It is set from older-style project settings
     * or from the licenseKey of the points of interest fetched for each device.
     */
    private String _licenseKey = "";

    /**
     * Time of the last lease pass, starting at construction. updatePointUpdateInterval uses it to
     * keep the lease schedule in phase when the interval changes.
     */
    private long _lastLeaseTime = new Date().getTime();

    /**
     * Station name, IP address, host id and module version as last read from the cloud network
     * object. They start empty, so the first network check after a restart always queries the
     * network object.
     */
    private String _hostIdInCloud = "";

    private String _ipAddressInCloud = "";

    private String _stationNameInCloud = "";

    private String _moduleVersionInCloud = "";

    /**
     * Milliseconds from just before connect() to just after it in the last job poll, so it covers
     * the handshake and the wait for the response.
     */
    private long _latency = 0;

    /**
     * Static map from point ord (for example "station:|slot:/Drivers/Net/Dev1/points/T") to its
     * subscription JSON. getAndUpdateSubscriptions replaces it wholesale, and it is persisted in
     * the hidden pointsOfInterest slot.
     */
    private static HashMap<String, JSONObject> _subscribedPoints = new HashMap<>();

    /**
     * Ten seconds: the shortest lease timer period, and the gap between a lease pass and the point
     * update that follows it, giving leased points time to refresh before they are read.
     */
    private static long LEASE_PREFETCH_TIME = 10 * 1000;

    /**
     * Network and project settings are checked every 900000 ms, that is every 15 minutes.
     */
    private static long NETWORK_UPDATE_INTERVAL = 900000L;

    /**
     * Values of a remote job's function tag that getCloudJobs dispatches on. Any other value is
     * ignored.
     */
    private static String DISCOVER_NETWORK_FUNCTION_NAME = "discoverNetwork";

    private static String DISCOVER_POINTS_FOR_DEVICE_FUNCTION_NAME = "deviceObjects";

    private static String WRITE_POINT_TASK = "updatePointTask";

    private static String GET_PRIORITY_TASK = "getPriorityArrayTask";

    private static String RELINQUISH_POINT_TASK = "relinquishPointTask";

    /**
     * Charset name "UTF-8", as URLEncoder.encode and InputStreamReader take a name rather than a
     * Charset here.
     */
    private static String UTF8 = StandardCharsets.UTF_8.toString();

    private static String RUNNING_TAG = "running";

    private static String SUCCESS_MESSAGE = "successMessage";

    private static String SCHEDULE_TAG = "schedule";

    /**
     * Names of the three schedule write levels in project settings. Their values arrive as strings
     * and are parsed with Integer.parseInt.
     */
    private static String SCHEDULE_PRIORITY_HOLIDAY_TAG = "defaultScheduleWriteHolidayPriority";

    private static String SCHEDULE_PRIORITY_OVERRIDE_TAG = "defaultScheduleWriteOverridePriority";

    private static String SCHEDULE_PRIORITY_TAG = "defaultScheduleWritePriority";

    private static String RESPONSE_TAG = "response";

    private static String NETWORK_REF_TAG = "networkRef";

    private static String FUNCTION_TAG = "function";

    /**
     * Project or network setting that drives updatePointUpdateInterval, in milliseconds.
     */
    private static String MIN_POINT_UPDATE_INTERVAL_TAG = "minimumPointUpdateInterval";

    /**
     * Logged at info level each time a poll finds no network id or token, which happens when the
     * timers run after clearLocalLicense or before registration.
     */
    public static String NOT_LICENSED_MESSAGE = "KMC Commander Gateway Service not licensed.";

    /**
     * Clear local license and all stored info
     */
    public BString doClearLocalLicense() {
        // Timers are cancelled before the credentials are blanked, so no scheduled poll starts
        // with half-cleared values. Relinquish timers and the cached points and schedules are left
        // as they are.
        stopTimers();

        setNetworkId(BPassword.make(""));
        setJsonWebToken(BPassword.make(""));
        setProjectName("None");
        setLicenseName("None");
        setLicenseKey(BPassword.make(""));
        // Saving the station makes the blanked credentials persist across a restart.
        Sys.getStation().save();
        String message = "Local license has been cleared.";
        _logger.finest( message );

        return BString.make(getSuccessJson(message));
    }

    /**
     * Returns json table of subscribed points.
     */
    public BString doGetPoints() {
        // Wraps every cached subscription JSON into {"response":"Success","results":[...]}. Order
        // follows the HashMap and is not fixed.
        JSONArray jsonArray = new JSONArray();
        Iterator<String> pointIterator = _subscribedPoints.keySet().iterator();
        while (pointIterator.hasNext()) {
            JSONObject entry = _subscribedPoints.get(pointIterator.next());
            jsonArray.put(entry);
        }
        JSONObject resultJson = new JSONObject();
        resultJson.put(RESPONSE_TAG, "Success");
        resultJson.put(RESULTS_TAG, jsonArray);
        return BString.make(resultJson.toString());
    }

    public BString doGetStationName() {
        return BString.make(Sys.getStation().getStationName());
    }

    /**
     * The long latency is cast to int, which is exact for any realistic round trip.
     */
    public BInteger doGetLatency() {
        return BInteger.make((int) _latency);
    }

    /**
     * Trimming makes a whitespace-only token count as not registered.
     */
    public BBoolean doIsRegistered() {
        return BBoolean.make(! getJsonWebToken().getValue().trim().isEmpty());
    }

    /**
     * Timer.schedule with a period runs with fixed delay, so a slow poll pushes the next one back
     * rather than stacking runs. Each run calls getCloudJobs, which checks registration itself.
     */
    private void startJobTimer(long delay) {
        stopTimer(_jobTimer);
        _jobTimer = new Timer();
        _jobTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getCloudJobs();
            }
        }, delay, getJobPollingInterval());
    }

    /**
     * A null timer is ignored. cancel() drops pending runs but lets a task that is already running
     * finish.
     */
    private void stopTimer( Timer timer) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * The period is the larger of LEASE_PREFETCH_TIME and the point interval: an interval of 60000
     * gives 60000, and 5000 gives 10000. It is read once here, so a later change needs a restart,
     * which updatePointUpdateInterval performs.
     */
    private void startLeaseTimer(long delay) {
        stopTimer(_leaseTimer);

        long pointUpdateInterval = getPointUpdateInterval();
        _leaseTimer = new Timer();
        _leaseTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                leaseSubscribedPoints();
            }
        }, delay, LEASE_PREFETCH_TIME > pointUpdateInterval ? LEASE_PREFETCH_TIME : pointUpdateInterval );
    }

    /**
     * Leases every subscribed point for 30 s longer than the point interval (60000 gives 90000
     * ms), so a point stays leased until the following pass. A failure on one ord is logged, and
     * the loop moves on to the next.
     */
    private void leaseSubscribedPoints() {
        Iterator<String> pointIterator = _subscribedPoints.keySet().iterator();
        while (pointIterator.hasNext()) {
            try {
                String ord = pointIterator.next();
                // Any ord that does not resolve to a control point, such as a removed slot, is
                // skipped without a lease.
                BObject resolvedObject = BOrd.make(ord).resolve().get();
                if (resolvedObject instanceof BControlPoint) {
                    ((BControlPoint) resolvedObject).lease(1, getPointUpdateInterval() + 30000L);
                }
            } catch (Exception argh) {
                _logger.warning("Prelease failed: " + argh);
            }
        }
        // The lease time is recorded before the point update is scheduled, so
        // updatePointUpdateInterval measures elapsed time from this pass.
        _lastLeaseTime = new Date().getTime();
        // One point update runs LEASE_PREFETCH_TIME after each lease pass, so the lease timer also
        // paces the pushes to the cloud.
        startPointUpdateTimer(LEASE_PREFETCH_TIME);
    }

    /**
     * Runs checkAndUpdateNetworkInfo every 15 minutes, starting after the given delay.
     */
    private void startNetworkUpdateTimer(long delay) {
        stopTimer(_networkUpdateTimer);
        _networkUpdateTimer = new Timer();
        _networkUpdateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkAndUpdateNetworkInfo();
            }
        }, delay, NETWORK_UPDATE_INTERVAL);
    }

    /**
     * Polls cloud schedules at schedulePollingInterval. sortEventsAndSetScheduleEventTimer only
     * arms a precise event timer for events due before the next poll.
     */
    private void startScheduleCheckTimer(long delay) {
        stopTimer(_scheduleCheckTimer);
        _scheduleCheckTimer = new Timer();
        _scheduleCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getSchedulesFromCloud();
            }
        }, delay, getSchedulePollingInterval());
    }

    /**
     * One-shot timer that runs executeEvents once, after the given number of milliseconds.
     */
    private void startNextScheduleTimer(long interval) {
        stopTimer(_nextScheduleTimer);
        _nextScheduleTimer = new Timer();
        _nextScheduleTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                executeEvents();
            }
        }, interval);
    }

    /**
     * Only a changed interval restarts the lease timer. The first run is moved to keep the lease
     * rhythm: last lease 20 s ago and a new interval of 60 s gives a delay of 40 s, while 70 s
     * elapsed gives 0.
     */
    private void updatePointUpdateInterval(long newUpdateInterval) {
        long oldUpdateInterval = getPointUpdateInterval();
        if( oldUpdateInterval != newUpdateInterval ) {
            setPointUpdateInterval( newUpdateInterval );
            long elapsed = new Date().getTime() - _lastLeaseTime;
            // The subtraction is safe because the elapsed time is less than the new interval on
            // this side of the test.
            startLeaseTimer(elapsed > newUpdateInterval ? 0 : newUpdateInterval - elapsed);
        }
    }

    /**
     * Handles the older reply layout, which has a top-level tags object. It returns true when that
     * layout was present, so the caller skips the newer project, network and schedule sections.
     */
    private boolean checkOldProjectSettings(JSONObject projectResponse) {

        // A non-numeric priority string makes Integer.parseInt throw. The exception leaves through
        // the caller's catch, and the license and network steps of that run are skipped.
        if( projectResponse.has(TAGS_TAG) ) {
            if( projectResponse.has( LICENSE_KEY_TAG ) ) {
                _licenseKey = projectResponse.getString( LICENSE_KEY_TAG );
            } else {
                _logger.warning("Project settings is missing '" + LICENSE_KEY_TAG + "'.");
            }
            JSONObject tagsObject = projectResponse.getJSONObject(TAGS_TAG);
            if (tagsObject.has(DIS_TAG)) {
                setProjectName( tagsObject.getString(DIS_TAG ) );
            } else {
                _logger.severe("Project settings is missing '" + DIS_TAG + "'.");
            }
            if (tagsObject.has(MIN_POINT_UPDATE_INTERVAL_TAG)) {
                updatePointUpdateInterval(tagsObject.getLong(MIN_POINT_UPDATE_INTERVAL_TAG));
            } else {
                _logger.severe("Project settings is missing '" + MIN_POINT_UPDATE_INTERVAL_TAG + "'.");
            }
            if (tagsObject.has(SCHEDULE_PRIORITY_TAG)) {
                String priorityString = tagsObject.getString(SCHEDULE_PRIORITY_TAG);
                // Priorities arrive as strings, so "16" becomes 16. Each missing entry is logged
                // and leaves the stored property unchanged.
                setSchedulePriority(Integer.parseInt(priorityString));
            } else {
                _logger.severe("Project settings is missing '" + SCHEDULE_PRIORITY_TAG + "'.");
            }
            if (tagsObject.has(SCHEDULE_PRIORITY_HOLIDAY_TAG)) {
                String priorityString = tagsObject.getString(SCHEDULE_PRIORITY_HOLIDAY_TAG);
                setSchedulePriorityHoliday(Integer.parseInt(priorityString));
            } else {
                _logger.severe("Project settings is missing '" + SCHEDULE_PRIORITY_HOLIDAY_TAG + "'.");
            }
            if (tagsObject.has(SCHEDULE_PRIORITY_OVERRIDE_TAG)) {
                String priorityString = tagsObject.getString(SCHEDULE_PRIORITY_OVERRIDE_TAG);
                setSchedulePriorityOverride(Integer.parseInt(priorityString));
            } else {
                _logger.severe("Project settings is missing '" + SCHEDULE_PRIORITY_OVERRIDE_TAG + "'.");
            }
            return true;
        }
        return false;
    }

    /**
     * Fetches the project settings, then the active license name, then, only when the station's
     * identity differs from the cached cloud copy, the network object. It posts the network object
     * back only when the cloud values also differ.
     */
    private void checkAndUpdateNetworkInfo() {
        HttpsConnection conn = null;
        try {
            conn = getHttpsConnection("GET", "/settings/project", 0 );
            conn.setRequestHeader("Authorization", "Bearer " + getJsonWebToken().getValue());
            // A bodyless GET authorized by the stored bearer token. configOk runs once it returns
            // without throwing, clearing an earlier down state.
            conn.connect();
            configOk();
            JSONObject projectResponse = parseWebResponse("Get Project Info", conn);

            // The newer layout keeps the project name, the point interval and the priorities in
            // separate project, network and schedule sections. Each missing part is logged and
            // skipped.
            if( ! checkOldProjectSettings(projectResponse) ) {
                if (projectResponse.has(PROJECT_TAG)) {
                    JSONObject projectJson = projectResponse.getJSONObject(PROJECT_TAG);
                    if (projectJson.has(NAME_TAG)) {
                        setProjectName(projectJson.getString(NAME_TAG));
                    } else {
                        _logger.severe("'" + PROJECT_TAG + "' section is missing '" + NAME_TAG + "'.");
                    }
                } else {
                    _logger.severe("Project settings is missing '" + PROJECT_TAG + "' section.");
                }
                if (projectResponse.has(NETWORK_TAG)) {
                    JSONObject networkJson = projectResponse.getJSONObject(NETWORK_TAG);
                    if (networkJson.has(MIN_POINT_UPDATE_INTERVAL_TAG)) {
                        updatePointUpdateInterval(networkJson.getLong(MIN_POINT_UPDATE_INTERVAL_TAG));
                    } else {
                        _logger.severe("'" + NETWORK_TAG + "' section is missing " + MIN_POINT_UPDATE_INTERVAL_TAG + ".");
                    }
                } else {
                    _logger.severe("Project settings is missing '" + NETWORK_TAG + "' section.");
                }
                if (projectResponse.has(SCHEDULE_TAG)) {
                    JSONObject scheduleJson = projectResponse.getJSONObject(SCHEDULE_TAG);
                    if (scheduleJson.has(SCHEDULE_PRIORITY_TAG)) {
                        String priorityString = scheduleJson.getString(SCHEDULE_PRIORITY_TAG);
                        setSchedulePriority(Integer.parseInt(priorityString));
                    } else {
                        _logger.severe("'" + SCHEDULE_TAG + "' is missing '" + SCHEDULE_PRIORITY_TAG + "'.");
                    }
                    if (scheduleJson.has(SCHEDULE_PRIORITY_HOLIDAY_TAG)) {
                        String priorityString = scheduleJson.getString(SCHEDULE_PRIORITY_HOLIDAY_TAG);
                        setSchedulePriorityHoliday(Integer.parseInt(priorityString));
                    } else {
                        _logger.severe("'" + SCHEDULE_TAG + "' is missing '" + SCHEDULE_PRIORITY_HOLIDAY_TAG + "'.");
                    }
                    if (scheduleJson.has(SCHEDULE_PRIORITY_OVERRIDE_TAG)) {
                        String priorityString = scheduleJson.getString(SCHEDULE_PRIORITY_OVERRIDE_TAG);
                        setSchedulePriorityOverride(Integer.parseInt(priorityString));
                    } else {
                        _logger.severe("'" + SCHEDULE_TAG + "' is missing '" + SCHEDULE_PRIORITY_OVERRIDE_TAG + "'.");
                    }
                } else {
                    _logger.severe("Project settings is missing '" + SCHEDULE_TAG + "' section.");
                }
            }

            // The connection is reused for the license query, so its headers are set again before
            // newRequest.
            conn.setRequestHeader("content-length", 0);
            conn.setRequestHeader("content-type", "application/x-www-form-urlencoded");
            conn.setRequestHeader("Authorization", "Bearer " + getJsonWebToken().getValue());
            conn.setRequestHeader("niagara-module-version", getModuleVersion() );
            // The stored license key selects the station's license. The first entry of data
            // supplies the license name.
            conn.newRequest("/users/me/activelicenses?app=Niagara&cryptokey=" + getLicenseKey().getValue());
            JSONObject licenseResult = parseWebResponse("Get License Info", conn);
            if( licenseResult.has("data") ) {
                JSONArray dataArray = licenseResult.getJSONArray("data");
                // An empty data array or a missing name leaves licenseName unchanged and only logs
                // the cause.
                if (dataArray.length() > 0) {
                    JSONObject networkLicense = dataArray.getJSONObject(0);
                    if( networkLicense.has(NAME_TAG) ) {
                        setLicenseName(networkLicense.getString(NAME_TAG));
                    } else {
                        _logger.severe("License info does not contain 'name' field.");
                    }
                } else {
                    _logger.severe("License info data array is empty");
                }
            } else {
                _logger.severe("License info does not contain data");
            }

            // The station's current identity, compared with the cached cloud copy to decide
            // whether the network object needs a refresh.
            BStation station = Sys.getStation();
            String stationName = station.getStationName();
            // The address alone, without the host name that the local host text carries.
            String ipAddress = Sys.getLocalHost(null).getHostAddress();
            String hostId = Sys.getHostId();
            String moduleVersion = getModuleVersion();

            // When all four values match the cache, no network query is made. The cache starts
            // empty, so the first run after a restart always goes on to query.
            if ((_stationNameInCloud.equals(stationName)) &&
                    (_ipAddressInCloud.equals(ipAddress)) &&
                    (_hostIdInCloud.equals(hostId)) &&
                    (_moduleVersionInCloud.equals(moduleVersion))) {
                return;
            }

            // Query "network and id==<networkId>" is URL-encoded, so spaces become '+' and '='
            // becomes "%3D".
            String networkQuery = "network and id==" + getNetworkId().getValue();
            networkQuery = URLEncoder.encode(networkQuery, UTF8);
            conn.setRequestMethod("GET");
            conn.setRequestHeader("content-length", 0);
            conn.setRequestHeader("content-type", "application/x-www-form-urlencoded");
            conn.setRequestHeader("Authorization", "Bearer " + getJsonWebToken().getValue());
            conn.setRequestHeader("niagara-module-version", getModuleVersion() );
            conn.newRequest("/data/objects?q=" + networkQuery );
            JSONObject networkQueryResult = parseWebResponse("Get Network Info", conn);
            // Replies without successMessage or results, or with no networks, end the check
            // silently.
            if (!networkQueryResult.has(SUCCESS_MESSAGE) || !networkQueryResult.has(RESULTS_TAG))
                return;
            JSONArray networksArray = networkQueryResult.getJSONArray(RESULTS_TAG);
            if (networksArray.length() <= 0)
                return;

            JSONObject networkEntry = (JSONObject) networksArray.get(0);
            if( ! networkEntry.has( TAGS_TAG ) ) {
                _logger.severe( "Error: no tags for network" );
                return;
            }

            JSONObject tagsObject = networkEntry.getJSONObject( TAGS_TAG );
            if (tagsObject != null) {
                // The cache is refreshed from the cloud before comparing, and missing tags become
                // empty strings. A cloud object with no host id therefore never matches a station
                // that has one.
                _stationNameInCloud = tagsObject.has(STATION_NAME_TAG) ? tagsObject.getString(STATION_NAME_TAG) : "";
                _ipAddressInCloud = tagsObject.has(IP_ADDRESS_TAG) ? tagsObject.getString(IP_ADDRESS_TAG) : "";
                _hostIdInCloud = tagsObject.has(HOST_ID_TAG) ? tagsObject.getString(HOST_ID_TAG) : "";
                _moduleVersionInCloud = tagsObject.has(MODULE_VERSION_TAG) ? tagsObject.getString(MODULE_VERSION_TAG) : "";

                // The cache now holds the cloud values, so a match here means the station changed
                // and then changed back since the last run, and no post is needed.
                if ((_stationNameInCloud.equals(stationName)) &&
                        (_ipAddressInCloud.equals(ipAddress)) &&
                        (_hostIdInCloud.equals(hostId)) &&
                        (_moduleVersionInCloud.equals(moduleVersion))) {
                    // No need to update
                    return;
                }

                // The whole network entry goes back with only these four tags replaced, so its
                // other tags and fields are sent unchanged.
                tagsObject.put(STATION_NAME_TAG, stationName);
                tagsObject.put(IP_ADDRESS_TAG, ipAddress);
                tagsObject.put(HOST_ID_TAG, hostId);
                tagsObject.put(MODULE_VERSION_TAG, moduleVersion);
                _logger.finest("Updating Station Name, IP Address and Host ID");

                // The body is sent as UTF-8. The content length is the byte count, not the character
                // count.
                byte[] content = networkEntry.toString().getBytes(StandardCharsets.UTF_8);

                conn.setRequestMethod("POST");
                conn.setRequestHeader("content-length", content.length);
                conn.setRequestHeader("content-type", "application/json");
                conn.removeRequestHeader("Cookie");
                conn.setRequestHeader("Authorization", "Bearer " + getJsonWebToken().getValue());
                conn.setRequestHeader("niagara-module-version", getModuleVersion() );
                // Posts to /api/objects/<networkId>. The cache is not updated to the new values,
                // so the next run queries again and finds them matching.
                conn.newRequest( "/api/objects/" + getNetworkId().getValue(), content.length,
                        new ByteArrayInputStream(content));
                parseWebResponse("Update Network Info", conn);
            }
            else {
                String errorMessage = "Missing tags object in network object response";
                _logger.severe(errorMessage);
            }
        } catch (EOFException argh) {
            // An end-of-stream error marks the service down with its message and the cloud URL;
            // the stack trace is kept at finest level.
            configDown(argh.getMessage() + ": https://" + getCloudUrl() );
            _logger.finest( getStackTrace( argh ) );
        } catch (UnknownHostException argh) {
            configDown("Unable to connect to https://" + getCloudUrl());
            _logger.finest( getStackTrace(argh));
        } catch (Exception argh) {
            logError(argh);
        } finally {
            if (conn != null)
                conn.close();
        }
    }

    /**
     * One-shot push of point values. leaseSubscribedPoints schedules it again after every lease
     * pass.
     */
    private void startPointUpdateTimer(long delay) {
        stopTimer(_pointUpdateTimer);
        _pointUpdateTimer = new Timer();
        _pointUpdateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getAndUpdateSubscriptions(null);
            }
        }, delay);
    }

    /**
     * Fetches running remote jobs for this network, runs every job except relinquishes in response
     * order, then runs the relinquish jobs. Each handler reuses conn to post its job back.
     */
    private void getCloudJobs() {
        HttpsConnection conn = null;
        try {
            // A station without a network id or token only logs and returns, so the timer keeps
            // running harmlessly until registration.
            if (getNetworkId().getValue().isEmpty() || getJsonWebToken().getValue().isEmpty()) {
                _logger.info(NOT_LICENSED_MESSAGE);
                return;
            }
            // Query text "remoteJob and running==true and networkRef==<id>" before URL encoding.
            String query = "remoteJob and running==true and networkRef==" + getNetworkId().getValue();
            query = URLEncoder.encode(query, UTF8);
            conn = getHttpsConnection("GET","/data/objects?q=" + query, 0);
            conn.setRequestHeader("Authorization", "Bearer " + getJsonWebToken().getValue());
            // The time is taken just before connect() so _latency covers the whole round trip of
            // the first request.
            Date start = new Date();
            conn.connect();
            configOk();

            _latency = new Date().getTime() - start.getTime();

            // Not logged, because this runs every polling interval.
            JSONObject obj = parseWebResponse("Get Remote Jobs", conn, false);
            if (obj.has(SUCCESS_MESSAGE) && obj.has(RESULTS_TAG)) {
                // Relinquish jobs are collected here and run after all other jobs of the same
                // poll.
                List<JSONObject> relinquishTasks = new ArrayList<>();
                JSONArray resultArray = obj.getJSONArray(RESULTS_TAG);
                // Each job has its own try, so one malformed job is logged and the rest of the
                // list still runs.
                for (int i = 0; i < resultArray.length(); i++) {
                    try {
                        JSONObject remoteJobEntry = resultArray.getJSONObject(i);
                        if( ! remoteJobEntry.has( TAGS_TAG ) ) {
                            _logger.severe("No tags in remote job entry");
                        } else {
                            JSONObject tagsObject = remoteJobEntry.getJSONObject(TAGS_TAG);
                            if( ! tagsObject.has( NETWORK_REF_TAG ) ) {
                                _logger.severe("NetworkRef not found in the remote job");
                            } else if( ! tagsObject.getString(NETWORK_REF_TAG).equals(getNetworkId().getValue()) ) {
                                _logger.severe("NetworkRef for the job is not ours - cloud gave us a remoteJob that is not for us!");
                            } else if( tagsObject.has(FUNCTION_TAG) &&
                                       tagsObject.has(RUNNING_TAG) &&
                                       tagsObject.getBoolean(RUNNING_TAG)) {
                                // Unknown function names match no branch and are ignored. The job
                                // stays marked running in the cloud, so it appears again in the
                                // next poll.
                                String functionName = tagsObject.getString( FUNCTION_TAG );
                                if( functionName.equals( DISCOVER_NETWORK_FUNCTION_NAME ) ) {
                                        discoverDevices(conn, tagsObject, remoteJobEntry);
                                } else if( functionName.equals( DISCOVER_POINTS_FOR_DEVICE_FUNCTION_NAME ) ) {
                                        discoverPoints(conn, tagsObject, remoteJobEntry);
                                } else if(functionName.equals(WRITE_POINT_TASK)) {
                                    writePoint(conn, tagsObject, remoteJobEntry);
                                } else if(functionName.equals(GET_PRIORITY_TASK)) {
                                    getPriority(conn, tagsObject, remoteJobEntry);
                                } else if(functionName.equals(RELINQUISH_POINT_TASK)) {
                                    relinquishTasks.add( remoteJobEntry );
                                }
                            }
                        }
                    } catch (Exception argh) {
                        logError(argh);
                    }
                }
                // Relinquish jobs run after all other jobs of this poll
                for (int i = 0; i < relinquishTasks.size(); i++) {
                    // Because relinquishes run last, a write and a relinquish for the same point
                    // in one poll are handled write first whatever their order in the results; the
                    // write cancels any pending relinquish under the same key before the
                    // relinquish schedules a new one.
                    JSONObject relinquishJobEntry = relinquishTasks.get(i);
                    JSONObject tagsObject = relinquishJobEntry.getJSONObject(TAGS_TAG);
                    relinquishPoint(conn, tagsObject, relinquishJobEntry);
                }
            }
        } catch (UnknownHostException argh) {
            configDown("Unable to connect to https://" + getCloudUrl());
            _logger.finest( getStackTrace(argh));
        } catch (Exception argh) {
            logError(argh);
        } finally {
            if (conn != null)
                conn.close();
        }
    }

	/**
	 * Static map from schedule id to the schedule's tags. It keeps the slotPath-enriched
	 * objectProperties, the cloud updatedAt and any pointsToUpdate or pointsToRestore marks. Each
	 * poll replaces its contents in place, under a lock on the map.
	 */
	private static HashMap<String,JSONObject> _schedules = new HashMap<String,JSONObject>();

	/**
	 * Static list of the events still in play, each carrying nextExecution. It is sorted by that
	 * value and guarded by locking the list; when both locks are needed the list is locked before
	 * the schedule map.
	 */
	private static List<JSONObject> _scheduleEvents = new ArrayList<JSONObject>();

	private static String SLOTPATH_TAG = "slotPath";

	private static String DEVICE_PATH_TAG = "devicePath";

	private static String POINT_PATH_TAG = "pointPath";

	private static String DEVICE_NAME_TAG = "devicename";

	private static String DEVICE_ID_TAG = "deviceid";

	private static String PRIORITY_TAG = "priority";

	private static String NUMERIC_PRIORITY_TAG = "numericPriority";

	private static String OBJECT_PROPERTIES_TAG = "objectProperties";

	private static String STATE_TEXT_TAG = "stateText";

	private static String ACTIVE_TEXT_TAG = "activeText";

	private static String INACTIVE_TEXT_TAG = "inactiveText";

	private static String REAPPLY_INTERVAL_TAG = "reapplyInterval";

	private static String SCHEDULE_REF_TAG = "scheduleRef";

	private static String UPDATED_AT_TAG = "updatedAt";

	private static String EVENT_DETAILS_TAG = "eventDetails";

	private static String ACTIVE_TAG = "active";

	private static String DEFAULT_HISTORY_TAG = "defaultHistory";

	private static String ACTIVE_HISTORY_TAG = "activeHistory";

	private static String NEXT_PAGE_TAG = "nextPage";

	/**
	 * An event's restoreValues object maps a numeric level to {slotPath: value}: each point's
	 * value at that level before the event first wrote it.
	 */
	private static String RESTORE_VALUES_TAG = "restoreValues";

	/**
	 * Marks set on the previous copy of a changed schedule, each keyed by slot path: points that
	 * were added or changed, and points that were removed. evaluateEvent uses them to write or
	 * restore only those points.
	 */
	private static String POINTS_TO_UPDATE_TAG = "pointsToUpdate";

	private static String POINTS_TO_RESTORE_TAG = "pointsToRestore";

	/**
	 * Fetches all schedules page by page, rebuilds each changed schedule against the subscribed
	 * points, re-evaluates its events, restores events that disappeared, and swaps the results
	 * into _schedules and _scheduleEvents. The event timer and the display slots are updated
	 * afterwards.
	 */
	private void getSchedulesFromCloud() 
	{
		HttpsConnection conn = null;		
		try 
		{ 		
			// An unregistered station returns at once; the finally block still re-sorts the
			// existing events and arms the event timer.
			if (getNetworkId().getValue().isEmpty() || getJsonWebToken().getValue().isEmpty())
			{
				_logger.info(NOT_LICENSED_MESSAGE);
				return; 		
			}
			
			// The URI ends in "&page=", so the first request asks for an empty page value and
			// later ones append the nextPage token, for example uri + "2".
			String query = "schedule";
			query = URLEncoder.encode(query, UTF8);
			String uri = "/api/objects?q=" + query + "&page=";
			
			conn = getHttpsConnection("GET", uri, 0);						
			conn.setRequestHeader("Authorization", "Bearer " + getJsonWebToken().getValue());
			conn.connect();
			configOk();					
			JSONArray scheduleArray = null;
			
			// Each page's results are appended to the first page's array. The loop ends when
			// nextPage is missing or null, or when a page lacks successMessage or results; the
			// pages gathered so far are then used.
			while (true)
			{
				JSONObject obj = parseWebResponse("Get Schedules", conn, false);
				if (obj.has(SUCCESS_MESSAGE) && obj.has(RESULTS_TAG))
				{
					if (scheduleArray == null)
						scheduleArray = obj.getJSONArray(RESULTS_TAG);
					else
					{
						JSONArray pageResults = obj.getJSONArray(RESULTS_TAG);
						for (int i = 0; i < pageResults.length(); i++)
							scheduleArray.put(pageResults.get(i));						
					}
					
					if (!obj.has(NEXT_PAGE_TAG) || obj.isNull(NEXT_PAGE_TAG))
						break;
					
					// Pages are fetched on the same connection, which still carries the GET
					// headers and bearer token from the first request.
					conn.newRequest(uri + obj.getString(NEXT_PAGE_TAG));
				}
				else
				{
					_logger.severe("No results in schedule response: " + obj);
					break;
				}
			}
			
			// An empty or failed fetch changes nothing, so stored schedules and events keep
			// running as before.
			if (scheduleArray != null && scheduleArray.length() > 0)
			{
				// The new schedule map and event list are built on the side and swapped in at the
				// end. addedEvents lets the restore step see which events survived. devicesQueried
				// stops repeat cloud lookups for one device during this pass.
				HashMap<String,JSONObject> newSchedules = new HashMap<String,JSONObject>();
				HashMap<String,JSONObject> addedEvents = new HashMap<String,JSONObject>();
				List<JSONObject> newScheduleEvents = new ArrayList<JSONObject>();
				List<String> devicesQueried = new ArrayList<String>();				
				for (int i = 0; i < scheduleArray.length(); i++)
				{	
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
								// Schedules without objectProperties control no points and are
								// skipped, at fine level only.
								if (!scheduleTagsObject.has(OBJECT_PROPERTIES_TAG) || scheduleTagsObject.isNull(OBJECT_PROPERTIES_TAG))
									_logger.fine("objectProperties not found in schedule '"+ (scheduleTagsObject.has(DIS_TAG) ? scheduleTagsObject.getString(DIS_TAG) : "unknown") + "'");
								else
								{	
									// The previous copy is read under the map lock. It is both the
									// base for unchanged schedules and the place where
									// pointsToUpdate and pointsToRestore are recorded.
									JSONObject existingScheduleTagsObject = null;
									synchronized(_schedules)
									{
										existingScheduleTagsObject = _schedules.containsKey(scheduleId) ? _schedules.get(scheduleId) : null;
									}
									
									String existingScheduleUpdatedAt = existingScheduleTagsObject != null ? existingScheduleTagsObject.getString(UPDATED_AT_TAG) : "";
									String cloudScheduleUpdatedAt = cloudSchedule.has(UPDATED_AT_TAG) && !cloudSchedule.isNull(UPDATED_AT_TAG) ? cloudSchedule.getString(UPDATED_AT_TAG) : "";
									
									boolean scheduleHasAPoint = false;
									// Same non-empty updatedAt: the stored copy, already matched
									// to slot paths, is reused as it is. Any other case, including
									// a new schedule or a missing updatedAt, rebuilds it from the
									// cloud copy.
									if (cloudScheduleUpdatedAt.equals(existingScheduleUpdatedAt) && !cloudScheduleUpdatedAt.isEmpty())
									{
										scheduleTagsObject = existingScheduleTagsObject;
										JSONArray scheduleDeviceIdArray = scheduleTagsObject.getJSONObject(OBJECT_PROPERTIES_TAG).names();
										scheduleHasAPoint = scheduleDeviceIdArray != null && scheduleDeviceIdArray.length() > 0;
										newSchedules.put(scheduleId, scheduleTagsObject);
									}
									else
									{											
										// objectProperties maps device id to point path to point
										// settings, for example
										// {"dev1":{"/points/T":{"active":"72","default":"68"}}}.
										// The device id must match a subscription's deviceid and
										// the path its pointPath.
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
												// Scans the subscriptions under their lock. The
												// device path and name are remembered from any point
												// of the same device, even when the point itself
												// does not match, so the device lookup below can be
												// skipped.
												synchronized(_subscribedPoints)
												{
													Iterator<Map.Entry<String, JSONObject>> subscribedPointsIterator = _subscribedPoints.entrySet().iterator(); 
													while (subscribedPointsIterator.hasNext()) 
													{ 												
														Map.Entry<String, JSONObject> subscribedPointEntry = subscribedPointsIterator.next(); 
														JSONObject subscribedPointJson = subscribedPointEntry.getValue();
														if (!subscribedPointJson.getString(DEVICE_ID_TAG).equals(scheduleDeviceId))
															continue;
														
														devicePath = subscribedPointJson.getString(DEVICE_PATH_TAG);
														deviceName = subscribedPointJson.getString(DEVICE_NAME_TAG);
														
														if (!subscribedPointJson.getString(POINT_PATH_TAG).equals(bacnetCur))
															continue;

														// A match adds slotPath (the full ord) and the
														// point's state texts to the schedule point;
														// writePoint later needs them to map boolean and
														// enum values.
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
														break;											
													} 
												}

												// With no subscribed point of this device seen, the
												// cloud device is fetched once. It is accepted only
												// when its networkRef is this station's network;
												// otherwise it is marked as queried and not asked
												// again this pass.
												if (schedulePointJson == null)
												{
													//did we ever get the subscribed device? 
													if (devicePath.isEmpty() && !devicesQueried.contains(scheduleDeviceId))
													{
														try 
														{
															query = "device and id==" + scheduleDeviceId; //TODO - might need to check id OR deviceId or condition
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

													// For a usable device not yet fetched, its points of
													// interest are fetched into a temporary map and
													// merged into _subscribedPoints. Only ords not
													// already subscribed are added, and the schedule
													// point is matched only among those newly added
													// ones.
													if (!devicesQueried.contains(scheduleDeviceId))
													{
														try 
														{																								
															HashMap<String,JSONObject> subscribedPoints = new HashMap<String,JSONObject>();
															// Reuses the schedule connection;
															// getPointsOfInterest issues its own newRequest with
															// the same bearer token.
															getPointsOfInterest(subscribedPoints, conn, devicePath, scheduleDeviceId, deviceName);
															devicesQueried.add(scheduleDeviceId);	
															Iterator<Map.Entry<String, JSONObject>> pointsIterator = subscribedPoints.entrySet().iterator(); 
															while (pointsIterator.hasNext()) 
															{ 												
																Map.Entry<String, JSONObject> pointEntry = pointsIterator.next(); 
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

												// Points with no matching subscription are dropped
												// from the schedule, so every remaining schedule
												// point has a slotPath for writes.
												if (schedulePointJson == null)
													scheduleDevicePoints.remove(bacnetCur);
												else
												{
													scheduleHasAPoint = true;
													// For a changed schedule with a previous copy, a
													// point whose active value differs, that is new for
													// its device, or whose device is new, is recorded in
													// the old copy's pointsToUpdate, keyed by slot path.
													if (schedulePointJson != null && existingScheduleTagsObject != null)
													{
														//check for updated properties
														JSONObject existingObjectProperties = existingScheduleTagsObject.getJSONObject(OBJECT_PROPERTIES_TAG);
														if (existingObjectProperties.has(scheduleDeviceId))
														{
															JSONObject existingScheduleDevicePoints = existingObjectProperties.getJSONObject(scheduleDeviceId);
															if (existingScheduleDevicePoints.has(bacnetCur))
															{
																JSONObject existingSchedulePointJson = existingScheduleDevicePoints.getJSONObject(bacnetCur);
																if (existingSchedulePointJson.has(ACTIVE_TAG) != schedulePointJson.has(ACTIVE_TAG) || 
																		(existingSchedulePointJson.has(ACTIVE_TAG) && !existingSchedulePointJson.getString(ACTIVE_TAG).equals(schedulePointJson.getString(ACTIVE_TAG))))
																{
																	JSONObject pointsToUpdate = null;
																	if (existingScheduleTagsObject.has(POINTS_TO_UPDATE_TAG))
																		pointsToUpdate = existingScheduleTagsObject.getJSONObject(POINTS_TO_UPDATE_TAG);
																	else
																	{
																		pointsToUpdate = new JSONObject();
																		existingScheduleTagsObject.put(POINTS_TO_UPDATE_TAG, pointsToUpdate);
																	}																		
																	pointsToUpdate.put(schedulePointJson.getString(SLOTPATH_TAG), schedulePointJson);
																}
															}
															else
															{
																JSONObject pointsToUpdate = null;
																if (existingScheduleTagsObject.has(POINTS_TO_UPDATE_TAG))
																	pointsToUpdate = existingScheduleTagsObject.getJSONObject(POINTS_TO_UPDATE_TAG);
																else
																{
																	pointsToUpdate = new JSONObject();
																	existingScheduleTagsObject.put(POINTS_TO_UPDATE_TAG, pointsToUpdate);
																}

																pointsToUpdate.put(schedulePointJson.getString(SLOTPATH_TAG), schedulePointJson);
															}
														}
														else
														{
															JSONObject pointsToUpdate = null;
															if (existingScheduleTagsObject.has(POINTS_TO_UPDATE_TAG))
																pointsToUpdate = existingScheduleTagsObject.getJSONObject(POINTS_TO_UPDATE_TAG);
															else
															{
																pointsToUpdate = new JSONObject();
																existingScheduleTagsObject.put(POINTS_TO_UPDATE_TAG, pointsToUpdate);
															}
															pointsToUpdate.put(schedulePointJson.getString(SLOTPATH_TAG), schedulePointJson);															
														}
													}													
												}
											}

											// names() returns null for an empty object, so devices
											// left with no matched points are removed.
											if (scheduleDevicePoints.names() == null)
												objectProperties.remove(scheduleDeviceId);
										}

										// The cloud updatedAt is stored on the rebuilt copy so the
										// next poll can tell whether the schedule changed.
										scheduleTagsObject.put(UPDATED_AT_TAG, cloudScheduleUpdatedAt);
										newSchedules.put(scheduleId, scheduleTagsObject);

										//any existing schedule points that are removed should be restored
										if (existingScheduleTagsObject != null)
										{
											// Every point in the previous copy that is no longer
											// in the new objectProperties is recorded in the old
											// copy's pointsToRestore, so its event can hand the
											// point back.
											JSONObject existingObjectProperties = existingScheduleTagsObject.getJSONObject(OBJECT_PROPERTIES_TAG);
											JSONArray existingScheduleDeviceIdArray = existingObjectProperties.names();									

											for (int x = 0; existingScheduleDeviceIdArray != null && x < existingScheduleDeviceIdArray.length(); x++)								
											{	
												String existingScheduleDeviceId = existingScheduleDeviceIdArray.getString(x);										
												JSONObject existingScheduleDevicePoints = existingObjectProperties.getJSONObject(existingScheduleDeviceId);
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

									// Events are fetched only for schedules that kept at least one
									// point.
									if (scheduleHasAPoint)
									{
										JSONArray eventsArray = getEventsForSchedule(scheduleId);									
										if (eventsArray != null && eventsArray.length() > 0)
										{
											// Only whether reapplyInterval is above zero matters:
											// evaluateEvent then re-applies every FIVE_MINUTES,
											// whatever the number.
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
														// Looks up the event from the previous pass by id,
														// under the list lock, to reuse its state.
														String eventId = eventTagsJson.getString(ID_TAG);
														JSONObject existingEventJson = null;
														synchronized(_scheduleEvents)
														{
															for (int se=0; se < _scheduleEvents.size(); se++)
															{
																existingEventJson = _scheduleEvents.get(se);
																if (existingEventJson.getJSONObject(TAGS_TAG).getString(ID_TAG).equals(eventId))
																	break;

																existingEventJson = null;
															}
														}

														String existingEventUpdatedAt = existingEventJson != null ? existingEventJson.optString(UPDATED_AT_TAG, "") : "";
														String cloudEventUpdatedAt = eventJson.has(UPDATED_AT_TAG) && !eventJson.isNull(UPDATED_AT_TAG) ? eventJson.getString(UPDATED_AT_TAG) : "";

														// The priority name becomes a numeric level from the
														// current properties, for example "Holiday" becomes
														// "15" by default. It is stored in eventDetails as
														// numericPriority so later writes and restores use
														// the level fixed here.
														String newEventPriority = getPriority(eventTagsJson);
														JSONObject eventDetailsJson = eventTagsJson.getJSONObject(EVENT_DETAILS_TAG);
														eventDetailsJson.put(NUMERIC_PRIORITY_TAG, newEventPriority);

														JSONObject existingEventTagsJson = existingEventJson != null ? existingEventJson.getJSONObject(TAGS_TAG) : null;
														String existingPriority = existingEventTagsJson != null ? getNumericPriority(existingEventTagsJson) : newEventPriority; //just so if updatedAt is the same we just skip to the next event

														//if updatedAt is the same, dont refresh the eventTagsJson of this event
														if (cloudEventUpdatedAt.equals(existingEventUpdatedAt) && !cloudEventUpdatedAt.equals("") && existingPriority.equals(newEventPriority))
														{
															// Unchanged event: when the schedule is new or has
															// pending adds or removals, the old event is
															// evaluated again so those points are written or
															// restored. Otherwise the old event is kept as it
															// is, with its nextExecution, and not evaluated.
															long currentMilliseconds = System.currentTimeMillis();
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
															// Changed event: its restore values and write
															// histories are carried over from the old copy.
															// restorePriority is set to the old level when the
															// priority name or level changed, so evaluateEvent
															// writes at the new level and restores the old one.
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

																if (!existingEventDetailsJson.getString(PRIORITY_TAG).equals(eventDetailsJson.getString(PRIORITY_TAG)) || !newEventPriority.equals(existingPriority))
																	restorePriority = existingPriority;																
															}

															long currentMilliseconds = System.currentTimeMillis();
															// Evaluation gets the previous schedule copy when
															// there is one, for restores and pending changes,
															// and the new copy for writes. Events that return
															// false are dropped from the new list.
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
					// Events from the last pass that are now gone, whose schedule is still in the
					// old map and that still hold restore values, get their points written back at
					// their level. _schedules still holds the old map at this point.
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

					// The list is replaced in place rather than reassigned, so every thread locks
					// the same object.
					_scheduleEvents.clear();
					_scheduleEvents.addAll(newScheduleEvents);
				}

				//update the global schedules map in place, so every reader locks the same object
				synchronized(_schedules)
				{
					// Schedules are swapped only after the event restore above, which needed the
					// old entries.
					_schedules.clear();
					_schedules.putAll(newSchedules);
				}
			}
		} 
		catch (java.net.UnknownHostException argh)
		{			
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
			// Sorting and timer setup run even after a failure, so previously loaded events keep
			// firing on time.
			sortEventsAndSetScheduleEventTimer();
		}
		// Mirrors the current schedules and events into child components and the hidden schedules
		// and events slots. It runs after the finally block whenever that block completes.
		updatePropertiesForStorageAndDisplay();
	}

	private static long TWENTY_FOUR_HOURS = 86400000;

	/**
	 * Step between re-applications of an active event when the schedule's reapplyInterval is
	 * positive.
	 */
	private static long FIVE_MINUTES = 300000;

	/**
	 * Slack added to the current time when deciding whether an event is due; it is also the floor
	 * for the event timer delay. At 0, an event is due once its time has arrived.
	 */
	private static long SCHEDULE_FUDGE_FACTOR = 0;

	private static String NEXT_EXECUTION_TAG = "nextExecution";

	private static String REPEAT_TAG = "repeat";

	private static String REPEAT_ON_TAG = "repeatOn";

	private static String START_TAG = "start";

	private static String END_TAG = "end";

	private static String ALL_DAY_TAG = "allDay";

	private static String INACTIVE_TAG = "inactive";

	/**
	 * Tries epoch milliseconds first, then text in the form yyyy-MM-dd'T'HH:mm:ssXXX, which
	 * requires an offset such as Z or +02:00 and no fractional seconds. A new SimpleDateFormat is
	 * built each call because the class is not thread-safe.
	 */
	private long getTimeValue(String tag, JSONObject jsonObject) throws Exception {
		// Accept the time either as epoch milliseconds or as an ISO 8601 timestamp
		try {
			// A numeric value, or text that parses as a number, is taken as milliseconds since the
			// epoch.
			return jsonObject.getLong(tag);
		} catch (Exception argh) {
			try {
				String timeStamp = jsonObject.getString(tag);
				// Any failure of both attempts is rethrown with the tag name, so callers can log
				// which field was bad.
				DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
				return format.parse(timeStamp).getTime();
			} catch (Exception argh2) {
				throw new Exception("Could not parse " + tag + " from JSON as a valid time: " + argh2);
			}
		}
	}

	/**
	 * Writes, restores or reschedules an event for the current time and stores its next action
	 * time in nextExecution. It returns false when the event should leave the list: unparsable or
	 * missing times, no usable repeat days, an end already passed on a one-off event, or any
	 * exception.
	 */
	private boolean evaluateEvent(JSONObject eventJson, long currentMilliseconds, long reApplyInterval, String oldPriority, JSONObject oldScheduleTagsJson, JSONObject newScheduleTagsJson) {
		// Returns false if the event is not active and should be removed
		// Sets the next execution value for the event and returns true if it is active and should keep checking
		boolean allDay = false;
		boolean repeat = false;
		List<Integer> repeatDays = null;
		try {
			JSONObject eventTagsJson = eventJson.getJSONObject(TAGS_TAG);
			JSONObject eventDetailsJson = eventTagsJson.getJSONObject(EVENT_DETAILS_TAG);
			// An event without both start and end cannot be placed in time and is dropped.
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
			// Only a repeat value of exactly "Weekly" counts as recurring, and then only when
			// repeatOn is present.
			repeat = (eventDetailsJson.has(REPEAT_TAG) && !eventDetailsJson.isNull(REPEAT_TAG) && eventDetailsJson.getString(REPEAT_TAG).equals("Weekly")) ;
			JSONArray repeatOnJsonArray = (eventDetailsJson.has(REPEAT_ON_TAG) && !eventDetailsJson.isNull(REPEAT_ON_TAG) ? eventDetailsJson.getJSONArray(REPEAT_ON_TAG) : null);
			// The calendar is set to today's local midnight. All-day weekly events start there,
			// and the repeat arithmetic uses it as its base.
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(currentMilliseconds);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			// All-day weekly events run from today's midnight for 24 h. Every other event uses its
			// stored start and end, which earlier passes may already have rolled forward.
			long start = (allDay && repeat && repeatOnJsonArray != null) ? calendar.getTimeInMillis() : startValue;
			long end = (allDay && repeat && repeatOnJsonArray != null) ? start + TWENTY_FOUR_HOURS : endValue;
			// Weekly events keep the time of day of their start and move to the first repeat day
			// on or after today, keeping the original duration.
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
				// The list starts with the nearest repeat day, which may be today.
				repeatDays = getRepeatDaysStartingWithToday(currentWeekDay, repeatOnJsonArray);
				if (repeatDays.size() == 0) {
					// This is an error.  There are no repeat days
					return false;
				}
				// Computed before start moves, so end = start + duration keeps the original
				// length.
				long duration = end - start;
				int repeatDay = repeatDays.get(0);
				// Days to move ahead: a repeat day earlier in the week wraps to next week. Friday
				// (6) to Monday (2) gives 2 - 6 + 7 = 4 days; Tuesday (3) to Thursday (5) gives 2.
				calendar.add(Calendar.DAY_OF_YEAR, (currentWeekDay > repeatDay ? repeatDay - currentWeekDay + 7 : repeatDay - currentWeekDay));
				start = calendar.getTimeInMillis();
				end = start + duration;
				// The new end is stored before branching, so the comparator and
				// writeScheduledPoints see the rolled end.
				eventDetailsJson.put(END_TAG, end);
				// Next occurrence in the future: values still written from an earlier cycle are
				// restored first, and the next action is the start.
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
						// When the level changed, the points are written at the new level before
						// the old level is restored, so the schedule value stays in force between
						// the two steps.
						if (!oldPriority.isEmpty()) {
							writeScheduledPoints(eventTagsJson, System.currentTimeMillis(), newScheduleTagsJson, null, false, "Result of Event priority change.");
							restoreScheduledPoints(eventTagsJson, oldPriority, oldScheduleTagsJson, null);
						} else {
							// With no level change, only points added to or removed from the
							// schedule are touched; the rest already hold the event's value.
							if (oldScheduleTagsJson.has(POINTS_TO_UPDATE_TAG)) {
								writeScheduledPoints(eventTagsJson, System.currentTimeMillis(), newScheduleTagsJson, oldScheduleTagsJson.getJSONObject(POINTS_TO_UPDATE_TAG), false, "Points were added to the schedule.");
							}
							if (oldScheduleTagsJson.has(POINTS_TO_RESTORE_TAG)) {
								restoreScheduledPoints(eventTagsJson, getNumericPriority(eventTagsJson), oldScheduleTagsJson, oldScheduleTagsJson.getJSONObject(POINTS_TO_RESTORE_TAG));
							}
						}
					}
					// Re-apply: the next action is the first five-minute step after start that
					// lies after now. With start S, now S+7 min and end S+60 min, it is S+10 min.
					// The start is stored as that step.
					if (reApplyInterval > 0) {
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
					// No re-apply, or no step left before the end, so the next action is the end,
					// when executeEvents writes the defaults.
					eventJson.put(NEXT_EXECUTION_TAG, end);
					return true;
				} else {
					// The end is in the past
					if (eventTagsJson.has(RESTORE_VALUES_TAG)) {
						// The passed end is applied now. The write time is at or after the end, so
						// writeScheduledPoints takes its default branch and drops the event's
						// restore values.
						writeScheduledPoints(eventTagsJson, System.currentTimeMillis(), newScheduleTagsJson, null, false, "Event end is late.");
					}
					// With several repeat days, the event rolls to the second one. Today is then
					// the first day, so Monday (2) with [Monday, Thursday] moves 5 - 2 = 3 days
					// ahead.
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
						// With a single repeat day, the next occurrence is a week from today's
						// start.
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
				// A one-off event in the future only needs its start as next action, after
				// restoring anything still written.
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
				// Re-apply for one-off events steps start itself in five-minute increments and
				// stores the first step after now.
				if (reApplyInterval > 0) {
					for (start += FIVE_MINUTES; start < end; start += FIVE_MINUTES) {
						if (start > currentMilliseconds) {
							eventDetailsJson.put(START_TAG, start);
							eventJson.put(NEXT_EXECUTION_TAG, start);
							return true;
						}
					}
				}
				// Next action is the end, at which the defaults are written.
				eventJson.put(NEXT_EXECUTION_TAG, end);
				return true;
			} else {
				// Restore the original values (because end is in the past)
				if (eventTagsJson.has(RESTORE_VALUES_TAG)) {
					writeScheduledPoints(eventTagsJson, System.currentTimeMillis(), newScheduleTagsJson, null, false, "Event end is late.");
				}
				// The event is marked inactive in the cloud only once its end is 1.5 polling
				// intervals old; at 60000 ms that is 90 s after the end. It leaves the local list
				// either way.
				if (end + (getSchedulePollingInterval()*1.5) < currentMilliseconds) {
					// Make the event inactive
					deactivateEvent(eventJson);
				}
				return false;
			}
		} catch (Exception argh) {
			logError(argh);
		}
		return false;
	}

	/**
	 * Sends a PATCH that sets active false and adds an inactive marker to the event object, then
	 * records a completed job. Failures are logged, and the event is already out of the local
	 * list.
	 */
	private void deactivateEvent(JSONObject eventJson) {
		// Marks the event as inactive in the cloud service
		HttpsConnection conn = null;
		try {
			JSONObject eventTagsJson = eventJson.getJSONObject(TAGS_TAG);
			if (eventTagsJson == null) {
				String errorMessage = "Missing eventTags in in event";
				_logger.severe(errorMessage);
				return;
			}
			// Create the active object
			JSONObject tagsJson = new JSONObject();
			// The event query asks for active events, so after this PATCH the event no longer
			// comes back from the cloud.
			tagsJson.put(ACTIVE_TAG, false);
			tagsJson.put(INACTIVE_TAG, true);

			// Create the tag types
			JSONObject tagTypesJson = new JSONObject();
			tagTypesJson.put(INACTIVE_TAG, CMDR_MARKER_TAG);
			JSONObject patchJson = new JSONObject();
			patchJson.put(TAGS_TAG, tagsJson);
			patchJson.put(TAGTYPES_TAG,tagTypesJson);
			byte[] content = patchJson.toString().getBytes();
			// Built with content length and the bearer token, and sent by connect with the body.
			conn = getHttpsConnection("PATCH","/api/objects/" + eventTagsJson.getString(ID_TAG),content.length);
			conn.setRequestHeader("Authorization", "Bearer " + getJsonWebToken().getValue());
			conn.connect(content.length, new ByteArrayInputStream(content));
			addCompletedJob("Schedule Event Inactivated: " + eventTagsJson.getString(DIS_TAG));
		} catch (Exception argh) {
			_logger.severe("Failed to mark schedule event () inactive: " + getStackTrace(argh));
		} finally {
			if (conn != null)
				conn.close();
		}
	}

	/**
	 * Maps day names to Calendar numbers, Sunday 1 through Saturday 7, and ignores any other text.
	 * It returns the days ordered from the nearest one on or after today.
	 */
	private List<Integer> getRepeatDaysStartingWithToday(int currentWeekDay, JSONArray repeatOnDaysJson) {
		// This will return a list of the days on which the event recurs starting with the closest days following today
		// Note that "today" could be included in this list.
		List<Integer> repeatDays = new ArrayList<>();
		// An array with no recognised names gives an empty list, which evaluateEvent treats as an
		// error.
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
			// Sorts, then rotates only when some day is today or later. Wednesday (4) with
			// [Monday, Friday] gives [6, 2]. Saturday (7) with [2, 6] keeps [2, 6], so Monday next
			// week comes first.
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

	/**
	 * Cancels the event timer, sorts the events and, if the earliest is due before the next
	 * schedule poll, arms a one-shot timer for it. Later events are handled by a future poll or
	 * execution pass.
	 */
	private void sortEventsAndSetScheduleEventTimer() {
		stopTimer(_nextScheduleTimer);
		synchronized(_scheduleEvents) {
			if (_scheduleEvents.size() > 0) {
				_scheduleEvents.sort(new SortScheduleEventsByNextExecutionTime());
				long nextExecution = _scheduleEvents.get(0).getLong(NEXT_EXECUTION_TAG);
				long currentTime = System.currentTimeMillis();
				long schedulePollingInterval = getSchedulePollingInterval();
				long interval = nextExecution - currentTime;
				// With polling at 60000, an event 45000 ms away gets a 45000 ms timer, an overdue
				// one runs at 0, and one 120000 ms away gets no timer.
				if (interval < schedulePollingInterval) {
					// Make the timer
					startNextScheduleTimer((interval > SCHEDULE_FUDGE_FACTOR ? interval : 0));
				}
			}
		}
	}

	/**
	 * Orders events by nextExecution. On a tie, an event whose next action equals its end sorts
	 * after one whose next action is a start, so a start at time T is written before an end at T.
	 */
	static class SortScheduleEventsByNextExecutionTime implements Comparator<JSONObject> {
		@Override
		public int compare(JSONObject first, JSONObject second) {
			long aNextExecution = first.getLong(NEXT_EXECUTION_TAG);
			long aNextEnd = first.getJSONObject(TAGS_TAG).getJSONObject(EVENT_DETAILS_TAG).getLong(END_TAG);
			long bNextExecution = second.getLong(NEXT_EXECUTION_TAG);
			long bNextEnd = second.getJSONObject(TAGS_TAG).getJSONObject(EVENT_DETAILS_TAG).getLong(END_TAG);
			// Both long values are compared directly, avoiding the overflow a subtraction could
			// cause.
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

	/**
	 * Fetches all active events of a schedule on its own connection, page by page like the
	 * schedule query. A page without results returns what was gathered so far, and an exception
	 * returns null.
	 */
	private JSONArray getEventsForSchedule(String scheduleId) {
		// This will query for all of the events for a given schedule and return the JSON array of event objects
		// Returns null on error
		HttpsConnection conn = null;
		try {
            // Query text "event and active and scheduleRef==<id>", URL-encoded before use.
            String query = "event and active and " + SCHEDULE_REF_TAG + "==" + scheduleId;
            query = URLEncoder.encode(query, UTF8);
            String uri = "/data/objects?q=" + query +"&page=";
            conn = getHttpsConnection("GET",uri,0);
			conn.setRequestHeader("Authorization", "Bearer " + getJsonWebToken().getValue());
            conn.connect();
            configOk();
            JSONArray eventArray = null;
            while (true) {
	            JSONObject obj = parseWebResponse("Get Events", conn, false);
				// A missing successMessage or results ends the paging. eventArray may still be
				// null when this is the first page.
				if (!obj.has(SUCCESS_MESSAGE) || !obj.has(RESULTS_TAG)) {
	            	_logger.severe("No results in schedule event response: " + obj);
					return eventArray;
				} else {
					if (eventArray == null) {
						eventArray = obj.getJSONArray(RESULTS_TAG);
					} else {
						// Append these records to the ones from the previous page
						JSONArray pageResults = obj.getJSONArray(RESULTS_TAG);
						for (int i = 0; i < pageResults.length(); i++) {
							eventArray.put(pageResults.get(i));
						}
					}
					if (obj.has(NEXT_PAGE_TAG) && !obj.isNull(NEXT_PAGE_TAG)) {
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

    /**
     * Most timestamps kept in each event's defaultHistory and activeHistory arrays;
     * writeScheduledPoints drops the oldest beyond this.
     */
    private static int MAX_EVENT_HISTORY_LENGTH = 10;

    /**
     * Priority names an event may carry. getPriority turns each into a numeric level, and any
     * other text passes through as the level itself.
     */
    private static String NORMAL_PRIORITY = "Normal";

    private static String HOLIDAY_PRIORITY = "Holiday";

    private static String OVERRIDE_PRIORITY = "Override";

    /**
     * Point setting written when an event ends. Without it the value "null" is used, which
     * releases the level.
     */
    private static String DEFAULT_TAG = "default";

    /**
     * Executes all schedule events that are due, re-evaluates them and resets the schedule timer.
     */
    private void executeEvents()
    {
        // Stop the next schedule Timer
        stopTimer(_nextScheduleTimer);

        // Counts the leading due events, because evaluation below walks back over exactly that
        // many list entries.
        int eventsToReevaluate = 0;
        // Remembers the first event written for each "nextExecution.scheduleId.level" key in this
        // pass. Two events of one schedule at level 16 that both act at T share the key
        // "T.<id>.16": the first is written and the second only logged.
        final HashMap<String, JSONObject> writtenStartsByNextExecutionScheduleIdAndPriority = new HashMap<>();
        synchronized (_scheduleEvents)
        {
            for (int i = 0; i < _scheduleEvents.size(); i++)
            {
                // Now is read again for each event, so a slow write does not make later events
                // look early.
                long currentMilliseconds = System.currentTimeMillis();

                JSONObject scheduleEventJson = _scheduleEvents.get(i);

                long nextExecution = scheduleEventJson.getLong(NEXT_EXECUTION_TAG);

                // Due when the next action time is no later than now plus the fudge factor. Since
                // the list is sorted, the first event not due ends the loop.
                if (nextExecution <= currentMilliseconds + SCHEDULE_FUDGE_FACTOR)
                {
                    // this event needs to be executed now. Every due index up to this one is
                    // reevaluated below, even when this event is skipped or its schedule is gone.
                    eventsToReevaluate = i + 1;
                    JSONObject eventTagsJson = scheduleEventJson.getJSONObject(TAGS_TAG);
                    // An event without tags is not written.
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
                            String writtenItemKey = nextExecution + "." + scheduleId + "." + getNumericPriority(eventTagsJson);
                            // A repeated key passes skipAll. writeScheduledPoints then skips the
                            // writes, but still updates the event's restore values and history.
                            writeScheduledPoints(eventTagsJson, nextExecution, scheduleTagsJson, null, writtenStartsByNextExecutionScheduleIdAndPriority.containsKey(writtenItemKey), "");

                            if (!writtenStartsByNextExecutionScheduleIdAndPriority.containsKey(writtenItemKey))
                            {
                                writtenStartsByNextExecutionScheduleIdAndPriority.put(writtenItemKey, eventTagsJson);
                            }
                            else
                            // This is an end command at a priority that is being overwritten. Replace the subsequent active start with the default value for that point.
                            {
                                JSONObject previouslyWrittenEventTagsJson = writtenStartsByNextExecutionScheduleIdAndPriority.get(writtenItemKey);
                                // The earlier event at this key captured restore values and this
                                // one, just applied as an end, has none. The earlier event's saved
                                // values at its level are replaced by each point's default, so
                                // when that event later ends it restores the defaults rather than
                                // what the ending event had written.
                                if (previouslyWrittenEventTagsJson.has(RESTORE_VALUES_TAG) && !eventTagsJson.has(RESTORE_VALUES_TAG)) // Set this to return to default values
                                {

                                    JSONObject restoreValueObject = previouslyWrittenEventTagsJson.getJSONObject(RESTORE_VALUES_TAG);
                                    if (restoreValueObject == null)
                                    {
                                        _logger.severe("Missing restoreValuesTag in previously written event tags.");
                                        // continue goes on to the next list index; this event is
                                        // still counted for evaluation.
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
                                            // Points without a default get "null", which a later
                                            // restore turns into a release of the level.
                                            String defaultValue = (pointJson.has(DEFAULT_TAG)) ? pointJson.getString(DEFAULT_TAG) : "null";

                                            // Only points the earlier event actually captured are
                                            // replaced; no new restore entries are created.
                                            if (restoreValuesAtPriority.has(slotPath))
                                            {
                                                restoreValuesAtPriority.put(slotPath, defaultValue);
                                            }

                                        }

                                    }
                                }
                            }
                        }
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
                // Walking backwards means a removal by index never shifts an entry not yet
                // visited.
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
                    // An event whose schedule is gone, or whose evaluation returns false, is
                    // removed. Evaluation here passes the same schedule copy as old and new, and
                    // no old level.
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
        // Re-sorts and re-arms after every pass, because evaluation moved each due event's
        // nextExecution.
        sortEventsAndSetScheduleEventTimer();
    }

    /**
     * Writes back the values captured at one level, for all points or only those in
     * subsetOfPoints. Each restored slot path is removed from the captured set; the level entry is
     * removed when it empties, and restoreValues when nothing is left.
     */
    private void restoreScheduledPoints(JSONObject eventTagsJson, String restorePriorityString, JSONObject scheduleTagsJson, JSONObject subsetOfPoints)
    {
        // restoreValueNames is null when there are no restore values, no entry for the level, or
        // an empty one, and the method then returns without writing.
        JSONArray restoreValueNames = (eventTagsJson.has(RESTORE_VALUES_TAG) && eventTagsJson.getJSONObject(RESTORE_VALUES_TAG).has(restorePriorityString)) ? eventTagsJson.getJSONObject(RESTORE_VALUES_TAG).getJSONObject(restorePriorityString).names() : null;
        if (restoreValueNames == null)
        {
            return;
        }

        JSONObject restoreValuesJson = eventTagsJson.getJSONObject(RESTORE_VALUES_TAG).getJSONObject(restorePriorityString);

        for (int i = 0; i < restoreValueNames.length(); i++)
        {
            String slotPath = restoreValueNames.getString(i);
            // Subset mode restores only the slot paths listed there, such as the points removed
            // from a schedule.
            if ((subsetOfPoints == null) || subsetOfPoints.has(slotPath))
            {
                String value = restoreValuesJson.getString(slotPath);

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
                        JSONObject scheduleDevicePoints = objectPropertiesJson.getJSONObject(scheduleDeviceId);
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
                                JSONObject schedulePointJson = scheduleDevicePoints.getJSONObject(schedulePointArray.getString(p));
                                if (objectPropertiesJson == null)
                                {
                                    _logger.severe("scheduleDevicePoints is missing schedulePoints");
                                }
                                else
                                {
                                    // Points are matched by slot path across all devices of the
                                    // schedule. A captured value whose point is no longer in the
                                    // schedule stays captured.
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
                                        // Removing during the loop is safe because names()
                                        // returned a separate array before it started.
                                        restoreValuesJson.remove(slotPath);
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
        // The early return above ensures restoreValues exists here; it is removed once every level
        // has been restored.
        if (eventTagsJson.getJSONObject(RESTORE_VALUES_TAG).names() == null)
        {
            eventTagsJson.remove(RESTORE_VALUES_TAG);
        }

    }

    /**
     * Writes an event's start values, or its end defaults when nextExecution has reached the
     * event's end, to every schedule point or only those in subsetOfPoints. On a start, the
     * current value is captured first so it can be restored later; skipAll and unchanged values
     * only log a job.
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
            JSONObject scheduleDevicePoints = objectPropertiesJson.getJSONObject(scheduleDeviceId);
            JSONArray schedulePointArray = scheduleDevicePoints.names();
            for (int p = 0; schedulePointArray != null && p < schedulePointArray.length(); p++)
            {
                JSONObject schedulePointJson = scheduleDevicePoints.getJSONObject(schedulePointArray.getString(p));
                String slotPath = schedulePointJson.getString(SLOTPATH_TAG);
                if ((subsetOfPoints == null) || subsetOfPoints.has(slotPath))
                {
                    // The current value is read from the inN slot at the event's level, not from
                    // the point's output. Level 16 reads "in16". A null status reads as "null",
                    // and booleans read as the point's true or false text, "active" or "inactive"
                    // by default.
                    String currentValue = "null";
                    BObject resolvedObject;
                    resolvedObject = BOrd.make(slotPath).resolve().get();
                    if (resolvedObject instanceof BIWritablePoint)
                    {
                        BStatusValue statusValue;
                        // The cast assumes the writable point has an inN slot for the level. A
                        // non-writable point keeps currentValue "null".
                        statusValue = (BStatusValue) ((BControlPoint) resolvedObject).get("in" + eventPriorityString);
                        if (statusValue instanceof BStatusBoolean)
                        {
                            BObject trueTextObject = ((BControlPoint) resolvedObject).getFacets().get("trueText");
                            BObject falseTextObject = ((BControlPoint) resolvedObject).getFacets().get("falseText");
                            String trueText = (trueTextObject == null) ? "active" : trueTextObject.toString();
                            String falseText = (falseTextObject == null) ? "inactive" : falseTextObject.toString();
                            currentValue = statusValue.getStatus().isNull() ? "null" : (((BStatusBoolean) statusValue).getValue()) ? trueText : falseText;

                        }
                        else
                        {
                            currentValue = statusValue.getStatus().isNull() ? "null" : statusValue.getValueValue().toString();
                        }

                    }

                    String value = "null";
                    // At or after the end, the value is the point's default ("null" when absent),
                    // the default history is used, and all of the event's restore values are
                    // dropped.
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
                        // Before the end, the value is the point's active setting, or "null" when
                        // missing, which releases the level.
                        if (schedulePointJson.has("active") && !schedulePointJson.isNull("active"))
                        {
                            value = schedulePointJson.getString("active");
                        }

                        // The restore values and the level entry are created on first use, so the
                        // value captured on the first write survives later re-applies.
                        JSONObject restoreValues = null;
                        if (eventTagsJson.has(RESTORE_VALUES_TAG))
                        {
                            restoreValues = eventTagsJson.getJSONObject(RESTORE_VALUES_TAG);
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
                            eventPriorityValues = restoreValues.getJSONObject(eventPriorityString);
                        }
                        else
                        {
                            // add a priority area and the active history array
                            eventPriorityValues = new JSONObject();
                            restoreValues.put(eventPriorityString, eventPriorityValues);
                            // A new active-history timestamp is taken only when the level entry is
                            // first created, so re-applies within one cycle add no history.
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
                        // Captures the value only once per slot path. If in16 held 68 and the
                        // event writes 72, the restore entry keeps 68 through every re-apply.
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

                    // Skipped and unchanged points only log. A value already equal at the level,
                    // for example 72 at level 16, is not written again.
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
                        // Scheduled writes use timeout 0. A level-8 write therefore goes through
                        // the point's override action with a zero-minute duration.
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

        // One timestamp is added per call, then the smallest timestamps are removed until at most
        // MAX_EVENT_HISTORY_LENGTH remain; 11 entries lose their oldest.
        if (historyArray != null)
        {
            historyArray.put(System.currentTimeMillis());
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

    /**
     * Level stored in numericPriority, or "16" when an event has none yet.
     */
    private String getNumericPriority(JSONObject eventTagsJson)
    {
        JSONObject eventDetailsJson = eventTagsJson.getJSONObject(EVENT_DETAILS_TAG);
        return (eventDetailsJson.has(NUMERIC_PRIORITY_TAG)) ? eventDetailsJson.getString(NUMERIC_PRIORITY_TAG) : "16"; // If no priority provided use 16, the lowest priority
    }

    /**
     * "Normal", "Holiday" and "Override", or no priority at all (read as Normal), become the
     * configured levels as strings, for example "16". Any other text is returned unchanged, so a
     * level sent as "12" passes through.
     */
    private String getPriority(JSONObject eventTagsJson)
    {
        JSONObject eventDetailsJson = eventTagsJson.getJSONObject(EVENT_DETAILS_TAG);
        String eventPriorityString = (eventDetailsJson.has(PRIORITY_TAG)) ? eventDetailsJson.getString(PRIORITY_TAG) : NORMAL_PRIORITY;
        int eventPriority = MAXIMUM_PRIORITY;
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

    /**
     * A device slot path of "station" stands for the station root. It becomes an empty device
     * prefix in ords, so point paths are then taken from the root.
     */
    private static String STATION_SLOT_PLACEHOLDER = "station";

    /**
     * Prefix removed from slot path text before paths are sent to the cloud.
     */
    private static String SLOT_PREFIX = "slot:";

    private static String EVENTS_TAG = "events";

    private static String CMDR_REF_TAG = "Ref";

    private static String DEVICE_TAG = "device";

    private static String POINTS_TAG = "points";

    private static String CREATED_AT_TAG = "createdAt";

    private static String ADVANCED_TAG = "advanced";

    private static String ARGUMENTS_TAG = "arguments";

    private static String TYPE_TAG = "type";

    private static String STATUS_TAG = "status";

    private static String MAC_TAG = "mac";

    private static String VENDOR_NAME_TAG = "vendorName";

    private static String MODEL_NAME_TAG = "modelName";

    /**
     * Mirrors the live schedules and events into child components under cloudSchedules, removes
     * components that are no longer live, and writes both collections as JSON text into hidden
     * slots that loadSchedulesFromProperties reads back.
     */
    private void updatePropertiesForStorageAndDisplay() {
        BKmcCommanderSchedules schedulesNode = getCloudSchedules();
        JSONArray eventJsonArray = new JSONArray();
        JSONArray scheduleJsonArray = new JSONArray();

        HashMap<String, BComponent> activeSchedules = new HashMap<String, BComponent>();
        HashMap<String, BComponent> activeEvents = new HashMap<String, BComponent>();

        // Locks the event list before the schedule map, the same order executeEvents uses, so the
        // two cannot wait on each other.
        synchronized (_scheduleEvents) {
            for (int i = 0; i < _scheduleEvents.size(); i++) {
                JSONObject eventJson = _scheduleEvents.get(i);
                JSONObject eventTagsJson = eventJson.getJSONObject(TAGS_TAG);
                String scheduleId = eventTagsJson.optString(SCHEDULE_REF_TAG);

                synchronized (_schedules) {
                    // Only events whose schedule is live are stored or shown.
                    if (_schedules.containsKey(scheduleId)) {
                        eventJsonArray.put(eventJson);

                        try {
                            JSONObject eventDetailsJson = eventTagsJson.getJSONObject(EVENT_DETAILS_TAG);
                            String eventId = eventTagsJson.getString(ID_TAG);
                            BKmcCommanderSchedule scheduleObject = null;
                            // Schedule components are named by the escaped schedule id. An
                            // existing one is updated in place and a missing one is created; a
                            // slot of that name with another type is not reused.
                            BValue child = schedulesNode.get(SlotPath.escape(scheduleId));
                            JSONObject scheduleTagsJson = _schedules.get(scheduleId);

                            if (child != null && child instanceof BKmcCommanderSchedule) {
                                scheduleObject = (BKmcCommanderSchedule) child;
                                scheduleObject.setScheduleType(
                                        scheduleTagsJson.has(ADVANCED_TAG) && scheduleTagsJson.getBoolean(ADVANCED_TAG)
                                                ? "Advanced"
                                                : "Simplified");
                                scheduleObject
                                        .setReapplySchedule(scheduleTagsJson.has(REAPPLY_INTERVAL_TAG)
                                                ? scheduleTagsJson.getLong(REAPPLY_INTERVAL_TAG) > 0
                                                : false);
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

                            if (!activeSchedules.containsKey(scheduleId)) {
                                activeSchedules.put(scheduleId, scheduleObject);
                            }

                            BKmcCommanderScheduleEvent eventObject = null;
                            // Event components sit under their schedule, named by the escaped
                            // event id, with the same update-or-create rule.
                            child = scheduleObject.get(SlotPath.escape(eventId));

                            if (child != null && child instanceof BKmcCommanderScheduleEvent) {
                                eventObject = (BKmcCommanderScheduleEvent) child;
                                eventObject.setAllDay(eventDetailsJson.getBoolean(ALL_DAY_TAG));
                                // Start and end are shown through Date.toString in the station's
                                // default time zone. A missing allDay, priority or repeat makes
                                // the getters throw, and the exception is logged for this event
                                // alone.
                                eventObject.setStart(new Date(getTimeValue(START_TAG, eventDetailsJson)).toString());
                                eventObject.setEnd(new Date(getTimeValue(END_TAG, eventDetailsJson)).toString());
                                eventObject.setPriority(eventDetailsJson.getString(PRIORITY_TAG));
                                eventObject.setRepeat(eventDetailsJson.getString(REPEAT_TAG));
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
                            logError(argh);
                        }
                    }
                }
            }
        }

        // Clean up schedules that no longer exist
        BKmcCommanderSchedule[] scheduleNodes = schedulesNode
                .getChildren(BKmcCommanderSchedule.class);

        // Schedule components not seen in the loop above are removed; for kept ones, event
        // components not seen are removed.
        for (int i = 0; i < scheduleNodes.length; i++) {
            if (!activeSchedules.containsKey(scheduleNodes[i].getId())) {
                schedulesNode.remove(scheduleNodes[i]);
            } else {
                // Clean up Events in this schedule
                BKmcCommanderScheduleEvent[] eventNodes = scheduleNodes[i]
                        .getChildren(BKmcCommanderScheduleEvent.class);

                for (int e = 0; e < eventNodes.length; e++) {
                    if (!activeEvents.containsKey(eventNodes[e].getId())) {
                        scheduleNodes[i].remove(eventNodes[e]);
                    }
                }
            }
        }

        // Serializes the live schedules in HashMap order; only the contents matter when they are
        // reloaded.
        synchronized (_schedules) {
            Iterator schedulesIterator = _schedules.entrySet().iterator();
            while (schedulesIterator.hasNext()) {
                Map.Entry<String, JSONObject> scheduleEntry = (Map.Entry<String, JSONObject>) schedulesIterator.next();
                scheduleJsonArray.put(scheduleEntry.getValue());
            }
        }

        // Update properties holding json results for display and persistence
        BValue scheduleValue = BString.make(scheduleJsonArray.toString());

        // Each slot is added hidden the first time and only overwritten afterwards.
        if (get("schedules") != null) {
            set("schedules", scheduleValue);
        } else {
            add("schedules", scheduleValue, Flags.HIDDEN);
        }

        BValue eventValue = BString.make(eventJsonArray.toString());
        if (get(EVENTS_TAG) != null) {
            set(EVENTS_TAG, eventValue);
        } else {
            add(EVENTS_TAG, eventValue, Flags.HIDDEN);
        }

    }

    /**
     * Answers a network discovery job with one entry for the station itself and one for each
     * driver device, then posts the whole job back. The results sit under tags.results and the
     * running flag is cleared.
     */
    private void discoverDevices(HttpsConnection conn, JSONObject tagsObject,JSONObject remoteJobEntry) throws Exception {

        // *** Set running flag ***
        tagsObject.put(RUNNING_TAG, false);

        // Build results object to send back to the platform
        List<JSONObject> devices = getStationDevices();
        // Each result entry carries the job's licenseKey, the device tags and matching tag types;
        // the job must have a licenseKey or getString throws.
        JSONArray resultsArray = new JSONArray();
        for (int x = 0; x < devices.size(); x++) {
            JSONObject deviceArrayEntry = new JSONObject();
            deviceArrayEntry.put(LICENSE_KEY_TAG, remoteJobEntry.getString(LICENSE_KEY_TAG));
            deviceArrayEntry.put(TAGS_TAG, devices.get(x));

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



        // Nested layout: tags.results holds successMessage and a results array of devices.
        JSONObject resultsObject = new JSONObject();
        tagsObject.put(RESULTS_TAG, resultsObject);
        resultsObject.put(SUCCESS_MESSAGE, "Successfully discovered network");
        resultsObject.put(RESULTS_TAG, resultsArray);

        // The job's own tagTypes marks results as a Dict so the cloud stores the nested object.
        JSONObject tagTypesObject = (JSONObject) remoteJobEntry.get(TAGTYPES_TAG);
        tagTypesObject.put(RESULTS_TAG, "Dict");        

        // The whole job entry is posted back to /api/objects/<job id>, with running now false, so
        // it is not picked up by the next poll.
        byte[] content = remoteJobEntry.toString().getBytes(StandardCharsets.UTF_8);

        // Post device list on platform
        conn.setRequestMethod("POST");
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
     * Reads the full body of the connection's last response and returns it as JSON. A body that
     * does not start with "{" becomes an error object, and any read or parse failure becomes an
     * error object instead of an exception. lastTx is stamped before reading.
     */
    private JSONObject parseWebResponse(String taskName, HttpsConnection conn, boolean logit) throws Exception {
        Reader reader = null;
        BufferedReader br = null;
        taskName += ": ";
        JSONObject json = null;

        try {
            // Every call that reads a response updates lastTx, whatever its outcome.
            setLastTx((new Date()).toString());
            reader = new InputStreamReader(conn.getInputStream(), UTF8);
            br = new BufferedReader(reader);
            String line = null;
            StringBuilder responseSb = new StringBuilder();

            // Lines are joined without their line breaks; JSON does not depend on them.
            while ((line = br.readLine()) != null) {
                responseSb.append(line);
            }

            String responseString = responseSb.toString();

            // Only object replies are parsed. An array or HTML error page is logged and returned
            // as an errorMessage object.
            if (responseString.startsWith("{")) {
                // Convert response to json and log the result
                json = new JSONObject(new JSONTokener(responseSb.toString()));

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
                // Double quotes in the unexpected text are backslash-escaped before it is stored
                // in the error object.
                json = getErrorJson(responseString.replace("\"", "\\\""));
            }

            return json;
        } catch (Exception argh) {
            logError(argh);

            // Callers test has(SUCCESS_MESSAGE) or has(RESPONSE_ERROR), so this error object makes
            // them take their failure paths.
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
        // BQL over every driver device in the station. The station itself is listed first under
        // the placeholder path, so jobs can also target points outside any device.
        BOrd ordDevices = BOrd.make("station:|slot:|bql:select * from driver:Device");
        BITable<BDevice> deviceCollection = (BITable) ordDevices.resolve().get();
        TableCursor<BDevice> deviceCollectionCursor = deviceCollection.cursor();

        List<JSONObject> deviceList = new ArrayList<JSONObject>();

        // Entry for the station itself
        JSONObject deviceEntry = new JSONObject();
        // Entry for the station itself: slotPath "station", status "{ok}", and empty id, MAC,
        // vendor and model fields.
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
            BDevice device = deviceCollectionCursor.get();
            deviceEntry = new JSONObject();

            // Actual device
            deviceEntry.put(DEVICE_TAG, true);
            deviceEntry.put(ID_TAG, "");
            // Paths are sent without the "slot:" prefix, so "slot:/Drivers/Net/Dev1" goes out as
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
     * Answers a point discovery job: takes the first argument that names a device with an id, a
     * slotPath and tagTypes, lists that device's points, and posts the job back with the points
     * under results.tags.points. Every failure is gathered into one message that the finally block
     * posts instead.
     */
    private void discoverPoints(HttpsConnection conn, JSONObject tagsObject,JSONObject remoteJobEntry) throws Exception {
        StringBuilder errorMessageSb = new StringBuilder();
        JSONObject resultsObject = null;
        String slotPath = "";
        String action="";

        try {
            tagsObject.put(RUNNING_TAG, false);

            // Returning here still runs the finally block, which posts the job with an error
            // result.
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

            // No usable device was found; slotPath is still empty.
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

            // Copies the tags by serializing and reparsing them, so adding points does not change
            // the job's own arguments.
            deviceObjectArgumentTagsObject = new JSONObject(new JSONTokener(deviceObjectArgumentTagsObject.toString()));
            secondResultsObject.put(TAGS_TAG, deviceObjectArgumentTagsObject);

             // Get list of points
             Object result = getDevicePoints(slotPath, getCmdrUser());

             // getDevicePoints returns a JSONArray on success and an error string otherwise.
             if (!(result instanceof JSONArray)) {
                 _logger.severe(result.toString());
                 errorMessageSb.append(result.toString() + "\r\n");
                 return; 
             }

            deviceObjectArgumentTagsObject.put(POINTS_TAG, result);

            // Store a copy of the argument's tag types and mark the point list as a List
            deviceObjectArgumentTagTypesObject = new JSONObject(new JSONTokener(deviceObjectArgumentTagTypesObject.toString()));
            // The copied tag types get points marked as a List, matching the array added to the
            // tags.
            secondResultsObject.put(TAGTYPES_TAG, deviceObjectArgumentTagTypesObject);
            deviceObjectArgumentTagTypesObject.put(POINTS_TAG, "List");

            // The job's licenseKey, createdAt and updatedAt are copied into the result; a missing
            // one throws and is reported as an error.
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
            
            // Any gathered error replaces the results with an error object and changes the logged
            // action to a failure.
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

            // The whole job entry, now holding results and running false, is posted back to
            // /api/objects/<job id>.
            byte[] content = remoteJobEntry.toString().getBytes(StandardCharsets.UTF_8);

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

    /**
     * A batch is posted once it holds this many point ids; the last partial batch is posted at the
     * end of the pass.
     */
    private static int POINT_BATCH_UPDATE_TRIGGER_COUNT = 20;

    private static String UNKNOWN = "Unknown";

    private static String ORD_TAG = "ord";

    private static String POINT_ID_TAG = "pointid";

    private static String POINT_TAG = "point";

    private static String BACNETCUR_TAG ="bacnetCur";

    private static String IS_TAG ="is";

    private static String PRECISION_TAG ="precision";

    private static String WRITABLE_TAG ="writable";

    private static String CACHE_TAG ="cache";

    private static String OBJECT_NAME_TAG ="objectName";

    private static String UNIT_TAG = "unit";

    private static String DESCRIPTION_TAG = "description";

    private static String DISPLAY_NAME_TAG = "displayname";

    private static String KIND_TAG = "kind";

    /**
     * BQL suffix that keeps only the four point kinds and their writable forms. It is appended to
     * a station or device slot ord.
     */
    private static String BQL_POINT_QUERY = "|bql:select * from control:ControlPoint where type = 'control:BooleanPoint'" +
            " or type = 'control:BooleanWritable' or type = 'control:NumericPoint' or type = 'control:NumericWritable' " +
            "or type = 'control:EnumPoint' or type = 'control:EnumWritable' or type = 'control:StringPoint' or type = " +
            "'control:StringWritable'";

    /**
     * Lists the control points of one device, or of the station outside every device when given
     * the placeholder. It returns a JSONArray of point descriptions, or the exception text as a
     * String on failure.
     */
    private Object getDevicePoints(String deviceSlotPath, Context cx) {

        try {
            // Station mode collects the slot paths of all devices first, so points under any
            // device can be excluded by prefix.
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
                    // The slot path keeps its "slot:" prefix here, matching the device paths it is
                    // compared with.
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
                        // In station mode bacnetCur is the full path without "slot:", which
                        // getPointsOfInterest rebuilds with an empty device prefix.
                        pointArrayEntry.put(BACNETCUR_TAG, pointSlotPath.substring(SLOT_PREFIX.length()));
                        pointArrayEntry.put(PRECISION_TAG, 1);
                        // String points are reported as not writable even when they implement
                        // BIWritablePoint.
                        pointArrayEntry.put(WRITABLE_TAG, !(point instanceof BStringPoint) && point instanceof BIWritablePoint);
                        pointArrayEntry.put(OBJECT_NAME_TAG, displayName);

                        // Set current value
                        String errorMessage = addCurrentValueAndStrings(pointArrayEntry, controlPoint, cx);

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

            // Device mode adds "slot:" so the device path matches the start of its points' slot
            // paths.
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
                // For proxies whose objectId is a BACnet object identifier, the standard object
                // type number picks the is text. Other types and non-BACnet points get an empty
                // string.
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
                // bacnetCur is the point's path relative to the device: "slot:/Drivers/Net/Dev1"
                // with point "slot:/Drivers/Net/Dev1/points/T" gives "/points/T".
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
            // The exception text is returned instead of an array, which discoverPoints reports as
            // the job error.
            return argh.toString();
        }

    }

    /**
     * Rebuilds the point subscriptions from the cloud, reads every subscribed point, pushes the
     * values in batches, then replaces and persists _subscribedPoints. If the cloud listing fails,
     * the current subscriptions are pushed instead.
     */
    private String getAndUpdateSubscriptions(Context cx) {
        HttpsConnection conn = null;
        HashMap<String, JSONObject> subscribedPoints = new HashMap<>();

        try {
            // Without credentials it returns an error text at once; the lease timer will schedule
            // another try.
            if (getNetworkId().getValue().isEmpty() || getJsonWebToken().getValue().isEmpty()) {
                return "{\"response\":\"Error\",\"message\":\"Network ID or JWT is not yet initialized.\"}";
            }

            // Get network devices
            String query = "device and networkRef==" + getNetworkId().getValue();
            // Query text "device and networkRef==<id>", URL-encoded.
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
                        JSONObject deviceEntry = (JSONObject) devicesArray.get(d);

                        if (!deviceEntry.has(TAGS_TAG)) {
                            _logger.severe("updatePointTask Error: no tags for network device");
                            continue;
                        }

                        JSONObject deviceTagObject = (JSONObject) deviceEntry.get(TAGS_TAG);
                        if (deviceTagObject.has(ID_TAG) && deviceTagObject.has(SLOTPATH_TAG)) {
                            String devicePath = deviceTagObject.getString(SLOTPATH_TAG);

                            // Get points of interest
                            String deviceLicenseKey = getPointsOfInterest(subscribedPoints, conn, devicePath, deviceTagObject.getString(ID_TAG), deviceTagObject.has(DIS_TAG) ? deviceTagObject.getString(DIS_TAG) : "NULL");
                            // Each device's points may carry a license key, and the key from the
                            // last device processed is the one used for the batches below.
                            if (!(_licenseKey.equals(deviceLicenseKey))) {
                                _licenseKey = deviceLicenseKey;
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
            // If the listing fails, the current subscriptions are reused so values are still
            // pushed with the last known list.
            subscribedPoints = _subscribedPoints;
        } catch (Exception argh) {
            logError(argh);
            subscribedPoints = _subscribedPoints;
        }

        // Update subscriptions
        try {
            // pointIdsInBatch maps each cloud point id in the batch to its ord, so a failed batch
            // can cache values by ord.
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
                    // An unresolved ord records its error on the subscription JSON and is left out
                    // of the batch.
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
                    // Trend samples cached by the previous pass are looked up in the old map by
                    // ord, since the new map holds fresh entries.
                    if (_subscribedPoints.containsKey(pointOrd)) {
                        cachedPointObject = _subscribedPoints.get(pointOrd);
                        cachedPointObject = cachedPointObject.has(CACHE_TAG) ? cachedPointObject.getJSONObject(CACHE_TAG) : null;
                    }

                    // A true result means the point was unsubscribed and has just been leased. It
                    // is set aside for the second pass so its value can refresh first.
                    if (addCurrentValueStatusesAndTrendData((BControlPoint) resolvedObject, pointObject, cachedPointObject, ordJson, cx)) {
                        recheckPoints.put(pointOrd, ordJson); // Mark for recheck
                        continue;
                    }

                    // Subscriptions from the cloud carry pointid, while an id key is used when the
                    // entry has one.
                    String pointId = ordJson.has(ID_TAG) ? ordJson.getString(ID_TAG) : ordJson.getString(POINT_ID_TAG);
                    pointDictionary.put(pointId, pointObject);
                    pointIdsInBatch.put(pointId, pointOrd);
                    ordJson.put(NAME_TAG, ((BControlPoint) resolvedObject).getName());
                    ordJson.put(DISPLAY_NAME_TAG, ((BControlPoint) resolvedObject).getDisplayName(cx));
                }

                // Called after every point, it posts and clears the batch once it holds 20 ids, so
                // batches stay small.
                pointDictionary = checkAndUpdatePoints(POINT_BATCH_UPDATE_TRIGGER_COUNT,pointDictionary, pointIdsInBatch, subscribedPoints, conn, _licenseKey);
            }

            // Second pass over leased points. Their values are taken whatever the recheck result,
            // and a last call with trigger 0 posts whatever is left.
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

            // The new map replaces the old one only after all values were pushed, and is then
            // saved to the hidden slot for the next start.
            _subscribedPoints = subscribedPoints;
            saveCachedPointSubscriptions();

            addCompletedJob("Updated point of interest values.");

            return "{\"response\":\"Success\",\"message\":\"Retrieve subscribed points finished.\"}";
        } catch (Exception argh) {
            logError(argh);

            return "{\"response\":\"Error\",\"message\":\"Exception: " + argh.toString() + "\"}";
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Fetches the device's points of interest and adds one subscription per point to the given
     * map, keyed by the point's full ord. It returns the first licenseKey seen, or an empty
     * string.
     */
    private String getPointsOfInterest(HashMap<String, JSONObject> subscribedPoints, HttpsConnection conn, String devicePath, String deviceId, String deviceName) throws Exception {
        String licenseKey = "";

        // Get device points of interest
        String newRequest = "/data/objects?q=" + URLEncoder.encode("pointOfInterest and deviceRef==" + deviceId, UTF8);

        // Reuses the caller's connection, with its bearer token and GET headers.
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

                // Only the first licenseKey is kept; later points of the same device are not
                // compared.
                if(licenseKey.isEmpty() && pointEntry.has(LICENSE_KEY_TAG)) {
                    licenseKey = pointEntry.getString(LICENSE_KEY_TAG);
                }

                JSONObject tagsObject = (JSONObject) pointEntry.get(TAGS_TAG);
                if (tagsObject.has(POINT_TAG) && tagsObject.getBoolean(POINT_TAG) && tagsObject.has(BACNETCUR_TAG)) {
                    String pointPath = tagsObject.getString(BACNETCUR_TAG);
                    // The ord joins the device path and the point path; the station placeholder
                    // adds nothing. "/Drivers/Net/Dev1" and "/points/T" give
                    // "station:|slot:/Drivers/Net/Dev1/points/T".
                    String pointOrd = "station:|slot:" + (devicePath.equals(STATION_SLOT_PLACEHOLDER) ? "" : devicePath) + pointPath;

                    JSONObject ordJson = new JSONObject();
                    ordJson.put(ORD_TAG, pointOrd);
                    ordJson.put(DEVICE_PATH_TAG, devicePath);
                    ordJson.put(DEVICE_NAME_TAG, deviceName);
                    ordJson.put(DEVICE_ID_TAG, deviceId);
                    ordJson.put(POINT_ID_TAG, tagsObject.getString(ID_TAG));
                    ordJson.put(POINT_PATH_TAG, pointPath);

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

                    subscribedPoints.put(pointOrd, ordJson);
                }


            }
        }

        return licenseKey;
    }

    /**
     * Posts the batch once its size reaches updateTrigger. On failure, each point's object is
     * stored as its cache so the next pass sends its samples again. A posted batch is always
     * cleared, and the caller must use the returned dictionary.
     */
    private JSONObject checkAndUpdatePoints(int updateTrigger, JSONObject pointDictionary, HashMap<String, String> pointIdsInBatch , HashMap<String, JSONObject> subscribedPoints, HttpsConnection conn, String licenseKey) throws Exception {
        // A trigger of 0 always posts, even an empty batch; 20 posts only a full batch.
        if (pointIdsInBatch.size() >= updateTrigger) {
            if (!batchPointUpdate(conn, pointDictionary, licenseKey)) {
                // Event update failed so update cache
                Iterator<String> pointIterator = pointIdsInBatch.keySet().iterator();
                while (pointIterator.hasNext()) {
                    String pointId = pointIterator.next();
                    String pointOrd = pointIdsInBatch.get(pointId);
                    if (subscribedPoints.containsKey(pointOrd) && pointDictionary.has(pointId)) {
                        subscribedPoints.get(pointOrd).put(CACHE_TAG, pointDictionary.get(pointId));
                    }
                }
            }

            // A new dictionary is returned because the old one may now be held as cache by the
            // subscriptions.
            pointDictionary = new JSONObject();
            pointIdsInBatch.clear();
        }

        return pointDictionary;
    }

	/**
	 * Pending relinquish timers keyed "ord@level". A write or new relinquish at the same key
	 * cancels the pending one, and each task removes its own entry after running.
	 */
	private static HashMap<String, Timer> _relinquishTimers = new HashMap<String, Timer>();

	private static String STORE_TAG = "store";

	private static String CLOUD_ALARMS_TAG = "cloudAlarms";

	private static String CURVAL_TAG = "curVal";

	/**
	 * Posts one batch to /batchpointupdate and returns true only when the reply has
	 * successMessage. Connection failures mark the service down, and every failure returns false
	 * so the caller caches the values.
	 */
	private boolean batchPointUpdate(HttpsConnection conn, JSONObject pointDictionary, String licenseKey) throws Exception
	{
		try
		{   
			_logger.finest("Posting point values.");
			
			JSONObject storeObject = new JSONObject();
			// Body: {licenseKey, store:{point:{<pointId>:{tags,tagTypes,trendData}},
			// network:{<networkId>:{tags:{statusTime}, tagTypes}}}, cloudAlarms:true}.
			storeObject.put(POINT_TAG,  pointDictionary);
			
			JSONObject tagsObject = new JSONObject();
			tagsObject.put("statusTime", System.currentTimeMillis());
			JSONObject tagTypesObject = new JSONObject();
			tagTypesObject.put("statusTime", "Number");
			JSONObject networkData = new JSONObject();
			networkData.put(TAGS_TAG, tagsObject);
			networkData.put(TAGTYPES_TAG, tagTypesObject);
			JSONObject networkObject = new JSONObject();
			networkObject.put(getNetworkId().getValue(), networkData);
			storeObject.put(NETWORK_TAG, networkObject);
			
			JSONObject postData = new JSONObject();
			postData.put(LICENSE_KEY_TAG, licenseKey);
			postData.put(STORE_TAG, storeObject);
			postData.put(CLOUD_ALARMS_TAG, true);
			
			// The body is sent as UTF-8, and content-length is the byte count, not the character
			// count.
			byte[] content = postData.toString().getBytes(StandardCharsets.UTF_8);
			// No Authorization header is set here; the reused connection still carries the bearer
			// token set by getAndUpdateSubscriptions.
			conn.setRequestMethod("POST");
			conn.setRequestHeader("content-length", content.length);
			conn.setRequestHeader("content-type", "application/json");
			conn.setRequestHeader("niagara-module-version", this.getModuleVersion());
			conn.newRequest("/batchpointupdate", content.length, new ByteArrayInputStream(content));
		
            // The request went out, so the service configuration is marked as ok
            configOk();
            JSONObject pointUpdateResponseObject = parseWebResponse("Batch Point Update", conn);
			
			// A reply without successMessage, including an error object from parseWebResponse,
			// counts as a failed batch.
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
	}		

	/**
	 * Handles a write job: reads the device slot path, the point path, curVal and priority from
	 * nested arguments, refuses levels 1 and 6, cancels any pending relinquish at the same key,
	 * and writes. The finally block always logs and posts the job with a success or error result.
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
										
										// Each missing argument sets its own error message. The
										// finally block turns it into an error result.
										if (argumentsObject.has(CURVAL_TAG))
										{
											value = argumentsObject.get(CURVAL_TAG).toString();
											if (argumentsObject.has(PRIORITY_TAG))
											{
												priority = argumentsObject.get(PRIORITY_TAG).toString();
												
												//Don't allow writing to priority 1 or 6, return error to user
												if (priority.equals("1") || priority.equals("6"))
												{
													// Levels 1 and 6 are refused as plain text, so a job
													// sending "01" is not caught by this test.
													errorMessage = "Priority " + priority + " is not writable.";
												}
												else
												{
													write:
													{
														int timeout = 0;

														// A level-8 write of a real value needs a timeout in
														// milliseconds. It is cut to whole minutes: 5400000
														// gives 90 and 90000 gives 1. A missing timeout
														// leaves the labelled block with an error.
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
															// Cancels a pending relinquish for the same point
															// and level, so a write coming after a scheduled
															// relinquish is not undone when that timer fires.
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
														
														// writePoint returns null on success; the result
														// then holds successMessage and an empty results
														// object.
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
			// Builds the job text from whatever was parsed before a failure, for example "Write
			// 72@10 to station:|slot:/x succeeded."
			String action = "Write ";
			if (value != null && !value.isEmpty())
				action += value;
			if (priority != null && !priority.isEmpty())
				action += "@" + priority + " ";
			if (slotPath != null && !slotPath.isEmpty())
				action += "to " + slotPath;
			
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
			// The job entry, with running false and its results, is posted back to its cloud
			// object.
			byte[] content = remoteJobEntry.toString().getBytes(StandardCharsets.UTF_8);
			conn.setRequestMethod("POST");
			conn.setRequestHeader("content-length", content.length);
			conn.setRequestHeader("content-type", "application/json");
			conn.setRequestHeader("Authorization", "Bearer " + this.getJsonWebToken().getValue());
			conn.setRequestHeader("niagara-module-version", this.getModuleVersion());
			conn.newRequest("/api/objects/" + tagsObject.getString(ID_TAG), content.length, new ByteArrayInputStream(content));
			this.parseWebResponse("Updated Point Task Response", conn);
		}
	}	

    /**
     * Bounds of the inN levels read by the priority job and accepted by relinquish.
     */
    private static int MINIMUM_PRIORITY = 1;

    private static int MAXIMUM_PRIORITY = 16;

    private static String PRIORITY_ARRAY_TAG = "priorityArray";

    private static String FALLBACK_TAG = "fallback";

    /**
     * Writes one value at one level as the cloud user and returns null on success or a message on
     * refusal. Level 0 means the fallback slot, level 8 means the override action with a duration
     * in minutes, and any other level means the inN slot.
     */
    private String writePoint(String slotPath, String priority, String value, int timeout, JSONObject pointArgumentTags) {

        BObject resolvedObject = null;
        BUser cmdrUser;

        try {

            // Only an unresolved ord is turned into a message; any other exception from resolve
            // reaches the caller.
            resolvedObject = BOrd.make(slotPath).resolve().get();

        } catch (UnresolvedException argh) {
            return slotPath + " does not resolve and may not exist.";
        }

        try {

            // Every write runs in the cloud user's context, so the station's permissions and audit
            // apply to that user.
            cmdrUser = getCmdrUser();

        } catch (Exception argh) {
            logError(argh);
            return argh.toString();
        }

        // The context is passed to each invoke and set below.
        BasicContext cmdrContext = new BasicContext(cmdrUser);

        // "null" in any letter case releases the priority of a writable point instead of writing.
        // It is checked before the type dispatch, so a string point can never be written the
        // literal text "null"; anything else falls through to the read-only answer.
        if (value.toLowerCase().equals("null") && resolvedObject instanceof BIWritablePoint) {

            // The "null" check runs before the type dispatch, so a string point can never be given
            // the literal text "null". The fallback cannot be released.
            if (priority.equals("0")) {
                return "Fallback may not be null.";
            }

            // Releasing level 8 invokes the point's auto action. Other levels get a null status on
            // their inN slot, keeping the stored value.
            if (priority.equals("8")) {
                ((BControlPoint)resolvedObject).invoke(((BControlPoint)resolvedObject).getAction("auto"), null, cmdrContext);
            } else {
                ((BStatusValue)((BControlPoint)resolvedObject).get("in" + priority)).set(STATUS_TAG, BStatus.nullStatus, cmdrContext);
            }

        } else if (resolvedObject instanceof BNumericWritable) {

            BNumericWritable numericWritable = (BNumericWritable)resolvedObject;

            // Text that does not parse becomes 0.0, so "abc" writes zero unless 0 is out of range.
            double doubleValue = getDoubleValue(value);

            // A max of 100 refuses 120. Facets of "+inf" and "-inf" never refuse.
            if (!isValueWithinRange(numericWritable, doubleValue)) return "Value (" + value + ") is out of range.";

            // Level 8 overrides for timeout minutes; with timeout 0 the duration is zero minutes.
            if (priority.equals("8")) {

                // override = 8

                numericWritable.invoke(numericWritable.getAction("override"), new BNumericOverride(BRelTime.makeMinutes(timeout), doubleValue), cmdrContext);

            } else {

                // inN for any other priority, fallback = 0 (value required)

                numericWritable.set(priority.equals("0") ? FALLBACK_TAG : "in" + priority, new BStatusNumeric(doubleValue, BStatus.ok), cmdrContext);

            }

        } else if (resolvedObject instanceof BBooleanWritable) {

            // Boolean text is matched in this order: the job's activeText and inactiveText, then
            // "true" and "false" in any case, then the point's trueText and falseText facets.
            // Anything else is refused.
            boolean active = false;

            // With activeText "On", the value "On" writes true before any facet is checked.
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

            // Level 8 invokes the active or inactive action with an override of timeout minutes.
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

            // Enum writes need the state texts sent with the job, because the value is matched by
            // its position in that list.
            if (!pointArgumentTags.has(STATE_TEXT_TAG)) return ("Did not find " + STATE_TEXT_TAG + " in point." + STATE_TEXT_TAG);

            JSONArray stateTextArray = pointArgumentTags.getJSONArray(STATE_TEXT_TAG);

            int i = 0;
            boolean found = false;

            for (; i < stateTextArray.length(); i++) {

                // The index i is the position of the text, for example "Auto" in
                // ["Off","On","Auto"] gives 2.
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

                // With a range, the index picks the ordinal: index 2 with ordinals [0,1,3] writes
                // 3. Without a range, the index is written as the ordinal.
                int[] rangeOrdinals = range.getOrdinals();

                if (i < 0 || i >= rangeOrdinals.length) return "Enum Write state (" + value + ") is out of range.";

                // An index past the range's ordinals was refused just above.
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

            // Strings are written as given, at level 8 through the override action.
            if (priority.equals("8")) {

                // override = 8

                ((BStringWritable)resolvedObject).invoke(((BStringWritable)resolvedObject).getAction("override"), new BStringOverride(BRelTime.makeMinutes(timeout), value), cmdrContext);

            } else {

                // inN for any other priority, fallback = 0 (value required)

                ((BStringWritable)resolvedObject).set(priority.equals("0") ? FALLBACK_TAG : "in" + priority, new BStatusString(value, BStatus.ok), cmdrContext);

            }

        } else {

            // Points of other types, or not writable, are refused with this message.
            return resolvedObject + " is read-only!";

        }

        return null;
    }

    /**
     * Handles a priority read job: resolves the point from the device and point strings and posts
     * back in1 through in16 as text, with "Null" for empty levels, plus the fallback. The finally
     * block posts the job whatever happened.
     */
    private void getPriority(HttpsConnection conn, JSONObject tagsObject, JSONObject remoteJobEntry) throws Exception {

        StringBuilder errorMessageSb = new StringBuilder();

        JSONObject resultsObject = null;

        BObject resolvedObject;

        String slotPath = "";

        try {

            tagsObject.put(RUNNING_TAG, false);

            if (!(tagsObject.has(ARGUMENTS_TAG))) {

                String localError = "No arguments in getPriorityTask argument entry";

                _logger.severe(localError);

                errorMessageSb.append(localError + "\r\n");

                return;

            }

            JSONObject argumentsObject = tagsObject.getJSONObject(ARGUMENTS_TAG);

            // Unlike write jobs, device and point arrive here as plain strings, not as objects
            // with tags.
            String deviceString = argumentsObject.getString(DEVICE_TAG);

            if (deviceString.equals(STATION_SLOT_PLACEHOLDER)) deviceString = "";

            String pointString = argumentsObject.getString(POINT_TAG);

            // "station" with "/x/y" gives "station:|slot:/x/y"; a device path is joined before the
            // point path.
            slotPath = "station:|slot:" + deviceString + pointString;

            JSONArray priorityResultsArray = new JSONArray();

            resolvedObject = BOrd.make(slotPath).resolve().get();

            // Non-writable points leave the array empty.
            if (resolvedObject instanceof BIWritablePoint) {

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

            // The fallback slot is read from the resolved point as a control point; failures reach
            // the catch.
            BStatusValue fallbackStatusValue = (BStatusValue)((BControlPoint)resolvedObject).get(FALLBACK_TAG);

            secondResultsObject.put(FALLBACK_TAG, fallbackStatusValue.getStatus().isNull() ? "Null" : fallbackStatusValue.getValueValue().toString());

            JSONObject tagTypesObject = (JSONObject)remoteJobEntry.get(TAGTYPES_TAG);

            tagTypesObject.put(RESULTS_TAG, "Dict");

        } catch (Exception argh) {

            logError(argh);

            errorMessageSb.append(argh.toString() + "\r\n");

            // Returning from the catch still runs the finally block, which posts the error result.
            return;

        } finally {

            // The job text names the slot path once it is known.
            String action = "Get priority array";

            if (slotPath != null && (!slotPath.isEmpty())) action += (" for " + slotPath);

            if (errorMessageSb.length() > 0) {

                action += (" failed: " + errorMessageSb.toString());
                resultsObject = getErrorJson(errorMessageSb.toString());

            } else {

                action += " succeeded";

            }

            addCompletedJob(action);

            tagsObject.put(RESULTS_TAG, resultsObject);

            byte[] content = remoteJobEntry.toString().getBytes(StandardCharsets.UTF_8);

            conn.setRequestMethod("POST");
            conn.setRequestHeader("content-length", content.length);
            conn.setRequestHeader("content-type", "application/json");
            conn.setRequestHeader("Authorization", "Bearer " + getJsonWebToken().getValue());
            conn.setRequestHeader("niagara-module-version", getModuleVersion());
            conn.newRequest("/api/objects/" + tagsObject.getString(ID_TAG), content.length, new ByteArrayInputStream(content));

            parseWebResponse("Get priority array", conn);

        }

    }

/**
 * Handles a relinquish job: checks the point and level, then schedules a Timer that later sets the
 * level's status to null as the cloud user. Any pending timer for the same "ord@level" key is
 * cancelled first. The job is always posted back with the outcome.
 */
private void relinquishPoint(HttpsConnection conn, JSONObject tagsObject, JSONObject remoteJobEntry) throws Exception {
  String errorMessage = "";
  JSONObject results = null;
  String priority = "";
  String slotPath = "";
  // The timeout arrives in milliseconds and is used unchanged as the Timer delay.
  long timeout = 60000;
  try {
    // Get arguments to call relinquish function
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
                  slotPath = "station:|slot:" + (devicePath.equals(STATION_SLOT_PLACEHOLDER) ? "" : devicePath) + pointTag.getString(BACNETCUR_TAG);
                  
                  // And the priority
                  if (args.has(PRIORITY_TAG)) {
                    priority = args.get(PRIORITY_TAG).toString();
                    // Text levels 1 and 6 are refused, and level 0 is refused because the fallback
                    // cannot be released.
                    if (priority.equals("1") || priority.equals("6")) {
                      errorMessage = "Priority " + priority + " is not writable.";
                    } else if (priority.equals("0")) {
                      errorMessage = "Fallback may not be null.";
                    } else {
                      // We can try releasing the point at the priority specified
                      int priorityVal = 0;
                      try {
                        // A non-numeric level sets an error and returns; the finally block still
                        // posts the job.
                        priorityVal = Integer.parseInt(priority);
                      } catch (Exception argh) {
                        errorMessage = "Priority is not a valid integer";
                        return;
                      }
                      // Accepts only levels 1 through 16, and the parsed level is checked against
                      // 1 and 6 again.
                      if(!(priorityVal >= MINIMUM_PRIORITY && priorityVal <= MAXIMUM_PRIORITY)) {
                        errorMessage = "Priority (" + priority + " is not a valid level.";                                                                              
                      } else if (priorityVal == 1 || priorityVal == 6) {
                        // The parsed level is checked too, so "01" or "06" is turned away as well.
                        errorMessage = "Priority " + priority + " is not writable.";
                      } else {
                        // Get the timeout, then cancel existing timers and schedule the relinquish
                        if (!args.has("timeout")) {
                          errorMessage = "Timout parameter is missing from relinquish " + slotPath + " @" + priority;
                        } else {
                          // getLong throws when the timeout is not a number, and the catch posts
                          // that as the error.
                          timeout = args.getLong("timeout");

                          // Same key format as write jobs, so a later write cancels this
                          // relinquish before it fires.
                          String slotAndPriority = slotPath + "@" + priority;
                          synchronized (_relinquishTimers) {
                            Timer t = null;
                            if (_relinquishTimers.containsKey(slotAndPriority)) {
                              t = _relinquishTimers.get(slotAndPriority);
                              t.cancel();
                              _relinquishTimers.remove(slotAndPriority);
                            }
                            // RelinquishPriorityTask is built with the slot path and level, which
                            // the task reads as _slotPath and _priority when it runs.
                            t = new Timer();
                            final Timer ownTimer = t;
                            t.schedule(new RelinquishPriorityTask(slotPath, priorityVal) {
                              public void run() {
                                try {
                                  BObject slotObject = null;
                                  try {
                                    // The point is resolved when the timer fires, so a point
                                    // removed in the meantime is only logged.
                                    slotObject = BOrd.make(_slotPath).resolve().get();
                                  } catch (UnresolvedException ure) {
                                    _logger.severe(_slotPath + " does not resolve and may not exist.");
                                    return;
                                  }
                                  // Write with the commander user's context
                                  BUser user = getCmdrUser();
                                  BasicContext ctx = new BasicContext(user);
                                  BControlPoint point = (BControlPoint) slotObject;
                                  // Sets the inN slot's status to null, keeping its stored value,
                                  // under the cloud user's context.
                                  BStatusValue pointval = (BStatusValue) point.get("in" + _priority);
                                  pointval.set(STATUS_TAG, BStatus.nullStatus, ctx);
                                  addCompletedJob("Relinquished " + _slotPath + " @" + _priority);
                                } catch (Exception e) {
                                  logError(e);
                                } finally {
                                  // The task removes its own map entry once it has run, whether or
                                  // not the write succeeded. A newer request's timer under the same
                                  // key is left alone; that request already cancelled this one.
                                  String slotAndPriority = _slotPath + "@" + _priority;
                                  synchronized (_relinquishTimers) {
                                    if (_relinquishTimers.get(slotAndPriority) == ownTimer) {
                                      Timer t = _relinquishTimers.get(slotAndPriority);
                                      t.cancel();
                                      _relinquishTimers.remove(slotAndPriority);
                                    }
                                  }
                                }
                              }
                            },timeout);
                            // The entry is stored while the lock is held, and the task's cleanup
                            // needs the same lock, so even a zero-delay task cannot look for its
                            // entry before it is stored.
                            _relinquishTimers.put(slotAndPriority, t);
                          }
                          // Success only means the relinquish was scheduled; the later write
                          // reports its own completed job.
                          results = new JSONObject();
                          results.put(SUCCESS_MESSAGE, "Relinquish scheduled");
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
    if (slotPath != null && !slotPath.isEmpty()) {
      jobMessage += slotPath;
    }
    if (priority != null && !priority.isEmpty()) {
      jobMessage += " @" + priority;
    }
    // Any error replaces the results with an error object; otherwise the job text reports the
    // delay in minutes.
    if (errorMessage != null && !errorMessage.isEmpty()) {
      _logger.severe(errorMessage);
      results = getErrorJson(errorMessage);
      jobMessage += " failed: " + errorMessage;
    } else {
      // A timeout of 90000 ms reports 1.5 minutes.
      jobMessage = jobMessage + " scheduled for " + (timeout / 60000.0) + " minutes";
    }
    addCompletedJob(jobMessage);
    _logger.finest(jobMessage);
    tagsObject.put(RESULTS_TAG, results);
    
    // Update the job on the web API
    byte[] postData = remoteJobEntry.toString().getBytes(StandardCharsets.UTF_8);
    // Posts the job with running false and its results back to its cloud object.
    conn.setRequestMethod("POST");
    conn.setRequestHeader("content-length", postData.length);
    conn.setRequestHeader("content-type", "application/json");
    conn.setRequestHeader("Authorization", "Bearer " + getJsonWebToken().getValue());
    conn.setRequestHeader("niagara-module-version", getModuleVersion());
    conn.newRequest("/api/objects/" + tagsObject.getString(ID_TAG), postData.length, new ByteArrayInputStream(postData));  

    parseWebResponse("Relinquish Priority Task Response", conn);
  }
}

/**
 * Name of the local station user whose context carries every cloud-driven write and relinquish.
 */
private static String CMDR_USER_NAME          = "CmdrCloud";

/**
 * Tags of the point objects pushed to the cloud: current value and status, history status, enum
 * text, trend samples with ts and val, and the completed-job entries.
 */
private static String CURSTATUS_TAG           = "curStatus";

private static String HIS_STATUS_TAG          = "hisStatus";

private static String ENUM_TAG                = "enum";

private static String TREND_DATA_TAG          = "trendData";

private static String TIMESTAMP_TAG           = "timeStamp";

private static String TS_TAG                  = "ts";

private static String VAL_TAG                 = "val";

private static String JOB_TAG                 = "job";

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////
private boolean saveCachedPointSubscriptions()
{
  try
  {
    // Serializes every subscription JSON into one array text in the hidden pointsOfInterest slot,
    // read back by loadCachedPointSubscriptions. It returns false only when an exception is
    // logged.
    JSONArray objectArray = new JSONArray();
    for (Map.Entry<String, JSONObject> entry : _subscribedPoints.entrySet() )
    {
      JSONObject jsonObject = entry.getValue();
      objectArray.put ( jsonObject );
    }
    // The slot is added hidden the first time and only overwritten after that. Entry order
    // follows the HashMap and is not fixed.
    if (get ( _pointsOfInterestSlotName ) == null)
    {
      add ( _pointsOfInterestSlotName, BString.make ( objectArray.toString() ), Flags.HIDDEN );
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
    // The map is cleared only when the slot holds a string, so a missing slot leaves the current
    // subscriptions in place.
    BValue subscriptionsValue = get ( _pointsOfInterestSlotName );
    if (subscriptionsValue instanceof BString )
    {
      String subscribedPointsString = ((BString)subscriptionsValue).getString();
      _subscribedPoints.clear();
      // Text that is not an array leaves the map empty. Entries without an ord are dropped, and
      // the ord becomes each entry's key.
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
    // Loads the stored schedules and events into the static collections, filling numericPriority
    // for events stored without one. Only events whose schedule was loaded are kept, and the event
    // timer is armed at the end.
    BValue value = get ( "schedules" );
    if (value != null && value instanceof BString )
    {
      String schedulesString = ((BString)value).getString();
      // An empty slot reads as "[]"; other malformed text throws, and the exception is logged.
      JSONArray schedulesArrayJson = new JSONArray ( schedulesString.isEmpty() ? "[]" : schedulesString );
      synchronized ( _schedules )
      {
        for ( int i = 0; i < schedulesArrayJson.length(); i++ )
        {
          JSONObject scheduleTagsJson = schedulesArrayJson.getJSONObject ( i );
          // Entries are merged by id into the existing map, so a schedule already in memory is
          // replaced by its stored copy.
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
                // Events stored without numericPriority take the level for their priority name
                // from the current properties.
                if ( eventDetailsJson.has ( NUMERIC_PRIORITY_TAG ) == false )
                {
                  eventDetailsJson.put ( NUMERIC_PRIORITY_TAG, getPriority ( eventTagsObject ) );
                }
              }
              String scheduleId = eventTagsObject.getString ( SCHEDULE_REF_TAG );
              // The schedule map is read here while only the event list is locked.
              if ( _schedules.containsKey ( scheduleId ) == true )
              {
                _scheduleEvents.add ( eventJson );
              }
            }
          }
        }
        // Arms the timer for the earliest stored event, so events fire before the first schedule
        // poll returns.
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
    // Finds the cloud user, creating it on first use with a password authenticator and the admin
    // role. Either way the user's slot is hidden, and any failure is rethrown as a
    // PermissionException.
    BUserService userService = (BUserService)Sys.getService ( BUserService.TYPE );
    BUser cmdrUser = userService.getUser ( CMDR_USER_NAME );
    // The enabled check only runs for a newly created user; an existing disabled user is returned
    // as it is.
    if (cmdrUser == null )
    {
      cmdrUser = (BUser)userService.get( userService.add ( CMDR_USER_NAME, new BUser() ) );
      cmdrUser.setFullName ( "Account used for Example Commander Service monitor/control" );
      cmdrUser.setAuthenticator( new BPasswordAuthenticator ( BPassword.make( "<CMDR_USER_PASSWORD>", BPbkdf2HmacSha256PasswordEncoder.ENCODING_TYPE ) ) );
      cmdrUser.setRoles ( "admin" );
      if ( cmdrUser.getEnabled() == false )
      {
        throw new PermissionException ( "Commander User not enabled" );
      }
    }
    // Make sure the user slot is hidden on the user service
    Property cmdrUserProp = cmdrUser.getPropertyInParent();
    // Only the hidden bit is added; the slot's other flags stay as they were.
    int cmdrUserFlags = userService.getFlags ( cmdrUserProp );
    // The hidden flag is only ever added; the other flag bits on the user's slot are kept as they were.
    if ( ( cmdrUserFlags & Flags.HIDDEN) == 0 )
    {
      cmdrUserFlags |= Flags.HIDDEN;
      userService.setFlags ( cmdrUserProp, cmdrUserFlags );
    }
    return cmdrUser;
  }
  catch ( Exception argh )
  {
    // Every failure, including a missing user service, reaches callers as a PermissionException
    // with the cause in its message.
    throw new PermissionException ( "Error retrieving Commander User : " + argh.getMessage() );
  }
}

private void addCompletedJob ( String action )
{
  // Appends a {timeStamp, job} entry to the history and drops the oldest until at most
  // maxJobHistory remain. With a limit of 10 and 10 entries stored, the first entry is removed.
  JSONArray jsonArray = null;
  try
  {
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
  // Entries are removed from the front, so the newest stay; a limit of 0 leaves the array empty.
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
    // Wraps the network id, token and license key in BPassword values. The privileged actions only
    // return the captured strings, and the station is saved so the values survive a restart.
    setNetworkId( BPassword.make(AccessController.doPrivileged(new PrivilegedAction<String>() { public String run()  { return networkId;  }})));
    setJsonWebToken ( BPassword.make(AccessController.doPrivileged(new PrivilegedAction<String>() { public String run()  { return jwt;  }})));
    setLicenseKey ( BPassword.make(AccessController.doPrivileged(new PrivilegedAction<String>() { public String run()  { return licenseKey;  }})));
    setLicenseName ( licenseName );
    setProjectName ( projectName );
    // Returns false after logging if any setter or the save throws; earlier setters may already
    // have changed the slots.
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
  // Numeric points are "Number", boolean points "Bool", enum and string points CMDR_STR_TAG, and
  // other types UNKNOWN, which callers skip.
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
  // Returns the text of the units facet, or null when it is absent or null.
  BFacets facets = controlPoint.getFacets();
  BObject value = facets.get ( "units" );
  if ( value != null && value.isNull() == false )
  {
    return value.toString();
  }
  return null;
}

private boolean isValueWithinRange ( BNumericWritable numericWritable, double value )
{
  // Checks the value against the max and min facets when present, each parsed with getDoubleValue.
  // NaN passes both tests because every comparison with it is false.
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
    string = string.trim().toLowerCase();
    // Trims and lowercases first, so "+INF", "-inf" and "NaN" map to the special doubles before
    // normal parsing.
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
  // Unparsable text, including null, prints a stack trace and yields 0.0.
  return 0.0;
}

private String addCurrentValueAndStrings ( JSONObject pointsArrayEntry, BControlPoint controlPoint, Context cx )
{
  // Fills curVal and the text tags of a discovery entry from the point's out value. It returns an
  // error text only when there is no out slot, otherwise an empty string.
  BValue valueOut = controlPoint.get ( "out" );
  if ( valueOut == null )
  {
    return "Control point does not have an 'out' property";
  }
  // Numeric points report the raw double as curVal.
  if ( valueOut instanceof BStatusNumeric )
  {
    pointsArrayEntry.put ( CURVAL_TAG, ( (BStatusNumeric) valueOut ).getValue() );
  }
  else if ( valueOut instanceof BStatusBoolean )
  {
    // Booleans report their true or false text, "active" and "inactive" by default, and list both
    // in activeText, inactiveText and enum as "false,true" order, for example "Off,On".
    BObject trueTextObject = controlPoint.getFacets().get ( "trueText" );
    BObject falseTextObject = controlPoint.getFacets().get ( "falseText" );
    String trueText = trueTextObject == null ? "active" : trueTextObject.toString();
    String falseText = falseTextObject == null ? "inactive" : falseTextObject.toString();
    pointsArrayEntry.put ( CURVAL_TAG, ( (BStatusBoolean) valueOut ).getValue() ? trueText : falseText );
    pointsArrayEntry.put ( ACTIVE_TEXT_TAG, trueText );
    pointsArrayEntry.put ( INACTIVE_TEXT_TAG, falseText );
    pointsArrayEntry.put ( ENUM_TAG, falseText + "," + trueText );
  }
  else if ( valueOut instanceof BStatusString )
  {
    // String points report their text, also used as the only stateText entry and as the enum.
    String currentValueString = ( (BStatusString) valueOut ).valueToString ( cx );
    pointsArrayEntry.put ( CURVAL_TAG, currentValueString );
    JSONArray stateTextJson = new JSONArray();
    stateTextJson.put ( currentValueString );
    pointsArrayEntry.put ( STATE_TEXT_TAG, stateTextJson );
    pointsArrayEntry.put ( ENUM_TAG, currentValueString );
  }
  else if ( valueOut instanceof BStatusEnum )
  {
    // Enums report the range tag of the current ordinal, or the ordinal as text when no range
    // matches. The stateText array and the comma-joined enum list every range tag in ordinal
    // order.
    int currentValueOrdinal = ( (BStatusEnum) valueOut ).getValue().getOrdinal();
    String currentValue = "" + currentValueOrdinal;
    List<String> stateTextList = new ArrayList<>();
    BObject rangeObject = controlPoint.getFacets().get( "range" );
    if ( rangeObject != null )
    {
      BEnumRange range = (BEnumRange)rangeObject;
      int[] rangeOrdinals = range.getOrdinals();
      // With ordinals [0,1] tagged off and on and a current value of 1, curVal is "on" and enum is
      // "off,on".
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
      stateTexts = stateTexts + delimiter + stateTextList.get ( i );
      delimiter = ",";
    }
    pointsArrayEntry.put ( STATE_TEXT_TAG, stateTextJson );
    pointsArrayEntry.put ( ENUM_TAG, stateTexts );
  }
  else
  {
    // Any other out type reports its data value as text.
    pointsArrayEntry.put( CURVAL_TAG, valueOut.toDataValue().toString() );
  }
  return "";
}

private boolean addCurrentValueStatusesAndTrendData ( BControlPoint controlPoint,
                                                      JSONObject pointObject,
                                                      JSONObject cachedPointObject,
                                                      JSONObject ordJson,
                                                      Context cx )
{
  // Builds the pushed point object {tags, tagTypes, trendData} and copies curVal and curStatus
  // onto the subscription. It returns true when the point was unsubscribed and has just been
  // leased, so the caller reads it again later.
  boolean recheck = false;
  BValue valueOut = controlPoint.get ( "out" );
  JSONArray statusArray = new JSONArray();
  JSONObject trendValue = new JSONObject();
  trendValue.put(TS_TAG, System.currentTimeMillis() );
  JSONObject tagObject = new JSONObject();
  JSONObject tagTypesObject = new JSONObject();
  // A point without an out slot reports "null" with a fault status, and the error is recorded on
  // the subscription.
  if ( valueOut == null )
  {
    String errorMessage = "Control point does not have an 'out' property";
    ordJson.put( RESPONSE_ERROR, errorMessage );
    _logger.severe ( errorMessage );
    tagObject.put( CURVAL_TAG, "null" );
    trendValue.put ( VAL_TAG, "null" );
    tagTypesObject.put( CURVAL_TAG, CMDR_STR_TAG );
    statusArray.put ( BStatus.fault.toString (cx ) );
  }
  else
  {
    // Only status values carry status flags, which are split at commas into the curStatus array.
    if ( valueOut instanceof BStatusValue )
    {
      // An unsubscribed point is leased so that its value gets refreshed
      if (controlPoint.isSubscribed() == false )
      {
        // Leasing subscribes the point for a while, so it refreshes before the second pass.
        // recheck depends on the point's status just after the lease.
        controlPoint.lease();
        recheck = controlPoint.getStatus().isValid();
      }
      String statusString = ( (BStatusValue) valueOut ).getStatus().flagsToString(cx);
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
  tagObject.put(HIS_STATUS_TAG, "ok");
  pointObject.put(TAGS_TAG, tagObject );
  tagTypesObject.put(CURSTATUS_TAG, CMDR_STR_TAG );
  tagTypesObject.put(HIS_STATUS_TAG, CMDR_STR_TAG );
  pointObject.put(TAGTYPES_TAG, tagTypesObject );
  JSONArray trendDataArray = new JSONArray();
  // A point set aside for recheck adds no fresh sample here, so the second pass does not send a
  // stale one.
  if ( recheck == false )
  {
    trendDataArray.put ( trendValue );
  }
  // Cached samples follow the fresh one until the array reaches maxHistoricalValues: with a limit
  // of 10 and 12 cached, 1 fresh and 9 cached are sent.
  if ( cachedPointObject != null )
  {
    JSONArray cachedTrendArray = cachedPointObject.getJSONArray ( TREND_DATA_TAG );
    for ( int i = 0; i < cachedTrendArray.length(); i++ )
    {
      trendDataArray.put ( cachedTrendArray.get ( i ) );
      if ( trendDataArray.length() >= getMaxHistoricalValues() )
      {
        break;
      }
    }
  }
  pointObject.put(TREND_DATA_TAG, trendDataArray );
  // The subscription keeps the latest value and status, which doGetPoints returns and the
  // pointsOfInterest slot stores.
  ordJson.put(CURVAL_TAG, tagObject.get(CURVAL_TAG) );
  ordJson.put(CURSTATUS_TAG, tagObject.get(CURSTATUS_TAG) );
  return recheck;
}

private SSLSocketFactory getSSLSocketFactory() throws Exception
{
  // Built once per instance on first use and reused for every connection, with client TLS
  // parameters for the default certificate alias.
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
  // For "License registered." this yields {"response":"Success","message":"License registered."}.
  return "{\"response\":\"" + RESPONSE_SUCCESS + "\",\"message\":" + JSONObject.quote ( message ) + "}";
}

private JSONObject getErrorJson ( String errorMessage )
{
  // Returns {"errorMessage": message}; callers recognise failures by that key.
  JSONObject result = new JSONObject();
  result.put( RESPONSE_ERROR, errorMessage );
  return result;
}

private String getStackTrace ( Exception argh )
{
  try
  {
 	  // Returns the full stack trace as text for the log.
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
    // Claims the instance slot under the class lock. It is true for the holder and for the first
    // claimant; a duplicate gets a config fault naming the holder's path.
    synchronized( BKmcCommanderGatewayService.class )
    {
        if (_instance == this) return true;
        if (_instance == null)
        {
            _instance = this;
            return true;
        }
    }
    
    // The fault message gives the path of the service already running, so the duplicate can be
    // found and removed.
    configFail("Duplicate service of " + _instance.toPathString());
    return false;
}

private void logError ( Exception argh )
{
  // Errors always go to the log at severe level; the stack trace is also printed to standard error
  // when debug is on.
  _logger.severe ( getStackTrace (argh ) );
  if ( getDebug() == true )
  {
    argh.printStackTrace();
  }
}

/**
 * TLS objects built lazily by getSSLSocketFactory and kept for the life of this instance.
 */
private ICryptoManager _cryptoManager                         = null;

private ClientTlsParameters _tlsParameters                    = null;

private SSLSocketFactory _factory                             = null;

/**
 * Name of the hidden slot holding the cached subscriptions, escaped once so it is a valid slot
 * name.
 */
private static String _pointsOfInterestSlotName               = SlotPath.escape ( "pointsOfInterest" );
}

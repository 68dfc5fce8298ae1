/*
 * Central, process-wide controller for a SIP video-calling app. It passes account, history,
 * settings, contact, network and video work to helper controllers, and it reacts to the service's
 * call-state changes with ringing, ringback, notifications, saved history and audio routing. The
 * static context must be set through getInstance(Context) before the first instance is built,
 * because the constructor hands that context to the account and history controllers and registers
 * itself with the service. An incoming call goes through update, then a do-not-disturb check, then
 * a background domain check in checkValidIP, and then IncomingCallActivity and callState. Static
 * proximity state is shared by every activity that registers for screen blanking.
 */
package br.com.pelretra.videogate.controller;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import br.com.pelretra.videogate.R;
import br.com.pelretra.videogate.integration.CallStateChangedObservable;
import br.com.pelretra.videogate.integration.VideoIPMobileService;
import br.com.pelretra.videogate.main.VideoGateActivity;
import br.com.pelretra.videogate.model.Account;
import br.com.pelretra.videogate.model.Call;
import br.com.pelretra.videogate.model.Contact;
import br.com.pelretra.videogate.model.History;
import br.com.pelretra.videogate.model.HistoryGroup;
import br.com.pelretra.videogate.service.CallState;
import br.com.pelretra.videogate.service.RegistrationState;
import br.com.pelretra.videogate.util.Utils;
import br.com.pelretra.videogate.view.call.DialerFragment;
import br.com.pelretra.videogate.view.call.InCallActivity;
import br.com.pelretra.videogate.view.call.IncomingCallActivity;
import br.com.pelretra.videogate.view.contact.ContactsListAdapter;

import com.portsip.PortSIPVideoRenderer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Implements Observer so that the service's call-state observable delivers every change to update,
 * where it is sorted into an incoming-call check or a direct callState.
 */
public class VideoIPMobileController implements Observer {

    /**
     * Created lazily by getInstance and only assigned there, so every static helper that calls
     * getInstance can build the controller as a side effect.
     */
    private static VideoIPMobileController instance;
    /**
     * Shared application context, replaced by each getInstance call that passes a non-null
     * context. The constructor, the settings accessors, notifications and startIncomingReceived
     * all read it, so it must be set before the first getInstance() with no argument.
     */
    private static Context context;
    private final AccountController accountController;
    private final HistoryController historyController;
    private final NotificationController notificationController;
    private final SettingsController settingsController;
    private final VideoController videoController;
    private final ContactController contactController;
    private final NetworkController networkController;
    private String basePath;
    /**
     * Holds the id returned by the service when a call is placed, or the id of the current call on
     * an incoming event. It is reset to 0 when a call ends with ERROR or CLOSED.
     */
    private long sessionId;
    /**
     * Released on CLOSED, and only while it is held.
     */
    private PowerManager.WakeLock mIncallWakeLock;
    private Resources mR;
    private AudioManager mAudioManager;
    private Vibrator mVibrator;
    private PowerManager mPowerManager;
    private ConnectivityManager mConnectivityManager;
    private boolean mAudioFocused;
    private MediaPlayer mRingerPlayer;
    private boolean isNetworkReachable;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothHeadset mBluetoothHeadset;
    /**
     * Stops a repeated INCOMING_RECEIVED from starting a second ringer. Only stopRinging sets it
     * back to false.
     */
    private boolean isRinging;
    private String lastLcStatusMessage;
    private boolean mBluetoothStarted;
    private BluetoothProfile.ServiceListener mProfileListener;
    public boolean isUsingBluetoothAudioRoute;
    public boolean isBluetoothScoConnected;
    /**
     * Passed as the ToneGenerator volume, which is a 0 to 100 percentage of the stream volume, so
     * the ringback plays at the full relative level.
     */
    private static final int TONE_RELATIVE_VOLUME = 100;
    /**
     * Once true, getVideoIPMobileServiceNotDestroyedOrNull returns null instead of the service.
     */
    private static boolean sExited;
    /**
     * Last near/far reading. It is kept so that an activity that registers while the sensor is
     * already running can be blanked at once, without waiting for the next sensor event.
     */
    private static boolean sLastProximitySensorValueNearby;
    /**
     * Activities that want screen blanking. The sensor listener stays registered while this set is
     * non-empty, and the methods that change the set are static synchronized.
     */
    private static Set<Activity> sProximityDependentActivities = new HashSet<Activity>();
    /**
     * Shared listener that turns each sensor event into a near/far flag and applies it to every
     * registered activity.
     */
    private static SensorEventListener sProximitySensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.timestamp == 0) {
                // Ignore events reported with a zero timestamp
                return;
            }
            // The reading is stored before it is broadcast, so activities that register later are
            // given the same value.
            sLastProximitySensorValueNearby = isProximitySensorNearby(event);
            proximityNearbyChanged();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    private NotificationManager mNM;
    private Notification mNotif;
    private Notification.Builder mIncallNotif;
    private Notification mMsgNotif;
    private Notification mCustomNotif;
    /**
     * Activity that the in-call notification opens when it is tapped.
     */
    private Class<? extends Activity> incomingReceivedActivity = VideoGateActivity.class;
    private String mNotificationTitle;
    private int mMsgNotifCount;
    private PendingIntent mNotifContentIntent;
    private String channelID = "VideoIPMobileService";
    /**
     * Starts as IDLE, so a first refresh with no call posts and cancels nothing, because
     * setIncallIcon returns early when the state is unchanged.
     */
    private IncallIconState mCurrentIncallIconState = IncallIconState.IDLE;
    /**
     * Set to true by connectivityChanged on each change of transport type. In this class only
     * setConnectionChanged can clear it.
     */
    private boolean isConnectionChanged;
    /**
     * Starts as NONE and is updated only by connectivityChanged.
     */
    private ConnectionType connectionType = ConnectionType.NONE;
    private PendingIntent mkeepAlivePendingIntent;
    private boolean redirectIfBusyEnabled;
    private VideoIPMobileService videoIPMobileService;


    /**
     * Builds the helper controllers from the static context, so that context must already be set.
     * It registers this object for call-state updates and the account controller for registration
     * updates, then takes the system services from the service and prepares the notification tap
     * intent.
     */
    public VideoIPMobileController() {
        accountController = new AccountController(context);
        historyController = new HistoryController(context);
        notificationController = new NotificationController();
        settingsController = new SettingsController();
        videoController = new VideoController();
        contactController = new ContactController();
        networkController = new NetworkController();

        // The service singleton must already exist. Every later call into it, and every system
        // service lookup below, goes through this reference.
        videoIPMobileService = VideoIPMobileService.getInstance();
        videoIPMobileService.addCallStateObserver(this);
        videoIPMobileService.addRegisterStateObserver(accountController);
        isConnectionChanged = false;

        mAudioManager = ((AudioManager) videoIPMobileService.getSystemService(Context.AUDIO_SERVICE));
        mVibrator = ((Vibrator) videoIPMobileService.getSystemService(Context.VIBRATOR_SERVICE));
        mPowerManager = ((PowerManager) videoIPMobileService.getSystemService(Context.POWER_SERVICE));
        mConnectivityManager = ((ConnectivityManager) videoIPMobileService.getSystemService(Context.CONNECTIVITY_SERVICE));
        mNM = ((NotificationManager) videoIPMobileService.getSystemService(Context.NOTIFICATION_SERVICE));
        Intent notifIntent = new Intent(videoIPMobileService.getApplicationContext(), incomingReceivedActivity);
        // A PendingIntent that starts an activity from outside an activity needs NEW_TASK.
        // CLEAR_TASK also removes the activities already in that task, so a tap opens a fresh main
        // screen.
        notifIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mNotifContentIntent = PendingIntent.getActivity(videoIPMobileService.getApplicationContext(), 0, notifIntent, 0);
    }

    /**
     * Leaves the stored context untouched, because null is never written over it.
     */
    public static VideoIPMobileController getInstance() {
        return getInstance(null);
    }

    /**
     * A non-null context always replaces the stored one, even when the instance already exists.
     * Creation happens only on the first call.
     */
    public static VideoIPMobileController getInstance(Context context) {
        if (context != null) {
            VideoIPMobileController.context = context;
        }
        if (instance == null) {
            instance = new VideoIPMobileController();
        }
        return instance;
    }

    public static boolean isInstanciated() {
        return instance != null;
    }

    /**
     * Returns null after exit so callers can tell a shut-down service apart from a live one.
     */
    public synchronized static VideoIPMobileService getVideoIPMobileServiceNotDestroyedOrNull() {
        if (sExited) {
            return null;
        }
        return getVideoIPMobileService();
    }

    /**
     * Goes through getInstance, so calling this before any controller exists builds one from the
     * current static context.
     */
    public synchronized static final VideoIPMobileService getVideoIPMobileService() {
        return getInstance().videoIPMobileService;
    }

    /**
     * The first call stores a random UUID under "instanceID" in the default preferences. commit
     * writes synchronously, so later calls and later launches return the same id. An empty stored
     * value counts as missing and is replaced.
     */
    public String getInstanceID() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String instanceID = pref.getString("instanceID", "");
        if (TextUtils.isEmpty(instanceID)) {
            instanceID = UUID.randomUUID().toString();
            pref.edit().putString("instanceID", instanceID).commit();
        }
        return instanceID;
    }

    /**
     * Adding the same activity twice does nothing. The first activity registers the sensor
     * listener at UI rate when the device has a proximity sensor. Later activities join a listener
     * that is already running, so they are given the last reading at once instead.
     */
    public static synchronized void startProximitySensorForActivity(Activity activity) {
        if (sProximityDependentActivities.contains(activity)) return;

        if (sProximityDependentActivities.isEmpty()) {
            SensorManager sm = ((SensorManager) activity.getApplicationContext().getSystemService(Context.SENSOR_SERVICE));
            Sensor proximitySensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            if (proximitySensor != null) {
                sm.registerListener(sProximitySensorListener, proximitySensor, SensorManager.SENSOR_DELAY_UI);
            }
        } else {
            if (sLastProximitySensorValueNearby) {
                simulateProximitySensorNearby(activity, true);
            }
        }
        // The activity is added only after the branch above, so the isEmpty test there reflects
        // the set before this activity joined.
        sProximityDependentActivities.add(activity);
    }

    /**
     * Drops the activity; the sensor listener is unregistered when the last one leaves.
     */
    public static synchronized void stopProximitySensorForActivity(Activity activity) {
        // Unregistering happens whenever the set ends up empty, even when the activity passed in
        // was never added.
        sProximityDependentActivities.remove(activity);
        if (sProximityDependentActivities.isEmpty()) {
            ((SensorManager) activity.getApplicationContext().getSystemService(Context.SENSOR_SERVICE)).unregisterListener(sProximitySensorListener);
        }
    }

    /**
     * "Near" dims the window to brightness 0.1, hides the first child of the content view and
     * hides the navigation bar. "Far" sets -1, which returns brightness to the system setting, and
     * restores both. The content view must have at least one child.
     */
    private static void simulateProximitySensorNearby(Activity activity, boolean nearby) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        ViewGroup contentView = (ViewGroup) window.getDecorView().findViewById(android.R.id.content);
        View innerView = contentView.getChildAt(0);

        if (nearby) {
            params.screenBrightness = 0.1f;
            innerView.setVisibility(View.INVISIBLE);
            hideNavigationBar(activity);
        } else {
            params.screenBrightness = -1.0f;
            innerView.setVisibility(View.VISIBLE);
            showNavigationBar(activity);
        }
        // The changed brightness is applied only when the parameters are written back to the
        // window.
        window.setAttributes(params);
    }

    /**
     * Near means the reading is below the threshold. Example: a binary sensor with maximum range 1
     * lowers the threshold to 1, so a reading of 0 is near and a reading of 1 is far. A sensor
     * with range 5 keeps 4.001, so a reading of 4 is near and a reading of 5 is far.
     */
    public static Boolean isProximitySensorNearby(final SensorEvent event) {
        float threshold = 4.001f; // <= 4 cm is near

        final float distanceInCm = event.values[0];
        final float maxDistance = event.sensor.getMaximumRange();
        if (maxDistance <= threshold) {
            // Case binary 0/1 and short sensors
            threshold = maxDistance;
        }
        return distanceInCm < threshold;
    }

    /**
     * Applies one reading to every registered activity. It is called from the sensor listener for
     * each accepted event.
     */
    private static void proximityNearbyChanged() {
        boolean close = sLastProximitySensorValueNearby;
        for (Activity activity : sProximityDependentActivities) {
            simulateProximitySensorNearby(activity, close);
        }
    }

    /**
     * setSystemUiVisibility replaces all system UI flags, so this leaves only the navigation bar
     * hidden.
     */
    public static void hideNavigationBar(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Clears every system UI flag, including any set elsewhere, not only the one set by
     * hideNavigationBar.
     */
    public static void showNavigationBar(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /*
     * Controllers
     * */

    public void clearCallLogs() {
        historyController.removeCallLogs();
    }

    public void removeCallLog(Call call) {
        historyController.removeCallLog(call);
    }

    public boolean isDomainValid(String domainName) {
        return Utils.isDomainValid(domainName);
    }

    public void setAccount(Account account) {
        accountController.setAccount(account);
    }

    public Account getAccount() {
        return accountController.getAccount();
    }

    public void registerAccount(Account account) {
        accountController.registerAccount(account);
    }

    public void registerForcedAccount(Account account, boolean forced) {
        accountController.registerForcedAccount(account, forced);
    }

    /**
     * Also called by connectivityChanged with RegistrationNone each time the transport type
     * changes.
     */
    public void onRegistrationStateChanged(RegistrationState state) {
        accountController.onRegistrationStateChanged(state);
    }

    public String getCurrentAddress() {
        return accountController.getCurrentAddress();
    }

    public String getCurrentDomain() {
        return accountController.getCurrentDomain();
    }

    /**
     * The current address as the notification and the settings show it: a user@domain address
     * without its ":port" ("200@host:5060" gives "200@host"), a proxy whole, null with none.
     */
    public String getCurrentAddressWithoutPort() {
        String address = getCurrentAddress();
        if (address == null || getCurrentDomain() != null) {
            return address;
        }
        // Cuts the port plus its colon from the end. Example: port "5060" has length 4, so 5
        // characters are removed from "200@host" + ":5060" (13 characters), which leaves
        // substring(0, 8), "200@host". The address must end with that exact port.
        return address.substring(0, address.length() - (getSipPort().length() + 1));
    }

    public int getCurrentExpires() {
        return accountController.getCurrentExpires();
    }

    public String getOnlySIPNumber(String uri) {
        return accountController.getOnlySIPNumber(uri);
    }

    public RegistrationState getState() {
        return accountController.getState();
    }

    public void setState(RegistrationState state) {
        this.accountController.setState(state);
    }

    public SparseArray<List<HistoryGroup>> getCallHistoryGroupedByDate() {
        return historyController.getAllHistoryGroupedByDate();
    }

    public void showToastMessage(String message) {
        notificationController.showToastMessage(message);
    }

    public void showAlertDialog(String message) {
        notificationController.showAlertDialog(context, message);
    }

    public void showAlertDialog(Activity activity, String message) {
        notificationController.showAlertDialog(activity, message);
    }

    public void setMainNotification(int icon) {
        notificationController.setMainNotification(context, icon);
    }

    public void setMainNotificationText(String msg) {
        notificationController.setMainNotificationText(msg);
    }

    public void cancelNotification(int notifyId) {
        mCurrentIncallIconState = IncallIconState.IDLE;
        notificationController.cancelNotification(context, notifyId);
    }

    public void prepareContactsInBackground(Activity activity, ContentResolver contentResolver) {
        contactController.prepareContactsInBackground(activity, contentResolver);
    }

    /**
     * Returned as the stored string, which setSipPort parses to compare with the new value.
     */
    public String getSipPort() {
        return settingsController.getSipPort(context);
    }

    /**
     * Forces a re-registration only when a port was stored before and the new one differs. A
     * stored value that is not numeric makes parseInt throw. The new port is saved first, so the
     * re-registration uses it.
     */
    public void setSipPort(int port) {
        String lastPort = getSipPort();
        settingsController.setSipPort(context, port);
        if (lastPort != null && !lastPort.isEmpty()) {
            if (port != Integer.parseInt(lastPort)){
                registerForcedAccount(getAccount(), true);
            }
        }
    }

    public boolean isFirstLaunch() {
        return settingsController.isFirstLaunch(context);
    }

    public void setNotDisturbEnabled(boolean enabled) {
        settingsController.setNotDisturbEnabled(context, enabled);
    }

    public boolean isNotDisturbEnabled() {
        return settingsController.isNotDisturbEnabled(context);
    }

    public void setStartAtBootEnabled(boolean enabled) {
        settingsController.setStartAtBootEnabled(context, enabled);
    }

    public boolean isStartAtBootEnabled() {
        return settingsController.isStartAtBootEnabled(context);
    }

    public void setBackgroundModeEnabled(boolean enabled) {
        settingsController.setBackgroundModeEnabled(context, enabled);
    }

    public boolean isBackgroundModeEnabled() {
        return settingsController.isBackgroundModeEnabled(context);
    }

    /**
     * This accessor and the others up to setWifiOnlyEnabled use the context passed in by the
     * caller, which shadows the static context.
     */
    public void setEchoCancellationEnabled (Context context, boolean enabled) {
        settingsController.setEchoCancellationEnabled(context, enabled);
    }

    public boolean isEchoCancellationEnabled (Context context) {
        return settingsController.isEchoCancellationEnabled(context);
    }

    public void setIncomingCallTimeout (Context context, String timeout) {
        settingsController.setIncomingCallTimeout(context, timeout);
    }

    public String getIncomingCallTimeout (Context context) {
        return settingsController.getIncomingCallTimeout(context);
    }

    public void setRingtone(Context context, String uriPath) {
        settingsController.setRingtone(context, uriPath);
    }

    public String getRingtone(Context context) {
        return settingsController.getRingtone(context);
    }

    public void setRingtoneName(Context context, String ringtoneName) {
        settingsController.setRingtoneName(context, ringtoneName);
    }

    public String getRingtoneName(Context context) {
        return settingsController.getRingtoneName(context);
    }

    public String getDTMF(Context context){
        return settingsController.getDTMF(context);
    }

    public boolean isWifiOnlyEnabled(Context context){
        return settingsController.isWifiOnlyEnabled(context);
    }

    public void setWifiOnlyEnabled(Context context, boolean enable) {
        settingsController.setWifiOnlyEnabled(context, enable);
    }

    /**
     * @return the transport configured for SIP.
     */
    public String getTransport() {
        return settingsController.getTransport(context);
    }

    /**
     * Returns a value indicating whether the video preview should be displayed or not.
     * @return true to display the video preview, false to hide it.
     */
    public boolean showMyCamView() {
        return settingsController.showMyCamView(context);
    }

    /**
     * Sets whether the video preview should be displayed.
     *
     * @param enable - true to display the video preview, false to hide it.
     */
    public void setShowMyCam(boolean enable) {
        settingsController.setShowMyCamView(context, enable);
    }

    /**
     * Returns whether we should use the front or back camera.
     * @return true if we should (try to) use the front camera.
     */
    public boolean useFrontCam() {
        return settingsController.useFrontCam(context);
    }

    public String getAudioRangePort() {
        return settingsController.getAudioRangePort(context);
    }

    public void setAudioRangePort(int range) {
        settingsController.setAudioRangePort(context, range);
    }

    /**
     * True when any of the three redirect options is on. They are checked in order, and the first
     * true one ends the check.
     */
    public boolean shouldRedirect(){
        return shouldAlwaysRedirect() || shouldRedirectIfAway() || shouldRedirectIfBusy();
    }

    public boolean shouldAlwaysRedirect(){
        return settingsController.shouldAlwaysRedirect();
    }

    public void setAlwaysRedirect(boolean enable) {
        settingsController.setAlwaysRedirectEnabled(enable);
    }

    public boolean shouldRedirectIfAway() {
        return settingsController.shouldRedirectIfAway();
    }

    public void setRedirectIfAway(boolean enable) {
        settingsController.setRedirectIfAwayEnabled(enable);
    }

    public boolean shouldRedirectIfBusy(){
        return settingsController.shouldRedirectIfBusy();
    }

    public void setRedirectIfBusy(boolean redirectIfBusyEnabled){
        settingsController.setRedirectIfBusy(redirectIfBusyEnabled);
    }

    /**
     * Runs the pre-dial checks in a fixed order, and only the first one that fails is reported on
     * the dialer. Example: with no network and Wi-Fi-only also on, only the "unreachable" message
     * appears. The call is placed only after the account reports RegistrationOk.
     */
    public void sendCall(View v, EditText sipUri, DialerFragment dialerFragment) {
        if(!isNetworkReachable()){
            dialerFragment.showMessageConnectionError(v, R.string.error_network_unreachable);
            return ;
        }
        // Wi-Fi-only blocks the call only while no Wi-Fi connection is available. Mobile data is
        // still allowed when the option is off.
        if(!isWiFiConnectionAvailable(context) && isWifiOnlyEnabled(context)){
            dialerFragment.showMessageConnectionError(v, R.string.wifi_off);
            return ;
        }
        if(!VideoGateActivity.isInstanciated()){
            dialerFragment.showMessageConnectionError(v, R.string.error_couldnt_accept_call);
            return ;
        }
        if(!isInstanciated()){
            dialerFragment.showMessageConnectionError(v, R.string.error_couldnt_accept_call);
            return ;
        }
        if(getAccount() == null){
            dialerFragment.showMessageConnectionError(v, R.string.error_couldnt_accept_call);
            return ;
        }
        if(getAccount().getState() != RegistrationState.RegistrationOk)  {
            dialerFragment.showMessageConnectionError(v, R.string.error_status_not_connected);
            return ;
        }
        // The typed text must equal the account username exactly for the call to be refused, so
        // any extra characters let the call through.
        if(getAccount().getUsername().equals(sipUri.getText().toString())){
            dialerFragment.showMessageConnectionError(v, R.string.error_same_contact_call);
            return ;
        }
        // Passes the view's context, so any toast from newOutgoingCall shows on that screen.
        newOutgoingCall(v.getContext(), sipUri.getText().toString());
    }

    public boolean isNetworkReachable() {
        return networkController.isNetworkReachable();
    }

    public boolean isWiFiConnectionAvailable(Context context) {
        return networkController.isWiFiConnectionAvailable(context);
    }

    public List<Contact> getSipContacts() {
        return contactController.getSipContacts();
    }

    public List<Contact> getAllContacts() {
        return contactController.getAllContacts();
    }

    public String removeSipPrefix(String number) {
        return contactController.removeSipPrefix(number);
    }

    public List<String> extractContactNumbers(String contactId, ContentResolver contentResolver) {
        return contactController.extractContactNumbers(contactId, contentResolver);
    }

    public List<String> extractContactAddresses(String contactId, ContentResolver contentResolver) {
        return contactController.extractContactAddresses(contactId, contentResolver);
    }

    public String refreshContactName(ContentResolver contentResolver, String currentUserName) {
        return contactController.refreshContactName(contentResolver, currentUserName);
    }

    public ContactsListAdapter getContactsAdapter(Activity activity) {
        return contactController.getAdapter(activity);
    }

    public String findContactFirstName(String number, ContentResolver contentResolver){
        return contactController.findContactFirstName(number, contentResolver);
    }

    public String findContactLastName(String number, ContentResolver contentResolver){
        return contactController.findContactLastName(number, contentResolver);
    }

    public void deleteExistingContact (Contact contact, ContentResolver contentResolver){
        contactController.deleteExistingContact(contact, contentResolver);
    }

    public void insertNewContact (Contact contact, ContentResolver contentResolver){
        contactController.insertNewContact(contact, contentResolver);
    }

    public void updateExistingContact (Contact contact,  ContentResolver contentResolver){
        contactController.updateExistingContact(contact, contentResolver);
    }

    public void newOutgoingCall(Context context, String sipUri) {
        newOutgoingCall(context, sipUri, "");
    }

    /**
     * Repeats the network, Wi-Fi-only and main-activity checks as toasts, but does not check the
     * registration state. Every call is placed with SDP and with video requested.
     */
    public void newOutgoingCall(Context context, String sipUri, String displayName) {
        if(!isNetworkReachable()){
            Toast.makeText(context, context.getString(R.string.error_network_unreachable), Toast.LENGTH_LONG).show();
            return ;
        }
        if(!isWiFiConnectionAvailable(context) && isWifiOnlyEnabled(context)){
            Toast.makeText(context, context.getString(R.string.wifi_off), Toast.LENGTH_LONG).show();
            return ;
        }
        if (!VideoGateActivity.isInstanciated()) {
            Toast.makeText(context, context.getString(R.string.error_couldnt_accept_call), Toast.LENGTH_LONG).show();
            return ;
        }

        // The service preferences are applied again before each outgoing call, so settings changed
        // since the last call take effect.
        configPreferences();

        boolean sendSdp = true;
        boolean videoCall = true;
        sessionId = videoIPMobileService.call(sipUri, sendSdp, videoCall);
        // A session id of zero or below means the service did not start the call. The value is
        // still stored until an ERROR or CLOSED resets it.
        if (sessionId <= 0) {
            Toast.makeText(context, context.getString(R.string.error_couldnt_accept_call), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The gap between digits comes from the account controller, and the tone duration comes from
     * the settings.
     */
    private void sendDTMFDigit(Context context, Call call, String sequence) {
        long timeInterval = accountController.getTimeIntervalDigit();
        sendDTMFDigit(context, call, sequence, settingsController.getDTMFDuration(context), timeInterval);
    }

    /**
     * Sends one DTMF event per character and sleeps for the interval after each one, including the
     * last. The calling thread is blocked for about the length times the interval. Example: "123"
     * with 200 ms blocks for about 600 ms.
     */
    private void sendDTMFDigit(Context context, Call call, String sequence, int duration, long timeInterval) {
        for (int index = 0; index < sequence.length(); index++) {
            char c = sequence.charAt(index);
            videoIPMobileService.sendDTMF(call.getSessionId(), settingsController.getDTMF(context), c, duration, true);

            try {
                Thread.sleep(timeInterval);

            } catch (InterruptedException exp) {
                // The interrupt is printed and the loop goes on, so the remaining digits are still
                // sent. The thread's interrupt status stays cleared.
                exp.printStackTrace();
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        CallStateChangedObservable callStateChangedObservable = (CallStateChangedObservable)observable;
        final CallState state = callStateChangedObservable.getState();

        if (state == CallState.INCOMING_RECEIVED) {
            if (getInstance().isNotDisturbEnabled()) {
                // The current call's id is recorded before the call is terminated.
                sessionId = videoIPMobileService.getCall().getSessionId();
                videoIPMobileService.terminateCall();
                cancelNotification(Utils.INCALL_NOTIF_ID);
                return;
            }
        }
        if (state == CallState.INCOMING_RECEIVED) {
            if (isCallActive()) {
                sessionId = videoIPMobileService.getCall().getSessionId();
                // doInBackground runs the domain check off the main thread. onPostExecute runs on
                // the main thread, which starts the incoming screen and then the ringing and
                // notification.
                new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Void... arg0) {
                        return checkValidIP();
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        // On success the incoming screen is opened first, then callState posts the
                        // notification and starts ringing.
                        if (success) {
                            startIncomingReceived();
                            callState(state);
                        } else {
                            // A caller that matches neither domain is ended, and its in-call
                            // notification is removed.
                            sessionId = videoIPMobileService.getCall().getSessionId();
                            videoIPMobileService.terminateCall();
                            cancelNotification(Utils.INCALL_NOTIF_ID);
                        }
                    }
                }.execute();
            }
        } else {
            // Every other state goes straight to callState on the thread that delivered the
            // update.
            callState(callStateChangedObservable.getState());
        }
    }

    /**
     * Runs off the main thread because InetAddress.getByName may block on a DNS lookup. The
     * caller's domain is accepted if it matches the main domain or the secondary domain, either as
     * the literal string or as a resolved host address. A blank main domain accepts every caller.
     * A blank secondary domain never accepts on its own. When neither matches, false is returned
     * and onPostExecute terminates the call.
     */
    private boolean checkValidIP() {
        String domain = videoIPMobileService.getCall().getDomain();
        boolean valid = false;
        boolean second = false;
        VideoIPMobileController controller = VideoIPMobileController.getInstance();
        // The account must be present and both domains non-null, because trim and isEmpty are
        // called on them without a check.
        String secondDomain = controller.getAccount().getSecondDomain();
        String mainDomain = controller.getAccount().getDomain();
        // A caller without a host matches no domain.
        if (domain == null) {
            return mainDomain.trim().isEmpty();
        }
        // The cached address from an earlier lookup is compared first, so a known caller can match
        // without a DNS query.
        if (mainDomain.isEmpty() || mainDomain.trim().equals("") || domain.equals(mainDomain)  || domain.equals(controller.getAccount().getIPFromPrimaryDomain())) {
            valid = true;
        } else {
            try {
                // getByName returns a single address. A host with several addresses matches only
                // the one that the resolver returns first.
                InetAddress address = InetAddress.getByName(mainDomain);
                controller.getAccount().setIPFromPrimaryDomain(address.getHostAddress());
                if (domain.equals(address.getHostAddress()))
                    valid = true;
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
        if (secondDomain.isEmpty() || secondDomain.trim().equals("")) {
            second = false;
        } else if (domain.equals(secondDomain) || domain.equals(controller.getAccount().getIpFromSecondaryDomain())) {
            second = true;
        } else {
            try {
                InetAddress address = InetAddress.getByName(secondDomain);
                controller.getAccount().setIPFromSecondaryDomain(address.getHostAddress());
                // The secondary domain is accepted only when its address matches
                if (domain.equals(address.getHostAddress()))
                    second = true;
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
        // A match on either the main or the secondary domain is enough to accept the caller.
        if (!valid && !second) {
            return false;
        }
        return true;
    }

    /**
     * Returns the digit interval tied to the selected list item id. The settings default is used
     * only when there is no account controller.
     */
    public long getTimeIntervalDigits(long id) {
        if (accountController != null) {
            return accountController.getTimeIntervalDigitsBySelectedItem(id);
        } else {
            return SettingsController.DIGIT_INTERVAL_DEFAULT;
        }
    }

    /**
     * The branches are independent ifs, so one state can run several of them. Example: CONNECTED
     * while ringing cancels the notification, stops ringing and cancels it again in the later
     * CONNECTED branch. CLOSED cancels, stops ringing, saves history, clears the call, resets
     * sessionId, releases the wake lock and may turn the speaker off.
     */
    public void callState(CallState state) {
        if (state == CallState.INCOMING_RECEIVED) {
            // The notification is posted before ringing starts, so it is shown even when
            // do-not-disturb keeps startRinging silent.
            showNotification(videoIPMobileService.getCall());
        }

        if (state == CallState.INCOMING_RECEIVED && !isRinging) {
            startRinging();
        }

        if (state == CallState.CONNECTED && isRinging) {
            cancelNotification(Utils.INCALL_NOTIF_ID);
            stopRinging();
        }

        // The ringback tone plays until stopRingBackTone is called. callState itself never stops
        // it.
        if (state == CallState.OUTGOING_PROGRESS) {
            startRingBackTone();
        }

        if (state == CallState.CONNECTED) {
            if (videoIPMobileService.getCall() != null) {
                cancelNotification(Utils.INCALL_NOTIF_ID);
            }
        }

        if (state == CallState.ERROR || state == CallState.CLOSED) {
            cancelNotification(Utils.INCALL_NOTIF_ID);
            stopRinging();

            Call call = videoIPMobileService.getCall();
            if(call != null){
                call.setState(state);
                // A call that never connected has no start time, so both ends are set to now.
                // Example: a missed call is saved with a duration of about zero.
                if(call.getTimestampInit() <= 0){
                    call.setTimestampInit(new Date().getTime());
                }
                call.setTimestampEnd(new Date().getTime());
                historyController.saveCall(call);
                // The service's call is cleared before the audio-route check below, which turns
                // the speaker off only once the service reports no call.
                videoIPMobileService.clearCall();
            }

            // Preferences are reapplied on the main thread, so this branch can run on any thread.
            // The work runs later, after callState returns.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    configPreferences();
                }
            });
            sessionId = 0;
        }

        if (state == CallState.CLOSED) {
            if(mIncallWakeLock != null && mIncallWakeLock.isHeld()){
                mIncallWakeLock.release();
            }
        }

        // getContext can return null when no screen, stored context or ready service exists. In
        // that case audio routing is skipped.
        Context context = getContext();
        if (context != null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Only CLOSED resets the route, not ERROR. The route is left alone while the phone's
            // own line is still in use.
            if (state == CallState.CLOSED && videoIPMobileService.getCall() == null && tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                routeAudioToSpeaker(false);
            }
        }
    }

    /**
     * With do-not-disturb on it returns before isRinging is set. The player is built whatever the
     * ringer mode, but it plays on STREAM_RING, so the system ring volume and silent mode still
     * apply to it.
     */
    private synchronized void startRinging() {
        VideoIPMobileController controller = VideoIPMobileController.getInstance();
        if(controller.isNotDisturbEnabled()){
            return;
        }
        try {
            // Check user preferences
            if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE || mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                if (mVibrator != null) {
                    long[] pattern = {0, 1000, 1000};
                    // The pattern is a 0 ms wait, 1000 ms on and 1000 ms off. A repeat index of 1
                    // loops from the "on" step, so the phone vibrates one second on and one second
                    // off until it is cancelled.
                    mVibrator.vibrate(pattern, 1);
                }
            }
            // A player that already exists is left as it is, so a second start does not restart
            // the ringtone.
            if (mRingerPlayer == null) {
                mRingerPlayer = new MediaPlayer();
                mRingerPlayer.setAudioStreamType(AudioManager.STREAM_RING);

                String ringtone = controller.getRingtone(context);

                // An empty stored ringtone falls back to the device's default ringtone URI.
                if (ringtone.isEmpty()) {
                    if(settingsController.getRingtone(context) != "" && !settingsController.getRingtone(context).isEmpty()){
                        ringtone = settingsController.getRingtone(context);
                    } else {
                        ringtone = Settings.System.DEFAULT_RINGTONE_URI.toString();
                    }
                }

                try {
                    if(ringtone.startsWith("content://")){
                        mRingerPlayer.setDataSource(context, Uri.parse(ringtone));
                    } else {
                        try (FileInputStream fis = new FileInputStream(ringtone)) {
                            mRingerPlayer.setDataSource(fis.getFD());
                        }
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                    // The stored ringtone can't be read: the device's default one rings instead.
                    mRingerPlayer.reset();
                    // reset puts the player back in its idle state, which MediaPlayer requires
                    // before another data source can be set.
                    mRingerPlayer.setDataSource(context, Settings.System.DEFAULT_RINGTONE_URI);
                }
                // prepare blocks until the source is ready. Looping keeps the ringtone going until
                // stopRinging releases the player.
                mRingerPlayer.prepare();
                mRingerPlayer.setLooping(true);
                mRingerPlayer.start();
            }
        } catch (Exception e) {
            // Any failure is only printed. isRinging is still set below, so a later
            // INCOMING_RECEIVED does not retry until stopRinging has run.
            e.printStackTrace();
        }
        isRinging = true;
    }

    /**
     * Each step checks for null, so this can be called when nothing is ringing. The player is
     * released and set to null, so the next startRinging builds a new one and reads the ringtone
     * setting again.
     */
    private synchronized void stopRinging() {
        if (mRingerPlayer != null) {
            mRingerPlayer.stop();
            mRingerPlayer.release();
            mRingerPlayer = null;
        }
        if (mVibrator != null) {
            mVibrator.cancel();
        }
        isRinging = false;
    }

    /**
     * Built on first use by startRingBackTone and released by stopRingBackTone.
     */
    private ToneGenerator mRingbackPlayer;

    public void startRingBackTone() {
        if (mRingbackPlayer == null) {
            try {
                // ToneGenerator's constructor can throw a RuntimeException. In that case the field
                // stays null and no ringback plays.
                mRingbackPlayer = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, TONE_RELATIVE_VOLUME);
            } catch (RuntimeException e) {
                mRingbackPlayer = null;
            }
        }
        if (mRingbackPlayer != null) {
            // Start and stop lock the same generator object, so a stop cannot release it in the
            // middle of startTone.
            synchronized (mRingbackPlayer) {
                mRingbackPlayer.startTone(ToneGenerator.TONE_SUP_RINGTONE);
            }
        }
    }

    /**
     * Releases the generator and sets the field to null, so the next ringback creates a new one.
     */
    public void stopRingBackTone() {
        if (mRingbackPlayer != null) {
            synchronized (mRingbackPlayer) {
                mRingbackPlayer.stopTone();
                mRingbackPlayer.release();
                mRingbackPlayer = null;
            }
        }
    }

    public int getInvalidSessionErrorCode() {
        return videoIPMobileService.getInvalidSessionErrorCode();
    }

    /**
     * Video is enabled only when the call has video and auto-accept is on. A low-bandwidth
     * connection marks the call low-band, and it is then answered audio-only. Example: a video
     * call with auto-accept on, over a slow link, is answered without video and opens the in-call
     * screen. VideoGateActivity.instance() must exist.
     */
    public void answerCallsRequests(Call call, IncomingCallActivity incomingCallActivity) {
        if (call == null) {
            return;
        }
        if (call != null && call.isExistsVideo() && shouldAutomaticallyAcceptVideoRequests()) {
            call.setVideoEnabled(true);
        } else {
            call.setVideoEnabled(false);
        }
        if (!Utils.isHighBandwidthConnection(incomingCallActivity)) {
            call.setLowBand(true);
        }
        // Ringing stops before the answer is sent to the service.
        stopRinging();
        videoIPMobileService.answerCall(call, call.isVideoEnabled() && !call.isLowBand());
        if (call != null && call.isVideoEnabled() && !call.isLowBand()) {
            VideoGateActivity.instance().startVideoActivity();
        } else {
            VideoGateActivity.instance().startIncallActivity();
        }
    }

    public boolean shouldAutomaticallyAcceptVideoRequests() {
        return settingsController.shouldAutomaticallyAcceptVideoRequests();
    }

    public void sendDTMF(Context context, Call call, String sequence) {
        sendDTMFDigit(context, call, sequence);
    }

    /**
     * Static, and it goes through getInstance, so it can build the controller. It needs a current
     * call that reports being in a call.
     */
    public static boolean isCallActive() {
        return getVideoIPMobileService().getCall() != null && getVideoIPMobileService().getCall().isInCall();
    }

    /**
     * The system audio manager is changed only when the service reports that it switched its audio
     * device. The speaker uses MODE_IN_CALL, and the earpiece restores MODE_NORMAL.
     */
    public void routeAudioToSpeaker(boolean speakerOn) {
        if (videoIPMobileService.setAudioDevice(speakerOn)) {
            mAudioManager.setSpeakerphoneOn(speakerOn);
            if (speakerOn) {
                mAudioManager.setMode(AudioManager.MODE_IN_CALL);
            } else {
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
            }
        }
    }

    /**
     * Outgoing and established calls are hung up and other incoming calls are terminated. A null
     * call or any other direction does nothing.
     */
    public void hangUpCall(Call call) {
        // An established call is hung up even when it is incoming, because isCallEstablished
        // covers the connected, resumed, updated and both paused states.
        if (call != null && (call.getDirection() == Call.CallDirection.OUTGOING || isCallEstablished(call))) {
            videoIPMobileService.hangUpCall(call);
        } else if (call != null && call.getDirection() == Call.CallDirection.INCOMING) {
            videoIPMobileService.terminateCall(call);
        }
    }

    public void switchVideo(boolean displayVideo, boolean initiator, Context context) {
        videoController.switchVideoControl(displayVideo, initiator, context);
    }

    /**
     * Needs a current call. It always returns true, even when updateVideo skips a call that is
     * closed or in error.
     */
    public boolean addVideo() {
        Call call = getVideoIPMobileService().getCall();
        call.setVideoEnabled(true);
        updateVideo(call);
        return true;
    }

    /**
     * The resource flag decides whether any in-call notification is shown.
     */
    public void showNotification(Call call) {
        if (context.getResources().getBoolean(R.bool.enable_call_notification)) {
            refreshIncallIcon(call);
        }
    }

    /**
     * A null call gives IDLE, a call with video gives VIDEO, and any other call gives INCALL.
     * PAUSE is never chosen here.
     */
    public void refreshIncallIcon(Call currentCall) {
        Log.e("IPMobile", "refreshIncallIcon:" + currentCall);
        if (currentCall != null) {
            if (currentCall.isVideoEnabled()) {
                setIncallIcon(IncallIconState.VIDEO);
            }
            else {
                setIncallIcon(IncallIconState.INCALL);
            }
        } else if (currentCall == null) {
            setIncallIcon(IncallIconState.IDLE);
        }
    }

    /**
     * Returns early when the state has not changed, so repeated refreshes do not re-post the
     * notification. The state is recorded before the call check below. With no current call, the
     * state still changes but nothing is posted. IDLE cancels INCALL_NOTIF_ID, the same id used
     * for the in-call notification everywhere in this class.
     */
    private synchronized void setIncallIcon(IncallIconState state) {
        if (state == mCurrentIncallIconState) return;
        mCurrentIncallIconState = state;

        int notificationTextId = 0;
        int notificationIconId = 0;

        switch (state) {
            case INCALL:
                notificationTextId = R.string.incall_notif_active;
                notificationIconId = R.drawable.conf_unhook;
                break;
            case PAUSE:
                notificationTextId = R.string.incall_notif_paused;
                notificationIconId = R.drawable.conf_status_paused;
                break;
            case VIDEO:
                notificationTextId = R.string.incall_notif_video;
                notificationIconId = R.drawable.conf_video;
                break;
            case IDLE:
                mNM.cancel(Utils.INCALL_NOTIF_ID);
                return;
            default:
                // An IncallIconState constant added without a case here throws.
                throw new IllegalArgumentException("Unknown state " + state);
        }

        if (videoIPMobileService.getCall() == null) return;

        Call call = videoIPMobileService.getCall();
        String userName = call.getCaller();
        String displayName = call.getCallerDisplayName();

        Bitmap bmpIcon = BitmapFactory.decodeResource(videoIPMobileService.getResources(), R.drawable.unknown_small);
        // The display name is shown when it is set, otherwise the caller's address.
        String salutation = displayName == null ? userName : displayName;
        mIncallNotif = createInCallNotification(videoIPMobileService.getApplicationContext(),
                videoIPMobileService.getNotificationTitle(),
                videoIPMobileService.getApplicationContext().getString(notificationTextId),
                notificationIconId, bmpIcon, salutation, mNotifContentIntent);
        // Always posted under INCALL_NOTIF_ID, so a new state replaces the earlier notification
        // instead of adding another.
        notifyWrapper(Utils.INCALL_NOTIF_ID, mIncallNotif);
    }

    /**
     * Mutes the SIP session first. The system microphone is changed only when that succeeds. It
     * returns false when there is no active call or the service refuses.
     */
    public boolean muteMic(boolean mute) {
        boolean ret = false;
        if (isCallActive() && videoIPMobileService.setMute(videoIPMobileService.getCall(), mute)) {
            mAudioManager.setMicrophoneMute(mute);
            ret = true;
        }
        return ret;
    }

    /**
     * Closed and failed calls are skipped, so only a live call is sent to the service.
     */
    public void updateVideo(Call call) {
        if (call.getState() != CallState.CLOSED && call.getState() != CallState.ERROR) {
            updateCall(call);
        }
    }

    public void updateCall(Call call) {
        videoIPMobileService.updateCall(call);
    }

    /**
     * Sends the current call to the service only while one is active. Otherwise it returns false
     * without calling the service.
     */
    private boolean updateCall() {
        if (isCallActive()) {
            return videoIPMobileService.updateCall(videoIPMobileService.getCall());
        }
        return false;
    }

    public void updateVideo(Call call, PortSIPVideoRenderer renderer) {
        videoIPMobileService.updateVideo(call, renderer);
    }

    public Contact findContactBySipAddress(String number){
        return contactController.findContactBySipAddress(number);
    }

    public Contact findContactByPhoneNumber(String number){
        return contactController.findContactByPhoneNumber(number);
    }

    public void removeCallLogs(History history) {
        historyController.removeCallLogs(history);
    }

    public boolean usingSecondDomain() {
        return accountController.usingSecondDomain();
    }

    public void configPreferences() {
        videoIPMobileService.configPreferences();
    }

    /**
     * Returns the most specific live context, checked in this order: the incoming-call screen, the
     * in-call screen, the main activity, the stored context, then the ready service's application
     * context. Null is returned when none is available or a lookup throws.
     */
    public Context getContext() {
        try {
            if (IncomingCallActivity.isInstanciated()) {
                return IncomingCallActivity.instance();
            } else if (InCallActivity.isInstanciated()) {
                return InCallActivity.instance();
            } else if (VideoGateActivity.isInstanciated()) {
                return VideoGateActivity.instance();
            } else if (context != null) {
                return context;
            } else if (VideoIPMobileService.isReady()) {
                return videoIPMobileService.getApplicationContext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Running states plus the two paused ones. A null call is never established.
     */
    public static boolean isCallEstablished(Call call) {
        if (call == null) return false;
        CallState cs = call.getState();
        return isCallRunning(call) || cs == CallState.PAUSED || cs == CallState.PAUSED_REMOTE;
    }

    /**
     * Connected, resumed or updated. Paused calls are not running.
     */
    public static boolean isCallRunning(Call call) {
        if (call == null) return false;
        CallState cs = call.getState();
        return cs == CallState.CONNECTED || cs == CallState.RESUMED || cs == CallState.UPDATED;
    }

    /**
     * Resuming and pausing both use the service's hold flag: false resumes and true holds.
     */
    public void resumeCall(Call call) {
        videoIPMobileService.setHold(call, false);
    }

    public void pauseCall(Call call) {
        videoIPMobileService.setHold(call, true);
    }

    /**
     * On Android 8 and later, the in-call channel is created with high importance and public
     * lock-screen visibility before each build. Older versions get a plain builder with no
     * priority or category.
     */
    public Notification.Builder createInCallNotification(Context ctx, String id, String content, int icon, Bitmap largeIcon, String subject, PendingIntent pendingIntent) {
        Notification.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getVideoIPMobileService().getChannelIncallID(), videoIPMobileService.getNotificationTitle(), NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableLights(true);
            mNM.createNotificationChannel(channel);
            // The builder is made with the general channel id, but setChannelId at the end
            // replaces it, so the notification goes to the in-call channel.
            builder = new Notification.Builder(ctx, getVideoIPMobileService().getChannelID())
                    .setContentTitle(subject)
                    .setContentText(content)
                    .setSmallIcon(icon)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .setLargeIcon(largeIcon)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setChannelId(getVideoIPMobileService().getChannelIncallID());
        } else {
            builder = new Notification.Builder(ctx)
                    .setContentTitle(subject)
                    .setContentText(content)
                    .setSmallIcon(icon)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .setLargeIcon(largeIcon);
        }
        return builder;
    }

    /**
     * The notification manager is fetched again from the service before each post. Each call
     * builds a new Notification from the builder.
     */
    private synchronized void notifyWrapper(int id, Notification.Builder builder) {
        mNM = (NotificationManager) videoIPMobileService.getSystemService(Context.NOTIFICATION_SERVICE); // get mNM with new context
        mNM.notify(id, builder.build());
    }

    /**
     * Clears the history, then saves generated calls until 30 are stored. The direction alternates
     * with the parity of the stored count: 0 gives incoming and 1 gives outgoing. The loop ends
     * only if each saveCall makes getCallLogs grow.
     */
    public void simulateCalls() {
        historyController.removeCallLogs();
        do {
            Call call = new Call();
            Random random = new Random();
            call.setDirection((historyController.getCallLogs().size() % 2) == 0 ? Call.CallDirection.INCOMING : Call.CallDirection.OUTGOING);
            if (call.getDirection() == Call.CallDirection.OUTGOING) {
                String caller = accountController.getAccount().getUsername() + "@" + accountController.getCurrentDomain() + ":" + settingsController.getSipPort(context);
                // Remote numbers are 101 plus a random multiple of 100, from 101 to 1001. Example:
                // a draw of 3 gives 401@domain:port.
                String callee = (101 + (random.nextInt(10) * 100) + "@" + accountController.getCurrentDomain() + ":" + settingsController.getSipPort(context));
                call.setCaller(caller);
                call.setCallee(callee);
            } else {
                String callee = accountController.getAccount().getUsername() + "@" + accountController.getCurrentDomain() + ":" + settingsController.getSipPort(context);
                String caller = (101 + (random.nextInt(10) * 100) + "@" + accountController.getCurrentDomain() + ":" + settingsController.getSipPort(context));
                call.setCaller(caller);
                call.setCallee(callee);
            }
            call.setTimestampInit(new Date().getTime());
            // The end time is 0 to 9 seconds after the start, and the status is one of the first
            // four CallStatus values.
            call.setTimestampEnd((new Date().getTime()) + (random.nextInt(10) * 1000));
            call.setCallStatus(Call.CallStatus.values()[random.nextInt(4)]);
            historyController.saveCall(call);
        } while (historyController.getCallLogs().size() < 30);
    }

    public ConnectionType getConnectionType()
    {
        return connectionType;
    }

    /**
     * Ethernet is recorded as MOBILE, so a wired link also counts as active.
     */
    public boolean isConnectionActive(){
        return connectionType == ConnectionType.MOBILE || connectionType == ConnectionType.WIFI;
    }

    public boolean isConnectionChanged() {
        return isConnectionChanged;
    }

    public void setConnectionChanged(boolean connectionChanged) {
        isConnectionChanged = connectionChanged;
    }

    /**
     * Each switch to a new type sets the changed flag and marks registration as RegistrationNone.
     * A repeat report of the same type does nothing. Example: moving from Wi-Fi to cellular sets
     * MOBILE once, and a second cellular callback is ignored.
     */
    public void connectivityChanged() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm!= null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = cm.getActiveNetwork();
                NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
                if (networkCapabilities != null) {
                    // Cellular is checked before Wi-Fi, so a network that reports both is recorded
                    // as MOBILE.
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        if (connectionType != ConnectionType.MOBILE) {
                            connectionType = ConnectionType.MOBILE;
                            setConnectionChanged(true);
                            onRegistrationStateChanged(RegistrationState.RegistrationNone);
                        }
                    } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        if (connectionType != ConnectionType.WIFI) {
                            connectionType = ConnectionType.WIFI;
                            setConnectionChanged(true);
                            onRegistrationStateChanged(RegistrationState.RegistrationNone);
                        }
                    } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        // Ethernet has no type of its own and is recorded as MOBILE.
                        if (connectionType != ConnectionType.MOBILE) {
                            connectionType = ConnectionType.MOBILE;
                            setConnectionChanged(true);
                            onRegistrationStateChanged(RegistrationState.RegistrationNone);
                        }
                    }
                }else {
                    // No capabilities for the active network means no connection, so the type
                    // becomes NONE.
                    if (connectionType!= ConnectionType.NONE) {
                        connectionType = ConnectionType.NONE;
                        setConnectionChanged(true);
                        onRegistrationStateChanged(RegistrationState.RegistrationNone);
                    }
                }
            }else {
                try {
                    NetworkInfo networkInfo = cm.getActiveNetworkInfo ();
                    // In this older branch, a missing or disconnected network leaves the type as
                    // it was. Only a connected network of another type sets NONE.
                    if (networkInfo != null && networkInfo.isConnected()) {
                        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            if (connectionType!= ConnectionType.WIFI) { //wifi
                                connectionType = ConnectionType.WIFI;
                                setConnectionChanged(true);
                                onRegistrationStateChanged(RegistrationState.RegistrationNone);
                            }
                        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            if (connectionType != ConnectionType.MOBILE) { //mobile
                                connectionType = ConnectionType.MOBILE;
                                setConnectionChanged(true);
                                onRegistrationStateChanged(RegistrationState.RegistrationNone);
                            }
                        } else {
                            if (connectionType!= ConnectionType.NONE) {
                                connectionType = ConnectionType.NONE;
                                setConnectionChanged(true);
                                onRegistrationStateChanged(RegistrationState.RegistrationNone);
                            }
                        }
                    }
                }catch (Exception ex){
                    // Any failure while reading the network info is printed and leaves the type
                    // unchanged.
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Starts from the static context, which may not be an activity, so NEW_TASK is added for the
     * start to be allowed.
     */
    private void startIncomingReceived() {
        Intent intent = new Intent(context, IncomingCallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Kinds of connection that connectivityChanged records. Ethernet is reported as MOBILE.
     */
    public enum ConnectionType {
        NONE,
        WIFI,
        MOBILE
    }

    /**
     * Notification states for an ongoing call. IDLE removes the in-call notification.
     */
    public enum IncallIconState {
        INCALL,
        PAUSE,
        VIDEO,
        IDLE
    }
}

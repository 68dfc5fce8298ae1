/*
 * Runs an Android foreground service around one PortSIP SDK object: it registers a SIP account,
 * places, answers, holds and ends calls, and turns SDK callbacks into updates of a static Call and
 * static registration and call states. Those states are published through two static observables,
 * so observers and state outlive any single service instance. onCreate must run first: it sets up
 * the notification channel, the foreground notification, the connectivity receiver and the call
 * manager that registerToServer and the invite callbacks rely on. Outgoing calls start timers that
 * post a hang-up-and-clear to the main looper, and clearCall resets the shared state so that
 * call() accepts a new call.
 */
package br.com.pelretra.videogate.integration;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import br.com.pelretra.videogate.R;
import br.com.pelretra.videogate.controller.SettingsController;
import br.com.pelretra.videogate.controller.VideoIPMobileController;
import br.com.pelretra.videogate.main.VideoGateActivity;
import br.com.pelretra.videogate.model.Account;
import br.com.pelretra.videogate.model.Call;
import br.com.pelretra.videogate.receiver.NetworkReceiver;
import br.com.pelretra.videogate.service.CallState;
import br.com.pelretra.videogate.service.RegistrationState;
import br.com.pelretra.videogate.util.Utils;

import com.portsip.OnPortSIPEvent;
import com.portsip.PortSIPVideoRenderer;
import com.portsip.PortSipEnumDefine;
import com.portsip.PortSipSdk;

import java.util.Date;
import java.util.Observer;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class VideoIPMobileService extends Service implements OnPortSIPEvent {

    /**
     * Set by getInstance when nothing exists yet and overwritten by onCreate with the
     * framework-created service; isReady only checks it for null.
     */
    private static VideoIPMobileService instance;
    public Handler mHandler = new Handler();
    /**
     * Passed to the SDK's initialize call as the user agent string.
     */
    private final String USER_AGENT = "LinphoneAndroid/1.06 (belle-sip/1.2.4)";
    /**
     * Channel created in onCreate on API 26 and later; the foreground notification is built on it,
     * and onDestroy deletes it together with channelIncallID.
     */
    private String channelID = "VideoIPMobileService";
    private String channelIncallID = "VideoIPMobileServiceIncall";
    /**
     * Used both for notify and for startForeground, so the foreground notification takes the place
     * of the one just posted.
     */
    private final int SERVICE_NOTIFICATION = 1;
    private PendingIntent mNotifContentIntent;
    private Notification mNotif;
    /**
     * Activity opened from the notification content intent; setActivityToLaunchOnIncomingReceived
     * replaces it and rebuilds the intent.
     */
    private Class<? extends Activity> incomingReceivedActivity = VideoGateActivity.class;
    private Context application;
    private String mNotificationTitle;
    private NotificationManager mNM;

    /**
     * Partial wake lock created lazily by keepCpuRun; it is not reference counted, so one release
     * frees it however often it was acquired.
     */
    private PowerManager.WakeLock mCpuLock;
    private PortSipSdk portSipSDK;
    /**
     * Session id of the current call as returned by the SDK; terminateCall(), terminateCall(int)
     * and updateVideo use it, and clearCall resets it to 0.
     */
    private long sessionID;
    /**
     * SDK return code for success, compared against the results of setUser, registerServer,
     * rejectCall, hangUp, hold and others.
     */
    private final int SUCCESS = 0;
    /**
     * RTP payload type assigned to H264 in configPreferences.
     */
    private final int NUM_PAYLOAD_TYPE = 96;
    private PortSIPVideoRenderer remoteVideo;
    /**
     * Static, so observers added through any instance keep receiving updates after onCreate
     * replaces the instance.
     */
    private static RegisterStateChangedObservable observableRegisterState = new RegisterStateChangedObservable();
    private static CallStateChangedObservable observableCallState = new CallStateChangedObservable();

    /**
     * Static call and registration state read by the static getters; each invite callback writes
     * callState before storing it in the Call and notifying observers.
     */
    private static RegistrationState state = RegistrationState.RegistrationNone;
    private static Call call;
    private static CallState callState = CallState.IDLE;

    /**
     * Video resolution handed to setVideoResolution as width 352 by height 288.
     */
    private static final int HEIGHT_DEFAULT = 288;
    private static final int WIDTH_DEFAULT = 352;

    private int contador = 0;
    /**
     * Timer pair that reapplies the remote video settings, first after 5 s and then every 10 s,
     * while the call stays connected.
     */
    private Timer mTimer;
    private TimerTask timerTaskVideo;

    /**
     * Ring-timeout timer; timeDurationCall holds the start time in milliseconds, not a duration.
     */
    private Timer mTimerCall;
    private TimerTask timerTaskCall;
    private long timeDurationCall = 0;

    /**
     * Ring timeout in seconds, changed by setIncomingTimeout; the task multiplies it by 1000, so
     * 45 becomes a limit of 45000 ms.
     */
    private long timeToTerminateCall = 45;
    private static final long TIME_TO_TERMINATE_CALL = 30000;

    /**
     * Max-duration timer with a limit of 130 s, that is 130000 ms; call() starts it only when no
     * WiFi is available.
     */
    private Timer mTimerMaxDurationCall;
    private TimerTask timerTaskMaxDurationCall;
    private long timeMaxDurationCall = 0;
    private long timeToTerminateMaxDurationCall = 130;

    /**
     * Set once the SDK's initialize call succeeds; nothing in this class sets it back to false, so
     * initialize runs at most once per instance.
     */
    private boolean isInitialized = false;
    /**
     * Kept so onDestroy can unregister the same receiver that onCreate registered.
     */
    private NetworkReceiver networkReceiver;

    /**
     * Runs both when Android instantiates the service and when getInstance creates one, so the SDK
     * object exists before onCreate.
     */
    public VideoIPMobileService(){
        initializePortSipSDK();
    }

    /**
     * Lazily creates an instance if onCreate has not stored one; onCreate later replaces it with
     * the framework-created service.
     */
    public static VideoIPMobileService getInstance(){
        if(instance == null){
            instance = new VideoIPMobileService();
        }

        return instance;
    }

    /**
     * The null check lets onCreate call this again after the constructor without replacing the SDK
     * object.
     */
    private void initializePortSipSDK(){
        if(portSipSDK == null) {
            portSipSDK = new PortSipSdk();
        }
    }

    /**
     * Needs a context, so it only works after onCreate; registering this as the event listener
     * routes every SDK callback into the onXxx methods below.
     */
    public void initializeCallManager(){

        application = getApplicationContext();
        portSipSDK.CreateCallManager(application);
        portSipSDK.setOnPortSIPEvent(this);
    }

    public static boolean isReady(){
        return instance != null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mNotificationTitle = getString(R.string.app_name);

        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Clears any in-call notification left behind.
        mNM.cancel(Utils.INCALL_NOTIF_ID);

        // The channel must exist before showServiceNotification builds on channelID on API 26 and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(true);
            mNM.createNotificationChannel(notificationChannel);
        }

        Intent intent = new Intent(this, incomingReceivedActivity);
        intent.putExtra("Notification", true);
        // Request code 0 with FLAG_UPDATE_CURRENT makes later PendingIntents for the same activity
        // replace this one's extras rather than add a new intent.
        mNotifContentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Goes to the foreground early in onCreate, before the SDK and receiver setup.
        showServiceNotification();

        application = getApplicationContext();
        initializePortSipSDK();
        // Replaces any instance created by getInstance, so later callers get the running service.
        instance = this;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Connectivity changes from here on go to NetworkReceiver; the field keeps the reference
        // for unregisterReceiver.
        registerReceiver(networkReceiver = new NetworkReceiver(), filter);
        // Runs after application is assigned above, since CreateCallManager needs the application
        // context.
        initializeCallManager();
        setMainNotification();


    }

    // Check if we are currently connected to the network
    public boolean isNetworkReachable() {
        // Returns false when there is no active network, as well as when the active one is not
        // connected.
        final ConnectivityManager connectivityManager = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public String getChannelID(){
        return channelID;
    }

    //Notification
    private void showServiceNotification() {
        // Builds the content intent again with the "Notification" extra, so a tap opens
        // incomingReceivedActivity with that flag.
        Intent intent = new Intent(this, incomingReceivedActivity);
        intent.putExtra("Notification", true);

        mNotifContentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder mBuilder;
        // On API 26 and later the builder must name a channel; older versions use the channel-less
        // constructor.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder = new Notification.Builder(this, channelID);
        } else {
            mBuilder = new Notification.Builder(this);
        }

        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.video_launcher_icon);
        mBuilder.setSmallIcon(R.drawable.status_bar_icon).
                setContentTitle(mNotificationTitle).
                setContentText("").
                setContentIntent(mNotifContentIntent).
                setLargeIcon(bm);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // build is called twice, so the posted notification and the one kept in mNotif for
        // startForeground are separate objects with the same content.
        notificationManager.notify(SERVICE_NOTIFICATION, mBuilder.build());

        mNotif = mBuilder.build();

        startForeground(SERVICE_NOTIFICATION, mNotif);
    }

    /**
     * The rebuilt intent carries no "Notification" extra, unlike the one made in onCreate.
     */
    public void setActivityToLaunchOnIncomingReceived(Class<? extends Activity> activity) {
        incomingReceivedActivity = activity;
        resetIntentLaunchedOnNotificationClick();
    }

    private void resetIntentLaunchedOnNotificationClick() {
        Intent notifIntent = new Intent(this, incomingReceivedActivity);
        mNotifContentIntent = PendingIntent.getActivity(this, 0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // sendNotification only builds and stores mNotif; it posts nothing itself.
        sendNotification(this, mNotificationTitle, "", mNotifContentIntent);

    }

    /**
     * Builds a notification with the given title, text and intent and keeps it in mNotif; the
     * context argument is used only for the builder.
     */
    public void sendNotification(Context context, String title, String message, PendingIntent pendingIntent) {

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent);

        mNotif = notificationBuilder.build();
    }

    private void setMainNotification(){
        VideoIPMobileController controller = VideoIPMobileController.getInstance(application);
        // Passes the content-text resource when no account is configured and 0 otherwise.
        controller.setMainNotification(controller.getAccount() == null ? R.string.notification_content_text : 0);
    }

    /**
     * Registers without forcing, so a registration that is already OK is kept.
     */
    public void registerToServer(Account acc){
        registerToServer(acc, false);
    }

    /**
     * Registration runs in two phases: this method initializes the SDK once, sets the user and
     * sends the request; the outcome arrives later in onRegisterSuccess or onRegisterFailure.
     * Every exit publishes a state to observers and copies it into the controller's account when
     * there is one.
     */
    public void registerToServer(Account acc, boolean reRegister){

        // Already registered and not forced: republishes the current state so newly added
        // observers and the account see it, with no SDK calls.
        if(state == RegistrationState.RegistrationOk && !reRegister){
            if(VideoIPMobileController.getInstance().getAccount() != null) {
                VideoIPMobileController.getInstance().getAccount().setState(state);
            }
            observableRegisterState.setState(state);
            return;
        }

        // A forced re-register drops the current registration before starting over.
        if(state == RegistrationState.RegistrationOk && reRegister){
            unRegister();
        }

        // Progress is published before any SDK work so observers can show it during the blocking
        // calls below.
        state = RegistrationState.RegistrationProgress;
        if(VideoIPMobileController.getInstance().getAccount() != null) {
            VideoIPMobileController.getInstance().getAccount().setState(state);
        }
        observableRegisterState.setState(state);

        // The account username serves as user name, auth name, display name and user domain alike.
        String username = acc.getUsername();
        String authName = acc.getUsername();
        String displayName = acc.getUsername();
        String password = acc.getPassword();

        String userDomain = acc.getUsername();
        String sipServer = acc.getDomain();
        // Falls back to the second domain when the main one is null or empty; the next line then
        // picks the second domain outright whenever the controller reports it is in use. Example:
        // domain "" and second domain "b" give "b".
        if(sipServer == null || sipServer.isEmpty()){
            sipServer = acc.getSecondDomain();
        }

        sipServer = VideoIPMobileController.getInstance().usingSecondDomain() ? acc.getSecondDomain() : sipServer;

        String stunServer = "";
        String sipServerPort = VideoIPMobileController.getInstance().getSipPort();

        if(sipServerPort == null || sipServerPort == null||sipServerPort==""||sipServerPort.isEmpty()){
        }

        String localIP = "0.0.0.0";
        // Used twice in initialize below, once for each path argument.
        String savePath = getExternalFilesDir(null).getAbsolutePath();

                int localPort = SettingsController.DEFAULT_SIP_PORT_VALUE;
                int serverPort;
                // A null or non-numeric port string makes parseInt throw, so the default SIP port
                // is used; for example "50a0" falls back to DEFAULT_SIP_PORT_VALUE.
                try {
                    serverPort = Integer.parseInt(sipServerPort);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    serverPort = SettingsController.DEFAULT_SIP_PORT_VALUE;
                } catch (Exception e) {
                    e.printStackTrace();
                    serverPort = SettingsController.DEFAULT_SIP_PORT_VALUE;
                }

                // Pick a random local port that differs from the server port
                do {
                    // Adds 1 to 60000 to the default port; the loop only repeats on a clash with
                    // the server port, adding again each time. With default D the first pick lies
                    // between D+1 and D+60000.
                    localPort += 1 + (new Random()).nextInt(60000);
                } while (localPort == serverPort);

                // initialize runs only on the first registration; later calls skip straight to
                // unRegister and setUser.
                if(!isInitialized) {
                    int ret = portSipSDK.initialize(
                            0,
                            localIP,
                            localPort,
                            -1,
                            savePath,
                            8,
                            USER_AGENT,
                            0,
                            0,
                            savePath,
                            "",
                            false,
                            null);

                    // A return of -60000 is accepted as success alongside 0.
                    if (ret == SUCCESS || ret == -60000) {
                        isInitialized = true;
                    } else {
                        // A failed initialize ends registration here and publishes
                        // RegistrationFailed; isInitialized stays false so the next attempt
                        // initializes again.
                        unRegister();
                        state = RegistrationState.RegistrationFailed;
                        if(VideoIPMobileController.getInstance().getAccount() != null) {
                            VideoIPMobileController.getInstance().getAccount().setState(state);
                        }
                        observableRegisterState.setState(state);
                        return;
                    }
                }

                // Removes any previous registration and user so setUser starts from an empty
                // account.
                unRegister();

                // The STUN server is empty, with port 3478 passed alongside it.
                int ret = portSipSDK.setUser(
                        username,
                        displayName,
                        authName,
                        password,
                        userDomain,
                        sipServer,
                        serverPort,
                        stunServer,
                        3478,
                        null,
                        SettingsController.DEFAULT_SIP_PORT_VALUE
                );

                // A setUser failure publishes RegistrationFailed and returns before
                // registerServer.
                if (ret != SUCCESS) {
                    state = RegistrationState.RegistrationFailed;
                    if(VideoIPMobileController.getInstance().getAccount() != null) {
                        VideoIPMobileController.getInstance().getAccount().setState(state);
                    }
                    observableRegisterState.setState(state);
                    return;
                }

                // These SDK settings come after setUser and before registerServer.
                portSipSDK.setLicenseKey("LicenseKey");
                portSipSDK.enable3GppTags(false);
                portSipSDK.setInstanceId(VideoIPMobileController.getInstance().getInstanceID());

                // A successful return only means the request went out; the final state is set by
                // onRegisterSuccess or onRegisterFailure.
                ret = portSipSDK.registerServer(90, 0);
                if (ret != SUCCESS) {
                    state = RegistrationState.RegistrationFailed;
                    if(VideoIPMobileController.getInstance().getAccount() != null) {
                        VideoIPMobileController.getInstance().getAccount().setState(state);
                    }
                    observableRegisterState.setState(state);
                } else {

                    // Codec and media settings are applied on the main looper; onRegisterSuccess
                    // applies them again.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            configPreferences();
                        }
                    });

                }
    }

    /**
     * Unregisters and then removes the user; used before setUser, after a failed initialize and on
     * a forced re-register.
     */
    public void unRegister(){
        portSipSDK.unRegisterServer();
        portSipSDK.removeUser();
    }

    /**
     * Clearing both codec lists first lets this run on every registration and every call without
     * adding codecs twice. Only PCMA and PCMU audio and H264 video are offered, with the
     * speakerphone as the audio device.
     */
    public void configPreferences(){
        portSipSDK.clearAudioCodec();
        portSipSDK.clearVideoCodec();
        //Audio Codecs
        portSipSDK.addAudioCodec(PortSipEnumDefine.ENUM_AUDIOCODEC_PCMA);
        portSipSDK.addAudioCodec(PortSipEnumDefine.ENUM_AUDIOCODEC_PCMU);
        //Video settings
        portSipSDK.setVideoDeviceId(1);
        portSipSDK.addVideoCodec(PortSipEnumDefine.ENUM_VIDEOCODEC_H264);
        portSipSDK.setVideoCodecPayloadType(PortSipEnumDefine.ENUM_VIDEOCODEC_H264, NUM_PAYLOAD_TYPE);
        portSipSDK.setVideoResolution(WIDTH_DEFAULT, HEIGHT_DEFAULT);
        portSipSDK.setVideoCropAndScale(true);
        portSipSDK.setAudioDevice(PortSipEnumDefine.AudioDevice.SPEAKER_PHONE);
        portSipSDK.enableVAD(false);
        portSipSDK.enableAEC(true);
        portSipSDK.enableCNG(true);
        portSipSDK.enableAGC(true);
        portSipSDK.enableANS(false);
    }


    /**
     * Reapplies the media settings, publishes RegistrationOk and acquires the wake lock so the CPU
     * keeps running while registered.
     */
    @Override
    public void onRegisterSuccess(String statusText, int statusCode, String sipMessage) {
        configPreferences();
        state = RegistrationState.RegistrationOk;
        if(VideoIPMobileController.getInstance().getAccount() != null) {
            VideoIPMobileController.getInstance().getAccount().setState(state);
        }
        observableRegisterState.setState(state);
        keepCpuRun(true);
    }
    /**
     * Publishes RegistrationFailed and releases the wake lock taken on success.
     */
    @Override
    public void onRegisterFailure(String statusText, int statusCode, String sipMessage) {
        state = RegistrationState.RegistrationFailed;
        if(VideoIPMobileController.getInstance().getAccount() != null) {
            VideoIPMobileController.getInstance().getAccount().setState(state);
        }
        observableRegisterState.setState(state);
        keepCpuRun(false);
    }

    /**
     * A new invite is rejected with SIP 486 Busy Here while a call is in progress, or when WiFi is
     * missing and the WiFi-only setting is on. Otherwise a new incoming Call becomes the shared
     * call and INCOMING_RECEIVED is published.
     */
    @Override
    public void onInviteIncoming(
            long sessionId,
            String callerDisplayName,
            String caller,
            String calleeDisplayName,
            String callee,
            String audioCodecNames,
            String videoCodecNames,
            boolean existsAudio,
            boolean existsVideo,
            String originCallHeader) {

        if(call != null && call.isInCall()){
            portSipSDK.rejectCall(sessionId, 486);
        } else {
            boolean hasWiFi = VideoIPMobileController.getInstance().isWiFiConnectionAvailable(this);
            if(!hasWiFi) {
                boolean wifiOnlyEnabled = VideoIPMobileController.getInstance().isWifiOnlyEnabled(this);

                if (wifiOnlyEnabled) {
                    portSipSDK.rejectCall(sessionId, 486);
                } else {

                    configPreferences();

                    callState = CallState.INCOMING_RECEIVED;
                    call = new Call();
                    call.setSessionId(sessionId);
                    this.sessionID = sessionId;
                    call.setCallerDisplayName(callerDisplayName);
                    call.setCaller(caller);
                    call.setCallee(callee);
                    call.setCalleeDisplayName(calleeDisplayName);
                    call.setState(callState);
                    call.setInCall(true);
                    call.setDirection(Call.CallDirection.INCOMING);
                    call.setVideoEnabled(existsVideo);
                    call.setExistsVideo(existsVideo);
                    // A call without video is marked low band.
                    call.setLowBand(!existsVideo);
                    call.setExistsAudio(existsAudio);

                    // Without WiFi, observers are notified on the main looper after a 1 s delay on
                    // a separate thread, so the SDK callback itself is not held up; the WiFi
                    // branch below notifies at once on the callback thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                Thread.sleep(1000);
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        observableCallState.setState(callState);
                                    }
                                });
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                    }).start();

                }
            } else {

                configPreferences();

                callState = CallState.INCOMING_RECEIVED;
                call = new Call();
                call.setSessionId(sessionId);
                this.sessionID = sessionId;
                call.setCallerDisplayName(callerDisplayName);
                call.setCaller(caller);
                call.setCallee(callee);
                call.setCalleeDisplayName(calleeDisplayName);
                call.setState(callState);
                call.setInCall(true);
                call.setDirection(Call.CallDirection.INCOMING);
                call.setVideoEnabled(existsVideo);
                call.setExistsVideo(existsVideo);
                call.setLowBand(!existsVideo);
                call.setExistsAudio(existsAudio);
                observableCallState.setState(callState);
            }
        }

    }

    /**
     * Creates a Call if none exists yet, marks it OUTGOING_PROGRESS and, without WiFi, sleeps 1 s
     * on the callback thread before notifying.
     */
    @Override
    public void onInviteTrying(long sessionId) {

        if(call == null){
            call = new Call();
        }

        callState = CallState.OUTGOING_PROGRESS;
        call.setSessionId(sessionId);
        call.setState(callState);

        boolean hasWiFi = VideoIPMobileController.getInstance().isWiFiConnectionAvailable(this);
        if(!hasWiFi) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        observableCallState.setState(callState);
    }

    @Override
    public void onInviteSessionProgress(long sessionId, String audioCodecNames, String videoCodecNames, boolean existsEarlyMedia, boolean existsAudio, boolean existsVideo, String originCallHeader) {
        // Assumes call is already set by call() or onInviteTrying; a null call throws here.
        // onInviteRinging and onInviteUpdated depend on the same thing.
        call.setVideoEnabled(existsVideo);
        call.setExistsVideo(existsVideo);
        call.setLowBand(!existsVideo);
        call.setExistsAudio(existsAudio);
    }

    /**
     * Marks the call RINGING, stops the ringback tone and notifies observers, sleeping 1 s first
     * when there is no WiFi.
     */
    @Override
    public void onInviteRinging(long sessionId, String statusText, int statusCode, String sipMessage) {
        callState = CallState.RINGING;
        call.setState(callState);

        VideoIPMobileController.getInstance().stopRingBackTone();

        boolean hasWiFi = VideoIPMobileController.getInstance().isWiFiConnectionAvailable(this);
        if(!hasWiFi) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        observableCallState.setState(callState);
    }

    /**
     * Answers for a session other than the current call are rejected with 486 and reported as
     * ERROR. callState is not assigned here, so the Call stores, and observers receive, the state
     * it already held, for example RINGING.
     */
    @Override
    public void onInviteAnswered(long sessionId, String callerDisplayName, String caller, String calleeDisplayName, String callee, String audioCodecNames, String videoCodecNames, boolean existsAudio, boolean existsVideo, String sipMessage) {

        VideoIPMobileController.getInstance().stopRingBackTone();

        if(call == null || (call != null && call.getSessionId() != sessionId)){
            portSipSDK.rejectCall(sessionId, 486);
            callState = CallState.ERROR;
            observableCallState.setState(callState);
            cancelTimerTaskCall();
            return;
        }

        // The ring timeout is stopped once the answer matches the current call.
        cancelTimerTaskCall();

        call.setSessionId(sessionId);
        call.setCallerDisplayName(callerDisplayName);
        call.setCaller(caller);
        call.setCallee(callee);
        call.setCalleeDisplayName(calleeDisplayName);
        call.setInCall(true);
        // The answer time becomes the call's start timestamp.
        call.setTimestampInit(new Date().getTime());
        call.setState(callState);
        call.setExistsVideo(existsVideo);
        call.setVideoEnabled(existsVideo);
        call.setLowBand(!existsVideo);
        call.setExistsAudio(existsAudio);

        boolean hasWiFi = VideoIPMobileController.getInstance().isWiFiConnectionAvailable(this);
        if(!hasWiFi) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        observableCallState.setState(callState);

    }

    /**
     * Any invite failure is recorded as an outgoing, declined call with equal start and end
     * timestamps; a Call is created first if none exists.
     */
    @Override
    public void onInviteFailure(long sessionId, String reason, int code, String sipMessage) {

        VideoIPMobileController.getInstance().stopRingBackTone();

        callState = CallState.ERROR;

        if(call == null){
            call = new Call();
        }

        call.setSessionId(sessionId);
        call.setDirection(Call.CallDirection.OUTGOING);
        call.setState(callState);
        call.setTimestampInit(new Date().getTime());
        call.setTimestampEnd(new Date().getTime());
        call.setCallStatus(Call.CallStatus.DECLINED);

        boolean hasWiFi = VideoIPMobileController.getInstance().isWiFiConnectionAvailable(this);
        if(!hasWiFi) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        observableCallState.setState(callState);
        cancelTimerTaskCall();
    }

    /**
     * Copies the renegotiated audio and video flags into the call and publishes UPDATED_REMOTE; it
     * uses the existing Call without a null check.
     */
    @Override
    public void onInviteUpdated(long sessionId, String audioCodecNames, String videoCodecNames, String screenCodecNames, boolean existsAudio, boolean existsVideo, boolean existsScreen, String sipMessage) {

        call.setSessionId(sessionId);
        callState = CallState.UPDATED_REMOTE;
        call.setState(callState);
        call.setExistsVideo(existsVideo);
        call.setVideoEnabled(existsVideo);
        call.setLowBand(!existsVideo);
        call.setExistsAudio(existsAudio);
        observableCallState.setState(callState);
        cancelTimerTaskCall();
    }

    /**
     * Creates an outgoing Call if none exists, sets start and end timestamps to now, marks it
     * CONNECTED with status SUCCESS and stops the ring timeout, which would also stop itself on
     * seeing CONNECTED.
     */
    @Override
    public void onInviteConnected(long sessionId) {

        if(call == null){
            call = new Call();
            call.setDirection(Call.CallDirection.OUTGOING);
        }

        call.setSessionId(sessionId);
        call.setTimestampInit(new Date().getTime());
        call.setTimestampEnd(new Date().getTime());

        VideoIPMobileController.getInstance().stopRingBackTone();
        callState = CallState.CONNECTED;
        call.setState(callState);
        call.setCallStatus(Call.CallStatus.SUCCESS);

        boolean hasWiFi = VideoIPMobileController.getInstance().isWiFiConnectionAvailable(this);
        if(!hasWiFi) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        observableCallState.setState(callState);

        cancelTimerTaskCall();
    }

    @Override
    public void onInviteClosed(long sessionId, String sipMessage) {

        // The call was already ended and cleared here (hang-up, timeout).
        if(call == null){
            return;
        }
        callState = CallState.CLOSED;
        // An incoming call that still rings when the caller ends it was missed.
        call.setCallStatus(call.getState() == CallState.INCOMING_RECEIVED ? Call.CallStatus.MISSED : Call.CallStatus.SUCCESS);
        // The state is overwritten only after the status is chosen, since that choice reads the
        // previous state.
        call.setState(callState);
        VideoIPMobileController.getInstance().stopRingBackTone();
        boolean hasWiFi = VideoIPMobileController.getInstance().isWiFiConnectionAvailable(this);
        if(!hasWiFi) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        observableCallState.setState(callState);
        cancelTimerTaskCall();
    }

    /**
     * Required by OnPortSIPEvent; this handler and the others down to onRTPPacketCallback have
     * empty bodies, so those events are ignored.
     */
    @Override
    public void onDialogStateUpdated(String blfMonitoredUri, String blfDialogState, String blfDialogId, String blfDialogDirection) {

    }

    @Override
    public void onRemoteHold(long sessionID) {

    }

    @Override
    public void onRemoteUnHold(long sessionID, String audioCodecNames, String videoCodecNames, boolean existsAudio, boolean existsVideo) {

    }

    @Override
    public void onReceivedRefer(long sessionID, long referID, String fromDisplayName, String to, String sipMessage) {

    }

    @Override
    public void onReferAccepted(long sessionID) {

    }

    @Override
    public void onReferRejected(long sessionID, String reason, int code) {

    }

    @Override
    public void onTransferTrying(long sessionID) {

    }

    @Override
    public void onTransferRinging(long sessionID) {

    }

    @Override
    public void onACTVTransferSuccess(long sessionID) {

    }

    @Override
    public void onACTVTransferFailure(long sessionID, String reason, int code) {

    }

    @Override
    public void onReceivedSignaling(long sessionID, String message) {

    }

    @Override
    public void onSendingSignaling(long sessionID, String message) {

    }

    @Override
    public void onWaitingVoiceMessage(String messageAccount, int urgentNewMessageCount, int urgentOldMessageCount, int newMessageCount, int oldMessageCount) {

    }

    @Override
    public void onWaitingFaxMessage(String messageAccount, int urgentNewMessageCount, int urgentOldMessageCount, int newMessageCount, int oldMessageCount) {

    }

    @Override
    public void onRecvDtmfTone(long sessionID, int tone) {

    }

    @Override
    public void onPresenceRecvSubscribe(long subscribeID, String fromDisplayName, String from, String subject) {

    }

    @Override
    public void onPresenceOnline(String fromDisplayName, String from, String stateText) {

    }

    @Override
    public void onPresenceOffline(String fromDisplayName, String from) {

    }

    @Override
    public void onRecvOptions(String optionsMessage) {

    }

    @Override
    public void onRecvInfo(String infoMessage) {

    }

    @Override
    public void onPlayAudioFileFinished(long sessionID, String fileName) {

    }

    @Override
    public void onPlayVideoFileFinished(long sessionID) {

    }

    @Override
    public void onSendMessageSuccess(long sessionID, long messageID, String sipMessage) {

    }

    @Override
    public void onSendMessageFailure(long sessionID, long messageID, String reason, int code, String sipMessage) {

    }

    @Override
    public void onSendOutOfDialogMessageSuccess(long messageId, String fromDisplayName, String from, String toDisplayName, String to, String sipMessage) {

    }

    @Override
    public void onSendOutOfDialogMessageFailure(long messageId, String fromDisplayName, String from, String toDisplayName, String to, String reason, int code, String sipMessage) {

    }

    @Override
    public void onRecvMessage(long sessionId, String mimeType, String subMimeType, byte[] messageData, int messageDataLength) {

    }

    @Override
    public void onRecvOutOfDialogMessage(String fromDisplayName, String from, String toDisplayName, String to, String mimeType, String subMimeType, byte[] messageData, int messageDataLength, String sipMessage) {

    }

    @Override
    public void onRecvNotifyOfSubscription(long subscribeId, String notifyMessage, byte[] messageData, int messageDataLength) {

    }

    @Override
    public void onSubscriptionFailure(long subscribeId, int statusCode) {

    }

    @Override
    public void onSubscriptionTerminated(long subscribeId) {

    }

    @Override
    public void onAudioRawCallback(long sessionID, int callbackType, byte[] audioInDataInALaw, int bufferLength, int sampleRate) {

    }

    @Override
    public void onAudioDeviceChanged(PortSipEnumDefine.AudioDevice audioDevice, Set<PortSipEnumDefine.AudioDevice> devices) {

    }

    @Override
    public void onVideoRawCallback(long sessionID, int callbackType, int width, int height, byte[] data, int dataLength) {

    }

    @Override
    public void onInviteBeginingForward(String forwardTo) {

    }

    @Override
    public void onRTPPacketCallback(long sessionID, int mediaType, int direction, byte[] rtpPacket, int packetSize) {

    }

    /**
     * Always returns -1.
     */
    public int getInvalidSessionErrorCode(){
        return -1;
    }

    /**
     * Returning null means clients cannot bind; the service is only started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns 1 while the shared call exists and is in a call, otherwise 0.
     */
    public synchronized int getActiveCall() {
        if (call != null && call.isInCall()) {
            return 1;
        }
        return 0;
    }

    /**
     * '*' is sent as code 10 and '#' as code 11; a digit is sent as its own value, so '7' becomes
     * 7. Each code goes out twice, once with 1 and once with 0 as the second argument. Any other
     * character makes parseInt throw NumberFormatException.
     */
    public void sendDTMF(long sessionID, String from, char tone, int durationMs, boolean inBand) {
        if(tone == '*'){
            portSipSDK.sendDtmf(sessionID, 1, 10, durationMs, inBand);
            portSipSDK.sendDtmf(sessionID, 0, 10, durationMs, inBand);
        } else if(tone == '#') {
            portSipSDK.sendDtmf(sessionID, 1, 11, durationMs, inBand);
            portSipSDK.sendDtmf(sessionID, 0, 11, durationMs, inBand);
        } else {
            portSipSDK.sendDtmf(sessionID, 1, Integer.parseInt(String.valueOf(tone)), durationMs, inBand);
            portSipSDK.sendDtmf(sessionID, 0, Integer.parseInt(String.valueOf(tone)), durationMs, inBand);
        }
    }

    /**
     * Returns 0 without dialing while a call exists or when WiFi is missing and WiFi-only is set;
     * otherwise it returns the session id the SDK gives for the new call. OUTGOING_START is
     * published and the ring timer started before dialing.
     */
    public long call(String to, boolean sendSdp, boolean videoCall) {
        if(call != null){
            return 0;
        }

        boolean hasWiFi = VideoIPMobileController.getInstance().isWiFiConnectionAvailable(this);
        if(!hasWiFi){
            boolean wifiOnlyEnabled = VideoIPMobileController.getInstance().isWifiOnlyEnabled(this);
            if(wifiOnlyEnabled){
                return 0;
            } else {

                configPreferences();

                call = new Call();
                call.setInCall(true);
                call.setDirection(Call.CallDirection.OUTGOING);
                call.setCallee(to);
                callState = CallState.OUTGOING_START;
                call.setState(callState);
                observableCallState.setState(call.getState());
                startTimerTaskCall();
                // Only this no-WiFi branch starts the max-duration timer and sleeps 1 s on the
                // calling thread before dialing.
                startTimerTaskMaxDurationCall();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sessionID = portSipSDK.call(to, sendSdp, videoCall);
                call.setSessionId(sessionID);

            }
        } else {

            configPreferences();

            call = new Call();
            call.setInCall(true);
            call.setDirection(Call.CallDirection.OUTGOING);
            call.setCallee(to);
            callState = CallState.OUTGOING_START;
            call.setState(callState);
            observableCallState.setState(call.getState());
            startTimerTaskCall();

            sessionID = portSipSDK.call(to, sendSdp, videoCall);
            call.setSessionId(sessionID);
        }

        return sessionID;
    }

    public Call getCall() {
        return call;
    }

    /**
     * Writes the static field, so every instance sees the new call.
     */
    public void setCall(Call call) {
        VideoIPMobileService.call = call;
    }

    public static RegistrationState getRegistrationState() {
        return state;
    }

    public static CallState getCallState() {
        return callState;
    }

    /**
     * Seconds; the ring timer multiplies this by 1000.
     */
    public void setIncomingTimeout(int incomingTimeout) {
        timeToTerminateCall = incomingTimeout;
    }

    /**
     * These four methods add and remove observers on the two static observables.
     */
    public void addRegisterStateObserver(Observer observer) {
        observableRegisterState.addObserver(observer);
    }

    public void removeRegisterStateObserver(Observer observer) {
        observableRegisterState.deleteObserver(observer);
    }

    public void addCallStateObserver(Observer observer) {
        observableCallState.addObserver(observer);
    }

    public void removeCallStateObserver(Observer observer) {
        observableCallState.deleteObserver(observer);
    }

    /**
     * Rejects the given call's session with 486; only on success is the call marked CLOSED and
     * DECLINED. The status goes on the passed call and the state on the shared static call, which
     * the parameter name hides.
     */
    public void terminateCall(Call call) {

        cancelTimerTaskCall();

        VideoIPMobileController.getInstance().stopRingBackTone();

        int result = portSipSDK.rejectCall(call.getSessionId(), 486);
        if (result == SUCCESS) {
            callState = CallState.CLOSED;
            call.setCallStatus(Call.CallStatus.DECLINED);
            VideoIPMobileService.call.setState(callState);
            observableCallState.setState(callState);
        }
    }

    /**
     * Same as terminateCall(Call) but rejects the session stored in sessionID and updates the
     * shared call.
     */
    public void terminateCall() {

        cancelTimerTaskCall();

        VideoIPMobileController.getInstance().stopRingBackTone();

        int result = portSipSDK.rejectCall(sessionID, 486);
        if (result == SUCCESS) {
            callState = CallState.CLOSED;
            call.setCallStatus(Call.CallStatus.DECLINED);
            call.setState(callState);
            observableCallState.setState(callState);
        }
    }

    /**
     * Rejects with the given SIP code; here the ring timer is stopped only when the reject
     * succeeds.
     */
    public void terminateCall(int code) {

        VideoIPMobileController.getInstance().stopRingBackTone();

        int result = portSipSDK.rejectCall(sessionID, code);
        if (result == SUCCESS) {
            callState = CallState.CLOSED;
            call.setCallStatus(Call.CallStatus.DECLINED);
            call.setState(callState);
            observableCallState.setState(callState);
            cancelTimerTaskCall();
        }
    }

    /**
     * A successful hang-up closes the call with status SUCCESS. If it fails while the call is
     * still OUTGOING_START, the call is closed as ABORTED instead. The ringback tone and ring
     * timer are stopped in every case.
     */
    public void hangUpCall(Call call) {

        long errorCode = portSipSDK.hangUp(call.getSessionId());
        if (errorCode == SUCCESS) {
            callState = CallState.CLOSED;
            call.setCallStatus(Call.CallStatus.SUCCESS);
            VideoIPMobileService.call.setState(callState);
            observableCallState.setState(callState);
        } else if(call.getState() == CallState.OUTGOING_START){
            callState = CallState.CLOSED;
            call.setCallStatus(Call.CallStatus.ABORTED);
            VideoIPMobileService.call.setState(callState);
            observableCallState.setState(callState);
        }
        VideoIPMobileController.getInstance().stopRingBackTone();
        cancelTimerTaskCall();
    }

    /**
     * Stores the call as the shared one before answering, so onInviteAnswered and
     * onInviteConnected update this object.
     */
    public void answerCall(Call call, boolean videoCall) {
        VideoIPMobileService.call = call;

        portSipSDK.answerCall(call.getSessionId(), videoCall);
    }

    /**
     * Clears the conference window first and calls clearCall when no call is given. For a
     * connected call whose session matches sessionID it shows remote video only: no local preview,
     * no outgoing video, 128 bitrate and 15 frame rate.
     */
    public void updateVideo(Call call, PortSIPVideoRenderer remoteVideo) {
        portSipSDK.setConferenceVideoWindow(null);

        if(call == null){
            clearCall();
            return;
        }

        if(call.getState() == CallState.CONNECTED && sessionID == call.getSessionId()){

                if(call.getState() != CallState.CONNECTED || sessionID != call.getSessionId()){
                    return;
                }

                // Kept so updateCall can reattach the same renderer later.
                this.remoteVideo = remoteVideo;
                portSipSDK.setRemoteVideoWindow(sessionID, this.remoteVideo);
                portSipSDK.displayLocalVideo(false, false, null);
                portSipSDK.sendVideo(sessionID, false);
                portSipSDK.enableSendVideoStreamToRemote(sessionID, false);
                portSipSDK.setVideoBitrate(sessionID, 128);
                portSipSDK.setVideoFrameRate(sessionID, 15);
        }
    }

    /**
     * Reapplies the same receive-only video settings with the stored renderer; returns true only
     * for a connected call whose session matches sessionID.
     */
    public boolean updateCall(Call call){
        if(call.getState() == CallState.CONNECTED && sessionID == call.getSessionId()){

            if(call.getState() != CallState.CONNECTED || sessionID != call.getSessionId()){
                return false;
            }

            portSipSDK.setRemoteVideoWindow(sessionID, remoteVideo);
            portSipSDK.displayLocalVideo(false, false, null);
            portSipSDK.sendVideo(sessionID, false);
            portSipSDK.setVideoFrameRate(sessionID, 15);
            portSipSDK.setVideoBitrate(call.getSessionId(), 128);
            portSipSDK.enableSendVideoStreamToRemote(sessionID, false);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the second flag follows on; the other three are always false. Returns true when the SDK
     * reports success.
     */
    public boolean setMute(Call call, boolean on) {
        long errorCode = portSipSDK.muteSession(call.getSessionId(), false, on, false, false);
        return errorCode == SUCCESS;
    }

    /**
     * Chooses the speakerphone or the earpiece and returns true when the SDK reports success.
     */
    public boolean setAudioDevice(boolean isSpeaker) {
        long errorCode;
        if(isSpeaker){
            errorCode = portSipSDK.setAudioDevice(PortSipEnumDefine.AudioDevice.SPEAKER_PHONE);
        } else {
            errorCode = portSipSDK.setAudioDevice(PortSipEnumDefine.AudioDevice.EARPIECE);
        }
        return errorCode == SUCCESS;
    }

    /**
     * Holds or resumes the call's session and returns false as soon as the SDK call fails.
     */
    public boolean setHold(Call call, boolean on) {
        if (on) {
            if (portSipSDK.hold(call.getSessionId()) != SUCCESS) {
                return false;
            }
        } else if (portSipSDK.unHold(call.getSessionId()) != SUCCESS) {
            return false;
        }

        return true;
    }

    /**
     * Resets the session, renderer, both call timers and the shared call and state to IDLE; call()
     * accepts a new call only after this, since it returns 0 while a call exists.
     */
    public void clearCall() {

        sessionID = 0;
        remoteVideo = null;
        VideoIPMobileController.getInstance().stopRingBackTone();

        cancelTimerTaskCall();
        cancelTimerTaskMaxDurationCall();

        call = null;
        callState = CallState.IDLE;
    }

    /**
     * The lock is created once with reference counting off; the isHeld checks under its monitor
     * keep acquire and release from repeating. If newWakeLock yields null nothing is acquired.
     */
    public void keepCpuRun(boolean lockCpu) {
        PowerManager pm = ((PowerManager) getSystemService(Context.POWER_SERVICE));

        if (lockCpu) {
            if (mCpuLock == null) {
                mCpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VideoIPMobile:CpuLock.");
                if (mCpuLock == null) {
                    return;
                }

                mCpuLock.setReferenceCounted(false);
            }

            synchronized (mCpuLock) {
                if (!mCpuLock.isHeld()) {
                    mCpuLock.acquire();
                }
            }
        } else {
            if (mCpuLock != null) {
                synchronized (mCpuLock) {
                    if (mCpuLock.isHeld()) {
                        mCpuLock.release();
                    }
                }
            }
        }
    }

    /**
     * Releases the wake lock, unregisters the receiver, cancels all three timers, removes every
     * notification and, on API 26 and later, deletes both channels.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mCpuLock != null) { //if service killed, allow phone go to sleep
            mCpuLock.release();
        }
        unregisterReceiver(networkReceiver);
        cancelTimerTask();
        cancelTimerTaskCall();
        cancelTimerTaskMaxDurationCall();

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.deleteNotificationChannel(channelID);
            notificationManager.deleteNotificationChannel(channelIncallID);
        }
    }

    /**
     * Reuses an existing task and timer, or creates them; first run after 5 s, then every 10 s.
     */
    private void startTimerTask() {

        if(timerTaskVideo == null){
            timerTaskVideo = timerTaskVideo();
        }

        if(mTimer == null){
            mTimer = new Timer();
        }

        mTimer.schedule(timerTaskVideo, 5000, 10000);
    }

    /**
     * Timer.cancel ends the timer thread, so both references are nulled and the next start creates
     * fresh ones.
     */
    public void cancelTimerTask() {
        if (timerTaskVideo != null) {
            try {
                timerTaskVideo.cancel();
                mTimer.cancel();
                mTimer.purge();
            } catch (Exception e) {
                e.printStackTrace();
            }
            timerTaskVideo = null;
            mTimer = null;
        }
    }

    /**
     * Each tick reapplies the video settings while the call is connected with video enabled, stops
     * the timer once the state leaves CONNECTED, and does nothing when there is no call.
     */
    private TimerTask timerTaskVideo(){
        return new TimerTask() {
            @Override
            public void run() {

                if(call == null){
                    return;
                }

                if (call.getState() == CallState.CONNECTED) {
                    if(call.isVideoEnabled()) {
                        updateCall(call);
                    }
                } else {
                    cancelTimerTask();
                }
            }
        };
    }

    /**
     * Records the start time in milliseconds and ticks every second, starting after 1 s.
     */
    private void startTimerTaskCall() {
        if(timerTaskCall == null){
            timerTaskCall = timerTaskCall();
        }
        if(mTimerCall == null){
            mTimerCall = new Timer();
        }

        timeDurationCall = new Date().getTime();
        mTimerCall.schedule(timerTaskCall, 1000, 1000);
    }

    /**
     * Also stops the ringback tone even when no timer was running.
     */
    public void cancelTimerTaskCall() {
        if (timerTaskCall != null) {
            try {
                timerTaskCall.cancel();
                mTimerCall.cancel();
                mTimerCall.purge();
            } catch (Exception e) {
                e.printStackTrace();
            }
            timerTaskCall = null;
            mTimerCall = null;
        }
        VideoIPMobileController.getInstance().stopRingBackTone();
    }

    /**
     * Each second the task stops itself once the call is gone or has reached CONNECTED, ERROR or
     * CLOSED. Otherwise it compares the time since the start with the limit: with the default 45 s
     * the limit is 45000 ms, so at 46000 ms it posts the hang-up.
     */
    private TimerTask timerTaskCall(){
        return new TimerTask() {
            @Override
            public void run() {

                if(call == null){
                    cancelTimerTaskCall();
                    return;
                }

                if(call.getState() == CallState.CONNECTED || call.getState() == CallState.ERROR || call.getState() == CallState.CLOSED){
                    cancelTimerTaskCall();
                    return;
                }

                long period = new Date().getTime() - timeDurationCall;
                long limit = (timeToTerminateCall * 1000);

                if(period > limit) {

                    // Runs on the Timer thread, so hanging up and clearing are posted to the main
                    // looper to run there with the other call-state changes; the task ends here so
                    // that they are posted once.
                    cancel();
                    new Handler(Looper.getMainLooper()).post(hangUpAndClearCall);
                }
            }
        };
    }

    /**
     * What both call timers post to the main looper once their limit has passed.
     */
    private final Runnable hangUpAndClearCall = new Runnable() {
        @Override
        public void run() {
            // hangUpCall publishes CLOSED first; clearCall then drops the call and sets the state
            // to IDLE.
            hangUpCall(call);
            clearCall();
        }
    };

    /**
     * Records the start in milliseconds and checks every second, starting after 1 s.
     */
    private void startTimerTaskMaxDurationCall() {
        if(timerTaskMaxDurationCall == null){
            timerTaskMaxDurationCall = timerTaskMaxDurationCall();
        }
        if(mTimerMaxDurationCall == null){
            mTimerMaxDurationCall = new Timer();
        }

        timeMaxDurationCall = new Date().getTime();
        mTimerMaxDurationCall.schedule(timerTaskMaxDurationCall, 1000, 1000);
    }

    /**
     * Unlike the ring timer this task ignores the call state, so even a connected call is ended
     * once 130000 ms have passed; it stops itself only when the call is gone.
     */
    private TimerTask timerTaskMaxDurationCall(){
        return new TimerTask() {
            @Override
            public void run() {

                if(call == null){
                    cancelTimerTaskMaxDurationCall();
                    return;
                }

                long period = new Date().getTime() - timeMaxDurationCall;
                long limit = (timeToTerminateMaxDurationCall * 1000);

                if(period > limit) {
                    // The call is hung up and cleared on the main looper, as the ring timeout does.
                    cancel();
                    new Handler(Looper.getMainLooper()).post(hangUpAndClearCall);
                }
            }
        };
    }

    /**
     * Stops the max-duration task and timer and nulls both so a later start builds new ones.
     */
    private void cancelTimerTaskMaxDurationCall() {
        if (timerTaskMaxDurationCall != null) {
            try {
                timerTaskMaxDurationCall.cancel();
                mTimerMaxDurationCall.cancel();
                mTimerMaxDurationCall.purge();
            } catch (Exception e) {
                e.printStackTrace();
            }
            timerTaskMaxDurationCall = null;
            mTimerMaxDurationCall = null;
        }
    }

    /**
     * Falls back to the app name when the title was never set or is empty.
     */
    public String getNotificationTitle() {
        if(mNotificationTitle == null || mNotificationTitle.isEmpty()){
            mNotificationTitle = getString(R.string.app_name);
        }
        return mNotificationTitle;
    }

    public String getChannelIncallID() {
        return channelIncallID;
    }
}

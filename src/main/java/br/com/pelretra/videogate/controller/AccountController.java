/*
 * Keeps one account for registration with a VideoIP service, saving it as JSON in the default
 * shared preferences and loading it lazily. Registration requests go through the service held by
 * VideoIPMobileController. State changes arrive through the Observer update callback, which stores
 * the state and passes it to onRegistrationStateChanged. That method refreshes the status and
 * settings fragments, falls back once from the primary domain to the second domain on failure, and
 * keeps a one-shot Timer task that retries the primary while registration is not yet OK. The
 * "second_domain_control" preference flag is state shared by the address, failover and timer
 * logic.
 */
package br.com.pelretra.videogate.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import br.com.pelretra.videogate.R;
import br.com.pelretra.videogate.integration.RegisterStateChangedObservable;
import br.com.pelretra.videogate.integration.VideoIPMobileService;
import br.com.pelretra.videogate.main.VideoGateActivity;
import br.com.pelretra.videogate.model.Account;
import br.com.pelretra.videogate.service.RegistrationState;
import br.com.pelretra.videogate.view.settings.SettingsFragment;
import br.com.pelretra.videogate.view.status.StatusFragment;

import com.google.gson.Gson;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class AccountController implements Observer {

    public static final int REGISTER_TIME_INTERVAL_DEFAULT_VALUE = 10;  // seconds
    public static final int REGISTER_TIME_INTERVAL_MAX_VALUE =30;       // seconds
    public static final int EXPIRE_TIMEOUT_DEFAULT_VALUE = 60;          // seconds
    public static final int EXPIRE_TIMEOUT_MAX_VALUE = 3600;            // seconds

    private Account account = null;                                     // bussiness object
    private Context context = null;                                     // application context
    /**
     * Pending re-register task; null means none is scheduled, and the failure branch checks this
     * before scheduling another.
     */
    private VideoIPMobileTimerTask mRegistrationTimerTask;              // for re-registrations
    /**
     * One Timer serves every re-register; only tasks are cancelled and purged, never the timer
     * itself, so it can keep scheduling new tasks.
     */
    private Timer mTimer = new Timer();                                 // timer for reregisters
    /**
     * Set only by registerForcedAccount and kept afterwards, so timer retries and failover
     * registrations reuse the last value given.
     */
    private boolean isForced = false;                                   // forced flag passed to the registration

    /**
     * Initialize an account controller
     * @param context application context
     */
    public AccountController(Context context) {
        this.context = context;
        // Loads the stored account at once, so later getAccount calls return the held object
        // without reading preferences again.
        getAccount();
    }

    /**
     * Set the VideoIP system register account
     * @param account value to set
     */
    public void setAccount(Account account) {
        this.account = account;
        // The live object keeps its current state; only this copy has its state reset, so a stored
        // account is always saved with RegistrationNone.
        Account copy = new Account();
        copy.setUsername(account.getUsername());
        copy.setPassword(account.getPassword());
        copy.setDomain(account.getDomain());
        copy.setSecondDomain(account.getSecondDomain());
        copy.setProxy(account.getProxy());
        copy.setRegisterTimeInterval(account.getRegisterTimeInterval());
        copy.setExpireTimeout(account.getExpireTimeout());
        copy.setEnableAccount(account.isEnableAccount());
        copy.setOutboundProxy(account.isOutboundProxy());
        copy.setGateNumber(account.getGateNumber());
        copy.setDoorLockNumber(account.getDoorLockNumber());
        copy.setTimeIntervalDigit(account.getTimeIntervalDigit());
        copy.setState(RegistrationState.RegistrationNone);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        Gson gson = new Gson();
        String jsonText = gson.toJson(copy);
        editor.putString(context.getString(R.string.pref_sipaccount_key), jsonText);
        // commit writes synchronously, so the JSON is stored before this method returns.
        editor.commit();
    }

    /**
     * Get VideoIP system register account
     * @return value account
     */
    public Account getAccount() {
        // The saved JSON is read only while no account is held; with no saved value the account
        // stays null, and callers must handle that.
        if (account == null) {
            Account tempAccount = null;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            Gson gson = new Gson();
            String jsonText = preferences.getString(context.getString(R.string.pref_sipaccount_key), "");
            if(jsonText != null && jsonText.length() > 0) {
                tempAccount = gson.fromJson(jsonText, Account.class);
                // A stored state is never reused; each reload starts at RegistrationNone.
                tempAccount.setState(RegistrationState.RegistrationNone);
            }
            account = tempAccount;
        }
        return account;
    }

    /**
     * Register an account with the given forced flag
     */
    public void registerForcedAccount(Account account, boolean forced) {
        isForced = forced;
        registerAccount(account);
    }

    /**
     * Register an account
     * @param account bussiness object
     */
    public void registerAccount(Account account) {
        // The public path always starts on the primary domain; only the failover branch asks for
        // the second one.
        registerAccount(account, false);
    }

    /**
     * Register an account
     * @param account bussiness object
     * @param useSecondDomain try the second domain
     */
    private void registerAccount(Account account, boolean useSecondDomain) {
        if (account==null) {
            return;
        }
        // Replaces the held account so the timer and failover logic use the account just
        // registered.
        this.account = account;

        VideoIPMobileService service = VideoIPMobileController.getInstance().getVideoIPMobileService();
        // The flag is written before the service call, so getCurrentAddress and the failure
        // handling see which domain this attempt uses.
        setUsingSecondDomain(useSecondDomain);
        service.registerToServer(account, isForced);
    }

    /**
     * Cancel properly the reregister
     */
    public void cancelTimerTask() {
        if (mRegistrationTimerTask !=null)
        {
            try {
                mRegistrationTimerTask.cancel();
                // purge removes the cancelled task from the timer queue; any exception is ignored
                // so the reference below is still cleared.
                mTimer.purge();
            }
            catch(Exception e) {}
            mRegistrationTimerTask = null;
        }
    }

    /**
     * Current registration address (user@domain:port or the proxy without "sip:")
     */
    public String getCurrentAddress() {
    	String proxyAccount = getDefaultProxyConfig();
        String remoteName = null;
        if (proxyAccount == null || getDefaultProxyConfig().isEmpty()) {
            if (account != null && !account.getDomain().isEmpty()) {
                String config = usingSecondDomain() ? account.getSecondDomain() : account.getDomain();
                remoteName = account.getUsername() + "@" + config + ":" + VideoIPMobileController.getInstance().getSipPort();
            }
        }
        else {
            remoteName = proxyAccount.replace("sip:", "");
        }
        return remoteName;
    }

    /**
     * Receive a state changes event
     * @param state new state of registration
     */
    public void onRegistrationStateChanged(RegistrationState state){
        // Events are dropped until both the controller and a context exist and an account is held.
        if (!VideoIPMobileController.isInstanciated() || context == null) {
            return;
        }

        if (VideoIPMobileController.getInstance().getAccount() == null) {
            return;
        }

        setUIIconForState(state);
        if (VideoIPMobileController.getInstance().getAccount() != null) {
            VideoIPMobileController.getInstance().getAccount().setState(state);
        }

        // Progress replaces any pending task; a new retry is scheduled only while the connection
        // is active, so a registration stuck in progress is tried again after the interval.
        if (state == RegistrationState.RegistrationProgress) {
            cancelTimerTask();
            if (VideoIPMobileController.getInstance().isConnectionActive()) {
                startTimerTask();
            }
        }
        else if (state == RegistrationState.RegistrationFailed) {
            // An existing retry is kept rather than restarted, so repeated failures do not push
            // the next attempt further away.
            if (mRegistrationTimerTask == null) {
                 startTimerTask();
            }
            // A failure on the second domain clears the flag so the next timer run retries the
            // primary; a failure on the primary switches to a non-empty second domain at once.
            if (usingSecondDomain()) { // secondary failed
                setUsingSecondDomain(false);
            }
            else if (!account.getSecondDomain().isEmpty()){ // try secondary
                try {
                    registerAccount(account, true);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else if (state == RegistrationState.RegistrationOk) {
            // On success the domain names are resolved for display elsewhere, and no retry is
            // needed.
            getIPFromDomains();
            cancelTimerTask();
        }
        else if (state == RegistrationState.RegistrationNone) {
            // RegistrationNone is handled exactly as progress, which restarts the retry timer.
            onRegistrationStateChanged(RegistrationState.RegistrationProgress);
        }
    }

    /**
     * Starts the reregister timer
     */
    private void startTimerTask() {
        mRegistrationTimerTask = new VideoIPMobileTimerTask();
        long registerTimeInterval = account.getRegisterTimeInterval();
        // Example: an interval of 10 runs the task once after 10000 ms; it does not repeat, and
        // the next retry is scheduled by the next state change.
        mTimer.schedule(mRegistrationTimerTask, registerTimeInterval*1000);
    }

    /**
     * Get the IP address based on FQDN
     */
    private void getIPFromDomains() {
        // DNS lookups block, so they run in doInBackground off the main thread.
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object[] objects) {

                VideoIPMobileController controller = VideoIPMobileController.getInstance();

                String secondDomain = controller.getAccount().getSecondDomain();
                String firstDomain = controller.getAccount().getDomain();
                // A blank or whitespace-only domain is skipped, leaving the stored IP unchanged.
                if (!firstDomain.isEmpty() && !firstDomain.trim().equals("")) {
                    try {
                        InetAddress address = InetAddress.getByName(firstDomain);
                        String ip = address.getHostAddress();
                        controller.getAccount().setIPFromPrimaryDomain(ip);
                    }
                    catch(UnknownHostException e) {
                        e.printStackTrace();
                        // When the name cannot be resolved the domain text itself is stored, so
                        // the field still holds a usable host.
                        controller.getAccount().setIPFromPrimaryDomain(firstDomain);
                    }
                }

                if (!secondDomain.isEmpty() && !secondDomain.trim().equals("")) {
                    try {
                        InetAddress address = InetAddress.getByName(secondDomain);
                        String ip = address.getHostAddress();
                        controller.getAccount().setIPFromSecondaryDomain(ip);
                    }
                    catch(UnknownHostException e) {
                        e.printStackTrace();
                        controller.getAccount().setIPFromSecondaryDomain(secondDomain);
                    }

                }
                return null;
            }
        }.execute();
    }

    /**
     * Implementation of reregister task
     */
    private class VideoIPMobileTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's own thread, not the main thread.
            if (account != null && VideoIPMobileController.getInstance() != null && VideoIPMobileController.getInstance().getAccount() != null) {
                RegistrationState state = VideoIPMobileController.getInstance().getAccount().getState();
                // While on the second domain the timer only shows the failure and does not retry;
                // the failure handler is what moves back to the primary.
                if (usingSecondDomain() && state != RegistrationState.RegistrationOk) {
                    setUIIconForState(RegistrationState.RegistrationFailed);
                }
                else if (state != RegistrationState.RegistrationOk) {
                    setUIIconForState(state);
                    if (!usingSecondDomain()) {
                        // The primary is tried again; its failure falls back to the second domain.
                        try{
                            registerAccount(account, false);
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    public String getCurrentDomain() {
        // When a proxy config exists this returns the account's proxy, not its domain.
        return getDefaultProxyConfig() != null ? account.getProxy() : null;
    }

    public int getCurrentExpires() {
        // Returns the fixed default of 60 seconds, whatever expire timeout the account holds.
        return EXPIRE_TIMEOUT_DEFAULT_VALUE;
    }

    /**
     * Evolui esta parte.. por enquanto utilizando numbers as an uri
     * @return String - Numbers
     */
    public String getOnlySIPNumber(String uri) {

        return uri.split("@")[0];
    }

    private void setUsingSecondDomain(boolean using) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // The same key is read by usingSecondDomain, so the choice survives between calls and
        // events.
        editor.putBoolean("second_domain_control", using);
        editor.commit();
    }

    /**
     * Are we using secondary domain?
     * @return value
     */
    public boolean usingSecondDomain() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("second_domain_control", false);
    }

    /**
     * Sets image icon for VideoGate state
     * @param state current state
     */
    private void setUIIconForState(RegistrationState state) {

        if (!VideoGateActivity.isInstanciated()) {
            return;
        }
        VideoGateActivity activity = VideoGateActivity.instance();

        int resourceIcon = 0;
        // The notification is always given resource 0, whatever the state.
        VideoIPMobileController.getInstance().setMainNotification(resourceIcon);


        // fragments
        StatusFragment status = activity.getStatusFragment();
        // Either fragment may not exist yet; each one present gets the same state.
        if(status != null) {
            status.onRegistrationStateChanged(state);
        }

        SettingsFragment settings = activity.getSettingsFragment();
        if (settings!=null) {
            settings.onRegistrationStateChanged(state);
        }
    }

    public String getDefaultProxyConfig() {

        VideoIPMobileService service = VideoIPMobileController.getInstance().getVideoIPMobileService();
        if (service == null) {
            return null;
        }

        if (account == null) {
            return null;
        }
        // A proxy that is empty or only "sip:" counts as none, which sends getCurrentAddress to
        // the user@domain form.
        if (account.getProxy() != null && account.getProxy().replace("sip:","").isEmpty()) {
            return null;
        }
        return account.getProxy();
    }

    public RegistrationState getState() {
        return account.getState();
    }

    public void setState(RegistrationState state) {
        account.setState(state);
    }

    @Override
    public void update(Observable observable, Object o){

        if (VideoIPMobileController.getInstance().getAccount() != null) {
            // The state is stored on the controller's account here and again inside
            // onRegistrationStateChanged before the event is handled.
            VideoIPMobileController.getInstance().getAccount().setState(((RegisterStateChangedObservable)observable).getState());
        }
        onRegistrationStateChanged(((RegisterStateChangedObservable) observable).getState());
    }

    public long getTimeIntervalDigitsBySelectedItem(long selectedItem){
        // Passes straight through to getTimeIntervalDigits.
        return getTimeIntervalDigits(selectedItem);
    }

    public long getTimeIntervalDigit(){
        return account.getTimeIntervalDigit();
    }

    public long getTimeIntervalDigits(long selectedItem){
        long timeInterval;

        // Selection maps 0 to 100, 1 to 250 and 3 to 1000; 2 and any other value fall back to
        // SettingsController.DIGIT_INTERVAL_DEFAULT.
        if(selectedItem==0)
            timeInterval = 100;
        else if(selectedItem==1)
            timeInterval = 250;
        else if(selectedItem==3)
            timeInterval = 1000;
        else
            timeInterval = SettingsController.DIGIT_INTERVAL_DEFAULT;

        return timeInterval;
    }
}

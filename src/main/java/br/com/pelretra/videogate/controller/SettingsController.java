package br.com.pelretra.videogate.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the default shared preferences; every getter falls back to the constant below
 * when its key is absent.
 */
public class SettingsController {

    //Preferencias

    //audio
    public static final String DEFAULT_DTMF_DIGIT = "SIP INFO";
    /**
     * Defaults in milliseconds for DTMF digit length and gap, used when no value is stored.
     */
    public static final int DIGIT_DURATION_DEFAULT = 160;
    public static final int DIGIT_INTERVAL_DEFAULT = 500;

    //tempo para rejeitar chamadas
    public static final int MINIMUM_CALL_RECEIVED_TIMEOUT_VALUE = 5;
    /**
     * Valid incoming-call timeouts are 5 to 90 inclusive; anything else becomes 45.
     */
    public static final int MAXIMUM_CALL_RECEIVED_TIMEOUT_VALUE = 90;
    public static final int DEFAULT_CALL_RECEIVED_TIMEOUT_VALUE = 45;

    //avanadas
    public static final String DEFAULT_TRANSPORT = "UDP";

    //porta default sip 5060
    public static final int DEFAULT_SIP_PORT_VALUE = 5060;
    public static final int DEFAULT_AUDIO_PORT_VALUE = 15000;
    //porta minima permitida
    public static final int MINIMUM_PORT_VALUE = 1;
    //porta maxima permitida
    public static final int MAXIMUM_PORT_VALUE = 65535;

    private Context context;

    /**
     * Return if this is the first application launch without any preferences already set.
     */
    public boolean isFirstLaunch(Context context) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // An absent key counts as a first launch.
        return preferences.getBoolean("first_launch", true);
    }

    public void setAlwaysRedirectEnabled(boolean value) {
    }

    public boolean shouldAlwaysRedirect() {
        return false;
    }

    public void setRedirectIfBusy(boolean value) {
    }

    public boolean shouldRedirectIfBusy() {
        return false;
    }

    public void setRedirectIfAwayEnabled(boolean value) {
    }

    public boolean shouldRedirectIfAway() {
        return false;
    }

    public void setAutomaticallyAcceptVideoRequests (boolean value) {
    }

    public boolean shouldAutomaticallyAcceptVideoRequests() {
        return true;
    }

    public void setInitiateVideoCall(boolean value) {
    }

    public boolean shouldInitiateVideoCall() {
        return true;
    }

    public void setNotDisturbEnabled(Context context, boolean value) {

        //usa um compartilhador de arquivos e diretorios entre App e caixa de diagolo de Preferencias
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        //adiciona a preferencia para nao perturbar
        editor.putBoolean("not_disturb", value);

        // commit writes to disk before returning, so this blocks the calling thread.
        editor.commit();
    }

    public boolean isNotDisturbEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("not_disturb", false);
    }

    public void setStartAtBootEnabled(Context context, boolean value) {

        //usa um compartilhador de arquivos e diretorios entre App e caixa de diagolo de Preferencias
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        //adiciona o parametro para inicio auomatico
        editor.putBoolean("start_at_boot", value);

        editor.commit();
    }

    public boolean isStartAtBootEnabled(Context context) {
        // Starting at boot is on when never set.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("start_at_boot", true);
    }

    public void setBackgroundModeEnabled(Context context, boolean value) {

        //usa um compartilhador de arquivos e diretorios entre App e caixa de diagolo de Preferencias
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        //adiciona o parametro para execução em segundo plano
        editor.putBoolean("background_mode", value);

        editor.commit();
    }

    public boolean isBackgroundModeEnabled(Context context) {
        // Background mode is on when never set.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("background_mode", true);
    }

    /**
     * Ativa o cancelamento de eco
     * @param context
     * @param value
     */
    public void setEchoCancellationEnabled(Context context, boolean value) {

        //usa um compartilhador de arquivos e diretorios entre App e caixa de diagolo de Preferencias
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        //adiciona parametro para Desativar  o cancenlamento de eco
        editor.putBoolean("echo_cancellation", value);

        editor.commit();
    }

    public boolean isEchoCancellationEnabled(Context context) {
        // Echo cancellation is on when never set.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("echo_cancellation", true);
    }

    /**
     * Configura o timeout para rejeitar chamada em espera.
     * Se inválido o valor padrão de 45 serra aplicado
     * @param context contexto de execução atual
     * @param value tempo de espera
     */
    public void setIncomingCallTimeout(Context context, String value) {

        // Out-of-range values are replaced by the default, not clamped: "3" and "91" both become
        // "45", "90" stays. Text that is not an integer throws NumberFormatException.
        value = (Integer.parseInt(value) < MINIMUM_CALL_RECEIVED_TIMEOUT_VALUE || (Integer.parseInt(value) > MAXIMUM_CALL_RECEIVED_TIMEOUT_VALUE)) ? Integer.toString(DEFAULT_CALL_RECEIVED_TIMEOUT_VALUE) : value;

        //usa um compartilhador de arquivos e diretorios entre App e caixa de diagolo de Preferencias
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        // Stored as an int although this API takes text; reading this key with getString would
        // throw ClassCastException.
        editor.putInt("pref_incoming_call_timeout_key", Integer.parseInt(value));

        editor.commit();
    }

    public String getIncomingCallTimeout(Context context) {
        // Returns the stored int as text, "45" when never set.
        int value = PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_incoming_call_timeout_key", DEFAULT_CALL_RECEIVED_TIMEOUT_VALUE);
        return String.valueOf(value);
    }

    public void setRingtone(Context context, String value) {

        //usa um compartilhador de arquivos e diretorios entre App e caixa de diagolo de Preferencias
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        editor.putString("ringtone", value);

        editor.commit();
    }

    public String getRingtone(Context context) {
        // Empty string when no ringtone was chosen.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("ringtone", "");
    }

    public void setRingtoneName(Context context, String value) {

        //usa um compartilhador de arquivos e diretorios entre App e caixa de diagolo de Preferencias
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        editor.putString("ringtoneName", value);

        editor.commit();
    }

    public String getRingtoneName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("ringtoneName", "");
    }

    /**
     * Obtem o modo de envio de DTMF
     * @param context contexto de execução
     * @return o modo de envio de DTMF
     */
    public String getDTMF(Context context) {
        // Default mode is "SIP INFO" when nothing is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("dtmf_sip", DEFAULT_DTMF_DIGIT);
    }

    /**
     * Configura para executar apenas no WiFi, sem celular.
     * @param context contexto de execução
     * @param value boleano
     */
    public void setWifiOnlyEnabled(Context context, boolean value) {

        //usa um compartilhador de arquivos e diretorios entre App e caixa de diagolo de Preferencias
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        editor.putBoolean("wifi_only", value);

        editor.commit();
    }

    /**
     * Indica se o aplicativo está executando apenas em WiFi
     * @param context contexto de execução
     * @return verdadeiro se estiver em Wi-Fi
     */
    public boolean isWifiOnlyEnabled(Context context) {
        // Off when never set.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("wifi_only", false);
    }

    /**
     * Obtem o protocolo de transporte usado para SIP
     * @param context contexto de execução atual
     * @return transporte udp
     */
    public String getTransport(Context context) {
        // The key holds the transport name itself, defaulting to "UDP", whatever its name
        // suggests.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("transport_udp", DEFAULT_TRANSPORT);
    }

    /**
     * Recubera a porta de SIP
     * @param context contexto atual
     * @return porta em texto
     */
    public String getSipPort(Context context) {
        // Stored as an int and returned as text; "5060" when never set.
        int value = PreferenceManager.getDefaultSharedPreferences(context).getInt("sip_port", DEFAULT_SIP_PORT_VALUE);
        return String.valueOf(value);
    }

    /**
     * Configura a porta SIP
     * Se invalida o valor padrão da porta é aplicado
     * @param context
     * @param value
     */
    public void setSipPort(Context context, int value) {

        // Ports 1 to 65535 inclusive are accepted. Not clamped: 0 or 70000 is stored as 5060.
        value = (value < MINIMUM_PORT_VALUE || (value > MAXIMUM_PORT_VALUE)) ? DEFAULT_SIP_PORT_VALUE : value;

        //usa um compartilhador de arquivos e diretorios entre App e caixa de diagolo de Preferencias
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        //adiciona parametro da porta SIP
        editor.putInt("sip_port", value);

        editor.commit();
    }

    /**
     * Obtem a faixa de portas para audio
     * @param context contexto atual da aplicação
     * @return porta em texto
     */
    public String getAudioRangePort(Context context) {
        // Holds a single port number, "15000" when never set.
        return String.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getInt("audio_port_range", DEFAULT_AUDIO_PORT_VALUE));
    }

    /**
     * Configura a faixa de porta para audio
     * Se invalida o valor padrão da porta é aplicado
     * @param context
     * @param value
     */
    public void setAudioRangePort(Context context, int value) {

        // Same bounds as the SIP port. Not clamped: 0 or 70000 is stored as 15000.
        value = (value < MINIMUM_PORT_VALUE || (value > MAXIMUM_PORT_VALUE)) ? DEFAULT_AUDIO_PORT_VALUE : value;

        //usa um compartilhador de arquivos e diretorios entre App e caixa de diagolo de Preferencias
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        //adiciona parametro da porta de audio
        editor.putInt("audio_port_range", value);

        editor.commit();
    }

    /**
     * Ativa a exibição da camera local
     * @param context
     * @param value
     */
    public void setShowMyCamView(Context context, boolean value) {

        //usa um compartilhador de arquivos e diretorios entre App e caixa de diagolo de Preferencias
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        //adiciona parametro para exibir a camera local
        editor.putBoolean("show_my_cam", value);

        editor.commit();
    }

    public boolean showMyCamView(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_my_cam", false);
    }

    /**
     * Indica se a camera frontal deve ser usada
     * @param context
     * @return verdadeiro se a camera frontal for a padrão
     */
    public boolean useFrontCam(Context context) {
        // Front camera is the default when never set.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("front_camera_default", true);
    }

    /**
     * Obtem o tempo de do digito em DTMF
     * @param context contexto de execução
     * @return tempo inteiro em ms
     */
    public int getDTMFDuration(Context context) {
        // Milliseconds per digit, 160 when never set.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("dtmf_duration", DIGIT_DURATION_DEFAULT);
    }

    /**
     * Obtem o intervalo para DTMF
     * @param context contexto de execução atual
     * @return o intervalo em ms
     */
    public int getDTMFInterval(Context context) {
        // Milliseconds between digits, 500 when never set.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("dtmf_interval", DIGIT_INTERVAL_DEFAULT);
    }
}

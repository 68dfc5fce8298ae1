package br.com.pelretra.videogate.service;

/**
 * The FragmentsAvailable enum class represents all possible majors fragments
 * on the application
 */
public enum FragmentsAvailable {
	/**
	 * Renaming a constant changes what name() returns and what valueOf accepts.
	 */
	UNKNOW,
	DIALER,
	HISTORY,
	HISTORY_DETAIL,
	CONTACTS,
	CONTACT,
	EDIT_CONTACT,
	ABOUT,
	
	SETTINGS_ABOUT,
	SETTINGS_ACCOUNT,
	SETTINGS,
	SETTINGS_AUDIO,
	SETTINGS_CALL,
	SETTINGS_CALL_REDIRECTING,
	SETTINGS_NETWORK,
	SETTINGS_ADVANCED,
	SETTINGS_CALL_RINGTONE
}

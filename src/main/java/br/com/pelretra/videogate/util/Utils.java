package br.com.pelretra.videogate.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.view.KeyEvent;

import br.com.pelretra.videogate.R;
import br.com.pelretra.videogate.service.RegistrationState;

/**
 * Class to store static helper methods used on the application
 */
public class Utils {
	/**
	 * The first notification id on the application, when is registered
	 */
	public static final int MAIN_NOTIF_ID = 0x00000001;
	/**
	 * The second notification id on the application, when a missed call
	 * happen
	 */
	public static final int NOTIF_ID = 0x00000002;
	/**
	 * The third notification id on the application, when a incoming 
	 * call is received
	 */
	public static final int INCALL_NOTIF_ID = 0x00000003;
	/**
	 * The fourth notification id on the application, when a message is
	 * received.
	 */
	
	public static final int MESSAGE_NOTIF_ID = 0x00000004;
	/**
	 * The fifth notification id on the application.
	 */
	public static final int CUSTOM_NOTIF_ID = 0x00000005;
	/**
	 * This is a compile-time constant that is inlined into callers, so changing it requires every
	 * user to be recompiled.
	 */
	public static final boolean DEBUG_VERSION=false;
	
	
	/**
	 * Verifies if the given address is a valid ip, domain name or url
	 */
	public static boolean isDomainValid(String address){
		// One match of the three patterns is enough. A null address makes matcher throw.
		return (Patterns.IP_ADDRESS.matcher(address).matches() ||
				Patterns.DOMAIN_NAME.matcher(address).matches() ||
				Patterns.WEB_URL.matcher(address).matches());
	}
	
	/**
	 * Returns the defined icon according to the give registration state.
	 * 
	 * @param state the given registration state.
	 * @return the respective icon.
	 */
	public static int getIconForState(RegistrationState state) {
		// Any state other than the three listed, including null, falls through to the disconnected
		// icon.
		try {
			if (state == RegistrationState.RegistrationOk) {
				return R.drawable.led_connected;
			} else if (state == RegistrationState.RegistrationProgress) {
				return R.drawable.led_inprogress;
			} else if (state == RegistrationState.RegistrationFailed) {
				return R.drawable.led_error;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return R.drawable.led_disconnected;
	}
	
	/**
	 * Takes a SIP URI and returns the username part.
	 * @return the username.
	 */
	public static String getUsernameFromAddress(String sipURI){
		// replace removes every "sip:" occurrence, not only a leading one. A null sipURI throws
		// here.
		if( sipURI.contains("sip:")){
			sipURI=sipURI.replace("sip:", "");
		}
		if( sipURI.contains("@")){
			// Only the text before the first "@" is kept, e.g. "sip:1001@host" gives "1001" and
			// "@host" gives "".
			sipURI=sipURI.split("@")[0];
		}
		return sipURI;
	}
	
	/**
	 * Returns true only for an active, connected network that isConnectionFast accepts. No
	 * network, or one still connecting, gives false.
	 */
	public static boolean isHighBandwidthConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected()) {
			return Utils.isConnectionFast(activeNetwork.getType(), activeNetwork.getSubtype());
		}
		
		return false;
	}
	
	/**
	 * Wi-Fi is always fast. Mobile subtypes are split by rough throughput, and any other type or
	 * an unlisted subtype counts as slow.
	 */
	private static boolean isConnectionFast(int type, int subType){
        
		if(type == ConnectivityManager.TYPE_WIFI){
	        return true;
	    } else if(type == ConnectivityManager.TYPE_MOBILE) {
	        switch(subType){
	            case TelephonyManager.NETWORK_TYPE_1xRTT:
	                    return false; // ~ 50-100 kbps
	            case TelephonyManager.NETWORK_TYPE_CDMA:
	                    return false; // ~ 14-64 kbps
	            case TelephonyManager.NETWORK_TYPE_EDGE:
	                    return false; // ~ 50-100 kbps
	            case TelephonyManager.NETWORK_TYPE_EVDO_0:
	                    // The cut-off lies between EVDO_0 and EVDO_A, so roughly 600 kbps and
	                    // above counts as fast.
	                    return false; // ~ 400-1000 kbps
	            case TelephonyManager.NETWORK_TYPE_EVDO_A:
	                    return true; // ~ 600-1400 kbps
	            case TelephonyManager.NETWORK_TYPE_GPRS:
	                    return false; // ~ 100 kbps
	            case TelephonyManager.NETWORK_TYPE_HSDPA:
	                    return true; // ~ 2-14 Mbps
	            case TelephonyManager.NETWORK_TYPE_HSPA:
	                    return true; // ~ 700-1700 kbps
	            case TelephonyManager.NETWORK_TYPE_HSUPA:
	                    return true; // ~ 1-23 Mbps
	            case TelephonyManager.NETWORK_TYPE_UMTS:
	                    return true; // ~ 400-7000 kbps
	            /*
	             * Above API level 7, make sure to set android:targetSdkVersion
	             * to appropriate level to use these
	             */
	            case TelephonyManager.NETWORK_TYPE_EHRPD: // API level 11
	                    return true; // ~ 1-2 Mbps
	            case TelephonyManager.NETWORK_TYPE_EVDO_B: // API level 9
	                    return true; // ~ 5 Mbps
	            case TelephonyManager.NETWORK_TYPE_HSPAP: // API level 13
	                    return true; // ~ 10-20 Mbps
	            case TelephonyManager.NETWORK_TYPE_IDEN: // API level 8
	                    return false; // ~25 kbps
	            case TelephonyManager.NETWORK_TYPE_LTE: // API level 11
	                    return true; // ~ 10+ Mbps
	           
	            default:
	                    return false;
	            }
	     } else {
	            return false;
	     }
	}
	
	/**
	 * Back with repeat count 0 opens the home screen and consumes the key. Held-key repeats and
	 * other keys return false, so the caller handles them.
	 */
	public static boolean onKeyBackGoHome(Activity activity, int keyCode, KeyEvent event) {
		if ( (keyCode == KeyEvent.KEYCODE_BACK) ) {
			if (event.getRepeatCount() == 0) {
				Intent intent = new Intent()
					.setAction(Intent.ACTION_MAIN)
					.addCategory(Intent.CATEGORY_HOME);
				
				activity.startActivity(intent);
				
				return true;
			}
		}
		
		return false;
	}
	
}

/*
 * Sorts the active network into short labels: "WIFI", "2G", "3G" and "4G", "-" when it is not
 * connected, and "?" when there is none, it is unknown or an error occurs. For a disconnected or
 * 2G network it can also show a themed no-data dialog. isConnected gives a yes or no answer for
 * the same active network.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.afollestad.materialdialogs.MaterialDialog;

import org.dralanex.R;
import org.dralanex.view.activity.MainActivity;

public final class NetworkUtils {

    /**
     * With showDialog false the method only returns a label and never touches the UI; with it true
     * the dialog is built on this context, so pass one that can show dialogs, such as an activity.
     */
    public static String getNetworkType(Context context, boolean showDialog) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing service and a missing active network both return "?".
            NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;

            if (info == null) {
                return "?";
            }

            // The no-data dialog is shown only here and for 2G subtypes, and only when showDialog
            // is set and AppSettings does not report is2g.
            if (!info.isConnected()) {
                if (!AppSettings.getInstance(context).is2g() && showDialog) {
                    showNoDataDialog(context);
                }

                return "-";
            }

            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            }

            // Connected networks that are neither Wi-Fi nor mobile, Ethernet for example, return
            // "?".
            if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
                return "?";
            }

            // Mobile subtypes map to a generation by the cases listed, so NETWORK_TYPE_HSPAP gives
            // "3G"; any subtype not listed falls to "?".
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    // 2G
                    if (!AppSettings.getInstance(context).is2g() && showDialog) {
                        showNoDataDialog(context);
                    }
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    // 3G
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    // 4G
                    return "4G";
                default:
                    return "?";
            }
        } catch (Exception e) {
            // Any exception, including one thrown while building the dialog, is turned into "?"
            // instead of reaching the caller.
            return "?";
        }
    }

    private static void showNoDataDialog(Context context) {
        // The dark theme setting is checked before the AMOLED flag; when neither applies, the
        // dialog keeps the library's default colours.
        if (AppSettings.getInstance(context).isDarkTheme()) {
            new MaterialDialog.Builder(context)
                    .content(R.string.no_data)
                    .positiveText(R.string.dialog_ok)
                    .backgroundColor(context.getResources().getColor(R.color.background_dark))
                    .titleColor(context.getResources().getColor(R.color.dark_theme_text_color))
                    .contentColor(context.getResources().getColor(R.color.dark_theme_text_color))
                    .positiveColor(context.getResources().getColor(R.color.dark_theme_text_color))
                    .show();
        } else if (MainActivity.amoledTheme) {
            new MaterialDialog.Builder(context)
                    .content(R.string.no_data)
                    .positiveText(R.string.dialog_ok)
                    .backgroundColor(context.getResources().getColor(R.color.tchat_black_amoled))
                    .titleColor(context.getResources().getColor(R.color.white))
                    .contentColor(context.getResources().getColor(R.color.white))
                    .positiveColor(context.getResources().getColor(R.color.white))
                    .show();
        } else {
            new MaterialDialog.Builder(context)
                    .content(R.string.no_data)
                    .positiveText(R.string.dialog_ok)
                    .show();
        }
    }

    /**
     * Returns true only when an active network exists and reports connected; a missing service, no
     * active network or an exception during the lookup all give false.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = null;
        try {
            activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;
        } catch (Exception ignored) {}

        return activeNetwork != null && activeNetwork.isConnected();
    }
}

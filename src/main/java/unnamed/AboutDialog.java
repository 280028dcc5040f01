/*
 * Builds a title-less dialog fragment for an about screen. It has a web view that renders an
 * inline HTML follow button with JavaScript enabled, and text rows that share the app, email
 * support, show the privacy policy and show the app version. The privacy and version rows share
 * one hidden web view: tapping either one widens the dialog to full screen, reloads a page without
 * the cache and reveals that view. onCreateDialog removes the title before any content is set, and
 * onStart resizes the window each time the dialog starts.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bugsnag.android.NativeInterface;

import org.dralanex.R;

public final class AboutDialog extends DialogFragment {
    /**
     * No arguments are needed because the fragment reads everything it shows from resources and
     * the running app.
     */
    public static AboutDialog newInstance() {
        return new AboutDialog();
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        // Any exception from the superclass step is caught and dropped, so view setup carries on
        // either way.
        try {
            super.onActivityCreated(savedInstanceState);
        } catch (Exception e) {}
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The final false keeps the view unattached, because the dialog attaches the returned view
        // itself.
        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.about_us_layout, container, false);

        WebView webview = (WebView) v.findViewById(R.id.webView);
        String data = "<html><body bgcolor=\"#6441a5\"><a href=\"https://twitter.com/ParloHQ?ref_src=twsrc%5Etfw\" class=\"twitter-follow-button\" data-size=\"large\" data-dnt=\"true\" data-show-count=\"false\">Follow @ParloHQ</a><script async src=\"https://platform.twitter.com/widgets.js\" charset=\"utf-8\"></script></body></html>";
        // JavaScript lets the inline page's async script turn the plain anchor into a rendered
        // button; without it only the link text would show.
        webview.getSettings().setJavaScriptEnabled(true);
        // With a null base URL the markup loads as given in UTF-8; the script uses an absolute
        // URL, so it still resolves.
        webview.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);

        final WebView privacyWebView = (WebView) v.findViewById(R.id.webViewPrivacy);
        // The cache is cleared before the first load so the policy page is fetched fresh; the view
        // is loaded now but stays hidden until a row is tapped.
        privacyWebView.clearCache(true);

        privacyWebView.loadUrl("https://parlo.example/privacypolicy.html");
        privacyWebView.setVisibility(View.GONE);

        // Converts 28 dp to whole pixels for every row icon; for example, at density 3.0 this is
        // 28 * 3 = 84 px, and the cast drops any fraction.
        int widthHeight28dp = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, getResources().getDisplayMetrics());
        TextView shareLink = (TextView) v.findViewById(R.id.share_link);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_share_white_36dp);
        // setCompoundDrawables draws with the bounds already on the drawable, so the bounds must
        // be set first or the icon has no size.
        drawable.setBounds(0,0, widthHeight28dp,widthHeight28dp);
        shareLink.setCompoundDrawables(drawable, null, null, null);
        shareLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // A plain-text send intent carrying the share_detail string, opened through a
                // chooser titled "Share via" so the user picks the target app each time.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_detail));
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Share via"));
            }
        });

        TextView emailLink = (TextView) v.findViewById(R.id.email_link);
        Drawable emailIcon = getResources().getDrawable(R.drawable.ic_email_white_36dp);
        emailIcon.setBounds(0,0, widthHeight28dp,widthHeight28dp);
        emailLink.setCompoundDrawables(emailIcon, null, null, null);
        emailLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                // EXTRA_EMAIL takes a String array even for a single address.
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@parlo.example"});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Parlo Suggestion or Issue");
                emailIntent.setType("text/plain");

                // resolveActivity checks whether any installed app can handle the send; if none
                // can, an error toast is shown instead, and only while the activity is still
                // attached and not finishing.
                if (emailIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    getActivity().startActivity(Intent.createChooser(emailIntent, getActivity().getResources().getString(R.string.send_email_with)));
                } else {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        ToastUtils.show(getActivity(), getActivity().getResources().getString(R.string.no_email_apps), Toast.LENGTH_SHORT, ToastUtils.ERROR);
                    }
                }
            }
        });

        TextView privacyPolicy = (TextView) v.findViewById(R.id.privacy_policy);
        Drawable privacyIcon = getResources().getDrawable(R.drawable.ic_info_white_36dp);
        privacyIcon.setBounds(0,0, widthHeight28dp,widthHeight28dp);
        privacyPolicy.setCompoundDrawables(privacyIcon, null, null, null);
        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The dialog is widened to fill the screen before the page is shown; if this
                    // fails, the exception is ignored and the page still loads.
                    getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.MATCH_PARENT);
                } catch (Exception e){}
                // The same web view serves both the policy and the changelog, so it is cleared and
                // reloaded on each tap to replace whatever was shown before.
                privacyWebView.clearCache(true);
                privacyWebView.loadUrl("https://parlo.example/privacypolicy.html");
                privacyWebView.setVisibility(View.VISIBLE);
            }
        });

        TextView versionNumber = (TextView) v.findViewById(R.id.version_number);
        // Stays null unless the package lookup below succeeds; a null value hides the version row.
        String versionName = null;
        try {
            PackageManager pm = getActivity().getPackageManager();
            // The package name is read from the app data map of NativeInterface; any failure,
            // including a missing entry, is caught and leaves versionName null.
            PackageInfo pi = pm.getPackageInfo((String) NativeInterface.getAppData().get("packageName"), 0);
            // The leading space separates the number from the label text; for example, versionName
            // "2.1" becomes " 2.1", which fills the version_number format string.
            versionName = " " + pi.versionName;
        } catch (Exception e) {}
        if (versionName != null) {
            versionNumber.setText(String.format(getResources().getString(R.string.version_number), versionName));
        } else {
            versionNumber.setVisibility(View.GONE);
        }

        Drawable versionIcon = getResources().getDrawable(R.drawable.ic_help_white_36dp);
        versionIcon.setBounds(0,0, widthHeight28dp,widthHeight28dp);
        versionNumber.setCompoundDrawables(versionIcon, null, null, null);
        versionNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.MATCH_PARENT);
                } catch (Exception e){}
                privacyWebView.clearCache(true);
                // The version row loads the changelog into the web view that the privacy row also
                // uses.
                privacyWebView.loadUrl("https://parlo.example/changelog.html");
                privacyWebView.setVisibility(View.VISIBLE);
            }
        });

        return v;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature has to be requested before the dialog content is set, which is why it
        // happens here and not in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public final void onStart() {
        super.onStart();

        try {
            // This runs on every start and resets the window to full width and content height, so
            // the full-height size set by the policy or version rows lasts only until the next
            // start.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.WRAP_CONTENT);
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e){}
    }
}

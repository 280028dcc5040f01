/*
 * Consent gate that runs before the main screen. MainActivity makes the same test inverted and
 * sends the user here, so the two screens depend on the same "seen_gdpr" flag. If consent is not
 * needed or was already answered, this screen passes straight through. Otherwise it stays until a
 * button is pressed, stores the answer and then opens the main screen.
 */
package org.dralanex.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.dralanex.R;

import unnamed.ConsentChecker;
import unnamed.AppSettings;

/**
 * Asks for consent when it is required and not yet given ("seen_gdpr"), stores the answer
 * ("result_gdpr"), then goes on to MainActivity.
 */
public class GDPRActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AppSettings settings = AppSettings.getInstance(this);
        // Either condition skips the dialog: no consent required, or an answer already stored,
        // whatever that answer was.
        if (!ConsentChecker.isConsentRequired(this) || settings.prefs.getBoolean("seen_gdpr", false)) {
            openMain();
            return;
        }
        new MaterialDialog.Builder(this)
                .title(R.string.gdpr_opt_in_out)
                .content(R.string.gdpr_consent_desc)
                .positiveText(R.string.gdpr_agree)
                .negativeText(R.string.gdpr_disagree)
                .cancelable(false)
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Any button counts as seen, and result_gdpr is true only for POSITIVE.
                        // commit stores both values before MainActivity starts, which runs the
                        // same test and would send the user back here while the flag is unset.
                        settings.editor.putBoolean("seen_gdpr", true)
                                .putBoolean("result_gdpr", which == DialogAction.POSITIVE).commit();
                        openMain();
                    }
                })
                .build().show();
    }

    private void openMain() {
        // finish drops this screen so back from MainActivity does not return to the consent gate.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}

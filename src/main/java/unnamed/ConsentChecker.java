package unnamed;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * Whether the user must be asked for consent before personalised ads: users in the European
 * Economic Area, Switzerland and the United Kingdom, told by the device's country.
 */
public final class ConsentChecker {
    private static final List<String> CONSENT_COUNTRIES = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ",
            "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO",
            "SK", "SI", "ES", "SE", "IS", "LI", "NO", "CH", "GB");

    private ConsentChecker() {
    }

    public static boolean isConsentRequired(Context context) {
        return CONSENT_COUNTRIES.contains(context.getResources().getConfiguration().locale.getCountry().toUpperCase());
    }
}

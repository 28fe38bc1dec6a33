/*
 * Builds the denied-numbers preference from its own stored values. The set of denied phone numbers
 * becomes both the labels and the values of the multi-select list, so every stored number shows as
 * ticked, and unticking one removes it from the set.
 */
package simpson.simpson;

import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceActivity;

import java.util.Set;

/**
 * Lists the phone numbers that were denied a call prompt; unticking one lets the prompt appear
 * for it again.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        MultiSelectListPreference deniedPhoneNumbers = (MultiSelectListPreference)
                findPreference(getString(R.string.pref_key_general_denied_phone_numbers));
        // With no number denied yet the set is empty, and so is the list.
        Set<String> numbers = deniedPhoneNumbers.getValues();
        CharSequence[] entries = numbers.toArray(new CharSequence[0]);
        deniedPhoneNumbers.setEntries(entries);
        deniedPhoneNumbers.setEntryValues(entries);
    }
}

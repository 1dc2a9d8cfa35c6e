// Stand-in for the support library's PreferenceFragmentCompat (not served on Maven Central): only the members this
// app calls.
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

@SuppressWarnings("deprecation")
public abstract class PreferenceFragmentCompat extends PreferenceFragment {

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // rootKey is always null here; the library reads it from the fragment's arguments.
        onCreatePreferences(savedInstanceState, null);
    }
}

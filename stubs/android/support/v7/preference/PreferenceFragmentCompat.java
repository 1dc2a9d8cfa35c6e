// Stand-in for the support library's PreferenceFragmentCompat (not served on Maven Central): only the members this
// app calls; a() keeps the obfuscated name its subclass overrides.
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

@SuppressWarnings("deprecation")
public abstract class PreferenceFragmentCompat extends PreferenceFragment {

    public abstract void a();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a();
    }
}

package com.mivorio.dev614192.app679668;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

  /**
   * Final and empty, so neither this class nor a subclass acts in onCreatePreferences().
   */
  @Override
  public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
  }
}

/*
 * Abstract base for list screens on MivorioActivity that receive item clicks.
 */
package com.mivorio.dev614192.app679668;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener { }

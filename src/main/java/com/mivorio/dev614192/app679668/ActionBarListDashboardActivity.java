/*
 * Abstract base for dashboard list screens that receive list item clicks.
 */
package com.mivorio.dev614192.app679668;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener { }

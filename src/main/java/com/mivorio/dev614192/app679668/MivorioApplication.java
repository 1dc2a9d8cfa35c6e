/*
 * Installs MultiDex once the base context is attached. onCreate then keeps the shared bus instance
 * and stores the resources and application context in static fields. It also obtains the
 * ConfigStore and UrlCache holder instances and calls AdManager.init().
 */
package com.mivorio.dev614192.app679668;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class MivorioApplication extends AirBopApplication {

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    MultiDex.install(this);
  }

  private a bus;

  private static Resources resources;

  private static Context appContext;

  @Override
  public void onCreate() {
    super.onCreate();

    this.bus = a.a;

    resources = getResources();
    appContext = getApplicationContext();

    ConfigStore configStore = ConfigStore.Holder.INSTANCE;

    // Initialize the AdManager
    AdManager.init();

    UrlCache urlCache = UrlCache.Holder.INSTANCE;
  }
}

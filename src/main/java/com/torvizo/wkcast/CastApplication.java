/*
 * Starts the app's services in a fixed order: ARouter and its route groups, the local database,
 * then config, search, ad blocking, bookmarks and the ad SDK, and last the devices. It also starts
 * a watcher that records when the app goes to the background. The instance is kept in a static
 * field for getInstance, and isDbReady reports whether the tables have been made.
 */
package com.torvizo.wkcast;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.android.arouter.core.LogisticsCenter;
import com.alibaba.android.arouter.launcher.ARouter;
import com.alibaba.android.arouter.routes.ARouter$$Group$$arouter;
import com.alibaba.android.arouter.routes.ARouter$$Group$$page;
import com.orm.SchemaGenerator;
import com.orm.SugarContext;
import com.orm.SugarDb;
import com.torvizo.wkcast.ad.ADBlockUtils;
import com.torvizo.wkcast.ad.chuanshanjia.CSJSdkManager;
import com.torvizo.wkcast.browser.bookmark.BookmarkModel;
import com.torvizo.wkcast.browser.db.DatabaseManager;
import com.torvizo.wkcast.config.ConfigClient;
import com.torvizo.wkcast.dbmodel.CastVideoHistory;
import com.torvizo.wkcast.device.CastManager;
import com.torvizo.wkcast.device.PhoneDevice;
import com.torvizo.wkcast.device.ServiceRegistrar;
import com.torvizo.wkcast.device.discover.DiscoveryManager;
import com.torvizo.wkcast.http.server.LocalHttpServer;
import com.torvizo.wkcast.live.LiveModel;
import com.torvizo.wkcast.net.NetModel;
import com.torvizo.wkcast.playcontrol.ControlHeartbeatHelper;
import com.torvizo.wkcast.search.SearchEngineUtils;
import com.torvizo.wkcast.util.AppInfo;
import com.torvizo.wkcast.util.SharedPrefsHelper;

public class CastApplication extends Application {
    /**
     * Null until onCreate runs. It is set before any other start-up step, so code called during
     * start-up can already reach it.
     */
    private static CastApplication instance;

    /** The stored models, whose tables are made here: Sugar's own search reads the dex file. */
    private static final Class<?>[] DB_MODELS = {LiveModel.class, CastVideoHistory.class, NetModel.class, BookmarkModel.class};

    /**
     * Volatile, so a thread other than the main one sees true as soon as initDb has finished.
     */
    private volatile boolean dbReady;

    /** Finds DLNA/AirPlay services and TV helpers; the device dialog searches again with it. */
    public DiscoveryManager discoveryManager;

    public static CastApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        try { // no dex to scan here: ARouter's own group (interceptor and inject services) goes in before it starts
            LogisticsCenter.addRouteGroupDynamic("arouter", new ARouter$$Group$$arouter());
        } catch (ReflectiveOperationException e) {
            // If the group cannot be added, start-up stops here instead of going on without it.
            throw new IllegalStateException(e);
        }
        ARouter.init(this);
        // This runs after init, on the instance init has set up. The page paths are therefore
        // known before any page navigates.
        ARouter.getInstance().addRouteGroup(new ARouter$$Group$$page());
        initDb();
        ConfigClient.INSTANCE.load(this);
        SearchEngineUtils.Companion.getInstance().init(this);
        ADBlockUtils.Companion.getInstance().initWith();
        DatabaseManager.Companion.getInstance().initWith(this);
        CSJSdkManager.init(this);
        initDevices();
        new ForegroundWatcher().register(this, new ForegroundWatcher.ForegroundListener() {
            @Override
            public void onForeground() {
            }

            @Override
            public void onBackground() {
                // Saves the time the app left the foreground, in milliseconds. Returning to the
                // foreground changes nothing.
                SharedPrefsHelper.putPreference(CastApplication.this, SharedPrefsHelper.APP_BACK_TIME,
                        System.currentTimeMillis());
            }
        });
    }

    /** The phone as a device, the local server TVs fetch from, heartbeat watching and device discovery. */
    private void initDevices() {
        // The phone goes into the device store first, under its local IP address, so it is listed
        // before any discovered device.
        CastManager.DeviceManager.getInstance().getDeviceStore()
                .add(new PhoneDevice("phone", AppInfo.getLocalIpAddress(true), getString(R.string.device_phone)));
        LocalHttpServer.Companion.getInstance().start(this);
        ControlHeartbeatHelper.Companion.getInstance().init();
        discoveryManager = new DiscoveryManager();
        ServiceRegistrar.INSTANCE.register(discoveryManager, this);
        // Discovery starts only after ServiceRegistrar has registered with the manager.
        discoveryManager.start();
    }

    private void initDb() {
        SugarContext.init(this);
        // The database is opened after SugarContext.init, on which it relies.
        final SQLiteDatabase db = new SugarDb(this).getDB();
        // An anonymous SchemaGenerator whose initializer block runs createTableSQL for each model
        // and executes the statement on db. The object is then dropped.
        new SchemaGenerator(this) {
            {
                for (Class<?> model : DB_MODELS) {
                    db.execSQL(createTableSQL(model));
                }
            }
        };
        // Set only after every statement has run. If one throws, the exception leaves onCreate and
        // dbReady stays false.
        dbReady = true;
    }

    public boolean isDbReady() {
        return dbReady;
    }

    public boolean isDebugMode() {
        return AppBuildInfo.DEBUG;
    }
}

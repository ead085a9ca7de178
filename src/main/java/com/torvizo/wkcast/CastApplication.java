package com.torvizo.wkcast;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.orm.SchemaGenerator;
import com.orm.SugarContext;
import com.orm.SugarDb;
import com.torvizo.wkcast.config.ConfigClient;
import com.torvizo.wkcast.live.LiveModel;
import com.torvizo.wkcast.util.SharedPrefsHelper;

public class CastApplication extends Application {
    public static CastApplication instance;

    /** The stored models, whose tables are made here: Sugar's own search reads the dex file. */
    private static final Class<?>[] DB_MODELS = {LiveModel.class};

    private volatile boolean dbReady;

    public static CastApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        initDb();
        ConfigClient.INSTANCE.load(this);
        new ForegroundWatcher().register(this, new ForegroundWatcher.ForegroundListener() {
            @Override
            public void onForeground() {
            }

            @Override
            public void onBackground() {
                SharedPrefsHelper.putPreference(CastApplication.this, SharedPrefsHelper.APP_BACK_TIME,
                        System.currentTimeMillis());
            }
        });
    }

    private void initDb() {
        SugarContext.init(this);
        final SQLiteDatabase db = new SugarDb(this).getDB();
        new SchemaGenerator(this) {
            {
                for (Class<?> model : DB_MODELS) {
                    db.execSQL(createTableSQL(model));
                }
            }
        };
        dbReady = true;
    }

    public boolean isDbReady() {
        return dbReady;
    }

    public boolean isDebugMode() {
        return AppBuildInfo.DEBUG;
    }
}

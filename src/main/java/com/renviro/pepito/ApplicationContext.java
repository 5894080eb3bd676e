/*
 * Keeps the process-wide objects on the Application: the job manager and message server made in
 * onCreate, the database factory made on first request, and the master secret, which stays null
 * until an unlock screen sets it. Other code reaches them through getInstance, which casts the
 * application context, or through the static instance for code that has no Context.
 */
package com.renviro.pepito;

import android.app.Application;
import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.renviro.pepito.crypto.MasterSecret;
import com.renviro.pepito.database.DatabaseFactory;
import com.renviro.pepito.jobs.JobManager;
import com.renviro.pepito.stubs.MessageServer;

/**
 * The application: holds, for the process, the job manager, the unlocked master secret, the
 * message server (an in-process stand-in, see stubs/) and the database, and starts WorkManager.
 */
public class ApplicationContext extends Application {

    private static ApplicationContext instance;

    private JobManager    jobManager;
    private MessageServer messageServer;
    private MasterSecret  masterSecret;

    private DatabaseFactory databaseFactory;

    public static ApplicationContext getInstance(Context context) {
        return (ApplicationContext) context.getApplicationContext();
    }

    public static Context getContext() {
        // Null until onCreate has run.
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance      = this;
        jobManager    = new JobManager();
        messageServer = new MessageServer();
        WorkManager.initialize(this, new Configuration.Builder().build());
    }

    public JobManager getJobManager() {
        return jobManager;
    }

    public MessageServer getMessageServer() {
        return messageServer;
    }

    /**
     * Synchronized so that threads asking at the same time still share one factory, and with it
     * one SQLiteOpenHelper.
     */
    public synchronized DatabaseFactory getDatabaseFactory() {
        if (databaseFactory == null) {
            databaseFactory = new DatabaseFactory(this);
        }
        return databaseFactory;
    }

    /**
     * Null until set; screens behind the lock treat null as locked and send the user to the PIN
     * prompt.
     */
    public MasterSecret getMasterSecret() {
        return masterSecret;
    }

    public void setMasterSecret(MasterSecret masterSecret) {
        this.masterSecret = masterSecret;
    }
}

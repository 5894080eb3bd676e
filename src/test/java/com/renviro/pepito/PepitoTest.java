package com.renviro.pepito;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;

import com.renviro.pepito.util.TextSecurePreferences;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Base of the tests: a registered local number, and WorkManager made anew for each test's
 * application (its instance is static, the application is not).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PepitoTest {

    protected static final String LOCAL_NUMBER = "+34600000001";

    protected Context context;

    @Before
    public void setUpLocalNumber() {
        context = RuntimeEnvironment.getApplication();
        TextSecurePreferences.setLocalNumber(context, LOCAL_NUMBER);
        ApplicationContext.getInstance(context).getMessageServer().register(LOCAL_NUMBER);
    }

    @After
    public void resetWorkManager() throws Exception {
        for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // The constraint trackers are static too, and would keep watching the old application.
        Trackers.setInstance(null);
    }

    /** Meets WorkManager's CONNECTED constraint: Robolectric's network is not validated. */
    protected void allowWork() {
        ConnectivityManager cm   = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Idles the main looper while background work runs, until the condition holds. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}

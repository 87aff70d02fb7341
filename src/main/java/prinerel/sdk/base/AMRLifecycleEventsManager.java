/*
 * Records app lifecycle analytics. On the first start() it runs a cold-launch pass that writes
 * install, update, launch, session and foreground state to persisted preferences and emits
 * matching events. It also registers activity, locale, timezone, memory, network and thermal
 * callbacks; each compares against a cached value and queues a lifecycle event when that value
 * changes. Sessions are measured in server seconds. A new session starts when the app returns more
 * than 30 minutes after the last stored foreground/background stamp, and an expired session_end is
 * backdated to that stamp. Event tracking and preference writes run on one single-thread executor,
 * so they happen in the order they were queued.
 */
package prinerel.sdk.base;

import prinerel.sdk.model.PrineRelEventData;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class AMRLifecycleEventsManager {

    /**
     * 30 minutes in seconds (1800), because every timestamp compared against it comes from
     * serverSeconds().
     */
    private static final long SESSION_TIMEOUT_SECONDS = 30 * 60;

    private static final String KEY_INSTALL_VERSION          = "AMRLifecycle.installVersion";
    private static final String KEY_LAST_SEEN_VERSION        = "AMRLifecycle.lastSeenVersion";
    private static final String KEY_INSTALL_TIMESTAMP        = "AMRLifecycle.installTimestamp";
    private static final String KEY_INSTALL_TIMESTAMP_SOURCE = "AMRLifecycle.installTimestampSource";
    /**
     * Set when a session starts and on every background transition, so it holds the last moment
     * the app was known to be visible; the session timeout is measured from it.
     */
    private static final String KEY_LAST_FOREGROUND_AT       = "AMRLifecycle.lastForegroundAt";
    private static final String KEY_SESSION_INDEX              = "AMRLifecycle.sessionIndex";
    private static final String KEY_SESSION_STARTED_AT         = "AMRLifecycle.sessionStartedAt";
    private static final String KEY_INSTALL_DELAY_REPORTED    = "AMRLifecycle.installToFirstSessionDelayReported";

    /**
     * Volatile so the double-checked locking in getInstance() publishes a fully constructed
     * instance to other threads.
     */
    private static volatile AMRLifecycleEventsManager instance;

    /**
     * Flipped once by start(), so a second call registers no duplicate receivers and runs no
     * second cold-launch pass.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * A single worker thread runs queued lifecycle work one task at a time in submission order, so
     * an app_background queued before an app_foreground is tracked first.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private String currentNetworkStatus;
    private String currentLocale;
    private String currentTimezone;
    /**
     * Starts at 1 with inForeground true, as though the app is already visible. The first activity
     * start therefore emits no extra app_foreground beyond the one onColdLaunch emits.
     */
    private int startedActivityCount = 1;
    private boolean inForeground = true;
    /**
     * While this is -1, the first thermal callback only records the status and emits nothing.
     */
    private int currentThermalStatus = -1; // -1 = unknown
    /**
     * The delayed background check posted on mainHandler; it is kept so a later activity start can
     * cancel it.
     */
    private Runnable pendingBackgroundCheck;

    private AMRLifecycleEventsManager() { }

    public static AMRLifecycleEventsManager getInstance() {
        if (instance == null) {
            synchronized (AMRLifecycleEventsManager.class) {
                if (instance == null) {
                    instance = new AMRLifecycleEventsManager();
                }
            }
        }
        return instance;
    }

    /**
     * The compareAndSet lets only the first caller through. Cold-launch work is queued on the
     * executor and uses the captured context there, while the system callbacks are registered on
     * the calling thread.
     */
    public void start(Context context) {
        if (!started.compareAndSet(false, true)) {
            return;
        }
        executor.execute(() -> {
            try {
                onColdLaunch(context);
            } catch (Exception e) {
                PrineRelLog.w("AMRLifecycle onColdLaunch error: " + e.getMessage());
            }
        });
        registerSystemCallbacks(context);
    }


    /**
     * Returns 0 when preferences are not yet available.
     */
    int getSessionIndex() {
        PrineRelPreferences prefs = PrineRelPreferences.getInstance();
        return prefs != null ? prefs.getLifecycleSessionIndex() : 0;
    }

    /**
     * Converts server time from milliseconds to whole seconds; all lifecycle timestamps stored in
     * preferences use this unit.
     */
    private long serverSeconds() {
        return PrineRelAnalyticsManager.getInstance().getCurrentTimeFromServer() / 1000L;
    }

    /**
     * Emits in a fixed order: app_install or app_update, app_launch, an optional expired
     * session_end, session_start, the one-shot install delay, then app_foreground. If preferences
     * are unavailable it returns before emitting anything.
     */
    private void onColdLaunch(Context context) {
        PrineRelPreferences prefs = PrineRelPreferences.getInstance();
        if (prefs == null) {
            return;
        }

        String currentVersion = PrineRelUtil.appVersion(context, true);
        long now = serverSeconds();

        // ── Install / update ──────────────────────────────────────────────────
        String installVersion = prefs.getLifecycleString(KEY_INSTALL_VERSION, "");
        // An empty stored install version with a first session already recorded is treated as an
        // existing user. Versions are stored and the delay flag is set, so neither app_install nor
        // install_to_first_session_delay is ever emitted for that user.
        if (installVersion.isEmpty()) {
            if (prefs.getFirstSessionStartedAt() > 0) {
                // A session was already recorded: store versions without an install event.
                prefs.setLifecycleString(KEY_INSTALL_VERSION, currentVersion);
                prefs.setLifecycleString(KEY_LAST_SEEN_VERSION, currentVersion);
                prefs.setLifecycleBool(KEY_INSTALL_DELAY_REPORTED, true);
            } else {
                // First ever launch.
                long installTs = getInstallTime(context);
                prefs.setLifecycleString(KEY_INSTALL_VERSION, currentVersion);
                prefs.setLifecycleLong(KEY_INSTALL_TIMESTAMP, installTs);
                prefs.setLifecycleString(KEY_INSTALL_TIMESTAMP_SOURCE, "package_first_install_time");
                prefs.setLifecycleString(KEY_LAST_SEEN_VERSION, currentVersion);

                JSONObject props = new JSONObject();
                try {
                    props.put("version", currentVersion);
                    props.put("timestamp_source", "package_first_install_time");
                } catch (Exception ignored) {}
                trackLifecycleEvent("app_install", props);
            }
        } else {
            // Returning user — check for version update.
            String lastSeen = prefs.getLifecycleString(KEY_LAST_SEEN_VERSION, "");
            // An empty last-seen version emits nothing. Example: stored "1.2" and current "1.3"
            // emits app_update from 1.2 to 1.3 and stores 1.3; a matching version emits nothing.
            if (!lastSeen.isEmpty() && !lastSeen.equals(currentVersion)) {
                JSONObject props = new JSONObject();
                try {
                    props.put("from", lastSeen);
                    props.put("to", currentVersion);
                } catch (Exception ignored) {}
                trackLifecycleEvent("app_update", props);
                prefs.setLifecycleString(KEY_LAST_SEEN_VERSION, currentVersion);
            }
        }

        // ── App launch ────────────────────────────────────────────────────────
        JSONObject launchProps = new JSONObject();
        try {
            launchProps.put("version", currentVersion);
        } catch (Exception ignored) {}
        trackLifecycleEvent("app_launch", launchProps);

        // ── Session start (with optional session_end first) ───────────────────
        long lastForeground = prefs.getLifecycleLong(KEY_LAST_FOREGROUND_AT, 0L);
        long sessionStarted = prefs.getLifecycleLong(KEY_SESSION_STARTED_AT, 0L);

        // If the gap since last foreground exceeds the timeout, emit session_end first
        if (lastForeground > 0 && sessionStarted > 0 && (now - lastForeground) > SESSION_TIMEOUT_SECONDS) {
            emitSessionEnd(prefs, lastForeground, sessionStarted);
        }

        // The session index is persisted and incremented once for each session_start, across
        // launches.
        prefs.setLifecycleInt(KEY_SESSION_INDEX, prefs.getLifecycleSessionIndex() + 1);
        prefs.setLifecycleLong(KEY_SESSION_STARTED_AT, now);
        prefs.setLifecycleLong(KEY_LAST_FOREGROUND_AT, now);
        trackLifecycleEvent("session_start", null);

        // ── Install-to-first-session delay (one-shot) ─────────────────────────
        if (!prefs.getLifecycleBool(KEY_INSTALL_DELAY_REPORTED, false)) {
            long installTs = prefs.getLifecycleLong(KEY_INSTALL_TIMESTAMP, 0L);
            if (installTs > 0) {
                JSONObject delayProps = new JSONObject();
                try {
                    // Example: installed at 10,000 and now 10,090 gives delay_seconds 90.
                    delayProps.put("delay_seconds", now - installTs);
                    delayProps.put("source", prefs.getLifecycleString(KEY_INSTALL_TIMESTAMP_SOURCE, "package_first_install_time"));
                } catch (Exception ignored) {}
                trackLifecycleEvent("install_to_first_session_delay", delayProps);
            }
            prefs.setLifecycleBool(KEY_INSTALL_DELAY_REPORTED, true);
        }

        // ── App foreground ────────────────────────────────────────────────────
        trackLifecycleEvent("app_foreground", null);
    }

    /**
     * Duration runs from session start to the last foreground stamp, not to now. The event is
     * stamped at lastForeground so it lands when the session went quiet, and expired is always
     * true here.
     */
    private void emitSessionEnd(PrineRelPreferences prefs, long lastForeground, long sessionStarted) {
        JSONObject props = new JSONObject();
        try {
            props.put("duration_seconds", lastForeground - sessionStarted);
            props.put("expired", true);
        } catch (Exception ignored) {}
        trackLifecycleEventWithTimestamp("session_end", props, lastForeground);
    }

    /**
     * Runs on the executor after the main thread detects a return to foreground. Within the
     * timeout it only emits app_foreground and leaves the stored stamps alone; the next
     * handleBackground refreshes the last-foreground stamp.
     */
    private void handleForeground() {
        PrineRelPreferences prefs = PrineRelPreferences.getInstance();
        if (prefs == null) {
            return;
        }

        long now = serverSeconds();
        long lastForeground = prefs.getLifecycleLong(KEY_LAST_FOREGROUND_AT, 0L);
        long sessionStarted = prefs.getLifecycleLong(KEY_SESSION_STARTED_AT, 0L);

        if (lastForeground > 0 && sessionStarted > 0 && (now - lastForeground) > SESSION_TIMEOUT_SECONDS) {
            emitSessionEnd(prefs, lastForeground, sessionStarted);
            prefs.setLifecycleInt(KEY_SESSION_INDEX, prefs.getLifecycleSessionIndex() + 1);
            prefs.setLifecycleLong(KEY_SESSION_STARTED_AT, now);
            prefs.setLifecycleLong(KEY_LAST_FOREGROUND_AT, now);
            trackLifecycleEvent("session_start", null);
        }

        trackLifecycleEvent("app_foreground", null);
    }

    /**
     * app_background is still tracked when preferences are unavailable; only the stamp write is
     * skipped.
     */
    private void handleBackground() {
        long now = serverSeconds();
        PrineRelPreferences prefs = PrineRelPreferences.getInstance();
        if (prefs != null) {
            prefs.setLifecycleLong(KEY_LAST_FOREGROUND_AT, now);
        }
        trackLifecycleEvent("app_background", null);
    }

    /**
     * Activity callbacks arrive on the main thread, the same thread that runs the delayed
     * background check, so they share startedActivityCount, inForeground and
     * pendingBackgroundCheck.
     */
    private void registerActivityCallbacks(Application app) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivityCount++;
                // Any activity start cancels a pending background check. For example, an activity
                // stopped and restarted during a rotation within 700 ms never produces
                // app_background.
                if (pendingBackgroundCheck != null) {
                    mainHandler.removeCallbacks(pendingBackgroundCheck);
                    pendingBackgroundCheck = null;
                }
                // Foreground is emitted only on the 0-to-1 transition after a background was
                // actually committed.
                if (!inForeground && startedActivityCount == 1) {
                    inForeground = true;
                    executor.execute(() -> {
                        try {
                            handleForeground();
                        } catch (Exception e) {
                            PrineRelLog.w("AMRLifecycle handleForeground error: " + e.getMessage());
                        }
                    });
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Clamped so an unmatched stop cannot push the count below zero.
                if (startedActivityCount > 0) {
                    startedActivityCount--;
                }
                if (startedActivityCount == 0 && inForeground) {
                    pendingBackgroundCheck = () -> {
                        pendingBackgroundCheck = null;
                        // Both conditions are checked again when the runnable fires, because an
                        // activity start during the delay may have changed them.
                        if (startedActivityCount == 0 && inForeground) {
                            inForeground = false;
                            executor.execute(() -> {
                                try {
                                    handleBackground();
                                } catch (Exception e) {
                                    PrineRelLog.w("AMRLifecycle handleBackground error: " + e.getMessage());
                                }
                            });
                        }
                    };
                    // Delayed so an activity started shortly afterwards cancels the background transition.
                    mainHandler.postDelayed(pendingBackgroundCheck, 700L);
                }
            }

            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }

    private void registerLegacyNetworkReceiver(Application app, Context context) {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                try {
                    String newStatus = getCurrentNetworkStatus(ctx);
                    String oldStatus = currentNetworkStatus;
                    if (oldStatus != null && !oldStatus.equals(newStatus)) {
                        currentNetworkStatus = newStatus;
                        JSONObject props = new JSONObject();
                        props.put("from", oldStatus);
                        props.put("to", newStatus);
                        executor.execute(() -> trackLifecycleEvent("network_change", props));
                    }
                } catch (Exception ignored) {}
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Only RUNNING_CRITICAL and RUNNING_LOW trim levels produce an event, carrying the level;
     * onLowMemory emits the same event with no properties.
     */
    private void registerMemoryCallbacks(Application app) {
        app.registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onTrimMemory(int level) {
                if (level != TRIM_MEMORY_RUNNING_CRITICAL && level != TRIM_MEMORY_RUNNING_LOW) {
                    return;
                }
                JSONObject props = new JSONObject();
                try {
                    props.put("level", level);
                } catch (Exception ignored) {}
                executor.execute(() -> trackLifecycleEvent("low_memory_warning", props));
            }

            @Override
            public void onLowMemory() {
                executor.execute(() -> trackLifecycleEvent("low_memory_warning", null));
            }

            @Override
            public void onConfigurationChanged(Configuration config) {}
        });
    }

    private void registerLocaleReceiver(Application app) {
        // Seeded at registration so the first broadcast has a value to compare against; the cached
        // locale is updated even when unchanged.
        currentLocale = getCurrentLocale();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                try {
                    String newLocale = getCurrentLocale();
                    String oldLocale = currentLocale;
                    currentLocale = newLocale;
                    if (oldLocale != null && !oldLocale.equals(newLocale)) {
                        JSONObject props = new JSONObject();
                        props.put("from", oldLocale);
                        props.put("to", newLocale);
                        executor.execute(() -> trackLifecycleEvent("locale_change", props));
                    }
                } catch (Exception ignored) {}
            }
        }, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    /**
     * The network status is seeded before its callback registers, so the first capability change
     * compares against a real value. An exception in any step stops the remaining registrations
     * and is logged. The thermal listener requires API 29 (Q) or later.
     */
    private void registerSystemCallbacks(Context ctx) {
        try {
            Application app = (Application) ctx.getApplicationContext();
            registerActivityCallbacks(app);
            registerLocaleReceiver(app);
            registerTimezoneReceiver(app);
            registerMemoryCallbacks(app);
            currentNetworkStatus = getCurrentNetworkStatus(ctx);
            registerNetworkCallback(ctx);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                registerThermalListener(ctx);
            }
        } catch (Exception e) {
            PrineRelLog.w("AMRLifecycle registerSystemCallbacks error: " + e.getMessage());
        }
    }

    private void registerTimezoneReceiver(Application app) {
        // Compares time zones by ID, seeded at registration like the locale.
        currentTimezone = java.util.TimeZone.getDefault().getID();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                try {
                    String newTimezone = java.util.TimeZone.getDefault().getID();
                    String oldTimezone = currentTimezone;
                    currentTimezone = newTimezone;
                    if (oldTimezone != null && !oldTimezone.equals(newTimezone)) {
                        JSONObject props = new JSONObject();
                        props.put("from", oldTimezone);
                        props.put("to", newTimezone);
                        executor.execute(() -> trackLifecycleEvent("timezone_change", props));
                    }
                } catch (Exception ignored) {}
            }
        }, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
    }

    /**
     * Returns "offline" when there is no connectivity manager, no active network, or any
     * exception.
     */
    private String getCurrentNetworkStatus(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return "offline";
            Network network = cm.getActiveNetwork();
            if (network == null) return "offline";
            return networkStatusFromCaps(cm.getNetworkCapabilities(network));
        } catch (Exception ignored) {}
        return "offline";
    }

    /**
     * Wi-Fi wins when both transports are present; any other transport is also reported as "wifi".
     */
    private String networkStatusFromCaps(NetworkCapabilities caps) {
        if (caps == null) return "offline";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
        return "wifi";
    }

    private void registerNetworkCallback(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return;
        }
        try {
            cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                    try {
                        String newStatus = networkStatusFromCaps(capabilities);
                        String oldStatus = currentNetworkStatus;
                        // currentNetworkStatus is only replaced when it differs, so repeated
                        // capability callbacks for the same status emit nothing.
                        if (oldStatus != null && !oldStatus.equals(newStatus)) {
                            currentNetworkStatus = newStatus;
                            JSONObject props = new JSONObject();
                            props.put("from", oldStatus);
                            props.put("to", newStatus);
                            executor.execute(() -> trackLifecycleEvent("network_change", props));
                        }
                    } catch (Exception ignored) {}
                }

                @Override
                public void onLost(Network network) {
                    try {
                        String oldStatus = currentNetworkStatus;
                        // A network loss while already offline emits nothing.
                        if (!"offline".equals(oldStatus)) {
                            currentNetworkStatus = "offline";
                            JSONObject props = new JSONObject();
                            // Falls back to "wifi" as the from value when no status has been
                            // cached.
                            props.put("from", oldStatus != null ? oldStatus : "wifi");
                            props.put("to", "offline");
                            executor.execute(() -> trackLifecycleEvent("network_change", props));
                        }
                    } catch (Exception ignored) {}
                }
            });
        } catch (Exception e) {
            PrineRelLog.w("AMRLifecycle registerNetworkCallback error: " + e.getMessage());
        }
    }

    private String getCurrentLocale() {
        return Locale.getDefault().toString();
    }

    private void registerThermalListener(Context ctx) {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        if (pm == null) {
            return;
        }
        try {
            pm.addThermalStatusListener(status -> {
                try {
                    int oldStatus = currentThermalStatus;
                    // A repeated status is ignored, and the first reading (while the cache is -1)
                    // is only recorded.
                    if (oldStatus == status) {
                        return;
                    }
                    if (oldStatus >= 0) {
                        JSONObject props = new JSONObject();
                        props.put("from", thermalStatusString(oldStatus));
                        props.put("to", thermalStatusString(status));
                        executor.execute(() -> trackLifecycleEvent("thermal_state_change", props));
                    }
                    currentThermalStatus = status;
                } catch (Exception ignored) {}
            });
        } catch (Exception e) {
            PrineRelLog.w("AMRLifecycle registerThermalListener error: " + e.getMessage());
        }
    }

    /**
     * Collapses Android thermal statuses into four labels; NONE and any unlisted value map to
     * "nominal".
     */
    private String thermalStatusString(int status) {
        switch (status) {
            case PowerManager.THERMAL_STATUS_LIGHT:   return "fair";
            case PowerManager.THERMAL_STATUS_MODERATE: return "serious";
            case PowerManager.THERMAL_STATUS_SEVERE:
            case PowerManager.THERMAL_STATUS_CRITICAL:
            case PowerManager.THERMAL_STATUS_EMERGENCY:
            case PowerManager.THERMAL_STATUS_SHUTDOWN: return "critical";
            default:                                  return "nominal";
        }
    }

    private long getInstallTime(Context ctx) {
        try {
            // firstInstallTime is in milliseconds and is divided to seconds so it matches
            // serverSeconds().
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).firstInstallTime / 1000L;
        } catch (Exception ignored) {}
        return serverSeconds();
    }

    /**
     * -1 means no explicit timestamp, so the event manager stamps the event itself.
     */
    private void trackLifecycleEvent(String name, JSONObject properties) {
        trackLifecycleEventWithTimestamp(name, properties, -1L);
    }

    private void trackLifecycleEventWithTimestamp(String name, JSONObject properties, long timestamp) {
        try {
            PrineRelEventData event = new PrineRelEventData();
            event.EventName = name;
            event.EventType = "lifecycle";
            event.Value = 0.0;
            event.Properties = properties;
            // Only a positive timestamp is forwarded; session_end passes lastForeground here to
            // backdate its event.
            if (timestamp > 0) {
                PrineRelEventManager.getInstance().trackEventWithTimestamp(event, timestamp);
            } else {
                PrineRelEventManager.getInstance().trackEvent(event);
            }
        } catch (Exception e) {
            PrineRelLog.w("AMRLifecycle trackEvent error: " + e.getMessage());
        }
    }
}

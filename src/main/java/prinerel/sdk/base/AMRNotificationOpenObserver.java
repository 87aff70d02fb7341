package prinerel.sdk.base;

import prinerel.sdk.model.PrineRelEventData;

import android.app.Activity;
import android.content.Intent;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

// Best-effort notification open tracker (no app-side integration required).
//
// notification_open is heuristic: we inspect every Activity's launch Intent
// and fire notification_open when the extras look like a known provider's
// payload.
class AMRNotificationOpenObserver {

    /**
     * Firebase's message id extra; checked first, so it wins over every other provider's extra on
     * the same Intent.
     */
    private static final String EXTRA_FCM_MESSAGE_ID = "google.message_id";
    private static final String EXTRA_PRINEREL_MESSAGE_ID = "prinerel.message_id";

    // Intent extra keys checked for a OneSignal payload.
    private static final String[] EXTRA_ONESIGNAL_CANDIDATE_KEYS = {
        "custom",
        "onesignal",
    };

    // Cap the dedup set; the oldest id is evicted once it is full.
    private static final int MAX_TRACKED_IDS = 50;

    /**
     * Volatile so the double-checked lock in getInstance never hands out a partly built instance.
     */
    private static volatile AMRNotificationOpenObserver instance;

    static AMRNotificationOpenObserver getInstance() {
        if (instance == null) {
            synchronized (AMRNotificationOpenObserver.class) {
                if (instance == null) {
                    instance = new AMRNotificationOpenObserver();
                }
            }
        }
        return instance;
    }

    /**
     * Insertion-ordered, so the first element is always the oldest id and is the one evicted.
     */
    private final LinkedHashSet<String> processedMessageIds = new LinkedHashSet<>();

    private AMRNotificationOpenObserver() {}

    /**
     * Called for each Activity; only fresh launches whose extras carry a known id produce at most
     * one notification_open per id.
     */
    void inspect(Activity activity) {
        try {
            // Once init is done the tracker switch is known; before that the
            // decision is deferred to sendIfEnabled.
            if (PrineRel.getInstance().isInitCompleted()
                && (PrineRel.getInstance().getConfiguration() == null
                    || !PrineRel.getInstance().getConfiguration().notificationTrackerActive()
                )) {
                return;
            }
            final android.content.Intent intent = activity.getIntent();
            if (intent == null) return;
            // Skip Activities re-entered through the history stack — only
            // fresh launches surface a click.
            if ((intent.getFlags() & android.content.Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return;

            String messageId = null;
            String provider = null;

            try {
                messageId = intent.getStringExtra(EXTRA_FCM_MESSAGE_ID);
                if (messageId != null && !messageId.isEmpty()) provider = "firebase";

                if (provider == null) {
                    for (String key : EXTRA_ONESIGNAL_CANDIDATE_KEYS) {
                        String value = intent.getStringExtra(key);
                        if (value != null && !value.isEmpty()) {
                            // The raw value is not an id, so its hash stands in; two different
                            // payloads with the same hash count as one open.
                            messageId = "onesignal:" + key + ":" + value.hashCode();
                            provider = "onesignal";
                            break;
                        }
                    }
                }

                if (provider == null) {
                    messageId = intent.getStringExtra(EXTRA_PRINEREL_MESSAGE_ID);
                    if (messageId != null && !messageId.isEmpty()) provider = "prinerel";
                }
            } catch (Throwable ignored) {
                // Unreadable extras: give up quietly.
                return;
            }

            // A null or empty id at this point means no provider matched, so nothing is reported.
            if (messageId == null || messageId.isEmpty()) return;
            // Duplicate ids stop here, so an Activity recreated with the same Intent does not
            // report twice.
            if (!markProcessed(messageId)) return;

            final JSONObject properties = new JSONObject();
            try {
                properties.put("source", "remote");
                properties.put("action", "open");
                // Reaching this point means a provider matched, so provider is never null here.
                properties.put("provider_hint", provider);
                properties.put("message_id", messageId);
            } catch (Exception ignored) {
                // Property build is best-effort; if it fails we still want
                // to track the open.
            }

            scheduleReport(properties);
        } catch (Throwable throwable) {
            // Observer must not crash the host app.
            PrineRelLog.w("AMRNotificationOpenObserver inspect error: " + throwable.getMessage());
        }
    }

    /**
     * Returns false for an id already seen; otherwise records it, evicting the oldest when 50 are
     * held, so the set never exceeds 50.
     */
    private synchronized boolean markProcessed(final String id) {
        if (processedMessageIds.contains(id)) return false;
        if (processedMessageIds.size() >= MAX_TRACKED_IDS) {
            java.util.Iterator<String> it = processedMessageIds.iterator();
            if (it.hasNext()) {
                it.next();
                it.remove();
            }
        }
        processedMessageIds.add(id);
        return true;
    }

    // Before init completes, the report waits for an init listener and is
    // sent only if init succeeded.
    private void scheduleReport(final JSONObject properties) {
        if (PrineRel.getInstance().isInitCompleted()) {
            sendIfEnabled(properties);
            return;
        }
        final PrineRelInitObservable observable = PrineRelInitObservable.getInstance();
        observable.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // Detached on the first notification whatever its status, so a failed init drops
                // the report and is never retried.
                observable.deleteObserver(this);
                try {
                    Object[] args = (Object[]) arg;
                    // The first element of the init payload is the status; only 1 sends.
                    int status = (int) args[0];
                    if (status == 1) {
                        sendIfEnabled(properties);
                    }
                } catch (Exception ignored) {
                    // Unexpected init payload — drop the event rather than crash
                }
            }
        });
    }

    /**
     * Checks the tracker switch again because reports queued before init bypassed the check in
     * inspect.
     */
    private void sendIfEnabled(final JSONObject properties) {
        try {
            if (PrineRel.getInstance().getConfiguration() != null
                && PrineRel.getInstance().getConfiguration().notificationTrackerActive()
            ) {
                final PrineRelEventData eventData = new PrineRelEventData();
                eventData.EventName = "notification_open";
                eventData.EventType = "lifecycle";
                eventData.Properties = properties;
                PrineRelEventManager.getInstance().trackEvent(eventData);
            }
        } catch (Exception e) {
            PrineRelLog.w("AMRNotificationOpenObserver send error: " + e.getMessage());
        }
    }
}

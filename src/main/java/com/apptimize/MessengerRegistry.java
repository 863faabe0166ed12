/*
 * Keeps a registry of client Messengers keyed by integer id and relays Android Messages among
 * them. A client registers through handleRegister, which stores its reply Messenger and
 * acknowledges it. It then either tells the client to stop or replays each stored sticky Bundle.
 * Broadcasts through sendMessage(msg, sendAll) and recordLong first prune ids that are not among
 * the running process ids. A reported value for an experiment is compared with the locally
 * evaluated one, and a mismatch is posted to the dispatcher. One active client id at a time is
 * granted and released, and every send goes through sendWithRetry.
 */
package com.apptimize;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*package*/ class MessengerRegistry extends MessengerBridge {
    /**
     * When true, the constructor builds the handler Messenger at once and publishes it as the
     * static shared Messenger.
     */
    final boolean isHost;
    private static final String[] STRINGS;
    private static final String TAG;
    private final Flags provider;
    private final Context context;
    private final ServiceSender dispatcher;
    private final int localId;
    private Messenger messenger = null;
    private TimeSource worker;
    /**
     * Reply Messenger per client id; pruneClients removes entries here together with the same id
     * in activeClients.
     */
    private Map<Integer, Messenger> messengers = new ConcurrentHashMap<Integer, Messenger>();
    private Set<Integer> activeClients = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
    /**
     * Last broadcast Bundle per key, replayed to each new registrant unless the registry has been
     * stopped.
     */
    private Map<String, Bundle> stickyData = new ConcurrentHashMap<String, Bundle>();
    private boolean stopped = false;
    /**
     * Ids that reported a value for each experiment; recordLong clears an experiment's set after
     * each broadcast.
     */
    private Map<String, Set<Integer>> subscribers = new ConcurrentHashMap<String, Set<Integer>>();
    /**
     * Id of the single client holding activation; 0 means nobody holds it.
     */
    private int activeClient = 0;
    private static Messenger sharedMessenger;

    static {
        STRINGS = new String[]{
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode("")
        };
        TAG = MessengerRegistry.class.getSimpleName();
        sharedMessenger = null;
    }

    // Reverses the XOR obfuscation of the string table with a five-step repeating mask.
    private static String decode(String encoded) {
        // Each char is XORed with a mask chosen by its index modulo 5, so indexes 0 and 5 share a
        // mask; running the routine twice returns the input.
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 120;
                    break;
                case 1:
                    mask = 80;
                    break;
                case 2:
                    mask = 37;
                    break;
                case 3:
                    mask = 61;
                    break;
                default:
                    mask = 110;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        // Interned, so equal results share one String instance.
        return new String(chars).intern();
    }

    public MessengerRegistry(Flags provider, Context context, ServiceSender dispatcher, int localId, boolean
            isHost) {
        this.provider = provider;
        this.context = context;
        this.dispatcher = dispatcher;
        this.localId = localId;
        this.isHost = isHost;
        if (isHost) {
            worker = TimeSource.getInstance();
            messenger = new Messenger(new RegistryHandler(this,
                    worker.getLooper()));
            // Static, so the host instance constructed last wins; getSharedMessenger returns null
            // until one exists.
            sharedMessenger = messenger;
        }
    }

    public static Messenger getSharedMessenger() {
        return sharedMessenger;
    }

    @Override
    public Messenger getMessenger() {
        // Non-host instances build their Messenger on first call, and this path does not publish
        // it as the shared Messenger.
        if (messenger == null) {
            worker = TimeSource.getInstance();
            messenger = new Messenger(new RegistryHandler(this,
                    worker.getLooper()));
        }
        return messenger;
    }

    private Set<Integer> getSubscribers(String experiment) {
        // putIfAbsent followed by get leaves concurrent callers holding the same set; sets are
        // cleared but never removed from the map.
        subscribers.putIfAbsent(experiment, Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>()));
        return subscribers.get(experiment);
    }

    private void sendWithRetry(Messenger messenger, Message message, int id) {
        boolean retry = true;

        // Up to three attempts, repeated only on TransactionTooLargeException with a 30 ms pause
        // between them; three such failures in a row end the loop without sending.
        for (int i = 0; retry && i < 3; i++) {
            retry = false;
            try {
                messenger.send(message);
            } catch (RemoteException e) {
                if (TransactionTooLargeException.class.isAssignableFrom(e.getClass())) {
                    retry = true;
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException ignored) {
                    }
                } else {
                    // Any other RemoteException ends the loop, and if the failing client held
                    // activation it is released so another can take it.
                    Logger.logError(TAG, STRINGS[6], e);
                    if (activeClient == id) {
                        activeClient = 0;
                    }
                }
            }
        }
    }

    public void handleRegister(Message msg) {
        int id = msg.getData().getInt(STRINGS[5]);
        activeClients.add(id);
        messengers.put(id, msg.replyTo);
        Message response = Message.obtain(null, 1);
        sendWithRetry(msg.replyTo, response, id);
        // A client that registers after stop gets the acknowledgement (what 1) and then only the
        // stop message (what 6), with no sticky replay.
        if (stopped) {
            Message stop = Message.obtain(null, 6);
            sendWithRetry(msg.replyTo, stop, id);
            return;
        }
        for (Map.Entry<String, Bundle> sticky : stickyData.entrySet()) {
            Message sticker = Message.obtain(null, 3);
            sticker.setData(sticky.getValue());
            sendWithRetry(msg.replyTo, sticker, id);
        }
    }

    @Override
    public void sendMessage(Message msg) {
        Bundle data = msg.getData();
        String experiment = data.getString(STRINGS[13]);
        String key = data.getString(STRINGS[12]);
        long enrollment = data.getLong(STRINGS[8]);
        Object[] args = (Object[]) data.getSerializable(STRINGS[10]);
        PollTimer timer = provider.getTimer(experiment);
        int fromId = data.getInt(STRINGS[11]);
        // The sender is recorded before the check, so a size of one below means no other id has
        // reported since recordLong last cleared the set.
        getSubscribers(experiment).add(fromId);
        if (fromId != localId) {
            Logger.logDebug(TAG, STRINGS[7] + key + STRINGS[9] + experiment);
            long current = timer.evaluate(key, args);
            // The sender is the only subscriber and its value differs from the local one.
            if (getSubscribers(experiment).size() == 1 && enrollment != current) {
                // With the local id added the set has two members, so later reports for this
                // experiment post no further mismatch until the set is cleared.
                getSubscribers(experiment).add(localId);
                Logger.logWarning(TAG, String.format(STRINGS[14], key, experiment, Arrays.toString(args), enrollment, current));
                dispatcher.post(EventType.VALUE_MISMATCH, new ValueMismatchTask(this, experiment, key, args, enrollment, current));
            }
        }
        // Runs for local and remote senders alike.
        timer.getTracker().update();
    }

    @Override
    public void sendMessage(Message msg, boolean sendAll) {
        pruneClients();
        for (Map.Entry<Integer, Messenger> entry : messengers.entrySet()) {
            // With sendAll false the local id is skipped; each target gets its own copy, retagged
            // as what 3.
            if (sendAll || entry.getKey() != localId) {
                Message message = Message.obtain(msg);
                message.what = 3;
                sendWithRetry(entry.getValue(), message, entry.getKey());
            }
        }
        Bundle data = msg.getData();
        String experiment = data.getString(STRINGS[15]);
        // The key joins two Bundle fields, so a later broadcast with the same pair replaces the
        // stored Bundle; storing happens even after stop.
        String key = data.getString(STRINGS[16]) + "" + experiment;
        stickyData.put(key, data);
    }

    @Override
    public void logEvent(String event, String attributes, Object... args) {
        CryptoUtil.checkSerializable(args);
        Bundle event_data = new Bundle();
        event_data.putString(STRINGS[3], event);
        event_data.putString(STRINGS[4], attributes);
        // Builds an event Bundle carrying the local id and a zero long, and broadcasts it to every
        // other client, which also stores it as sticky data.
        event_data.putLong(STRINGS[2], 0);
        event_data.putInt(STRINGS[1], localId);
        event_data.putSerializable(STRINGS[0], args);
        Message record = Message.obtain(null, 3);
        record.setData(event_data);
        sendMessage(record, false);
    }

    final void handleActivate(Message message) {
        Message answer = Message.obtain(null, 5);
        int id = message.arg1;
        // Granted (what 4) when nobody holds activation or the caller already does, otherwise
        // refused (what 5); e.g. with holder 7, caller 7 gets 4 and caller 9 gets 5.
        if (activeClient == id || activeClient == 0) {
            activeClient = id;
            answer.what = 4;
        }
        sendWithRetry(message.replyTo, answer, id);
    }

    final void handleDeactivate(Message message) {
        // Only the current holder can release; a release from any other id is ignored.
        if (activeClient == message.arg1) {
            activeClient = 0;
        }
    }

    final void stop() {
        // Acts once; later calls do nothing, and clients registering afterwards are told to stop
        // in handleRegister.
        if (!stopped) {
            stopped = true;
            Message stop = Message.obtain(null, 6);
            for (Map.Entry<Integer, Messenger> entry : messengers.entrySet()) {
                sendWithRetry(entry.getValue(), stop, entry.getKey());
            }
        }
    }

    private void pruneClients() {
        // Any registered id missing from the running process ids loses its Messenger, so it gets
        // no further broadcasts.
        Set<Integer> ids = ApptimizeUtils.getRunningProcessIds(context);
        for (Iterator<Integer> it = activeClients.iterator(); it.hasNext(); ) {
            Integer id = it.next();
            if (!ids.contains(id)) {
                it.remove();
                messengers.remove(id);
            }
        }
    }

    private boolean isSubscribed(int dest, String experiment) {
        // True only when dest is the experiment's sole subscriber, so recordLong skips the client
        // that alone reported the value.
        return getSubscribers(experiment).size() == 1 && getSubscribers(experiment).contains(dest);
    }

    @Override
    public void recordLong(String experiment, long enrollment) {
        pruneClients();
        Bundle data = new Bundle();
        data.putString(STRINGS[17], experiment);
        data.putLong(STRINGS[18], enrollment);
        Message message = Message.obtain();
        message.what = 2;
        message.setData(data);
        for (Map.Entry<Integer, Messenger> entry : messengers.entrySet()) {
            // Skips the local id and the sole subscriber; each send gets its own copy of the
            // message.
            if (!entry.getKey().equals(localId) && !isSubscribed(entry.getKey(), experiment)) {
                sendWithRetry(entry.getValue(), Message.obtain(message), entry.getKey());
            }
        }
        // Clearing starts a fresh round of subscriber tracking for the next mismatch check in
        // sendMessage.
        getSubscribers(experiment).clear();
    }
}

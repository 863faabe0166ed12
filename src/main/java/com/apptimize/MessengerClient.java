/*
 * Implements Tracker by exchanging Android Messenger messages with a bound service, or with a
 * Messenger handed to the constructor. connect either sends the registration message (what 1)
 * directly or binds ApptimizeService, and bindLatch holds back each send in sendMessage until
 * registration has gone out or the bind has failed. Changes and verifications are handed to the
 * Flags store when it handles them locally; otherwise they, and the flush, stop and shutdown
 * requests (what 2 to 6), are queued on an executor backed by a single-thread pool. scheduleCheck
 * debounces checksum checks per experiment name, and checkResult reports mismatches through the
 * ServiceSender, parking results for unknown names until flushPendingBundles.
 */
package com.apptimize;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.util.Arrays;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class MessengerClient extends Tracker {

  static final String TAG;
  final Context context;
  final ServiceSender sender;
  final int instanceId;
  private final Flags store;
  TrackerListener listener = null;
  /**
   * Set by the first requestShutdown so that later calls queue no second shutdown message.
   */
  boolean closed = false;
  boolean connected;
  Messenger remote = null;
  private ServiceConnection connection;
  /**
   * Guarded by this; stays true from the first connect until reset, so repeated connect calls
   * start at most one bind or registration per cycle.
   */
  private boolean bindRequested = false;
  private SerialExecutor executor = new SerialExecutor(Executors.newSingleThreadExecutor());
  /**
   * Latest scheduled ChecksumTask per experiment name, kept so a newer change or an unchanged
   * checksum can cancel it.
   */
  private Map<String, Future> pendingChecks = new ConcurrentHashMap<>();
  /**
   * Result bundles whose experiment name the store did not know yet, kept in arrival order for
   * flushPendingBundles.
   */
  private Queue<Bundle> pendingBundles = new ConcurrentLinkedQueue<>();
  /**
   * Count of one, released once registration reaches the service or binding fails; reset swaps in
   * a fresh, unreleased latch.
   */
  private CountDownLatch bindLatch;
  private Messenger replyMessenger;
  private TimeSource timeSource;
  private static final String[] STRINGS;

  static {
    STRINGS = new String[]{
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };
    TAG = MessengerClient.class.getSimpleName();
  }

  /**
   * With remote cleared and a new unreleased latch the next sendMessage waits again, and clearing
   * bindRequested lets connect bind again.
   */
  public void reset() {
    this.remote = null;
    this.bindLatch = new CountDownLatch(1);
    synchronized(this) {
      this.bindRequested = false;
    }
  }

  public MessengerClient(Flags flags, Context context, ServiceSender sender, int instanceId, Messenger remote) {
    int orig = Flags.counter;
    this.connection = new ServiceConnectionImpl(this);
    this.bindLatch = new CountDownLatch(1);

    this.store = flags;
    this.context = context;
    this.sender = sender;
    this.instanceId = instanceId;
    this.remote = remote;
    this.connected = true;
    this.timeSource = TimeSource.getInstance();
    // Passed as replyTo on the registration and flush messages; its handler runs on the TimeSource
    // looper.
    this.replyMessenger = new Messenger(new HandlerWrapper(this, this.timeSource.getLooper()));
    if (orig != 0) {
      BaseTask.counter++;
    }

  }

  @Override
  public int getInstanceId() {
    return this.instanceId;
  }

  @Override
  public void connect() {
    synchronized(this) {
      if (this.bindRequested) {
        return;
      }

      this.bindRequested = true;
    }

    if (this.remote != null) {
      this.sendInitialMessage();
    } else {
      // Flag 1 is Context.BIND_AUTO_CREATE, so the service is created if it is not running; true
      // only means the bind request was accepted.
      if (this.context.bindService(new Intent(this.context, ApptimizeService.class), this.connection, 1)) {
        Logger.debug(TAG, STRINGS[25]);
        if (Flags.counter == 0) {
          return;
        }
      }

      Logger.debug(TAG, STRINGS[24]);
      // Bind refused: reset, then release the new latch so a waiting sendMessage returns at once,
      // finds remote null and sends nothing.
      this.reset();
      this.bindLatch.countDown();
    }

  }

  /**
   * Reading bindLatch only after connect returns is what lets a refused bind's freshly released
   * latch end the wait immediately.
   */
  private void bindAndWait() throws InterruptedException {
    this.connect();
    this.bindLatch.await();
  }

  /**
   * Registers this instance id with the service; remote must be non-null here.
   */
  final void sendInitialMessage() {
    int orig = Flags.counter;
    Bundle bundle = new Bundle();
    bundle.putInt(STRINGS[9], this.instanceId);
    Message message = Message.obtain();
    message.what = 1;
    message.replyTo = this.replyMessenger;
    message.setData(bundle);
    boolean tooLarge = true;

    // Oversized transactions are retried after a short pause, up to three attempts.
    for (int retryCount = 0; tooLarge && retryCount < 3; ++retryCount) {
      tooLarge = false;
      attempt: {
        try {
          this.remote.send(message);
          this.bindLatch.countDown();
        } catch (RemoteException e) {
          // TransactionTooLargeException is a RemoteException subclass; it sets tooLarge and,
          // after a 30 ms sleep, starts another pass, so at most three sends are tried.
          if (TransactionTooLargeException.class.isAssignableFrom(e.getClass())) {
            tooLarge = true;

            try {
              Thread.sleep(30L);
              break attempt;
            } catch (InterruptedException interrupted) {
              if (orig == 0) {
                break attempt;
              }
            }
          }

          // Any other RemoteException is logged and ends the loop without releasing the latch.
          Logger.error(TAG, STRINGS[10], e);
        }
      }

      if (orig != 0) {
        break;
      }
    }

  }

  final void onConnected() {
  }

  /**
   * Each pass waits for the bind, then sends if a remote is present; too-large transactions get up
   * to three passes, other failures end the loop without resending.
   */
  private void sendMessage(Message message) {
    int orig = Flags.counter;
    boolean retry = true;

    // Oversized transactions are retried after a short pause, up to three attempts.
    for (int retryCount = 0; retry && retryCount < 3; ++retryCount) {
      retry = false;
      attempt: {
        try {
          this.bindAndWait();
          if (this.remote != null) {
            this.remote.send(message);
          }
        } catch (DeadObjectException e) {
          // The service process has died: reset so the next send rebinds; this message is not
          // retried.
          this.reset();
        } catch (RemoteException e) {
          if (TransactionTooLargeException.class.isAssignableFrom(e.getClass())) {
            retry = true;

            try {
              Thread.sleep(30L);
              break attempt;
            } catch (InterruptedException interrupted) {
              if (orig == 0) {
                break attempt;
              }
            }
          }

          Logger.error(TAG, STRINGS[0], e);
        } catch (InterruptedException e) {
          // Interrupted while waiting for the bind: logged, and the message is not sent.
          Logger.error(TAG, STRINGS[1], e);
        }
      }

      if (orig != 0) {
        break;
      }
    }

  }

  @Override
  public void sendChange(String className, String method, long argsChecksum, Object[] args) {
    int orig = Flags.counter;
    CryptoUtil.checkSerializable(args);
    Bundle bundle = new Bundle();
    bundle.putString(STRINGS[16], className);
    bundle.putString(STRINGS[15], method);
    bundle.putLong(STRINGS[14], argsChecksum);
    bundle.putInt(STRINGS[17], this.instanceId);
    bundle.putSerializable(STRINGS[18], args);
    Message message = Message.obtain();
    message.what = 2;
    message.setData(bundle);
    Logger.debug(TAG, STRINGS[13] + className + ' ' + method);
    dispatch: {
      // When the store handles messages locally, the change is handed to it in-process.
      if (this.store.handlesLocally()) {
        this.store.handleChange(message);
        if (orig == 0) {
          break dispatch;
        }
      }

      this.executor.execute(new MessageForwardTask(this, message));
    }
    if (BaseTask.counter != 0) {
      Flags.counter = orig + 1;
    }

  }

  @Override
  public void sendVerification(String className, String method, long argsChecksum, Object[] args) {
    CryptoUtil.checkSerializable(args);
    Bundle bundle = new Bundle();
    bundle.putString(STRINGS[20], className);
    bundle.putString(STRINGS[19], method);
    bundle.putLong(STRINGS[22], argsChecksum);
    bundle.putInt(STRINGS[23], this.instanceId);
    bundle.putSerializable(STRINGS[21], args);
    Message message = Message.obtain();
    message.what = 3;
    message.setData(bundle);
    // Same split between local handling and queuing as sendChange, for a what 3 message under its
    // own keys.
    if (this.store.handlesLocally()) {
      this.store.handleVerification(message);
      if (Flags.counter == 0) {
        return;
      }
    }

    this.executor.execute(new MessageForwardTaskC(this, message));
  }

  @Override
  public void setListener(TrackerListener trackerListener) {
    this.listener = trackerListener;
  }

  @Override
  public void requestFlush() {
    // Carries replyTo so the service can answer the flush for the instance id in arg1.
    Message message = Message.obtain();
    message.what = 4;
    message.arg1 = this.instanceId;
    message.replyTo = this.replyMessenger;
    this.executor.execute(new FlushRequestTask(this, message));
  }

  @Override
  public void requestStop() {
    Message message = Message.obtain();
    message.what = 5;
    message.arg1 = this.instanceId;
    this.executor.execute(new MessageForwardTaskB(this, message));
  }

  @Override
  public void requestShutdown() {
    // closed makes shutdown one-shot; the what 6 message carries no instance id.
    if (!this.closed) {
      this.closed = true;
      Message message = Message.obtain();
      message.what = 6;
      this.executor.execute(new ShutdownRequestTask(this, message));
    }

  }

  @Override
  public void flushPendingBundles() {
    int orig = Flags.counter;

    // Drains queued results in order and stops at the first whose experiment is still unknown;
    // peek before poll keeps that bundle at the head for a later flush.
    while(!this.pendingBundles.isEmpty()) {
      Bundle bundle = this.pendingBundles.peek();
      String expName = bundle.getString(STRINGS[26]);
      if (this.store.find(expName) == null && orig == 0) {
        break;
      }

      this.pendingBundles.poll();
      Message message = Message.obtain();
      message.setData(bundle);
      this.checkResult(message);
      if (orig != 0) {
        break;
      }
    }

  }

  /**
   * Names unknown to the store are ignored; the loader is refreshed and read under its own lock so
   * the checksum matches that refresh.
   */
  final void scheduleCheck(Message message) {
    Bundle bundle = message.getData();
    String expName = bundle.getString(STRINGS[11]);
    long oldChecksum = bundle.getLong(STRINGS[12]);
    PollTimer timer = this.store.find(expName);
    if (timer == null) {
      return;
    }
    Loader loader = timer.getLoader();
    synchronized(loader) {
      loader.refresh();
      long newChecksum = loader.getChecksum();
      if (oldChecksum != newChecksum) {
        Future oldFuture = this.pendingChecks.get(expName);
        if (oldFuture != null) {
          oldFuture.cancel(false);
        }

        // Debounce: changes at 0 ms and 500 ms leave one pending check, running at 2500 ms,
        // because each change cancels the previous future.
        ScheduledFuture future = ThreadPools.scheduledExecutor.schedule(new ChecksumTask(this, expName, oldChecksum, newChecksum), 2000L, TimeUnit.MILLISECONDS);
        this.pendingChecks.put(expName, future);
        if (Flags.counter == 0) {
          return;
        }
      }

      // Checksum unchanged: any pending check for this name is cancelled and dropped from the map.
      Future oldFuture = this.pendingChecks.get(expName);
      if (oldFuture != null) {
        oldFuture.cancel(false);
        this.pendingChecks.remove(expName);
      }

    }
  }

  /**
   * Recomputes the checksum for the method and args through the experiment's PollTimer and
   * compares it with the one in the message.
   */
  final void checkResult(Message message) {
    Bundle bd = message.getData();
    String expName = bd.getString(STRINGS[5]);
    String method = bd.getString(STRINGS[6]);
    long oldChecksum = bd.getLong(STRINGS[8]);
    Object[] args = (Object[]) bd.getSerializable(STRINGS[4]);
    PollTimer timer = this.store.find(expName);
    if (timer == null) {
      // Experiment not known yet: keep the bundle for flushPendingBundles.
      this.pendingBundles.add(bd);
    } else {
      Logger.debug(TAG, STRINGS[7] + method + STRINGS[3] + expName);
      long newChecksum = timer.checksum(method, args);
      if (oldChecksum != newChecksum) {
        Logger.info(TAG, String.format(STRINGS[2], method, expName, Arrays.toString(args), Long.valueOf(oldChecksum), Long.valueOf(newChecksum)));
        // Posted as a CHECKSUM_MISMATCH event carrying both names, the args and both checksums.
        this.sender.post(EventType.CHECKSUM_MISMATCH, new MismatchReport(this, expName, method, args, oldChecksum, newChecksum));
      }
    }

  }

  // Lets the queued forwarding tasks reach the private sender.
  static void deliver(MessengerClient client, Message message) {
    client.sendMessage(message);
  }

  // Strings are stored XOR-ed with a five-value key that cycles by position.
  private static String decode(String encoded) {
    // Index 7 gives 7 % 5 = 2, so that char is XOR-ed with 10; intern makes equal results share
    // one instance.
    char[] chars = encoded.toCharArray();
    int index = 0;
    while (index < chars.length) {
      int key;
      switch (index % 5) {
        case 0:
          key = 3;
          break;
        case 1:
          key = 12;
          break;
        case 2:
          key = 10;
          break;
        case 3:
          key = 93;
          break;
        default:
          key = 66;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
      index++;
    }
    return new String(chars).intern();
  }
}

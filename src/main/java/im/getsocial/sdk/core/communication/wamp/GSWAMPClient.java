/*
 * Keeps one shared WAMP connection to the GetSocial server, opened on demand, authenticated, and
 * then used for RPC calls, publishing, topic subscriptions and one incoming per-user procedure.
 * connect() builds a client and watches its status stream; once the status is Connected,
 * authenticateWamp sends an "auth" call, caches the game and user from the reply and stores them
 * in Session. After that the state becomes CONNECTED, the per-user procedure is registered and
 * queued connection listeners are answered. callRPC, publish and subscribe all go through
 * connect() first and then re-read the wampClient field, failing if disconnect() has nulled it in
 * the meantime. disconnect() resets the client, the state and the handle maps, and it is also run
 * by two timers on a single scheduler thread: a 60-second connect deadline and a 50 ms delay after
 * an activity pause.
 */
package im.getsocial.sdk.core.communication.wamp;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import im.getsocial.airjawampa.CallFlags;
import im.getsocial.airjawampa.PublishFlags;
import im.getsocial.airjawampa.Reply;
import im.getsocial.airjawampa.Request;
import im.getsocial.airjawampa.WampClient;
import im.getsocial.airjawampa.WampClientBuilder;
import im.getsocial.airx.Observable;
import im.getsocial.airx.Subscriber;
import im.getsocial.airx.Subscription;
import im.getsocial.airx.functions.Action1;
import im.getsocial.rx.android.schedulers.AndroidSchedulers;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.GetSocialBuildConfig;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.communication.Cache;
import im.getsocial.sdk.core.events.Bus;
import im.getsocial.sdk.core.events.Event;
import im.getsocial.sdk.core.observers.EventObserver;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.AuthGame;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.Internet;
import im.getsocial.sdk.core.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class GSWAMPClient {

    /**
     * DISCONNECTED until connect() opens a client, CONNECTING until the "auth" call succeeds,
     * CONNECTED afterwards, and DISCONNECTED again whenever disconnect() runs.
     */
    public enum ConnectionState {
        CONNECTED, DISCONNECTED, CONNECTING,
    }

    private static final String TAG = "GSWAMPClient";


    /**
     * Replaced by connect() and set to null by disconnect(); status callbacks compare against it
     * to tell whether they still belong to the current client, and operations re-read it after
     * connect() because it may have been nulled in between.
     */
    WampClient wampClient;
    /**
     * Created lazily by getInstance(); every caller shares this one connection, its listeners and
     * its maps.
     */
    private static GSWAMPClient singleton;
    /**
     * Mixed into the SHA-1 input in generateAuthSecret; it is not itself part of the returned
     * string.
     */
    private static final String sharedSecret = GetSocial.SHARED_SECRET;
    /**
     * Read by connect() to choose between answering at once, only queueing, or opening a new
     * client.
     */
    ConnectionState currentState = ConnectionState.DISCONNECTED;


    // Scheduled Executor
    static final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
    /**
     * Set by connect(): it fires disconnect() 60 seconds after open() unless authentication
     * succeeds first and cancels it, so an attempt that never authenticates does not stay in
     * CONNECTING.
     */
    private ScheduledFuture disconnectFuture;
    /**
     * Set on ACTIVITY_ON_PAUSE to disconnect 50 ms later; ACTIVITY_ON_RESUME cancels it, so a
     * quick pause and resume does not drop the socket.
     */
    ScheduledFuture disconnectApplicationBackgroundedFuture;

    private static final long TIMEOUT_SECONDS = 10;

    // RXJava to subscribe and get replies
    Map<String, Subscription> subscriptions = new HashMap<>();
    /**
     * Listeners per topic, held weakly so a collected listener is dropped the next time events are
     * delivered; subscribe() leaves one listener per topic, and disconnect() does not touch this
     * map.
     */
    Map<String, List<WeakReference<WAMPResultListener>>> subscribers = new HashMap<>();

    /**
     * Pending connect() callbacks; access is guarded by synchronizing on the list itself, and the
     * list is emptied each time an attempt succeeds or fails.
     */
    private List<WAMPConnectionListener> connectionListeners = new ArrayList<>();

    /**
     * Observers of getConnectionState(); created on the first subscription and pruned in
     * emitCurrentState once they unsubscribe.
     */
    List<Subscriber<? super ConnectionState>> connectionStateSubscribers;

    /**
     * When set and still subscribed, it receives every call to the per-user procedure; otherwise
     * the call is answered with an error.
     */
    private Subscriber<? super Request> chatMessageSubscriber;

    /**
     * Registration handles keyed by procedure name; emptied by disconnect() together with the
     * topic handles.
     */
    Map<String, Subscription> procedures = new HashMap<>();
    /**
     * Created and put on the event bus only once, so repeated connect() calls do not add duplicate
     * pause and resume handlers.
     */
    private EventObserver lifeCycleEventObserver;

    /**
     * Weakly held listeners that get the arguments of every incoming per-user procedure call;
     * created lazily on the first add.
     */
    List<WeakReference<WAMPResultListener>> rpcRequestListeners;

    private final Internet.OnInternetIsConnectedChangedListener onInternetIsConnectedChangedListener = new Internet.OnInternetIsConnectedChangedListener() {
        @Override
        public void onIsConnectedChanged(final boolean isConnected) {

        }
    };

    /**
     * Instances come only from getInstance(), so this registration with Internet happens once.
     */
    private GSWAMPClient() {
        Internet.addOnIsConnectedChangedListener(onInternetIsConnectedChangedListener);
    }

    /**
     * Double-checked: the lock is taken only while no instance exists, and the inner check keeps
     * two racing first calls from building two instances.
     */
    public static GSWAMPClient getInstance() {
        if (singleton == null) {
            synchronized (GSWAMPClient.class) {
                if (singleton == null) {
                    singleton = new GSWAMPClient();
                }
            }
        }
        return singleton;
    }

    /**
     * Builds a fresh, unopened client on each call; the caller must attach its status listener and
     * then call open().
     */
    private WampClient initWampClient() {

        final AndroidAsyncWampConnector connectionProvider = new AndroidAsyncWampConnector();

        final WampClientBuilder builder = new WampClientBuilder();
        // Every connection uses the configured base URL and the fixed realm "getsocial".
        builder.withConnectorProvider(connectionProvider)
            .withUri(GetSocial.WAMP_BASE_URL)
            .withRealm("getsocial");
        return builder.build();
    }

    /**
     * Drives the connection from the client's status stream: a Connected status starts
     * authentication, while completion or an error of the stream means the socket is gone.
     */
    private void listenStatusChanges(final WampClient wampClient) {
        wampClient.statusChanged().subscribe(new Subscriber<WampClient.Status>() {
            @Override
            public void onCompleted() {
                Log.d(TAG, "WampClient onCompleted", "State: " + wampClient.status());
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        // Posted to the main thread so pending connect() listeners learn of the
                        // failure; skipped when authentication already set CONNECTED, because
                        // those listeners were answered and cleared then.
                        if (connectionListeners != null && wampClient != null && !GSWAMPClient.this.isConnected()) {
                            callConnectionListenersOnFailure("Wamp Connection State Changed to DISCONNECTED");
                        }
                    }
                });
                // A client that connect() or disconnect() has already replaced leaves the current
                // one alone.
                if (GSWAMPClient.this.wampClient == wampClient) {
                    disconnect();
                }
            }

            @Override
            public void onError(Throwable e) {
                if (GetSocial.isDebugModeOn()) {
                    Log.d(TAG, "WampClient onError", "State " + wampClient.status(), e);
                } else {
                    Log.d(TAG, "WampClient onError", "State " + wampClient.status(), e.toString());
                }
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (connectionListeners != null && wampClient != null && !GSWAMPClient.this.isConnected()) {
                            callConnectionListenersOnFailure("Wamp Connection State Changed to DISCONNECTED");
                        }
                    }
                });
                // Same guard as in onCompleted: only a stream that still belongs to the current
                // client may tear it down, so an error from a replaced client cannot close a newer
                // one.
                if (GSWAMPClient.this.wampClient == wampClient) {
                    disconnect();
                }
            }

            @Override
            public void onNext(WampClient.Status status) {
                Log.d(TAG, "WampClient onNext", "State: " + status);
                if (status == WampClient.Status.Connected) {
                    // The true flag makes authenticateWamp deliver its result on the main thread,
                    // so the steps below run there.
                    GSWAMPClient.this.authenticateWamp(new WAMPResultListener(true) {
                        @Override
                        public void onSuccess(JsonObject resultJson) {
                            // Order matters: the 60-second deadline is cancelled first, the state
                            // becomes CONNECTED before listeners run so their isConnected() checks
                            // pass, and the procedure is registered after authenticateWamp has
                            // stored the user whose guid names it.
                            GSWAMPClient.this.cancelDisconnectFuture();
                            GSWAMPClient.this.currentState = ConnectionState.CONNECTED;
                            GSWAMPClient.this.emitCurrentState(currentState);
                            GSWAMPClient.this.registerRPCwithWampServer(wampClient);
                            callConnectionListenersOnSuccess();
                        }

                        @Override
                        public void onFailure(String error) {
                            // A rejected or unreadable auth reply fails the queued listeners and
                            // drops the client, so the next connect() starts over from
                            // DISCONNECTED.
                            callConnectionListenersOnFailure(error);
                            disconnect();
                        }
                    });
                }
            }
        });
    }

    /**
     * A pause schedules a delayed disconnect on the shared scheduler thread; a resume cancels both
     * that and the connect deadline.
     */
    private void listenLifeCycleChanges(final WampClient wampClient) {
        if (lifeCycleEventObserver == null) {
            lifeCycleEventObserver = new EventObserver(false) {
                @Override
                public void onEvent(Event event) {
                    switch (event.type()) {
                        case ACTIVITY_ON_PAUSE:
                            // The 50 ms delay gives a resume that follows right after the pause
                            // the chance to cancel the disconnect before it runs.
                            GSWAMPClient.this.disconnectApplicationBackgroundedFuture = scheduledExecutorService.schedule(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        disconnect();
                                    }
                                },
                                50, TimeUnit.MILLISECONDS);
                            break;
                        case ACTIVITY_ON_RESUME:
                            // Resume also cancels the 60-second connect deadline, so an attempt
                            // still in progress is no longer bounded by it.
                            GSWAMPClient.this.cancelDisconnectFuture();
                            GSWAMPClient.this.cancelDisconnectApplicationBackgroundedFuture();
                            break;
                        default:
                            break;
                    }
                }
            };
            Bus.getInstance().addObserverFor(new Event.Type[]{Event.Type.ACTIVITY_ON_PAUSE, Event.Type.ACTIVITY_ON_RESUME}, lifeCycleEventObserver);
        }
    }

    /**
     * Emptying both handle maps makes isSubscribedToTopic return false for every topic, so the
     * next subscribe() creates a new subscription.
     */
    private void clearSubscriptions() {
        subscriptions.clear();
        procedures.clear();
    }

    /**
     * Sends the "auth" call, then from the reply caches and stores the game and the user in
     * Session before reporting to the listener, on the main thread when the listener asks for
     * that.
     */
    final void authenticateWamp(final WAMPResultListener listener) {

        final JsonObject argumentsKw = new JsonObject();
        argumentsKw.addProperty("_type", "client");

        // The guid is sent only when a user is already stored in Session.
        if (Session.getInstance().has(Session.Entity.Type.USER)) {
            argumentsKw.addProperty("_guid", Session.getInstance().get(Session.Entity.Type.USER).getGuid());
        }

        // The format is described at generateAuthSecret; the same string is read back after the
        // reply to derive the user secret.
        argumentsKw.addProperty("_secret", generateAuthSecret(GetSocial.getInstance().getAppId()));

        final JsonObject attribs = new JsonObject();
        argumentsKw.add("_attribs", attribs);

        attribs.addProperty("CLIENT", "Android " + GetSocial.VERSION);
        // Example: user language "en" and device language "de" give "en|de".
        attribs.addProperty("LANGUAGES", Localisation.getUserLanguageCode() + "|" + Localisation.getDeviceLanguageCode());
        attribs.addProperty("API_VERSION", GetSocialBuildConfig.API_VERSION);
        attribs.addProperty("V-CHAT", GetSocialBuildConfig.CHAT_VERSION);
        try {
            // DiscloseMe asks the router to reveal this caller's session to the callee; failures
            // of the call itself arrive at the second Action1.
            wampClient.call("auth", EnumSet.of(CallFlags.DiscloseMe), null, argumentsKw)
                .subscribe(new Action1<Reply>() {
                    @Override
                    public void call(final Reply reply) {
                        try {
                            // Expected shape: response.data.game and response.data.user, each
                            // wrapping its own data.<type>.data.guid, as read below.
                            final JsonObject wampResponse = reply.keywordArguments();

                            final JsonObject game = wampResponse.getAsJsonObject("response")
                                .getAsJsonObject("data")
                                .getAsJsonObject("game");
                            final JsonObject user = wampResponse.getAsJsonObject("response")
                                .getAsJsonObject("data")
                                .getAsJsonObject("user");

                            final String gameId = game.getAsJsonObject("data")
                                .getAsJsonObject("game")
                                .getAsJsonObject("data")
                                .get("guid")
                                .getAsString();
                            final String userId = user.getAsJsonObject("data")
                                .getAsJsonObject("user")
                                .getAsJsonObject("data")
                                .get("guid")
                                .getAsString();

                            // With a game guid "g1" and a user guid "u1" the URIs become
                            // "games/g1/for_session" and "users/u1/for_session"; the cache keys
                            // below are GetSocial.API followed by these.
                            game.addProperty("uri", "games/" + gameId + "/for_session");
                            user.addProperty("uri", "users/" + userId + "/for_session");

                            // The raw JSON is cached before parsing, and the entity built from it
                            // replaces the APP entry in Session, with the game guid used for both
                            // of the first two arguments.
                            Cache.getInstance().cache(GetSocial.API + game.get("uri").getAsString(), null, game.toString().getBytes());
                            final AuthGame gameEntity = new ResourceFactory<>(AuthGame.class, game).get(0);
                            Session.getInstance().put(Session.Entity.Type.APP, gameEntity.getGuid(), gameEntity.getGuid(), gameEntity);

                            Cache.getInstance().cache(GetSocial.API + user.get("uri").getAsString(), null, user.toString().getBytes());
                            final InternalUser userEntity = new ResourceFactory<>(InternalUser.class, user).get(0);
                            // The user secret stored here is derived from the secret just sent,
                            // and the next generateAuthSecret reads it back from Session.
                            Session.getInstance()
                                .put(Session.Entity.Type.USER,
                                    userEntity.getGuid(),
                                    getUserSecretFromAuthSecret(argumentsKw.get("_secret").getAsString()),
                                    userEntity);
                            Log.d(TAG, "GSWampClient Connected");
                            // Success is delivered only after both Session entries are written, so
                            // the listener can read them.
                            if (listener.isListenOnMainThread()) {
                                runOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onSuccess(wampResponse);
                                    }
                                });
                            } else {
                                listener.onSuccess(wampResponse);
                            }
                        } catch (JsonParseException | ParsingException e) {
                            // Parse failures follow the same thread rule as success, carrying only
                            // the exception message.
                            if (listener.isListenOnMainThread()) {
                                runOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFailure(e.getMessage());
                                    }
                                });
                            } else {
                                listener.onFailure(e.getMessage());
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(final Throwable throwable) {
                        if (listener.isListenOnMainThread()) {
                            runOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFailure(throwable.getMessage());
                                }
                            });
                        } else {
                            listener.onFailure(throwable.getMessage());
                        }
                    }
                });
        } catch (final Exception e) {
            // Exceptions thrown while making the call reach the listener directly on the calling
            // thread, ignoring its main-thread preference.
            listener.onFailure("Could not authenticateWamp: " + e);
        }
    }

    /**
     * Cancels with interrupt and then nulls the field, so repeated calls are no-ops and connect()
     * can schedule a new deadline.
     */
    final void cancelDisconnectFuture() {
        if (disconnectFuture != null) {
            disconnectFuture.cancel(true);
            disconnectFuture = null;
        }
    }

    final void cancelDisconnectApplicationBackgroundedFuture() {
        if (disconnectApplicationBackgroundedFuture != null) {
            disconnectApplicationBackgroundedFuture.cancel(true);
            disconnectApplicationBackgroundedFuture = null;
        }
    }

    /**
     * Returns "hash:appId:secret", where hash is Utilities.sha1 of "appId:secret:sharedSecret";
     * secret is the stored user's secret, or a new one made of the current epoch seconds, a dash
     * and a random UUID whose dashes are turned into 'z'.
     */
    private String generateAuthSecret(final String appId) {
        String secret;
        if (Session.getInstance().get(Session.Entity.Type.USER) != null) {
            secret = Session.getInstance().get(Session.Entity.Type.USER).getSecret();
        } else {
            // Replacing the UUID's dashes leaves the dash after the seconds as the only one, which
            // is the dash getUserSecretFromAuthSecret checks for.
            final String guid = UUID.randomUUID().toString().replace('-', 'z');
            // Example: seconds 1000 and a UUID whose text is "ab-cd" give "1000-abzcd".
            secret = String.format("%s-%s", Long.toString(new Date().getTime() / 1000), guid);
        }
        final String encodedSha1Secret = Utilities.sha1(String.format("%s:%s:%s", appId, secret, sharedSecret));
        return String.format("%s:%s:%s", encodedSha1Secret, appId, secret);
    }

    /**
     * Takes the third ':'-separated part: "H:A:1000-abzcd" gives sha1("1000abzcd") because it
     * holds a dash, "H:A:S" with no dash gives "S" unchanged, and a string that does not split
     * into exactly three parts gives null.
     */
    final String getUserSecretFromAuthSecret(final String authSecret) {
        final String[] components = authSecret.split(":");
        return components.length == 3 ? components[2].contains("-") ? Utilities.sha1(components[2].replace("-", "")) : components[2] : null;
    }

    /**
     * CONNECTED answers the listener at once; CONNECTING only queues it for the running attempt;
     * DISCONNECTED queues it and starts a new attempt.
     */
    public void connect(final WAMPConnectionListener listener) {
        if (currentState == ConnectionState.CONNECTED) {
            if (listener != null) {
                if (listener.isListenOnMainThread()) {
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess();
                        }
                    });
                } else {
                    listener.onSuccess();
                }
            }
        } else if (currentState == ConnectionState.DISCONNECTED || currentState == ConnectionState.CONNECTING) {
            if (listener != null) {
                synchronized (connectionListeners) {
                    connectionListeners.add(listener);
                }
            }

            if (currentState == ConnectionState.DISCONNECTED) {
                try {
                    // Clears any leftover client and handle maps before the new client is built;
                    // the state is already DISCONNECTED here, so nothing is emitted.
                    disconnect();
                    wampClient = initWampClient();
                    listenStatusChanges(wampClient);
                    // The pause and resume observer is registered only on the first attempt; later
                    // calls find it already set.
                    listenLifeCycleChanges(wampClient);
                    // Later connect() calls only queue until this attempt authenticates or fails.
                    currentState = ConnectionState.CONNECTING;
                    // open() only starts the connection; the outcome arrives later through the
                    // status stream watched by listenStatusChanges.
                    wampClient.open();
                    cancelDisconnectFuture();
                    // The deadline task runs on the single scheduler thread, so its disconnect()
                    // executes off the main thread.
                    disconnectFuture = scheduledExecutorService.schedule(new Runnable() {
                        @Override
                        public void run() {
                            disconnect();
                        }
                    }, 60, TimeUnit.SECONDS);
                } catch (Exception e) {
                    // Queued listeners stay in connectionListeners and are answered by the next
                    // attempt that reaches a result.
                    e.printStackTrace();
                    Log.e(TAG, "Cannot create wamp client");
                    // A failed attempt leaves the next connect() free to try again.
                    currentState = ConnectionState.DISCONNECTED;
                }
            }
        }
    }

    /**
     * Each add wraps the listener in a new weak reference, so the same listener added twice is
     * called twice, and the caller must keep a strong reference or it stops receiving.
     */
    public void addWampRPCRequestListener(WAMPResultListener wampResultListener) {
        if (rpcRequestListeners == null) {
            rpcRequestListeners = new ArrayList<>();
        }
        rpcRequestListeners.add(new WeakReference<>(wampResultListener));
    }

    /**
     * Matches by identity and removes every reference to this instance; references already cleared
     * stay in the list.
     */
    public void removeWampRPCRequestListener(WAMPResultListener wampResultListener) {
        if (rpcRequestListeners == null) {
            return;
        }
        Iterator<WeakReference<WAMPResultListener>> iterator = rpcRequestListeners.iterator();

        while (iterator.hasNext()) {
            WeakReference<WAMPResultListener> reference = iterator.next();
            if (reference.get() != null && reference.get() == wampResultListener) {
                iterator.remove();
            }
        }
    }

    /**
     * Iterates a copy so collected listeners can be removed from the original list mid-loop; each
     * live listener gets the result on the thread it asked for.
     */
    final void callWampResultListenersOnSuccess(final JsonObject resultJson,
                                          final List<WeakReference<WAMPResultListener>> wampResultListenerList) {
        if (wampResultListenerList != null) {
            List<WeakReference<WAMPResultListener>> currentListenerListCopy = new ArrayList<>(wampResultListenerList);
            for (WeakReference<WAMPResultListener> listenerWeakReference : currentListenerListCopy) {
                final WAMPResultListener listener = listenerWeakReference.get();
                if (listener != null) {
                    if (listener.isListenOnMainThread()) {
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(resultJson);
                            }
                        });
                    } else {
                        listener.onSuccess(resultJson);
                    }
                } else {
                    // A reference whose listener was garbage-collected is dropped from the
                    // original list here.
                    wampResultListenerList.remove(listenerWeakReference);
                }
            }
        }
    }

    /**
     * Same delivery and pruning as the success variant, but passing the error message.
     */
    final void callWampResultListenersOnFailure(final String error, final List<WeakReference<WAMPResultListener>> wampResultListenerList) {
        if (wampResultListenerList != null) {
            List<WeakReference<WAMPResultListener>> currentListenerListCopy = new ArrayList<>(wampResultListenerList);
            for (WeakReference<WAMPResultListener> listenerWeakReference : currentListenerListCopy) {
                final WAMPResultListener listener = listenerWeakReference.get();
                if (listener != null) {
                    if (listener.isListenOnMainThread()) {
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(error);
                            }
                        });
                    } else {
                        listener.onFailure(error);
                    }
                } else {
                    wampResultListenerList.remove(listenerWeakReference);
                }
            }
        }
    }

    /**
     * Snapshot and clear under the lock, then notify outside it: each queued listener hears the
     * outcome of exactly one attempt, and callbacks run without holding the lock.
     */
    final void callConnectionListenersOnSuccess() {
        List<WAMPConnectionListener> connectionListenersCopy;
        synchronized (connectionListeners) {
            connectionListenersCopy = new ArrayList<>(connectionListeners);
            connectionListeners.clear();
        }
        for (final WAMPConnectionListener listener : connectionListenersCopy) {
            if (listener.isListenOnMainThread()) {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess();
                    }
                });
            } else {
                listener.onSuccess();
            }
        }
    }

    /**
     * Mirror of the success path; because the list is cleared, listeners of a failed attempt are
     * not called again by a later one.
     */
    final void callConnectionListenersOnFailure(final String error) {
        List<WAMPConnectionListener> connectionListenersCopy;
        synchronized (connectionListeners) {
            connectionListenersCopy = new ArrayList<>(connectionListeners);
            connectionListeners.clear();
        }
        for (final WAMPConnectionListener listener : connectionListenersCopy) {
            if (listener.isListenOnMainThread()) {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(error);
                    }
                });
            } else {
                listener.onFailure(error);
            }
        }
    }

    /**
     * Posts to the main looper even when already on the main thread, so the runnable runs later
     * rather than inline.
     */
    final void runOnMain(final Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public boolean isConnected() {
        return currentState == ConnectionState.CONNECTED;
    }

    /**
     * Can be called repeatedly: without a client it only empties the maps and sets DISCONNECTED.
     */
    public void disconnect() {
        // Captured before the state is reset, so DISCONNECTED is emitted only on a transition out
        // of CONNECTED, not when an attempt still in CONNECTING is dropped.
        final boolean wasConnected = isConnected();
        if (wampClient != null) {
            // The close() observable is subscribed with no handlers, so its outcome is not
            // reported.
            wampClient.close()
                .subscribe();
        }
        clearSubscriptions();
        // A null client is what in-flight operations and stale status callbacks look for to notice
        // the disconnect.
        wampClient = null;
        currentState = ConnectionState.DISCONNECTED;
        if (wasConnected) {
            emitCurrentState(currentState);
        }
    }


    /**
     * Null or empty names give false; otherwise true while a handle for the topic is stored, which
     * disconnect() and unsubscribe() remove.
     */
    public boolean isSubscribedToTopic(final String topicName) {
        return !TextUtils.isEmpty(topicName) && subscriptions.containsKey(topicName);
    }


    /**
     * Connects if needed, then calls the procedure on whichever client is current at that moment;
     * the reply's keyword arguments, or null when there are none, go to onSuccess.
     */
    public void callRPC(final String procedureName, final JsonObject params, final WAMPResultListener listener) {
        try {
            connect(new WAMPConnectionListener(listener.isListenOnMainThread()) {
                @Override
                public void onSuccess() {
                    WampClient client = GSWAMPClient.this.wampClient;
                    // connect() may report success and a disconnect may still run before this
                    // callback; a null client is reported as a failure instead of being called.
                    if (client == null) {
                        if (listener != null) {
                            listener.onFailure("Wamp Disconnnected while connecting");
                        }
                    } else {
                        Observable<Reply> observable = client.call(procedureName, EnumSet.of(CallFlags.DiscloseMe), null, params);
                        // For main-thread listeners the reply is moved there with observeOn, so no
                        // runOnMain is needed below.
                        if (listener.isListenOnMainThread()) {
                            observable = observable.observeOn(AndroidSchedulers.mainThread());
                        }
                        observable.subscribe(new Action1<Reply>() {
                            @Override
                            public void call(final Reply msg) {
                                JsonObject replyJson = msg.keywordArguments();
                                if (replyJson != null) {
                                    if (listener != null) {
                                        listener.onSuccess(replyJson);
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onSuccess(null);
                                    }
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(final Throwable throwable) {
                                if (listener != null) {
                                    listener.onFailure(throwable.getMessage());
                                }
                            }
                        });
                    }
                }

                @Override
                public void onFailure(String e) {
                    listener.onFailure(e);
                }
            });
        } catch (final Exception e) {
            // Exceptions thrown while setting up the call go straight to the listener on the
            // calling thread.
            listener.onFailure("Could not execute: " + e);
        }
    }

    /**
     * Connects if needed, then publishes the payload as keyword arguments; shouldExcludeMe true
     * sends no flags, false sends DontExcludeMe so this session also receives its own event.
     */
    public void publish(final String topicName, final JsonObject payload, final boolean shouldExcludeMe, final WAMPResultListener listener) {
        connect(new WAMPConnectionListener(listener.isListenOnMainThread()) {
            @Override
            public void onSuccess() {
                WampClient client = GSWAMPClient.this.wampClient;
                if (client == null) {
                    listener.onFailure("Wamp Disconnnected while connecting");
                    return;
                }
                Observable<Long> observable;
                if (shouldExcludeMe) {
                    observable = client.publish(topicName, null, null, payload);
                } else {
                    observable = client.publish(topicName, EnumSet.of(PublishFlags.DontExcludeMe), null, payload);
                }

                if (listener.isListenOnMainThread()) {
                    observable = observable.observeOn(AndroidSchedulers.mainThread());
                }

                // The publication's Long value is dropped; onSuccess always receives null here.
                observable.subscribe(new Action1<Long>() {
                    @Override
                    public void call(final Long msg) {
                        if (listener != null) {
                            listener.onSuccess(null);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(final Throwable throwable) {
                        listener.onFailure(throwable.getMessage());
                    }
                });
            }

            @Override
            public void onFailure(String e) {
                listener.onFailure(e);
            }
        });
    }

    /**
     * Replaces whatever was subscribed to the topic: the old handle is unsubscribed, the listener
     * list is reset to hold only this listener, and a new server subscription is made once
     * connected.
     */
    public void subscribe(final String topicName, final WAMPResultListener listener) {
        List<WeakReference<WAMPResultListener>> listeners = subscribers.get(topicName);
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        unsubscribe(topicName);
        // The list object is reused but emptied, so earlier listeners of this topic stop
        // receiving.
        listeners.clear();

        listeners.add(new WeakReference<>(listener));
        subscribers.put(topicName, listeners);

        // unsubscribe() has just removed the topic's handle, so in the ordinary case this check
        // passes and a new subscription is made.
        if (!isSubscribedToTopic(topicName)) {
            connect(new WAMPConnectionListener(listener.isListenOnMainThread()) {
                @Override
                public void onSuccess() {
                    resubscribe();
                }

                @Override
                public void onFailure(String e) {
                    // The failure goes to every live listener still registered for the topic,
                    // which after the reset above is this listener if it has not been collected.
                    callWampResultListenersOnFailure(e, subscribers.get(topicName));
                }


                private void resubscribe() {
                    WampClient client = GSWAMPClient.this.wampClient;
                    // Covers a disconnect that lands between connect() succeeding and this
                    // callback running.
                    if (client == null) {
                        if (listener != null) {
                            callWampResultListenersOnFailure("Wamp Disconnnected while connecting", subscribers.get(topicName));
                        }
                    } else {

                        Observable<Object> observable = client.makeSubscription(topicName, Object.class);
                        if (listener.isListenOnMainThread()) {
                            observable = observable.observeOn(AndroidSchedulers.mainThread());
                        }
                        // The handle is stored so isSubscribedToTopic and unsubscribe() can find
                        // it; disconnect() clears it without touching the subscribers map.
                        subscriptions.put(topicName, observable.subscribe(new Action1<Object>() {
                            @Override
                            public void call(Object event) {

                                try {
                                    // Two event shapes are accepted: a Payload whose first element
                                    // is a JSON object with type "publish" delivers that object's
                                    // "payload", and a HashMap delivers its "payload" entry
                                    // converted by Gson.
                                    if (event instanceof Payload) {
                                        JsonObject eventJson = (JsonObject) ((Payload) event).get(0);
                                        if (eventJson.has("type") && eventJson.get("type").getAsString().equals("publish")) {
                                            // The listener list is looked up at delivery time, so
                                            // a later subscribe() or unsubscribe() on the topic
                                            // changes who receives.
                                            if (subscribers != null && subscribers.get(topicName) != null) {
                                                callWampResultListenersOnSuccess(eventJson.getAsJsonObject("payload"), subscribers.get(topicName));
                                            }
                                        }
                                    } else if (event instanceof HashMap<?, ?>) {
                                        HashMap<String, String> eventMaps = (HashMap<String, String>) event;

                                        Gson gson = new Gson();
                                        JsonObject payloadJson = null;
                                        if (eventMaps.containsKey("payload")) {
                                            payloadJson = gson.toJsonTree(eventMaps.get("payload")).getAsJsonObject();
                                        } else {
                                            // A map without "payload" still notifies listeners,
                                            // with an empty object.
                                            payloadJson = new JsonObject();
                                        }

                                        if (subscribers != null && subscribers.get(topicName) != null) {
                                            callWampResultListenersOnSuccess(payloadJson, subscribers.get(topicName));
                                        }
                                    } else {
                                        // Any other event type is dropped, with a log line only in
                                        // debug mode.
                                        if (GetSocial.isDebugModeOn()) {
                                            Log.d(TAG, "Wrong realtime object:" + event.getClass());
                                        }
                                    }
                                } catch (JsonParseException e) {
                                    Log.e(TAG, "Exception parsing JSON payload: " + e);
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(final Throwable throwable) {
                                // Stream errors reach only the listener passed to this subscribe()
                                // call, not the topic's list.
                                if (listener.isListenOnMainThread()) {
                                    runOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onFailure(throwable.getMessage());
                                        }
                                    });
                                } else {
                                    listener.onFailure(throwable.getMessage());
                                }
                            }
                        }));
                    }
                }
            });
        }
    }

    /**
     * Unsubscribes and forgets the stored handle if there is one, then forgets the topic's
     * listeners; an unknown topic changes nothing.
     */
    public void unsubscribe(final String topicName) {
        Subscription subscription = subscriptions.get(topicName);
        if (subscription != null) {
            subscription.unsubscribe();
            subscriptions.remove(topicName);
        }
        subscribers.remove(topicName);
    }

    /**
     * Registers "pri/subscriber/<user guid>", so guid "u1" gives "pri/subscriber/u1"; it needs the
     * USER entity in Session, which authenticateWamp stores just before this is called.
     */
    final void registerRPCwithWampServer(WampClient client) {
        final String sessionProcedureName = String
            .format("pri/subscriber/%s", Session.getInstance().get(Session.Entity.Type.USER).getGuid());

        Subscription subscription = client.registerProcedure(sessionProcedureName).subscribe(new Action1<Request>() {
            @Override
            public void call(Request request) {
                // Only one consumer answers: the live chat subscriber gets the request, and
                // otherwise the request's reply subject receives an error so the remote caller
                // gets a reply.
                if (chatMessageSubscriber != null && !chatMessageSubscriber.isUnsubscribed()) {
                    chatMessageSubscriber.onNext(request);
                } else {
                    if (wampClient != null && request != null && request.replySubject() != null) {
                        request.replySubject().onError(new Exception("No one to deliver the message"));
                    }
                }

                // Whoever answered, every live RPC listener also receives the request's arguments,
                // on the thread it asked for.
                if (rpcRequestListeners != null) {
                    // A copy, so a listener may add or remove listeners while this loop runs.
                    List<WeakReference<WAMPResultListener>> rpcListenerList = new ArrayList<>(rpcRequestListeners);
                    for (WeakReference<WAMPResultListener> listenerRef : rpcListenerList) {
                        // Cleared references are skipped here but not removed from
                        // rpcRequestListeners.
                        if (listenerRef.get() != null) {
                            final WAMPResultListener listener = listenerRef.get();
                            if (listener != null) {
                                final JsonObject json = request.arguments();
                                if (listener.isListenOnMainThread()) {
                                    runOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onSuccess(json);
                                        }
                                    });
                                } else {
                                    listener.onSuccess(json);
                                }
                            }
                        }

                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // Registration errors are only logged, and only in debug mode; the connection
                // stays up without the procedure.
                if (GetSocial.isDebugModeOn()) {
                    Log.e(TAG, "unable to register procedure: " + sessionProcedureName, throwable);
                }
            }
        });

        // Stored so that disconnect() forgets it together with the topic handles.
        procedures.put(sessionProcedureName, subscription);
    }

    /**
     * Sends the state to every observer that is still subscribed and removes the others during the
     * same pass through the iterator.
     */
    final void emitCurrentState(ConnectionState connectionState) {
        if (connectionStateSubscribers != null) {
            final Iterator<Subscriber<? super ConnectionState>> iterator = connectionStateSubscribers.iterator();
            while (iterator.hasNext()) {
                Subscriber<? super ConnectionState> subscriber = iterator.next();
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(connectionState);
                } else {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Each subscriber is added to the shared list and immediately receives the current state,
     * which may be CONNECTING; after that it hears CONNECTED on authentication and DISCONNECTED
     * when a connected client is dropped.
     */
    public Observable<ConnectionState> getConnectionState() {
        return Observable.create(new Observable.OnSubscribe<ConnectionState>() {
            @Override
            public void call(final Subscriber<? super ConnectionState> subscriber) {
                if (connectionStateSubscribers == null) {
                    connectionStateSubscribers = new ArrayList<>();
                }
                connectionStateSubscribers.add(subscriber);
                subscriber.onNext(currentState);
            }
        });
    }
}

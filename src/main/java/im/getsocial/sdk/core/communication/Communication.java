package im.getsocial.sdk.core.communication;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.communication.wamp.WAMPResultListener;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Internet;
import im.getsocial.sdk.core.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * This class performs all communication with the GetSocial server.
 * If the implementing class is GET, it is also responsible for making use of the cache and retrieving items from it.
 * The Communication implementer can also specify whether the response should be cached for future retrieval.
 * <p/>
 * This is an abstract class, implementers must implement the getUrl() method.
 */

public abstract class Communication implements Runnable {
    /**
     * Connection timeout for the HttpUrlConnection built into Android
     */
    protected static final int CONNECTION_TIMEOUT = 8192;
    /**
     * Read timeout for the HttpUrlConnection built into Android
     */
    protected static final int READ_TIMEOUT = 8192;
    /**
     * Size of the buffer used other than for real time communication
     */
    protected static final int BUFFER_SIZE = 8192;
    /**
     * Shared by all instances and bumped once per construction, so the first instance is tagged
     * "Communication 1", the second "Communication 2", and so on.
     */
    private static int count = 0; // To display number of instances
    /**
     * Tag used for logging
     */
    protected String tag = "Communication " + (++count);

    /**
     * Enum used to specify HTTP method
     */
    public enum Method {
        GET,
        POST,
        PUT,
        DELETE
    }

    /**
     * HTTP code of the server's response
     */
    protected int responseCode;

    /**
     * Body of the server's response stored as an array of bytes to support dealing with various
     * types of content.
     *
     * @see #getResponseBodyAsString()
     */
    byte[] responseBody;
    /**
     * HTTP response body as a JSON Object. Being built from the responseBody byte array.
     */
    private JsonObject responseBodyAsJSONObject;
    /**
     * HTTP response message
     */
    private String responseMessage;
    /**
     * CommunicationObserver that is notified when the communication is complete
     */
    CommunicationObserver observer;
    /**
     * The HTTP method of the request. Defaults to {@link Method#GET}.
     */
    private Method method = Method.GET;
    /**
     * Headers of the request
     */
    private Map<String, String> headers = new HashMap<String, String>();
    /**
     * String body of the request
     */
    private String requestBody;
    /**
     * Specifies whether the cache should be tried first. Default is <b>false</b>
     */
    protected boolean preferCache = false;

    /**
     * Specifies whether the cache should be used to read
     */
    private boolean useCacheRead = true;
    /**
     * Specifies whether the response should be cached. Default is <b>false</b>
     */
    private boolean shouldCache = false;
    /**
     * Specifies if wamp request is being used
     */
    private boolean WAMPRequest = false;
    /**
     * Specifies whether the last response came from the cache
     */
    private boolean responseCameFromCache;
    /**
     * Specifies whether a cached response has been marked to be refreshed from the server
     */
    private boolean refresh;

    /**
     * GETTERS and SETTERS
     */

    public Method getMethod() {
        return method;
    }

    public String getRequestBody() {
        return requestBody;
    }

    protected void setMethod(Method method) {
        this.method = method;
    }

    /**
     * Add a header to the HTTP request
     *
     * @param name  The name of the header
     * @param value The corresponding value for the header
     */
    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Set the body for the HTTP request.
     *
     * @param requestBody The string body of the request
     */
    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    /**
     * Add a {@link CommunicationObserver} that will respond to the completion of the HTTP communication
     *
     * @param observer The CommunicationObserver to add
     */
    public void setObserver(CommunicationObserver observer) {
        this.observer = observer;
    }

    /**
     * Sets whether the cache should be tried first in case of the HTTP method being {@link Method#GET}
     *
     * @param preferCache Whether the cache should be tried first
     */
    public void setPreferCache(boolean preferCache) {
        this.preferCache = preferCache;
    }

    /**
     * Sets whether the cache should be read
     *
     * @param useCacheRead Whether the cache should be used for reading
     */
    public void setUseCacheRead(boolean useCacheRead) {
        this.useCacheRead = useCacheRead;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public byte[] getResponseBody() {
        return responseBody;
    }

    /**
     * Get the HTTP response body as a string
     *
     * @return The HTTP response body as a string
     */
    public String getResponseBodyAsString() {
        // A null body yields placeholder text instead of null, so callers logging the body never
        // get null.
        return (responseBody == null) ? "Communications Error" : new String(responseBody);
    }

    /**
     * Builds the JSON object from the response body as a byte array.
     *
     * @return JSONObject from the response body
     */
    public JsonObject getResponseBodyAsJSONObject() {
        // The body is parsed on the first call and the same object is returned on every later
        // call, until run() or communicate() fetches a new body.
        if (responseBodyAsJSONObject == null) {
            try {
                // A null responseBody makes new String throw NullPointerException.
                // GetSocialResponseObserver catches that case and turns it into a failure.
                responseBodyAsJSONObject = GsonHelper.parse(new String(responseBody, "UTF-8")).getAsJsonObject();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                throw new ParsingException(e);
            }
        }

        return responseBodyAsJSONObject;
    }

    /**
     * Sets whether the request is sent over WAMP instead of HTTP
     *
     * @param wampRequest <b>True</b> if the WAMP request is to be used, <b>false</b> for HTTP
     */
    public void setWAMPRequest(boolean wampRequest) {
        WAMPRequest = wampRequest;
    }

    public boolean isWAMPRequest() {
        return WAMPRequest;
    }

    /**
     * Try to get the cache content for this request.
     * This only applies for GET requests.
     *
     * @return Whether the cache was hit or miss
     */
    public boolean tryCache() {
        boolean cacheHit = false;
        // Only GET requests with cache reading enabled consult the cache. Every other request
        // reports a miss without touching it.
        if (this.method == Method.GET && useCacheRead) {
            try {
                responseBody = Cache.getInstance().retrieve(this);
                // Entries are only stored when shouldCache() holds, which requires a 200, so a hit
                // can safely report 200.
                responseCode = 200; // We assume 200, since only positive responses get cached
                cacheHit = true;
                Log.i(tag, "Cache hit for %s", getUrl());
            } catch (Cache.NoSuchEntryException e) {
                Log.i(tag, "Cache miss for %s", getUrl());
            }
        }
        return cacheHit;
    }

    /**
     * Communicate with the server. The communication will happen as soon as
     * the method is called, on the calling thread.
     *
     * @param observer The {@link CommunicationObserver} that will respond to the result of the
     *                 operation.
     */
    public void communicate(CommunicationObserver observer) {
        responseBodyAsJSONObject = null;
        // Both preconditions are checked before any network work. Either one failing is reported
        // through the given observer, never thrown.
        if (!Internet.isConnected()) {
            Log.v(tag, "No Internet connectivity.");
            observer.callOnFailure(this);
            return;
        }

        if (!GetSocial.getInstance().isInitialized()) {
            Log.v(tag, "GetSocial has not been initialised.");
            observer.callOnFailure(this);
            return;
        }

        if (isWAMPRequest()) {
            doWAMPRequest(observer);
        } else {
            doHTTPRequest(observer);
        }
    }

    /**
     * Any HTTP status, including 4xx and 5xx, ends in callOnComplete with responseCode set. Only
     * exceptions such as a bad URL, a timeout or an I/O error end in callOnFailure.
     */
    private void doHTTPRequest(final CommunicationObserver observer) {
        Log.i(tag, "Communicating with %s", getUrl());
        boolean completeOK = false;

        try {
            // Initialise HTTP URL connection
            URL url = new URL(getUrl());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            // Method to invoke
            connection.setRequestMethod(method.toString());

            /* Set timeouts
             * The connect timeout is the timeout for the network layer.
             * The read timeout is the timeout for reading input streams.
             */
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            // Both timeouts are in milliseconds, so each limit is about 8 seconds.
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setDoInput(true);

            // Request headers
            if (!headers.isEmpty()) {
                for (String header : headers.keySet()) {
                    connection.addRequestProperty(header, headers.get(header));
                }
            }

            Log.d(tag, connection.getRequestProperties().toString());

            // HTTP request body
            if (requestBody != null && (requestBody.length() > 0)) {
                // The declared length must equal the bytes actually written, or the connection
                // fails. The length is taken from the platform-default encoding of the body.
                byte[] bytesToWrite = requestBody.getBytes();
                String length = Integer.toString(bytesToWrite.length);
                Log.d(tag, "Writing " + length + " bytes to stream.");
                Log.v(tag, requestBody);
                // Output must be enabled and the fixed length set before getOutputStream() opens
                // the connection.
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bytesToWrite.length);
                OutputStream os = connection.getOutputStream();
                Utilities.writeStream(os, requestBody, BUFFER_SIZE);
            }
            // This call sends the request if it is not yet sent, and blocks until the status line
            // arrives or a timeout fires.
            responseCode = connection.getResponseCode();
            responseMessage = connection.getResponseMessage();
            Log.i(tag, responseCode + " " + responseMessage);

            try {
                // Response body
                InputStream is = connection.getInputStream();
                responseBody = Utilities.readStream(is);
                Log.d(tag, "Read " + responseBody.length + " bytes");
            } catch (IOException e) {
                // Timeouts, and any read error on a status below 400, propagate to the outer catch
                // and become a failure. On an error status (400 and up), a read error only means
                // there is no body.
                if (e instanceof InterruptedIOException || responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                    throw e;
                }

                Log.d(tag, "Nothing to read");
            }

            connection.disconnect();

            completeOK = true;
        } catch (Exception e) {
            Log.w(tag, e, e.getClass().getSimpleName());
        }
        if(completeOK) {
            observer.callOnComplete(this);
        } else {
            observer.callOnFailure(this);
        }
    }

    /**
     * The request body must be a JSON object string, and getUrl() is passed as the RPC name. If
     * parsing fails, argsKW stays null, headers are skipped and the call is still made.
     */
    private void doWAMPRequest(final CommunicationObserver observer) {
        Log.i(tag, "Communicating with %s", getUrl());
        JsonObject argsKW = null;

        if (requestBody != null && (requestBody.length() > 0)) {
            try {
                argsKW = GsonHelper.parse(requestBody).getAsJsonObject();
            } catch (ParsingException e) {
                e.printStackTrace();
            }
        } else {
            // An empty body becomes an empty object so that headers can still be attached to it.
            argsKW = new JsonObject();
        }

        if (headers.size() > 0 && argsKW != null) {
            JsonObject headersJSONObject = new JsonObject();
            // Headers travel inside the arguments under "headers". This replaces any "headers"
            // member the body already had.
            argsKW.add("headers", headersJSONObject);
            for (String name : headers.keySet()) {
                headersJSONObject.addProperty(name, headers.get(name));
            }
        }

        Log.d(tag, "Arguments kw: " + argsKW);

        GSWAMPClient.getInstance().callRPC(getUrl(), argsKW, new WAMPResultListener(false) {
            @Override
            public void onSuccess(JsonObject kw) {
                try {
                    Gson gson = GsonHelper.getGson();
                    responseBody = gson.toJson(kw).getBytes();
                    // WAMP has no HTTP status, so success is recorded as 200. That lets
                    // shouldCache() and the API-level checks treat it as OK.
                    responseCode = 200;
                    observer.callOnComplete(Communication.this);
                } catch (JsonParseException e) {
                    observer.callOnFailure(Communication.this);
                }
            }

            @Override
            public void onFailure(String message) {
                observer.callOnFailure(Communication.this);
            }
        });
    }

    /**
     * This only takes effect when the last run was served from the cache. It turns off cache reads
     * so the next run() goes to the network. Once set, refresh stays true for this instance.
     */
    public boolean forceRefresh() {
        if (responseCameFromCache) {
            preferCache = false;
            useCacheRead = false;
            refresh = true;
        }
        return refresh;
    }

    @Override
    public void run() {
        // Reset on every run, so forceRefresh() always reflects the latest run only.
        responseCameFromCache = false;
        responseBodyAsJSONObject = null;
        String url = getUrl();
        // Check if the URL is valid
        if (!isWAMPRequest()) {
            try {
                new URL(getUrl());
            } catch (Exception e) {
                url = null;
            }
        }
        if (url != null) {
            boolean cacheHit = false;
            if (preferCache) {
                // If preferCache is true, try to use the cache (only GET requests are read from it)
                cacheHit = tryCache();
                responseCameFromCache = cacheHit;
            }

            if (cacheHit) {
                if (observer != null) observer.callOnComplete(this);
            } else {
                // This wrapper stores successful responses before notifying the caller's observer.
                // The caller's observer may be null, so every call to it is guarded.
                communicate(new CommunicationObserver(false) {
                    @Override
                    protected void onComplete(Communication communication) {
                        // A non-200 completion is passed on without being cached.
                        if (!shouldCache()) {
                            if (observer != null) observer.callOnComplete(Communication.this);
                            return;
                        }
                        // Cache the object for future retrieval
                        boolean success = Cache.getInstance().store(Communication.this);
                        // A failed store is not an error. Completion is still reported either way.
                        if (success) {
                            Log.v(tag, "Communication cached for future retrieval.");
                        }
                        if (observer != null) observer.callOnComplete(Communication.this);
                    }

                    @Override
                    protected void onFailure(Communication communication) {
                        if (observer != null) observer.callOnFailure(Communication.this);
                    }
                });
            }
        } else {
            Log.w(tag, "Can't communicate with a null URL");
            if (observer != null) observer.callOnFailure(this);
        }
    }

    /**
     * Set whether the response should be cached for faster future retrieval. The caching operation
     * will take place only if the response code from the communication is OK (200)
     *
     * @param shouldCache Whether the response should be cached
     */
    public void setShouldCache(boolean shouldCache) {
        this.shouldCache = shouldCache;
    }

    /**
     * Check whether the response should be cached as specified with {@link #setShouldCache(boolean)}.
     * The result of the communication also needs to be successful, that is, a response code of 200.
     *
     * @return Whether the response should be cached
     */
    protected boolean shouldCache() {
        // The status must be exactly 200, so responses such as 201 or 204 are never cached.
        return shouldCache && responseCode == 200;
    }

    /**
     * Get the URL for the HTTP request.
     * Should be implemented in the classes that extend Communication
     *
     * @return The URL for the HTTP request as a String
     */
    public abstract String getUrl();
}

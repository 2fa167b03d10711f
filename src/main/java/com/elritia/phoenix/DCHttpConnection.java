package com.elritia.phoenix;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DCHttpConnection
 */
public class DCHttpConnection implements Runnable {

    /** HTTP Connection request options */
    public enum HTTP_METHODS {
        METHOD_NONE("NONE"),
        METHOD_POST("POST"),
        METHOD_GET("GET"),
        METHOD_PUT("PUT");

        private final String mMethod;

        HTTP_METHODS(String mMethod) {
            this.mMethod = mMethod;
        }

        public final String getValue() {
            return mMethod;
        }
    }

    /** Connection states determine whether we call back to native and whether to retrieve the data */
    public enum CONNECTION_STATE {
        CONNECTION_ERROR(-1),
        CONNECTION_IN_PROGRESS(0),
        CONNECTION_FINISHED_FAILED(1),
        CONNECTION_FINISHED_SUCCESS(2);

        private final int mID;
        CONNECTION_STATE(int inValue) {
            mID = inValue;
        }
        public final int getValue() {
            return mID;
        }
    }

    private final int mID;
    private final HTTP_METHODS mMethod;
    private final String mURL;
    private final byte[] mHeaders;
    private final byte[] mData;
    private int mTimeout;
    private long mConnectionStart;
    private byte[] mReceivedData;
    private int mReceivedDataLength;
    private volatile CONNECTION_STATE mState = CONNECTION_STATE.CONNECTION_IN_PROGRESS;
    private String[] mReceivedHeaders;
    private volatile boolean mCancel;
    private boolean mCallNative;
    private Thread mThread;

    /**
     * Constructor
     * @param inID The connection ID
     * @param inURL The URL
     * @param inMethod HTTP method as int
     * @param inHeaders Headers
     * @param inData Data for POST/PUT
     * @param inTimeout Timeout value in milliseconds
     * @param inCallNative Whether we should call back to native
     */
    public DCHttpConnection(
            final int inID,
            final String inURL,
            final int inMethod,
            final byte[] inHeaders,
            final byte[] inData,
            final int inTimeout,
            final boolean inCallNative) {
        mID = inID;
        mURL = inURL;
        mMethod = HTTP_METHODS.values()[inMethod];
        mHeaders = inHeaders;
        mData = inData;
        mTimeout = inTimeout;
        mReceivedData = null;
        mReceivedDataLength = 0;
        mCancel = false;
        mCallNative = inCallNative;
        mThread = new Thread(this);
    }

    /**
     * Get the ID of this connection
     * @return The ID of this connection, copied in from the request
     */
    public int getID() {
        return mID;
    }

    /**
     * Get the state of this connection
     * @return The connection state
     */
    public CONNECTION_STATE getState() {
        // Only a connection still running times out; a finished one keeps its result.
        if (mState == CONNECTION_STATE.CONNECTION_IN_PROGRESS && isTimeout())
            return CONNECTION_STATE.CONNECTION_ERROR;

        return mState;
    }

    /**
     * Determines whether the connection should timeout
     * @return True if the connection should timeout
     */
    public boolean isTimeout() {
        return System.currentTimeMillis() - mConnectionStart >= mTimeout;
    }

    /**
     * Get the received data
     * @return The received data
     */
    public byte[] getReceivedData() {
        byte[] receivedData = null;

        switch(mState) {
            case CONNECTION_FINISHED_SUCCESS:
                receivedData = mReceivedData;
                break;
            default:
                break;
        }

        return receivedData;
    }

    /**
     * Get the received data length
     * @return The received data length
     */
    public int getReceivedDataLength() {
        int receivedDataLength = 0;

        switch(mState) {
            case CONNECTION_FINISHED_SUCCESS:
                receivedDataLength = mReceivedDataLength;
                break;
            default:
                break;
        }

        return receivedDataLength;
    }

    /**
     * Get the received headers
     * @return Received headers
     */
    public String[] getReceivedHeaders() {
        String[] receivedHeaders = null;

        switch(mState) {
            case CONNECTION_FINISHED_SUCCESS:
                receivedHeaders = mReceivedHeaders;
                break;
            default:
                break;
        }

        return receivedHeaders;
    }

    /**
     * Returns whether we should call back to native when this request finishes
     * @return true if native needs to be called when processing is done
     */
    public boolean shouldCallNative() {
        return mCallNative;
    }

    /**
     * Clears our data structures
     */
    public void clear() {
        mReceivedData = null;
        mReceivedDataLength = 0;
        mThread = null;
    }

    /**
     * Starts the connection
     */
    public void start() {
        // Register the start time and delegate to a thread
        mConnectionStart = System.currentTimeMillis();
        mThread.start();
    }

    /**
     * Stops the connection
     */
    public void stop() {
        mCancel = true;
    }

    /**
     * Runs the connection
     */
    @Override
    public void run() {
        HttpURLConnection connection = null;
        OutputStream out = null;
        InputStream in = null;

        try {
            URL url = new URL(mURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(mTimeout);
            connection.setReadTimeout(mTimeout);
            connection.setDoInput(true);        // Read
            connection.setUseCaches(false);     // Nullify cache policy
            connection.setRequestMethod(mMethod.getValue());
            // Write headers
            if (mHeaders != null) {
                Pattern pattern = Pattern.compile("([^:\\r\\n]+):[ \\t]*([^\\r\\n]*)");  // Regex for header loop: one "Name: value" a line
                Matcher matcher = pattern.matcher(new String(mHeaders));
                while (matcher.find()) {
                    connection.addRequestProperty(matcher.group(1), matcher.group(2));
                }
            }

            // Post or Put data
            if (mData != null) {
                connection.setDoOutput(true);
                // Set content length
                connection.addRequestProperty("Content-Length", "" + mData.length);
                // Write data
                out = connection.getOutputStream();
                out.write(mData);
                out.flush();
            }

            // Connect
            int responseCode = -1;
            try {
                responseCode = connection.getResponseCode();
            } catch(Exception ignored) {
            }

            // Cancelled?
            if (mCancel) {
                mState = CONNECTION_STATE.CONNECTION_FINISHED_FAILED;
                return; // Exit
            }

            // Fetch header values
            mReceivedHeaders = null;
            Map<String, List<String>> headerFields = connection.getHeaderFields();
            if (headerFields != null) {
                mReceivedHeaders = new String[headerFields.size() * 2];	// field and value
                int headerIndex = 0;
                for (Map.Entry<String, List<String>> headerField : headerFields.entrySet()) {
                    String headerFieldName = headerField.getKey();
                    String headerFieldValue = TextUtils.join(", ", headerField.getValue());

                    // Dictionary
                    mReceivedHeaders[headerIndex] = headerFieldName;
                    mReceivedHeaders[headerIndex + 1] = headerFieldValue;
                    headerIndex += 2;
                }
            }

            // Read data
            if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                in = connection.getInputStream();
            } else {
                in = connection.getErrorStream();
                if (in == null)     // No body sent with the error status
                    in = new ByteArrayInputStream(new byte[0]);
            }

            int totalBytesRead = 0;
            int bytesRemaining = 4096;

            mReceivedData = new byte[4096];

            int length = 0;
            while ((length = in.read(mReceivedData, totalBytesRead, bytesRemaining)) >= 0) {
                totalBytesRead += length;
                bytesRemaining -= length;

                if (bytesRemaining <= 0) {
                    // Need to resize the byte array
                    byte[] oldReceivedData = mReceivedData;
                    bytesRemaining = 4096;
                    mReceivedData = new byte[totalBytesRead + bytesRemaining];
                    System.arraycopy(oldReceivedData, 0, mReceivedData, 0, totalBytesRead);
                }
            }

            // Set the length of the completed buffer
            mReceivedDataLength = totalBytesRead;

            // Close input
            in.close();
            in = null;

            mState = CONNECTION_STATE.CONNECTION_FINISHED_SUCCESS;
        } catch (Exception e) {
            mState = CONNECTION_STATE.CONNECTION_FINISHED_FAILED;
        } finally {
            // Clean up
            if (out != null) try { out.close(); } catch (Exception ignored) {}
            if (in != null) try { in.close(); } catch (Exception ignored) {}
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

package com.elritia.phoenix;

import android.util.SparseArray;

import java.util.ArrayList;

/**
 * Manages http connections (DCHttpConnection)
 */
public class DCHttpManager {
    private SparseArray<DCHttpConnection> mConnections;
    private ArrayList<Integer> mRemoveList;
    private int mCumulativeID;

    /**
     * Constructor
     */
    public DCHttpManager() {
        mConnections = new SparseArray<>();
        mRemoveList = new ArrayList<>();
        mCumulativeID = 0;
        nativeInit();
    }

    /**
     * Pump all active connections
     */
    public void pump() {
        final int connectionCount = mConnections.size();
        for (int i = 0; i < connectionCount; ++i) {
            final int connectionID = mConnections.keyAt(i);
            final DCHttpConnection connection = mConnections.get(connectionID);
            if (connection == null) continue;

            switch (connection.getState()) {
                case CONNECTION_IN_PROGRESS: {
                    // Do nothing
                    break;
                }
                case CONNECTION_ERROR:
                case CONNECTION_FINISHED_FAILED:
                    // Fall through
                    {
                    // Stop and delete this instance
                    connection.stop();
                    // Callback
                    if (connection.shouldCallNative()) {
                        nativeOnConnectionFailed(connectionID);
                    }
                    mRemoveList.add(connectionID);
                }
                break;
                case CONNECTION_FINISHED_SUCCESS: {
                    // Callback
                    if (connection.shouldCallNative()) {
                        nativeOnConnectionComplete(
                                connectionID,
                                connection.getReceivedData(),
                                connection.getReceivedDataLength(),
                                connection.getReceivedHeaders());
                    }
                    // Clear and delete this instance
                    connection.clear();
                    mRemoveList.add(connectionID);
                }
                break;
            }
        }

        if (!mRemoveList.isEmpty()) {
            for (Integer connectionID : mRemoveList) {
                mConnections.remove(connectionID);
            }
            mRemoveList.clear();
        }
    }

    /**
     * Request a connection
     *
     * @param inURL      The URL
     * @param inMethod   HTTP method given as int
     * @param inHeaders  Headers
     * @param inData     Data for POST/PUT
     * @param inTimeout  Timeout value in milliseconds
     * @param inCallNative Set to true to indicate this connection should call back into native upon completion
     * @return Internal ID of the request for querying status later
     */
    public int request(String inURL,
                       int inMethod,
                       byte[] inHeaders,
                       byte[] inData,
                       int inTimeout,
                       boolean inCallNative) {
        // Get cumulative ID
        int cumulativeID = mCumulativeID;
        ++mCumulativeID;

        // Create connection
        DCHttpConnection connection = new DCHttpConnection(cumulativeID, inURL, inMethod, inHeaders, inData, inTimeout, inCallNative);
        connection.start();
        // Add to sparse array
        mConnections.put(cumulativeID, connection);

        return cumulativeID;
    }

    /**
     * Cancel a query
     *
     * @param inConnectionID The connection ID
     */
    public void cancel(int inConnectionID) {
        DCHttpConnection connection = mConnections.get(inConnectionID);
        if (connection != null) {
            connection.stop();
            mConnections.remove(inConnectionID);
        }
    }

    /**
     * Get status of a connection
     *
     * @param inConnectionID The connection ID
     * @return The connection state as int
     */
    public int status(int inConnectionID) {
        DCHttpConnection connection = mConnections.get(inConnectionID);

        return connection != null ? connection.getState().getValue() : DCHttpConnection.CONNECTION_STATE.CONNECTION_ERROR.getValue();
    }

    /**
     * Request a connection state
     * @return the state, taken from the licensing system
     */
    public static int requestConnect() {
        DCCore core = DCCore.getInstance();
        if (core != null) {
            DCLicensing licensing = core.getDCLicensing();
            if (licensing != null) {
                return licensing.getLicensingState();
            }
        }
        return 0;
    }

    /**
     * Native init
     */
    private native void nativeInit();

    /**
     * Notify native of a completed connection success
     */
    private native void nativeOnConnectionComplete(int inConnectionID,
                                                   byte[] inReceivedData,
                                                   int inReceivedDataLength,
                                                   String[] inReceivedHeaders
    );

    /**
     * Notify native of a completed connection failure
     */
    private native void nativeOnConnectionFailed(int inConnectionID);
}

/*
 * Feeds the expansion-file downloader service the public key and salt from the app's Google
 * licensing object and names its alarm receiver class.
 */
package com.elritia.phoenix;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class FileDownloaderService extends DownloaderService {
    @Override
    public String getPublicKey() {
        DCCore core = DCCore.getInstance();

        // Returns null when the core or its licensing object is not available.
        if (core != null) {
            DCLicensingGoogle licensing = (DCLicensingGoogle)core.getDCLicensing();

            if (licensing != null) {
                return licensing.getPublicKey();
            }
        }

        return null;
    }

    @Override
    public byte[] getSALT() {
        DCCore core = DCCore.getInstance();
        
        if (core == null) {
            return null;
        }
        
        DCLicensingGoogle licensing = (DCLicensingGoogle)core.getDCLicensing();

        if (licensing == null) {
            return null;
        }

        // The salt comes from a static getter but is returned only when a licensing instance
        // exists.
        return DCLicensingGoogle.getSalt();
    }

    @Override
    public String getAlarmReceiverClassName() {
        return FileDownloaderAlarmReceiver.class.getName();
    }
}

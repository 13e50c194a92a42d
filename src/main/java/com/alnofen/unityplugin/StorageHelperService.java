/*
 * Measures device storage. The constructor lists the storage volumes once, keeping the primary
 * volume's UUID and a list of the others, and the getters ask the storage stats service for total
 * or free bytes per UUID. Each byte count is converted to gigabytes using a base of 1024 or 1000,
 * chosen by GetStorageSizePresentation, and the result is truncated to a whole number. The
 * managers are obtained only on Android Q and later. Below that they stay null, and every storage
 * getter returns -1 or a list holding one -1. The file-size method is separate and uses only the
 * file's length.
 */
package com.alnofen.unityplugin;

import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

public class StorageHelperService {
    private Context _currentContext;
    private StorageStatsManager _storageStatsManager;
    private StorageManager _storageManager;
    /**
     * Stays null if no volume reports itself as primary; otherwise it holds that volume's mapped
     * UUID.
     */
    private UUID _primaryStorageUUID;
    /**
     * Filled in the order getStorageVolumes returns volumes. Each index in the two external size
     * lists therefore refers to the same volume.
     */
    private ArrayList<UUID> _lsExternalStorageUUID = new ArrayList<>();
    public final String TAG = "StorageHelperService";

    enum StorageSizePresentation {
        Binary,   // Mi, Gi, Ti, ...
        Decimal   // M, G, T, ...
    }

    public StorageHelperService(Context context) {
        this._currentContext = context;

        // Below Q, every field except the context stays null, and the getters test those nulls to
        // return -1.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this._storageStatsManager =
                    (StorageStatsManager)this._currentContext.getSystemService(Context.STORAGE_STATS_SERVICE);

            this._storageManager =
                    (StorageManager)this._currentContext.getSystemService(Context.STORAGE_SERVICE);

            for (StorageVolume storageVolume : this._storageManager.getStorageVolumes()) {
                UUID uuid;
                String uuidString = storageVolume.getUuid();
                String volumeState = storageVolume.getState();
                // A volume without a UUID string is mapped to UUID_DEFAULT, because
                // UUID.fromString cannot take null. A portable card's short id such as "1234-ABCD"
                // is no UUID string either; it gets a name-based UUID, which the stats manager does
                // not know, so that card's sizes read -1.
                if (uuidString == null) {
                    uuid = StorageManager.UUID_DEFAULT;
                }
                else {
                    try {
                        uuid = UUID.fromString(uuidString);
                    } catch (IllegalArgumentException ex) {
                        uuid = UUID.nameUUIDFromBytes(uuidString.getBytes());
                    }
                }

                String storageVolumeLog = "uuid=" + uuidString + " state=" + volumeState + " isPrimary=" + storageVolume.isPrimary();
                Log.d(TAG, storageVolumeLog);

                // The primary volume is kept apart, so the list holds only non-primary volumes. No
                // state filter is applied, so unmounted volumes are included too.
                if(storageVolume.isPrimary()) {
                    this._primaryStorageUUID = uuid;
                    continue;
                }

                this._lsExternalStorageUUID.add(uuid);
            }
        }
    }

    public float GetPrimaryTotalSizeInGb() {
        if((_storageManager == null) || (_storageStatsManager == null)) {
            return -1;
        }

        return GetTotalSizeInGb(_primaryStorageUUID);
    }

    public float GetPrimaryFreeSizeInGb() {
        if((_storageManager == null) || (_storageStatsManager == null)) {
            Log.d(TAG, "GetPrimaryFreeSizeInGb: Unsupported Android SDK");
            return -1;
        }

        return GetFreeSizeInGb(_primaryStorageUUID);
    }

    public ArrayList<Float> GetListExternalTotalSizeInGb() {
        ArrayList<Float> lsResult = new ArrayList<>();
        if((_storageManager == null) || (_storageStatsManager == null)) {
            Log.d(TAG, "GetListExternalTotalSizeInGb: Unsupported Android SDK");
            // A single -1 entry signals an unsupported SDK. An empty list instead means there are
            // no non-primary volumes.
            lsResult.add(-1f);
            return lsResult;
        }

        for(UUID externalUuid:
            _lsExternalStorageUUID) {

            // A volume the stats service cannot read adds -1 at its position, which keeps
            // positions aligned with the UUID list.
            float externalTotalSize = GetTotalSizeInGb(externalUuid);
            lsResult.add(externalTotalSize);
        }

        return lsResult;
    }

    public ArrayList<Float> GetListExternalFreeSizeInGb() {
        ArrayList<Float> lsResult = new ArrayList<>();
        if((_storageManager == null) || (_storageStatsManager == null)) {
            Log.d(TAG, "GetListExternalTotalSizeInGb: Unsupported Android SDK");
            lsResult.add(-1f);
            return lsResult;
        }

        for(UUID externalUuid: 
            _lsExternalStorageUUID) {
            
            float externalFreeSize = GetFreeSizeInGb(externalUuid);
            lsResult.add(externalFreeSize);
        }

        return lsResult;
    }

    public float GetFileSizeInMb(String filePath) {
        long fileSizeInBytes = new File(filePath).length();
        // Example: 5,242,880 bytes gives 5.0. File.length returns 0 for a missing path, so a
        // missing file reads 0 rather than -1.
        float result = fileSizeInBytes / 1024f / 1024f;
        Log.d(TAG, "GetFileSizeInMb: filePath=" + filePath + " sizeInMb=" + result);
        return result;
    }

    private float GetTotalSizeInGb(UUID uuid) {
        // Below Q this returns -1 on its own, without relying on the caller's null checks.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Log.d(TAG, "GetTotalSizeInGb: Unsupported Android SDK");
            return -1f;
        }

        try {
            long totalSizeInBytes = _storageStatsManager.getTotalBytes(uuid);
            // The base is chosen from this byte count alone, so the total and free sizes of the
            // same volume can use different bases.
            StorageSizePresentation storageSizePresentation = GetStorageSizePresentation(totalSizeInBytes);
            long storageBaseSize = GetBaseSizeByPresentation(storageSizePresentation);
            String uuidString = String.valueOf(uuid);
            // Integer division truncates before the float is returned. For example,
            // 128,000,000,000 bytes is 119 binary gigabytes, which is not a power of two, so
            // Decimal is chosen and this gives 128.
            long result = totalSizeInBytes / (storageBaseSize * storageBaseSize * storageBaseSize);
            String totalSizeLog = "GetTotalSizeInGb: UUID=" + uuidString + " totalSizeInBytes=" + totalSizeInBytes
             + " storageBaseSize=" + storageBaseSize + " result=" + result;
            Log.d(TAG, totalSizeLog);
            return result;
        }
        catch (IOException ex) {
            // Any IOException from the stats service becomes -1.
            Log.d(TAG, "GetTotalSizeInGb: failed ex=" + ex.getMessage());
            return -1f;
        }
    }

    private float GetFreeSizeInGb(UUID uuid) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return -1f;
        }

        try {
            long freeSizeInBytes = _storageStatsManager.getFreeBytes(uuid);
            StorageSizePresentation storageSizePresentation = GetStorageSizePresentation(freeSizeInBytes);
            long storageBaseSize = GetBaseSizeByPresentation(storageSizePresentation);
            String uuidString = String.valueOf(uuid);
            // Follows the same steps as the total: the base comes from the free byte count, then a
            // truncating division. Free space under 1,000,000,000 bytes therefore reads 0.
            long result = freeSizeInBytes / (storageBaseSize * storageBaseSize * storageBaseSize);
            String freeSizeLog = "GetFreeSizeInGb: UUID=" + uuidString + " freeSizeInBytes=" + freeSizeInBytes
             + " storageBaseSize=" + storageBaseSize + " result=" + result;
            Log.d(TAG, freeSizeLog);

            return result;
        }
        catch (IOException ex) {
            Log.d(TAG, "GetFreeSizeInGb: failed ex=" + ex.getMessage());
            return -1f;
        }
    }

    //Get storage size presentation type by checking value
    //If log base 2 of the GB value is a whole number, the presentation is Binary
    //Otherwise return Decimal
    private StorageSizePresentation GetStorageSizePresentation(long sizeInBytes) {
        // Counts whole binary gigabytes by integer division, so anything under 1024³ bytes becomes
        // 0.
        long sizeInGb = sizeInBytes / 1024 / 1024 / 1024;
        double logBase2OfSizeInGb = Math.log(sizeInGb) / Math.log(2);

        // For 0, Math.log gives negative infinity and the remainder is NaN, so the test fails and
        // sizes under one binary gigabyte fall to Decimal. The comparison is exact on the double,
        // so Binary is chosen only when the quotient lands exactly on a whole value.
        if((logBase2OfSizeInGb % 1) == 0) {
            return StorageSizePresentation.Binary;
        }

        return StorageSizePresentation.Decimal;
    }

    //Get base size value in byte by presentation type
    //Binary is 1024 and Decimal is 1000
    private long GetBaseSizeByPresentation(StorageSizePresentation storageSizePresentation) {
        // The initial 1024 is only a default, because both enum cases assign the value in the
        // switch.
        long baseSize = 1024;

        switch(storageSizePresentation) {
            case Binary:
                baseSize = 1024;
                break;
            case Decimal:
                baseSize = 1000;
                break;
        }

        return baseSize;
    }
}

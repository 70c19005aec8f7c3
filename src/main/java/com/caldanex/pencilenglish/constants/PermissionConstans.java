/*
 * Groups the write and read external storage permissions into one array so they can be requested
 * together.
 */
package com.caldanex.pencilenglish.constants;

import android.Manifest;

public class PermissionConstans {

    public static final String[] WRITE_READ_EXTERNAL_PERMISSION = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
}

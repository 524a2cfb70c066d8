package com.torletro.util.permission;

import android.Manifest;

/**
 * A group of runtime permissions that a feature asks for together.
 */
public enum PermissionType {
    /**
     * Reading and writing shared storage (media files, projects, captures).
     */
    STORAGE(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    final String[] permissions;

    PermissionType(String... permissions) {
        this.permissions = permissions;
    }
}

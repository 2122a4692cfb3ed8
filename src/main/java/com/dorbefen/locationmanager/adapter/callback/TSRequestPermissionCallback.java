package com.dorbefen.locationmanager.adapter.callback;

/** Answer of a permission or accuracy request, with its status code. */
public interface TSRequestPermissionCallback {
    void onSuccess(int status);
    void onFailure(int status);
}

package com.dalnorix.data.acquisition.manager2.lifecycle;

import android.content.Context;

/**
 * Watches the app's activities for the SDK.
 */
public interface ILifecycle {
    void register(Context context);

    void unregister(Context context);
}

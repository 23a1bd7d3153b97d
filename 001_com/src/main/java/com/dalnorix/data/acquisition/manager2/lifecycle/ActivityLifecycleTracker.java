/*
 * Keeps one shared tracker that attaches a single ActivityLifecycleCallbacks object to the
 * application and detaches it again. register accepts any Context and gets the Application from
 * it, then re-registers the callbacks; if the context is an Activity, it also keeps a weak
 * reference to it. unregister drops the matching references and detaches the callbacks. The
 * callback object is given this tracker, so it can reach the package-visible startedCount and
 * activityRefs fields.
 */
package com.dalnorix.data.acquisition.manager2.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ActivityLifecycleTracker extends AbsLifecycle {


  int startedCount = 0;

  private Application.ActivityLifecycleCallbacks callbacks = new ActivityCallbacks(this);
  /**
   * Weak references keep the tracker from holding activities alive. An entry whose activity has
   * been collected reads as null.
   */
  ArrayList<WeakReference<Activity>> activityRefs = new ArrayList<>();
  private static volatile ActivityLifecycleTracker instance;

  private ActivityLifecycleTracker() {
  }

  /**
   * Double-checked locking: volatile makes the instance built inside the lock visible to threads
   * that skip the lock.
   */
  public static ActivityLifecycleTracker getInstance() {
    if(instance == null) {
      synchronized (ActivityLifecycleTracker.class) {
        if (instance == null) {
          instance = new ActivityLifecycleTracker();
        }
      }
    }
    return instance;
  }


  @Override
  public void register(Context context) {
    if (context != null) {
      if(context instanceof Application){
        refreshCallbacks((Application) context);
      }else if(context instanceof Activity){
        Activity activity = (Activity) context;
        // Registering the same activity twice adds two entries. unregister removes every entry
        // that matches it.
        activityRefs.add(new WeakReference<>(activity));
        // The cast requires getApplicationContext to return an Application; otherwise it throws
        // ClassCastException.
        refreshCallbacks((Application) context.getApplicationContext());
      }else {
        refreshCallbacks((Application) context.getApplicationContext());
      }
    }
  }

  @Override
  public void unregister(Context context) {
    if (context != null) {
      if(context instanceof Application){
        ((Application) context).unregisterActivityLifecycleCallbacks(callbacks);
      }else if(context instanceof Activity){
        Activity activity = (Activity) context;
        // Walking backwards lets remove(i) shift only entries already visited, so no match is
        // skipped.
        for (int i = activityRefs.size() - 1; i >= 0; i--) {
          if (activityRefs.get(i).get() == activity) {
            activityRefs.remove(i);
          }
        }
        ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(callbacks);
      }else {
        ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(callbacks);
      }
    }
  }

  private void refreshCallbacks(Application application) {
    // Removing first means repeated register calls leave one registration instead of stacking
    // duplicate callbacks.
    application.unregisterActivityLifecycleCallbacks(callbacks);
    application.registerActivityLifecycleCallbacks(callbacks);
  }


}

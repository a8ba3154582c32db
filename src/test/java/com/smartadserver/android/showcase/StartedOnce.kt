package com.smartadserver.android.showcase

import android.app.Activity
import android.app.Application
import android.os.Bundle
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric records each activity started twice (among those started for a result and among all those started), and
 * AppHost follows both records, so it would start each activity twice. Until AppHost drops the second record itself,
 * this forgets it as soon as the activity is created. Call it before start().
 */
fun AppHost.startingEachActivityOnce(): AppHost {
    val app = RuntimeEnvironment.getApplication()
    app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, state: Bundle?) {
            if (shadowOf(app).peekNextStartedActivity()?.filterEquals(activity.intent) == true) shadowOf(app).nextStartedActivity
        }
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    })
    return this
}

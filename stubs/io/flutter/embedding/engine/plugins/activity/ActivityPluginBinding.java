// Stand-in for Flutter's ActivityPluginBinding: the activity, and the result listeners that the
// host hands each activity result to.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;
import androidx.annotation.NonNull;
import io.flutter.plugin.common.PluginRegistry;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityPluginBinding {
    private final Activity activity;
    private final List<PluginRegistry.ActivityResultListener> resultListeners = new CopyOnWriteArrayList<>();

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    @NonNull
    public Activity getActivity() {
        return activity;
    }

    /**
     * Listeners are never removed here; Flutter's binding also has removeActivityResultListener.
     */
    public void addActivityResultListener(@NonNull PluginRegistry.ActivityResultListener listener) {
        resultListeners.add(listener);
    }

    /** Called by the host when the activity gets a result; true when a listener handled it. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (PluginRegistry.ActivityResultListener listener : resultListeners) {
            handled |= listener.onActivityResult(requestCode, resultCode, data);
        }
        return handled;
    }
}

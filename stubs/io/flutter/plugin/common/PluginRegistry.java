// Stand-in for Flutter's PluginRegistry: only the activity-result listener that plugins implement.
package io.flutter.plugin.common;

import android.content.Intent;
import androidx.annotation.Nullable;

public interface PluginRegistry {
    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data);
    }
}

package app.zallenix.android;

import com.getcapacitor.BridgeActivity;

// Registers the ZalleNixNative plugin before the Capacitor bridge starts.
public class MainActivity extends BridgeActivity {
    @Override public void onCreate(android.os.Bundle savedInstanceState) {
        // Must stay above super.onCreate, which builds the bridge from registered plugins.
        registerPlugin(SKNativePlugin.class);
        super.onCreate(savedInstanceState);
    }
}

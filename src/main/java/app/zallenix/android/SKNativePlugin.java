/*
 * Keeps string values for the web layer of a Capacitor app in one lazily opened SharedPreferences
 * instance, one key per purpose. Every plugin method reads or writes through the put, get and
 * remove helpers, which all call store(), so the first access decides whether the encrypted file,
 * a recreated encrypted file or the plain fallback file backs all later calls. The widget setters
 * and the widget clear call run reloadWidgetTimelines after writing. The analytics call creates
 * and saves an install id on first use and adds the installer channel and build number from the
 * package manager.
 */
package app.zallenix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.UUID;

import org.json.JSONObject;

// Android counterpart of the Capacitor "ZalleNixNative" plugin. Holds the
// Supabase refresh token, the widget token and related values in encrypted
// preferences.
@CapacitorPlugin(name = "ZalleNixNative")
public class SKNativePlugin extends Plugin {
    /**
     * Name of the encrypted preferences file; store() deletes and recreates it if opening it
     * fails.
     */
    private static final String PREFS = "zallenix_native";
    /**
     * Plain file used only when encrypted storage still cannot be opened after a reset; values in
     * one file are not visible from the other.
     */
    private static final String PREFS_FALLBACK = "zallenix_native_plain";
    private static final String SESSION_KEY = "supabase-refresh-token";
    private static final String WIDGET_TOKEN_KEY = "widget-device-token";
    private static final String WIDGET_SERVER_KEY = "widget-server-url";
    private static final String ACTIVE_KID_KEY = "active-kid-id";
    private static final String INSTALL_KEY = "analytics-install-id";

    /**
     * Cached store; null until the first store() call, then shared by every plugin method.
     */
    private SharedPreferences prefs;

    /**
     * Synchronized so concurrent first calls open the store only once; after that the null check
     * returns the cached instance.
     */
    private synchronized SharedPreferences store() {
        if (prefs != null) return prefs;
        Context ctx = getContext();
        try {
            prefs = openEncrypted(ctx);
        } catch (Exception e) {
            // Keystore can be unavailable/corrupt; reset and retry, then fall back
            // to plain prefs so the app keeps working rather than crashing.
            try {
                // Deleting the file drops every stored value, including the refresh token, before
                // the second attempt.
                ctx.deleteSharedPreferences(PREFS);
                prefs = openEncrypted(ctx);
            } catch (Exception e2) {
                prefs = ctx.getSharedPreferences(PREFS_FALLBACK, Context.MODE_PRIVATE);
            }
        }
        return prefs;
    }

    private SharedPreferences openEncrypted(Context ctx) throws Exception {
        // Creates or reuses the AES-256-GCM master key in the Android Keystore and returns its
        // alias.
        String key = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
        return EncryptedSharedPreferences.create(PREFS, key, ctx,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }

    /**
     * apply() writes asynchronously, so the plugin call can resolve before the value reaches disk.
     */
    private void put(String k, String v) { store().edit().putString(k, v).apply(); }
    private void remove(String k) { store().edit().remove(k).apply(); }
    private String get(String k) {
        // Any read failure, such as a decryption error, is reported as a missing value instead of
        // being thrown.
        try { return store().getString(k, null); } catch (Exception e) { return null; }
    }

    @PluginMethod
    public void setSession(PluginCall call) {
        String rt = call.getString("refreshToken");
        // Empty strings are rejected, so getSession never returns an empty token.
        if (rt == null || rt.isEmpty()) { call.reject("refreshToken required"); return; }
        put(SESSION_KEY, rt);
        call.resolve();
    }

    @PluginMethod
    public void getSession(PluginCall call) {
        String rt = get(SESSION_KEY);
        JSObject r = new JSObject();
        // JSONObject.NULL keeps the key present, so the web side receives refreshToken: null
        // rather than a missing field.
        if (rt == null) r.put("refreshToken", JSONObject.NULL);
        else r.put("refreshToken", rt);
        call.resolve(r);
    }

    @PluginMethod
    public void clearSession(PluginCall call) {
        remove(SESSION_KEY);
        call.resolve();
    }

    @PluginMethod
    public void setWidgetToken(PluginCall call) {
        String token = call.getString("value");
        if (token == null || token.isEmpty()) { call.reject("value required"); return; }
        put(WIDGET_TOKEN_KEY, token);
        String server = call.getString("serverUrl");
        // A missing serverUrl leaves any earlier server value in place; clearWidgetToken does not
        // remove it either.
        if (server != null) put(WIDGET_SERVER_KEY, server);
        reloadWidgetTimelines();
        call.resolve();
    }

    @PluginMethod
    public void getWidgetToken(PluginCall call) {
        String token = get(WIDGET_TOKEN_KEY);
        JSObject r = new JSObject();
        if (token == null) r.put("value", JSONObject.NULL);
        else r.put("value", token);
        call.resolve(r);
    }

    @PluginMethod
    public void clearWidgetToken(PluginCall call) {
        remove(WIDGET_TOKEN_KEY);
        reloadWidgetTimelines();
        call.resolve();
    }

    @PluginMethod
    public void setActiveKid(PluginCall call) {
        String kidId = call.getString("kidId");
        // A null or empty kidId clears the selection instead of storing an empty string.
        if (kidId == null || kidId.isEmpty()) remove(ACTIVE_KID_KEY);
        else put(ACTIVE_KID_KEY, kidId);
        reloadWidgetTimelines();
        call.resolve();
    }

    @PluginMethod
    public void reloadWidgets(PluginCall call) { reloadWidgetTimelines(); call.resolve(); }

    // Anonymous per-install id for analytics, minted once and kept in the
    // store, together with the install channel and build number.
    @PluginMethod
    public void getAnalyticsInfo(PluginCall call) {
        String installId = get(INSTALL_KEY);
        // An empty stored id counts as missing, so after clearAnalyticsInstall the next call
        // creates a new one.
        if (installId == null || installId.isEmpty()) {
            installId = UUID.randomUUID().toString().toLowerCase();
            put(INSTALL_KEY, installId);
        }
        JSObject r = new JSObject();
        r.put("installId", installId);
        r.put("channel", channel());
        // Build version (versionCode).
        String build = versionCode();
        if (build == null) r.put("build", JSONObject.NULL);
        else r.put("build", build);
        call.resolve(r);
    }

    // versionCode as an integer string; null if it can't be resolved.
    private String versionCode() {
        try {
            Context ctx = getContext();
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // getLongVersionCode exists from API 28; for versionCode 42 both branches return "42".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return String.valueOf(pi.getLongVersionCode());
            }
            return String.valueOf(pi.versionCode);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return null;
        }
    }

    // Install channel derived from the installer package: "play" when installed
    // from Play, "sideload" otherwise.
    private String channel() {
        try {
            Context ctx = getContext();
            String installer;
            // getInstallSourceInfo exists from API 30; older releases use getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = ctx.getPackageManager()
                        .getInstallSourceInfo(ctx.getPackageName()).getInstallingPackageName();
            } else {
                installer = ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName());
            }
            // com.android.vending is the Play Store package; any other installer name, or null,
            // gives "sideload".
            return "com.android.vending".equals(installer) ? "play" : "sideload";
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            // Lookup failures also count as sideload, so channel() returns only one of its two
            // values.
            return "sideload";
        }
    }

    @PluginMethod
    public void clearAnalyticsInstall(PluginCall call) {
        remove(INSTALL_KEY);
        call.resolve();
    }

    // Hook for refreshing home-screen widgets; currently does nothing.
    private void reloadWidgetTimelines() {
    }
}

package cn.pribetra.app.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.uilts.AppPreferences;

/**
 * Permission-explanation dialogs shown before the system permission prompt.
 *
 * <p>Reason text can be overridden through {@link RenderConfigProvider#copyOverride}
 * ({@code permission_dialog}, {@code <slot>_why} / {@code <slot>_retry_why});
 * the built-in strings are the fallback.
 *
 * <p>Each kind, optionally narrowed by a scope, has its own seen-flag.
 */
public final class PermissionConsentDialogs {

    /** Permission categories, mapped from Android permission names. */
    public enum PermissionKind {
        /**
         * The last argument is false for in-app kinds, which only get a toast when declined. True
         * kinds open the app's settings page instead.
         */
        ALBUM("album", R.string.copy_consent_why_album, R.string.copy_consent_retry_why_generic, false),
        CAMERA("camera", R.string.copy_consent_why_camera, R.string.copy_consent_retry_why_generic, false),
        FILE("file", R.string.copy_consent_why_file, R.string.copy_consent_retry_why_generic, false),
        MIC("mic", R.string.copy_consent_why_mic, R.string.copy_consent_retry_why_mic, true),
        STORAGE("storage", R.string.copy_consent_why_storage, R.string.copy_consent_retry_why_storage, true),
        MEDIA("media", R.string.copy_consent_why_media, R.string.copy_consent_retry_why_media, true),
        NOTIFY("notify", R.string.copy_consent_why_notify, R.string.copy_consent_retry_why_notify, true),
        GENERIC("generic", R.string.copy_consent_why_generic, R.string.copy_consent_retry_why_generic, true);

        /** Key fragment used in the render-config override id AND the seen-flag key. */
        public final String slot;
        /** Fallback first-request reason copy. */
        public final int whyRes;
        /** Fallback post-denial reason copy. */
        public final int retryWhyRes;
        /**
         * Whether declining sends the user to the app's system settings page;
         * otherwise only a short note is shown.
         */
        public final boolean needsSystemPermission;

        PermissionKind(String slot, int whyRes, int retryWhyRes, boolean needsSystemPermission) {
            this.slot = slot;
            this.whyRes = whyRes;
            this.retryWhyRes = retryWhyRes;
            this.needsSystemPermission = needsSystemPermission;
        }

        /**
         * Unscoped key, e.g. "privacy_consent_seen_mic".
         */
        String seenKey() {
            return "privacy_consent_seen_" + slot;
        }

        /**
         * Scoped seen-flag key: namespaces consent by a scene tag. A null/blank
         * scope falls back to {@link #seenKey()}.
         */
        String seenKey(String scope) {
            if (scope == null || scope.trim().isEmpty()) {
                return seenKey();
            }
            // The scope is trimmed, so " quiz " and "quiz" share the flag
            // "privacy_consent_seen_mic__quiz".
            return "privacy_consent_seen_" + slot + "__" + scope.trim();
        }
    }

    /** Map permission names -> kind. Unknown/empty falls back to GENERIC. */
    public static PermissionKind permissionKindOf(String... perms) {
        if (perms == null) {
            return PermissionKind.GENERIC;
        }
        // The first permission that matches decides the kind, so array order matters when several
        // are passed.
        for (String p : perms) {
            if (p == null) {
                continue;
            }
            // endsWith matches both full "android.permission.X" names and bare names.
            if (p.endsWith("RECORD_AUDIO")) {
                return PermissionKind.MIC;
            }
            if (p.endsWith("POST_NOTIFICATIONS")) {
                return PermissionKind.NOTIFY;
            }
            // The leading dot is required, so a bare "CAMERA" falls through to GENERIC.
            if (p.endsWith(".CAMERA")) {
                return PermissionKind.CAMERA;
            }
            // Checked before storage, so READ_MEDIA_* names always map to MEDIA.
            if (p.endsWith("READ_MEDIA_IMAGES") || p.endsWith("READ_MEDIA_VIDEO") || p.endsWith("READ_MEDIA_AUDIO")) {
                return PermissionKind.MEDIA;
            }
            if (p.endsWith("WRITE_EXTERNAL_STORAGE") || p.endsWith("READ_EXTERNAL_STORAGE") || p.endsWith("READ_MEDIA_IMAGES")
                    || p.endsWith("READ_MEDIA_VIDEO") || p.endsWith("READ_MEDIA_AUDIO")) {
                return PermissionKind.STORAGE;
            }
        }
        // A null array, an empty array, only-null entries and unrecognised names all give GENERIC.
        return PermissionKind.GENERIC;
    }

    /**
     * Shows the reason dialog unless it was already accepted for this kind and
     * scope; {@code onConsent} runs on agreement or right away when already seen.
     */
    public static void requestConsent(Activity activity, PermissionKind kind, String scope, Runnable onConsent) {
        showConsentDialog(activity, kind, scope, true, onConsent, null, false);
    }

    /**
     * Like {@link #requestConsent(Activity, PermissionKind, String, Runnable)}, but
     * runs {@code onDeclined} when the user cancels.
     */
    public static void requestConsentWithFallback(Activity activity, PermissionKind kind, String scope,
                                                  Runnable onConsent, Runnable onDeclined) {
        showConsentDialog(activity, kind, scope, true, onConsent, onDeclined, false);
    }

    /**
     * remember controls both reading and writing the seen-flag. retry selects the retry title and
     * post-denial copy. onConsent and onDeclined may be null.
     */
    private static void showConsentDialog(final Activity activity, PermissionKind kind, String scope, final boolean remember,
                                          final Runnable onConsent, final Runnable onDeclined, final boolean retry) {
        // Without a usable activity no dialog is shown and onConsent runs as if the user had
        // agreed.
        if (activity == null || activity.isFinishing()) {
            if (onConsent != null) {
                onConsent.run();
            }
            return;
        }
        if (kind == null) {
            kind = PermissionKind.GENERIC;
        }
        final String seenKey = kind.seenKey(scope);
        // The flag is consulted only when remember is set, so the retry path always shows the
        // dialog.
        if (remember && AppPreferences.getInstance().getBoolean(seenKey, false)) {
            if (onConsent != null) {
                onConsent.run();
            }
            return;
        }
        String why = reasonText(activity, kind, retry);
        // Reason first, then how the data is used and how it is kept safe.
        String message = why + "\n\n" + activity.getString(R.string.copy_consent_how)
                + "\n\n" + activity.getString(R.string.copy_consent_safe);
        final PermissionKind finalKind = kind;
        // Dismissing with back or an outside tap runs neither button handler, stores nothing and
        // calls no callback.
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(retry ? R.string.copy_consent_retry_title : R.string.copy_consent_title)
                .setMessage(message)
                .setPositiveButton(R.string.copy_consent_ok, (d, w) -> onConsentAccepted(remember, seenKey, onConsent, d, w))
                .setNegativeButton(R.string.copy_consent_cancel,
                        (d, w) -> onConsentDeclined(activity, finalKind, onDeclined, d, w));
        builder.show();
    }

    /**
     * The flag is stored before onConsent runs, so it stays set even if onConsent throws.
     */
    private static void onConsentAccepted(boolean remember, String seenKey, Runnable onConsent, DialogInterface dialog, int which) {
        if (remember) {
            AppPreferences.getInstance().putBoolean(seenKey, true);
        }
        if (onConsent != null) {
            onConsent.run();
        }
    }

    private static void onDeniedGoSettings(Activity activity, DialogInterface dialog, int which) {
        openAppSettings(activity);
    }

    /**
     * The seen-flag is never set on decline, so the next request shows the dialog again. The
     * settings page or toast comes before onDeclined.
     */
    private static void onConsentDeclined(Activity activity, PermissionKind kind, Runnable onDeclined, DialogInterface dialog, int which) {
        // Cancelled: handle the denial, then hand over to the caller's fallback.
        handleDenied(activity, kind);
        if (onDeclined != null) {
            onDeclined.run();
        }
    }

    /**
     * System kinds open the app's settings page; in-app kinds only show a short note.
     */
    private static void handleDenied(Activity activity, PermissionKind kind) {
        // For example, MIC opens settings while CAMERA only shows the toast.
        if (kind.needsSystemPermission) {
            openAppSettings(activity);
        } else {
            Toast.makeText(activity, R.string.copy_consent_denied, Toast.LENGTH_SHORT).show();
        }
    }

    /** Open this app's system App-info page so the user can enable a denied permission. */
    private static void openAppSettings(Activity activity) {
        try {
            // This action string is the one behind Settings.ACTION_APPLICATION_DETAILS_SETTINGS.
            // The "package" URI points it at this app.
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivity(intent);
        } catch (Exception ignored) {
            // Settings page unavailable; nothing more to do.
        }
    }

    /**
     * Shows the post-denial explainer every time; the seen-flag is neither
     * checked nor set.
     */
    public static void requestRetryConsent(Activity activity, PermissionKind kind, String scope, Runnable onConsent) {
        showConsentDialog(activity, kind, scope, false, onConsent, null, true);
    }

    /** Whether the user has already seen the consent explainer for this kind + scope. */
    public static boolean hasSeenConsent(PermissionKind kind, String scope) {
        // A null kind counts as not seen.
        return kind != null && AppPreferences.getInstance().getBoolean(kind.seenKey(scope), false);
    }

    /** Tells the user the permission was declined and offers to open the app's settings page. */
    public static void showPermissionDeniedDialog(Activity activity, PermissionKind kind) {
        // Unlike the consent path, a missing or finishing activity runs nothing here.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.copy_consent_denied_title)
                .setMessage(R.string.copy_consent_denied_desc)
                .setPositiveButton(R.string.copy_consent_denied_go, (d, w) -> onDeniedGoSettings(activity, d, w))
                .setNegativeButton(R.string.copy_consent_denied_cancel, null)
                .show();
    }

    private static String reasonText(Activity activity, PermissionKind kind, boolean retry) {
        try {
            // Looked up under "permission_dialog" with ids such as "mic_why" or "mic_retry_why".
            String override = RenderConfigProvider.copyOverride(activity, "permission_dialog",
                    kind.slot + (retry ? "_retry_why" : "_why"));
            // A blank override is ignored. Any exception from the lookup also falls back to the
            // built-in string.
            if (override != null && !override.trim().isEmpty()) {
                return override;
            }
        } catch (Throwable ignored) {
        }
        return activity.getString(retry ? kind.retryWhyRes : kind.whyRes);
    }

}

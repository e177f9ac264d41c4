/*
 * Launches system pickers (gallery, file chooser, camera, WebView file chooser) and runtime
 * permission requests, each first passing through a consent dialog from PermissionConsentDialogs.
 * Picker methods build an Intent, choose a PermissionKind and hand both to launchWithCheck. That
 * method asks for consent under a key made from the activity class and request code, then calls
 * startActivityForResult, so results arrive in the activity's onActivityResult with the same code.
 * Permission requests go through requestPermissions, which filters, checks grant and consent
 * state, then picks a dialog. A deniedMsgRes of 0 means no toast callback.
 */
package cn.pribetra.app.uilts;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import cn.pribetra.app.view.dialog.PermissionConsentDialogs;

/**
 * 权限申请帮手
 * 目的是统一封装相册、文件选择器、相机拍照等各类系统选择 Intent，并在调用处加入敏感权限申请及无权限提示。
 */
public class PickerLauncher {

    /**
     * Picks one image through ACTION_GET_CONTENT. onPermissionDenied also runs if the launch
     * throws, because launchWithCheck reuses it as the failure callback.
     */
    public static void openAlbum(Activity activity, int requestCode, Runnable onPermissionDenied) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        launchWithCheck(activity, PermissionConsentDialogs.PermissionKind.ALBUM, intent,
                requestCode, onPermissionDenied, null);
    }

    public static void openFilePicker(Activity activity, String mimeType, String chooserTitle,
                                      int requestCode, int deniedMsgRes) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // A null or empty mimeType widens the filter to any file type.
        intent.setType(TextUtils.isEmpty(mimeType) ? "*/*" : mimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // With a non-empty title the intent is wrapped in a system chooser, so a default handler
        // is not picked silently.
        Intent finalIntent = !TextUtils.isEmpty(chooserTitle)
                ? Intent.createChooser(intent, chooserTitle)
                : intent;
        launchWithCheck(activity,
                mimeType != null && mimeType.contains("image/")
                        ? PermissionConsentDialogs.PermissionKind.ALBUM
                        : PermissionConsentDialogs.PermissionKind.FILE,
                finalIntent, requestCode,
                deniedMsgRes == 0 ? null : () -> showFileToast(activity, deniedMsgRes), null);
    }

    /**
     * The caller supplies the permission names, so one consent flow serves whatever set of
     * microphone-related permissions is passed.
     */
    public static void requestMicPermission(Activity activity, String[] permissions, int requestCode) {
        requestPermissions(activity, PermissionConsentDialogs.PermissionKind.MIC, permissions, requestCode);
    }

    public static void requestNotifyPermission(Activity activity, int requestCode) {
        // Where the platform does not define this permission, filterDeclaredPermissions returns
        // nothing, so requestPermissions skips every dialog and calls the system request directly.
        requestPermissions(activity, PermissionConsentDialogs.PermissionKind.NOTIFY,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, requestCode);
    }

    /**
     * 智能申请敏感权限：
     * <ol>
     *   <li>若无危险权限或已全部授予，直接申请权限；</li>
     *   <li>若未授予且未同意过声明，先弹引导对话框，再申请权限；</li>
     *   <li>若未授予、曾同意过且系统要求说明理由，再次弹引导对话框后申请权限；</li>
     *   <li>否则弹出权限被拒绝的对话框。</li>
     * </ol>
     */
    public static void requestPermissions(Activity activity,
                                          PermissionConsentDialogs.PermissionKind kind,
                                          String[] permissions,
                                          int requestCode) {
        // A null activity or a null or empty array does nothing at all, and no result callback is
        // ever delivered.
        if (activity == null || permissions == null || permissions.length == 0) {
            return;
        }

        // Only permissions the platform marks dangerous take part in the grant and consent checks
        // below.
        String[] targets = filterDeclaredPermissions(activity, permissions);
        if (targets.length == 0 || hasPermissions(activity, targets)) {
            // The original array is requested here, not just targets, so
            // onRequestPermissionsResult receives every name asked for, even when all are already
            // granted.
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
            return;
        }

        // Consent is remembered per activity class and request code, so the same kind requested
        // from two screens shows its dialog on each.
        String key = permissionKey(activity, requestCode);
        boolean seen = PermissionConsentDialogs.hasSeenConsent(kind, key);
        // Only the first dangerous permission decides whether the system wants a rationale.
        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, targets[0]);

        // First time: the consent dialog, then the request. Seen before and the system still shows
        // a rationale: the retry dialog, then the request. Seen before with no rationale
        // (typically after a permanent denial): only the denied dialog, with no request.
        if (!seen) {
            PermissionConsentDialogs.requestConsent(activity, kind, key,
                    () -> requestPermissionsNow(activity, permissions, requestCode));
        } else if (showRationale) {
            PermissionConsentDialogs.requestRetryConsent(activity, kind, key,
                    () -> requestPermissionsFallback(activity, permissions, requestCode));
        } else {
            PermissionConsentDialogs.showPermissionDeniedDialog(activity, kind);
        }
    }

    /**
     * Returns, in input order, the names whose protection level includes the dangerous bit; null
     * entries are skipped.
     */
    public static String[] filterDeclaredPermissions(Context context, String[] permissions) {
        if (context == null || permissions == null) {
            return new String[0];
        }
        List<String> declared = new ArrayList<>();
        try {
            android.content.pm.PackageManager pm = context.getPackageManager();
            for (String permission : permissions) {
                if (permission == null) {
                    continue;
                }
                // getPermissionInfo throws for a name the platform does not define. Because the
                // catch sits outside the loop, that ends the scan, and only names accepted before
                // it are returned.
                android.content.pm.PermissionInfo info = pm.getPermissionInfo(permission, 0);
                if ((info.protectionLevel & android.content.pm.PermissionInfo.PROTECTION_DANGEROUS) != 0) {
                    declared.add(permission);
                }
            }
        } catch (Throwable ignored) {
        }
        return declared.toArray(new String[0]);
    }

    public static void openCamera(Activity activity, int requestCode, int deniedMsgRes) {
        // Zero means there is no message resource, so no denial callback is attached.
        openCameraIntent(activity, requestCode,
                deniedMsgRes == 0 ? null : () -> showCameraToast(activity, deniedMsgRes));
    }

    public static void openCameraIntent(Activity activity, int requestCode, Runnable onPermissionDenied) {
        // Without EXTRA_OUTPUT the camera app returns only a small thumbnail in the result Intent.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        launchWithCheck(activity, PermissionConsentDialogs.PermissionKind.CAMERA, intent, requestCode,
                onPermissionDenied, null);
    }

    /**
     * 带自定义 URI 输出的相机拍照，输出 URI 由调用方提供。
     */
    public static void openCameraWithUri(Activity activity, Uri output, int requestCode, int deniedMsgRes) {
        launchCameraWithOutput(activity, output, requestCode,
                deniedMsgRes == 0 ? null : () -> showCameraUriToast(activity, deniedMsgRes));
    }

    public static void launchCameraWithOutput(Activity activity, Uri output,
                                              int requestCode, Runnable onPermissionDenied) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A null output gives the same intent that openCameraIntent builds.
        if (output != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            // Grants the camera app write access to the given content URI so it can store the
            // full-size photo there.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        launchWithCheck(activity, PermissionConsentDialogs.PermissionKind.CAMERA, intent, requestCode,
                onPermissionDenied, null);
    }

    private static void showToast(Activity activity, int messageRes) {
        if (activity != null && messageRes != 0) {
            Toast.makeText(activity, messageRes, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Any accept type containing "image/" gives ALBUM, otherwise FILE. A null params object throws
     * inside the try, is caught, and also gives FILE.
     */
    public static PermissionConsentDialogs.PermissionKind pickerTypeFor(WebChromeClient.FileChooserParams params) {
        try {
            String[] types = params.getAcceptTypes();
            if (types != null) {
                for (String type : types) {
                    if (type != null && type.contains("image/")) {
                        return PermissionConsentDialogs.PermissionKind.ALBUM;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return PermissionConsentDialogs.PermissionKind.FILE;
    }

    static String permissionKey(Activity activity, int requestCode) {
        // Example: request code 7 from activity class a.b.HomeActivity gives "a.b.HomeActivity#7".
        // A null activity gives a null key.
        return activity == null ? null : activity.getClass().getName() + "#" + requestCode;
    }

    /**
     * Returns false as soon as one non-null name is not granted. A null context, null array or
     * empty array all count as granted.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        if (context == null || permissions == null) {
            return true;
        }
        for (String permission : permissions) {
            if (permission != null
                    && ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 检查权限是否已在 manifest 中声明。
     */
    public static boolean hasDeclaredPermission(Context context, String permission) {
        // Checks the uses-permission list of this package, unlike filterDeclaredPermissions, which
        // checks the platform protection level. Any lookup failure is logged and gives false.
        if (context == null || permission == null) {
            return false;
        }
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions == null) {
                return false;
            }
            for (String perm : info.requestedPermissions) {
                if (permission.equals(perm)) {
                    return true;
                }
            }
        } catch (Throwable throwable) {
            ErrorLogger.logIgnored(throwable);
        }
        return false;
    }

    private static void launchWithCheck(Activity activity,
                                        PermissionConsentDialogs.PermissionKind kind,
                                        Intent intent,
                                        int requestCode,
                                        Runnable onCanceled,
                                        Runnable onFailure) {
        // With nothing to launch, onCanceled runs at once. Otherwise it becomes startForResult's
        // failure handler, so one callback covers both cases. onFailure goes only to the consent
        // dialog.
        if (activity == null || intent == null) {
            if (onCanceled != null) {
                onCanceled.run();
            }
            return;
        }
        // The key includes the request code, so pickers with different codes keep separate consent
        // records.
        PermissionConsentDialogs.requestConsentWithFallback(activity, kind, permissionKey(activity, requestCode),
                () -> startForResult(activity, intent, requestCode, onCanceled),
                onFailure);
    }

    private static void startForResult(Activity activity, Intent intent, int requestCode, Runnable onFailure) {
        try {
            // Throws ActivityNotFoundException when no installed app handles the intent; the catch
            // runs onFailure instead of crashing.
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception ignore) {
            if (onFailure != null) {
                onFailure.run();
            }
        }
    }

    /**
     * 用 ACTION_GET_CONTENT + MIME 类型集合选择任意文件。
     */
    public static void openDocumentPicker(Activity activity, int requestCode, String[] mimeTypes, int deniedMsgRes) {
        openMimeFilePicker(activity, requestCode, mimeTypes,
                deniedMsgRes == 0 ? null : () -> showDeniedToast(activity, deniedMsgRes));
    }

    public static void openMimeFilePicker(Activity activity, int requestCode, String[] mimeTypes, Runnable onPermissionDenied) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        if (mimeTypes != null && mimeTypes.length > 0) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        launchWithCheck(activity, PermissionConsentDialogs.PermissionKind.FILE, intent, requestCode,
                onPermissionDenied, null);
    }

    public static void openWebFileChooser(Activity activity, WebChromeClient.FileChooserParams params, int requestCode,
                                          Runnable onPermissionDenied) {
        // A missing activity or params, or a failing createIntent, all run onPermissionDenied, the
        // caller's only signal that nothing was launched.
        if (activity == null || params == null) {
            if (onPermissionDenied != null) {
                onPermissionDenied.run();
            }
            return;
        }
        Intent intent;
        try {
            intent = params.createIntent();
        } catch (Throwable ignore) {
            if (onPermissionDenied != null) {
                onPermissionDenied.run();
            }
            return;
        }
        // One callback is passed as both cancel and failure, so it can run from the consent
        // dialog's fallback as well as from a failed launch.
        launchWithCheck(activity, pickerTypeFor(params), intent, requestCode, onPermissionDenied, onPermissionDenied);
    }

    public static void openAlbumOrToast(Activity activity, int requestCode, int deniedMsgRes) {
        openAlbum(activity, requestCode,
                deniedMsgRes == 0 ? null : () -> showAlbumToast(activity, deniedMsgRes));
    }

    /**
     * The five toast wrappers all delegate to showToast, which skips a null activity or a zero
     * resource id.
     */
    private static void showDeniedToast(Activity activity, int messageRes) {
        showToast(activity, messageRes);
    }

    private static void showAlbumToast(Activity activity, int messageRes) {
        showToast(activity, messageRes);
    }

    private static void showFileToast(Activity activity, int messageRes) {
        showToast(activity, messageRes);
    }

    private static void showCameraToast(Activity activity, int messageRes) {
        showToast(activity, messageRes);
    }

    private static void showCameraUriToast(Activity activity, int messageRes) {
        showToast(activity, messageRes);
    }

    private static void requestPermissionsNow(Activity activity, String[] permissions, int requestCode) {
        // Runs only after the first-time consent dialog is accepted.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    private static void requestPermissionsFallback(Activity activity, String[] permissions, int requestCode) {
        // Runs after the retry dialog, when the system will show its own prompt again.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static boolean canCaptureImage(Context context) {
        if (context == null) {
            return false;
        }
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // True when some installed activity resolves the image capture intent with the default
            // category; any error gives false.
            return context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
        } catch (Throwable throwable) {
            return false;
        }
    }
}

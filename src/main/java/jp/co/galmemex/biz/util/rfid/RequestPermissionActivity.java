/*
 * Finds the permissions the app's own package declares but the user has not yet granted, asks for
 * all of them in one request when created, and finishes with RESULT_OK or RESULT_CANCELED.
 * onCreate and onRequestPermissionsResult both take their answer from getNotGrantedPermissions,
 * which re-queries the package manager on each call, so the result reflects the grants as they
 * stand after the dialog. The static isAllPermissionGranted runs the same check for callers
 * holding only a Context.
 */
package jp.co.galmemex.biz.util.rfid;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * マニフェストで要求している権限のうち、まだ許可されていないものをユーザに求めるアクティビティ。
 * <p>
 * 通常の権限はインストール時に許可されるため、ここで求めるのは実行時に許可が必要な権限となる。
 */
public class RequestPermissionActivity extends Activity {

    /** 権限要求のリクエストコード */
    private static final int REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With nothing missing, the activity finishes at once with RESULT_OK and no dialog
        // appears.
        List<String> notGranted = getNotGrantedPermissions(this);
        if (notGranted.isEmpty()) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        requestPermissions(notGranted.toArray(new String[0]), REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is not read; the outcome is re-queried, so granting only some of several
        // permissions still gives RESULT_CANCELED.
        setResult(isAllPermissionGranted(this) ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    /**
     * マニフェストで要求している権限がすべて許可されているかを取得します。
     * @param context コンテキスト
     * @return すべて許可されている場合true
     */
    public static boolean isAllPermissionGranted(Context context) {
        return getNotGrantedPermissions(context).isEmpty();
    }

    /**
     * マニフェストで要求している権限のうち、許可されていないものを取得します。
     * @param context コンテキスト
     * @return 許可されていない権限
     */
    private static List<String> getNotGrantedPermissions(Context context) {
        List<String> notGranted = new ArrayList<>();
        String[] requested;
        try {
            requested = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS)
                    .requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package not being found is not an expected case, so it becomes an
            // unchecked exception.
            throw new IllegalStateException(e);
        }
        // A package declaring no permissions yields null here, which counts as everything granted.
        if (requested == null) {
            return notGranted;
        }
        for (String permission : requested) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                notGranted.add(permission);
            }
        }
        return notGranted;
    }
}

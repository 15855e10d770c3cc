/*
 * Builds a car-moving QR code and lets the user save it to the gallery. On start only the "create"
 * stub is inflated. Tapping create encodes a URL that carries the push client id, sized to 80% of
 * the screen width. It then hides the create layout and inflates the "save" stub to show the code.
 * Tapping save asks for storage permission. If granted, it draws the QR layout into a bitmap,
 * writes it as a PNG under DCIM and registers it with the media store. If denied, a dialog offers
 * to open the app's permission settings.
 */
package com.norletia.tggble;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alvoza.lib.magicdialog.MagicDialog;
import com.alvoza.lib.magicdialog.OnMagicDialogClickCallback;
import com.norletia.tggble.utils.GeTuiUtils;
import com.norletia.tggble.utils.ToastHelper;
import com.norletia.tggble.utils.ZXingUtils;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.SettingService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * <pre>
 * description： 挪车
 * </pre>
 */
public class CarMovingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The file name is fixed, so each save replaces the previous image at the same path.
     */
    private static final String QCCODE_FILE_NAME = "tggMovingCarQrcode.png";

    /**
     * A ViewStub can be inflated only once. vs_save is inflated on the first successful creation,
     * and the create layout holding the create button is hidden at the same moment.
     */
    private ViewStub vs_create, vs_save;

    // 初始化替换
    private RelativeLayout rl_create_code;

    // 保存时替换
    private ImageView iv_new_qrcode;
    private LinearLayout ll_qrcode;

    /**
     * Holds the QR bitmap; it stays null when generation fails.
     */
    private Bitmap mQrcode;

    public static void startAct(Activity context) {
        Intent intent = new Intent(context, CarMovingActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_moving);

        vs_create = findViewById(R.id.vs_create_qrcode);
        vs_save = findViewById(R.id.vs_save_qrcode);

        // The create stub is inflated up front, and rl_create_code is looked up only after that,
        // because it exists only once the stub is inflated.
        vs_create.inflate();
        rl_create_code = findViewById(R.id.rl_create_code);

        findViewById(R.id.btn_title_left).setOnClickListener(this);
        findViewById(R.id.tv_create_qrcode).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_title_left: // 返回
                onBackPressed();
                break;
            case R.id.tv_create_qrcode: // 生成二维码
                String clientId = GeTuiUtils.getInstance().getClientId(this);
                // The push client id goes into the PushToken query parameter, which ties the
                // scanned code to this device's notifications.
                String url = "https://api.example:5656/qc_code/move_car.html?PhoneType=android&PushToken=" + clientId + "&Action=movecar";
                // For example, a 1080 px wide screen gives an 864 px code.
                int specialCodeSize = (int) (getResources().getDisplayMetrics().widthPixels * 0.8);
                mQrcode = ZXingUtils.createQRCodeBitmap(url, specialCodeSize);
                if (mQrcode != null) {
                    rl_create_code.setVisibility(View.GONE);
                    vs_save.inflate();
                    iv_new_qrcode = findViewById(R.id.iv_new_qrcode);
                    ll_qrcode = findViewById(R.id.ll_qrcode);
                    iv_new_qrcode.setImageBitmap(mQrcode);
                    // tv_save lives in the save stub's layout, so its listener can only be
                    // attached after that stub has been inflated.
                    findViewById(R.id.tv_save).setOnClickListener(this);
                } else {
                    ToastHelper.showToast("生成失败，请退出重试");
                }
                break;
            case R.id.tv_save: // 保存
                // Saving needs the STORAGE permission group. The snapshot is written only from the
                // onGranted callback.
                AndPermission.with(this)
                        .permission(Permission.Group.STORAGE)
                        .onGranted(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> permissions) {
                                saveQrcodeView();
                            }
                        })
                        .onDenied(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> permissions) {
                                // Converts the denied permission identifiers into readable names
                                // for the dialog text.
                                List<String> permissionNames = Permission.transformText(CarMovingActivity.this, permissions);
                                new MagicDialog(CarMovingActivity.this)
                                        .title("权限通知")
                                        .content("保存二维码需要您授权以下权限：" + TextUtils.join("、", permissionNames))
                                        .positive("前往设置")
                                        .listener(new OnMagicDialogClickCallback() {
                                            @Override
                                            public void onClick(View view, MagicDialog.MagicDialogButton button, boolean buttonPositive) {
                                                // The positive button opens the app's permission
                                                // settings through execute(). Any other button calls
                                                // cancel() on the setting service.
                                                SettingService settingService = AndPermission.permissionSetting(CarMovingActivity.this);
                                                if (button == MagicDialog.MagicDialogButton.POSITIVE) {
                                                    settingService.execute();
                                                } else {
                                                    settingService.cancel();
                                                }
                                            }
                                        })
                                        .bold(MagicDialog.MagicDialogButton.POSITIVE)
                                        .negative("稍后再说")
                                        .show();
                            }
                        })
                        .start();
                break;
        }
    }

    /**
     * Writes the bitmap to DCIM as a PNG, inserts it into the media store, broadcasts a scan of
     * the file and reports the path in a toast. Open or write errors show a failure toast asking
     * the user to check permissions.
     */
    private void saveQrcode(Bitmap mBitmap) {
        // 首先保存图片
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + Environment.DIRECTORY_DCIM
                + File.separator + QCCODE_FILE_NAME);
        // Any earlier copy is removed first, so a fresh file is written.
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
            // PNG is lossless, so Android ignores the quality value of 90 for this format. The
            // stream is flushed only if compression succeeds.
            if (mBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos)) {
                fos.flush();
            }
            fos.close();
            // 其次把文件插入到系统图库
            try {
                // A failure to insert into the media store is only logged. The file is still
                // written and the success toast still appears.
                MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), QCCODE_FILE_NAME, null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // 最后通知图库更新
            this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file)));
            ToastHelper.showToast("保存成功，图片路径：" + file.getPath());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            ToastHelper.showToast("保存失败，请检查是否授予应用权限");
        } catch (IOException e) {
            e.printStackTrace();
            ToastHelper.showToast("保存失败，请检查是否授予应用权限");
        }
    }

    private void saveQrcodeView() {
        // View.createSnapshot(Bitmap.Config, int, boolean), once taken by reflection here, is gone
        // from Android 9 on: the same snapshot, the view drawn over white, through the public calls.
        Bitmap bitmap = Bitmap.createBitmap(ll_qrcode.getWidth(), ll_qrcode.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // An ARGB_8888 bitmap starts transparent. Filling it with white first keeps the saved PNG
        // opaque behind the drawn view.
        canvas.drawColor(Color.WHITE);
        ll_qrcode.draw(canvas);
        saveQrcode(bitmap);
    }
}

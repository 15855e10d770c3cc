/*
 * Lets the user pick a voice or an alarm entry for the BLE model passed in the "Model" intent
 * extra. Either choice marks that model with setHasModel(1), stores it through ModelKeeper and
 * closes the screen. The background comes from the saved theme index.
 */
package com.norletia.tggble;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.norletia.tggble.db.ModelKeeper;
import com.norletia.tggble.db.ThemeInfoKeeper;
import com.norletia.tggble.model.BLEModel;

public class AddButtonActivity extends Activity implements View.OnClickListener {

    private BLEModel mModel = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen with the application-wide activity stack kept by MyApplication.
        MyApplication.getInstance().pushActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去标题栏
        setContentView(R.layout.activity_add_button);

        Intent intent = getIntent();
        if (intent != null) {
            mModel = intent.getParcelableExtra("Model");
        }
        initView();
    }

    private void initView() {
        findViewById(R.id.btn_back).setOnClickListener(this);

        int id = ThemeInfoKeeper.readThemeInfo(this);
        // The stored theme index selects an entry of THEME_RES_ID, so it must stay within that
        // array's bounds.
        findViewById(R.id.layout_add_button).setBackgroundResource(ThemeInfoKeeper.THEME_RES_ID[id]);

        findViewById(R.id.layout_voice).setOnClickListener(this);
        findViewById(R.id.layout_alarm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back: {
                finish();
                break;
            }
            // Voice and alarm fall through to the same handling, so nothing recorded here tells
            // the two choices apart; both set the flag to 1, save the model and finish.
            case R.id.layout_voice:
            case R.id.layout_alarm:
                mModel.setHasModel(1);
                ModelKeeper.updateBLEModelList(mModel);
                finish();
                break;
            default:
                break;
        }
    }

}

/*
 * Runs a phone-number registration screen that fetches an SMS check code and then submits the
 * registration form to the server. onCreate lays out the title bar and then calls initView,
 * initEvent and initData in that order, so listeners attach only to views that were already found.
 * The SMS button's callback starts a one-second Timer countdown through the shared count field,
 * and onDestroy cancels it. The submit button runs validateInput and then reg, which posts the
 * form, stores the request's Cookie header and, on success, saves the mobile number as the login
 * name and closes the screen.
 */
package com.pellenex.medic.fm.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.pellenex.medic.R;
import com.pellenex.medic.base.Tools;
import com.pellenex.medic.fm.common.IInit;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.smart.activity.SmartActivity;
import com.smart.view.titlebar.SmartTitleBar;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RegActivity extends SmartActivity implements IInit {

    /**
     * The SMS button doubles as the countdown display, and the submit button is enabled only while
     * the agreement box is checked.
     */
    Button btnpostsms, btnsbmint;
    private EditText txtcheck_code;
    Activity mContext;
    TextView txtmobile_num, txtqq, txtuser_name, txtidentity_card, txtloginname, txtpassword,
            txtre_password;
    /**
     * Holds the Cookie header value copied from the registration request; the same value is also
     * written to the "power" preferences under "CK".
     */
    private String strCK;
    /**
     * Seconds left before the SMS button can be used again; the UI thread sets it and the timer
     * thread reads and decrements it.
     */
    int count;
    /**
     * Created anew by each startCount call; onDestroy cancels whatever timer is current.
     */
    private Timer timer;
    private TimerTask timerTask;
    LinearLayout laymsg;
    TextView txtmsg;
    CheckBox cb_agree;
    private TextView txtReadAgreement;

    // Counts down once per second on the SMS button, then re-enables it and stops the timer.
    public void startCount() {
        // With count set to 30, the first tick runs at once and shows 30, and later ticks show 29
        // down to 1. About 30 seconds in, count reaches 0, the button shows the retry text, is
        // re-enabled, and the timer is cancelled.
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (count > 0) {
                    // The timer runs on its own background thread, so every button change is
                    // posted to the UI thread.
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnpostsms.setEnabled(false);
                            btnpostsms.setText(" " + count + " 秒 ");
                        }
                    });
                } else {
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnpostsms.setText("重新获取");
                            btnpostsms.setEnabled(true);
                        }
                    });
                    // Stops all later ticks; the task still runs the decrement below once more,
                    // which leaves count at -1.
                    timer.cancel();
                }
                count--;
            }
        };
        timer.schedule(timerTask, 0, 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initView, because findViewById would return null without
        // it.
        setAbContentView(R.layout.activity_reg_new);

        mContext = this;
        SmartTitleBar titlebar = this.getTitleBar();
        titlebar.setTitleText("注册");
        titlebar.setLogo(R.drawable.button_selector_back);
        titlebar.getLogoView().setPadding(0, 0, 0, 0);
        titlebar.setTitleBarBackground(R.color.new_orange);
        titlebar.setTitleTextMargin(0, 0, 0, 0);
        titlebar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
        this.setTitleBarAbove(true);

        this.initView();
        this.initEvent();
        this.initData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.reg, menu);
        return true;
    }

    @Override
    public void initView() {
        txtReadAgreement = (TextView) findViewById(R.id.txtReadAgreement);
        txtmobile_num = (TextView) findViewById(R.id.txtmobile_num);
        txtuser_name = (TextView) findViewById(R.id.txtuser_name);
        txtidentity_card = (TextView) findViewById(R.id.txtidentity_card);
        txtpassword = (TextView) findViewById(R.id.txtpassword);
        txtre_password = (TextView) findViewById(R.id.txtre_password);
        laymsg = (LinearLayout) findViewById(R.id.laymsg);
        txtmsg = (TextView) findViewById(R.id.txtmsg);
        btnpostsms = (Button) findViewById(R.id.btnpostsms);
        btnsbmint = (Button) findViewById(R.id.btnsbmint);
        txtcheck_code = (EditText) findViewById(R.id.txtcheck_code);
        cb_agree = (CheckBox) findViewById(R.id.cb_agree);

    }

    @Override
    public void initEvent() {
        txtReadAgreement.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(RegActivity.this, AgreementActivity.class);
                // Request code 1 is the value onActivityResult checks to tick the agreement box
                // automatically.
                mContext.startActivityForResult(i, 1);
            }
        });

        cb_agree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ties the submit button to the agreement box, so a registration cannot be sent
                // while the box is unchecked.
                btnsbmint.setEnabled(isChecked);
            }
        });

        btnpostsms.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // String.valueOf turns a null editable into the text "null" rather than throwing,
                // so only a truly empty field fails the length check below.
                String mobileNum = String.valueOf(txtmobile_num.getEditableText());
                if (mobileNum.length() <= 0) {
                    (new AlertDialog.Builder(mContext))
                            .setTitle("提示")
                            .setMessage("请输入手机号码！")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).create().show();
                    return;
                }
                // The callback removes this dialog before it does anything else, so the dialog is
                // closed on success, on a server error and on a failed request alike.
                showProgressDialog();
                Ion.with(RegActivity.this)
                        .load(Tools.getServerUrl() + "/registerphone/sendPhoneMessage.do")
                        .setBodyParameter("phoneMessage", mobileNum)
                        .asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {

                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                removeProgressDialog();
                                // A null result means the request or the JSON parsing failed, and
                                // it is reported as a network failure.
                                if (result != null) {
                                    System.out.println("result:" + result);
                                    try {

                                        // If error_code is missing, get returns null and the call
                                        // throws; the catch below reports that as a bad response.
                                        String error_code = result.get("error_code").getAsString();
                                        // For this endpoint "0" means the code was sent and "1"
                                        // carries a server message; any other value is treated as
                                        // an expired session.
                                        if ("0".equals(error_code)) {
                                            // Re-applies the agreement state to the submit button
                                            // rather than enabling it outright.
                                            btnsbmint.setEnabled(cb_agree.isChecked());
                                            count = 30;
                                            startCount();

                                        } else if ("1".equals(error_code)) {
                                            showToast(result.get("error_msg").getAsString());
                                        } else {
                                            showToast(R.string.sessionout);
                                        }

                                    } catch (Exception e1) {
                                        showToast("返回参数异常");
                                        e1.printStackTrace();
                                    }
                                } else {
                                    showToast("网络连接失败");
                                }
                            }
                        });
            }
        });

        btnsbmint.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // reg runs only when every field check passes; validateInput shows a toast for the
                // first problem it finds.
                if (validateInput()) {
                    reg();
                }
            }
        });
    }

    /**
     * Posts the password, its confirmation, the mobile number, the user name, the check code and
     * the ID card number as form fields. withResponse gives access to the request headers as well
     * as the JSON body.
     */
    public void reg() {
        showProgressDialog();
        Ion.with(this)
                .load(Tools.getServerUrl() + "/registerphone/registerUser.do")
                .setBodyParameter("pw", txtpassword.getText().toString())
                .setBodyParameter("qupw", txtre_password.getText().toString())
                .setBodyParameter("mobile_num", txtmobile_num.getText().toString())
                .setBodyParameter("user_name", txtuser_name.getText().toString())
                .setBodyParameter("check_code", txtcheck_code.getText().toString())
                .setBodyParameter("identity_card", txtidentity_card.getText().toString()).asJsonObject()
                .withResponse().setCallback(new FutureCallback<Response<JsonObject>>() {
                    public void onCompleted(Exception e, Response<JsonObject> result) {

                        removeProgressDialog();

                        if (result != null) {
                            // Keep the session cookie sent with the request
                            Header[] headers = result.getRequest().getHeaders().toHeaderArray();
                            // Only a header named exactly "Cookie" is kept; other header values
                            // are just printed.
                            for (int i = 0; i < headers.length; i++) {
                                Header header = headers[i];
                                System.out.println("name ===" + header.getName());
                                if (header.getName().equals("Cookie")) {
                                    strCK = header.getValue();
                                    mContext.getSharedPreferences("power", Context.MODE_PRIVATE).edit().putString("CK", header.getValue()).commit();
                                } else {
                                    System.out.println("value ===" + header.getValue());
                                }
                            }

                            try {
                                // A missing error_code or a null body throws here, and the catch
                                // only prints the stack trace, so the user sees no message.
                                String error_code = result.getResult().get("error_code").getAsString();
                                // This endpoint uses the opposite convention to the SMS call: "1"
                                // is success and "0" carries the error message.
                                if ("1".equals(error_code)) {
                                    showToast("保存成功！");
                                    SharedPreferences sharedPreferences = mContext.getSharedPreferences("login", Context.MODE_PRIVATE);
                                    sharedPreferences.edit()
                                            .putString("un", txtmobile_num.getText().toString()).commit();
                                    // The saved password is removed while the mobile number is
                                    // stored as the user name, so the login screen reads back only
                                    // the number.
                                    sharedPreferences.edit().remove("pw").commit();
                                    // Closes registration and returns to the screen that opened
                                    // it.
                                    mContext.finish();
                                } else if ("0".equals(error_code)) {
                                    showToast(result.getResult().get("error_msg").getAsString());
                                } else {
                                    showToast("未知错误，请联系管理员！");
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        } else {
                            showToast("网络连接失败");
                            e.printStackTrace();
                        }
                    }
                });

    }

    /**
     * The checks run in order: mobile number, ID card, password, confirmation, then whether the
     * two passwords match. Once a check fails, valid is false and the next checks that test it are
     * skipped.
     */
    public boolean validateInput() {
        boolean valid = true;
        if (valid && TextUtils.isEmpty(txtmobile_num.getText().toString())) {
            showToast("请输入手机号码");
            valid = false;
        }
        if (valid && TextUtils.isEmpty(txtidentity_card.getText().toString())) {
            showToast("请确认身份证号码");
            valid = false;
        }
        if (valid && TextUtils.isEmpty(txtpassword.getText().toString())) {
            showToast("请输入密码");
            valid = false;
        } else if (valid && TextUtils.isEmpty(txtre_password.getText().toString())) {
            showToast("请确认密码");
            valid = false;
        } else if (!txtpassword.getText().toString().equals(txtre_password.getText().toString())) {
            showToast("密码与确认密码不一致");
            valid = false;
        }
        return valid;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the agreement screen ticks the box, and ticking it fires the
        // listener that enables submit.
        if (resultCode == RESULT_OK && requestCode == 1) {
            cb_agree.setChecked(true);
        }
    }

    @Override
    public void initData() {

    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops the timer task from posting button updates once the activity is
        // destroyed.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Fetches the notice text. When error_code is "1", it re-parses the body into an org.json
     * object and hands it to UIHandler as message 1. A JSONException is swallowed, and a null
     * result shows a toast.
     */
    private void GetMsg() {
        Ion.with(this).load(Tools.getServerUrl() + "/switchInfoPhone/noticeInfo.do")
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {

                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null) {
                            try {
                                System.out.println("result:" + result);
                                String error_code = result.get("error_code").getAsString();
                                if ("1".equals(error_code)) {
                                    // Gson's toString output is re-parsed so that the handler can
                                    // use optString, which returns an empty string when noticeInfo
                                    // is missing.
                                    JSONObject jso = new JSONObject(result.toString());
                                    Message msg = UIHandler.obtainMessage(1);
                                    msg.obj = jso;
                                    msg.sendToTarget();
                                }
                            } catch (JSONException e1) {
                            }
                        } else {
                            Toast.makeText(mContext, "网络连接失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

    }

    /**
     * Runs on the thread that created the activity, so the notice views are updated there; only
     * message 1 is handled.
     */
    @SuppressLint("HandlerLeak")
    private Handler UIHandler = new Handler() {

        public void handleMessage(Message msg) {

            if (msg.what == 1) {
                JSONObject jo = (JSONObject) msg.obj;
                String notice = jo.optString("noticeInfo");
                // An empty or missing notice hides the whole message bar instead of showing a
                // blank one.
                if (TextUtils.isEmpty(notice)) {
                    laymsg.setVisibility(View.GONE);
                } else {
                    laymsg.setVisibility(View.VISIBLE);
                    txtmsg.setText(notice);
                }

            }
        }
    };

}

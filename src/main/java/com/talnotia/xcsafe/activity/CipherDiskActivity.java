/*
 * Shows a numeric keypad screen that checks, sets and changes a pair of passcodes, one real and
 * one decoy, each stored only in the double-encoded form that hashPwd produces. The intent extra
 * "intent_type" picks the mode. -1 unlocks against the stored hashes. 1 verifies the entry with
 * the server. 0 sets the real code with a confirmation entry. 2 sets the decoy. 3 changes the real
 * code in old, new and confirm stages. 4 resets the decoy. Each confirm press runs the mode's
 * branch in doClick, and the server calls requestVerify and requestChangePwd update
 * SharedPreferences, the per-user LitePal database and the mode. Wrong entries in modes -1 and 1
 * feed a persisted lockout counter that resetAttemptState clears.
 */
package com.talnotia.xcsafe.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.talnotia.xcsafe.R;
import com.talnotia.xcsafe.bapplication.AppConfig;
import com.talnotia.xcsafe.bapplication.MyApplication;
import com.talnotia.xcsafe.bservice.UploadService;
import com.talnotia.xcsafe.butil.AppUtil;
import com.talnotia.xcsafe.butil.CameraHelper;
import com.talnotia.xcsafe.butil.EncodeUtil;
import com.talnotia.xcsafe.butil.HttpPoster;
import com.talnotia.xcsafe.butil.RequestCallback;
import com.talnotia.xcsafe.butil.StringHelper;
import com.talnotia.xcsafe.data.CaptureInfoDB;
import com.talnotia.xcsafe.data.UserInfo;
import com.talnotia.xcsafe.openudid.DeviceIdProvider;
import com.githang.statusbar.StatusBarCompat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.litepal.LitePal;
import org.litepal.LitePalDB;
import org.litepal.crud.DataSupport;

public class CipherDiskActivity extends BaseActivityForPrivacy {
    /**
     * Prompt line above the pad; each mode and stage rewrites it to say what the next entry means.
     */
    private TextView tipText;
    /**
     * Hash of the real passcode, loaded from preferences in onResume. In mode 0 it briefly holds
     * the first, unconfirmed entry until the confirmation matches or is rejected.
     */
    private String realPwd;
    /**
     * Hash of the decoy passcode, loaded in onResume and replaced by the server value after a
     * successful verify.
     */
    private String fakePwd;
    private String realUserId;
    private String fakeUserId;
    /**
     * Pending hash of a new passcode in modes 3 and 4. It is sent as "newpwd" by requestChangePwd
     * and stored only after the server accepts it.
     */
    private String newPwd;
    /**
     * Last user record parsed from a server reply. It is written to the local database on a
     * successful verify.
     */
    private UserInfo userInfo;
    /**
     * Digits typed so far. It is cleared after every confirm press and kept across recreation
     * under the key "intent_calc_data".
     */
    private String inputBuffer = "";
    private EditText pwdInput;
    /**
     * True while the next confirm press is the second, matching entry in mode 0 or mode 3.
     */
    private boolean awaitingConfirm;
    /**
     * True only during the first stage of mode 3, where the current real passcode must be entered
     * before a new one.
     */
    private boolean changingOldPwd;
    private LinearLayout confirmTipLayout;
    /**
     * Screen mode from "intent_type" (-1 when absent). Dialogs and successful server replies
     * reassign it, so the same instance can move from one flow to another.
     */
    private int mode;
    /**
     * Recovery code for today, computed once in onCreate. It is accepted in modes -1 and 1 even
     * during a lockout.
     */
    private String datePwd;
    /**
     * Millisecond time of the last lockout or attempt reset, persisted under KEY_LOCK_TIME. If its
     * calendar day is not today, the counters reset.
     */
    private long lockTime;
    /**
     * Index into lockDurations; it rises by one on each lockout and stops at the last entry.
     */
    private int lockLevel = 0;
    /**
     * Wrong entries since the last lockout or reset; reaching 5 starts a lockout and sets it back
     * to 0.
     */
    private int wrongCount = 0;
    /**
     * Lockout lengths in seconds by level: none, 1 minute, 10 minutes, 1 hour, 10 hours. Level 0
     * has length 0, so it never blocks input.
     */
    private int[] lockDurations = {0, 60, 600, 3600, 36000};
    /**
     * Read from preferences; when true, a wrong entry in the unlock screen triggers a photo.
     */
    private boolean captureEnabled;
    /**
     * Wrong entry that triggered the latest photo; the picture callback stores it as the capture
     * record's name.
     */
    private String captureName;
    /**
     * Created only when capture is enabled and the screen opens in mode -1.
     */
    private CameraHelper cameraHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Loads the stored user ids, mode and capture flag before initViews, because initViews
        // reads mode to pick the prompt.
        super.onCreate(savedInstanceState);
        mIsStatusBar = false;
        setContentView(R.layout.activity_cipher_disk);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.app_dark_bg));
        // Computed here and not per press, so a screen left open past midnight keeps the previous
        // day's code.
        datePwd = generateDatePassword();
        realUserId = mPreferences.getString(AppConfig.KEY_REAL_USER_ID, "");
        fakeUserId = mPreferences.getString(AppConfig.KEY_FAKE_USER_ID, "");
        mode = getIntent().getIntExtra("intent_type", -1);
        captureEnabled = mPreferences.getBoolean("intent_is_capture", false);
        initViews();
        // Must run after initViews, which looks up the toolbar view this binds to.
        bindBackButton();
        // Restores half-typed digits after recreation; onRestoreInstanceState does the same later
        // in the lifecycle.
        if (savedInstanceState != null) {
            inputBuffer = savedInstanceState.getString("intent_calc_data");
            pwdInput.setText(inputBuffer);
        }
        // Keep the soft keyboard hidden; digits come from the on-screen pad
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            // Older releases suppress the keyboard by giving the field no input type. Newer ones
            // hide it at window level and disable it on focus through reflection. If the
            // reflective call fails, the error is only logged and the window setting remains.
            pwdInput.setInputType(InputType.TYPE_NULL);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            try {
                Method method = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
                method.setAccessible(true);
                method.invoke(pwdInput, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Points LitePal at the current user's database, named "safe_db" plus the id, so records
        // saved later from this screen land in that user's store.
        if (!TextUtils.isEmpty(mUserId)) {
            LitePalDB ldb = LitePalDB.fromDefault("safe_db" + mUserId);
            LitePal.use(ldb);
        }
        // The camera is prepared only for the unlock screen, which is the only branch that takes
        // pictures.
        if (captureEnabled && mode == -1) {
            startCameraCapture();
        }
    }

    /**
     * Binds views and sets the prompt for the starting mode. Mode -1 hides the confirm hint and
     * the back control, so the unlock screen offers no visible way out.
     */
    private void initViews() {
        toolbar_tv_left = findViewById(R.id.toolbar_tv_left);
        pwdInput = findViewById(R.id.et_show);
        pwdInput.requestFocus();
        tipText = findViewById(R.id.tv_pwd_tip);
        confirmTipLayout = findViewById(R.id.ll_confirm_tip);
        if (mode == -1) {
            tipText.setVisibility(View.VISIBLE);
            confirmTipLayout.setVisibility(View.GONE);
            toolbar_tv_left.setVisibility(View.GONE);
            tipText.setText(R.string.input_pwd_by_c);
        } else if (mode == 0) {
            showSetPwdMode();
        } else if (mode == 2) {
            showSetFakePwdMode();
        } else if (mode == 1) {
            showInputPwdMode();
        } else if (mode == 3) {
            showOldPwdMode();
        } else if (mode == 4) {
            showFakePwdResetMode();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        realPwd = mPreferences.getString(AppConfig.KEY_REAL_PWD, "");
        fakePwd = mPreferences.getString(AppConfig.KEY_FAKE_PWD, "");
        // In the two entry modes, a lockout stamped on an earlier day is cleared. Example: five
        // misses late one evening lock for 60 seconds, and the first resume on the next day resets
        // the level to 0.
        if (mode == 1 || mode == -1) {
            lockTime = mPreferences.getLong(AppConfig.KEY_LOCK_TIME, 0);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            if (!format.format(new Date(lockTime)).equals(format.format(new Date()))) {
                resetAttemptState();
            }
        }
    }

    // Daily recovery code: last four digits of the date number times seven
    private String generateDatePassword() {
        Calendar c = Calendar.getInstance();
        String year = "" + c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        String m = month >= 10 ? month + "" : "0" + month;
        int day = c.get(Calendar.DAY_OF_MONTH);
        String d = day >= 10 ? day + "" : "0" + day;
        // Month and day are zero-padded to two digits, so a four-digit year gives an eight-digit
        // number. Seven times that has eight or nine digits, so the four-character substring below
        // always exists.
        String date = year + m + d;
        long pwd = Long.parseLong(date);
        String datePwd = "" + pwd * 7L;
        return datePwd.substring(datePwd.length() - 4);
    }

    private void showSetPwdMode() {
        tipText.setVisibility(View.VISIBLE);
        confirmTipLayout.setVisibility(View.VISIBLE);
        tipText.setText(R.string.set_pwd_by_c);
        toolbar_tv_left.setVisibility(View.VISIBLE);
    }

    private void showSetFakePwdMode() {
        tipText.setVisibility(View.VISIBLE);
        confirmTipLayout.setVisibility(View.VISIBLE);
        tipText.setText(R.string.set_fake_pwd_by_c);
        toolbar_tv_left.setVisibility(View.VISIBLE);
    }

    private void showInputPwdMode() {
        tipText.setVisibility(View.VISIBLE);
        confirmTipLayout.setVisibility(View.VISIBLE);
        tipText.setText(R.string.input_pwd_by_c);
        toolbar_tv_left.setVisibility(View.VISIBLE);
    }

    /**
     * Besides the prompt, this puts mode 3 into its old-passcode stage.
     */
    private void showOldPwdMode() {
        tipText.setVisibility(View.VISIBLE);
        confirmTipLayout.setVisibility(View.VISIBLE);
        tipText.setText(R.string.input_old_pwd_by_c);
        toolbar_tv_left.setVisibility(View.VISIBLE);
        changingOldPwd = true;
    }

    private void showFakePwdResetMode() {
        tipText.setVisibility(View.VISIBLE);
        confirmTipLayout.setVisibility(View.VISIBLE);
        tipText.setText(R.string.set_fake_pwd_by_c);
        toolbar_tv_left.setVisibility(View.VISIBLE);
    }

    /**
     * The toolbar control builds a non-repeating back key event and sends it to onKeyDown, so it
     * follows the same per-mode exit rules as the hardware key.
     */
    private void bindBackButton() {
        toolbar_tv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });
    }

    /**
     * Keypad click handler keyed by view id. Digit keys append to the buffer and redisplay it,
     * delete removes the last digit, and confirm acts on the whole buffer according to mode and
     * stage.
     */
    public void doClick(View view) {
        switch (view.getId()) {
            case R.id.ll_disk_nine:
                inputBuffer = inputBuffer + "9";
                pwdInput.setText(inputBuffer);
                onDigitAdded();
                break;
            case R.id.ll_disk_eight:
                inputBuffer = inputBuffer + "8";
                pwdInput.setText(inputBuffer);
                onDigitAdded();
                break;
            case R.id.ll_disk_seven:
                inputBuffer = inputBuffer + "7";
                pwdInput.setText(inputBuffer);
                onDigitAdded();
                break;
            case R.id.ll_disk_six:
                inputBuffer = inputBuffer + "6";
                pwdInput.setText(inputBuffer);
                onDigitAdded();
                break;
            case R.id.ll_disk_five:
                inputBuffer = inputBuffer + "5";
                pwdInput.setText(inputBuffer);
                onDigitAdded();
                break;
            case R.id.ll_disk_four:
                inputBuffer = inputBuffer + "4";
                pwdInput.setText(inputBuffer);
                onDigitAdded();
                break;
            case R.id.ll_disk_three:
                inputBuffer = inputBuffer + "3";
                pwdInput.setText(inputBuffer);
                onDigitAdded();
                break;
            case R.id.ll_disk_two:
                inputBuffer = inputBuffer + "2";
                pwdInput.setText(inputBuffer);
                onDigitAdded();
                break;
            case R.id.ll_disk_one:
                inputBuffer = inputBuffer + "1";
                pwdInput.setText(inputBuffer);
                onDigitAdded();
                break;
            case R.id.ll_disk_zero:
                inputBuffer = inputBuffer + "0";
                pwdInput.setText(inputBuffer);
                onDigitAdded();
                break;
            case R.id.ll_disk_confirm:
                // An empty confirm does nothing, so no attempt is counted and no request is sent.
                if (TextUtils.isEmpty(inputBuffer)) {
                    return;
                }
                // Lockout is enforced only in the two entry modes; the set and change flows never
                // block input.
                if (mode == 1 || mode == -1) {
                    lockTime = mPreferences.getLong(AppConfig.KEY_LOCK_TIME, 0);
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    if (!format.format(new Date(lockTime)).equals(format.format(new Date()))) {
                        resetAttemptState();
                    } else {
                        long now = System.currentTimeMillis();
                        lockLevel = mPreferences.getInt(AppConfig.KEY_LOCK_LEVEL, 0);
                        wrongCount = mPreferences.getInt(AppConfig.KEY_WRONG_COUNT, 0);
                        // This value is the seconds elapsed since lockTime. Example: level 2 (600
                        // seconds) stamped 120 seconds ago is still locked, and the toast reports
                        // 480 seconds left.
                        int remaining = (int) ((now - lockTime) / 1000);
                        // Still locked out: only the daily recovery code is accepted
                        if (remaining > 0 && remaining < lockDurations[lockLevel]) {
                            // The recovery code clears both stored hashes and switches to mode 1.
                            // The next entry is then checked by the server instead of locally.
                            if (inputBuffer.equals(datePwd)) {
                                resetAttemptState();
                                SharedPreferences.Editor editor = mPreferences.edit();
                                editor.putString(AppConfig.KEY_REAL_PWD, "");
                                editor.putString(AppConfig.KEY_FAKE_PWD, "");
                                editor.commit();
                                mode = 1;
                            } else {
                                AppUtil.showToast(mContext, mContext.getResources().getString(R.string.pwd_wrong_limit, AppUtil.formatDuration(lockDurations[lockLevel] - remaining)));
                            }
                            // Every press during a lockout is consumed here, so none of it reaches
                            // the wrong-attempt counter.
                            inputBuffer = "";
                            pwdInput.setText(inputBuffer);
                            return;
                        }
                    }
                }
                if (mode == -1) {
                     // Unlock checks the hash locally against both stored codes, so no network is
                     // needed when the matching user id is already known.
                     if (hashPwd(inputBuffer).equals(realPwd) || hashPwd(inputBuffer).equals(fakePwd)) {
                        resetAttemptState();
                        String uid = "";
                        if (hashPwd(inputBuffer).equals(realPwd)) {
                            uid = realUserId;
                        } else if (hashPwd(inputBuffer).equals(fakePwd)) {
                            uid = fakeUserId;
                        }
                        // No user id stored for the matched code: the server resolves the account,
                        // and navigation happens in the requestVerify callback.
                        if (TextUtils.isEmpty(uid)) {
                            requestVerify(hashPwd(inputBuffer));
                        } else {
                            // When the matched code belongs to a different account than the
                            // current one, the stored user id and the LitePal database are
                            // switched first. The main screen is then restarted with a cleared
                            // task, and the upload service is started with "intent_load_pause" set
                            // to 2.
                            boolean sameUid = mUserId.equals(uid);
                            if (!sameUid) {
                                mPreferences.edit().putString(AppConfig.KEY_USER_ID, uid).commit();
                            }
                            LitePalDB ldb = LitePalDB.fromDefault("safe_db" + uid);
                            LitePal.use(ldb);
                            if (!sameUid) {
                                Intent intent = new Intent(mContext, MainTabActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                Intent i = new Intent(mContext, UploadService.class);
                                i.putExtra("intent_load_pause", 2);
                                startService(i);
                            } else {
                                // Same account: the main screen is started only if it has no live
                                // instance.
                                if (MainTabActivity.getInstance() == null) {
                                    startActivity(new Intent(mContext, MainTabActivity.class));
                                }
                            }
                            finish();
                        }
                    } else {
                        // Outside a lockout the recovery code is also accepted and has the same
                        // effect as in the locked branch.
                        if (inputBuffer.equals(datePwd)) {
                            resetAttemptState();
                            SharedPreferences.Editor editor = mPreferences.edit();
                            editor.putString(AppConfig.KEY_REAL_PWD, "");
                            editor.putString(AppConfig.KEY_FAKE_PWD, "");
                            editor.commit();
                            mode = 1;
                        } else {
                            // The photo runs on a worker thread, calling closeCamera then
                            // takePicture on the helper; the result arrives in the callback set in
                            // startCameraCapture.
                            if (captureEnabled) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        cameraHelper.closeCamera();
                                        cameraHelper.takePicture();
                                    }
                                }).start();
                                captureName = inputBuffer;
                            }
                            SharedPreferences.Editor ed = mPreferences.edit();
                            // Fifth miss in a row: raise the level up to its cap, stamp the lock
                            // time and restart the count. Example: starting at level 0, five
                            // misses give a 60-second lock, and five more after it expires give
                            // 600 seconds.
                            wrongCount++;
                            if (wrongCount == 5) {
                                if (lockLevel == lockDurations.length - 1) {
                                    lockLevel = lockDurations.length - 1;
                                } else {
                                    lockLevel++;
                                }
                                ed.putLong(AppConfig.KEY_LOCK_TIME, System.currentTimeMillis());
                                AppUtil.showToast(mContext, mContext.getResources().getString(R.string.pwd_wrong_limit, AppUtil.formatDuration(lockDurations[lockLevel])));
                                wrongCount = 0;
                            } else {
                                AppUtil.showToast(mContext, R.string.pwd_wrong);
                            }
                            // The count and level are written on every miss, so restarting the
                            // activity does not clear them.
                            ed.putInt(AppConfig.KEY_WRONG_COUNT, wrongCount);
                            ed.putInt(AppConfig.KEY_LOCK_LEVEL, lockLevel);
                            ed.commit();
                        }
                    }
                } else if (mode == 1) {
                    // Mode 1 always asks the server. The hash is kept in realPwd so a mode 2
                    // success can store it alongside the decoy.
                    realPwd = hashPwd(inputBuffer);
                    requestVerify(realPwd);
                } else if (mode == 0) {
                    // Mode 0 takes two entries. The first is held in realPwd, and the second must
                    // hash to the same value before the server is called. On mismatch the error
                    // dialog clears realPwd and restarts.
                    if (awaitingConfirm) {
                        if (mode == 0 && hashPwd(inputBuffer).equals(realPwd)) {
                            requestVerify(hashPwd(inputBuffer));
                        } else if (mode == 2 && hashPwd(inputBuffer).equals(fakePwd)) {
                            if (hashPwd(inputBuffer).equals(realPwd)) {
                                AppUtil.showToast(mContext, R.string.not_same_pwd);
                                tipText.setText(R.string.set_fake_pwd_by_c);
                            } else {
                                requestVerify(hashPwd(inputBuffer));
                            }
                        } else {
                            showSetPwdErrorDialog();
                        }
                        awaitingConfirm = false;
                    } else {
                        realPwd = hashPwd(inputBuffer);
                        tipText.setText(R.string.confirm_pwd_by_c);
                        awaitingConfirm = true;
                    }
                } else if (mode == 2 || mode == 4) {
                    // A decoy equal to the real code is refused with a toast, and the pad waits
                    // for another entry.
                    if (hashPwd(inputBuffer).equals(realPwd)) {
                        AppUtil.showToast(mContext, R.string.not_same_pwd);
                        tipText.setText(R.string.set_fake_pwd_by_c);
                    } else {
                        // Mode 2 sends the decoy to the server after a single entry; mode 4 sends
                        // it as a change of the existing decoy.
                        if (mode == 2) {
                            requestVerify(hashPwd(inputBuffer));
                        } else if (mode == 4) {
                            newPwd = hashPwd(inputBuffer);
                            requestChangePwd();
                        }
                    }
                } else if (mode == 3) {
                    // Mode 3 runs in three stages: the current real code, checked locally against
                    // realPwd; then the new code, held in newPwd; then a matching confirmation.
                    if (changingOldPwd) {
                        if (hashPwd(inputBuffer).equals(realPwd)) {
                            changingOldPwd = false;
                            tipText.setText(R.string.set_new_pwd_by_c);
                        } else {
                            showMessageDialog(mContext.getResources().getString(R.string.old_pwd_wrong));
                        }
                    } else if (awaitingConfirm) {
                        // A confirmed new code equal to the decoy is refused, and the flow returns
                        // to the new-code stage with newPwd unchanged.
                        if (hashPwd(inputBuffer).equals(newPwd)) {
                            if (hashPwd(inputBuffer).equals(fakePwd)) {
                                showMessageDialog(mContext.getResources().getString(R.string.not_same_pwd));
                                tipText.setText(R.string.set_new_pwd_by_c);
                            } else {
                                requestChangePwd();
                            }
                        } else {
                            showSetPwdErrorDialog();
                        }
                        // Cleared after any confirmation result, so a retry begins again with a
                        // first new entry.
                        awaitingConfirm = false;
                    } else {
                        tipText.setText(R.string.confirm_pwd_by_c);
                        newPwd = hashPwd(inputBuffer);
                        awaitingConfirm = true;
                    }
                }
                // Every confirm press ends with an empty buffer, whatever its result.
                inputBuffer = "";
                pwdInput.setText(inputBuffer);
                break;
            case R.id.ll_disk_del:
                if (inputBuffer.length() > 0) {
                    inputBuffer = inputBuffer.substring(0, inputBuffer.length() - 1);
                    pwdInput.setText(inputBuffer);
                }
                break;
        }
        // Keeps the caret after the last digit. This runs for every key except confirm presses
        // that returned early.
        pwdInput.setSelection(pwdInput.length());
    }

    /**
     * Non-cancelable notice for a confirmation that did not match. On OK it restores the mode's
     * first prompt and discards that mode's pending hash, so the next entry starts the flow over.
     */
    private void showSetPwdErrorDialog() {
        AlertDialog.Builder builder = AppUtil.createAlertBuilder(mContext);
        String content = "";
        if (mode == 0 || mode == 3) {
            content = getResources().getString(R.string.set_pwd_error_by_c);
        } else if (mode == 2 || mode == 4) {
            content = getResources().getString(R.string.set_fake_pwd_error_by_c);
        }
        builder.setMessage(content).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (mode == 0) {
                    tipText.setText(R.string.set_pwd_by_c);
                    realPwd = "";
                } else if (mode == 2) {
                    tipText.setText(R.string.set_fake_pwd_by_c);
                    fakePwd = "";
                } else if (mode == 3) {
                    tipText.setText(R.string.set_new_pwd_by_c);
                    newPwd = "";
                } else if (mode == 4) {
                    tipText.setText(R.string.set_new_fake_pwd_by_c);
                    newPwd = "";
                }
            }
        }).setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Non-cancelable notice with a single OK that only closes it.
     */
    private void showMessageDialog(String msg) {
        AlertDialog.Builder builder = AppUtil.createAlertBuilder(mContext);
        builder.setMessage(msg)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void forPrivacy() {
        if (mode == 2 || mode == 4 || mode == 3) {
            super.forPrivacy();
            finish();
        }
    }

    /**
     * Verifies a passcode hash with the server and applies the reply. The callback may switch
     * databases, rewrite the stored hashes and user ids, navigate, or count a failed attempt,
     * depending on the mode at reply time.
     */
    private void requestVerify(final String pwd) {
        long time = new Date().getTime();
        Map<String, String> map = new HashMap<>();
        map.put("timestamp", time + "");
        map.put("pwd", pwd);
        // The encoded device id is sent as "imei" and also feeds the request token together with
        // the timestamp and hash.
        String imei = EncodeUtil.encode(DeviceIdProvider.getDeviceId());
        map.put("imei", imei);
        map.put("userid", mUserId);
        map.put("token", StringHelper.buildKey(time + "", imei, pwd));
        map.put("clientid", "2");
        map.put("clientbrand", Build.BRAND);
        map.put("clientmodel", Build.MODEL);
        map.put("os", Build.VERSION.SDK_INT + "");
        map.put("versionid", AppUtil.getVersionName(mContext));
        // The server's "type" is the mode, except that unlock (-1) is reported as 1, the same as
        // entry verification.
        map.put("type", (mode == -1 ? 1 : mode) + "");
        HttpPoster.post(mContext, "XMVailUser.ashx", map, new RequestCallback() {
            @Override
            public void onResult(String result) {
                // -999 marks a reply that could not be parsed, treated below as a connection
                // error. A parsed reply without "code" defaults to 1 and counts as success.
                int code = -999;
                String des = "";
                try {
                    JSONObject data = new JSONObject(result);
                    code = data.optInt("code", 1);
                    des = data.optString("des");
                    userInfo = JSON.parseObject(data.optString("result"), UserInfo.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Success clears the lockout counters and moves LitePal to the returned user's
                    // database before the user record is written.
                    if (code > 0) {
                        resetAttemptState();
                        LitePalDB ldb = LitePalDB.fromDefault("safe_db" + userInfo.getUserID());
                        LitePal.use(ldb);
                        // Keep the locally stored value when the server's token does not match
                        if (!StringHelper.buildKey(userInfo.getUserID(), userInfo.getAvailable() + "").equals(userInfo.getAvailableToken())) {
                            UserInfo u = DataSupport.findFirst(UserInfo.class);
                            if (u == null) {
                                u = new UserInfo();
                            }
                            userInfo.setAvailable(u.getAvailable());
                        }
                        // Writes the record over row id 1 and inserts it if no row was updated.
                        if (userInfo.update(1) == 0) {
                            userInfo.save();
                        }
                        // Setting the decoy stores the real hash entered earlier with the server's
                        // decoy hash and decoy user id, then returns RESULT_OK to the caller.
                        if (mode == 2) {
                            fakePwd = userInfo.getWord2();
                            mPreferences.edit().putString(AppConfig.KEY_REAL_PWD, realPwd).commit();
                            mPreferences.edit().putString(AppConfig.KEY_FAKE_PWD, fakePwd).commit();
                            mPreferences.edit().putString(AppConfig.KEY_FAKE_USER_ID, userInfo.getUserID()).commit();
                            setResult(RESULT_OK);
                            finish();
                            return;
                        }
                        // Compared before the stored user id is overwritten, so the unlock branch
                        // below knows whether the account changed.
                        boolean sameUid = mUserId.equals(userInfo.getUserID());
                        mPreferences.edit().putString(AppConfig.KEY_USER_ID, userInfo.getUserID()).commit();
                        // getIsReal decides whether the account id is stored as the real or the
                        // decoy user.
                        if (userInfo.getIsReal() == 1) {
                            realUserId = userInfo.getUserID();
                            mPreferences.edit().putString(AppConfig.KEY_REAL_USER_ID, realUserId).commit();
                        } else {
                            fakeUserId = userInfo.getUserID();
                            mPreferences.edit().putString(AppConfig.KEY_FAKE_USER_ID, fakeUserId).commit();
                        }
                        // The server's word1 and word2 become the stored real and decoy hashes,
                        // replacing any local values.
                        realPwd = userInfo.getWord1();
                        fakePwd = userInfo.getWord2();
                        mPreferences.edit().putString(AppConfig.KEY_REAL_PWD, realPwd).commit();
                        mPreferences.edit().putString(AppConfig.KEY_FAKE_PWD, fakePwd).commit();
                        // The VIP level is taken from the server only when none is set yet.
                        if (mUserVip == 0) {
                            mUserVip = userInfo.getUserVip();
                            mPreferences.edit().putInt(AppConfig.KEY_USER_VIP, mUserVip).commit();
                        }
                        if (mode == -1) {
                            if (!sameUid) {
                                Intent intent = new Intent(mContext, MainTabActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                Intent i = new Intent(mContext, UploadService.class);
                                i.putExtra("intent_load_pause", 2);
                                startService(i);
                            } else {
                                if (MainTabActivity.getInstance() == null) {
                                    Intent intent = new Intent(mContext, MainTabActivity.class);
                                    startActivity(intent);
                                }
                            }
                            finish();
                        } else if (mode == 1 || mode == 0) {
                            finish();
                            Intent intent = new Intent(mContext, MainTabActivity.class);
                            startActivity(intent);
                            tipText.setVisibility(View.GONE);
                            toolbar_tv_left.setVisibility(View.GONE);
                            if (StartForDiskActivity.getInstance() != null) {
                                StartForDiskActivity.getInstance().finish();
                            }
                            if (PhoneNumActivity.getInstance() != null) {
                                PhoneNumActivity.getInstance().finish();
                            }
                        }
                        // After any success the instance behaves as an unlock screen.
                        mode = -1;
                    } else {
                        // Unlock failures from the server show nothing and leave the counters
                        // untouched.
                        if (mode == -1) {
                            return;
                        }
                        // Code -3 moves the screen to mode 0 once acknowledged, and code -4 to
                        // mode 1. Both return without counting an attempt.
                        if (code == -3) {
                            showResetDialog(des);
                            return;
                        }
                        if (code == -4) {
                            showRetryDialog(des);
                            return;
                        }
                        if (code == -999) {
                            AppUtil.showToast(mContext, R.string.connct_error);
                        } else if (!TextUtils.isEmpty(des)) {
                            // In mode 1 a described rejection counts toward the same five-miss
                            // lockout as a local miss, and the fifth one shows the lockout notice
                            // instead of the server text.
                            if (mode == 1) {
                                SharedPreferences.Editor ed = mPreferences.edit();
                                wrongCount++;
                                if (wrongCount == 5) {
                                    if (lockLevel == lockDurations.length - 1) {
                                        lockLevel = lockDurations.length - 1;
                                    } else {
                                        lockLevel++;
                                    }
                                    ed.putLong(AppConfig.KEY_LOCK_TIME, System.currentTimeMillis());
                                    AppUtil.showToast(mContext, mContext.getResources().getString(R.string.pwd_wrong_limit, AppUtil.formatDuration(lockDurations[lockLevel])));
                                    wrongCount = 0;
                                } else {
                                    AppUtil.showToast(mContext, des);
                                }
                                ed.putInt(AppConfig.KEY_WRONG_COUNT, wrongCount);
                                ed.putInt(AppConfig.KEY_LOCK_LEVEL, lockLevel);
                                ed.commit();
                            } else {
                                showMessageDialog(des);
                            }
                        }
                        // Failed setup discards the pending hash and restores the first prompt for
                        // modes 0 and 2.
                        if (mode == 0) {
                            tipText.setText(R.string.set_pwd_by_c);
                            realPwd = "";
                        } else if (mode == 2) {
                            tipText.setText(R.string.set_fake_pwd_by_c);
                            fakePwd = "";
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the old and new hashes for the real code (mode 3, type 0) or the decoy (mode 4, type
     * 1). The new hash is stored locally only after the server accepts it.
     */
    private void requestChangePwd() {
        long time = new Date().getTime();
        Map<String, String> map = new HashMap<>();
        String oldPwd = "";
        int type = 0;
        if (mode == 3) {
            oldPwd = realPwd;
            type = 0;
        } else if (mode == 4) {
            oldPwd = fakePwd;
            type = 1;
        }
        map.put("timestamp", time + "");
        map.put("oldpwd", oldPwd);
        map.put("newpwd", newPwd);
        map.put("userid", mUserId);
        map.put("type", type + "");
        // Unlike requestVerify, the token is built from the timestamp and user id only.
        map.put("token", StringHelper.buildKey(time + "", mUserId));
        HttpPoster.post(mContext, "XMUserPwdMod.ashx", map, new RequestCallback() {
            @Override
            public void onResult(String result) {
                int code = -999;
                String des = "";
                try {
                    JSONObject data = new JSONObject(result);
                    code = data.optInt("code", 1);
                    des = data.optString("des");
                    userInfo = JSON.parseObject(data.optString("result"), UserInfo.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (code > 0) {
                        // Only the changed code is replaced, and it uses the hash already held in
                        // newPwd.
                        if (mode == 3) {
                            realPwd = newPwd;
                            mPreferences.edit().putString(AppConfig.KEY_REAL_PWD, realPwd).commit();
                        } else if (mode == 4) {
                            fakePwd = newPwd;
                            mPreferences.edit().putString(AppConfig.KEY_FAKE_PWD, fakePwd).commit();
                        }
                        // The screen closes only through the finish dialog. A success with an
                        // empty description leaves the pad open with the new code already stored.
                        if (!TextUtils.isEmpty(des)) {
                            showFinishDialog(des);
                        }
                    } else {
                        if (code == -999) {
                            AppUtil.showToast(mContext, R.string.connct_error);
                        } else if (!TextUtils.isEmpty(des)) {
                            showMessageDialog(des);
                        }
                        // A failed real-code change returns to the new-code stage. The old code is
                        // not asked for again because changingOldPwd stays false.
                        if (mode == 3) {
                            tipText.setText(R.string.set_new_pwd_by_c);
                            newPwd = "";
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Non-cancelable message whose OK also closes the activity; used after a successful change.
     */
    private void showFinishDialog(String msg) {
        AlertDialog.Builder builder = AppUtil.createAlertBuilder(mContext);
        builder.setMessage(msg)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * After acknowledgement, switches to mode 1 so the next entry is verified by the server.
     */
    private void showRetryDialog(String msg) {
        AlertDialog.Builder builder = AppUtil.createAlertBuilder(mContext);
        builder.setMessage(msg)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mode = 1;
                        showInputPwdMode();
                    }
                })
                .setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * After acknowledgement, switches to mode 0 so the user sets the real code from scratch.
     */
    private void showResetDialog(String msg) {
        AlertDialog.Builder builder = AppUtil.createAlertBuilder(mContext);
        builder.setMessage(msg)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mode = 0;
                        showSetPwdMode();
                    }
                })
                .setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Restores the partial entry saved under "intent_calc_data".
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        inputBuffer = savedInstanceState.getString("intent_calc_data");
        pwdInput.setText(inputBuffer);
    }

    /**
     * Stores the partial entry before the base class saves the rest of the state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("intent_calc_data", inputBuffer);
        super.onSaveInstanceState(outState);
    }

    /**
     * Every stored and compared passcode uses this double-encoded form; raw digits are never
     * compared with preferences or sent to the server.
     */
    private String hashPwd(String pwd) {
        return EncodeUtil.encode(EncodeUtil.encode(pwd));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (mode == -1) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(intent);
            } else if (mode == 1) {
                if (StartForDiskActivity.getInstance() != null) {
                    finish();
                } else {
                    MyApplication.getInstance().onTerminate();
                }
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void onDigitAdded() {
    }

    /**
     * Binds the camera helper to the layout's surface view and registers the handler for pictures
     * taken after wrong unlock entries.
     */
    private void startCameraCapture() {
        cameraHelper = new CameraHelper(findViewById(R.id.camera_surfaceview), mContext);
        cameraHelper.setPictureCallback(new CameraHelper.PictureCallback() {
            @Override
            public void onPictureTaken(final byte[] data) {
                final String id = captureName;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap;
                        InputStream is = null;
                        try {
                            is = new ByteArrayInputStream(data);
                            bitmap = BitmapFactory.decodeStream(is);
                            Matrix matrix = new Matrix();
                            // Rotates the decoded image by 270 degrees before saving.
                            matrix.preRotate(270);
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                            long time = new Date().getTime();
                            // The file name is the encoded form of the capture time plus ".jpg".
                            // It is written as JPEG at quality 100 into the capture directory,
                            // created on demand.
                            File file = new File(getCaptureDir(AppConfig.CAPTURE_DIR), EncodeUtil.encode(time + ".jpg"));
                            FileOutputStream fos = new FileOutputStream(file);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            fos.close();
                            CaptureInfoDB info = new CaptureInfoDB();
                            info.setPath(file.getAbsolutePath());
                            info.setTime(time);
                            // One record per photo, holding path, capture time and the wrong
                            // entry, saved to whichever LitePal database is active at that moment.
                            info.setName(id);
                            info.save();
                            bitmap.recycle();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (is != null) try { is.close(); } catch (Exception ex) {}
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Returns the directory, creating missing parents first; the result of mkdirs is not checked.
     */
    private File getCaptureDir(String dir) {
        File file = new File(dir);
        if (file.exists()) {
            return file;
        }
        file.mkdirs();
        return file;
    }

    /**
     * Clears the miss count and level and stamps today's time, then persists all three. The next
     * confirm press therefore sees level 0, whose duration of 0 never locks, and onResume keeps
     * these values until the day changes.
     */
    private void resetAttemptState() {
        wrongCount = 0;
        lockLevel = 0;
        lockTime = System.currentTimeMillis();
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(AppConfig.KEY_LOCK_TIME, lockTime);
        editor.putInt(AppConfig.KEY_WRONG_COUNT, wrongCount);
        editor.putInt(AppConfig.KEY_LOCK_LEVEL, lockLevel);
        editor.commit();
    }
}

/*
 * Collects registration details (user name, password twice, product serial and phone) and posts
 * them to the server. Each field's focus listener checks its text when focus leaves; on failure it
 * blanks the input, turns the hint red and clears a matching boolean flag. The register button
 * first clears focus so the field being edited is checked too. It then reads the flags in a fixed
 * order and shows the first failure in the tip view. Only when every flag passes does it post the
 * four values with FinalHttp, and the callback either moves to LoginActivity or shows a message
 * for the server's reply.
 */
package com.dralarel.xunbao.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dralarel.xunbao.R;
import com.dralarel.xunbao.constants.Constants;
import com.dralarel.xunbao.util.SysApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class RegisterActivity extends Activity {


    private EditText name;
    private EditText password;
    private EditText pwdagain;
    private EditText product;
    private EditText phone;
    private TextView tip;
    /**
     * Each flag stays false until its field's listener accepts the text. A field that never gained
     * and lost focus stays false, so the register button rejects the form until every field has
     * been checked at least once.
     */
    private boolean f_name = false;
    private boolean f_pwd = false;
    private boolean f_pwdagin = false;
    private boolean f_phone = false;
    private boolean f_product = false;
    private Button btn_register;
    /**
     * Kept so the anonymous HTTP callback can build the Intent to LoginActivity, because inside
     * that callback "this" is the callback and not the activity.
     */
    private Context mContext;
    /**
     * Holds the trimmed reply body of the register request and is written only in onSuccess.
     */
    private String info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register);
        // Registers this activity with the application-wide SysApplication instance.
        SysApplication.getInstance().addActivity(this);
        mContext = this;
        init();
    }

    private void init() {
        name = (EditText) findViewById(R.id.name);
        password = (EditText) findViewById(R.id.password);
        pwdagain = (EditText) findViewById(R.id.pwdagain);
        phone = (EditText) findViewById(R.id.phone);
        product = (EditText) findViewById(R.id.product);
        tip = (TextView) findViewById(R.id.tip);
        btn_register = (Button) findViewById(R.id.register);

        name.setOnFocusChangeListener(new OnFocusChangeListener() {
            @SuppressLint("NewApi")
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The check runs only when focus leaves the field. Text that is typed but never
                // left is therefore caught by the register button, which clears focus.
                if (!hasFocus) {
                    String username = name.getText().toString().trim();
                    // Without Unicode flags, \w covers only ASCII letters, digits and underscore,
                    // so "ab_1" matches while "a" or a 13-character name does not.
                    Pattern p = Pattern.compile("^(\\w){2,12}$");
                    Matcher m1 = p.matcher(username);
                    // Empty input keeps its existing hint and only turns it red. Non-empty input
                    // goes on to the pattern check, which also sets a specific hint.
                    if (username.isEmpty() || username.length() > 24) {
                        f_name = false;
                        // Rejected text is erased so the red hint becomes visible.
                        name.setText("");
                        name.setHintTextColor(Color.RED);
                        name.setFocusable(true);

                    } else {
                        if (!m1.matches()) {
                            f_name = false;
                            name.setText("");
                            name.setHint("用户名必须为2-12位字母，数字或汉字！");
                            name.setHintTextColor(Color.RED);
                            name.setFocusable(true);

                        } else {
                            f_name = true;
                        }
                    }
                }
            }
        });
        password.setOnFocusChangeListener(new OnFocusChangeListener() {
            @SuppressLint("NewApi")
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String pwd = password.getText().toString().trim();
                    // matches() needs the whole trimmed string to be 6 to 11 ASCII letters or
                    // digits, so "abc123" passes while "abc12" and "abc_123" fail.
                    Pattern p = Pattern.compile("^[a-zA-Z0-9]{6,11}$");
                    Matcher matcher = p.matcher(pwd);
                    if (pwd.isEmpty() || !matcher.matches()) {
                        f_pwd = false;
                        password.setText("");
                        password.setHint("密码必须6-11位字母或数字");
                        password.setHintTextColor(Color.RED);
                        password.setFocusable(true);

                    } else {
                        f_pwd = true;
                    }
                }

            }
        });
        pwdagain.setOnFocusChangeListener(new OnFocusChangeListener() {
            @SuppressLint("NewApi")
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String pawdagain = pwdagain.getText().toString().trim();
                    // Only the length is checked here, not the character set; the equality test
                    // below ties this field to the password rules.
                    if (pawdagain.isEmpty() || (pawdagain.length() < 6) || (pawdagain.length() > 11)) {
                        f_pwdagin = false;
                        pwdagain.setText("");
                        pwdagain.setHintTextColor(Color.RED);
                        pwdagain.setFocusable(true);

                    } else {
                        // Compared with the password field's text at the moment this field loses
                        // focus; the register button compares the two fields again.
                        String pwd = password.getText().toString().trim();
                        if (!pwd.equals(pawdagain)) {
                            f_pwdagin = false;
                            pwdagain.setText("");
                            pwdagain.setHint("两次密码不一致");
                            pwdagain.setHintTextColor(Color.RED);
                            pwdagain.setFocusable(true);
                        } else {
                            f_pwdagin = true;
                        }
                    }
                }
            }
        });
        product.setOnFocusChangeListener(new OnFocusChangeListener() {
            @SuppressLint("NewApi")
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String serial = product.getText().toString().trim();
                    // The serial must be 2 to 22 ASCII word characters; for example, "AB12_x"
                    // passes and "A" fails.
                    Pattern p = Pattern.compile("^(\\w){2,22}$");
                    Matcher m1 = p.matcher(serial);
                    // An empty serial only turns the current hint red and leaves the hint text
                    // unchanged.
                    if (serial.isEmpty()) {
                        f_product = false;
                        product.setHintTextColor(Color.RED);
                        product.setFocusable(true);

                    } else {
                        if (!m1.matches()) {
                            f_product = false;
                            product.setText("");
                            product.setHint("产品编号格式不正确");
                            product.setHintTextColor(Color.RED);
                            product.setFocusable(true);
                        } else {
                            f_product = true;
                        }
                    }
                }
            }
        });

        phone.setOnFocusChangeListener(new OnFocusChangeListener() {
            @SuppressLint("NewApi")
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String phoneunber = phone.getText().toString().trim();
                    // matches() anchors the pattern to the whole string: exactly 11 digits, where
                    // the first is 1 and the second is 3, 5 or 8. So "13812345678" passes, while
                    // "17812345678" and "1381234567" fail.
                    Pattern p = Pattern.compile("[1][358]\\d{9}");
                    Matcher m2 = p.matcher(phoneunber);
                    if (phoneunber.isEmpty()) {
                        f_phone = false;
                        phone.setHintTextColor(Color.RED);
                        phone.setFocusable(true);
                    } else {
                        if (!m2.matches()) {
                            f_phone = false;
                            phone.setText("");
                            phone.setHint("手机号码格式不正确");
                            phone.setHintTextColor(Color.RED);
                            phone.setFocusable(true);
                        } else {
                            f_phone = true;
                        }
                    }
                }
            }
        });

        btn_register.setOnClickListener(new OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                // Clearing focus fires the focused field's onFocusChange with hasFocus false, so
                // that field's flag reflects its latest text before the checks below read it.
                View curView = getCurrentFocus();
                if (curView != null) {
                    curView.clearFocus();
                }
                String sName = name.getText().toString().trim();
                String sPwd = password.getText().toString().trim();
                String sPawdagain = pwdagain.getText().toString().trim();
                String sPhone = phone.getText().toString().trim();
                String sproduct = product.getText().toString().trim();
                // Checks run in a fixed order and only the first failing field is reported; the
                // fields after it are not examined.
                if (f_name == false) {
                    tip.setText("用户名不合法");
                    tip.setTextColor(Color.RED);
                } else if (f_pwd == false) {
                    tip.setText("密码不合法");
                    tip.setTextColor(Color.RED);
                } else if (f_pwdagin == false || !sPwd.equals(sPawdagain)) {
                    tip.setText("确认密码不合法");
                    tip.setTextColor(Color.RED);
                } else if (f_product == false) {
                    tip.setText("产品编号不合法");
                    tip.setTextColor(Color.RED);
                } else if (f_phone == false) {
                    tip.setText("电话号码不合法");
                    tip.setTextColor(Color.RED);
                } else {
                    // Clears any earlier error, so a reply that matches none of the handled values
                    // leaves tip empty.
                    tip.setText("");
                    AjaxParams params = new AjaxParams();
                    params.put("userName", sName);
                    params.put("password", sPwd);
                    params.put("serialNumber", sproduct);
                    params.put("phone", sPhone);

                    FinalHttp fh = new FinalHttp();
                    Log.e("RegisterActivity", "url:" + Constants.getUrl() + "register/userRegister.action");
                    // The request is asynchronous; the callback methods below run later and update
                    // tip with the outcome.
                    fh.post(Constants.getUrl() + "register/userRegister.action", params, new AjaxCallBack<Object>() {
                        @Override
                        public void onLoading(long count, long current) {
                        }

                        @Override
                        public void onFailure(Throwable t, int errorNo, String strMsg) {
                            // Network or HTTP errors arrive here, and the user sees a retry
                            // message in tip.
                            Log.e("RegisterActivity", "register failure:" + strMsg);
                            tip.setText("网络异常，请稍候重试");
                            tip.setTextColor(Color.RED);
                            super.onFailure(t, errorNo, strMsg);
                        }

                        @Override
                        public void onSuccess(Object t) {
                            // The reply is compared after toString and trim, so surrounding
                            // whitespace or a trailing newline still matches "success".
                            info = t.toString().trim();
                            // On success the activity opens LoginActivity and finishes itself,
                            // which removes the registration screen from the back stack.
                            if (info.equals("success")) {
                                Toast.makeText(getApplicationContext(), "注册成功", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(mContext, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            } else if (info.equals("1")) {
                                tip.setText("您输入的序列号不存在，请确定后输入");
                                tip.setTextColor(Color.RED);
                            } else if (info.equals("2")) {
                                tip.setText("序列号已被注册，请更换正确的序列号");
                                tip.setTextColor(Color.RED);
                            } else if (info.equals("3")) {
                                tip.setText("用户名已存在，请重新输入");
                                tip.setTextColor(Color.RED);
                            }

                        }
                    });

                }
            }
        });
    }
}

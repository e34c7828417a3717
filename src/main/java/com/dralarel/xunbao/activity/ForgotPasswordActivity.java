/*
 * Recovers a forgotten password: the user enters an account name and an 11-digit mobile number,
 * and each is checked when its field loses focus. Two boolean flags carry the check results from
 * the focus listeners to the confirm button, so a request is sent only after both fields have
 * passed. The server's plain-text reply picks the dialog: "fail" shows a mismatch message, and any
 * other reply is shown as the password.
 */
package com.dralarel.xunbao.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dralarel.xunbao.R;
import com.dralarel.xunbao.constants.Constants;
import com.dralarel.xunbao.util.SysApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

/**
 * 忘记密码界面
 */
public class ForgotPasswordActivity extends Activity {
	/*
	 * 获取密码后，点击确定
	 */
	private Button sureBtn;
	private String name, info;

	// 账号的EditText
	private EditText userNameEdt;
	// 手机号的EditText
	private EditText phoneEdt;
	// 判断账号和手机号格式是否正确
	private boolean productEdt_flag = false;
	private boolean phoneEdt_flag = false;
	private String phoenNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.forgot_password_layout);
		SysApplication.getInstance().addActivity(this);
		initView();

	}

	public void initView() {

		userNameEdt = (EditText) findViewById(R.id.getpsw_name);
		phoneEdt = (EditText) findViewById(R.id.getpsw_phone);
		sureBtn = (Button) findViewById(R.id.getpsw_sure);
		// 验证账号
		userNameEdt
				.setOnFocusChangeListener(new OnFocusChangeListener() {

					@SuppressLint("NewApi")
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus) {
							String s = userNameEdt.getText().toString().trim();
							// Accepts 2 to 22 word characters (letters, digits, underscore):
							// "ab_1" passes, while "a" or "ab-1" fails.
							String Reg = "^(\\w){2,22}$";
							Pattern p = Pattern.compile(Reg);
							Matcher m = p.matcher(s);
							// Empty and malformed input are told apart only to show different
							// hints. Both clear the text and drop the flag.
							if (s.isEmpty()) {
								productEdt_flag = false;
								userNameEdt.setText("");
								userNameEdt.setHint("产品编号不能为空");
								userNameEdt.setHintTextColor(Color.RED);
								userNameEdt.setFocusable(true);
							} else if (!m.matches()) {
								productEdt_flag = false;
								userNameEdt.setText("");
								userNameEdt.setHint("产品编号格式不正确");
								userNameEdt.setHintTextColor(Color.RED);
								userNameEdt.setFocusable(true);

							} else {
								productEdt_flag = true;
							}
						}
					}
				});
		// 验证手机号
		phoneEdt.setOnFocusChangeListener(new OnFocusChangeListener() {

			@SuppressLint("NewApi")
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String s = phoneEdt.getText().toString().trim();
					// matches() needs exactly 11 digits starting 13, 15 or 18, e.g. "13812345678".
					// "12812345678" fails, and so does any 10-digit number.
					String Reg = "[1][358]\\d{9}";
					Pattern p = Pattern.compile(Reg);
					Matcher m = p.matcher(s);
					if (s.isEmpty()) {
						phoneEdt_flag = false;
						phoneEdt.setText("");
						phoneEdt.setHint("手机号码不能为空");
						phoneEdt.setHintTextColor(Color.RED);
						phoneEdt.setFocusable(true);
					} else if (!m.matches()) {
						phoneEdt_flag = false;
						phoneEdt.setText("");
						phoneEdt.setHint("手机号码格式不正确");
						phoneEdt.setHintTextColor(Color.RED);
						phoneEdt.setFocusable(true);
					} else {
						phoneEdt_flag = true;
					}
				}
			}
		});

		sureBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Clearing focus first runs the focused field's listener, so the flag for whatever
				// was just typed is current before it is checked.
				View curView = getCurrentFocus();
				if (curView != null) {
					curView.clearFocus();
				}
				// If either flag is false the click does nothing and shows no message; the red
				// field hints are the only feedback.
				if (productEdt_flag && phoneEdt_flag) { // 如果账号和手机号格式正确就进行下一步
					name = userNameEdt.getText().toString().trim();
					phoenNumber = phoneEdt.getText().toString().trim();
					AjaxParams params = new AjaxParams();
					params.put("userName", name); // 账号
					params.put("phone", phoenNumber); // 手机号
					FinalHttp fh = new FinalHttp();
					fh.post(Constants.getUrl()
							+ "password/retrievePassword.action", params,
							new AjaxCallBack<Object>() {

								// 数据加载过程中回调的方法
								@Override
								public void onLoading(long count, long current) {
								}

								// 加载成功时回调的方法
								@Override
								public void onSuccess(Object t) {
									info = t.toString();
									// The reply is plain text, not JSON. The exact string "fail"
									// means the account and phone do not match.
									if (info.equals("fail")) {
										// 弹出提示对话框
										AlertDialog.Builder builder = new Builder(
												ForgotPasswordActivity.this);
										builder.setMessage("您输入的信息不匹配，请确认后再次输入");
										builder.setTitle("提示");
										builder.setPositiveButton("确定",
												new android.content.DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();

													}
												});
										builder.create().show();
									}else {
										// 弹出提示对话框
										AlertDialog.Builder builder = new Builder(
												ForgotPasswordActivity.this);
										// Any other reply is taken as the password and shown as
										// is.
										builder.setMessage("您密码是："+info);
										builder.setTitle("提示");
										builder.setPositiveButton("确定",
												new android.content.DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();

													}
												});
										builder.create().show();
									}

								}

								// Network or HTTP errors only show a toast. Flags and fields stay
								// as they are, so the user can tap again to retry.
								@Override
								public void onFailure(Throwable t, int errorNo, String strMsg) {
									Toast.makeText(ForgotPasswordActivity.this, "网络异常，请稍候重试", Toast.LENGTH_SHORT).show();
								}
							});	
				}
			}

		});

	}

}

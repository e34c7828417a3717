/*
 * Login screen that checks a user name and password, posts them to the server's login action
 * through FinalHttp, and on success saves the credentials and the returned product string in the
 * "childLocation" preferences before opening MainActivity. onCreate wires the views, reports the
 * network state, and then does one of two things: when the remember box was left checked it
 * replays the saved credentials through AutoLogon, otherwise it only prefills the name. Each text
 * field validates itself when it loses focus and records the outcome in name_flag or pwd_flag, and
 * the login button reads those flags rather than the text. Both login paths handle the server
 * reply the same way and then bring up the NetworkService connection.
 */
package com.dralarel.xunbao.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dralarel.xunbao.R;
import com.dralarel.xunbao.constants.Constants;
import com.dralarel.xunbao.network.NetworkService;
import com.dralarel.xunbao.util.SysApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class LoginActivity extends Activity {
	private Button loginBtn;
	private Button registerBtn;
	private Button forgotPasswordBtn;
	private EditText name;
	private EditText password;
	/**
	 * Captured when the request is built, so the asynchronous success callback stores exactly the
	 * values that were sent.
	 */
	private String pwd;
	private String info;
	private Context mContext;
	private RelativeLayout rl_user;
	private ConnectivityManager manager;
	private SharedPreferences sp;
	private CheckBox choiceRemember;
	/**
	 * The server's login reply, kept once it passes the length check and saved as user_product.
	 */
	private String product;
	private String user_name;
	/**
	 * These flags are set only by the focus listeners or by AutoLogon, and the login click trusts
	 * them without checking the text again.
	 */
	private boolean name_flag = false;
	private boolean pwd_flag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);

		SysApplication.getInstance().addActivity(this);
		mContext = this;

		// The preferences must be opened before the checkbox state and AutoLogon read them below.
		sp = getSharedPreferences("childLocation", MODE_PRIVATE);
		// initView must run first because init and everything after it use the view fields.
		initView();

		init();

		// 判断网络
		checkNetworkState();

		// 自动登录
		if (sp.getBoolean("isCheck", false)) {
			// The checkbox is set before its listener is attached further down, so restoring the
			// saved state writes nothing back.
			choiceRemember.setChecked(true);
		} else {
			choiceRemember.setChecked(false);
		}

		// When isCheck is true, the stored name and password are sent at once; otherwise only the
		// name is restored and the password field stays empty.
		if (sp.getBoolean("isCheck", false)) {
			AutoLogon();
		} else {
			name.setText(sp.getString("user_name", ""));
		}

		registerBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,
						RegisterActivity.class);
				startActivity(intent);
			}
		});

		forgotPasswordBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,
						ForgotPasswordActivity.class);
				startActivity(intent);
			}
		});

		// 选中复选框
		choiceRemember.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Every toggle is committed immediately, so the choice persists even if no login
				// follows.
				if (isChecked) {
					sp.edit().putBoolean("isCheck", true).commit();
				} else {
					sp.edit().putBoolean("isCheck", false).commit();
				}
			}
		});
	}

	private void init() {
		Animation anim = AnimationUtils.loadAnimation(mContext,
				R.anim.login_anim);
		// fillAfter keeps the layout at the animation's end state instead of snapping back.
		anim.setFillAfter(true);
		rl_user.startAnimation(anim);

		// 账户验证
		name.setOnFocusChangeListener(new OnFocusChangeListener() {

			@SuppressLint("NewApi")
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String s1 = name.getText().toString().trim();
					// The pattern accepts 2 to 12 word characters after trimming; for example "ab"
					// passes, while "a" or "a b" fails.
					Pattern p = Pattern.compile("^(\\w){2,12}$");
					Matcher m = p.matcher(s1);
					// An empty field only gets a red hint, while a non-matching one is cleared
					// first so that its hint becomes visible.
					if (s1.isEmpty()) {
						name_flag = false;
						name.setHint("账户号码不能为空");
						name.setHintTextColor(Color.RED);
						name.setFocusable(true);
					} else if (!m.matches()) {
						name_flag = false;
						name.setText("");
						name.setHint("用户名必须为2-12位字母，数字或汉字！");// 设置提示内容
						name.setHintTextColor(Color.RED);
						name.setFocusable(true);// 输入框可获得焦点
					} else {
						name_flag = true;
					}
				}
			}
		});

		// 密码验证
		password.setOnFocusChangeListener(new OnFocusChangeListener() {

			@SuppressLint("NewApi")
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String s1 = password.getText().toString().trim();
					// Only 6 to 11 ASCII letters or digits pass; "abc12" has five characters, so
					// it fails, the field is cleared and pwd_flag drops to false.
					Pattern p = Pattern.compile("^[a-zA-Z0-9]{6,11}$");
					Matcher m = p.matcher(s1);
					if (!s1.isEmpty() && m.matches()) {
						pwd_flag = true;
					} else {
						pwd_flag = false;
						password.setText("");
						password.setHint("密码必须6-11位字母或数字");// 设置提示内容
						password.setHintTextColor(Color.RED);
						password.setFocusable(true);// 输入框可获得焦点
					}
				}
			}
		});

		// 点击登录事件
		loginBtn.setOnClickListener(loginOnClickListener);

	}

	private OnClickListener loginOnClickListener = new OnClickListener() {
		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			// Clearing focus makes the field being edited fire its focus listener, so the flags
			// below reflect the current text even if the user taps login without leaving the
			// field.
			View curView = LoginActivity.this.getCurrentFocus();
			if (curView != null) {
				curView.clearFocus();
			}

			// The name is checked before the password, so only one field is flagged per click.
			if (!name_flag) {
				name.setText("");
				name.setHint("用户名必须为2-12位字母，数字或汉字！");
				name.setHintTextColor(Color.RED);
				name.requestFocus();
			} else if (!pwd_flag) {
				password.setText("");
				password.setHint("密码必须6-11位字母或数字");
				password.setHintTextColor(Color.RED);
				password.requestFocus();
			} else {
				pwd = password.getText().toString().trim();
				user_name = name.getText().toString().trim();
				AjaxParams params = new AjaxParams();
				params.put("userName", user_name);
				params.put("password", pwd);
				FinalHttp fh = new FinalHttp();
				fh.post(Constants.getUrl() + "/login/userNameLogin.action",
						params, new AjaxCallBack<Object>() {

							@Override
							public void onLoading(long count, long current) {
							}

							@SuppressLint("ShowToast")
							@Override
							public void onSuccess(Object t) {
								Log.e("登录 ", "shi " + t.toString());
								info = t.toString().trim();
								// Order matters here: "fail" and "1" are also 1 to 20 characters
								// long, so they must be tested before the length range that treats
								// any other short reply as the product value.
								if (info.equals("fail")) {
									Toast.makeText(getApplicationContext(),
											"账户或密码错误，请从新输入", Toast.LENGTH_SHORT).show();
								} else if (info.equals("1")) {
									Toast.makeText(getApplicationContext(),
											"该账户已登录，请核对账户", Toast.LENGTH_SHORT).show();
								} else if (info.length() >= 1
										&& info.length() <= 20) {
									// Any reply of 1 to 20 characters other than the two codes
									// above counts as success; an empty reply, or one over 20
									// characters, falls to the server-error branch.
									Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_LONG)
											.show();

									product = info;
									// All puts go into one editor and are written by the single
									// commit chained on the last put; latLast and lonLast are
									// rewritten with their current values, defaulting to an empty
									// string when absent.
									SharedPreferences.Editor editor = sp.edit();
									editor.putString("user_name", user_name);
									editor.putString("user_password", pwd);
									editor.putString("user_product", product);
									editor.putString("latLast",
											sp.getString("latLast", ""));
									editor.putString("lonLast",
											sp.getString("lonLast", ""));
									editor.putString("isFirstLocation", "true");
									editor.putString("isOut", "true")
											.commit();

									// onInit must come before setupConnection, and getIsConnected
									// is read straight afterwards, so the branch depends on
									// whatever state setupConnection left.
									NetworkService.getInstance()
											.onInit(LoginActivity.this);
									NetworkService.getInstance()
											.setupConnection();
									if (NetworkService.getInstance()
											.getIsConnected()) {
										// The upload is sent and this screen finished only after a
										// confirmed connection; otherwise the connection is closed
										// and the user stays here to retry.
										NetworkService.getInstance()
												.sendUpload(1, product, "0000");
										Intent intent = new Intent(mContext,
												MainActivity.class);
										startActivity(intent);
										LoginActivity.this.finish();
									} else {
										NetworkService.getInstance()
												.closeConnection();
										Toast.makeText(LoginActivity.this,
												"连接不上服务器", Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(LoginActivity.this,
											"服务器异常，请稍候重试", Toast.LENGTH_LONG).show();
								}
							}

							@Override
							public void onFailure(Throwable t, int errorNo, String strMsg) {
								// This handles transport failures; wrong credentials arrive
								// through onSuccess as "fail".
								Toast.makeText(LoginActivity.this, "网络异常，请稍候重试", Toast.LENGTH_LONG).show();
							}
						});
			}
		}
	};

	// 自动登录
	private void AutoLogon() {
		// AutoLogon skips the regex checks: any non-empty stored password sets both flags, and an
		// empty one leaves them false so no request is sent.
		name.setText(sp.getString("user_name", ""));
		password.setText(sp.getString("user_password", ""));
		if (!password.getText().toString().isEmpty()) {
			name_flag = true;
			pwd_flag = true;
		}
		// AutoLogon is called only from onCreate when isCheck is already true, and the reply is
		// handled exactly as in loginOnClickListener, so a change to one path should be mirrored
		// in the other.
		if (pwd_flag && sp.getBoolean("isCheck", true)) {
			pwd = password.getText().toString().trim();
			user_name = name.getText().toString().trim();
			AjaxParams params = new AjaxParams();
			params.put("userName", user_name);
			params.put("password", pwd);
			FinalHttp fh = new FinalHttp();
			fh.post(Constants.getUrl() + "/login/userNameLogin.action", params,
					new AjaxCallBack<Object>() {

						@Override
						public void onLoading(long count, long current) {
						}

						@Override
						public void onSuccess(Object t) {
							info = t.toString().trim();
							Log.e("登录", info + "do");
							if (info.equals("fail")) {
								Toast.makeText(getApplicationContext(),
										"账户或密码错误，请从新输入", Toast.LENGTH_SHORT).show();
							} else if (info.equals("1")) {
								Toast.makeText(getApplicationContext(),
										"该账户已登录，请核对账户", Toast.LENGTH_SHORT).show();
							} else if (info.length() >= 1 && info.length() <= 20) {
								Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_LONG)
										.show();

								product = info;
								SharedPreferences.Editor editor = sp.edit();
								editor.putString("user_name", user_name);
								editor.putString("user_password", pwd);
								editor.putString("user_product", product);
								editor.putString("latLast",
										sp.getString("latLast", ""));
								editor.putString("lonLast",
										sp.getString("lonLast", ""));
								editor.putString("isFirstLocation", "true");
								editor.putString("isOut", "true").commit();
								NetworkService.getInstance()
										.onInit(LoginActivity.this);
								NetworkService.getInstance().setupConnection();
								if (NetworkService.getInstance()
										.getIsConnected()) {
									NetworkService.getInstance()
											.sendUpload(1, product, "0000");
									Intent intent = new Intent(mContext,
											MainActivity.class);
									startActivity(intent);
									LoginActivity.this.finish();
								} else {
									NetworkService.getInstance()
											.closeConnection();
									Toast.makeText(LoginActivity.this,
											"连接不上服务器", Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(LoginActivity.this,
										"服务器异常，请稍候重试", Toast.LENGTH_LONG).show();
							}
						}

						@Override
						public void onFailure(Throwable t, int errorNo, String strMsg) {
							Toast.makeText(LoginActivity.this, "网络异常，请稍候重试", Toast.LENGTH_LONG).show();
						}
					});

		}
	}

	/**
	 * 初始化组件
	 */
	private void initView() {
		loginBtn = (Button) findViewById(R.id.login);
		registerBtn = (Button) findViewById(R.id.register);
		forgotPasswordBtn = (Button) findViewById(R.id.forgot_password);
		name = (EditText) findViewById(R.id.account);
		password = (EditText) findViewById(R.id.password);
		rl_user = (RelativeLayout) findViewById(R.id.rl_user);
		choiceRemember = (CheckBox) findViewById(R.id.choice_remember);
	}

	/**
	 * 检查网络状态
	 */
	private boolean checkNetworkState() {
		// The method returns true only when an active network exists and reports itself available;
		// the toasts shown are its only other effect.
		boolean flag = false;
		// 得到网络连接信息
		manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// 去进行判断网络是否连接
		if (manager.getActiveNetworkInfo() != null) {
			flag = manager.getActiveNetworkInfo().isAvailable();
		}
		if (!flag) {
			Toast.makeText(mContext, "当前无网络链接，请检查网络是否开启", Toast.LENGTH_LONG).show();
		} else {
			// 判断是Wifi还是移动网络
			// A device without a mobile radio has no info for it.
			if (manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null) {
				manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
			}
			// A Wi-Fi state of connected or connecting is reported as Wi-Fi; any other state, with
			// a network available, is reported as mobile data.
			State wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
			if (wifi != State.CONNECTED && wifi != State.CONNECTING) {
				Toast.makeText(mContext, "当前网络环境是GPRS", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mContext, "当前网络环境是WiFi", Toast.LENGTH_SHORT).show();
			}
		}
		return flag;
	}
}

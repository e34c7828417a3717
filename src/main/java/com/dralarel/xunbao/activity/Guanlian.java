/*
 * Lists the accounts linked to the stored device serial and lets the user link another one through
 * a dialog. serchGuanli posts the serial, fills the list from the returned JSON array and rebuilds
 * GuanlianAdapter, which is handed the same handler. On that handler, what 1 closes the progress
 * dialog and what 2 runs the query again. The add dialog checks the entered name and password
 * locally, then posts them with the serial. It maps the server's text reply to a toast and reloads
 * the list after a successful link.
 */
package com.dralarel.xunbao.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dralarel.xunbao.R;
import com.dralarel.xunbao.adapter.GuanlianAdapter;
import com.dralarel.xunbao.constants.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class Guanlian extends Activity {

	private Context mContext;
	private SharedPreferences sp;
	private String product;
	/**
	 * Rows of the current list, cleared and refilled on each non-empty reply and shared with the
	 * adapter.
	 */
	private List<JSONObject> list;
	private ListView guanlianlist;
	private Handler mHandler;
	private ProgressDialog progressDialog;
	private GuanlianAdapter adapter;
	private LayoutInflater mInflater;
	private Button add;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_guanlian);

		mContext = this;

		sp = getSharedPreferences("childLocation", Context.MODE_PRIVATE);
		product = sp.getString("user_product", "").trim();

		guanlianlist = (ListView) findViewById(R.id.guanlianlist);
		add = (Button) findViewById(R.id.add);
		list = new ArrayList<JSONObject>();

		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("");
		progressDialog.setMessage("正在加载！");

		mHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				if (msg.what == 1) {
					progressDialog.dismiss();
				} else if (msg.what == 2) {
					serchGuanli();
				}
			};
		};

		// The list loads as soon as the screen opens. The handler and dialog it uses are set up
		// just above.
		serchGuanli();

		add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mInflater = LayoutInflater.from(mContext);
				View view = mInflater.inflate(R.layout.dialog_guanlian, null);
				final TextView glname = (TextView) view.findViewById(R.id.gl_name);
				final TextView glpwd = (TextView) view.findViewById(R.id.gl_password);
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("添加管理账户");
				builder.setView(view);
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				final DialogInterface.OnClickListener confirm = new DialogInterface.OnClickListener() {

							@SuppressLint("ShowToast")
							@Override
							public void onClick(final DialogInterface dialog,
									int which) {
								// Checks run in order: name empty, name pattern, then password.
								// The first failing check returns with a red hint and leaves the
								// dialog open.
								String name = glname.getText().toString().trim();
								String pwd = glpwd.getText().toString().trim();
								// Java's \w matches ASCII letters, digits and underscore by
								// default. So a name such as ab_12 passes and a one-character name
								// fails.
								Pattern p = Pattern.compile("^(\\w){2,12}$");
								Matcher m = p.matcher(name);
								if (name.isEmpty()) {
									glname.setHint("账户号码不能为空");
									glname.setHintTextColor(Color.RED);
									return;
								} else if (!m.matches()) {
									// Unlike the empty case, a bad name is cleared so the hint
									// text shows in its place.
									glname.setText("");
									glname.setHint("用户名必须为2-12位字母，数字或汉字！");
									glname.setHintTextColor(Color.RED);
									return;
								}

								// Example: abc123 passes. abc12 (five characters) and abc_123
								// (underscore) both fail and clear the field.
								Pattern p2 = Pattern.compile("^[a-zA-Z0-9]{6,11}$");
								Matcher m2 = p2.matcher(pwd);
								if (pwd.isEmpty() || !m2.matches()) {
									glpwd.setText("");
									glpwd.setHint("密码必须6-11位字母或数字");
									glpwd.setHintTextColor(Color.RED);
									return;
								}
								progressDialog.show();
								AjaxParams params = new AjaxParams();
								params.put("serialNumber", product);
								params.put("userName", name);
								params.put("password", pwd);
								FinalHttp fh = new FinalHttp();
								fh.post(Constants.getUrl()
										+ "/assAccount/addAccount.action?",
										params, new AjaxCallBack<Object>() {

											@Override
											public void onLoading(long count,
													long current) {
											}

											@Override
											public void onSuccess(Object t) {
												// Closes the progress dialog for any reply,
												// including texts not matched below, which show no
												// toast.
												mHandler.sendEmptyMessage(1);
												String info = t.toString()
														.trim();
												Log.e("关联账户返回", ":" + info);
												// Reply strings are matched exactly after trimming,
												// so they must stay in step with what the server
												// sends.
												if (info.equals("user not exist")) {
													Toast.makeText(mContext,
															"用户不存在",
															Toast.LENGTH_SHORT)
															.show();
												} else if (info.equals("has associatedAccount")) {
													Toast.makeText(mContext,
															"此用户已关联",
															Toast.LENGTH_SHORT)
															.show();
												} else if (info
														.equals("password eror")) {
													Toast.makeText(mContext,
															"密码错误",
															Toast.LENGTH_SHORT)
															.show();
												} else if (info
														.equals("success")) {
													Toast.makeText(mContext,
															"关联成功",
															Toast.LENGTH_SHORT)
															.show();
													// Only a successful link reloads the list. The
													// reload may hide the add button once three accounts
													// exist.
													serchGuanli();
												}
											}

											@Override
											public void onFailure(Throwable t, int errorNo, String strMsg) {
												mHandler.sendEmptyMessage(1);
												Toast.makeText(mContext, "网络异常，请稍候重试",
														Toast.LENGTH_SHORT).show();
											}
										});
								// The dialog closes right after the request is sent, before the
								// reply arrives. Results show only as toasts.
								dialog.dismiss();
							}
						};
				builder.setPositiveButton("确定", confirm);
				final AlertDialog alert = builder.create();
				alert.show();
				// The button's own handler would close the dialog even when a check above fails
				// and returns, so the red hints would never be seen.
				alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						confirm.onClick(alert, AlertDialog.BUTTON_POSITIVE);
					}
				});
			}
		});

	}

	private void serchGuanli() {
		// Shown on every call, including the reload after adding and after a what 2 message. Every
		// reply or failure sends what 1 to close it.
		progressDialog.show();
		AjaxParams params = new AjaxParams();
		params.put("serialNumber", product);
		FinalHttp fh = new FinalHttp();
		fh.post(Constants.getUrl()
				+ "/assAccount/findAssAccount.action?", params,
				new AjaxCallBack<Object>() {

					@Override
					public void onLoading(long count, long current) {
					}

					@Override
					public void onSuccess(Object t) {
						mHandler.sendEmptyMessage(1);
						JSONArray array = new JSONArray(t.toString());
						// Exactly three linked accounts hides the add button; any other count
						// shows it.
						if (array.length() == 3) {
							add.setVisibility(View.INVISIBLE);
						} else {
							add.setVisibility(View.VISIBLE);
						}
						// On an empty array only a toast shows, and the list and adapter are left
						// as they were.
						if (array.length() != 0) {
							list.clear();
							for (int i = 0; i < array.length(); i++) {
								list.add((JSONObject) array.get(i));
							}
							// A new adapter is built for each reply rather than updating the old
							// one. It also receives the serial and the handler.
							adapter = new GuanlianAdapter(Guanlian.this, list,
									product, mHandler);
							guanlianlist.setAdapter(adapter);
						} else {
							Toast.makeText(mContext, "尚未有关联账户",
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						mHandler.sendEmptyMessage(1);
						Toast.makeText(mContext, "网络异常，请稍候重试",
								Toast.LENGTH_SHORT).show();
					}
				});
	}

}

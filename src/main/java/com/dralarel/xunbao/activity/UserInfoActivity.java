/*
 * Shows the user name and product serial from shared preferences, and lets the user switch the
 * device's lbs mode and pick one of three gps values. Each time the screen resumes, it posts to
 * gps/searchLbs.action and sets the toggle buttons, the lay_anquan panel and the radio group from
 * the JSON reply. The toggle buttons and the set button post the chosen state to
 * gps/setLbs.action, and that reply is applied the same way. All network callbacks report to one
 * Handler that closes the loading dialog, while a timeTheread counts down in a second,
 * non-cancelable dialog through messages 5 and 6.
 */
package com.dralarel.xunbao.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dralarel.xunbao.R;
import com.dralarel.xunbao.constants.Constants;
import com.dralarel.xunbao.util.SysApplication;

import net.sf.json.JSONObject;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class UserInfoActivity extends Activity {
	private SharedPreferences sp;
	private Context mContext;
	Handler mHandler;
	/**
	 * setGps holds "10", "300" or "600", one per radio button, and starts at the first button's
	 * value.
	 */
	private String product, userName, setGps = "10";
	private TextView user_name, product_serialNumber,gps_status;
	private RadioGroup raGroup1;
	private RadioButton radioBtn1, radioBtn2, radioBtn3;
	private Button gps_set, anquan_contral,gps_contral;
	/**
	 * ji_flat is the lbs value sent to the server: 1 shows gps_contral on and hides lay_anquan,
	 * while 0 shows anquan_contral on and shows lay_anquan.
	 */
	private int ji_flat = 1;
	/**
	 * progressDialog covers each request; progress shows the countdown and cannot be dismissed by
	 * a touch or Back.
	 */
	ProgressDialog progressDialog, progress;
	private timeTheread timethred;
	/**
	 * time is the countdown in whole seconds; click handlers set it, the timer thread decrements
	 * it, and the Handler reads it for message 5.
	 */
	int time = 6, num = -1;
	private LinearLayout lay_anquan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 取消标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_info_layout);
		SysApplication.getInstance().addActivity(this);
		mContext = this;
		sp = getSharedPreferences("childLocation", MODE_PRIVATE);
		 product = sp.getString("user_product", "").trim();
		userName = sp.getString("user_name", "").trim();

		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Every message closes the loading dialog first, so message 4 from the callbacks
				// does nothing beyond that.
				progressDialog.dismiss();
				if (msg.what == 1) {
					Toast.makeText(mContext, "没有更新", Toast.LENGTH_SHORT).show();
				} else if (msg.what == 2) {
					Toast.makeText(mContext, "超时", Toast.LENGTH_SHORT).show();
				} else if (msg.what == 3) {
					Toast.makeText(mContext, "没有wifi连接， 只在wifi下更新",
							Toast.LENGTH_SHORT).show();
				} else if (msg.what == 4) {
				} else if (msg.what == 5) {
					// Shows the value time has when the message is handled, which the thread may
					// already have decremented.
					progress.setMessage(time + "秒⋯⋯");
				} else if (msg.what == 6) {
					// Message 6 ends the countdown and resets the dialog text for the next time it
					// is shown.
					progress.dismiss();
					progress.setMessage("35秒！");
				}

			}
		};
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("");
		progressDialog.setMessage("正在加载！");
		progress = new ProgressDialog(this);
		progress.setTitle("");
		progress.setMessage("6秒！");
		progress.setCancelable(false);
		progress.setCanceledOnTouchOutside(false);
		initView();
	}

	@Override
	protected void onResume() {
		// Runs on every return to the screen, so the displayed state is reloaded from the server
		// each time.
		super.onResume();
		Log.e("GPS查询", "==ff");
		progressDialog.show();
		AjaxParams param = new AjaxParams();
		param.put("serialNumber", product);
		FinalHttp fhf = new FinalHttp();
		fhf.post(Constants.getUrl() + "gps/searchLbs.action", param,
				new AjaxCallBack<Object>() {

					@Override
					public void onLoading(final long count, final long current) {
					}

					@Override
					public void onSuccess(Object t) {
						// Sent before parsing, so the dialog closes even if the reply cannot be
						// parsed.
						mHandler.sendEmptyMessage(4);
						Log.e("GPS返回","=="+t.toString().trim());
						JSONObject js = new JSONObject(t.toString().trim());
						String state = js.getString("state");
						// A state of "1" carries lbs and gps values to apply, "-1" shows a toast,
						// and any other state changes nothing.
						if ("1".equals(state)) {
							String lbs = js.getString("lbs");
							if ("1".equals(lbs)) {
								ji_flat=1;
								lay_anquan.setVisibility(View.GONE);
								gps_contral.setBackgroundResource(R.drawable.ji_on);
								anquan_contral.setBackgroundResource(R.drawable.ji_off);
							} else if ("0".equals(lbs)) {
								ji_flat=0;
								lay_anquan.setVisibility(View.VISIBLE);
								gps_contral.setBackgroundResource(R.drawable.ji_off);
								anquan_contral.setBackgroundResource(R.drawable.ji_on);
							}

							String gps = js.getString("gps");
							// A gps value other than the three known ones leaves the radio group
							// as it is.
							if ("10".equals(gps)) {
								radioBtn1.setChecked(true);
							} else if ("300".equals(gps)) {
								radioBtn2.setChecked(true);
							} else if ("600".equals(gps)) {
								radioBtn3.setChecked(true);
							}
						} else if ("-1".equals(state)) {
							Toast.makeText(mContext, "设置失败", Toast.LENGTH_SHORT)
									.show();
						}

					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						Log.e("GPS查询", "==ff"+strMsg);
						mHandler.sendEmptyMessage(4);
						Toast.makeText(mContext, "网络异常，请稍候重试", Toast.LENGTH_SHORT).show();
					}
				});

	}

	private void initView() {
		lay_anquan=(LinearLayout)findViewById(R.id.lay_anquan);
		gps_contral = (Button) findViewById(R.id.gps_contral);
		anquan_contral = (Button) findViewById(R.id.anquan_contral);
		user_name = (TextView) findViewById(R.id.user_name);
		product_serialNumber = (TextView) findViewById(R.id.product_serialNumber);
		user_name.setText(userName);
		product_serialNumber.setText(product);
		raGroup1 = (RadioGroup) findViewById(R.id.radioGroup1);
		radioBtn1 = (RadioButton) findViewById(R.id.radioBtn1);
		radioBtn2 = (RadioButton) findViewById(R.id.radioBtn2);
		radioBtn3 = (RadioButton) findViewById(R.id.radioBtn3);
		gps_set = (Button) findViewById(R.id.gps_set);
		// Any id other than the first two buttons selects "600"; checking a button from a server
		// reply also runs this, so setGps follows the reply.
		raGroup1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.radioBtn1) {
					setGps = "10";
				} else if (checkedId == R.id.radioBtn2) {
					setGps = "300";
				} else {
					setGps = "600";
				}

			}
		});
		gps_set.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// time is reset before the thread starts, so each countdown begins at 6.
				time = 6;
				timethred = new timeTheread(true);
				timethred.start();
				progress.show();
				setLBS();

			}
		});

		gps_contral.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

					// Both toggle buttons flip ji_flat the same way, so pressing either switches
					// the mode; the screen changes only when the server reply confirms the switch.
					if (ji_flat == 1) {
						ji_flat = 0;
					
					} else if (ji_flat == 0) {
						ji_flat = 1;
					
					}

					time = 6;
					setLBS();
					progress.show();
					timethred = new timeTheread(true);
					timethred.start();
				

			}
		});
		anquan_contral.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

					if (ji_flat == 1) {
						ji_flat = 0;
					
					} else if (ji_flat == 0) {
						ji_flat = 1;
					
					}

					time = 6;
					setLBS();
					progress.show();
					timethred = new timeTheread(true);
					timethred.start();
				

			}
		});

	}

	private void setLBS() {
		// setLBS shows the loading dialog itself, so callers need not show it.
		progressDialog.show();
		AjaxParams params = new AjaxParams();
		params.put("serialNumber", product);
		// The mode and the current radio choice are sent together, so gps_set also resends the
		// mode and a toggle also resends the gps value.
		params.put("lbs", ji_flat + "");
		params.put("gps", setGps);
		FinalHttp fh = new FinalHttp();
		fh.post(Constants.getUrl() + "gps/setLbs.action", params,
				new AjaxCallBack<Object>() {
					@Override
					public void onLoading(long count, long current) {
					}

					@Override
					public void onSuccess(Object t) {
						mHandler.sendEmptyMessage(4);
						Log.e("GPS返回","=="+t.toString().trim());
						JSONObject js = new JSONObject(t.toString().trim());
						String state = js.getString("state");
						// Same handling as the query in onResume: the server's lbs and gps values
						// replace the local ones.
						if ("1".equals(state)) {
							String lbs = js.getString("lbs");
							if ("1".equals(lbs)) {
								ji_flat=1;
								gps_contral.setBackgroundResource(R.drawable.ji_on);
								anquan_contral.setBackgroundResource(R.drawable.ji_off);
								lay_anquan.setVisibility(View.GONE);
							} else if ("0".equals(lbs)) {
								ji_flat=0;
								lay_anquan.setVisibility(View.VISIBLE);
								gps_contral.setBackgroundResource(R.drawable.ji_off);
								anquan_contral.setBackgroundResource(R.drawable.ji_on);
							}

							String gps = js.getString("gps");
							if ("10".equals(gps)) {
								radioBtn1.setChecked(true);
							} else if ("300".equals(gps)) {
								radioBtn2.setChecked(true);
							} else if ("600".equals(gps)) {
								radioBtn3.setChecked(true);
							}
						} else if ("-1".equals(state)) {
							Toast.makeText(mContext, "设置失败", Toast.LENGTH_SHORT)
									.show();
						}

					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						// The toggle buttons flipped ji_flat before the post; it goes back to the
						// mode on screen.
						ji_flat = lay_anquan.getVisibility() == View.GONE ? 1 : 0;
						mHandler.sendEmptyMessage(4);
						Toast.makeText(mContext, "网络异常，请稍候重试", Toast.LENGTH_SHORT).show();
					}
				});

	}

	class timeTheread extends Thread {
		/**
		 * The loop runs while flag is true; setFlag(false) stops it at its next check and sends
		 * message 6.
		 */
		boolean flag = false;

		public timeTheread(boolean b) {
			this.flag = b;

		}

		public void setFlag(boolean b) {
			this.flag = b;
			if (!flag) {
				mHandler.sendEmptyMessage(6);
			}

		}

		@Override
		public void run() {
			// Starting from time 6, message 5 is sent for 6, 5 and so on down to 0 with a
			// one-second sleep after each; then time becomes -1 and message 6 closes the dialog,
			// about seven seconds in all.
			while (flag) {

				if (time < 0) {
					mHandler.sendEmptyMessage(6);
					break;
				} else {
					mHandler.sendEmptyMessage(5);
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// The decrement happens after the sleep, even if the sleep was interrupted.
				time--;

			}

		}

	}

}

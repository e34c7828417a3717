/*
 * Shows the step count and distance for one day of the stored device serial, starting with today
 * and then any day picked in a date dialog. onCreate builds the handler, views and progress
 * dialog, sets dateString to today in yyyy-MM-dd form and calls searchPedo. The date picker
 * rewrites dateString in the same form before calling searchPedo again. searchPedo posts the
 * serial and date, and its reply or failure goes through mHandler to close the dialog before the
 * result is shown.
 */
package com.dralarel.xunbao.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dralarel.xunbao.R;
import com.dralarel.xunbao.constants.Constants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.sf.json.JSONObject;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class Jibuqi extends Activity {

	private TextView Calorie;
	private TextView mileage;
	private TextView steps;
	ProgressDialog progressDialog;
	private SharedPreferences sp;
	private String product;
	private LinearLayout searchHistory;
	private String dateString;
	private long mExitTime;
	Handler mHandler;

	@SuppressLint({"HandlerLeak", "SimpleDateFormat"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_jibuqi);
		sp = getSharedPreferences("childLocation", Context.MODE_PRIVATE);
		product = sp.getString("user_product", "").trim();
		// Every reply or failure only closes the progress dialog. The what values trigger nothing
		// more.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				progressDialog.dismiss();
				if (msg.what == 1) {
					
				}else if (msg.what == 2) {
				}
			}
		};
		initView();
		dateString = "";
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("");
		progressDialog.setMessage("正在加载！");
		
		// This matches the yyyy-MM-dd form the date picker builds, so both loads send the time
		// field the same way.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		dateString = sdf.format(new Date());
		searchPedo();
	}

	private void searchPedo() {
		AjaxParams params =new AjaxParams();
		params.put("serialNumber", product);
		// The server receives the date string as is, so its format must stay yyyy-MM-dd with
		// zero-padded month and day.
		params.put("time", dateString);
		FinalHttp fh = new FinalHttp();
		fh.post(Constants.getUrl()+"/pedoMeter/searchPedoMeter.action?",
				params, new AjaxCallBack<Object>() {

					@Override
					public void onLoading(long count, long current) {
					}

					@Override
					public void onSuccess(Object t) {
						mHandler.sendEmptyMessage(1);
						String s = t.toString();
						Log.e("查询计步器", s.length()+"返回："+s);
						// A reply of 22 characters or fewer counts as no data for the day and shows
						// zero. A longer reply is parsed as JSON with pedo and meter fields.
						if (s.length() > 22) {
							JSONObject jsObject = new JSONObject(s);
							int bushu = jsObject.getInt("pedo");
							int juli = jsObject.getInt("meter");
							// Meters become kilometers with three decimals, one digit at a time.
							// Example: 12345 gives 12, 3, 4 and 5 and shows 12.345; 7 shows 0.007.
							int d = juli / 1000;
							int a = (juli %1000) / 100;
							int b = (juli % 100) / 10;
							int c = juli % 10;
							mileage.setText(d + "." + a + b + c);
							steps.setText(bushu+"");
						}else {
							mileage.setText("0.000");
							steps.setText("0");
							Toast.makeText(Jibuqi.this, "当天没有数据", Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						// The failure uses what 2, which the handler treats like a reply: it only
						// closes the dialog.
						mHandler.sendEmptyMessage(2);
						Toast.makeText(Jibuqi.this, "网络异常，请稍候重试", Toast.LENGTH_SHORT).show();
					}
					
				});
	}

	private void initView() {
		mileage = (TextView) findViewById(R.id.mileage);
		Calorie = (TextView) findViewById(R.id.Calorie);
		steps = (TextView) findViewById(R.id.steps);
		searchHistory = (LinearLayout) findViewById(R.id.search_history);

		searchHistory.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Calendar dateAndTime = Calendar.getInstance();
				DatePickerDialog datePick = new DatePickerDialog(Jibuqi.this,
						new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								dateString = "";
								dateString += year + "-";
								// monthOfYear is zero-based, so 8 becomes 09 and 9 becomes 10.
								// Days below 10 get a leading zero, so 7 becomes 07.
								if (monthOfYear < 9) {
									dateString += "0" + (monthOfYear + 1)
											+ "-";
								} else {
									dateString += (monthOfYear + 1) + "-";
								}
								if (dayOfMonth < 10) {
									dateString += "0" + dayOfMonth;
								} else {
									dateString += dayOfMonth;
								}
								// Unlike the first load in onCreate, a picked date shows the
								// progress dialog, which the reply's message then closes.
								progressDialog.show();
								searchPedo();
							}
						}, dateAndTime.get(Calendar.YEAR),
						dateAndTime.get(Calendar.MONTH),
						dateAndTime.get(Calendar.DAY_OF_MONTH));
				datePick.setTitle("选择日期");
				// Not cancelable, so the dialog closes only through its buttons.
				datePick.setCancelable(false);
				datePick.show();

			}
		});
	}

}

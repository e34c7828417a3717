/*
 * Lets the user view and set three alarm times for the device whose serial number is stored under
 * user_product in the childLocation preferences. On start it posts that serial to the searchAlarm
 * endpoint and fills the three time texts and switches from the reply. Tapping a text opens a time
 * picker that writes an HH:MM value back into it, and each switch enables or disables its own
 * text. The confirm button packs the three times and switch states into one string, posts it to
 * setAlarm and shows a toast with the result. The text views themselves carry the state between
 * loading, editing and saving.
 */
package com.dralarel.xunbao.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dralarel.xunbao.R;
import com.dralarel.xunbao.constants.Constants;
import com.dralarel.xunbao.util.SysApplication;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

// 闹钟设置模块界面
public class BuarterBell extends Activity
{
	/**
	 * Each switch pairs with the quarterBellTxt of the same number; checked means that alarm is on
	 * and its time text can be tapped.
	 */
	private Switch settingBtnTime1, settingBtnTime2, settingBtnTime3;
	private Button sureBtnTime;
	private TextView quarterBellTxt1, quarterBellTxt2, quarterBellTxt3;
	private long mExitTime;
	private SharedPreferences sp;
	private String product;
	private Context mContext;
	/**
	 * info holds the latest server reply; hours and minute are the zero-padded parts built in the
	 * time dialog.
	 */
	private String info, quarterBell1, quarterBell2, quarterBell3, hours,
			minute;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);		//去标题
		this.setContentView(R.layout.buarterbell);
		SysApplication.getInstance().addActivity(this);
		mContext = this;
		// The serial number read here is sent with both the search and the set requests; an empty
		// string is used when none is stored.
		sp = getSharedPreferences("childLocation", MODE_PRIVATE);
		product = sp.getString("user_product", "").trim();
		initView();
		//访问网络，搜索已经设定的闹钟时间
		searchInfoQuarterBell();

		sureBtnTime.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Builds time.state entries joined by commas, with state 1 when the switch is on
				// and 0 when off; for example 07:30 on, 12:00 off and 18:45 on give
				// 07:30.1,12:00.0,18:45.1, the same form the search reply is parsed from.
				String quarterBell = "";
				quarterBell1 = quarterBellTxt1.getText().toString().trim();
				quarterBell2 = quarterBellTxt2.getText().toString().trim();
				quarterBell3 = quarterBellTxt3.getText().toString().trim();
				if (settingBtnTime1.isChecked() == true)
				{
					quarterBell = quarterBell + quarterBell1 + ".1" + ",";
				}
				else
				{
					quarterBell = quarterBell + quarterBell1 + ".0" + ",";
				}
				if (settingBtnTime2.isChecked() == true)
				{
					quarterBell = quarterBell + quarterBell2 + ".1" + ",";
				}
				else
				{
					quarterBell = quarterBell + quarterBell2 + ".0" + ",";
				}
				if (settingBtnTime3.isChecked() == true)
				{
					// No trailing comma after the third entry, so splitting on commas yields
					// exactly three entries.
					quarterBell = quarterBell + quarterBell3 + ".1";
				}
				else
				{
					quarterBell = quarterBell + quarterBell3 + ".0";
				}
				dataInteraction(quarterBell);
			}

		});
		
		//闹钟时间设置界面覆盖位置1
		settingBtnTime1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Enabling the text is what lets its click open the time picker, since a disabled
				// view does not dispatch clicks.
				if (isChecked == true)
				{
					quarterBellTxt1.setEnabled(true);
				}
				else
				{
					quarterBellTxt1.setEnabled(false);
				}
			}
		});
		
		//闹钟时间界面覆盖位置2
		settingBtnTime2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked == true)
				{
					quarterBellTxt2.setEnabled(true);
				}
				else
				{
					quarterBellTxt2.setEnabled(false);
				}
			}
		});
		
		
		//闹钟时间界面覆盖位置3
		settingBtnTime3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked == true)
				{
					quarterBellTxt3.setEnabled(true);
				}
				else
				{
					quarterBellTxt3.setEnabled(false);
				}
			}

		});
		//点击事件，设置bell，分别为第1,2,3个时间；
		quarterBellTxt1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The index tells the dialog which of the three texts receives the chosen time.
				dialog(1);
			}
		});
		quarterBellTxt2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog(2);
			}
		});
		quarterBellTxt3.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog(3);
			}
		});

	}

	private void initView()
	{
		settingBtnTime1 = (Switch) findViewById(R.id.setting_time_btn21);
		settingBtnTime2 = (Switch) findViewById(R.id.setting_time_btn22);
		settingBtnTime3 = (Switch) findViewById(R.id.setting_time_btn23);
		sureBtnTime = (Button) findViewById(R.id.sure_btn2);
		quarterBellTxt1 = (TextView) findViewById(R.id.quarterBell_text1);
		quarterBellTxt2 = (TextView) findViewById(R.id.quarterBell_text2);
		quarterBellTxt3 = (TextView) findViewById(R.id.quarterBell_text3);
		// All three texts start disabled, so no time can be picked until a switch is turned on by
		// the user or by the search reply.
		quarterBellTxt1.setEnabled(false);
		quarterBellTxt2.setEnabled(false);
		quarterBellTxt3.setEnabled(false);
	}

	/**
	 * Shows a time picker in an alert dialog; on confirm it writes the picked time into the text
	 * chosen by index (1 to 3), and any other index writes nothing. Cancel leaves the text
	 * unchanged.
	 */
	private void dialog(final int index)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(this, R.layout.time_picker, null);
		final TimePicker timePicker = (TimePicker) view.findViewById(R.id.time_picker);
		builder.setView(view);
		builder.setTitle("设置闹铃");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				hours = timePicker.getCurrentHour().toString().trim();
				minute = timePicker.getCurrentMinute().toString().trim();
				// Pads single digits so both parts are always two characters; for example, hour 7
				// and minute 5 give 07:05.
				if (Integer.parseInt(hours) < 10)
				{
					hours = "0" + hours;
				}
				if (Integer.parseInt(minute) < 10)
				{
					minute = "0" + minute;
				}
				if (index == 1)
				{
					quarterBellTxt1.setText(hours + ":" + minute);
				}
				else if (index == 2)
				{
					quarterBellTxt2.setText(hours + ":" + minute);
				}
				else if (index == 3)
				{
					quarterBellTxt3.setText(hours + ":" + minute);
				}
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Posts the packed alarm string with the serial number; only the exact trimmed reply ok counts
	 * as success, and any other reply shows the failure toast.
	 */
	private void dataInteraction(String quarterBell)
	{
		AjaxParams params = new AjaxParams(); // 请求参数
		params.put("alarm", quarterBell);
		params.put("serialNumber", product);
		FinalHttp fh = new FinalHttp(); // 框架
		fh.post(Constants.getUrl() + "alarm/setAlarm.action", params, new AjaxCallBack<Object>()
		{
			@Override
			public void onLoading(long count, long current)
			{
			}

			@Override
			public void onSuccess(Object t)
			{
				info = t.toString().trim();
				if (info.equals("ok"))
				{
					Toast.makeText(BuarterBell.this, "设置成功", Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(BuarterBell.this, "设置失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Asks the server for the stored alarms of this serial and copies them into the three rows.
	 */
	private void searchInfoQuarterBell()
	{
		AjaxParams params = new AjaxParams(); // 请求参数
		params.put("serialNumber", product);
		FinalHttp fh = new FinalHttp(); // 框架
		fh.post(Constants.getUrl() + "alarm/searchAlarm.action", params, new AjaxCallBack<Object>()
		{
			@Override
			public void onLoading(long count, long current)
			{
			}

			@Override
			public void onSuccess(Object t)
			{
				info = t.toString().trim();
				Log.e("返回数据个数", info);
				// This exact reply means nothing is stored, so the rows keep their layout defaults
				// and stay disabled.
				if (info.equals("没有设置闹铃"))
				{
					Toast.makeText(BuarterBell.this, "本用户尚未设置闹铃", Toast.LENGTH_SHORT).show();
				}
				else
				{
					// Expects the comma-separated time.state form that the confirm button sends;
					// entries 0, 1 and 2 go to rows 1, 2 and 3, and any entries past the third are
					// ignored.
					String[] infoContent = info.split(",");
					for (int i = 0; i < infoContent.length; i++)
					{

						// The dot is escaped because split takes a regular expression; 07:30.1
						// splits into 07:30 and 1.
						String[] infoDate = infoContent[i].split("\\.");
						Log.e("返回数据个数", infoDate.length + infoContent[i]);
						if (i == 2)
						{
							quarterBellTxt3.setText(infoDate[0]);
							// Only 0 and 1 change the switch, and any other state leaves it as it
							// is. A change of the switch goes through the listener set in
							// onCreate, which enables or disables this row's text to match.
							if (infoDate[1].equals("0"))
							{
								settingBtnTime3.setChecked(false);
							}
							else if (infoDate[1].equals("1"))
							{
								settingBtnTime3.setChecked(true);
							}
						}
						else if (i == 1)
						{
							quarterBellTxt2.setText(infoDate[0]);
							if (infoDate[1].equals("0"))
							{
								settingBtnTime2.setChecked(false);
							}
							else if (infoDate[1].equals("1"))
							{
								settingBtnTime2.setChecked(true);
							}
						}
						else if (i == 0)
						{
							quarterBellTxt1.setText(infoDate[0]);
							if (infoDate[1].equals("0"))
							{
								settingBtnTime1.setChecked(false);
							}
							else if (infoDate[1].equals("1"))
							{
								settingBtnTime1.setChecked(true);
							}
						}
					}
				}
			}
		});
	}

}

/*
 * Shows and edits the phone numbers bound to one terminal: a main number, a monitor number and
 * three SOS numbers. On creation it reads the terminal serial from the "childLocation"
 * preferences, wires up the five fields and two buttons, then asks the server for the current
 * bindings and fills the fields from the reply. Each field checks its format when it loses focus
 * and blanks itself if the format is wrong. Both buttons read all five fields and post them back
 * in one request. The serial in product is the shared key for both the lookup and the save.
 */
package com.dralarel.xunbao.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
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

import net.sf.json.JSONObject;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

/***
 * 添加家庭成员activity
 */
public class FamilyMembersActivity extends Activity {
	
	private Context mContext;
	/**
	 * main_number is sent as masterNo and monitor_number as listenNo, while one, second and three
	 * become sos_num2, sos_num3 and sos_num4 inside the sos string.
	 */
	private EditText main_number,monitor_number,one_number,second_number,three_number;
	private Button save,saveMain;        //save编辑家庭成员，saveMain编辑主号码
	private SharedPreferences sp;
	/**
	 * product holds the terminal serial sent as serialNumber; info keeps the last raw lookup
	 * reply.
	 */
	private String product,info;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.family_number_show);
		SysApplication.getInstance().addActivity(this);
		mContext = this;
		sp = getSharedPreferences("childLocation",Context.MODE_PRIVATE);
		// A missing key gives an empty serial, which is still sent as is in every request.
		product = sp.getString("user_product", "").trim();
		initView();
		// Runs after initView because the reply callback writes into the fields bound there. The
		// reply arrives asynchronously, so anything typed before it lands is overwritten.
		searchFamilyMenbers();
	}
	
	private void initView() {
		main_number = (EditText) findViewById(R.id.main_number);
		monitor_number = (EditText) findViewById(R.id.Monitor_number);
		one_number = (EditText) findViewById(R.id.first_number);
		second_number = (EditText) findViewById(R.id.second_number);
		three_number = (EditText)findViewById(R.id.three_number);
		save = (Button) findViewById(R.id.save);
		saveMain = (Button)findViewById(R.id.save_main);
		//验证主号码格式
		main_number.setOnFocusChangeListener(new OnFocusChangeListener() {
			@SuppressLint("NewApi")
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					String s = main_number.getText().toString().trim();
					// matches() needs the whole string to fit one branch. The first branch is an
					// optional 3–4 digit area code with an optional dash, then 7–8 digits, e.g.
					// "010-12345678". The second is 11 digits starting 13, 15 or 18, e.g.
					// "13812345678". The other four listeners repeat the same pattern.
					Pattern p = Pattern.compile("(^(\\d{3,4}(-)?)?\\d{7,8})$|([1][358]\\d{9})");
					Matcher m = p.matcher(s);
					// Empty input is allowed, so a slot can be left unbound; only a non-empty
					// mismatch is wiped and replaced by the hint.
					if(!(s.equals("")) && !(m.matches())){
						main_number.setText("");
						main_number.setHint("手机号码格式不正确");
					}
				}
			}
		});
		//验证监听号码格式
		monitor_number.setOnFocusChangeListener(new OnFocusChangeListener() {
			@SuppressLint("NewApi")
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String s = monitor_number.getText().toString().trim();
					Pattern p = Pattern.compile("(^(\\d{3,4}(-)?)?\\d{7,8})$|([1][358]\\d{9})");
					Matcher m = p.matcher(s);
					if (!(s.equals("")) && !(m.matches())) {
						monitor_number.setText("");
						monitor_number.setHint("手机号码格式不正确");
					}
				}
			}
		});
		//验证第一个家庭成员
		one_number.setOnFocusChangeListener(new OnFocusChangeListener() {
			@SuppressLint("NewApi")
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String s = one_number.getText().toString().trim();
					Pattern p = Pattern.compile("(^(\\d{3,4}(-)?)?\\d{7,8})$|([1][358]\\d{9})");
					Matcher m = p.matcher(s);
					if (!(s.equals("")) && !(m.matches())) {
						one_number.setText("");
						one_number.setHint("手机号码格式不正确");
					}
				}
			}
		});
		//验证第二个家庭成员
		second_number.setOnFocusChangeListener(new OnFocusChangeListener() {
			@SuppressLint("NewApi")
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String s = second_number.getText().toString().trim();
					Pattern p = Pattern.compile("(^(\\d{3,4}(-)?)?\\d{7,8})$|([1][358]\\d{9})");
					Matcher m = p.matcher(s);
					if (!(s.equals("")) && !(m.matches())) {
						second_number.setText("");
						second_number.setHint("手机号码格式不正确");
					}
				}
			}
		});
		//验证第三个家庭成员
		three_number.setOnFocusChangeListener(new OnFocusChangeListener() {
			@SuppressLint("NewApi")
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String s = three_number.getText().toString().trim();
					Pattern p = Pattern.compile("(^(\\d{3,4}(-)?)?\\d{7,8})$|([1][358]\\d{9})");
					Matcher m = p.matcher(s);
					if (!(s.equals("")) && !(m.matches())) {
						three_number.setText("");
						three_number.setHint("手机号码格式不正确");
					}
				}
			}
		});
		saveMain.setOnClickListener(new OnClickListener() {
			
			@SuppressLint("ShowToast")
			@Override
			public void onClick(View v) {
				// Moving focus through each field in turn makes the previous one lose focus. Its
				// format check then runs and blanks a bad number before the values are read below.
				main_number.requestFocus();
				monitor_number.requestFocus();
				one_number.requestFocus();
				second_number.requestFocus();
				three_number.requestFocus();
				String mainNumber = main_number.getText().toString().trim();
				String monitorNumber = monitor_number.getText().toString().trim();
				String oneNumber = one_number.getText().toString().trim();
				String secondNumber = second_number.getText().toString().trim();
				String threeNumber = three_number.getText().toString().trim();
				// Builds the combined sos value: fields "A", empty and "C" give
				// "sos_num2=A,sos_num3=,sos_num4=C". searchFamilyMenbers parses this same shape
				// back.
				String sos = "sos_num2="+oneNumber+",sos_num3="+secondNumber+",sos_num4="+threeNumber;
				Log.e("数据显示", oneNumber+"----"+sos+"---"+monitorNumber+"111");
				AjaxParams params = new AjaxParams();
				params.put("serialNumber", product); //终端唯一标识
				params.put("sos", sos);               //sos关联手机号
				params.put("masterNo", mainNumber);   //主号码
				params.put("listenNo", monitorNumber); //监听号码
				FinalHttp fh = new FinalHttp();
				// The toast is shown for any reply that reaches onSuccess; the reply body is not
				// read.
				fh.post(Constants.getUrl()+"bindPhone/addBindPhone.action?",params, new AjaxCallBack<Object>() {
					//数据加载过程中回调的方法
					@Override
					public void onLoading(long count, long current) {}
					
					//加载成功时回调的方法
					@Override
					public void onSuccess(Object t) {
						Toast.makeText(mContext, "操作成功", Toast.LENGTH_SHORT).show();
					}
				});

			}
		});
			
		
		// Does the same reads and post as saveMain, so either button saves all five numbers
		// together.
		save.setOnClickListener(new OnClickListener() {
			@SuppressLint("ShowToast")
			@Override
			public void onClick(View v) {
				main_number.requestFocus();
				monitor_number.requestFocus();
				one_number.requestFocus();
				second_number.requestFocus();
				three_number.requestFocus();
				String mainNumber = main_number.getText().toString().trim();
				String monitorNumber = monitor_number.getText().toString().trim();
				String oneNumber = one_number.getText().toString().trim();
				String secondNumber = second_number.getText().toString().trim();
				String threeNumber = three_number.getText().toString().trim();
				String sos = "sos_num2="+oneNumber+",sos_num3="+secondNumber+",sos_num4="+threeNumber;
				Log.e("数据显示", oneNumber+"----"+sos+"---"+monitorNumber+"111");
				AjaxParams params = new AjaxParams();
				params.put("serialNumber", product); //终端唯一标识
				params.put("sos", sos);               //sos关联手机号
				params.put("masterNo", mainNumber);   //主号码
				params.put("listenNo", monitorNumber); //监听号码
				FinalHttp fh = new FinalHttp();
				fh.post(Constants.getUrl()+"bindPhone/addBindPhone.action?",params, new AjaxCallBack<Object>() {
					//数据加载过程中回调的方法
					@Override
					public void onLoading(long count, long current) {}
					
					//加载成功时回调的方法
					@Override
					public void onSuccess(Object t) {
						Toast.makeText(mContext, "操作成功", Toast.LENGTH_SHORT).show();
					}
				});

			}
		});
		
	}
	
	 /**
	 * 查看家庭成员详细信息
	 */
	private void searchFamilyMenbers() {
		AjaxParams params = new AjaxParams();
		params.put("serialNumber", product);
		FinalHttp fh = new FinalHttp();
		// Posts only the serial. The reply is read as JSON with the fields state, masterNo, sos
		// and listenNo.
		fh.post(Constants.getUrl()+"/bindPhone/searchBindPhone.action", params, new AjaxCallBack<Object>() {
			//数据加载过程中回调的方法
			@Override
			public void onLoading(long count, long current) {}
							
			//加载成功时回调的方法
			@SuppressLint("ShowToast")
			@Override
			public void onSuccess(Object t) {
				info = t.toString().trim();
				JSONObject jsObject = new JSONObject(info);
				// state arrives as a string and is parsed to int. A value of 1 fills the fields,
				// -1 shows a busy toast, and any other value leaves the fields unchanged.
				int state = Integer.parseInt(jsObject.getString("state"));
				if(state==1){      //表示请求成功
					String masterNo = jsObject.getString("masterNo");   //主号码
					String sos = jsObject.getString("sos");   //sos关联手机号
					// sos is read in the saved shape: three comma-separated name=value pairs,
					// taken by position into the three SOS fields.
					String sosNo[] = sos.split(",");
					String sos1 = sosNo[0];
					String sos2 = sosNo[1];
					String sos3 = sosNo[2];
					String sosNo1[] = sos1.split("=");
					String sosNo2[] = sos2.split("=");
					String sosNo3[] = sos3.split("=");
					// String.split drops trailing empty strings. An unbound slot such as
					// "sos_num2=" therefore splits to ["sos_num2"] (length 1) and clears the
					// field. "sos_num2=13812345678" gives length 2, and its second part is shown.
					if(sosNo1.length==1){
						one_number.setText("");
					}else if(sosNo1.length==2){
						String sosNumber1 = sosNo1[1];
						one_number.setText(sosNumber1);
					}
					if(sosNo2.length==1){
						second_number.setText("");
					}else if(sosNo2.length==2){
						String sosNumber2 = sosNo2[1];
						second_number.setText(sosNumber2);
					}
					if(sosNo3.length==1){
						three_number.setText("");
					}else if(sosNo3.length==2){
						String sosNumber3 = sosNo3[1];
						three_number.setText(sosNumber3);
					}
					
					String listenNo = jsObject.getString("listenNo");  //监听号码
					// Main and monitor numbers are shown as returned; the format check only runs
					// when a field loses focus.
					main_number.setText(masterNo);    //设置显示主号码
					monitor_number.setText(listenNo);  //设置显示监听号码					
				}else if(state==-1){
					Toast.makeText(mContext, "网络繁忙", Toast.LENGTH_LONG).show();
				}
							}
		});
	}
		
}

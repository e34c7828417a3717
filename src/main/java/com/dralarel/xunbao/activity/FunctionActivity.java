/*
 * Shows the function menu screen: each tile starts another activity, and the bottom tabs replace
 * this screen with the map or speech screen by finishing it. onCreate reads the stored device
 * serial and the app's versionCode, wires the listeners in initView, then builds the handler and
 * progress dialog that the update check relies on. The update check posts to the server, compares
 * the returned number with versionCode and reports back through mHandler, which always closes the
 * progress dialog first. Logging out and the double back press both send an upload through
 * NetworkService, close its connection and then call SysApplication's exit.
 */
package com.dralarel.xunbao.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.dralarel.xunbao.R;
import com.dralarel.xunbao.constants.Constants;
import com.dralarel.xunbao.network.NetworkService;
import com.dralarel.xunbao.util.SysApplication;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

/**
 * 功能列表
 */
public class FunctionActivity extends Activity
{
	private Context mContext;
	private LinearLayout safeArea;
	private LinearLayout familyMember;
	private LinearLayout aboutUs;
	private LinearLayout bellset;
	private LinearLayout jibuqi;
	private LinearLayout changeUser;
	private LinearLayout locaSetting;
	private LinearLayout guiji;
	private LinearLayout softwareUpdate;
	private ImageView functionyuyin;
	private LinearLayout changePassword;
	private LinearLayout relationUser;
	private SharedPreferences sp;
	private TextView locationShow;
	ProgressDialog progressDialog;
	private String product;
	private Button outLine;
	/**
	 * Time of the last back press that showed the exit prompt. It starts at 0, so the first press
	 * always shows the prompt.
	 */
	private long mExitTime;
	
	/**
	 * Stays 1 when the package lookup below fails, so any server version above 1 then counts as an
	 * update.
	 */
	private int version = 1;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The map SDK is initialized with the application context before the layout is inflated.
		SDKInitializer.initialize(getApplicationContext());
		// requestWindowFeature must run before setContentView or the platform throws. Here both
		// also run ahead of super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_function);
		super.onCreate(savedInstanceState);
		
		// Registers this activity with SysApplication, whose exit is called by the logout button
		// and the back key.
		SysApplication.getInstance().addActivity(this);
		
		mContext = this;
		
		sp = getSharedPreferences("childLocation", Context.MODE_PRIVATE);
		// Device serial saved at login. An absent value becomes the empty string, and that is sent
		// as is in the logout upload.
		product = sp.getString("user_product", "").trim();
		
		try {
			PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext
					.getPackageName(), 0);
			version =  pi.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		initView();
		
		// Each message first dismisses the progress dialog. Only what 1 (server version not newer)
		// adds a toast; what 4 (update page opened, or request failed) needs nothing more. The
		// dialog is created below, which is enough because messages arrive only after a click on
		// the update tile.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				progressDialog.dismiss();
				if(msg.what == 1){
					Toast.makeText(mContext, "没有更新", Toast.LENGTH_SHORT).show();
				} else if(msg.what == 2){
					
				} else if(msg.what == 3){
					
				} else if(msg.what == 4){
				}
			}
		};
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("");
		progressDialog.setMessage("正在加载！");
		
	}

	Handler mHandler;

	public void initView()
	{
		safeArea = (LinearLayout) findViewById(R.id.ib_area);
		guiji = (LinearLayout) findViewById(R.id.ib_guiji);
		familyMember = (LinearLayout) findViewById(R.id.ib_family_member);
		aboutUs = (LinearLayout) findViewById(R.id.ib_about_us);
		bellset = (LinearLayout) findViewById(R.id.ib_bellset);
		jibuqi = (LinearLayout) findViewById(R.id.ib_jibuqi);
		changeUser = (LinearLayout) findViewById(R.id.ib_change_user);
		locaSetting = (LinearLayout) findViewById(R.id.ib_loca_setting);
		relationUser = (LinearLayout) findViewById(R.id.ib_relation_user);
		softwareUpdate = (LinearLayout) findViewById(R.id.ib_software_update);
		changePassword = (LinearLayout) findViewById(R.id.ib_change_password);
		outLine = (Button) findViewById(R.id.outLine);
		
		locationShow = (TextView) findViewById(R.id.location_show2);
		functionyuyin = (ImageView) findViewById(R.id.function_yuyin2);

		// Marks the function tab as selected and the location tab as not selected.
		locationShow.setSelected(false);
		findViewById(R.id.function_list2).setSelected(true);

		safeArea.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(mContext, SafeArea.class);
				startActivity(intent);

			}
		});
		guiji.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(mContext,
						RunningTrackActivity.class);
				startActivity(intent);
			}
		});
		familyMember.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(mContext, FamilyMembersActivity.class);
				startActivity(intent);
			}
		});
		aboutUs.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(mContext, AboutUsOne.class);
				startActivity(intent);

			}
		});
		bellset.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(mContext, BuarterBell.class);
				startActivity(intent);
			}
		});

		jibuqi.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(mContext, Jibuqi.class);
				startActivity(intent);

			}
		});

		changeUser.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clears the isCheck flag before opening the login screen. This screen is not
				// finished, so it stays in the back stack.
				sp.edit().putBoolean("isCheck", false).commit();
				Intent intent = new Intent(mContext, LoginActivity.class);
				startActivity(intent);

			}
		});
		locaSetting.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(mContext, UserInfoActivity.class);
				startActivity(intent);

			}
		});
		
		relationUser.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, Guanlian.class);
				startActivity(intent);
			}
		});
		
		changePassword.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(mContext,
						ChangePasswordActivity.class);
				startActivity(intent);

			}
		});
		softwareUpdate.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Posts the app's software name and expects a plain integer version back, which is
				// compared with versionCode. The progress dialog shown here is dismissed by
				// whichever message the reply produces.
				progressDialog.show();
				AjaxParams params = new AjaxParams();
				params.put("softName", "childLocation_baidu");
				FinalHttp fh = new FinalHttp();
				fh.post(Constants.getUrl()+"/version/searchVersionNumber.action",
						params, new AjaxCallBack<Object>()
				{
					public void onSuccess(Object t)
					{
						String s = t.toString();
						int i;
						try {
							// Example: a reply of "5" with a trailing newline trims to 5. With
							// versionCode 3 the download page opens; with versionCode 5 or more
							// the no-update toast shows.
							i = Integer.parseInt(s.trim());
						} catch (NumberFormatException e) {
							// A non-numeric reply goes down the failure path, so the dialog closes
							// and the user sees the network error toast.
							onFailure(e, 0, s);
							return;
						}
						if (i  > version) {
							// Message 4 only closes the progress dialog before the browser is
							// asked to open the download page.
							mHandler.sendEmptyMessage(4);
							 Intent intent = new Intent();        
						      intent .setAction("android.intent.action.VIEW");    
						         Uri content_url = Uri.parse("http://www.pgyer.com/childLocation-Android"); 
						         intent .setData(content_url);
						mContext.startActivity(intent);
						}else {
							mHandler.sendEmptyMessage(1);
						}
					}

					public void onLoading(long count, long current)
					{
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg)
					{
						// Also message 4, so a failed request closes the dialog and the toast
						// gives the reason.
						mHandler.sendEmptyMessage(4);
						Toast.makeText(mContext, "网络异常，请稍候重试", Toast.LENGTH_SHORT).show();
					}
				});
				
			}
		});
		
		
		outLine.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Unlike the double back press, this keeps the stored serial in preferences. It
				// only notifies the server before closing the connection and exiting.
				NetworkService.getInstance().sendUpload(1,product , "1111");
				NetworkService.getInstance().closeConnection();
				SysApplication.getInstance().exit();
			}
		});
		
		locationShow.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The location and speech tabs finish this screen after starting their own, so the
				// tabs replace each other rather than stacking.
				Intent intent = new Intent(mContext, MainActivity.class);
				startActivity(intent);
				FunctionActivity.this.finish();
				
			}
		});
		
		functionyuyin.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SpeechActivity.class);
				startActivity(intent);
				FunctionActivity.this.finish();
			}
		});
		

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Example: a press 1.5 s after the prompt falls into the else branch and exits. A
			// press 2.5 s later only shows the prompt again and restarts the two-second window.
			// Returning true keeps the first press from closing the screen.
			if ((System.currentTimeMillis() - mExitTime) > 2000)
			{
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
				return true;
			} else
			{
				// Both edits go through one editor, so the single commit writes the cleared serial
				// and the isOut flag together.
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("user_product", "");
				editor.putString("isOut", "false").commit();
				NetworkService.getInstance().sendUpload(1,product, "1111");
				NetworkService.getInstance().closeConnection();
				SysApplication.getInstance().exit();
			}
		}
		// Reached for other keys and after the exit steps, so the default handling still runs.
		return super.onKeyDown(keyCode, event);
	}
}

/*
 * Changes the account password for the serial number stored under user_product in the
 * childLocation preferences. When any of the three fields loses focus, its text is checked against
 * 6 to 11 letters or digits; if the check fails, the field is cleared and shows a red hint, and
 * the repeat field must also equal the new one. The confirm button posts the old and new passwords
 * to updatePassword and reports the reply in pointTxt. On success it clears the stored preferences
 * and sends the user to LoginActivity.
 */
package com.dralarel.xunbao.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dralarel.xunbao.R;
import com.dralarel.xunbao.constants.Constants;
import com.dralarel.xunbao.util.SysApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

// 修改密码界面
public class ChangePasswordActivity extends Activity
{
	private EditText oldPassword_Ed, newPassword_Ed, newPasswordAgain_Ed;		//文本
	private String serialNumber, oldPassword, newPassword, newPasswordAgain, info;
	private Button sureChangeBtn;
	private Context mContext;
	private TextView pointTxt;
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before setContentView, so this call stays ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		//去标题
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);		
		setContentView(R.layout.change_password_layout);
		mContext = this;
		sp = getSharedPreferences("childLocation", MODE_PRIVATE);
		// Sent as serialNumber with the change request; empty if nothing is stored.
		serialNumber = sp.getString("user_product", "").trim();
		initView();
		initChange();
	}

	public void initView()
	{
		oldPassword_Ed = (EditText) findViewById(R.id.old_psw);
		newPassword_Ed = (EditText) findViewById(R.id.new_psw);
		newPasswordAgain_Ed = (EditText) findViewById(R.id.new_psw_again);
		pointTxt = (TextView) findViewById(R.id.point_text);
		sureChangeBtn = (Button) findViewById(R.id.suer_btn_change_psw);
	}

	public void initChange()
	{
		//密码验证，正则表验证
		oldPassword_Ed.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{	
			@SuppressLint("NewApi")
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus == false)
				{
					String s = oldPassword_Ed.getText().toString().trim();
					// Anchored pattern: the whole trimmed text must be 6 to 11 ASCII letters or
					// digits, so abc123 passes while abc12 or abc_123 fails.
					Pattern p = Pattern.compile("^[a-zA-Z0-9]{6,11}$");
					Matcher m = p.matcher(s);
					if (s.isEmpty() || !m.matches())
					{
						// Clearing the text lets the red hint show in its place.
						oldPassword_Ed.setText("");
						oldPassword_Ed.setHint("密码必须6-11位字母或数字");
						oldPassword_Ed.setHintTextColor(Color.RED);
						oldPassword_Ed.setFocusable(true);
					}
				}
			}
		});
		
		//同上
		newPassword_Ed.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@SuppressLint("NewApi")
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus == false)
				{
					String s = newPassword_Ed.getText().toString().trim();
					Pattern p = Pattern.compile("^[a-zA-Z0-9]{6,11}$");
					Matcher m = p.matcher(s);
					if (s.isEmpty() || !m.matches())
					{
						newPassword_Ed.setText("");
						newPassword_Ed.setHint("密码必须6-11位字母或数字");
						newPassword_Ed.setHintTextColor(Color.RED);
						newPassword_Ed.setFocusable(true);
					}
				}
			}
		});
		
		//同上
		newPasswordAgain_Ed.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@SuppressLint("NewApi")
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus == false)
				{
					String s = newPasswordAgain_Ed.getText().toString().trim();
					Pattern p = Pattern.compile("^[a-zA-Z0-9]{6,11}$");
					Matcher m = p.matcher(s);
					if (s.isEmpty() || !m.matches())
					{
						newPasswordAgain_Ed.setText("");
						newPasswordAgain_Ed.setHint("密码必须6-11位字母或数字");
						newPasswordAgain_Ed.setHintTextColor(Color.RED);
						newPasswordAgain_Ed.setFocusable(true);
					}
					else
					{
						// Reached only when the repeat entry itself is valid; it is compared with
						// the new-password text as it stands when this field loses focus, and the
						// confirm button compares the two again.
						if (!newPassword_Ed.getText().toString().trim().equals(s))
						{
							newPasswordAgain_Ed.setText("");
							newPasswordAgain_Ed.setHint("两次密码不一致");
							newPasswordAgain_Ed.setHintTextColor(Color.RED);
							newPasswordAgain_Ed.setFocusable(true);
						}
					}
				}
			}
		});

		//确认更改密码按钮
		sureChangeBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				oldPassword = oldPassword_Ed.getText().toString().trim();
				newPassword = newPassword_Ed.getText().toString().trim();
				newPasswordAgain = newPasswordAgain_Ed.getText().toString().trim();
				// The click compares only the two new entries; the format checks are left to the
				// focus listeners above.
				if (newPassword.equals(newPasswordAgain))
				{
					AjaxParams params = new AjaxParams(); // 请求参数
					params.put("serialNumber", serialNumber);
					params.put("oldPwd", oldPassword);
					params.put("newPwd", newPassword);
					FinalHttp fh = new FinalHttp(); // 框架
					fh.post(Constants.getUrl() + "password/updatePassword.action", params, new AjaxCallBack<Object>()
					{
						@Override
						public void onLoading(long count, long current)
						{
						}

						@Override
						public void onSuccess(Object t)
						{
							info = t.toString().trim();
							Log.e("测试数据", info);
							// fail means the server rejected the old password; replies other than
							// fail or success change nothing on screen.
							if (info.equals("fail"))
							{
								pointTxt.setText("旧密码输入不正确，请确认后再输入");
								pointTxt.setTextColor(Color.RED);
							}
							else if (info.equals("success"))
							{
								pointTxt.setText("");
								AlertDialog.Builder dialog_builder = new AlertDialog.Builder(ChangePasswordActivity.this);
								dialog_builder.setMessage("密码修改成功，请点击确认到登录界面再次登录");
								dialog_builder.setTitle("提示");
								dialog_builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										// Clearing the whole childLocation file also drops the
										// stored serial number, so nothing from this session is
										// kept for the next login.
										sp.edit().clear().commit(); // 清空sp中的数据
										Intent intent = new Intent(mContext, LoginActivity.class);
										startActivity(intent);
										// finish removes this screen so it is not left on the back
										// stack under the login screen.
										finish();
									}
								});
								dialog_builder.create().show();
							}
						}
					});
				}
				else
				{
					pointTxt.setText("新密码两次输入不一致，请重新输入");
					pointTxt.setTextColor(Color.RED);
				}

			}
		});

	}

}

/*
 * Lets the user place a circular fence on a Baidu map and post it to the server for the device
 * whose serial is stored in the childLocation preferences. The flag extra picks the area number,
 * its default name and its type label. Map taps move the centre point and the seek bar sets the
 * radius in metres; both redraw the map from the shared latLng and scope fields. The add button
 * then posts these together with mode and name. A success reply opens SafeArea and finishes this
 * screen, while the back key goes to FunctionActivity instead.
 */
package com.dralarel.xunbao.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMapClickListener;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.dralarel.xunbao.R;
import com.dralarel.xunbao.constants.Constants;
import com.dralarel.xunbao.util.SysApplication;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class AddSafeArea extends Activity implements OnSeekBarChangeListener {
	private SeekBar seekBar;
	private TextView lonText, latText, tv_scope, tv_flag;
	private MapView mMapView = null;
	private BaiduMap mBaiduMap = null;
	private ProgressDialog progressDialog;
	/**
	 * Kept as longitude then latitude, the order the request sends, and it must describe the same
	 * point as latLng, whose constructor takes latitude first.
	 */
	private String locationinfo = "116.467183,39.888332";
	private LatLng latLng = new LatLng(39.888332, 116.467183);
	private Button addsafearea;
	private RadioGroup raGroup1;
	private RadioButton radioBtn1, radioBtn2, radioBtn3; // 定义三个单选按钮组件
	private EditText et_name;
	/**
	 * scope is the radius in metres, sent as is and used as the circle radius; 100 holds only
	 * until the seek bar first reports a value.
	 */
	private int scope = 100, areanum;
	private String mode = "0", name;
	private Handler mHandler;
	private SharedPreferences sp;
	private String product;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_addsafearea);
		SysApplication.getInstance().addActivity(this);
		mContext = this;
		sp = this.getSharedPreferences("childLocation", Context.MODE_PRIVATE);
		product = sp.getString("user_product", "").trim();
		// A flag of 1, which is also the default, gives the home name and label; any other value,
		// such as 2, gives the school ones.
		areanum = getIntent().getIntExtra("flag", 1);
		if (areanum == 1) {
			name = "家";
		} else {
			name = "学校";
		}
		initView();
		// tv_flag is only looked up inside initView, so this label can only be set after that
		// call.
		if (areanum  == 1) {
			tv_flag.setText("类型：家");
		} else {
			tv_flag.setText("类型：学校");
		}

		// Creating the handler after initView works because only the request callbacks started
		// from the add button use it.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only what == 1 is handled; a reply or a failure sends it to close the loading
				// dialog.
				if (msg.what == 1) {
					progressDialog.dismiss();
				}
			}
		};
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("");
		progressDialog.setMessage("正在加载！");
	}

	private void initView() {
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		// The higher index goes first: removing child 1 first would shift the child at 2 down to
		// 1, and the second call would then remove a different view.
		mMapView.removeViewAt(2);
		mMapView.removeViewAt(1);
		// The map starts centred on the default point at zoom level 12. The marker is drawn below,
		// but there is no circle until the user taps the map or moves the seek bar.
		MapStatusUpdate u1 = MapStatusUpdateFactory.newLatLngZoom(latLng, 12);
		mBaiduMap.setMapStatus(u1);

		// 描点
		OverlayOptions ooA = new MarkerOptions().position(latLng).zIndex(5)
				.title("目标")
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.goal));
		mBaiduMap.addOverlay(ooA);
		// These initial texts repeat the default coordinates, so they must change along with
		// locationinfo and latLng.
		lonText = (TextView) findViewById(R.id.lonText);
		lonText.setText("116.467183");
		latText = (TextView) findViewById(R.id.latText);
		latText.setText("39.888332");
		tv_scope = (TextView) findViewById(R.id.tv_scope);
		et_name = (EditText) findViewById(R.id.et_name);
		et_name.setText(name);
		tv_flag = (TextView) findViewById(R.id.tv_flag);
		addsafearea = (Button) findViewById(R.id.addsafearea);
		seekBar = (SeekBar) findViewById(R.id.seekBar1);
		seekBar.setOnSeekBarChangeListener(this);

		raGroup1 = (RadioGroup) findViewById(R.id.radioGroup1);
		radioBtn1 = (RadioButton) findViewById(R.id.radioBtn1);
		radioBtn2 = (RadioButton) findViewById(R.id.radioBtn2);
		radioBtn3 = (RadioButton) findViewById(R.id.radioBtn3);

		raGroup1.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any checked id other than the first two buttons, including the third, gives mode
				// 2; mode stays 0 if the user never changes the choice.
				if (checkedId == R.id.radioBtn1) {
					mode = "0";
				} else if (checkedId == R.id.radioBtn2) {
					mode = "1";
				} else {
					mode = "2";
				}
			}
		});
		mBaiduMap.setOnMapClickListener(new OnMapClickListener() {

			@Override
			public boolean onMapPoiClick(MapPoi poi) {
				return false;
			}

			@Override
			public void onMapClick(LatLng point) {
				// clear removes every overlay, so both the marker and the circle are drawn again
				// for the new point, and the circle uses the current scope.
				mBaiduMap.clear();
				
				latLng = point;
				lonText.setText(point.longitude + "");
				latText.setText(point.latitude + "");
				// Rebuilt in longitude,latitude order; for example, a tap at latitude 22.5,
				// longitude 113.9 gives 113.9,22.5.
				locationinfo = (point.longitude) + "," + point.latitude;
				// 描点
				OverlayOptions ooA = new MarkerOptions().position(latLng)
						.zIndex(5).title("目标")
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.goal));
				mBaiduMap.addOverlay(ooA);

				// The colour is ARGB, so the 0xAA alpha (170 of 255) draws the fill and the
				// width-1 stroke at about two-thirds opacity.
				OverlayOptions ooCircle = new CircleOptions()
						.fillColor(0XAA499BF7).center(latLng).stroke(new Stroke(1, 0XAA499BF7))
						.radius(scope);
				mBaiduMap.addOverlay(ooCircle);
			}
		});

		et_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@SuppressLint("NewApi")
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// The name is trimmed here, so leading and trailing spaces never reach the
					// request.
					name = et_name.getText().toString().trim();
				}
			}
		});

		addsafearea.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taking the focus off the name field runs its focus listener, so a name still
				// being typed is in name before the params are built.
				et_name.clearFocus();
				progressDialog.show();
				AjaxParams params = new AjaxParams();
				// product is the trimmed serial read in onCreate and is empty when the preference
				// was never stored. Every value is sent as a string, so scope and areanum are
				// converted by concatenation.
				params.put("serialNumber", product);
				params.put("locationInfo", locationinfo);
				params.put("scope", "" + scope);
				params.put("mode", mode);
				params.put("name", name);
				params.put("areaNumber", areanum + "");
				FinalHttp fh = new FinalHttp();
				fh.post(Constants.getUrl() + "ef/setElectFence.action", params,
						new AjaxCallBack<Object>() {
							@Override
							public void onLoading(long count, long current) {
							}

							@Override
							public void onSuccess(Object t) {
								mHandler.sendEmptyMessage(1);
								Log.e("增加安全区域返回", ":" + t.toString());
								// Only the exact trimmed replies success and fail are acted on;
								// any other reply just closes the dialog through the handler and
								// leaves this screen open.
								if (t.toString().trim().equals("success")) {
									Intent intent = new Intent(mContext, SafeArea.class);
									startActivity(intent);
									finish();
								} else if (t.toString().trim().equals("fail")) {
									Toast.makeText(mContext, "未增加成功，请重试", Toast.LENGTH_SHORT).show();
								}
							}

							@Override
							public void onFailure(Throwable t, int errorNo, String strMsg) {
								mHandler.sendEmptyMessage(1);
								Toast.makeText(mContext, "未增加成功，请重试", Toast.LENGTH_SHORT).show();
							}
						});
			}
		});
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Progress is taken directly as metres, so the seek bar's range is the range of radii that
		// can be sent. The map is cleared and redrawn at the current latLng so the circle shows
		// the new radius at once.
		tv_scope.setText(progress + "米");
		scope = progress;
		mBaiduMap.clear();
		OverlayOptions ooA = new MarkerOptions().position(latLng).zIndex(5)
				.title("目标")
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.goal));
		mBaiduMap.addOverlay(ooA);
		OverlayOptions ooCircle = new CircleOptions()
		.fillColor(0XAA499BF7).center(latLng).stroke(new Stroke(1, 0XAA499BF7))
		.radius(scope);
		mBaiduMap.addOverlay(ooCircle);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	protected void onPause() {
		// The MapView is told of each lifecycle change here, in onResume and in onDestroy, so the
		// map pauses, resumes and is destroyed along with the activity.
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		mMapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the down event of the back key is consumed. Returning true stops the default back
		// handling, so instead of returning to the previous screen this one opens FunctionActivity
		// and finishes.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			int keyCode = event.getKeyCode();
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// 按下返回键
				Intent intent = new Intent(mContext, FunctionActivity.class);
				startActivity(intent);
				finish();
				return true; // 消耗了事件
			}
		}
		return super.dispatchKeyEvent(event);
	}
}

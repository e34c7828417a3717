/*
 * Lets the user edit one saved safe area: the launching Intent supplies its centre, radius, mode,
 * name and area number, and the screen draws them on a Baidu map as a marker and a filled circle.
 * Tapping the map moves the centre, the seek bar changes the radius and the radio group picks the
 * mode. Each choice is kept in a field, and centre and radius changes are redrawn at once. The
 * edit button posts every field, plus the product serial from shared preferences, to the server,
 * and a Handler closes the loading dialog when the reply or failure arrives. A "success" reply
 * opens SafeArea and finishes this screen, while the Back key opens FunctionActivity instead.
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
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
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

/**
 * The Activity is also the seek bar's listener, so radius changes arrive in onProgressChanged
 * below.
 */
public class UpdateSafeArea extends Activity implements
		SeekBar.OnSeekBarChangeListener {

	private Context mContext;
	private MapView mMapView = null;
	private BaiduMap mBaiduMap = null;
	private SeekBar seekBar;
	private RadioGroup raGroup1;
	private RadioButton radioBtn1,radioBtn2,radioBtn3;
	private Button addsafearea;
	private EditText et_name;
	private TextView tv_flag,tv_title;
	private Handler mHandler;
	/**
	 * mode holds "0", "1" or "2", matching radioBtn1 to radioBtn3; product is the serial number
	 * sent as serialNumber.
	 */
	private String product,name,mode="0";
	private SharedPreferences sp;
	/**
	 * areanum 1 selects the first type label and any other value the second; it is sent back
	 * unchanged as areaNumber.
	 */
	private int areanum;
	private ProgressDialog progressDialog;
	
	/**
	 * Centre as "longitude,latitude"; onCreate replaces this default with the Intent extra before
	 * initView parses it, and map taps rewrite it in the same order.
	 */
	private String locationinfo = "116.467183,39.888332";
	/**
	 * Circle radius in metres, shared by the seek bar, every drawing path and the post.
	 */
	private int scope=100;
	private LatLng latLng;
	private TextView lonText;
	private TextView latText,tv_scope;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_addsafearea);
		SysApplication.getInstance().addActivity(this);
		mContext=this;
		sp = getSharedPreferences("childLocation", MODE_PRIVATE);
		product = sp.getString("user_product", "").trim();
		Intent intent=getIntent();
		locationinfo=intent.getStringExtra("locationInfo");
		// The "scope" and "areaNumber" extras must be decimal integer strings or parseInt throws,
		// and "mode" must be non-null because initView calls mode.equals on it.
		scope=Integer.parseInt(intent.getStringExtra("scope"));
		mode=intent.getStringExtra("mode");
		name=intent.getStringExtra("name");
		areanum=Integer.parseInt(intent.getStringExtra("areaNumber"));
		// initView runs after the extras are read because it parses locationinfo and fills the
		// widgets from these fields; tv_flag is only looked up inside it, so the type label is set
		// afterwards.
		initView();
		if(areanum==1){
			tv_flag.setText("类型：家");
		}else{
			tv_flag.setText("类型：学校");
		}
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Message 1 is sent when the server replies or the post fails, and only closes the
				// loading dialog.
				if (msg.what == 1) {
					progressDialog.dismiss();
				}
				
			}
		};
		
		// The dialog can be created after initView because it is only shown from the button click.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("");
		progressDialog.setMessage("正在加载！");
	}

	private void initView() {
		tv_title=(TextView)findViewById(R.id.tv_title);
		tv_title.setText("修改安全区域");
		// Index 0 is longitude and index 1 is latitude, so "116.467183,39.888332" gives lon
		// 116.467183 and lat 39.888332; LatLng takes latitude first.
		String[] loca=locationinfo.split(",");
		double lat=Double.parseDouble(loca[1]);
		double lon=Double.parseDouble(loca[0]);
		latLng=new LatLng(lat, lon);
		mMapView=(MapView) findViewById(R.id.bmapView);
		mBaiduMap=mMapView.getMap();
		// Removes two child views of the map view; index 2 goes first so that removing it does not
		// shift the child at index 1.
		mMapView.removeViewAt(2);
		mMapView.removeViewAt(1);
		// Centres the map on the area at zoom level 15.
		MapStatusUpdate u1 = MapStatusUpdateFactory.newLatLngZoom(latLng, 15);
		mBaiduMap.setMapStatus(u1);
		OverlayOptions ooA = new MarkerOptions().position(latLng).zIndex(5)
				.title("目标")
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.goal));
		//在地图上添加Marker，并显示
		mBaiduMap.addOverlay(ooA);
		// Fill and stroke share one ARGB colour whose 0xAA alpha leaves the map visible beneath
		// it.
		OverlayOptions ooCircle = new CircleOptions().fillColor(0xAA499BF7)
				.center(latLng).stroke(new Stroke(1, 0xAA499BF7))
				.radius(scope);
		mBaiduMap.addOverlay(ooCircle);
		lonText=(TextView)findViewById(R.id.lonText);
		lonText.setText(""+lon);
		latText=(TextView)findViewById(R.id.latText);
		latText.setText(""+lat);
		seekBar=(SeekBar)findViewById(R.id.seekBar1);
		// Progress is set before the listener is attached, so it does not call onProgressChanged
		// and redraw during setup.
		seekBar.setProgress(scope);
		seekBar.setOnSeekBarChangeListener(this);
		tv_scope=(TextView)findViewById(R.id.tv_scope);
		tv_scope.setText(scope+"米");
		et_name=(EditText)findViewById(R.id.et_name);
		et_name.setText(name);
		tv_flag=(TextView)findViewById(R.id.tv_flag);
		addsafearea=(Button)findViewById(R.id.addsafearea);
		addsafearea.setText("修改");
		raGroup1=(RadioGroup)findViewById(R.id.radioGroup1);
		radioBtn1=(RadioButton)findViewById(R.id.radioBtn1);
		radioBtn2=(RadioButton)findViewById(R.id.radioBtn2);
		radioBtn3=(RadioButton)findViewById(R.id.radioBtn3);
		// A mode other than "0", "1" or "2" leaves no button checked, and mode keeps that value.
		if(mode.equals("0")){
			radioBtn1.setChecked(true);
		}else if(mode.equals("1")){
			radioBtn2.setChecked(true);
		}else if(mode.equals("2")){
			radioBtn3.setChecked(true);
		}
		raGroup1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any id other than the first two buttons falls through to mode "2".
				if(checkedId==R.id.radioBtn1){
					mode="0";
				}else if(checkedId==R.id.radioBtn2){
					mode="1";
				}else{
					mode="2";
				}
				
			}
		});
		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			
			@Override
			public boolean onMapPoiClick(MapPoi poi) {
				return false;
			}
			
			@Override
			public void onMapClick(LatLng point) {
				// clear removes every overlay, so the marker and the circle are both redrawn at
				// the tapped point using the current scope.
				mBaiduMap.clear();
				latLng=point;
				lonText.setText(""+point.longitude);
				latText.setText(""+point.latitude);
				// Stored longitude first, the same order initView parses and the server receives.
				locationinfo=point.longitude+","+point.latitude;
				OverlayOptions ooA = new MarkerOptions().position(latLng).zIndex(5)
						.title("目标")
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.goal));
				//在地图上添加Marker，并显示
				mBaiduMap.addOverlay(ooA);
				OverlayOptions ooCircle = new CircleOptions().fillColor(0xAA499BF7)
						.center(latLng).stroke(new Stroke(1, 0xAA499BF7))
						.radius(scope);
				mBaiduMap.addOverlay(ooCircle);
			}
		});
		
		et_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@SuppressLint("NewApi")
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// name is copied only when the field loses focus; the submit click clears focus
				// first, so text still being typed reaches name.
				if(!hasFocus){
					name=et_name.getText().toString().trim();
				}
			}
		});
		addsafearea.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing focus runs the focus listener above before params are built.
				View curView = getCurrentFocus();
				if (curView != null) {
					curView.clearFocus();
				}
				progressDialog.show();
				AjaxParams params = new AjaxParams();
				params.put("serialNumber", product);
				params.put("locationInfo", locationinfo);
				params.put("scope", scope+"");
				params.put("mode", mode);
				params.put("name", name);
				params.put("areaNumber", areanum+"");
				FinalHttp fh = new FinalHttp();
				// The post runs asynchronously, and both of its result callbacks close the dialog
				// through message 1.
				fh.post(Constants.getUrl()+"ef/setElectFence.action", params,
						new AjaxCallBack<Object>() {
							@Override
							public void onLoading(long count, long current) {
									}
							@Override
							public void onSuccess(Object t) {
								mHandler.sendEmptyMessage(1);
								Log.e("增加安全区域返回", ":"+t.toString());
								// Only an exact "success" after trimming leaves the screen, "fail"
								// shows a toast, and any other reply only closes the dialog.
								if(t.toString().trim().equals("success")){
									Intent intent=new Intent(mContext,SafeArea.class);
										startActivity(intent);	
										UpdateSafeArea.this.finish();
									}else if(t.toString().trim().equals("fail")){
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
		// Runs for user drags and programmatic changes alike; progress becomes the new radius in
		// metres.
		tv_scope.setText(progress+"米");
		scope=progress;
		// The map is cleared and both overlays are redrawn, since a circle's radius is fixed once
		// it is added.
		mBaiduMap.clear();
		OverlayOptions ooA = new MarkerOptions().position(latLng).zIndex(5)
				.title("目标")
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.goal));
		//在地图上添加Marker，并显示
		mBaiduMap.addOverlay(ooA);
		OverlayOptions ooCircle = new CircleOptions().fillColor(0xAA499BF7)
				.center(latLng).stroke(new Stroke(1, 0xAA499BF7))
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
		// Each lifecycle change is passed to the map view so it pauses, resumes and is released
		// together with the Activity.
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
		boolean done;
		// Back on key-down opens FunctionActivity and finishes this screen instead of the default
		// back handling, and the event is reported as consumed.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			Intent intent=new Intent(mContext,FunctionActivity.class);
			startActivity(intent);
			this.finish();
			done = true;
		} else {
			// Every other key event takes the normal dispatch path.
			done = super.dispatchKeyEvent(event);
		}
		return done;
	}

}

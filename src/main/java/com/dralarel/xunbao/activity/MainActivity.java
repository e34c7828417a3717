/*
 * Main map screen that tracks one device, identified by the serial number "user_product" stored in
 * the "childLocation" preferences. On start it restores the last saved target position as a marker
 * and turns it into an address label through an asynchronous reverse geocode. It also loads the
 * battery level and up to three associated accounts. Three worker threads poll the server for
 * positions: searchThread calls searchLoca every 5 seconds, manualSearchThread calls searchShi at
 * most nine times, and timeTheread counts down the seconds shown in a dialog. FinalHttp callbacks
 * update views and fields directly and post codes to mHandler to close or update the two progress
 * dialogs. The latest position is kept in latLastString and lonLastString and written back to
 * preferences when leaving for another screen. MyReceiver relays NetworkService broadcasts from
 * onResume until onDestroy.
 */
package com.dralarel.xunbao.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMarkerClickListener;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.InfoWindow.OnInfoWindowClickListener;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.dralarel.xunbao.R;
import com.dralarel.xunbao.constants.Constants;
import com.dralarel.xunbao.network.NetworkService;
import com.dralarel.xunbao.util.GetLocation;
import com.dralarel.xunbao.util.SysApplication;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

/**
 * Implements OnGetGeoCoderResultListener so that mSearch, created in onCreate, reports its
 * reverse-geocode results to onGetReverseGeoCodeResult on this screen.
 */
@SuppressLint("ShowToast")
public class MainActivity extends Activity implements OnGetGeoCoderResultListener
{

	
	/*
	 * 主要用于关闭窗口
	 */
	private long mExitTime;                           // 
	/**
	 * Non-null only between registration in onResume and unregistration in onDestroy; the null
	 * checks in both places stop it from being registered or unregistered twice.
	 */
	private MyReceiver myReceiver;                    // NetworkService的消息

	 /*
     * 全局变量
     */ 
	private searchThread thread;                      // gps定位线程
	/**
	 * manualThread and timethred are always created together in the success callback of the
	 * real-time button, so onDestroy stops timethred whenever manualThread is non-null.
	 */
	private manualSearchThread manualThread;          // 用户手动定位线程
	private timeTheread timethred;                    // 用来计时的线程
	private Context  mContext;                        // context
	private InfoWindow mInfoWindow;                   // 气泡
	/**
	 * Sent as serialNumber in every request. It is read once from preferences in onCreate and
	 * replaced only by changeUserLogin, just before this screen restarts itself.
	 */
	private String product;                           // 手表唯一标识
	private SharedPreferences sp;                     // 本地缓存的setting
	/**
	 * Text for the marker popup, taken from the latest reverse-geocode result; it is null when
	 * that result had no address.
	 */
	private String address;                           // 地理信息
	private GetLocation getLoc;                       // 自身定位
	Handler mHandler;                                 // 更新UI
	/**
	 * Credentials of up to three associated accounts, filled by serchGuanli in the server's order
	 * and passed to changeUserLogin by the matching guanlian button; a pair stays null until the
	 * server lists that many accounts.
	 */
	private String name1;
	private String pwd1;
	private String name2;
	private String pwd2;
	private String name3;
	private String pwd3;
	/**
	 * An empty string means no known position. searchLoca and searchShi overwrite these with each
	 * new fix, and they are stored back to latLast/lonLast only when leaving through functionlist
	 * or functionyuyin.
	 */
	public String latLastString;                      // 提供给其他类的残留纬度
	public String lonLastString;                      // 提供给其他类的残留经度
	/**
	 * Filled from getLoc just before ToHereActivity is launched, so they hold the user's own
	 * position at the moment of the click.
	 */
	public double startlat;                           // 提供给其他类的本身起始纬度
	public double startlon;                           // 提供给其他类的本身起始经度
	
	/**
	 * progressDialog covers ordinary loading requests and is closed by message 4 (or 1); progress
	 * shows the real-time countdown, which message 5 updates and message 6 closes.
	 */
	ProgressDialog progressDialog;                    // 加载滚动条
	ProgressDialog progress;                          // 加载滚动条
	

	
	/*
	 * 百度地图类
	 */
    private MapView mMapView = null;                  // 地图视图，最外控件
    private BaiduMap mBaiduMap = null;                // 地图对象，主要控制地图相关的设置如缩放等
    GeoCoder mSearch = null;                          // 地址编译对象


    
    /*
     * 各类button，view控件
     */
    private ImageButton guanlian_1;                   // 关联信息一
    private ImageButton guanlian_2;                   // 关联信息二
    private ImageButton guanlian_3;                   // 关联信息三	
    private TextView  guanlian_name1;                 // 关联信息名字一
    private TextView  guanlian_name2;                 // 关联信息名字二
    private TextView  guanlian_name3;                 // 关联信息名字三
    private TextView functionlist;                    // 功能列表按钮
    private TextView showElectricText;                // 用于频道电量信息
    private ImageView functionyuyin;                  // 语音工能
    private ImageButton gpsloca;                      // 定位回位置功能
    private ImageButton monitorSwitch;                // 监听功能
    private ImageButton ib_sate;                      // 地图切换功能
    private ImageButton loca;                         // 立即同步功能
    private ImageButton list_switch;                  // 精简列表功能
    private ImageButton list_guanlian;                // 精简关联信息
    private TextView tv_adress;                       // 路线事先点事件

    
	/*
	 * 各类flag
	 */
    private boolean f_sate=false;                    // 地图切换功能
    /**
     * true means no real-time query is running. It is volatile because the worker threads set it
     * back to true when they give up.
     */
    volatile boolean locafalg = true;                // 及时定位所需的flag
    /**
     * true means following is off; the follow button sets it to false only after it has created
     * and started thread.
     */
    boolean gpsfalg = true;                          // gps定位所需的flag
    boolean listSwitchFalg=false;                    // list列表切换，精简与全显
    boolean listGuanlianFalg = false;
    
	/*
	 * 各类int
	 */    
    private int shifalg = 9;                         // 实时定位的数目
    /**
     * Countdown seconds shown in progress. It is volatile because timeTheread decrements it while
     * the UI thread reads it for message 5.
     */
    private volatile int time = 30;                  // 实时定位间隔时长

	 
    /**
     * Order matters here: the map SDK is initialized before setContentView inflates the MapView,
     * the map and mSearch exist before locaGoal is called for a saved position, and both dialogs
     * are built before serchGuanli shows one of them.
     */
    @SuppressLint("HandlerLeak")
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
      super.onCreate(savedInstanceState);
      SDKInitializer.initialize(getApplicationContext());
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.acticity_main);
      SysApplication.getInstance().addActivity(this);
      mContext = this;
    
      
      /*
      * 半主页面主要是负责各个更新UI
      */
      mHandler = new Handler()
		{
			// Message codes: 1 and 4 close the loading dialog (1 also reports that nothing was
			// updated), 5 shows the current countdown, and 6 closes the countdown dialog and
			// resets its text; 2 and 3 do nothing.
			public void handleMessage(Message msg)
			{
				if (msg.what == 1)
				{
					progressDialog.dismiss();
					Toast.makeText(mContext, "没有更新", Toast.LENGTH_SHORT).show();
					
				}
				else if (msg.what == 2)
				{
				    
				}
				else if (msg.what == 3)
				{
					
				}
				else if (msg.what == 4)
				{
					progressDialog.dismiss();
				}
				else if (msg.what ==5)
				{
				    // Reads the volatile counter that timeTheread decrements about once a second.
				    progress.setMessage(time+"秒⋯⋯");   
				}
				else if (msg.what ==6)
				{
				    progress.dismiss();
				    progress.setMessage("30秒！");  
					
				}
				
                
			}
		};
      
        /*
         * 无脑的一顿操作  初始化ui 各种接口
         * 
         * product 是医保唯一识别码
         * latLastString  是上一次保存的GPS纬度
         * lonLastString  是上一次保存的GPS经度
         */
		sp = getSharedPreferences("childLocation", MODE_PRIVATE);
		// Defaults to an empty string when no device has been saved, for example after the exit
		// path in onKeyDown has cleared it.
		product = sp.getString("user_product", "").trim();
		// The check further down treats an empty latitude or an empty longitude as no saved
		// position.
		latLastString = sp.getString("latLast", "").trim();
		lonLastString = sp.getString("lonLast", "").trim();
		initView();                                               // 初始化页面的控件,并为各个控件添加监听器
		// Asynchronous; the callback later sets and colours the battery label.
		searchElectric(product);                                  // 查询电量信息
        getLoc = new GetLocation(mContext,mBaiduMap);               // 加入百度地图的标点功能
        getLoc.location();                                        // 初始化定位功能
		
        
		/*
		 * 开始画出地图并且定位
		 * latLastString  所保存的位置信息   
		 */

        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
        // Index 2 is removed before index 1 so that the second call still refers to the same
        // child; removing 1 first would shift the child at 2 down to index 1.
        mMapView.removeViewAt(2);//删除比例尺
        mMapView.removeViewAt(1);//隐藏缩放按钮
        // Released in onDestroy only when the screen is really finishing or being recreated.
        mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(this);
        
        /*
         * 打开软件后，保存上一次的位置信息
         * 画出地图后，显示该信息
         * 否则，只设置缩放级别
         */
        if(latLastString.equals("")||lonLastString.equals(""))
        {
        	MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(17);
            mBaiduMap.setMapStatus(u);
        }
        else
        {
        	// locaGoal below clears the map and adds its own goal marker, so the marker added here
        	// is replaced. locaGoal also starts the reverse geocode that fills the address label.
        	LatLng latLng=new LatLng(Double.valueOf(latLastString),Double.valueOf(lonLastString));
        	OverlayOptions ooA = new MarkerOptions().position(latLng).zIndex(5)
					                .title("目标").icon(BitmapDescriptorFactory
					                .fromResource(R.drawable.goal));
		    //在地图上添加Marker，并显示
		    mBaiduMap.addOverlay(ooA);
		    // Both branches zoom to level 17; later calls to locaGoal recentre the map without
		    // changing the zoom.
		    MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(latLng,17);
            mBaiduMap.setMapStatus(u);
        	locaGoal(Double.valueOf(latLastString),Double.valueOf(lonLastString));
        }

        
        /*
         * 为页面的加载滚动条 进行界面和响应的设置
         */
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("");
        progressDialog.setMessage("正在加载！");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progress = new ProgressDialog(this);
        progress.setTitle("");
        progress.setMessage("35秒！");
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        
        // Shows progressDialog until the account list reply sends message 4.
        serchGuanli();

        
		/*
		 * 气泡标记点 的监听
		 */
		mBaiduMap.setOnMarkerClickListener(new OnMarkerClickListener()
		{

			@Override
			public boolean onMarkerClick(Marker marker)
			{
				// The popup text is the last reverse-geocoded address and is empty when address is
				// null.
				View view = View.inflate(MainActivity.this, R.layout.popup_me, null);
				TextView adress_text = (TextView) view.findViewById(R.id.the_child_loc);
				adress_text.setText(address);
				final LatLng end=marker.getPosition();
				// Moves the popup 92 pixels above the marker by converting to screen coordinates,
				// shifting up and converting back; for example, a marker drawn at (500, 800) gives
				// a popup anchor at (500, 708).
				Point p = mBaiduMap.getProjection().toScreenLocation(end); 
                p.y -= 92; 
                LatLng llInfo = mBaiduMap.getProjection().fromScreenLocation(p); 
                // 为弹出的InfoWindow添加点击事件
                InfoWindow.OnInfoWindowClickListener listener = new OnInfoWindowClickListener() 
                {
                    // Plans a route from the user's current position to the clicked marker.
                    public void onInfoWindowClick() 
                    {
                            mBaiduMap.hideInfoWindow();
                            startlat=getLoc.getLatitude();
                            startlon=getLoc.getLongitude();
                            Log.e("自己的位置信息", startlat+"=="+startlon);
                            Intent intent=new Intent(MainActivity.this,ToHereActivity.class);
            				intent.putExtra("startlat", startlat);
            				intent.putExtra("startlon", startlon);
            				intent.putExtra("endlat", end.latitude);
            				intent.putExtra("endlon", end.longitude);
            				startActivity(intent);
                    }
                };
                
                // The y offset is 0 because the shift has already been applied to llInfo.
                mInfoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(view),llInfo,0,listener);
                mBaiduMap.showInfoWindow(mInfoWindow);
				// Returning true consumes the click.
				return true;
			}
		});
		
      
    }
	
	@Override
	protected void onDestroy()
	{
    	// Clearing a flag does not interrupt the thread; each worker exits at its next loop check,
    	// after any sleep it is already in.
    	if(thread!=null)
    	{
    		thread.setFlag(false);
    	}
    	if(manualThread!=null)
    	{
    		manualThread.setFlag(false);
    		timethred.flag = false;               // not setFlag: its message 6 would dismiss the countdown after the window is gone
    	}
    	// function_yuyin calls onDestroy() itself and comes back: release only when the screen goes
    	if(isFinishing()||isChangingConfigurations())
    	{
    		getLoc.close();
    		mSearch.destroy();
    		mMapView.onDestroy();
    	}
    	if(myReceiver!=null)
    	{
    		unregisterReceiver(myReceiver);
    		myReceiver = null;
    	}
    	 super.onDestroy();
		 
	}
	
	@Override
	protected void onResume()
	{
		// "true" while the screen is in the foreground; onPause and the exit path in onKeyDown
		// write "false".
		sp.edit().putString("isOut", "true").commit();	
		// The null guard stops repeated resumes from registering the receiver again, because the
		// receiver is removed only in onDestroy.
		if(myReceiver==null)
		{
			myReceiver = new MyReceiver();
			registerReceiver(myReceiver, new IntentFilter(NetworkService.ACTION));
		}
		super.onResume();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// function_yuyin stops the location and the follow thread without finishing this screen.
		getLoc.location();
		// thread is never null when gpsfalg is false. A new thread replaces the stopped one so
		// that following resumes with the current product.
		if(!gpsfalg && !thread.flag)
		{
			thread = new searchThread(false);
			thread.setProduct(product);
			thread.setFlag(true);
			thread.start();
		}
	}
	
	@Override
	protected void onPause()
	{
		sp.edit().putString("isOut", "false").commit();
		super.onPause();
	}
	
	@Override	
	protected void onStart()
	{

			super.onStart();
		
		
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
	}
	
	//界面初始化 
	private void initView()
	{
		// Binds every control and attaches its listener; it runs after setContentView and before
		// the map fields are assigned, and none of the listeners use the map until a click.
		loca=(ImageButton)findViewById(R.id.ib_loca);
		functionlist=(TextView)findViewById(R.id.function_list);
		functionlist.setSelected(false);
		findViewById(R.id.location_show).setSelected(true);
		functionyuyin=(ImageView)findViewById(R.id.function_yuyin);
		gpsloca=(ImageButton)findViewById(R.id.gpsloca);
		showElectricText=(TextView)findViewById(R.id.electric_text);
      
        monitorSwitch = (ImageButton)findViewById(R.id.monitor_switch);
        ib_sate = (ImageButton)findViewById(R.id.ib_sate);
        list_switch = (ImageButton)findViewById(R.id.list_switch);
        list_guanlian = (ImageButton)findViewById(R.id.list_guanlian);
        guanlian_1 = (ImageButton)findViewById(R.id.guanlian_1);
        guanlian_2 = (ImageButton)findViewById(R.id.guanlian_2);
        guanlian_3 = (ImageButton)findViewById(R.id.guanlian_3);
        guanlian_name1 = (TextView)findViewById(R.id.guanlian_name1);
        guanlian_name2 = (TextView)findViewById(R.id.guanlian_name2);
        guanlian_name3 = (TextView)findViewById(R.id.guanlian_name3);
        tv_adress = (TextView)findViewById(R.id.tv_adress);
        
        // Routes from the user's position to the last known target. Double.valueOf needs both
        // strings to hold numbers, which they do once locaGoal has shown a position.
        tv_adress.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				 startlat=getLoc.getLatitude();
		         startlon=getLoc.getLongitude();
		         Log.e("自己的位置信息", startlat+"=="+startlon);
		         Intent intent=new Intent(MainActivity.this,ToHereActivity.class);
         		 intent.putExtra("startlat", startlat);
         		 intent.putExtra("startlon", startlon);
         		 intent.putExtra("endlat", Double.valueOf(latLastString));
         		 intent.putExtra("endlon", Double.valueOf(lonLastString));
         		 startActivity(intent);
				
			}
		});
        
        // Each button logs in as the associated account at the same position, using the
        // credentials from the most recent serchGuanli reply.
        guanlian_1.setOnClickListener(new OnClickListener() 
		{
			
			@Override
			public void onClick(View v)
			{
				changeUserLogin(name1, pwd1);
				
			}
		});
        guanlian_2.setOnClickListener(new OnClickListener() 
		{
			
			@Override
			public void onClick(View v)
			{
				changeUserLogin(name2, pwd2);
				
			}
		});
        guanlian_3.setOnClickListener(new OnClickListener() 
		{
			
			@Override
			public void onClick(View v)
			{
				changeUserLogin(name3, pwd3);
				
			}
		});
        
        /*
         * 点击地图切换效果
         */
        ib_sate.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// f_sate true means satellite imagery is showing; the button then shows the icon
				// of the other mode it switches to.
				if (f_sate)
				{

					f_sate = false;
					mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
					ib_sate.setBackgroundResource(R.drawable.sate);
				}
				else
				{
					f_sate = true;
					mBaiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
					ib_sate.setBackgroundResource(R.drawable.normal);
				}
				
			}
		});
        
        /*
         * 点击list的精简切换
         * list是关于list的图标  可以切换精简模式与全显示模式
         */
        list_switch.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				
				// listSwitchFalg true means the three action buttons are hidden.
				if(listSwitchFalg)
				{
					gpsloca.setVisibility(View.VISIBLE);
					monitorSwitch.setVisibility(View.VISIBLE);
					loca.setVisibility(View.VISIBLE);
					listSwitchFalg = false;
					list_switch.setBackgroundResource(R.drawable.list_open);
				}
				else
				{
					gpsloca.setVisibility(View.GONE);
					monitorSwitch.setVisibility(View.GONE);
					loca.setVisibility(View.GONE);
					listSwitchFalg = true;
					list_switch.setBackgroundResource(R.drawable.list_close);
				}
				
			}
		});
        
        list_guanlian.setOnClickListener(new  OnClickListener() 
		{
			
			@Override
			public void onClick(View v)
			{
				// Showing the list again fetches the accounts anew rather than restoring the old
				// views, so as many buttons reappear as the server returns.
				if(listGuanlianFalg)
				{
					serchGuanli();
					listGuanlianFalg = false;
					list_guanlian.setBackgroundResource(R.drawable.list_open);
				}
				else
				{
					guanlian_1.setVisibility(View.GONE);
					guanlian_name1.setVisibility(View.GONE);
					guanlian_2.setVisibility(View.GONE);
					guanlian_name2.setVisibility(View.GONE);
					guanlian_3.setVisibility(View.GONE);
					guanlian_name3.setVisibility(View.GONE);
					listGuanlianFalg = true;
					list_guanlian.setBackgroundResource(R.drawable.list_close);
				}
				
			}
		});
        
        /*
         * 点击gps定位开始
         * flag切换gps定位的开关
         * true开始执行线程
         * false线程的flag置为false  这样线程就结束了
         */
        gpsloca.setOnClickListener(new OnClickListener() 
		{
			
			@Override
			public void onClick(View v)
			{
				// Turning following on starts a thread that calls searchLoca every 5 seconds; its
				// first reply closes the loading dialog through message 4. Turning it off only
				// clears the flag.
				if(gpsfalg)
				{
					//开启滚动条
					gpsloca.setBackgroundResource(R.drawable.follow_open);
					progressDialog.show();
					thread = new searchThread(false);
					thread.setProduct(product);
					thread.setFlag(true);
					thread.start();
					gpsfalg = false;
				}
				else
				{
					gpsloca.setBackgroundResource(R.drawable.follow_close);
					thread.setFlag(false);
					gpsfalg = true;
				}
				
			}
		});
        
        
        functionlist.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// onDestroy is called directly to stop the workers and unregister the receiver.
				// isFinishing is still false at this point, so the map and geocoder are released
				// later, when finish leads the framework to call onDestroy again.
				onDestroy();
				getLoc.close();
				// Saves the current position so that the next MainActivity can restore it in
				// onCreate.
				Editor editor=sp.edit();
	    		 editor.putString("latLast", latLastString);
	    		 editor.putString ("lonLast", lonLastString).commit();
				Intent intent = new Intent(mContext, FunctionActivity.class);
				startActivity(intent);
				finish();
				
			}
		});
        functionyuyin.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Unlike functionlist this screen is not finished. onRestart restarts location
				// and, if following was on, a new follow thread when the user comes back.
				onDestroy();
				getLoc.close();
				Editor editor=sp.edit();
	    		 editor.putString("latLast", latLastString);
	    		 editor.putString ("lonLast", lonLastString).commit();
				Intent intent = new Intent(mContext, SpeechActivity.class);
				startActivity(intent);
				
			}
		});
        
        /*
         * 监听button事件  
         * 
         */
        monitorSwitch.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Two-step request. searchListen reports state 1 when no listen number is set, and
				// the user is then sent to FamilyMembersActivity. On state 0 it returns
				// listenStatus, and only the value 2 leads on to sendListen. Each handled outcome
				// sends message 4 so the loading dialog closes.
				progressDialog.show();
				AjaxParams params = new AjaxParams();
				params.put("serialNumber", product);
				FinalHttp fh = new FinalHttp();
				fh.post(Constants.getUrl() + "/listen/searchListen.action",
						params, new AjaxCallBack<Object>()
						{

							@Override
							public void onLoading(long count, long current)
							{

							}

							@Override
							public void onSuccess(Object t)
							{
								String s = t.toString().trim();
								JSONObject jsObject = new JSONObject(s);

								int state = Integer.parseInt(jsObject.getString("state"));
								if (state == 1)
								{
									mHandler.sendEmptyMessage(4);
									Toast.makeText(mContext, "你还为设置监听号码，请到亲情号页面进行设置", Toast.LENGTH_LONG).show();
									Intent intent = new Intent(mContext, FamilyMembersActivity.class);
									startActivity(intent);

								}
								else if (state == 0)
								{
									int lis = Integer.parseInt(jsObject.getString("listenStatus"));

									if (lis == 2)
									{

										AjaxParams params = new AjaxParams();
										params.put("serialNumber", product);
										FinalHttp fh = new FinalHttp();
										fh.post(Constants.getUrl() + "/listen/sendListen.action",
												params, new AjaxCallBack<Object>()
												{

													@Override
													public void onLoading(long count, long current)
													{

													}

													@Override
													public void onSuccess(Object t)
													{
														mHandler.sendEmptyMessage(4);
														String s = t.toString().trim();
														JSONObject	jsObject = new JSONObject(s);

														int state = Integer.parseInt(jsObject.getString("state"));
														if (state == 1)
														{
															Toast.makeText(mContext, "监听成功，请等待电话", Toast.LENGTH_LONG).show();

														}
														else if (state == -1)
														{
															Toast.makeText(mContext, "网络繁忙", Toast.LENGTH_LONG).show();

														}

													}

													@Override
													public void onFailure(Throwable t, int errorNo, String strMsg)
													{
														mHandler.sendEmptyMessage(4);
														Toast.makeText(mContext, "网络异常，请稍候重试", Toast.LENGTH_SHORT).show();
													}
												});
									}
									else 
									{
										mHandler.sendEmptyMessage(4);
										
										Toast.makeText(mContext, "网络繁忙", Toast.LENGTH_LONG).show();
									}

								}
								else if (state == -1)
								{
									mHandler.sendEmptyMessage(4);
									Toast.makeText(mContext, "网络繁忙", Toast.LENGTH_LONG).show();

								}

							}


							@Override
							public void onFailure(Throwable t, int errorNo, String strMsg)
							{
								mHandler.sendEmptyMessage(4);
								Toast.makeText(mContext, "网络异常，请稍候重试", Toast.LENGTH_SHORT).show();
							}
						});
				
			}
		});
        

        //点击开始实时定位
        loca.setOnClickListener(new OnClickListener() {
			

			@Override
			public void onClick(View v) 
			{
				// Both counters are reset on every click, including a click that stops a running
				// query.
				shifalg = 9;
				time = 30;
				// The first click asks the server to start real-time positioning; the polling
				// thread and the countdown start only if the reply's info is "success". A second
				// click stops the polling thread and allows a new query.
				if(locafalg)
				{
					progress.show();
					 AjaxParams params = new AjaxParams();
			            params.put("serialNumber", product);
			            FinalHttp fh = new FinalHttp();
			            fh.post(Constants.getUrl() + "/rtp/updateRtp.action", params, new AjaxCallBack<Object>()
			            {

			                @Override
			                public void onLoading(long count, long current)
			                {

			                }

			                @Override
			                public void onSuccess(Object t)
			                {
			                	String s=t.toString();
			                	Log.e("设置实时定位", s);
			                	JSONObject js=new JSONObject(s);
			                	if(js.getString("info").equals("success"))
			                	{
			                		 manualThread = new manualSearchThread(false);
				             	     manualThread.setProduct(product);
				             	     manualThread.setFlag(true);
				             	     manualThread.start();
				             	     
				             	     timethred = new timeTheread(true);
				             	     timethred.start();
				             	     locafalg = false;
			                	}
			                	else if(js.getString("info").equals("fail"))
			                	{
			                		// Message 6 closes the countdown dialog opened at the start of
			                		// this click.
			                		mHandler.sendEmptyMessage(6);
			                		Toast.makeText(mContext, "实时查询失败，请重试", Toast.LENGTH_SHORT).show();
			                	}
			                	
			                }

			                @Override
			                public void onFailure(Throwable t, int errorNo, String strMsg)
			                {
			                	mHandler.sendEmptyMessage(6);
			                	Toast.makeText(mContext, "实时查询失败，请重试", Toast.LENGTH_SHORT).show();
			                }
			            });
					
				}
				else
				{
					manualThread.setFlag(false);
					locafalg = true;
				}
				
				
			}
		});
        
    }
	
	/*
	 * 查询电量信息
	 */
	private void searchElectric(String productNumber)
	{
		// The request uses the field product; productNumber is not read.
		AjaxParams params = new AjaxParams();
		params.put("serialNumber", product);
		FinalHttp fh = new FinalHttp();
		fh.post(Constants.getUrl()+"/battery/searchBattery.action",params,new AjaxCallBack<Object>()
		{

			@Override
			public void onLoading(long count, long current)
			{
				
			}

			@Override
			public void onSuccess(Object t)
			{
				// This also closes the loading dialog that serchGuanli may have opened.
				mHandler.sendEmptyMessage(4);
				String s=t.toString().trim();
				JSONObject jsObject = new JSONObject(s);
				
				int state=Integer.parseInt(jsObject.getString("state"));
				if(state == 1)
					{
					  String electric=jsObject.getString("battery");
					  // Values below 20 turn red: "15" shows a red "15%", and "20" shows a black
					  // "20%".
					  if(Integer.parseInt(electric)<20)
					  {
						  showElectricText.setText(electric+"%");
						  int red = getResources().getColor(R.color.red);
						  showElectricText.setTextColor(red);
						  
					  }
					  else
					  {
						  showElectricText.setText(electric+"%");
						  int black = getResources().getColor(R.color.black);
						  showElectricText.setTextColor(black);
					  }
					}
					else if(state ==-1)
					{
						Toast.makeText(mContext, "电量查询失败", Toast.LENGTH_SHORT).show();
					}
			}


			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg)
			{
				
			}
		});
		
	}
	/*
	 * 查询并定位到目标
	 */
	private void locaGoal(double lat,double lon)
    {
		// Clears every overlay first so only one goal marker remains. It then starts an
		// asynchronous reverse geocode whose result reaches onGetReverseGeoCodeResult and updates
		// tv_adress and address.
		mBaiduMap.clear();
		LatLng loca = new LatLng(lat,lon);
        mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(loca));    

		OverlayOptions ooA = new MarkerOptions()
		                         .position(loca)  
                                 .zIndex(5).title("目标")
                                 .icon(BitmapDescriptorFactory.
						         fromResource(R.drawable.goal));
		
        //在地图上添加Marker，并显示
        mBaiduMap.addOverlay(ooA);
        // Recentres on the target and keeps the current zoom.
        MapStatusUpdate u2 = MapStatusUpdateFactory.newLatLng(loca);
        mBaiduMap.setMapStatus(u2);
    	
    }
    
	/*
	 * 输入子机号码 和  医保之间的map
	 * 返回这个子机的最大位置信息  经纬度
	 */
    private void searchLoca(String product)
    {
         // Called from searchThread on each cycle. The reply is plain text: either a not-found
         // message or "longitude,latitude" with the longitude first, so "120.5,30.2" gives
         // latitude 30.2 and longitude 120.5.
         AjaxParams params = new AjaxParams();
         params.put("serialNumber", product);
         FinalHttp fh = new FinalHttp();

         fh.post(Constants.getUrl()+"/search/searchChild.action",params,new AjaxCallBack<Object>()
         {

         	@Override
         	public void onLoading(long count, long current) 
         	{
         	}
         	@Override
         	public void onSuccess(Object t)  
         	{
         		// Every reply closes the loading dialog that the follow button opened.
         		mHandler.sendEmptyMessage(4);
         		String s= t.toString();
         		Log.e("坐标信息", s+"do");
         		if(s.equals("没有查询到"))
         		{
         			Toast.makeText(mContext, "没有查询到相关信息", Toast.LENGTH_SHORT).show();
         		}
         		else
         		{
         			String[] loca=s.split(",");
         			Log.e("测试数据", loca.length+"");
         			double latitude =Double.parseDouble(loca[1]);
                    double longitude =Double.parseDouble(loca[0]);
                 // 以便其他地方取得位置信息
                    latLastString =loca[1];
                    lonLastString =loca[0];
                    locaGoal(latitude,longitude);
         		}	
        	}   	
      	   @Override
           public void onFailure(Throwable t, int errorNo, String strMsg) 
      	   {
         		mHandler.sendEmptyMessage(4);
         		Toast.makeText(mContext, "网络异常，请稍候重试", Toast.LENGTH_SHORT).show();
      	   } 
       });  	
    }
	
    /*
     * 主页面 返回键 退出程序
     * 防止误操作 2秒的时间
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
       	// mExitTime starts at 0, so the first Back press always only shows a hint and records the
       	// time. A second press within 2000 ms exits: it clears the saved product, marks isOut
       	// false, sends an upload and closes the NetworkService connection, then closes the
       	// activities through SysApplication.
       	boolean result = true;
      	if (keyCode == KeyEvent.KEYCODE_BACK)
    	{
			if ((System.currentTimeMillis() - mExitTime) > 2000)
			{
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();

			}
			else
			{
				Editor editor=sp.edit();
				editor.putString("user_product", "");
				editor.putString("isOut", "false").commit();
				NetworkService.getInstance().sendUpload(1, product, "1111");
				NetworkService.getInstance().closeConnection();
				SysApplication.getInstance().exit();
				result=super.onKeyDown(keyCode, event);
			}
      	}
   		else
   		{
   			result=super.onKeyDown(keyCode, event);
   		}  
    	return result;
    	
    } 
    
    
	/*
	 * 输入子机号码 和  医保之间的map
	 * 返回这个子机的最大位置信息  经纬度
	 */
    private void searchShi(String product)
    {
         // Called from manualSearchThread. The reply is JSON; a state of "1" means a real-time fix
         // has arrived. Any other state leaves the threads running, so the next poll tries again.
         AjaxParams params = new AjaxParams();
         params.put("serialNumber", product);
         FinalHttp fh = new FinalHttp();

         fh.post(Constants.getUrl()+"/rtp/searchRtp.action",params,new AjaxCallBack<Object>()
         {

         	@Override
         	public void onLoading(long count, long current) 
         	{
         	}
         	@Override
         	public void onSuccess(Object t)  
         	{
         		String s= t.toString();
         		Log.e("实时信息",s);
         		JSONObject js=new JSONObject(s);
         		if(js.getString("state").equals("1"))
         		{
         			// A fix ends the polling, the countdown and the dialog at once, and allows a
         			// new query.
         			manualThread.setFlag(false);
         			timethred.setFlag(false);
    	     	    locafalg = true;
    	     	    mHandler.sendEmptyMessage(6);
         			double latitude =Double.parseDouble(js.getString("lat"));
                    double longitude =Double.parseDouble(js.getString("lng"));
                    // 以便其他地方取得位置信息
                    latLastString =js.getString("lat");
                    lonLastString =js.getString("lng");
                    locaGoal(latitude,longitude);
         		}
         		
        	}   	
      	   @Override
           public void onFailure(Throwable t, int errorNo, String strMsg) 
      	   {
      	   } 
       });  	
    }
    
    /*
     * 查询关联账户信息
     * 
     */
	private void serchGuanli() 
	{
		// Shows progressDialog until the reply sends message 4. Replies with 1 to 3 entries fill
		// that many name/password pairs in array order and show that many buttons.
		progressDialog.show();
       	AjaxParams params = new AjaxParams();
		params.put("serialNumber", product);
		FinalHttp fh = new FinalHttp();
		fh.post(Constants.getUrl()+"/assAccount/findAssAccount.action?",params,
				new AjaxCallBack<Object>(){
					
			public void onLoading(long count, long current) 
			{
				
			}
			public void onSuccess(Object t) 
			{
				mHandler.sendEmptyMessage(4);
				// The reply is a JSON array of objects, each with userName and password.
				JSONArray array=new JSONArray(t.toString());
				if(array.length()==0)
				{
					Toast.makeText(mContext, "尚未有关联账户", Toast.LENGTH_SHORT).show();
				}
				else if(array.length()==1)
				{
					JSONObject js1=(JSONObject) array.get(0);
					name1=js1.getString("userName");
					pwd1=js1.getString("password");
					
					guanlian_1.setVisibility(View.VISIBLE);
					guanlian_name1.setVisibility(View.VISIBLE);
					guanlian_name1.setText(name1);
				}
				else if(array.length()==2)
				{
					JSONObject js1=(JSONObject) array.get(0);
					name1=js1.getString("userName");
					pwd1=js1.getString("password");
					JSONObject js2=(JSONObject) array.get(1);
					name2=js2.getString("userName");
					pwd2=js2.getString("password");
					
					guanlian_1.setVisibility(View.VISIBLE);
					guanlian_name1.setVisibility(View.VISIBLE);
					guanlian_name1.setText(name1);
					guanlian_2.setVisibility(View.VISIBLE);
					guanlian_name2.setVisibility(View.VISIBLE);
					guanlian_name2.setText(name2);
				}
				else if(array.length()==3)
				{
					JSONObject js1=(JSONObject) array.get(0);
					name1=js1.getString("userName");
					pwd1=js1.getString("password");
					JSONObject js2=(JSONObject) array.get(1);
					name2=js2.getString("userName");
					pwd2=js2.getString("password");
					JSONObject js3=(JSONObject) array.get(2);
					name3=js3.getString("userName");
					pwd3=js3.getString("password");
					
					guanlian_1.setVisibility(View.VISIBLE);
					guanlian_name1.setVisibility(View.VISIBLE);
					guanlian_name1.setText(name1);
					guanlian_2.setVisibility(View.VISIBLE);
					guanlian_name2.setVisibility(View.VISIBLE);
					guanlian_name2.setText(name2);
					guanlian_3.setVisibility(View.VISIBLE);
					guanlian_name3.setVisibility(View.VISIBLE);
					guanlian_name3.setText(name3);
				}
			}
			public void onFailure(Throwable t, int errorNo, String strMsg) 
			{
				mHandler.sendEmptyMessage(4);
				Toast.makeText(mContext, "网络异常，请稍候重试", Toast.LENGTH_SHORT).show();
			}
		});
       	
		
	};
	

	@SuppressLint("ShowToast")
	private void changeUserLogin(final String name,final String password)
	{
		// The reply is plain text. "fail" and "1" are left without action, any other text of 1 to
		// 20 characters is taken as the new device serial, and empty or longer text is reported as
		// a server error.
		AjaxParams params = new AjaxParams();
		params.put("userName",name);
		params.put("password", password);
		FinalHttp fh = new FinalHttp();
		fh.post(Constants.getUrl() + "login/userNameLogin.action", params, new AjaxCallBack<Object>()
		{

			@Override
			public void onLoading(long count, long current)
			{

			}

			@SuppressLint("ShowToast")
			@Override
			public void onSuccess(Object t)
			{
				Log.e("登录 ", "shi " + t.toString());

				String info = t.toString().trim();
				if (info.equals("fail"))
				{

				}
				else if (info.equals("1"))
				{

				}
				else if (info.length() >= 1 && info.length() <= 20)
				{
					// The preferences are reset for the new device, with no saved position and the
					// first-location flag set. The screen then restarts itself so that onCreate
					// reloads the product, battery level, accounts and map.
					product = info;
					Editor editor = sp.edit();
					editor.putString("user_name", name);
					editor.putString ("user_password",password);
					editor.putString("user_product", product);
					editor.putString("latLast", "");
					editor.putString("lonLast", "");
					editor.putString("isFirstLocation", "true");
					editor.putString("isOut", "true");
					editor.putBoolean("isCheck",true).commit();
					Intent intent = new Intent(mContext, MainActivity.class);
					mContext.startActivity(intent);
					MainActivity.this.finish();

				}

				else
				{
					Toast.makeText(mContext, "服务器异常，请稍候重试", Toast.LENGTH_LONG).show();
				}

			}
		});
	}

 // get startLocation and end Location FinalThread
 	class searchThread extends Thread 
 	{
 		/**
 		 * volatile because the UI thread writes it while the worker's loop reads it.
 		 */
 		volatile boolean flag = false;
 		String product = null;
 		public searchThread(boolean b) 
 		{
 			flag = b;
 		}
 		public void setFlag(boolean b)
 		{
 			flag = b;
 		}
 		public void setProduct(String product) 
 		{

 			this.product = product;
 		}

 		@Override
 		public void run() 
 		{
 			// Each cycle fires an asynchronous request and then sleeps 5 s, so requests go out
 			// every 5 s whether or not replies have come back. An interrupt is only logged and the
 			// loop continues.
 			while (flag) 
 			{

 				try 
 				{
 					searchLoca(product);
 					sleep(5000);
 				} 
 				
 				catch (InterruptedException e) 
 				{
 					e.printStackTrace();
 				}
 				
 			}
 		}
 	}
 	
 	// get startLocation and end Location FinalThread
 		class manualSearchThread extends Thread 
 		{
 			volatile boolean flag = false;
 			String product = null;
 			public manualSearchThread(boolean b) 
 			{
 				flag = b;
 			}
 			public void setFlag(boolean b)
 			{
 				flag = b;
 			}
 			public void setProduct(String product) 
 			{

 				this.product = product;
 			}

 			@Override
 			public void run() 
 			{
 				while (flag) 
 				{
 					// The shared counter is decremented before the check, so a start value of 9
 					// allows nine polls.
 					shifalg--;
 					if(shifalg>=0)
 					{
 					try 
 					{
 						searchShi(product);
 						sleep(5000);
 					} 
 					
 					catch (InterruptedException e) 
 					{
 						e.printStackTrace();
 					}
 					}
 					else 
 					{
 						// With no fix after nine polls, closes the countdown dialog and lets the
 						// user start a new query.
 						mHandler.sendEmptyMessage(6);
 						manualThread.setFlag(false);
 	 	     	     locafalg = true;
 	 	     	     break;	
 					}
 				}
 			}
 		}
 		
 		
 		
 	// 设置个倒计时的功能
 		class timeTheread extends Thread
 		{
 			volatile boolean flag = false;
 			/**
 			 * Clearing the flag through this method also posts message 6, which closes the
 			 * countdown dialog.
 			 */
 			public void setFlag(boolean b)
 			{
 				flag = b;
 				if(!flag)
 				{
 					mHandler.sendEmptyMessage(6);
 				}
 			}
 			public timeTheread(boolean flag)
 			{
 				this.flag = flag;
 			}
 			public void run()
 			{
 				while(flag)
 				{
 					// Shows the value, sleeps a second, then decrements. From 30 it shows 30 down
 					// to 0; at -1 it closes the dialog and also stops the polling thread.
 					if(time>=0)
 					{	
 	 					mHandler.sendEmptyMessage(5);
 	 					try 
 	 					{
 	 						sleep(1000);
 	 					} 
 	 					catch (InterruptedException e) 
 	 					{
 	 						e.printStackTrace();
 	 					}
 	 					time--;
 					}
 					else
 					{
 						mHandler.sendEmptyMessage(6);
 						manualThread.setFlag(false);
 	 					locafalg = true;
 	 					break;
 					}
 				}
 			}
 		}
	
	
	/**
	 * Only reverse geocoding is requested on this screen, so this callback has nothing to handle.
	 */
	@Override
	public void onGetGeoCodeResult(GeoCodeResult result)
	{
		
	}
	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result)
	{
		// A null or empty address hides the label.
		if(result.getAddress()!=null&&!result.getAddress().equals(""))
		{
			tv_adress.setVisibility(View.VISIBLE);
			tv_adress.setText(result.getAddress()+"附近");
		}
		else
		{
			tv_adress.setVisibility(View.GONE);
		}
		// address mirrors the label: the same suffixed text while the label is visible, and null
		// otherwise.
		address = tv_adress.getVisibility()==View.VISIBLE ? result.getAddress()+"附近" : null;
		
	}
	 /*
	 * MainActivity和NetworkService两者之间通信的接口，通过广播机制
	 * 0001 文字信息
	 * 0002 图片信息
	 * 0003 链接信息
	 * 0004 图片加网址连接
	 * 0005 手表服务端发送的信息
	 */
	  public class MyReceiver extends BroadcastReceiver 
	 	{
	 		@Override
	 		public void onReceive(Context context, Intent intent) 
	 		{
	 			// The "com.maidou.msg" extra selects the kind of message. Kinds 0001 to 0004 are
	 			// forwarded to mHandler with their content as msg.obj under codes 7, 10, 9 and 8
	 			// respectively.
	 			String flag = intent.getStringExtra("com.maidou.msg");
	 			String contet="";
	 			Message msg=new Message();
	 			if ("0001".endsWith(flag))
	 			{
	 				contet = intent.getStringExtra("com.maidou.conent");
	 				msg.what=7;
	 				msg.obj=contet;
	 				mHandler.sendMessage(msg);
	 				Log.e("文字内容", contet);
		
	 			}
	 			else if ("0002".endsWith(flag))
	 			{
	 				contet = intent.getStringExtra("com.maidou.conent");
	 				msg.what=10;
	 				msg.obj=contet;
	 				mHandler.sendMessage(msg);
	 				Log.e("图片内容", contet);
		
	 			}
	 			else if ("0003".endsWith(flag))
	 			{
	 				contet = intent.getStringExtra("com.maidou.conent");
	 				msg.what=9;
	 				msg.obj=contet;
	 				mHandler.sendMessage(msg);
	 				Log.e("链接内容", contet);
		
	 			}
	 			else if ("0004".endsWith(flag))///接收到图片带有url的信息
	 			{
	 				contet = intent.getStringExtra("com.maidou.conent");
	 				msg.what=8;
	 				msg.obj=contet;
	 				mHandler.sendMessage(msg);
	 				Log.e("图片加网址连接", contet);
		
	 			}
	 			/*
	 			 * 手表服务端发送的 信息
	 			 */
	 			else if ("0005".endsWith(flag))
	 			{
	 				contet = intent.getStringExtra("com.maidou.conent");
	 				// Only this exact command, compared without regard to case, is acted on; other
	 				// 0005 content is ignored.
	 				if ("restart netServer".equalsIgnoreCase(contet))
	 				{
	 					// Restarting the socket server.
	 					NetworkService.getInstance().onInit(MainActivity.this);
	 					NetworkService.getInstance().setupConnection();

	 					// The connection state is checked right after setupConnection. If it is
	 					// not connected, the service is closed and the user is told, with no
	 					// retry.
	 					if (NetworkService.getInstance().getIsConnected())
	 					{
	 						NetworkService.getInstance().sendUpload(1, product,"0000");
	 					}
	 					else
	 					{
	 						NetworkService.getInstance().closeConnection();
	 						Toast.makeText(MainActivity.this, "failed to connect to Server", Toast.LENGTH_LONG).show();
	 					}
	 				}
	 			}
			
	 		
	 		}
	 	}
	
}

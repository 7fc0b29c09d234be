/*
 * Shows the logged-in user's profile screen: a header with cover picture, avatar, name and counts,
 * then a list of the user's travels read from the local database. onCreate builds the views and,
 * when a user is logged in, starts two background fetches on httpManager; their results are
 * written through the DAOs and then pulled into the views by refreshTravels, run on mHandler.
 * onResume re-reads the local data every time and uses the flipper to choose between the prompt
 * page and the list, swapping the header for a login footer when nobody is logged in. Avatar
 * changes go through PhotoObtainManger, whose camera, gallery and crop results come back through
 * onActivityResult.
 */
package com.melmezo.travel.activity;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.melmezo.travel.R;
import com.melmezo.travel.common.adapter.MineBonceListAdapter;
import com.melmezo.travel.common.image.ImageLoadView;
import com.melmezo.travel.service.TravelService;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.dao.TravelDAO;
import com.melmezo.travel.service.dao.UserDAO;
import com.melmezo.travel.service.entity.TravelEntity;
import com.melmezo.travel.service.entity.UserEntity;
import com.melmezo.travel.service.exception.ServiceException;
import com.melmezo.travel.utils.ImageUtils;
import com.melmezo.travel.utils.PhotoObtainManger;
import com.melmezo.travel.views.CommonPlusxView;
import com.melmezo.travel.views.DeleteTravelDialog;
import com.melmezo.travel.views.MultiSelectDialog;

import java.util.ArrayList;

/**
 * 个人中心页面
 */
public class MineActivity extends BaseActivity{

	private CommonPreferenceDAO preferenceDAO;
	private TravelDAO travelDAO;
	private UserDAO userDAO;
	private TextView travelCountTextView = null;// 记录个数
	private MineBonceListAdapter adapter;
	private UserEntity userEntity;
	private ListView mineTravelListView;
	private PhotoObtainManger photoUtil;

	/**
	 * Static, so it is shared by every instance and reset in each onCreate; adjustNamePosition
	 * divides by it to turn pixels into dp and multiplies by it to turn dp back into pixels.
	 */
	private static float scale;// 屏幕密度

	private ImageLoadView coverImageLoadView;// 封面图片
	private ImageLoadView mineIconImageLoadView;// 个人图片
	private TextView mineNameTextView;// 名字
	private TextView zujiTextView;// 足迹数量
	private TextView zhaopianTextView;// 照片数量
	private TextView fansTextView;// 粉丝数量

	private TravelService service;

	private ScrollView mineScrollView;// 内容即将滚动的view

	/**
	 * Child 0 is the prompt page with the login and try-now buttons; child 1 is the travel list.
	 */
	private ViewFlipper flipper;// 根view，用于控制进入页面为制作页或者为登陆页
	private View headerView;// 头部view
	private RelativeLayout headerLayout;// 头部layout

	private View footerView;// listview 底部的登陆/注册view

	private RelativeLayout footerLayout;// listview底部登陆/注册layout

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine);

		// Must be set before refreshTravels runs, because refreshTravels calls adjustNamePosition,
		// which divides by scale.
		scale = this.getResources().getDisplayMetrics().density;
		preferenceDAO = new CommonPreferenceDAO(this);
		travelDAO = new TravelDAO(this);
		userDAO = new UserDAO(this);
		service = new TravelService();
		initView();// 初始化view

		// initView has to run first: initUserInfo uses the avatar view, and refreshTravels needs
		// the adapter that initView creates.
		if(preferenceDAO.isLogined()){// 已经登陆则初始化用户信息和travel列表
			initUserInfo();
			initUserTravels();

		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs whether or not a user is logged in, so the list shows whatever local rows match the
		// stored login user id.
		refreshTravels();// 刷新列表
		if(preferenceDAO.isLogined()){// 如果已经登陆，则显示travel列表
			flipper.setDisplayedChild(1);
			initUserInfo();
			// The server is asked for travels only when the local list is empty; otherwise the
			// local rows read by refreshTravels stay.
			if(adapter.getDataSource().size()==0){
				initUserTravels();
			}

		}else {
			// Even without a login, local travels still bring up the list page rather than the
			// prompt.
			if(adapter.getCount() > 0){
				flipper.setDisplayedChild(1);
			}else {// 则显示任务提示页面
				flipper.setDisplayedChild(0);
			}

		}

		if(!preferenceDAO.isLogined()){// 如果未登陆，则listview顶部和底部设登陆页面
			coverImageLoadView.setVisibility(View.GONE);
			headerLayout.setVisibility(View.GONE);
			footerLayout.setVisibility(View.VISIBLE);
		}else{
			coverImageLoadView.setVisibility(View.VISIBLE);
			headerLayout.setVisibility(View.VISIBLE);
			footerLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 初始化控件操作
	 */
	private void initView() {
		mineTravelListView = (ListView)findViewById(R.id.mineTravelListView);

		headerView = LayoutInflater.from(this).inflate(R.layout.mine_header, null);
		footerView = LayoutInflater.from(this).inflate(R.layout.mine_footer, null);

		// Passing false makes the header and footer unselectable. The header takes list position
		// 0, which is why the click listeners shift positions down by one.
		mineTravelListView.addHeaderView(headerView, null, false);
		mineTravelListView.addFooterView(footerView, null, false);

		coverImageLoadView = (ImageLoadView)headerView.findViewById(R.id.coverImageLoadView);
		mineIconImageLoadView = (ImageLoadView)headerView.findViewById(R.id.faceImageLoadView);
		mineNameTextView = (TextView)headerView.findViewById(R.id.nameTextView);

		zujiTextView = (TextView)headerView.findViewById(R.id.zujiTextView);
		zhaopianTextView = (TextView)headerView.findViewById(R.id.zhaopianTextView);
		fansTextView = (TextView)headerView.findViewById(R.id.fansTextView);
		travelCountTextView = (TextView)headerView.findViewById(R.id.travelCountTextView);
		headerLayout = (RelativeLayout)headerView.findViewById(R.id.mineHeaderLayout);
		footerLayout = (RelativeLayout)footerView.findViewById(R.id.mineFooterLayout);
		footerView.findViewById(R.id.login_btn).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MineActivity.this, LoginActivity.class);
				startActivity(intent);
			}
		}

				);

		// Math.random() is in [0, 1), so the product is in [0, 2.99) and the cast gives 0, 1 or 2;
		// for example 0.5 gives 1.495, which becomes 1. The default branch is never reached.
		int pos=(int) (Math.random()*2.99);
		switch (pos) {
		case 0:
			coverImageLoadView.setImageResource(R.drawable.headbg1);
			break;

		case 1:
			coverImageLoadView.setImageResource(R.drawable.headbg2);
			break;

		case 2:
			coverImageLoadView.setImageResource(R.drawable.headbg3);
			break;

		default:
			break;
		}

		zhaopianTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				// The user id comes from preferences here, while the footprint button below uses
				// the loaded userEntity.
				intent.putExtra("userId", preferenceDAO.getLoginUserId());
				intent.setClass(MineActivity.this, UserPhotoActivity.class);
				startActivity(intent);
			}
		});
		zujiTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// userEntity is set by refreshTravels or by the initUserInfo callback; until one
				// of them finds a user, this click does nothing.
				if ( userEntity != null) {

					Intent i = new Intent();
					i.putExtra("userId", userEntity.getId());
					i.putExtra("userFace", userEntity.getFace());
					i.setClass(MineActivity.this, TrackZoneHomeAcitivity.class);
					startActivity(i);

				}
			}
		});
		fansTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 粉丝列表
				String userId = preferenceDAO.getLoginUserId();
				Intent i = new Intent();
				i.putExtra("userId", userId);
				i.setClass(MineActivity.this, PersonalFunsActivity.class);
				startActivity(i);
			}
		});

		adapter  = new MineBonceListAdapter(this, new ArrayList<TravelEntity>(), mHandler);
		mineTravelListView.setAdapter(adapter);
		mineTravelListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Turns the list position into an adapter index: position 1 becomes index 0. The
				// footer sits at adapter count plus one, so after the shift it equals the count
				// and the bound check below turns it away.
				if(position > 0){
					position--;
				}
				if(position < adapter.getCount()){
					String travelId = adapter.getDataSource().get(position).getId();
					// The detail screen gets only the index; the travel id goes through
					// preferences.
					preferenceDAO.setLastEditTravelId(travelId);//记录用户最后点击的travelId
					Log.i("MineActivity", "item click setLastEditTravelId: " + preferenceDAO.getLastEditTravelId());
					Intent intent = new Intent(MineActivity.this, MineTravelDetailSimpleActivity.class);
					intent.putExtra("position", position);
					startActivity(intent);
				}

			}
		});
		mineTravelListView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The same header shift is applied, then the dialog gets the entity at that index.
				if(position > 0){
					position--;
				}
				DeleteTravelDialog deleteTravelDialog = new DeleteTravelDialog(MineActivity.this, adapter.getDataSource().get(position));
				// Reloading on dismiss makes a deletion done in the dialog show up in the list.
				deleteTravelDialog.setOnDismissListener(new OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						// 刷新
						refreshTravels();
					}
				});
				deleteTravelDialog.show();
				return true;
			}
		});




		//登录按钮
		findViewById(R.id.mine_login_Button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MineActivity.this, LoginActivity.class);
				startActivity(intent);
			}
		});

		//马上体验按钮
		findViewById(R.id.mine_try_now_Button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MineActivity.this, CreateTravelActivity.class);
				startActivity(intent);
			}
		});

		// 右下角加号按钮
		ImageView bottomRightImageView = (ImageView)findViewById(R.id.botRightBtn);
		bottomRightImageView.setImageResource(R.drawable.bottom_add_travel);
		bottomRightImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MineActivity.this, CreateTravelActivity.class);
				startActivity(intent);
			}
		});

		//不同的页面展示
		flipper = (ViewFlipper)findViewById(R.id.rootViewFlipper);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Closes the shared plus view so it is not left open when the screen comes back.
		CommonPlusxView plusView = (CommonPlusxView)findViewById(R.id.commonBottomPlus);
		plusView.close();
	}

	private void initUserInfo(){
		// Replaced on every initUserInfo call, which happens in onCreate and in each onResume
		// while logged in; onActivityResult passes results to whichever instance is current.
		photoUtil = new PhotoObtainManger(this, mHandler , mineIconImageLoadView);

		httpManager.submit(new Runnable() {

			public void run() {
				// Runs on the httpManager thread. The local update is done here; the field and all
				// view changes are set in the runnable posted to mHandler.
				final UserEntity user = service.invokeUserInfo(preferenceDAO.getSessionId(), preferenceDAO.getLoginUserId());
				// When the service returns null, nothing changes and the header keeps the values
				// refreshTravels read locally.
				if(user != null){
					// Saving the user locally is what lets later refreshTravels calls show these
					// values without the network.
					userDAO.update(user, "id = ?", new String[]{user.getId()});
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							userEntity = user;
							mineIconImageLoadView.setImageUrl(userEntity.getFace(), mHandler);
							adjustNamePosition();
							mineNameTextView.setText(userEntity.getName());
							zujiTextView.setText("足迹\n"+userEntity.getTrackCount());
							zhaopianTextView.setText("照片\n"+userEntity.getPhotoCount());
							fansTextView.setText("粉丝\n"+userEntity.getFanCount());
						}
					});
				}
			}
		});

		// Only a logged-in user gets the avatar tap that opens the portrait dialog.
		mineIconImageLoadView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showModifyPortrait();
			}
		});

	}

	private void initUserTravels(){

		httpManager.submit(new Runnable() {

			@Override
			public void run() {
				try {
					ArrayList<TravelEntity> travelList = service.invokeMyTravels(preferenceDAO.getSessionId(), 200, 1);
					for(TravelEntity entity : travelList){
						entity.setUserName(preferenceDAO.getLoginUserName());
						// Server rows are stored with state 0; local rows in state 1, 2 or 3 block
						// the overwrite checked below.
						entity.setState(0);
					}
					ArrayList<TravelEntity> userTravelList = travelDAO.query(null, "userId = ? and state in( ? , ?, ? )", new String[]{preferenceDAO.getLoginUserId(), "1", "2", "3"}, null);

					if(userTravelList.size() == 0 && travelList.size() > 0){// 本地没有state为1、2、3的travel时，用服务器数据覆盖本地
						// Delete and insert together replace every row of this user, so an empty
						// server list leaves the local rows untouched.
						travelDAO.delete("userId = ?", new String[]{preferenceDAO.getLoginUserId()});
						travelDAO.insert(travelList);
					}
					// Posted to mHandler because refreshTravels changes views and the adapter.
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							refreshTravels();//刷新
						}
					});

				} catch (ServiceException e) {

				}
			}
		});
	}

	public void refreshTravels(){
		// Reads the saved copy of the user rather than the server, and overwrites userEntity,
		// possibly with null.
		userEntity = userDAO.getOne(null, "id = ?", new String[]{preferenceDAO.getLoginUserId()});
		if(userEntity != null){
			mineIconImageLoadView.setImageUrl(userEntity.getFace(), mHandler);
			adjustNamePosition();
			mineNameTextView.setText(userEntity.getName());
			zujiTextView.setText("足迹\n"+userEntity.getTrackCount());
			zhaopianTextView.setText("照片\n"+userEntity.getPhotoCount());
			fansTextView.setText("粉丝\n"+userEntity.getFanCount());
			// This text is replaced just below by the number of local travels, whenever the view
			// exists.
			travelCountTextView.setText(userEntity.getTravelCount()+"个旅行纪念册");
		}
		// Leaves out rows in state 3 and sorts newest cTime first; this order sets the indexes the
		// click handlers use.
		ArrayList<TravelEntity> userTravelList = travelDAO.query(null, "userId = ? and state <> ? order by cTime desc", new String[]{preferenceDAO.getLoginUserId(), "3" }, null);
		if(travelCountTextView != null){
			travelCountTextView.setText(new StringBuffer().append("    ").append(userTravelList.size()).append("个纪念册   "));
		}

		// Swapping the data source keeps the adapter's list in step with the indexes used by the
		// click and long-click handlers.
		adapter.setDataSource(userTravelList);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each request code goes to its own PhotoObtainManger method; the three checks are
		// independent, so a code matching none is ignored.
		if (requestCode == PhotoObtainManger.CAMERA_RESULT) {
			photoUtil.getCameraResult(requestCode, resultCode, data);
		}
		if (requestCode == PhotoObtainManger.GALLERRY) {
			photoUtil.getGalleryResult(requestCode, resultCode, data);
		}
		if (requestCode == PhotoObtainManger.CROP) {
			photoUtil.getCropResult(requestCode, resultCode, data);
		}
	}
	/**
	 * 修改头像
	 */
	private void showModifyPortrait() {
		// Each button dismisses the dialog first, then proceeds only if external storage is
		// available, otherwise shows a toast.
		final MultiSelectDialog dialog = new MultiSelectDialog(this);
		dialog.setTitle(this.getResources()
				.getString(R.string.set_portrait_way));
		dialog.addBtn(this.getResources().getString(
				R.string.get_photo_camera), new OnClickListener() {

					@Override
					public void onClick(View v) {

						dialog.dismiss();
						if (ImageUtils.isExternalStorageAvailable()) {
							photoUtil.startCameraForPhoto();
						} else {
							Toast.makeText(MineActivity.this,
									"SD卡不存在，请检查SD卡", Toast.LENGTH_SHORT).show();
						}
					}
				});

		dialog.addBtn(this.getResources().getString(
				R.string.get_photo_gallary), new OnClickListener() {

					@Override
					public void onClick(View v) {

						dialog.dismiss();
						if (ImageUtils.isExternalStorageAvailable()) {
							photoUtil.getPhotoFromGallery();
						} else {
							Toast.makeText(MineActivity.this,
									"SD卡不存在，请检查SD卡", Toast.LENGTH_SHORT).show();
						}
					}
				});
		dialog.show();
	}

	/**
	 * 动态根据名字长度调整位置
	 */
	private void adjustNamePosition(){
		TextPaint textPaint=mineNameTextView.getPaint();
		float widthpx= textPaint.measureText(userEntity.getName());

		// Adding 0.5 before the cast rounds to the nearest dp; 121 px at density 2 gives 60.5 +
		// 0.5 = 61 dp.
		int width =(int) (widthpx/scale+0.5f);


		// Width in dp that splits the three padding cases.
		int threshold = 55;

		if (width<=threshold) {
			// Narrower names get more right padding: 45 dp gives 10 + 5 = 15 dp, and 55 dp gives
			// exactly 10 dp, converted back to pixels with scale.
			int right=10+(threshold-width)/2;

			mineNameTextView.setPadding(	0, 0	, (int) (right*scale),	0);

		}else if (width > threshold && width <=65 ) {
			// Integer division steps the padding down: 60 dp gives 10 - 2 = 8 dp and 65 dp gives 5
			// dp, after which names wider than 65 dp get no padding.
			int right=10-(width-threshold)/2;

			mineNameTextView.setPadding(	0, 0	, (int) (right*scale),	0);

		}else {
			mineNameTextView.setPadding(	0, 0	, 0,	0);

		}

	}

}

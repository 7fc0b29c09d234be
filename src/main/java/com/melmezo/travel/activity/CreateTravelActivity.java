/*
 * Collects a new album title and a visibility choice, saves a new travel row locally, then opens
 * the next screen. Tapping OK disables the button and builds the TravelEntity on httpManager's
 * background thread with a new local id, the logged-in user, the current time in seconds and the
 * chosen status. It inserts the row, records it as the last edited travel and starts either the
 * detail screen or the add-photo screen, depending on the network type checked at startup. The
 * button is re-enabled in a finally block whether or not creation worked.
 */
package com.melmezo.travel.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.melmezo.travel.R;
import com.melmezo.travel.service.TravelService;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.dao.RecordDAO;
import com.melmezo.travel.service.dao.TravelDAO;
import com.melmezo.travel.service.entity.TravelEntity;
import com.melmezo.travel.service.exception.ServiceException;
import com.melmezo.travel.utils.ConnectedState;
import com.melmezo.travel.utils.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

public class CreateTravelActivity extends BaseActivity {
	private TravelService service ;
	private EditText create_name_EditText ;
	private TravelDAO travelDAO;
	private TravelEntity travelEntity;
	private RecordDAO recordDAO;
	private CommonPreferenceDAO preferenceDAO;
	private Button setSelfButton ;			// 设置自己可见
	private Button setOthersButton ;		// 设置别人可见
	
	private ImageView des1ImageView ;
	private ImageView des2ImageView ;
	
	/**
	 * The self button sets "1", and the others button sets it back to "2".
	 */
	private String authorityStatus = "2";			// 默认别人可见
	/**
	 * Set once at the end of initView: false on WiFi, so creation goes to the add-photo screen,
	 * and true otherwise.
	 */
	private boolean showDetailAfterCreate = true ;			// 创建成功后是否跳转到游记详情界面
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create);
		travelDAO = new TravelDAO(this);
		recordDAO = new RecordDAO(this);
		preferenceDAO = new CommonPreferenceDAO(this);
		service = new TravelService();
		create_name_EditText = (EditText)findViewById(R.id.create_name_EditText);
		initView();
		// 延时打开软键盘
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager methodManager = (InputMethodManager) getSystemService(
						INPUT_METHOD_SERVICE);
				methodManager.showSoftInput(create_name_EditText, 0) ;
			}
		}, 500);
	}
	
	private void initView(){
		// 点击空白处切换软键盘
		findViewById(R.id.rootView).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(
						INPUT_METHOD_SERVICE);
				// Tapping empty space shows the keyboard if it's hidden and hides it if it's
				// shown.
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		findViewById( R.id.create_back_ImageButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CreateTravelActivity.this.finish();
			}
		});
    	findViewById( R.id.create_ok_ImageButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed, so a title of only spaces counts as empty and is rejected.
				final String title = create_name_EditText.getText().toString().trim();
				if(TextUtils.isEmpty(title)){
					ToastUtil.show(getApplicationContext(), "尴尬！木有纪念册名称");
				}else{
					// Disabled so a second tap can't insert a second travel while the first is
					// still being saved.
					findViewById( R.id.create_ok_ImageButton).setClickable(false);
					httpManager.submit(new Runnable() {
						@Override
						public void run() {
							try {
								TravelEntity travelEntity = new TravelEntity();
								travelEntity.setId(travelDAO.getNewLocalId());
								travelEntity.setUserId(preferenceDAO.getLoginUserId());
								travelEntity.setUserName(preferenceDAO.getLoginUserName());
								travelEntity.setTitle(title);
								// Stored as whole seconds in a string. For example, 1700000000500
								// ms becomes "1700000000".
								travelEntity.setcTime(System.currentTimeMillis() / 1000 + "");
								travelEntity.setStatus(authorityStatus);
								travelEntity.setState(1);
								travelDAO.insert(travelEntity);					// 保存到本地数据库
								// Marks the new travel as the last edited one before the next
								// screen starts.
								preferenceDAO.setLastEditTravelId(travelEntity.getId());
								if(showDetailAfterCreate){
									Intent intent = new Intent(getApplicationContext(),MineTravelDetailSimpleActivity.class);
									startActivity(intent);
								}else{
									Intent intent = new Intent(getApplicationContext(),AddPhotoListActivity.class);
									startActivity(intent);
								}
								CreateTravelActivity.this.finish();
							} catch (ServiceException e1) {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										ToastUtil.show(getApplicationContext(), "尴尬！创建失败");
									}
								});
							}finally{
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										findViewById( R.id.create_ok_ImageButton).setClickable(true);
									}
								});
							}
						}
					});
				}
			}
		});
    	// 设置游记权限
		setSelfButton = (Button) findViewById(R.id.setSelfButton);
		setOthersButton = (Button) findViewById(R.id.setOthersButton);
		setSelfButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelfButton.setTextColor(Color.WHITE);
				setOthersButton.setTextColor(Color.GRAY);
				findViewById(R.id.setLinear).setBackgroundResource(R.drawable.create_new_bg);
				authorityStatus = "1";			// 自己可见
			}
		});
		setOthersButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setOthersButton.setTextColor(Color.WHITE);
				setSelfButton.setTextColor(Color.GRAY);
				findViewById(R.id.setLinear).setBackgroundResource(R.drawable.create_old_bg);
				authorityStatus = "2";
			}
		} );
		// Checked once when the screen opens, so a network change before tapping OK doesn't change
		// which screen follows.
		if(ConnectedState.isWifi(this)){		// 检查是否是WiFi环境,创建成功跳转
			showDetailAfterCreate = false ;
		}else{
			showDetailAfterCreate = true ;
		}
    	
	}
}

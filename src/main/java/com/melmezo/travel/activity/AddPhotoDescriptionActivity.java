/*
 * Lets the user describe a photo, plus an optional voice file, passed in the "path" and
 * "voicePath" extras. The user picks the travel it belongs to, can post it to bound share
 * accounts, and saves it as a record. On every resume the logged-in user's travels are reloaded
 * newest first. With none the user is sent to CreateTravelActivity; otherwise the last edited
 * travel is preselected and its id kept in CommonPreferenceDAO, which both the picker and the save
 * step read. The OK button starts shareSubmit and then the save task, which inserts a type-6
 * RecordEntity sized from the image, calls recordDAO.updateTravel and opens
 * MineTravelDetailSimpleActivity.
 */
package com.melmezo.travel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melmezo.travel.R;
import com.melmezo.travel.common.adapter.EditTravelListAdapter;
import com.melmezo.travel.common.share.Share;
import com.melmezo.travel.common.share.ShareBindManager;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.dao.RecordDAO;
import com.melmezo.travel.service.dao.TravelDAO;
import com.melmezo.travel.service.entity.RecordEntity;
import com.melmezo.travel.service.entity.TravelEntity;
import com.melmezo.travel.utils.PhotoInfo;
import com.melmezo.travel.utils.StringUtils;
import com.melmezo.travel.utils.ToastUtil;
import com.melmezo.travel.views.WriteEditText;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AddPhotoDescriptionActivity extends BaseActivity implements
		OnClickListener {

	/**
	 * Bound accounts from ShareBindManager, null for an account that is not bound; setOpenShare
	 * reloads them on each resume.
	 */
	private Share sinashare, qqshare, renrenshare, doubanshare;
	private ShareBindManager bindManager;
	private ImageView share_sina, share_qq, share_renren, share_douban;
	/**
	 * Results of the latest share sends, read when the success toasts are shown.
	 */
	private boolean ifSinaSuccess = false, ifQQSuccess = false,
			ifRenRenSuccess = false, ifDoubanSuccess = false;
	private int position = 0;

	private TextView travelTextView;

	private TravelDAO travelDAO;

	private ArrayList<TravelEntity> travelList;

	private CommonPreferenceDAO preferenceDAO;

	private ListView editTravelListView;

	private WriteEditText contentEditText;

	private String filePath, voicePath;

	private RecordDAO recordDAO;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_photo_description);
		preferenceDAO = new CommonPreferenceDAO(this);
		travelDAO = new TravelDAO(this);
		recordDAO = new RecordDAO(this);
		filePath = getIntent().getStringExtra("path");
		voicePath = getIntent().getStringExtra("voicePath");
		position = getIntent().getIntExtra("photoposition", 0);
		initView();

		// Opens the keyboard on the description field half a second after creation; the TimerTask
		// runs on the Timer's own thread.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(contentEditText, 0);
			}
		}, 500);
	}

	@Override
	protected void onResume() {
		super.onResume();

		travelList = travelDAO.query(null, "userId = ? order by cTime desc",
				new String[] { preferenceDAO.getLoginUserId() }, null);
		// With no travel to file the photo under, the user is sent to create one and this screen
		// closes.
		if (travelList.size() == 0) {
			startActivity(new Intent(this, CreateTravelActivity.class));
			finish();
		} else {
			String lastuse = preferenceDAO.getLastEditTravelId();
			int currentItem = 0;
			if (!TextUtils.isEmpty(lastuse)) {// 第一次使用客户端的时候为空
				for (int i = 0; i < travelList.size(); i++) {
					if (travelList.get(i).getId().equals(lastuse)) {
						currentItem = i;
						break;
					}
				}
			}
			// The travel shown is stored, so the save step uses it: on first use, or when the
			// stored id matches no travel, the newest one.
			preferenceDAO.setLastEditTravelId(travelList.get(currentItem).getId());

			// The adapter's checked row is currentItem + 1 because row 0 is the "new travel"
			// entry: a stored id matching the third travel (index 2) checks row 3.
			EditTravelListAdapter adapter = new EditTravelListAdapter(this,
					travelList, currentItem + 1);

			editTravelListView.setAdapter(adapter);
			travelTextView.setText(travelList.get(currentItem).getTitle());
			// Reloading share bindings on every resume lets an account bound through
			// openShareOAuth show as bound when this screen comes back.
			setOpenShare();
		}
	}

	private void initView() {
		travelTextView = (TextView) findViewById(R.id.editTravelTextView);
		editTravelListView = (ListView) findViewById(R.id.editTravelListView);
		share_sina = (ImageView) findViewById(R.id.share_sina);
		share_qq = (ImageView) findViewById(R.id.share_qq);
		share_renren = (ImageView) findViewById(R.id.share_renren);
		share_douban = (ImageView) findViewById(R.id.share_douban);
		share_sina.setOnClickListener(this);
		share_qq.setOnClickListener(this);
		share_renren.setOnClickListener(this);
		share_douban.setOnClickListener(this);
		bindManager = new ShareBindManager(this);
		findViewById(R.id.rootView).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 切换键盘显示
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});

		contentEditText = (WriteEditText) findViewById(R.id.contentEditText);

		findViewById(R.id.chooseTravelRelativeLayout).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (editTravelListView.getVisibility() == View.VISIBLE) {
							editTravelListView.setVisibility(View.INVISIBLE);
						} else {
							editTravelListView.setVisibility(View.VISIBLE);
						}
					}
				});

		editTravelListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {

				// Same mapping as in onResume: row n selects travelList.get(n - 1), and row 0
				// opens CreateTravelActivity, after which onResume reloads the list.
				if (position == 0) {
					// 新建旅行
					Intent intent = new Intent(getApplicationContext(),
							CreateTravelActivity.class);
					startActivity(intent);
				} else {
					EditTravelListAdapter adapter = (EditTravelListAdapter) editTravelListView
							.getAdapter();
					adapter.setCurrentItem(position);
					adapter.notifyDataSetChanged();
					editTravelListView.setVisibility(View.GONE);
					if (travelList != null && position != 0) {
						TravelEntity travel = travelList.get(position - 1);
						preferenceDAO.setLastEditTravelId(travel.getId());
						travelTextView.setText(travel.getTitle());
					}
				}

			}
		});

		// 返回
		findViewById(R.id.topLeftImageButton).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		findViewById(R.id.topRightImageButton).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// OK
						findViewById(R.id.topRightImageButton)
								.setClickable(false);
						shareSubmit();
						httpManager.submit(new Runnable() {

							@Override
							public void run() {
								try {
									String content = contentEditText.getText()
											.toString().trim() + "";

									if (TextUtils.isEmpty(preferenceDAO
											.getLastEditTravelId())) {
										// Returning here still passes through finally, so the
										// button becomes clickable again.
										return;
									}
									// PhotoInfo supplies the record's width and height, read from
									// the image at filePath.
									PhotoInfo pinfo = new PhotoInfo(
											AddPhotoDescriptionActivity.this,
											filePath, false);
									RecordEntity recordEntity = new RecordEntity();

									recordEntity.setRecordType(6);
									// cTime and time both take the current whole seconds as text,
									// e.g. 12345678 ms gives "12345".
									recordEntity.setcTime((System
											.currentTimeMillis() / 1000)
											+ "");
									recordEntity.setTime((System
											.currentTimeMillis() / 1000)
											+ "");
									recordEntity.setTravelId(preferenceDAO
											.getLastEditTravelId());
									recordEntity.setUserId(preferenceDAO
											.getLoginUserId());
									recordEntity.setWidth(pinfo.getWidth());
									recordEntity.setHeight(pinfo.getHeight());
									recordEntity.setPic(filePath);
									recordEntity.setVoice(voicePath);
									recordEntity.setInfo(content);
									recordEntity.setDay(StringUtils
											.convertSecondsToYYMMDDString(System
													.currentTimeMillis()));
									recordDAO.insertRecord(recordEntity);

									recordDAO.updateTravel(recordEntity
											.getTravelId());
									Intent intent = new Intent(
											getApplicationContext(),
											MineTravelDetailSimpleActivity.class);
									startActivity(intent);
									finish();
								} catch (Exception e) {
									// Any failure while building or saving the record shows a
									// toast and leaves the screen open.
									ToastUtil.show(
											AddPhotoDescriptionActivity.this,
											"尴尬！添加失败");
								} finally {
									// Re-enabling is posted through mHandler rather than done
									// directly inside the save task.
									mHandler.post(new Runnable() {

										@Override
										public void run() {
											findViewById(R.id.topRightImageButton)
													.setClickable(true);
										}
									});
								}
							}
						});
					}
				});

	}

	@Override
	public void onClick(View v) {
		// Each icon passes its type code (10, 13, 11 or 15, the same code setOpenShare and
		// shareSubmit use for that account) and its icon pair to clickShareBind.
		if (v == share_sina) {
			clickShareBind(sinashare, 10, "新浪微博", share_sina,
					R.drawable.share_bind_sina, R.drawable.share_bind_not_sina);
		} else if (v == share_qq) {
			clickShareBind(qqshare, 13, "腾讯微博", share_qq,
					R.drawable.share_bind_qq, R.drawable.share_bind_not_qq);
		} else if (v == share_renren) {
			clickShareBind(renrenshare, 11, "人人网", share_renren,
					R.drawable.share_bind_renren,
					R.drawable.share_bind_not_renren);
		} else if (v == share_douban) {
			clickShareBind(doubanshare, 15, "豆瓣网",
					share_douban, R.drawable.share_bind_douban,
					R.drawable.share_bind_not_douban);
		}
	}

	private void setOpenShare() {
		sinashare = bindManager.getBindShare(10);
		qqshare = bindManager.getBindShare(13);
		renrenshare = bindManager.getBindShare(11);
		doubanshare = bindManager.getBindShare(15);

		setOpenShareImg(sinashare, R.drawable.share_bind_sina,
				R.drawable.share_bind_not_sina, share_sina);
		setOpenShareImg(qqshare, R.drawable.share_bind_qq,
				R.drawable.share_bind_not_qq, share_qq);
		setOpenShareImg(renrenshare, R.drawable.share_bind_renren,
				R.drawable.share_bind_not_renren, share_renren);
		setOpenShareImg(doubanshare, R.drawable.share_bind_douban,
				R.drawable.share_bind_not_douban, share_douban);
	}

	/**
	 * The bound icon is shown only for a bound account that is switched on; a null share or one
	 * with isOpen false gets the unbound icon.
	 */
	private void setOpenShareImg(Share share, int bindImageId,
			int notBindImageid, ImageView img) {
		if (share == null) {
			img.setImageResource(notBindImageid);
		} else {
			if (share.isOpen)
				img.setImageResource(bindImageId);
			else
				img.setImageResource(notBindImageid);
		}
	}

	/**
	 * An unbound account (null share) starts openShareOAuth for its type instead of toggling; a
	 * bound one flips isOpen, swaps the icon and saves the new state through bindManager.
	 */
	private void clickShareBind(Share share, int shareType, String text,
			ImageView img, int bindId, int notBindId) {
		if (share == null) {
			bindManager.openShareOAuth(shareType, true);
		} else {
			share.isOpen = share.isOpen ? false : true;
			if (share.isOpen)
				img.setImageResource(bindId);
			else
				img.setImageResource(notBindId);
			bindManager.saveBindShareData(shareType, share);
		}
	}

	/**
	 * Posts the photo with a fixed caption to each bound account that is switched on, one after
	 * another in the order 10, 13, 11, 15 within a single task; with none switched on no task is
	 * submitted.
	 */
	private void shareSubmit() {
		final String pic = filePath;
		if ((sinashare != null && sinashare.isOpen)
				|| (qqshare != null && qqshare.isOpen)
				|| (renrenshare != null && renrenshare.isOpen)
				|| (doubanshare != null && doubanshare.isOpen)) {

			httpManager.submit(new Runnable() {
				public void run() {
					try {
						if (sinashare != null && sinashare.isOpen)
							ifSinaSuccess = bindManager.sendContentWithPic(
									10, "我用旅行记分享了照片", pic);
						if (qqshare != null && qqshare.isOpen)
							ifQQSuccess = bindManager.sendContentWithPic(
									13, "我用旅行记分享了照片", pic);
						if (renrenshare != null && renrenshare.isOpen)
							ifRenRenSuccess = bindManager.sendContentWithPic(
									11, "我用旅行记分享了照片", pic);
						if (doubanshare != null && doubanshare.isOpen)
							ifDoubanSuccess = bindManager.sendContentWithPic(
									15, "我用旅行记分享了照片", pic);
					} catch (Exception e) {
						// An exception from one send skips the sends after it; flags already set
						// keep their values.
						e.printStackTrace();
					} finally {
						System.out.println("sina " + ifSinaSuccess + " qq "
								+ ifQQSuccess + " ren " + ifRenRenSuccess
								+ " dou " + ifDoubanSuccess);
						// Success toasts are shown through runOnUiThread, one for each flag that
						// is true.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (ifSinaSuccess) {
									Toast.makeText(
											AddPhotoDescriptionActivity.this,
											"新浪分享成功！", Toast.LENGTH_LONG).show();
								}
								if (ifQQSuccess) {
									Toast.makeText(
											AddPhotoDescriptionActivity.this,
											"QQ分享成功！", Toast.LENGTH_LONG).show();
								}
								if (ifRenRenSuccess) {
									Toast.makeText(
											AddPhotoDescriptionActivity.this,
											"人人分享成功！", Toast.LENGTH_LONG).show();
								}
								if (ifDoubanSuccess) {
									Toast.makeText(
											AddPhotoDescriptionActivity.this,
											"豆瓣分享成功！", Toast.LENGTH_LONG).show();
								}
							}
						});

					}
				}
			});
		}
	}
}

/*
 * Lets the user pick local photos and add them to the album whose id is the last edited travel id
 * in preferences. initData reads the device's photos on a background thread, sorts them newest
 * first and splits them into per-day groups for AddPhotoListAdapter. The list's touch listener
 * tracks the first visible day group to refresh the date header and its check mark. Only after the
 * groups are posted back through mHandler does initOKView wire the confirm button. That button
 * fills infoList and infoListCount, which addPhotosDialog and continueAddPhottos then read to
 * insert one record per photo.
 */
package com.melmezo.travel.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmezo.travel.R;
import com.melmezo.travel.common.adapter.AddPhotoListAdapter;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.dao.RecordDAO;
import com.melmezo.travel.service.dao.TravelDAO;
import com.melmezo.travel.service.entity.RecordEntity;
import com.melmezo.travel.service.entity.TravelEntity;
import com.melmezo.travel.utils.DensityUtil;
import com.melmezo.travel.utils.ImageUtils;
import com.melmezo.travel.utils.PhotoInfo;
import com.melmezo.travel.utils.StringUtils;
import com.melmezo.travel.utils.ToastUtil;
import com.melmezo.travel.views.LoadingDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 选择本地照片 添加至纪念册页面
 */
public class AddPhotoListActivity extends BaseActivity {
	private ImageView addPhotoOKImageView;
	private RelativeLayout addPhotoLeft;
	private TextView addPhotoItemDayText,addPhotoItemYearMonthText;// 时间
	private LoadingDialog loadingDialog = null;
	private ListView photoListView;
	private AlertDialog appDiaolg;
	private CommonPreferenceDAO preferenceDAO;
	private AddPhotoListAdapter photoListAdapter;
	private TravelEntity travelEntity;
	private RecordDAO recordDAO;
	private boolean isClick = false;
	private float lastY = 0;
	private float lastUpY = 0;
	private boolean isGone = true, isUpGone = true;
	/**
	 * Set in onCreate to 100dp in pixels; it is the height of the top tap zone and the scroll
	 * threshold used by the touch listener.
	 */
	private int xianzhi = 0;
	/**
	 * Starts at -1 so the first ACTION_MOVE always counts as a change of the first visible day
	 * group.
	 */
	private int lastPos = -1;
	// 用于判断up与down的距离 计算是否是点击事件
	private int downX, downY;
	private ArrayList<PhotoInfo> infoList;
	private int infoListCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_photo_list);

		preferenceDAO = new CommonPreferenceDAO(this);
		recordDAO = new RecordDAO(this);
		addPhotoOKImageView = (ImageView) findViewById(R.id.addPhotoOKImageView);
		addPhotoLeft = (RelativeLayout) findViewById(R.id.addPhotoLeft);
		addPhotoItemDayText = (TextView) findViewById(R.id.addPhotoItemDayText);
		addPhotoItemYearMonthText = (TextView) findViewById(R.id.addPhotoItemYearMonthText);
		photoListView = (ListView) findViewById(R.id.photoListView);
		ArrayList<ArrayList<PhotoInfo>> lists = new ArrayList<ArrayList<PhotoInfo>>();
		photoListAdapter = new AddPhotoListAdapter(this, lists, photoListView);
		photoListView.setAdapter(photoListAdapter);
		loadingDialog = new LoadingDialog(this);
		// Converting once here keeps the thresholds the same physical size on every screen
		// density.
		xianzhi = DensityUtil.dip2px(this, 100);
		// 返回
		findViewById(R.id.addPhotolistBackImageButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		// When no travel matches, the activity finishes without loading photos, but initViews
		// below still runs to attach its listeners.
		travelEntity = new TravelDAO(this).getOne(null, "id = ?",
				new String[] { preferenceDAO.getLastEditTravelId() });

		if (travelEntity == null) {
			finish();
		} else {
			initData();
		}
		initViews();
	}

	/**
	 * listview监听事件 初始化上部视图
	 */
	private void initViews() {
		photoListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		addPhotoLeft.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		photoListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downX = (int) event.getX();
					downY = (int) event.getY();
					break;
				case MotionEvent.ACTION_UP: {
					int upX = (int) event.getX();
					int upY = (int) event.getY();

					// A tap counts only if it starts in the top-left corner (x under 60 px, y
					// under xianzhi) and moves less than 10 px sideways. It then toggles the check
					// state of the first visible day group, for example checking it if the OK
					// image was hidden.
					if (Math.abs(upX - downX) < 10
							&& Math.abs(upY - downY) < xianzhi && downX < 60
							&& downY < xianzhi) {
						isClick = true;
						if (addPhotoOKImageView.getVisibility() == View.VISIBLE) {
							addPhotoOKImageView.setVisibility(View.INVISIBLE);
							photoListAdapter.setCheck(false, isClick,
									photoListView.getFirstVisiblePosition());
							photoListAdapter.notifyDataSetChanged();
						} else {
							addPhotoOKImageView.setVisibility(View.VISIBLE);
							photoListAdapter.setCheck(true, isClick,
									photoListView.getFirstVisiblePosition());
							photoListAdapter.notifyDataSetChanged();
						}
					}

					lastUpY = upY;
					// Resetting to 0 makes the first ACTION_MOVE of the next gesture take its own
					// y as the baseline instead of the end of this one.
					lastY = 0;
				}
					break;
				case MotionEvent.ACTION_MOVE:
					float newMainY = event.getY();
					if (lastY == 0) {
						lastY = newMainY;
					}
					int pos = photoListView.getFirstVisiblePosition();
					int apptop = 0;
					if (pos == 0) {
						// Both branches read the top of the second visible child. A null child
						// gives 0, which counts as below the threshold.
						View firstView = photoListView.getChildAt(1);
						apptop = firstView == null ? 0 : firstView.getTop();
					} else {
						View firstView = photoListView.getChildAt(1);
						apptop = firstView == null ? 0 : firstView.getTop();
					}
					// The header hides once per cycle, when the second child is near the top and
					// the finger has moved up more than 2 px since the last move; isGone then
					// stays false until the reset below.
					if (apptop < xianzhi && isGone) {
						if (newMainY - lastY < -2) {
							addPhotoLeft.setVisibility(View.GONE);
							isGone = false;
						}
					}
					if (apptop > xianzhi) {
						addPhotoLeft.setVisibility(View.VISIBLE);
					}
					// Runs only when the first visible day group changes. The header shows when
					// the finger moves up and hides when it moves down, and the OK image shows
					// only if the new group is in the adapter's checkPos.
					if (lastPos != pos) {
						photoListAdapter.setposition(pos);
						photoListAdapter.notifyDataSetChanged();
						if (newMainY - lastY < 0) {
							addPhotoLeft.setVisibility(View.VISIBLE);
						} else {
							addPhotoLeft.setVisibility(View.GONE);
						}

						addPhotoOKImageView.setVisibility(View.INVISIBLE);
						for (int i = 0; i < photoListAdapter.checkPos.size(); i++) {
							if (pos == photoListAdapter.checkPos.get(i)) {
								addPhotoOKImageView.setVisibility(View.VISIBLE);
							}
						}
						try {
							PhotoInfo info = photoListAdapter
									.getDataSource()
									.get(pos)
									.get(0);
							// The header dates come from the group's first photo. getTime is in
							// seconds, so the 1000L multiplier gives milliseconds in long
							// arithmetic. Any failure, such as a position with no data, leaves the
							// old text in place.
							addPhotoItemDayText
									.setText(StringUtils
											.convertSecondsToDDString(info
													.getTime() * 1000L));
							addPhotoItemYearMonthText
									.setText(StringUtils
											.convertSecondsToMMYYYYString(info
													.getTime() * 1000L));
						} catch (Exception e) {
						}
						isUpGone = true;
					}
					lastPos = pos;
					lastY = newMainY;

					// isGone is re-armed when the second child is back below the threshold or only
					// two rows are visible.
					if (apptop > xianzhi
							|| photoListView.getLastVisiblePosition()
									- photoListView.getFirstVisiblePosition() == 1) {
						isGone = true;
					}
					break;
				}
				return false;
			}
		});
	}

	private void initData() {
		if (loadingDialog != null) {
			loadingDialog.setTitile("正在获取照片...");
			loadingDialog.show();
		}
		// Loading runs on httpManager so the media query and grouping stay off the UI thread. The
		// loading dialog shown above is dismissed in the posted runnable.
		httpManager.submit(new Runnable() {
			@Override
			public void run() {
				ArrayList<PhotoInfo> localImagelist = ImageUtils
						.queryMediaContentProvider(getApplicationContext());
				Log.i("msg", "localImagelist.size  = " + localImagelist.size());
				// 从大到小排序
				Collections.sort(localImagelist, descComparator);
				final ArrayList<ArrayList<PhotoInfo>> lists = new ArrayList<ArrayList<PhotoInfo>>();
				ArrayList<PhotoInfo> dayGroup = null;
				try {
					// 日期最新的在前面呀
					int count = localImagelist.size();
					for (int i = 0; i < count; i++) {
						if (dayGroup == null) {
							dayGroup = new ArrayList<PhotoInfo>();
						}
						// Each photo is prepended to the current day group, so groups run newest
						// day first while photos inside a group run oldest first. Example with
						// days A, A, B: i=1 closes [p1,p0]; at i=2, get(3) throws and the catch
						// adds [p2]. An empty list skips the loop and yields no groups.
						String beforeString = StringUtils
								.convertSecondsToYYMMDDString(localImagelist
										.get(i).getTime() * 1000L);
						dayGroup.add(0, localImagelist.get(i));
						String afterString = StringUtils
								.convertSecondsToYYMMDDString(localImagelist
										.get(i + 1).getTime() * 1000L);
						if (!beforeString.equals(afterString)) {
							lists.add(dayGroup);
							dayGroup = null;
						}
					}
				} catch (IndexOutOfBoundsException e) {
					// 最后一张照片取下一张时越界，在此加入最后一组
					lists.add(dayGroup);
				} catch (Exception e) {
				} finally {
					// The data source is swapped and the adapter notified on the main thread.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							photoListAdapter.setDataSource(lists);
							if (loadingDialog != null) {
								try {
									loadingDialog.dismiss();
								} catch (Exception e) {
								}
							}
							photoListAdapter.notifyDataSetChanged();
							initOKView();
						}
					});
				}
			}
		});
	}

	/**
	 * 添加至纪念册的确定按钮
	 */
	private void initOKView() {
		// The listener is attached only after photos load, so taps on the button before that do
		// nothing.
		findViewById(R.id.addPhotolistOKImageButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						infoList = photoListAdapter.getSelectedPhotoList();
						// Sorting ascending puts the oldest photos first, so when the dialog cuts
						// the selection to 100, the oldest ones are kept.
						Collections.sort(infoList, ascComparator);
						infoListCount = infoList.size();
						if (infoListCount == 0) {
							ToastUtil.show(AddPhotoListActivity.this,
									"未选择照片:)");
						} else {
							// Album size is capped at 100 photos. Example: 30 selected for an
							// album holding 80 gives 110, so the user is told to make a new album.
							// More than 100 selected goes through the confirmation dialog first.
							if (infoListCount > 100) {
								addPhotosDialog();
							} else if (infoListCount
									+ Integer.valueOf(travelEntity
											.getPhotoCount()) > 100) {
								ToastUtil.show(AddPhotoListActivity.this,
										"纪念册照片太多了，新建一个纪念册吧:)");
							} else {
								continueAddPhottos();
							}
						}
					}
				});
	}

	/**
	 * 继续添加照片
	 */
	private void continueAddPhottos() {
		loadingDialog.setTitile("正在处理照片 0/" + infoListCount);
		loadingDialog.show();
		// One timestamp in seconds marks the whole batch and is passed to RelatedPhotoActivity as
		// "lastAddTime".
		lastAddTime = System.currentTimeMillis() / 1000;
		// 放入子线程中处理
		httpManager.submit(new Runnable() {
			@Override
			public void run() {
				try {
					for (int i = 0; i < infoListCount; i++) {
						PhotoInfo resultInfo = infoList.get(i);
						// The record takes its time, size and path from the processed PhotoInfo,
						// but its position and day from the original selection.
						PhotoInfo info = new PhotoInfo(
								getApplicationContext(), resultInfo, true);
						RecordEntity recordEntity = new RecordEntity();
						recordEntity.setRecordType(6);
						recordEntity.setcTime(System.currentTimeMillis() / 1000
								+ "");
						recordEntity.setTime(info.getTime() + "");
						recordEntity.setTravelId(preferenceDAO
								.getLastEditTravelId());
						recordEntity.setUserId(preferenceDAO.getLoginUserId());
						recordEntity.setWidth(info.getWidth());
						recordEntity.setHeight(info.getHeight());
						recordEntity.setLat(resultInfo.getLat() + "");
						recordEntity.setLng(resultInfo.getLng() + "");
						recordEntity.setPic(info.getPath());
						recordEntity.setInfo("");
						recordEntity.setDay(StringUtils
								.convertSecondsToYYMMDDString(resultInfo
										.getTime() * 1000L));

						recordDAO.insertRecord(recordEntity);
						// The counter shown is the 0-based index of the photo just inserted,
						// posted to the main thread for the dialog.
						final String msg = "正在处理照片 " + i + "/" + infoListCount;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								loadingDialog.setTitile(msg);
							}
						});
					}
					// The travel is updated once, after all inserts. The next screen is then
					// started and this one finished from the worker thread.
					recordDAO.updateTravel(travelEntity.getId());
					Intent intent = new Intent(getApplicationContext(),
							RelatedPhotoActivity.class);
					intent.putExtra("newAdd", true);
					intent.putExtra("lastAddTime", lastAddTime);
					startActivity(intent);
					finish();
				} catch (Exception e) {
					// On any exception, records inserted before the failure stay stored and the
					// user sees a retry message. The finally block dismisses the dialog on both
					// paths.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							ToastUtil.show(AddPhotoListActivity.this,
									"添加失败，请重试");
						}
					});
				} finally {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								loadingDialog.dismiss();
							} catch (Exception e) {
							}
						}
					});
				}
			}
		});

	}

	private long lastAddTime;

	/**
	 * Returns -1 when the first argument is newer, so sorting puts the latest photos first.
	 */
	private Comparator<PhotoInfo> descComparator = new Comparator<PhotoInfo>() {
		@Override
		public int compare(PhotoInfo rhs, PhotoInfo lhs) {
			return rhs.getTime() > lhs.getTime() ? -1
					: (rhs.getTime() == lhs.getTime() ? 0 : 1);
		}
	};

	/**
	 * Returns -1 when the first argument is older, giving oldest-first order.
	 */
	private Comparator<PhotoInfo> ascComparator = new Comparator<PhotoInfo>() {
		@Override
		public int compare(PhotoInfo lhs, PhotoInfo rhs) {
			return lhs.getTime() < rhs.getTime() ? -1
					: (lhs.getTime() == rhs.getTime() ? 0 : 1);
		}
	};

	private void addPhotosDialog() {
		String photoString = getResources().getString(
				R.string.photos_add_more_be)
				+ infoListCount
				+ getResources().getString(R.string.photos_add_more_af);
		appDiaolg = new AlertDialog.Builder(this)
				.setTitle(R.string.update_title)
				.setMessage(photoString)
				.setPositiveButton(R.string.photos_add_more_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Accepting truncates to the first 100 photos in infoList. The
								// album-total check still applies afterwards, so any album that
								// already has photos gets the too-many message instead.
								infoListCount = 100;
								if (infoListCount
										+ Integer.valueOf(travelEntity
												.getPhotoCount()) > 100) {
									ToastUtil.show(AddPhotoListActivity.this,
											"纪念册照片太多了，新建一个纪念册吧:)");
								} else {
									continueAddPhottos();
								}
								appDiaolg.dismiss();
							}
						})
				.setNegativeButton(R.string.photos_add_more_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								appDiaolg.dismiss();
							}
						}).create();
		appDiaolg.show();
	}
}

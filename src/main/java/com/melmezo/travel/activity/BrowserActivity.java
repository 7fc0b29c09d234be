/*
 * Shows the records of one travel entry as full-screen ViewPager pages, with a bottom bar for
 * like, comment and share. onCreate reads the travel id and start index from the Intent, initView
 * wires an empty pager adapter and the click handlers, and onResume reloads the records from
 * RecordDAO and reselects the page. The listener's onPageSelected keeps index and currentEntity in
 * step with the visible page, and every click handler reads currentEntity. A like updates the
 * screen at once, calls TravelService on httpManager, then writes the server's answer back to the
 * record and the database through mHandler.
 */
package com.melmezo.travel.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.melmezo.travel.R;
import com.melmezo.travel.common.adapter.BrowserPageAdapter;
import com.melmezo.travel.service.TravelService;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.dao.RecordDAO;
import com.melmezo.travel.service.dao.TravelDAO;
import com.melmezo.travel.service.entity.RecordEntity;
import com.melmezo.travel.service.entity.TravelEntity;
import com.melmezo.travel.utils.DensityUtil;
import com.melmezo.travel.utils.ToastUtil;

import java.util.ArrayList;

public class BrowserActivity extends BaseActivity {

	private ProgressDialog pd;
	private TextView zanCountTextView, commentCountTextView, indexTextView;
	private ImageView zanImageView, shareImageView, commentImageView;
	private ImageButton shareButton, commentImageButton, zanImageButton;

	private LinearLayout shareLinear, commentLinear, zanLinear;
	
	private RelativeLayout bottomBar;
	
	private ViewPager browserViewPager;
	private BrowserPageAdapter broswerPagerAdapter;
	private ArrayList<RecordEntity> recordList;

	private String travelId;
	/**
	 * Zero-based page index; it starts from the "index" extra (0 if absent) and is updated by
	 * onPageSelected, so onResume returns to the last viewed page.
	 */
	private int index;
	/**
	 * Record of the visible page, set only in onPageSelected; the click handlers act on it.
	 */
	private RecordEntity currentEntity;

	private CommonPreferenceDAO preferenceDAO;
	
	private RecordDAO recordDAO;
	private TravelService service;

	private OnPageChangeListener listener = new OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			index = position;
			currentEntity = recordList.get(position);
			// StringBuilder turns each count into a string so setText always receives text.
			zanCountTextView.setText(new StringBuilder().append(
					currentEntity.getRecommendCount()).toString());
			commentCountTextView.setText(new StringBuilder().append(
					currentEntity.getCommentCount()).toString());
			// For example, position 2 of 5 records shows "3/5".
			indexTextView.setText(new StringBuilder().append(position + 1)
					.append("/").append(recordList.size()).toString());

			// All three actions are hidden first, and only text and photo records bring them back:
			// a text record shows comment and like, a photo record shows all three, and any other
			// type shows none.
			commentLinear.setVisibility(View.INVISIBLE);
			zanLinear.setVisibility(View.INVISIBLE);
			shareLinear.setVisibility(View.INVISIBLE);

			// A zaned of 0 means not liked and gets the zan0 icon; any other value gets zan4.
			if (0 == currentEntity.getZaned())
				zanImageView.setImageResource(R.drawable.zan0);
			else
				zanImageView.setImageResource(R.drawable.zan4);

			if (currentEntity.getType().equals("text")
					|| currentEntity.getType().equals("photo")) {
				commentLinear.setVisibility(View.VISIBLE);
				zanLinear.setVisibility(View.VISIBLE);
				shareLinear.setVisibility(View.VISIBLE);
			}
			if (currentEntity.getType().equals("text"))
				shareLinear.setVisibility(View.INVISIBLE);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.browser);

		browserViewPager = (ViewPager) findViewById(R.id.browserViewPager);

		zanCountTextView = (TextView) findViewById(R.id.browserZanTextView);
		commentCountTextView = (TextView) findViewById(R.id.browserCommentTextView);
		indexTextView = (TextView) findViewById(R.id.browserIndexTextView);

		zanImageView = (ImageView) findViewById(R.id.browserZanImageView);
		shareImageView = (ImageView) findViewById(R.id.browserShareImageView);
		commentImageView = (ImageView) findViewById(R.id.browserCommentImageView);

		bottomBar = (RelativeLayout) findViewById(R.id.browserBottomBar);
		
		commentLinear = (LinearLayout) findViewById(R.id.commentLinear);
		zanLinear = (LinearLayout) findViewById(R.id.zanLinear);
		shareLinear = (LinearLayout) findViewById(R.id.shareLinear);

		recordDAO = new RecordDAO(this);
		preferenceDAO = new CommonPreferenceDAO(this);

		Intent intent = getIntent();
		travelId = intent.getStringExtra("travelId");
		index = intent.getIntExtra("index", 0);

		service = new TravelService();
		pd = new ProgressDialog(BrowserActivity.this);

		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Records are reloaded from the database on each resume, filtered by travelId and sorted
		// by row then pos, so changes saved elsewhere show up on return.
		recordList = recordDAO.query(null,
				" travelId = ? order by row asc, pos asc",
				new String[] { travelId }, null);

		broswerPagerAdapter.setDataSource(recordList);
		broswerPagerAdapter.notifyDataSetChanged();
		browserViewPager.setCurrentItem(index);
		// Called by hand because setCurrentItem does not report a page that is already current,
		// such as index 0 on first display; without this call the bar and counters would stay
		// unset.
		listener.onPageSelected(index);
	}
	
	/**
	 * 设置不同旋转角度的样式
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape gets a 35 dp bar and portrait gets 60 dp, both converted to pixels by
		// DensityUtil, at full width.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			LayoutParams lParams = (LayoutParams) bottomBar.getLayoutParams();
			lParams.width = LayoutParams.MATCH_PARENT;
			lParams.height = DensityUtil.dip2px(this, 35.0F);
			bottomBar.setLayoutParams(lParams);
		} else {
			LayoutParams lParams = (LayoutParams) bottomBar.getLayoutParams();
			lParams.width = LayoutParams.MATCH_PARENT;
			lParams.height = DensityUtil.dip2px(this, 60.0F);
			bottomBar.setLayoutParams(lParams);
		}
	}
	
	/**
	 * View相关操作
	 */
	private void initView() {
		commentLinear.setVisibility(View.INVISIBLE);
		zanLinear.setVisibility(View.INVISIBLE);
		shareLinear.setVisibility(View.INVISIBLE);

		recordList = new ArrayList<RecordEntity>();
		broswerPagerAdapter = new BrowserPageAdapter(this, recordList, mHandler);
		
		// Keeps two pages on each side of the current one alive in the pager.
		browserViewPager.setOffscreenPageLimit(2);
		browserViewPager.setAdapter(broswerPagerAdapter);
		browserViewPager.setOnPageChangeListener(listener);
		
		findViewById(R.id.browserBackImageButton).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		shareLinear.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sharing needs a login, otherwise dialog 0 is shown. The travel entry is read
				// from TravelDAO by the record's travelId to fill the extras, and the image comes
				// from the current record.
				if (!preferenceDAO.isLogined()) {
					showDialog(0);
				} else {
					Intent i = new Intent(BrowserActivity.this, ShareActivity.class);
					TravelEntity travelEntity = new TravelDAO(BrowserActivity.this)
							.getOne(null, "id = ?",
									new String[] { currentEntity.getTravelId() });
					i.putExtra("travelId", travelEntity.getId());
					i.putExtra("travelUserName", travelEntity.getUserName());
					i.putExtra("travelTitle", travelEntity.getTitle());
					i.putExtra("travelImg", currentEntity.getPic());
					startActivity(i);
				}
			}
		});

		commentLinear.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A record with state 1 gets a tip instead of the comment screen; other records
				// open CommentActivity with the record id.
				if (currentEntity.getState() == 1)
					ToastUtil.show(BrowserActivity.this.getApplicationContext(),
							R.string.unsync_comment_tip);
				else {
					Intent intent = new Intent(BrowserActivity.this, CommentActivity.class);
					intent.putExtra("recordId", currentEntity.getId());
					startActivity(intent);
				}
			}
		});

		zanLinear.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {				
				if (currentEntity.getState() == 1) {
					ToastUtil.show(BrowserActivity.this.getApplicationContext(),
							R.string.unsync_zan_tip);
				} else {
					// The login check returns before the button is disabled, so the button stays
					// clickable after the dialog.
					if (!preferenceDAO.isLogined()) {
						showDialog(0);
						return;
					}
					// Stays disabled until the finally block re-enables it, so a second tap cannot
					// send another request while one is pending.
					zanLinear.setClickable(false);

					// The screen changes at once, before the server answers. For example, count 7
					// not liked shows 8 with zan4, while count 0 already liked stays at 0 with
					// zan0. The entity itself is not changed here.
					int count = Integer.valueOf(currentEntity.getRecommendCount());
					int zaned = currentEntity.getZaned();
					if (zaned == 0) {
						zanImageView.setImageResource(R.drawable.zan4);
						count++;
					} else {
						zanImageView.setImageResource(R.drawable.zan0);
						if (count > 0)
							count--;
					}
					zanCountTextView.setText(new StringBuilder().append(count).toString());
					// The tapped record, which stays the one liked if the pager moves on before the
					// answer.
					final RecordEntity entity = currentEntity;
					
					httpManager.submit(new Runnable() {

						@Override
						public void run() {
							try {
								final int ret = service.invokeZan(
										preferenceDAO.getSessionId(),
										entity.getTravelId(),
										entity.getId());
								
								
								mHandler.post(new Runnable() {
									
									@Override
									public void run() {
										// The result is recomputed from the stored entity, not
										// from the value shown early. A ret of 1 means liked and
										// anything else means not liked. The result is then saved
										// to the entity and to the database, and shown only while
										// that record is still the current one.
										int count = Integer.valueOf(entity.getRecommendCount());
										int zaned = entity.getZaned();
										
										// For example, a stored count of 7 with ret 1 gives zaned
										// 1 and count 8; ret 0 with a stored count of 0 gives
										// zaned 0 and count 0.
										if (ret == 1) {
											zaned = 1;
											count = count + 1;
										} else {
											zaned = 0;
											if (count > 0) {
												count = count - 1;
											}
										}
										
										entity.setZaned(zaned);
										entity.setRecommendCount(count);
										if (entity == currentEntity) {
											zanImageView.setImageResource(zaned == 1 ? R.drawable.zan4 : R.drawable.zan0);
											zanCountTextView.setText(new StringBuilder().append(
													entity.getRecommendCount()).toString());
										}
										
										// Persists the new zaned and count under the record's id,
										// so the next onResume reloads them.
										recordDAO.update(entity, "id = ? ", new String[]{entity.getId()});
									}
								});
								

							} catch (Exception e) {
								mHandler.post(new Runnable() {
									
									@Override
									public void run() {
										Toast.makeText(BrowserActivity.this
												.getApplicationContext(),
												R.string.network_bad,
												Toast.LENGTH_SHORT).show();

										// On failure the entity was never changed, so the early
										// icon and count are rolled back to the stored values of
										// whichever record is current now.
										if (currentEntity.getZaned() == 1)
											zanImageView.setImageResource(R.drawable.zan4);
										else
											zanImageView.setImageResource(R.drawable.zan0);

										zanCountTextView.setText(new StringBuilder().append(
												currentEntity.getRecommendCount()).toString());
									}
								});
								
							} finally {
								// Runs after both success and failure, so the like button comes
								// back in either case.
								zanLinear.setClickable(true);
								pd.dismiss();
							}
						}
					});
				}
			}
		});
	}
}

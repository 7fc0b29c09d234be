/*
 * Shows one stored record with the users who liked it and its comments, and lets a logged-in user
 * like, comment on or share it. onCreate loads the record named by the "recordId" extra from
 * RecordDAO. initView binds the header views and starts both adapters empty, and initData fills
 * them from TravelService on httpManager's background thread, posting results to mHandler so views
 * change only on the UI thread. onResume appends a comment stored as the latest comment entity in
 * preferences. Like and comment changes are written back to the record row so the local database
 * matches what the screen shows.
 */
package com.melmezo.travel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melmezo.travel.R;
import com.melmezo.travel.common.adapter.CommentAdapter;
import com.melmezo.travel.common.adapter.ZansUserGridAdapter;
import com.melmezo.travel.common.image.ImageLoadView;
import com.melmezo.travel.service.TravelService;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.dao.RecordDAO;
import com.melmezo.travel.service.dao.TravelDAO;
import com.melmezo.travel.service.dao.UserDAO;
import com.melmezo.travel.service.entity.CommentEntity;
import com.melmezo.travel.service.entity.RecordEntity;
import com.melmezo.travel.service.entity.TravelEntity;
import com.melmezo.travel.service.entity.ZansUserEntity;
import com.melmezo.travel.utils.DensityUtil;
import com.melmezo.travel.utils.ImageUtils;

import java.util.ArrayList;

public class CommentActivity extends BaseActivity {
	private TravelService service ;
	private RecordDAO recordDAO;
	private CommonPreferenceDAO preferenceDAO;
	private ListView commentListView;
	private CommentAdapter commentAdapter;
	private TextView commentCountTextView;
	private TextView zanCountTextView;
	private TextView commentTextView ;
	private EditText commentEdit ;
	private ImageButton voiceButton ;
	private ImageButton zanCountImageButton ;
	private TextView zanGridCountTextView ;
	private GridView zanUserGridView ;
	private TextView commentListCountTextView ;
	/**
	 * The record loaded in onCreate. Every later method dereferences it without a check, which
	 * holds because onCreate returns before initView when the lookup finds nothing.
	 */
	private RecordEntity currentEntity ;
	private String recordId ;
	private UserDAO userDAO ;
	private LinearLayout shareLinear ;
	private LinearLayout zanBottomLinear ;
	private LinearLayout zanLinear ;
	private LinearLayout commentLinear ;
	private ImageLoadView loadView ;
	private ImageView zanBottomImageView ;
	private View headerView ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.travel_comment);
		recordDAO = new RecordDAO(this);
		preferenceDAO = new CommonPreferenceDAO(this);
		// Clearing first means onResume, which runs right after onCreate, only appends a comment
		// saved while this screen is open, not one left over from an earlier visit.
		preferenceDAO.removeLatestCommentEntity();				// 清除上次保存的评论
		recordId = getIntent().getStringExtra("recordId");
		currentEntity = recordDAO.getOne(null, "id = ?", new String[]{recordId});
		// Finishing inside onCreate makes Android skip onResume, which matters because
		// commentAdapter and the other views are never created on this path.
		if(currentEntity == null){
			finish();
			return;
		}
		initView();;
		initData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Appends a newly saved comment and updates both count labels from the adapter. For
		// example, 3 shown comments plus one saved gives 4, which is also stored as the record's
		// commentCount.
		CommentEntity commentEntity = preferenceDAO.getLatestCommentEntity();
		if(commentEntity != null){
			commentAdapter.addItem(commentEntity);
			commentAdapter.notifyDataSetChanged();
			// Removing it here stops the same comment from being appended again on the next
			// resume.
			preferenceDAO.removeLatestCommentEntity();
			commentListCountTextView.setVisibility(View.VISIBLE);
			commentListView.setVisibility(View.VISIBLE);
			commentListCountTextView.setText("评论过 " + commentAdapter.getCount());
			commentCountTextView.setText(commentAdapter.getCount() + "");
			currentEntity.setCommentCount(commentAdapter.getCount());
			recordDAO.update(currentEntity, "id = ?", new String[]{currentEntity.getId()});
		}
	}
	
	private void initView(){
		commentListView = (ListView) findViewById(R.id.commentListView);
		// The header holds the counts, the like grid and the record itself, so it scrolls with the
		// comments. It is added before setAdapter, which older Android versions require.
		headerView = LayoutInflater.from(this).inflate(R.layout.travel_comment_header, null);
		commentListView.addHeaderView(headerView, null, false);
		commentTextView = (TextView) headerView.findViewById(R.id.commentTextView) ;
		commentCountTextView = (TextView) headerView.findViewById(R.id.commentCountTextView);
		zanCountTextView = (TextView) headerView.findViewById(R.id.zanCountTextView);
		commentEdit = (EditText) findViewById(R.id.commentEditText);
		zanGridCountTextView = (TextView) headerView.findViewById(R.id.zanGridCountTextView);
		zanUserGridView = (GridView) headerView.findViewById(R.id.zanUserGridView);
		commentListCountTextView = (TextView) headerView.findViewById(R.id.commentListCountTextView);
		commentLinear = (LinearLayout) headerView.findViewById(R.id.commentLinear);
		zanLinear = (LinearLayout) headerView.findViewById(R.id.zanLinear);
		shareLinear = (LinearLayout) headerView.findViewById(R.id.shareLinear);
		zanCountImageButton = (ImageButton) headerView.findViewById(R.id.zanCountImageButton);
		zanBottomLinear = (LinearLayout) findViewById(R.id.zanBottomLinear);
		zanBottomImageView = (ImageView) findViewById(R.id.zanBottomImageView);
		loadView = (ImageLoadView) findViewById(R.id.commentImageLoadView);
		
		// Starts empty; initData replaces the data source once the likers arrive.
		ArrayList<ZansUserEntity> zansUserList = new ArrayList<ZansUserEntity>();
		ZansUserGridAdapter zanAdapter = new ZansUserGridAdapter(getApplicationContext(), zansUserList, mHandler);
		zanUserGridView.setAdapter(zanAdapter);
		zanUserGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The grid has no header, so the click position indexes the adapter's data source
				// directly.
				ZansUserGridAdapter zanAdapter = (ZansUserGridAdapter) zanUserGridView.getAdapter();
				Bundle bundle = new Bundle();
				bundle.putString("userId", zanAdapter.getDataSource().get(position).getId());
				Intent intent = new Intent(CommentActivity.this,UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		ArrayList<CommentEntity> commentList = new ArrayList<CommentEntity>();
		commentAdapter = new CommentAdapter(this, commentList,mHandler);
		commentListView.setAdapter(commentAdapter);
		// These counts come from the stored record and are overwritten once the network results
		// arrive.
		commentCountTextView.setText(currentEntity.getCommentCount() + "");
		zanCountTextView.setText(currentEntity.getRecommendCount() + "");
		// A type other than "photo" or "text" leaves both views as the layout sets them.
		if(currentEntity.getType().equals("photo")){			// 图片记录
			commentTextView.setVisibility(View.GONE);
			loadView.setVisibility(View.VISIBLE);
			// The picture is requested at the screen width minus 20 with a 3:2 shape. For a 1080
			// px width, 1060 × 2 / 3 + 1 = 707, so 1060×707 goes into the URL.
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			int windowWidth = wm.getDefaultDisplay().getWidth();
			int descImgWidth = windowWidth - 20;
			int descImgHeight = descImgWidth * 2 / 3 + 1;
			String imageUrl = ImageUtils.converImageUrl(descImgWidth, descImgHeight,"f", currentEntity.getPic());
			loadView.setTag(imageUrl);
			loadView.setImageUrl(imageUrl,mHandler);
		}else if(currentEntity.getType().equals("text")){		// 文字记录
			loadView.setVisibility(View.GONE);
			commentTextView.setVisibility(View.VISIBLE);
			commentTextView.setText(currentEntity.getInfo());
		}
		
		// A nonzero zaned flag means the user already liked the record, so the filled icon is
		// shown.
		if(currentEntity.getZaned() != 0){				// 已经点赞了
			zanBottomImageView.setImageResource(R.drawable.zan6);
		}
		
		// 关闭界面
		findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommentActivity.this.finish();
			}
		});
		
		// 评论信息
		commentLinear.setOnClickListener(commentListener);
		commentEdit.setOnClickListener(commentListener);
		
		zanBottomLinear.setOnClickListener(zanListener);
		zanBottomImageView.setOnClickListener(zanListener);
		// 点击分享
		shareLinear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When not logged in, dialog 0 is shown instead of opening the share screen.
				if(!preferenceDAO.isLogined()){
					showDialog(0);
				}else{
					Intent i = new Intent(CommentActivity.this,ShareActivity.class);
					TravelDAO dao = new TravelDAO(CommentActivity.this);
					// The travel is looked up on the UI thread. If the record's travel is not
					// stored locally, the tap does nothing.
					TravelEntity travelEntity = dao.getOne(null, "id = ?", new String[]{currentEntity.getTravelId()});
					if(travelEntity != null){
						i.putExtra("travelId", travelEntity.getId());
						i.putExtra("travelUserName", travelEntity.getUserName());
						i.putExtra("travelTitle", travelEntity.getTitle());
						i.putExtra("travelImg", currentEntity.getPic());
						startActivity(i);
					}
				}
			}
		});
	}
	
	private void initData(){
		service = new TravelService() ;
		userDAO = new UserDAO(getApplicationContext());
		
		// 请求点赞用户信息
		httpManager.submit(new Runnable() {
			@Override
			public void run() {
				final ArrayList<ZansUserEntity> zansUserList = 
						service.invokeZans(preferenceDAO.getSessionId(), currentEntity.getTravelId(), currentEntity.getId());
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// With no likers, the grid and its label are hidden entirely rather than
						// shown empty.
						if(zansUserList.size() == 0){
							zanGridCountTextView.setVisibility(View.GONE);
							zanUserGridView.setVisibility(View.GONE);
						}else{
							zanCountTextView.setVisibility(View.VISIBLE);
							zanUserGridView.setVisibility(View.VISIBLE);
							zanCountTextView.setText(" " + zansUserList.size());
							zanGridCountTextView.setText("称赞过  " + zansUserList.size());
						
							ZansUserGridAdapter adapter = (ZansUserGridAdapter) zanUserGridView.getAdapter();
							adapter.setDataSource(zansUserList);
							adapter.notifyDataSetChanged();
							// Called after the new data is set so the row count matches the new
							// list.
							invalidateZanUserGrid();		// 刷新GridView的高度
						}
					}
				});
			}
		});
		
		// 请求评论信息
		httpManager.submit(new Runnable() {
			@Override
			public void run() {
				// Fetched comments are marked so their adapter rows show no avatar, before they
				// reach the UI thread.
				final ArrayList<CommentEntity> commentList = 
						service.invokeComments(currentEntity.getTravelId(), currentEntity.getId());
				for(CommentEntity entity : commentList){
					entity.setPhotoPath("no_display_photo");			// 界面上不显示用户头像
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// A comment that onResume appended before this answer came stays after the
						// fetched ones.
						for (int i = 0; i < commentAdapter.getCount(); i++)
							commentList.add((CommentEntity) commentAdapter.getItem(i));
						commentAdapter.setDataSource(commentList);
						// An empty result hides the list label and shows 0 comments.
						if(commentAdapter.getCount() == 0){
							commentListCountTextView.setVisibility(View.GONE);
							commentCountTextView.setText("0");
						}else{
							commentListCountTextView.setVisibility(View.VISIBLE);
							commentListView.setVisibility(View.VISIBLE);
							commentListCountTextView.setText("评论过  " + commentAdapter.getCount());
							commentCountTextView.setText(" " + commentAdapter.getCount());
							commentAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		});
	}
	
	private android.view.View.OnClickListener commentListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 检查用户是否登陆
			if(!preferenceDAO.isLogined()){
				showDialog(0);
				return ;
			}
			Intent intent = new Intent(CommentActivity.this,ReplyActivity.class);
			intent.putExtra("recordId", recordId);
			startActivity(intent);
		}
	};
	
	/**
	 * 调整称赞过用户的网格布局
	 */
	private void invalidateZanUserGrid(){
	    // Sets the grid to an exact height of one 40 dp row per 8 users, rounding up. For 17
	    // users: 17 / 8 = 2 with remainder 1, so 3 rows, or 120 dp converted to pixels.
	    ZansUserGridAdapter adapter = (ZansUserGridAdapter)zanUserGridView.getAdapter();
	    int totalHeight = 0;
	    int numColumns = 8 ;
	    int len =  adapter.getCount() ;
	    int size = len / numColumns ;
	    if(len % numColumns != 0){
	    	size += 1 ;
	    }
	    // 计算高度
	    totalHeight = DensityUtil.dip2px(getApplicationContext(), 40.0F) * size ;
	    // 改变GridView高度
	    ViewGroup.LayoutParams params = zanUserGridView.getLayoutParams();
	    params.height = totalHeight ;
	    zanUserGridView.setLayoutParams(params);
	}
	
	/**
	 * 调整评论列表布局
	 */
	private void invalidateCommentList(){
	    int len =  commentListView.getAdapter().getCount() ;
	    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) commentListView.getLayoutParams();
	    params = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, len * 85);
	    commentListView.setLayoutParams(params);
	}
	
	/**
	 * Toggles the like on the server for a logged-in user. Result 1 adds the user to the grid, and
	 * result 2 removes them. Either way the grid is refreshed and resized and the record row is
	 * updated. An exception shows a network toast and changes nothing.
	 */
	private View.OnClickListener zanListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 检查否登录
			if(!preferenceDAO.isLogined()){
				showDialog(0);
				return ;
			}
			// Taken on the UI thread before the request so the posted callback changes the same
			// adapter.
			final ZansUserGridAdapter adapter = (ZansUserGridAdapter) zanUserGridView.getAdapter();
			httpManager.submit(new Runnable() {
				@Override
				public void run() {
					try {
						final int ret = service.invokeZan(preferenceDAO.getSessionId(),currentEntity.getTravelId(), currentEntity.getId());
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if(ret == 1){		// 点赞成功
									zanBottomImageView.setImageResource(R.drawable.zan6);
									ZansUserEntity zanEntity = new ZansUserEntity();
									// The local entry is built from the stored login profile, so
									// the grid updates without fetching the likers again.
									zanEntity.setUserFace(preferenceDAO.getLoginUserFace());
									zanEntity.setUserName(preferenceDAO.getLoginUserName());
									zanEntity.setId(preferenceDAO.getLoginUserId());
									adapter.addItem(zanEntity);
									zanUserGridView.setVisibility(View.VISIBLE);
									zanGridCountTextView.setVisibility(View.VISIBLE);
									zanGridCountTextView.setText("称赞过 " + adapter.getDataSource().size());
								}else if(ret == 2){					// 取消点赞
									zanBottomImageView.setImageResource(R.drawable.zan5);
									ArrayList<ZansUserEntity> zansUserList = adapter.getDataSource();
									int pos = -1 ;
									for(int i = 0 ; i < zansUserList.size() ; i ++){
										// Only the first entry with the logged-in user's id is
										// removed.
										if(zansUserList.get(i).getId().equals(preferenceDAO.getLoginUserId())){
											pos = i ;
											break;
										}
									}
									if(pos != -1){
										adapter.getDataSource().remove(pos);
									}
									if(adapter.getDataSource().size() == 0){
										zanGridCountTextView.setVisibility(View.GONE);
										zanUserGridView.setVisibility(View.GONE);
									}else{
										zanGridCountTextView.setText("称赞过 " + adapter.getDataSource().size());
									}
								}
								adapter.notifyDataSetChanged();
								invalidateZanUserGrid();
								// Any result other than 1 stores the record as not liked.
								currentEntity.setZaned(ret == 1 ? 1 : 0);		// 更新数据库
								// The like count is the grid's size, not a server total. For
								// example, 5 likers after an unlike leaves 4, which is shown and
								// saved.
								currentEntity.setRecommendCount(adapter.getDataSource().size());
								zanCountTextView.setText(currentEntity.getRecommendCount() + "");
								recordDAO.update(currentEntity, "id = ?", new String[]{currentEntity.getId()});
							}
						});
					} catch (Exception e) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), R.string.network_bad, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			});
		}
	};
}

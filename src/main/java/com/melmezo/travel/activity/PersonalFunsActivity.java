/*
 * Shows two paged lists for one user, a follow list and a fans list, behind two tabs that swap
 * which list is visible. The user id and starting tab come from the launching intent, and both
 * lists are loaded each time one arrives. Each refresh or load-more locks its list, runs the
 * service call on a background task, and posts a result code with the rows to processAsyncHandler.
 * The handler fills or extends the matching adapter and then unlocks the list. Follow results use
 * codes 1 to 4 and fans results use codes 17 to 20, so one switch can serve both lists.
 */
package com.melmezo.travel.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melmezo.travel.R;
import com.melmezo.travel.common.adapter.FollowsListAdapter;
import com.melmezo.travel.common.adapter.FunsListAdapter;
import com.melmezo.travel.service.TravelService;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.entity.UserEntity;
import com.melmezo.travel.service.exception.ServiceException;
import com.melmezo.travel.service.net.HttpTaskManager;
import com.melmezo.travel.utils.StringUtils;
import com.melmezo.travel.views.xlistview.XListView;

import java.util.ArrayList;

public class PersonalFunsActivity extends BaseActivity 
{
	private static final String TAG = "PersonalFunsActivity";
    /**
     * Result codes for the follow list. Background tasks put one of these in Message.what, and
     * FINISH_ATTENTION and FINISH_ATTENTION_ADD also carry an ArrayList of UserEntity in
     * Message.obj.
     */
    private static final int FINISH_ATTENTION = 1;
    private static final int FINISH_ATTENTION_ADD = 2;
    private static final int NOT_ATTENTION_DATA = 3;
    private static final int ATTENTION_BAD_NETWORK = 4;
    
    /**
     * Result codes for the fans list, handled by the same switch as the follow codes but updating
     * funsListView and funsListAdapter.
     */
    private static final int FINISH_FUNS = 17;
    private static final int FINISH_FUNS_ADD = 18;
    private static final int NOT_FUNS_DATA = 19;
    private static final int FUNS_BAD_NETWORK = 20;
    
    /**
     * Page size sent with every invokeFollows and invokeFans call. A refresh always asks for page
     * 1 of this size.
     */
    private static final int countPerPage = 10;
    
    private CommonPreferenceDAO dao;
    
    /**
     * sessionId is read once in onCreate. userId is set again from the intent on every
     * processExtraData, and each request captures the value current when it is started.
     */
    String sessionId;
    String userId;
    
	private int totalFollows;
    private int restFollowsCount;
    /**
     * Number of the last follow page requested. Load-more increments it before the request, and a
     * refresh result resets it to 1.
     */
    private int currentFollowsPage = 1;
    private int totalFuns;
    private int restFunsCount;
    private int currentFunsPage = 1;

    /**
     * Gate that lets only one load-more run at a time for the follow list. isFreshFuns does the
     * same for the fans list.
     */
    private boolean isFreshFollows = true;
    private boolean isFreshFuns = true;
    
  /**
   * components
   */
	private XListView attentionListView;
	private XListView funsListView;
	
	private TextView attentionTextView;
	private TextView funsTextView;
	private ImageView backToPersonalPage;

    HttpTaskManager taskManager;
  /**
   * response objects
   */
	private FollowsListAdapter followsListAdapter;
	private FunsListAdapter funsListAdapter;
	
  /**
   * service objects
   */
	private TravelService service;
	
  /**
   * tab切换触发
   */
	private View.OnClickListener tabSelectListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Both tab labels share this listener, and setCurrentTab tells them apart by view id.
			setCurrentTab(v);
		}
	};
	
  /**
   * 异步处理对应方法的handler
   */
	@SuppressLint("HandlerLeak")
	private Handler processAsyncHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// The no-argument Handler binds to the thread that builds the activity, so every list
			// and adapter update below runs there and not on the background tasks.
			switch (msg.what)
			{
				case FINISH_ATTENTION:
				  // A pull refresh replaces the whole list. The old rows are cleared and paging
				  // restarts at 1 and is allowed again, so the next load-more asks for page 2.
				  followsListAdapter.clearAll();
				  currentFollowsPage = 1;
				  isFreshFollows = true;
				  enableXListView(attentionListView);
				  // 设置XListView要显示的刷新时间
				  attentionListView.setRefreshTime(StringUtils.convertSecondsToMMDDHHMMString(System.currentTimeMillis()));
				  // 用返回的数据填充XListView列表
				  followsListAdapter.setFollowList((ArrayList<UserEntity>)msg.obj);
				  followsListAdapter.notifyDataSetChanged();
				  // An empty first page leaves the list blank, so a footer message is shown in
				  // place of rows.
				  if(followsListAdapter.getCount() == 0)
				  {
				    attentionListView.setFooterMessage("暂无关注");
				  }
					break;
				  
				case FINISH_ATTENTION_ADD:
				  // currentFollowsPage keeps its incremented value, so the next load-more asks for
				  // the page after the one just appended.
				  isFreshFollows = true;
				  enableXListView(attentionListView);
				  followsListAdapter.addNextData((ArrayList<UserEntity>)msg.obj);
				  followsListAdapter.notifyDataSetChanged();
				  break;
				  
				case NOT_ATTENTION_DATA:
          // Reached both for an empty next page and for a load-more that the gate skipped. Either
          // way the list is unlocked and no rows change.
          enableXListView(attentionListView);
          attentionListView.setFooterState(3);	// 显示没有更多要加载的了
          break;
          
        case ATTENTION_BAD_NETWORK:
          // The list is unlocked so the user can pull to refresh again, and the rows already shown
          // stay as they were.
          enableXListView(attentionListView);
          Toast.makeText(PersonalFunsActivity.this, R.string.network_bad, Toast.LENGTH_SHORT).show();
          break;
          
        case FINISH_FUNS:
          // Same steps as FINISH_ATTENTION, applied to the fans list and its page counter.
          funsListAdapter.clearAll();
        	currentFunsPage = 1;
        	isFreshFuns = true;
        	enableXListView(funsListView);
        	
        	//设置XListView要显示的刷新时间
        	funsListView.setRefreshTime(StringUtils.convertSecondsToMMDDHHMMString(System.currentTimeMillis()));
        	//用返回的数据填充XListView列表
        	funsListAdapter.setFunsList((ArrayList<UserEntity>)msg.obj);
        	funsListAdapter.notifyDataSetChanged();
        	if(funsListAdapter.getCount() == 0)
				  {
        		funsListView.setFooterMessage("暂无粉丝");
        	}
        	break;
          
        case FINISH_FUNS_ADD:
          // Appends the rows and reopens the fans gate, mirroring FINISH_ATTENTION_ADD.
          isFreshFuns = true;
        	enableXListView(funsListView);
        	//将返回的数据追加一个新的页当前的lsitview中
        	funsListAdapter.addNextData((ArrayList<UserEntity>)msg.obj);
        	funsListAdapter.notifyDataSetChanged();
        	break;
        
        case NOT_FUNS_DATA:
          enableXListView(funsListView);
        	funsListView.setFooterState(3);	// 显示没有更多要加载的了
        	break;
        	
        case FUNS_BAD_NETWORK:
          enableXListView(funsListView);
          Toast.makeText(PersonalFunsActivity.this, R.string.network_bad, Toast.LENGTH_SHORT).show();
        	break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_concern_funs_view);
		
		// The dao must be built before initViews, because the adapters created there receive
		// sessionId.
		dao = new CommonPreferenceDAO(this);
		sessionId = dao.getSessionId();
    taskManager = HttpTaskManager.getInstance();
		// initViews has to run before processExtraData, which uses the list views and tab labels
		// it looks up.
		initViews();
		processExtraData();
	}

	@Override
	protected void onNewIntent(Intent intent) 
	{
	  super.onNewIntent(intent);
		// Without setIntent, getIntent inside processExtraData would keep returning the first
		// intent, and the new extras would be ignored.
		setIntent(intent);
		processExtraData();
	}
	
	/**
	 * 取得待装载的业务数据
	 */
	private void processExtraData()
	{
	  Intent intent = getIntent();
	  userId = intent.getStringExtra("userId");
	  String tab = intent.getStringExtra("tab");
	  // A null or empty userId only shows a toast, so no tab is switched and no request is sent.
	  if(TextUtils.isEmpty(userId))
    {
      Toast.makeText(this, "你要查看的用户信息不存在", Toast.LENGTH_SHORT).show();
    }
	  else
	  {
	    // Only the exact value "follow" selects the follow tab. Null or any other value shows the
	    // fans tab.
	    if(tab != null && tab.equals("follow"))
	    {
	      setCurrentTab(attentionTextView);
	    }
	    else
	    {
	      setCurrentTab(funsTextView);
	    }
	    
	    // Both lists are loaded whichever tab is visible, so switching tabs later needs no new
	    // request.
	    renderAllListViews();
	    refreshFollows(sessionId, userId);
      refreshFuns(sessionId, userId);
	  }
	}
	
	 /**
   * init the layout controls
   */
	private void initViews()
	{
	  attentionListView = (XListView)findViewById(R.id.attentionListView);
	  funsListView = (XListView)findViewById(R.id.funsListview);
	  
	  attentionTextView = (TextView)findViewById(R.id.attentionText);
	  funsTextView = (TextView)findViewById(R.id.funsText);
	  backToPersonalPage = (ImageView)findViewById(R.id.back_to_personalpage);
	  
	  attentionTextView.setOnClickListener(tabSelectListener);
	  funsTextView.setOnClickListener(tabSelectListener);

	  // Each adapter starts with an empty list. Rows arrive only through setFollowList,
	  // setFunsList or addNextData in the handler.
	  followsListAdapter = new FollowsListAdapter(this, new ArrayList<UserEntity>(), mHandler, sessionId, userId, taskManager);
	  funsListAdapter = new FunsListAdapter(this, new ArrayList<UserEntity>(), mHandler, sessionId, userId, taskManager);
	  
	  service = new TravelService();
	  // The back image closes this screen and returns to whatever activity is below it.
	  backToPersonalPage.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v)
      {
        finish();
      }
    });
	}
	
	private void setCurrentTab(View view)
	{
	  // Ids other than the two tab labels match no case and change nothing.
	  switch(view.getId())
	  {
    	case R.id.attentionText:
    		// A single bar background shows which half is selected, with left for follows and
    		// right for fans.
    		findViewById(R.id.attention_funs_bar).setBackgroundResource(R.drawable.notify_title_left_selected);
    		funsListView.setVisibility(View.GONE);
    		attentionListView.setVisibility(View.VISIBLE);
    		break;
    	case R.id.funsText:
    		findViewById(R.id.attention_funs_bar).setBackgroundResource(R.drawable.notify_title_right_selected);
    		funsListView.setVisibility(View.VISIBLE);
    		attentionListView.setVisibility(View.GONE);
    		break;
	  }
	}
	
	private void renderAllListViews()
	{
	  // Attaches adapters and listeners to both lists. It runs on every processExtraData, so a new
	  // intent sets them again on the same views.
	  attentionListView.setScrollable(true);
    attentionListView.setPullRefreshEnable(true);
    attentionListView.setAdapter(followsListAdapter);
    // Pull-down goes to refreshFollows, which reloads page 1. Reaching the bottom goes to
    // loadRefreshFollowsData, which asks for the next page.
    attentionListView.setXListViewListener(new XListView.IXListViewListener()
    {
      // 下拉刷新时回调函数
      @Override
      public void onRefresh(XListView xListView)
      {
        //  刷新关注列表
        refreshFollows(sessionId, userId);
      }
      
      // 滚动到底部时回调函数
      @Override
      public void onLoadMore(XListView xListView)
      {
        // 动态加载关注信息
        loadRefreshFollowsData(sessionId, userId);
      }
    });
    
    // 点击某一条关注时, 进入关注人的个人空间页面
    attentionListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // List positions run one ahead of adapter positions, and position 0 maps to item 0 instead
        // of -1. For example, tapping position 3 opens the user held by adapter item 2.
        int tmpPos;
        if(position > 0)
        {
          tmpPos = position -1;
        }
        else
        {
          tmpPos = position;
        }
        Intent intent = new Intent();
        // The tapped row's user id becomes the userId extra for UserHomeActivity.
        intent.putExtra("userId", ((UserEntity)followsListAdapter.getItem(tmpPos)).getId());
        intent.setClass(PersonalFunsActivity.this, UserHomeActivity.class);
        startActivity(intent);
      }
    });
    
    // 初始化粉丝列表
    funsListView.setScrollable(true);
    funsListView.setPullRefreshEnable(true);
    funsListView.setAdapter(funsListAdapter);
    funsListView.setXListViewListener(new XListView.IXListViewListener()
    {
      // 下拉刷新时回调函数
      @Override
      public void onRefresh(XListView xListView)
      {
        // 刷新粉丝列表
        refreshFuns(sessionId, userId);
      }
      
      // 滚动到底部时回调函数
      @Override
      public void onLoadMore(XListView xListView)
      {
        // 动态加载粉丝信息
        loadRefreshFunsData(sessionId, userId);
      }
    });
    
    // 点击某一条粉丝时, 进入粉丝的个人空间页面
    funsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // Same position shift as the follow list. Position 1 opens fans adapter item 0.
        int tmpPos;
        if(position > 0)
        {
          tmpPos = position -1;
        }
        else
        {
          tmpPos = position;
        }
        Intent intent = new Intent();
        intent.putExtra("userId", ((UserEntity)funsListAdapter.getItem(tmpPos)).getId());
        intent.setClass(PersonalFunsActivity.this, UserHomeActivity.class);
        startActivity(intent);
      }
    });
	}
	
	/**
	 * Undoes the locking done before each request and stops both pull-down and bottom loading
	 * indicators. Every handler case calls it, so a list stays locked only until its result code
	 * arrives.
	 */
	private void enableXListView(XListView xListView)
	{
	  xListView.stopLoadMore();
    xListView.stopRefresh();
    xListView.setScrollable(true);
    xListView.setFocusable(true);
    xListView.setClickable(true);
	}
	
	 /**
   * 刷新关注列表
   * @param sessionId 用户会话id
   * @param userId 用户uid
   */
  private void refreshFollows(final String sessionId, final String userId)
  {
    // Locks the list so it cannot be scrolled or tapped while page 1 is loading.
    attentionListView.setScrollable(false);
    attentionListView.setFocusable(false);
    attentionListView.setClickable(false);
    // The service call runs off the main thread, and its only route back to the views is a message
    // to processAsyncHandler.
    httpManager.submit(new Runnable()
    {
      public void run()
      {
        try
        {
          // A refresh always asks for page 1, even after several load-more pages, and the handler
          // replaces all rows with the result.
          ArrayList<UserEntity> userList = service.invokeFollows(sessionId, userId,
              countPerPage, 1);
          Message msg = processAsyncHandler.obtainMessage();
          msg.what = FINISH_ATTENTION;
          msg.obj = userList;
          processAsyncHandler.sendMessage(msg);
        }
        catch (ServiceException e)
        {
          e.printStackTrace();
          Message msg = processAsyncHandler.obtainMessage();
          msg.what = ATTENTION_BAD_NETWORK;
          processAsyncHandler.sendMessage(msg);
        }

      }
    });
  }
  
  /**
   * 刷新粉丝列表
   * @param sessionId 用户会话id
   * @param userId 用户uid
   */
  private void refreshFuns(final String sessionId, final String userId)
  {
    funsListView.setScrollable(false);
    funsListView.setFocusable(false);
    funsListView.setClickable(false);
    httpManager.submit(new Runnable()
    {
      public void run()
      {
        try
        {
          // Fans counterpart of the follow refresh: page 1 with countPerPage rows, answered by
          // FINISH_FUNS or FUNS_BAD_NETWORK.
          ArrayList<UserEntity> userList = service.invokeFans(sessionId, userId,
              countPerPage, 1);
          Message msg = processAsyncHandler.obtainMessage();
          msg.what = FINISH_FUNS;
          msg.obj = userList;
          processAsyncHandler.sendMessage(msg);
        }
        catch (ServiceException e)
        {
          e.printStackTrace();
          Message msg = processAsyncHandler.obtainMessage();
          msg.what = FUNS_BAD_NETWORK;
          processAsyncHandler.sendMessage(msg);
        }

      }
    });
  }
  
  /**
   * 加载关注信息
   * @param sessionId 用户会话id
   * @param userId 用户uid
   */
  private void loadRefreshFollowsData(final String sessionId,final String userId)
  {
    // Lets only one load-more request run at a time for the follow list. A non-empty appended
    // page or a refresh sets the flag back to true. After an empty page or a failure, later
    // scrolls to the bottom go straight to NOT_ATTENTION_DATA until a refresh.
    if (isFreshFollows)
    {
      // The gate is closed and the page number advanced on the main thread before the task is
      // submitted. For example, after a refresh the page is 1, so this request asks for page 2,
      // and if it returns rows the next load-more asks for page 3.
      isFreshFollows = false;
      currentFollowsPage++;
      attentionListView.setScrollable(false);
      attentionListView.setFocusable(false);
      attentionListView.setClickable(false);
      httpManager.submit(new Runnable()
      {
        public void run()
        {
          try
          {
            // The task reads currentFollowsPage when it runs, not when it was submitted.
            ArrayList<UserEntity> userList = service.invokeFollows(sessionId, userId,
                countPerPage, currentFollowsPage);
            // A page with at least one row is appended. An empty page is taken as the end of the
            // list.
            if (userList.size() > 0)
            {
              Message msg = processAsyncHandler.obtainMessage();
              msg.what = FINISH_ATTENTION_ADD;
              msg.obj = userList;
              processAsyncHandler.sendMessage(msg);
            }
            else
            {
              Message msg = processAsyncHandler.obtainMessage();
              msg.what = NOT_ATTENTION_DATA;
              processAsyncHandler.sendMessage(msg);
            }

          }
          catch (ServiceException e)
          {
            e.printStackTrace();
            Message msg = processAsyncHandler.obtainMessage();
            msg.what = ATTENTION_BAD_NETWORK;
            processAsyncHandler.sendMessage(msg);
          }

        }
      });

    }
    else
    {
      // With the gate closed, no request is sent. The no-data code is posted at once, which also
      // unlocks the list through the handler.
      Message msg = processAsyncHandler.obtainMessage();
      msg.what = NOT_ATTENTION_DATA;
      processAsyncHandler.sendMessage(msg);
    }
    
  }
  
  /**
   * 加载粉丝信息
   * @param sessionId 用户会话id
   * @param userId 用户uid
   */
  private void loadRefreshFunsData(final String sessionId, final String userId)
  {
    // Same single-request rule as the follow list. FINISH_FUNS_ADD and FINISH_FUNS set isFreshFuns
    // back to true.
    if (isFreshFuns)
    {
      // Closes the fans gate and advances currentFunsPage before submitting, exactly as the follow
      // load-more does.
      isFreshFuns = false;
      currentFunsPage++;
      funsListView.setScrollable(false);
      funsListView.setFocusable(false);
      funsListView.setClickable(false);

      httpManager.submit(new Runnable()
      {
        public void run()
        {
          try
          {
            ArrayList<UserEntity> userList = service.invokeFans(sessionId, userId,
                countPerPage, currentFunsPage);
            // Rows are appended through FINISH_FUNS_ADD. An empty page posts NOT_FUNS_DATA and
            // leaves isFreshFuns false.
            if (userList.size() > 0)
            {
              Message msg = processAsyncHandler.obtainMessage();
              msg.what = FINISH_FUNS_ADD;
              msg.obj = userList;
              processAsyncHandler.sendMessage(msg);
            }
            else
            {
              Message msg = processAsyncHandler.obtainMessage();
              msg.what = NOT_FUNS_DATA;
              processAsyncHandler.sendMessage(msg);
            }

          }
          catch (ServiceException e)
          {
            e.printStackTrace();
            Message msg = processAsyncHandler.obtainMessage();
            msg.what = FUNS_BAD_NETWORK;
            processAsyncHandler.sendMessage(msg);
          }

        }
      });
    }
    else
    {
      // A load-more that the gate skips is answered right away with NOT_FUNS_DATA, so the list is
      // still unlocked.
      Message msg = processAsyncHandler.obtainMessage();
      msg.what = NOT_FUNS_DATA;
      processAsyncHandler.sendMessage(msg);
    }
  }
}

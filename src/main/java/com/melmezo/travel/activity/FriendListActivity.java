/*
 * Lists the friends of one bound social account, picked by the int "type" extra, as matching users
 * of this app, with pull-to-refresh and load-more. Each fetch runs as a task on HttpTaskManager.
 * The task reads one page from the site's API, parses it into SnsUser objects and joins their ids
 * with commas. It sends them with the session id and a site tag to TravelService.invokeSiteFriend,
 * and the UserEntity list it gets back is shown through FunsListAdapter. Refresh resets the page
 * fields and replaces the list; load-more advances them and appends. The isRefresh and isLoadMore
 * flags keep one fetch of each kind running, and the list is disabled until the fetch ends on the
 * UI thread.
 */
package com.melmezo.travel.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import com.melmezo.travel.R;
import com.melmezo.travel.common.adapter.FriendListAdapter;
import com.melmezo.travel.common.adapter.FunsListAdapter;
import com.melmezo.travel.common.share.Share;
import com.melmezo.travel.common.share.ShareBindManager;
import com.melmezo.travel.common.share.ShareURL;
import com.melmezo.travel.common.share.ShareUils;
import com.melmezo.travel.common.share.SnsUser;
import com.melmezo.travel.service.TravelService;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.entity.UserEntity;
import com.melmezo.travel.service.net.HttpTaskManager;
import com.melmezo.travel.views.xlistview.XListView;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class FriendListActivity extends BaseActivity
{

  /**
   * Key of the int extra that chooses the site; onCreate reads it with a default of 0, which
   * matches no site branch.
   */
  public static final String TYPE = "type";
  public static final int NAME = 1;
  /**
   * Only 10, 11, 13 and 15 select a site in initSiteAndUid, the fetch switches and
   * compareSnsUserAndUserEntity.
   */
  private int type = 0;
  private ArrayList<SnsUser> list;
  private FriendListAdapter adapter;
  private XListView listView;
  private EditText editText;
  private Button cancel;
  private Share share;
  private ProgressDialog pd;
  private ShareBindManager shareBindManager;

  private TravelService travelService;
  private CommonPreferenceDAO dao;
  /**
   * The site tag passed to every invokeSiteFriend call; initSiteAndUid sets it, and it keeps its
   * initial value for any other type.
   */
  private String site = "";
  private String uid = "";
  /**
   * Read once in onCreate from the preferences DAO, then used by the adapter and by every
   * invokeSiteFriend call.
   */
  private String sessionId;
  /**
   * Built with the activity on the main thread, so it posts to the main looper; it is handed to
   * FriendListAdapter.
   */
  private Handler handler = new Handler();

  private boolean hasMore = true;

  private static final int QQ_PER_PAGE_COUNT = 30;
  private static final int SINA_PRE_PAGE_COUNT = 200;

  /**
   * Sina paging uses a cursor, not a page number: refresh sends 0, and afterwards this holds the
   * reply's next_cursor.
   */
  private int sinaPerPageCount = SINA_PRE_PAGE_COUNT;
  private int sinaPageIndex = 0;

  /**
   * Renren pages of 50, numbered from 1; each load-more raises the number before its request.
   */
  private int renrenPerPageCount = 50;
  private int renrenPageIndex = 1;

  /**
   * QQ pages of 30; each load-more raises the page number by one.
   */
  private int qqPerPageCount = QQ_PER_PAGE_COUNT;
  private int qqPageIndex = 0; // 从0开始

  /**
   * Douban pages of 20; load-more turns the page number into an entry offset.
   */
  private int doubanPerPageCount = 20;
  private int doubanPageIndex = 0;

  private FunsListAdapter userAdapter;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Must come before the findViewById calls below, which find nothing without the layout.
    setContentView(R.layout.friend_list_activity);
    type = getIntent().getIntExtra(TYPE, 0);
    shareBindManager = new ShareBindManager(this);
    // Set before FriendListAdapter and refreshThirdFriend use it; the field is declared further
    // down the class.
    taskManager = HttpTaskManager.getInstance();

    List<SnsUser> users = new ArrayList<SnsUser>();
    // Sets site and uid from the bound accounts; it must run before the first refresh, which reads
    // site.
    initSiteAndUid();
    adapter = new FriendListAdapter(users, this, taskManager, handler, type);
    listView = (XListView) findViewById(R.id.frined_listview);
    editText = (EditText) findViewById(R.id.friend_list_search_edit);
    cancel = (Button) findViewById(R.id.friend_list_search_cancel);

    // The bound account for this type supplies accessToken, uid and userName to every request,
    // read from the worker thread.
    share = shareBindManager.getBindShare(type);
    travelService = new TravelService();
    dao = new CommonPreferenceDAO(this);
    sessionId = dao.getSessionId();
    ArrayList<UserEntity> useList = new ArrayList<UserEntity>();
    // Starts empty; refresh replaces its contents and load-more appends to them.
    userAdapter = new FunsListAdapter(this, useList, mHandler, sessionId, dao.getLoginUserId(),
        httpManager);

    listView.setAdapter(userAdapter);

    // Installs the pull and item listeners and sets userAdapter again, the same adapter set just
    // above.
    renderListView();

    // NAME (1) skips the first fetch. Pull-to-refresh and load-more still call the same methods,
    // which fetch nothing for a type outside 10, 11, 13 and 15 and only stop their indicators.
    if (type != NAME)
    {
      refreshThirdFriend();
    }
    cancel.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        finish();
      }
    });
    editText.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {

      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {

      }

      @Override
      public void afterTextChanged(Editable s)
      {
        // Each edit passes the whole current text to the filter of adapter, the FriendListAdapter
        // built in this method.
        adapter.getFilter().filter(s.toString());
      }
    });
  }

  private void renderListView()
  {
    // Scrolling, refresh and load-more are turned on here; diableXListView and enableXListView
    // then toggle scrolling, focus and clicks around each fetch.
    listView.setScrollable(true);
    listView.setPullLoadEnable(true);
    listView.setPullRefreshEnable(true);
    listView.setAdapter(userAdapter);

    listView.setXListViewListener(new XListView.IXListViewListener()
    {
      @Override
      public void onRefresh(XListView xListView)
      {

        // A pull during a running refresh submits a task that returns at once, because of
        // isRefresh.
        refreshThirdFriend();
      }

      @Override
      public void onLoadMore(XListView xListView)
      {

        // A pull during a running load-more does nothing, because of isLoadMore.
        loadMoreThirdFriend();
      }
    });

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // the list header takes position 0
        int tempPos = position;
        if (position > 0)
        {
          tempPos = position - 1;
        }

        Intent intent = new Intent();
        // Example: position 3 opens item 2 of userAdapter, and position 0 also opens item 0; the
        // extra carries that UserEntity's id.
        intent.putExtra("userId", ((UserEntity) userAdapter.getItem(tempPos)).getId());
        intent.setClass(FriendListActivity.this, UserHomeActivity.class);
        startActivity(intent);
      }
    });

  }

  /**
   * Cleared by a refresh task when it starts and set again on the UI thread when it ends, so a
   * refresh submitted meanwhile leaves the list alone.
   */
  private boolean isRefresh = true;

  private HttpTaskManager taskManager;

  /**
   * Replaced with a new buffer by each getUids call.
   */
  private StringBuffer uids;

  private void refreshThirdFriend()
  {
    taskManager.submit(new Runnable()
    {
      public void run()
      {
        // Tested on the worker thread after submission, while isLoadMore is tested on the UI
        // thread before submitting.
        if (isRefresh)
        {
          isRefresh = false;
          runOnUiThread(new Runnable()
          {
            public void run()
            {
              diableXListView(listView);
            }
          });
          // Collects the parsed friends for the Sina and QQ branches; Renren and Douban build
          // their own lists.
          ArrayList<SnsUser> firstList = new ArrayList<SnsUser>();
          switch (type)
          {
          case 10: // Sina

            // Reset so a refresh always asks for the first page. The reply's next_cursor is then
            // kept; optInt gives 0 when the key is absent, which stops Sina load-more. Example:
            // next_cursor 200 makes the next load-more ask for cursor 200.
            sinaPageIndex = 0;
            try
            {
              String result = ShareUils.getData(ShareURL.getSinaFriendUrl(share.accessToken,
                  share.uid, share.userName, sinaPerPageCount + "", sinaPageIndex + ""));
              JSONObject obj = new JSONObject(result);
              sinaPageIndex = obj.optInt("next_cursor");
              JSONArray jsonArray = obj.getJSONArray("users");
              for (int i = 0; i < jsonArray.length(); i++)
              {
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                SnsUser snsUser = new SnsUser();
                // optLong gives 0 for a missing id, so such a user adds "0" to the id list.
                snsUser.id = jsonObject.optLong("id") + "";
                snsUser.name = jsonObject.optString("screen_name");
                snsUser.smallImageUrl = jsonObject.optString("profile_image_url");
                firstList.add(snsUser);
              }
              String uids = getUids(firstList);
              // The users returned here, not the SnsUser list, are what the screen shows.
              final ArrayList<UserEntity> resetList = travelService.invokeSiteFriend(sessionId, site,
                  uids);
              // The adapter's list is replaced on the UI thread, before notifyDataSetChanged there.
              runOnUiThread(new Runnable()
              {
                public void run()
                {
                  userAdapter.setFunsList(resetList);
                }
              });
            }
            catch (Exception e)
            {

              // A failure in the fetch, the parsing or the lookup skips setFunsList, so the old
              // users stay; the UI is still re-enabled below.
              e.printStackTrace();

            }
            // Posted after any setFunsList above, and UI-thread posts run in order. It clears the
            // refresh flag, stops both indicators and redraws.
            runOnUiThread(new Runnable()
            {
              public void run()
              {
                isRefresh = true;
                enableXListView(listView);
                userAdapter.notifyDataSetChanged();
              }
            });
            break;
          case 11: // Renren
            ArrayList<SnsUser> renrenFirstList = new ArrayList<SnsUser>();
            // Renren pages count from 1; refresh asks for the first.
            renrenPageIndex = 1;
            try
            {
              String url = "https://api.renren.com/restserver.do";
              // Renren takes a POST to a fixed REST endpoint with parameters from
              // getRenRenFriendUrl; the reply is a bare JSON array, not an object.
              String result = ShareUils.postData(url, ShareURL.getRenRenFriendUrl(
                  share.accessToken, renrenPageIndex + "", renrenPerPageCount + ""));
              JSONArray jsonArray = new JSONArray(result);
              for (int i = 0; i < jsonArray.length(); i++)
              {
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                SnsUser snsUser = new SnsUser();
                snsUser.id = jsonObject.optString("id");
                snsUser.name = jsonObject.optString("name");
                snsUser.smallImageUrl = jsonObject.optString("headurl");
                renrenFirstList.add(snsUser);
              }
              String uids = getUids(renrenFirstList);
              final ArrayList<UserEntity> resetList = travelService.invokeSiteFriend(sessionId, site,
                  uids);
              runOnUiThread(new Runnable()
              {
                public void run()
                {
                  userAdapter.setFunsList(resetList);
                }
              });
            }
            catch (Exception e)
            {

              e.printStackTrace();

            }
            runOnUiThread(new Runnable()
            {
              public void run()
              {
                isRefresh = true;
                enableXListView(listView);
                userAdapter.notifyDataSetChanged();
              }
            });
            break;
          case 13: // QQ
            try
            {
              qqPageIndex = 0;
              String result = ShareUils.getData(ShareURL.getQQFriendUrl(share.accessToken,
                  share.uid, qqPerPageCount, qqPageIndex));
              System.out.println("qq:" + result);
              JSONObject jsonObject = new JSONObject(result);
              // Only a ret of 0 is parsed; the users sit in data.info, with data held as a string
              // that is parsed a second time. Any other ret leaves the list unchanged, and it is
              // still re-enabled below.
              if (jsonObject.optInt("ret") == 0)
              {
                String data = jsonObject.optString("data");
                jsonObject = new JSONObject(data);
                JSONArray jsonArray = jsonObject.getJSONArray("info");
                for (int i = 0; i < jsonArray.length(); i++)
                {
                  JSONObject jobj = (JSONObject) jsonArray.get(i);
                  SnsUser snsUser = new SnsUser();
                  // getString throws when openid is absent, which sends the whole page to the
                  // catch block.
                  snsUser.id = jobj.getString("openid");
                  snsUser.name = jobj.optString("nick");
                  snsUser.accout = jobj.optString("name");
                  // The head value gets "/30" appended as it stands.
                  snsUser.smallImageUrl = jobj.optString("head") + "/30";
                  firstList.add(snsUser);
                }
                String uids = getUids(firstList);
                final ArrayList<UserEntity> resetList = travelService.invokeSiteFriend(sessionId, site,
                    uids);
                runOnUiThread(new Runnable()
                {
                  public void run()
                  {
                    userAdapter.setFunsList(resetList);
                  }
                });
              }

            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
            runOnUiThread(new Runnable()
            {
              public void run()
              {
                isRefresh = true;
                enableXListView(listView);
                userAdapter.notifyDataSetChanged();
              }
            });
            break;
          case 15: // Douban
            doubanPageIndex = 0;
            try
            {
              // The first Douban page is requested with start-index 0 and max-results 20; the XML
              // reply is parsed by getDoubanFriendList.
              String result = ShareUils.getData("http://api.douban.com/people/" + share.uid
                  + "/contacts?start-index=" + doubanPageIndex + "&max-results="
                  + doubanPerPageCount);
              ArrayList<SnsUser> doubanList = getDoubanFriendList(result);
              String uids = getUids(doubanList);
              final ArrayList<UserEntity> resetList = travelService.invokeSiteFriend(sessionId, site,
                  uids);
              runOnUiThread(new Runnable()
              {
                public void run()
                {
                  userAdapter.setFunsList(resetList);
                }
              });
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
            runOnUiThread(new Runnable()
            {
              public void run()
              {
                isRefresh = true;
                enableXListView(listView);
                userAdapter.notifyDataSetChanged();
              }
            });
            break;
          // Types outside the four sites fetch nothing; this only resets the flag and stops the
          // indicators, without notifyDataSetChanged.
          default:
            runOnUiThread(new Runnable()
            {
              public void run()
              {
                isRefresh = true;
                enableXListView(listView);
              }
            });
            break;
          }
        }
      }
    });
  }

  private boolean isLoadMore = true;

  private void loadMoreThirdFriend()
  {
    // Tested and cleared on the UI thread before the task is submitted, so a second pull while a
    // page loads returns at once.
    if (isLoadMore)
    {
      // Recomputes site and uid from the bound accounts on every load-more.
      initSiteAndUid();
      isLoadMore = false;
      // Called directly because this runs on the UI thread; the refresh path posts the same call
      // from its worker.
      diableXListView(listView);
      taskManager.submit(new Runnable()
      {
        public void run()
        {
          ArrayList<SnsUser> moreList = new ArrayList<SnsUser>();
          switch (type)
          {
          case 10: // Sina
            // A next_cursor of 0 means the last page is shown already; cursor 0 would give the
            // first page again.
            if (sinaPageIndex != 0)
            {
              try
              {
                String result = ShareUils.getData(ShareURL.getSinaFriendUrl(share.accessToken,
                    share.uid, share.userName, sinaPerPageCount + "", sinaPageIndex + ""));

                JSONObject obj = new JSONObject(result);
                sinaPageIndex = obj.optInt("next_cursor");
                JSONArray jsonArray = obj.getJSONArray("users");
                for (int i = 0; i < jsonArray.length(); i++)
                {
                  JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                  SnsUser snsUser = new SnsUser();
                  snsUser.id = jsonObject.optLong("id") + "";
                  snsUser.name = jsonObject.optString("screen_name");
                  snsUser.smallImageUrl = jsonObject.optString("profile_image_url");
                  moreList.add(snsUser);
                }
                String uids = getUids(moreList);
                final ArrayList<UserEntity> addList = travelService.invokeSiteFriend(sessionId, site,
                    uids);
                runOnUiThread(new Runnable()
                {
                  public void run()
                  {
                    // Posted before the block below, so notifyDataSetChanged sees the appended
                    // users.
                    userAdapter.addNextData(addList);
                  }
                });

              }
              catch (Exception e)
              {
                e.printStackTrace();
              }
            }
            // Runs whether or not a page was fetched, so the load-more indicator always stops.
            runOnUiThread(new Runnable()
            {
              public void run()
              {
                isLoadMore = true;
                enableXListView(listView);
                userAdapter.notifyDataSetChanged();
              }
            });
            break;
          case 11: // Renren
            try
            {
              // Raised before the request and not lowered if it fails. Example: after refresh it
              // is 1, so the first load-more asks for page 2 of 50.
              renrenPageIndex += 1;
              String url = "https://api.renren.com/restserver.do";
              String result = ShareUils.postData(url, ShareURL.getRenRenFriendUrl(
                  share.accessToken, renrenPageIndex + "", renrenPerPageCount + ""));
              JSONArray jsonArray = new JSONArray(result);
              for (int i = 0; i < jsonArray.length(); i++)
              {
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                System.out.println("renren:" + jsonObject);
                SnsUser snsUser = new SnsUser();
                snsUser.id = jsonObject.optString("id");
                snsUser.name = jsonObject.optString("name");
                snsUser.smallImageUrl = jsonObject.optString("headurl");
                moreList.add(snsUser);
              }
              String uids = getUids(moreList);
              final ArrayList<UserEntity> addList = travelService.invokeSiteFriend(sessionId, site, uids);
              runOnUiThread(new Runnable()
              {
                public void run()
                {
                  userAdapter.addNextData(addList);
                }
              });
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
            runOnUiThread(new Runnable()
            {
              public void run()
              {
                isLoadMore = true;
                enableXListView(listView);
                userAdapter.notifyDataSetChanged();
              }
            });
            break;
          case 13: // QQ
            try
            {
              // Example: refresh leaves 0, so the first load-more asks for page 1 with 30 per
              // page.
              qqPageIndex += 1;
              String result = ShareUils.getData(ShareURL.getQQFriendUrl(share.accessToken,
                  share.uid, qqPerPageCount, qqPageIndex));
              System.out.println("qq:" + result);
              JSONObject jsonObject = new JSONObject(result);
              if (jsonObject.optInt("ret") == 0)
              {
                String data = jsonObject.optString("data");
                jsonObject = new JSONObject(data);
                JSONArray jsonArray = jsonObject.getJSONArray("info");
                for (int i = 0; i < jsonArray.length(); i++)
                {
                  JSONObject jobj = (JSONObject) jsonArray.get(i);
                  SnsUser snsUser = new SnsUser();
                  snsUser.id = jobj.getString("openid");
                  snsUser.name = jobj.optString("nick");
                  snsUser.accout = jobj.optString("name");
                  snsUser.smallImageUrl = jobj.optString("head") + "/30";
                  moreList.add(snsUser);
                }
                String uids = getUids(moreList);
                final ArrayList<UserEntity> addList = travelService.invokeSiteFriend(sessionId, site,
                    uids);
                runOnUiThread(new Runnable()
                {
                  public void run()
                  {
                    userAdapter.addNextData(addList);
                  }
                });
              }
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
            runOnUiThread(new Runnable()
            {
              public void run()
              {
                isLoadMore = true;
                enableXListView(listView);
                userAdapter.notifyDataSetChanged();
              }
            });
            break;
          case 15: // Douban
            // The Douban index advances by one per load-more. start-index counts entries from 1,
            // so page n starts at entry n * doubanPerPageCount + 1.
            doubanPageIndex += 1;
            try
            {
              // Example: the first load-more has doubanPageIndex 1, giving start-index 21 and
              // max-results 20.
              String url = "http://api.douban.com/people/" + share.uid + "/contacts?start-index="
                  + (doubanPageIndex * doubanPerPageCount + 1) + "&max-results="
                  + +doubanPerPageCount;
              String result = ShareUils.getData(url);
              ArrayList<SnsUser> doubanList = getDoubanFriendList(result);
              String uids = getUids(doubanList);
              final ArrayList<UserEntity> addList = travelService.invokeSiteFriend(sessionId, site, uids);
              runOnUiThread(new Runnable()
              {
                public void run()
                {
                  userAdapter.addNextData(addList);
                }
              });
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
            runOnUiThread(new Runnable()
            {
              public void run()
              {
                isLoadMore = true;
                enableXListView(listView);
                userAdapter.notifyDataSetChanged();
              }
            });
            break;
          default:
            runOnUiThread(new Runnable()
            {
              public void run()
              {
                isLoadMore = true;
                enableXListView(listView);
              }
            });
            break;
          }
        }
      });
    }
  }

  private void initSiteAndUid()
  {
    // Maps the type to a site tag and to the uid of the bound account for that code. Other types
    // leave both fields unchanged.
    switch (type)
    {
    case 10:
      site = "sina";
      uid = shareBindManager.getBindShare(10).uid;
      break;
    case 11:
      site = "xn";
      uid = shareBindManager.getBindShare(11).uid;
      break;
    case 13:
      site = "qq";
      uid = shareBindManager.getBindShare(13).uid;
      break;
    case 15:
      site = "db";
      uid = shareBindManager.getBindShare(15).uid;
      break;
    default:
      break;
    }
  }

  /**
   * For each site friend, looks for the app user whose site-specific id equals the friend's id,
   * using type as the site code. A match copies the app id, face, name and follow state and ends
   * the inner loop. Each non-matching entity checked first sets invite, so a friend stays invite
   * only when no entity matched; an empty entity list marks every friend invite.
   */
  private void getFriends(List<SnsUser> snsUsers, List<UserEntity> userEntities)
  {
    for (SnsUser snsUser : snsUsers)
    {
      if (userEntities.size() > 0)
      {
        for (UserEntity entity : userEntities)
        {
          if (compareSnsUserAndUserEntity(snsUser, entity, type))
          {
            snsUser.uid = entity.getId();
            snsUser.hostImageUrl = entity.getFace();
            snsUser.hostName = entity.getName();
            snsUser.state = entity.isFollow() ? SnsUser.State.follow : SnsUser.State.notfollow;
            Log.e("snsUser", "is in 517");
            break;
          }
          else
          {
            snsUser.state = SnsUser.State.invite;
          }
        }
      }
      else
      {
        snsUser.state = SnsUser.State.invite;
      }
    }
  }

  /**
   * Site codes other than 10, 11, 13 and 15 give false. snsUser.id must not be null, because
   * equals is called on it.
   */
  private boolean compareSnsUserAndUserEntity(SnsUser snsUser, UserEntity entity, int site)
  {
    boolean result = false;
    switch (site)
    {
    case 10:
      if (snsUser.id.equals(entity.getSinaUserId()))
      {
        result = true;
      }
      else
      {
        result = false;
      }
      break;
    case 11:
      if (snsUser.id.equals(entity.getXnUserId()))
      {
        result = true;
      }
      else
      {
        result = false;
      }
      break;
    case 13:
      if (snsUser.id.equals(entity.getQqUserId()))
      {
        result = true;
      }
      else
      {
        result = false;
      }
      break;
    case 15:
      if (snsUser.id.equals(entity.getDbUserId()))
      {
        result = true;
      }
      else
      {
        result = false;
      }
      break;
    default:
      break;
    }
    return result;
  }

  private String getUids(List<SnsUser> tempList)
  {
    uids = new StringBuffer();
    for (SnsUser sns : tempList)
    {
      uids.append(sns.id).append(",");
    }
    // An empty list leaves the buffer empty, so deleteCharAt(-1) throws
    // StringIndexOutOfBoundsException. In each branch that lands in its catch block and the
    // adapter keeps its old data. Two ids "7" and "9" give "7,9".
    return uids.deleteCharAt(uids.length() - 1).toString();
  }

  /**
   * Holds a name and an image URL; as a non-static inner class, each instance needs an enclosing
   * FriendListActivity.
   */
  public class User
  {
    public String name;
    public String imageUrl;
  }

  private void diableXListView(XListView listview)
  {
    // Acts on the listView field, not on its parameter; scrolling, focus and clicks stay off while
    // a fetch runs.
    listView.setScrollable(false);
    listView.setFocusable(false);
    listView.setClickable(false);
  }

  private void enableXListView(XListView listView)
  {
    // Stops both indicators, so either a refresh or a load-more can end through this one method.
    listView.stopLoadMore();
    listView.stopRefresh();
    listView.setScrollable(true);
    listView.setFocusable(true);
    listView.setClickable(true);
  }

  /**
   * 获取豆瓣的好友列表
   */
  private ArrayList<SnsUser> getDoubanFriendList(String result)
  {
    // Returned even when parsing fails, holding every entry whose end tag was reached before the
    // failure.
    ArrayList<SnsUser> list = new ArrayList<SnsUser>();
    try
    {
      SnsUser user = null;
      XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
      XmlPullParser parser = pullParserFactory.newPullParser();
      parser.setInput(new StringReader(result));
      int event = parser.getEventType();
      while (event != XmlPullParser.END_DOCUMENT)
      {
        switch (event)
        {
        case XmlPullParser.START_DOCUMENT:
          System.out.println("start_document");
          break;
        case XmlPullParser.START_TAG:
          // A new SnsUser opens at each entry start tag. id, title and link tags count only while
          // one is open, so feed-level tags before the first entry are ignored.
          if ("entry".equals(parser.getName()))
          {
            user = new SnsUser();
          }
          if (user != null)
          {
            if ("id".equals(parser.getName()))
            {
              String id = parser.nextText();
              // Keeps the text after the last "/": ".../people/42" gives "42", and with no slash
              // lastIndexOf returns -1 and the whole text is kept. nextText has already moved the
              // parser to the end tag.
              int index = id.lastIndexOf("/");
              try
              {
                user.id = id.substring(index + 1);
              }
              catch (Exception e)
              {
                e.printStackTrace();
              }
            }
            if ("title".equals(parser.getName()))
            {
              String title = parser.nextText();
              user.name = title;
            }
            if ("link".equals(parser.getName()))
            {
              // Attributes are read by position: the second must equal "icon", and the first is
              // then taken as the image URL.
              String icon = parser.getAttributeValue(1);
              if ("icon".equals(icon))
              {
                user.smallImageUrl = parser.getAttributeValue(0);
              }
            }
          }
          break;
        case XmlPullParser.END_TAG:
          // An entry is added only at its end tag, so one cut off by a parse error is dropped.
          if ("entry".equals(parser.getName()) && user != null)
          {
            list.add(user);
            user = null;
          }
          break;
        default:
          break;
        }
        event = parser.next();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return list;
  }

}

/*
 * Shows one user's home page: header counts, name, avatar, a follow toggle and a list of that
 * user's travels, for the user id passed in the intent. onCreate inflates and wires the views
 * first, then fills them from the local user row, then starts two requests through httpManager.
 * One request saves fresh user info and re-reads it through refreshFromDb. The other stores the
 * travels and hands them to the list adapter. userEntity is shared by the header, the click
 * handlers and the follow listener, and it is reassigned both from the database and from the
 * network. onNewIntent repeats the three loading steps for a new user id.
 */
package com.melmezo.travel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.melmezo.travel.R;
import com.melmezo.travel.common.adapter.UserHomeBonceListAdapter;
import com.melmezo.travel.common.image.ImageLoadView;
import com.melmezo.travel.service.TravelService;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.dao.TravelDAO;
import com.melmezo.travel.service.dao.UserDAO;
import com.melmezo.travel.service.entity.TravelEntity;
import com.melmezo.travel.service.entity.UserEntity;
import com.melmezo.travel.service.exception.ServiceException;

import java.util.ArrayList;

public class UserHomeActivity extends BaseActivity {

    private ImageLoadView userHomeIconImageLoadView;
    private ImageLoadView coverImageLoadView;
    private TextView zujiTextView;
    private TextView zhaopianTextView;
    private TextView fansTextView;
    private ListView userHomeTravelListView;
    private View headerView;
    /**
     * Screen density, used by adjustNamePosition to convert between pixels and dp. It is static,
     * so every instance shares the value last set in onCreate.
     */
    private static float scale;
    private TextView travelCountTextView;
    private TextView userNameTextView;
    private TravelDAO travelDAO;
    /**
     * Id of the user whose page is shown. It comes from the "userId" extra and is replaced in
     * onNewIntent.
     */
    private String userId;
    private TravelService service;
    private UserHomeBonceListAdapter adapter;
    private UserDAO userDAO;
    private ImageButton followImageButton;
    private TextView followTextView;
    private ScrollView userHomeScrollView;
    /**
     * Current view of the shown user. It stays null until a local row or a fetched record exists,
     * and the follow and track handlers check for that.
     */
    private UserEntity userEntity;
    /**
     * Supplies the login flag, the logged-in user id and the session id that the requests send.
     */
    CommonPreferenceDAO preferenceDAO;

    /**
     * initView must run before refreshFromDb, because refreshFromDb writes into the views that
     * initView looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_home);
        // For example, a density of 2.0 means one dp is two pixels.
        scale = getResources().getDisplayMetrics().density;
        travelDAO = new TravelDAO(this);
        userDAO = new UserDAO(this);
        userId = getIntent().getStringExtra("userId");
        System.out.println("userId" + userId);
        service = new TravelService();
        preferenceDAO = new CommonPreferenceDAO(this);
        initView();
        refreshFromDb();
        initUserInfo();
        initUserTravels();
    }

    /**
     * Reads the user row for userId from the local database and, if one exists, fills the header,
     * the counts and the follow control from it. A missing row leaves the views as they are.
     */
    private void refreshFromDb() {
        if (TextUtils.isEmpty(userId)) {
            finish();
        }
        userEntity = userDAO.getOne(null, "id = ?", new String[] { userId });
        if (userEntity != null) {
            userHomeIconImageLoadView.setImageUrl(userEntity.getFace(), mHandler);
            // Runs before the name is set, and it measures userEntity's name rather than the
            // TextView's current text.
            adjustNamePosition();
            userNameTextView.setText(userEntity.getName());
            zujiTextView.setText("足迹\n" + userEntity.getTrackCount());
            zhaopianTextView.setText("照片\n" + userEntity.getPhotoCount());
            fansTextView.setText("粉丝\n" + userEntity.getFanCount());
            travelCountTextView.setText(userEntity.getTravelCount() + "个旅行纪念册");
            // The button background and label show the action a tap will take, so a followed user
            // shows the unfollow state.
            if (userEntity.isFollow()) {
                followImageButton.setBackgroundResource(R.drawable.mine_unfollowbt);
                followTextView.setText("取消关注");
            } else {
                followImageButton.setBackgroundResource(R.drawable.mine_followbt);
                followTextView.setText("关注");
            }
        }

    }

    /**
     * Looks up every view, picks a random cover and attaches all click listeners. The list starts
     * empty and is filled later by initUserTravels.
     */
    private void initView() {
        userHomeTravelListView = (ListView) findViewById(R.id.userHomeTravelListView);
        headerView = LayoutInflater.from(this).inflate(R.layout.mine_header, null);
        // The header is added as a non-selectable row, so it takes adapter position 0 and moves
        // every travel row down by one.
        userHomeTravelListView.addHeaderView(headerView, null, false);
        zujiTextView = (TextView) headerView.findViewById(R.id.zujiTextView);
        zhaopianTextView = (TextView) headerView.findViewById(R.id.zhaopianTextView);
        fansTextView = (TextView) headerView.findViewById(R.id.fansTextView);
        userNameTextView = (TextView) headerView.findViewById(R.id.nameTextView);
        travelCountTextView = (TextView) headerView.findViewById(R.id.travelCountTextView);
        userHomeIconImageLoadView = (ImageLoadView) headerView.findViewById(R.id.faceImageLoadView);
        coverImageLoadView = (ImageLoadView) headerView.findViewById(R.id.coverImageLoadView);
        // Math.random() is below 1, so the product is below 2.99 and truncates to 0, 1 or 2, which
        // picks one of three covers. For example, 0.7 gives 2.093, which becomes 2.
        int pos = (int) (Math.random() * 2.99);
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
        // The follow controls come from the activity layout, not from the list header.
        followImageButton = (ImageButton) findViewById(R.id.followImageButton);
        followTextView = (TextView) findViewById(R.id.followTextView);

        findViewById(R.id.user_home_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A visitor who is not logged in goes to LoginActivity. Otherwise the message screen opens
        // with the logged-in user's id, the shown user's id as "anOtherUid" and an empty
        // conversation id.
        findViewById(R.id.user_home_msg).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!preferenceDAO.isLogined()) {
                            Intent intent = new Intent(UserHomeActivity.this, LoginActivity.class);
                            UserHomeActivity.this.startActivity(intent);
                        } else {
                            Bundle data = new Bundle();
                            data.putString("userId", preferenceDAO.getLoginUserId());
                            data.putString("anOtherUid", userId);
                            data.putString("conversationId", "");
                            Intent intent = new Intent(UserHomeActivity.this, MsgDetailActivity.class);
                            intent.putExtras(data);
                            UserHomeActivity.this.startActivity(intent);
                        }
                    }
                });

        // The adapter starts with an empty list. initUserTravels later swaps in the fetched
        // travels.
        adapter = new UserHomeBonceListAdapter(this, new ArrayList<TravelEntity>(), mHandler);
        userHomeTravelListView.setAdapter(adapter);
        userHomeTravelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // skip the list header row
                final int pos;
                // Converts a list position into an index in the adapter's data. For example, the
                // first travel row is position 1 and index 0.
                if (position > 0) {
                    pos = position - 1;
                } else {
                    pos = position;
                }
                // The travel's id is the only thing passed to the detail screen.
                TravelEntity entity = adapter.getDataSource().get(pos);
                Intent intent = new Intent(UserHomeActivity.this, TravelDetailSimpleActivity.class);
                intent.putExtra("travelId", entity.getId());
                startActivity(intent);
            }
        });

        // Opens the photo screen for the shown user.
        zhaopianTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.putExtra("userId", userId);
                intent.setClass(UserHomeActivity.this, UserPhotoActivity.class);
                startActivity(intent);
            }
        });

        zujiTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent trackIntent = new Intent();
                trackIntent.putExtra("userId", userId);
                // Without the user's info (none cached, none fetched) the page opens with no face.
                trackIntent.putExtra("userFace", userEntity == null ? null : userEntity.getFace());
                trackIntent.setClass(UserHomeActivity.this, TrackZoneHomeAcitivity.class);
                startActivity(trackIntent);
            }
        });

        // Opens the fan list screen for the shown user.
        fansTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.putExtra("userId", userId);
                i.setClass(UserHomeActivity.this, PersonalFunsActivity.class);
                startActivity(i);
            }
        });

        // The button and the label share one listener, so a tap on either one toggles the follow
        // state.
        followImageButton.setOnClickListener(followListener);
        followTextView.setOnClickListener(followListener);
    }

    /**
     * Sends a follow or unfollow request chosen by userEntity's current flag. The request is
     * submitted to httpManager and its UI updates are posted through mHandler. A visitor who is
     * not logged in is sent to LoginActivity instead.
     */
    private View.OnClickListener followListener = new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                   if (!preferenceDAO.isLogined()) {
                                                       Intent intent = new Intent(UserHomeActivity.this, LoginActivity.class);
                                                       UserHomeActivity.this.startActivity(intent);
                                                   } else if (userEntity != null) {
                                                       // Without the user's info (none cached, none fetched)
                                                       // the follow state is unknown and a tap does nothing.
                                                       // Both controls are disabled while a request is in
                                                       // flight, so a second tap cannot fire a duplicate
                                                       // follow or unfollow call.
                                                       followImageButton.setClickable(false);
                                                       followTextView.setClickable(false);
                                                       // A followed user gets an unfollow request, and
                                                       // anyone else gets a follow request.
                                                       if (userEntity.isFollow()) {
                                                           httpManager.submit(new Runnable() {
                                                               @Override
                                                               public void run() {
                                                                   try {
                                                                       boolean ret = service.invokeUnFollow(preferenceDAO.getSessionId(), userId);
                                                                       // If the service returns false, nothing changes and
                                                                       // no message is shown. The controls are still
                                                                       // re-enabled by the finally block.
                                                                       if (ret) {
                                                                           mHandler.post(new Runnable() {

                                                                               @Override
                                                                               public void run() {
                                                                                   followImageButton.setBackgroundResource(R.drawable.mine_followbt);
                                                                                   followTextView.setText("关注");
                                                                                   // Flipping the local flag makes the next tap send
                                                                                   // the opposite request without reloading the user.
                                                                                   userEntity.setFollow(false);
                                                                               }
                                                                           });
                                                                       }
                                                                   } catch (Exception e) {
                                                                       // Any exception from the request shows the
                                                                       // network_bad message, and the follow state is left
                                                                       // unchanged.
                                                                       mHandler.post(new Runnable() {
                                                                           @Override
                                                                           public void run() {
                                                                               Toast.makeText(UserHomeActivity.this, R.string.network_bad, Toast.LENGTH_SHORT).show();
                                                                           }
                                                                       });

                                                                   } finally {
                                                                       // Runs on every outcome, so the controls are always
                                                                       // clickable again once the request ends.
                                                                       followImageButton.setClickable(true);
                                                                       followTextView.setClickable(true);
                                                                   }
                                                               }
                                                           });
                                                       } else {
                                                           httpManager.submit(new Runnable() {
                                                               @Override
                                                               public void run() {
                                                                   try {
                                                                       boolean ret = service.invokeFollow(preferenceDAO.getSessionId(), userId);
                                                                       if (ret) {
                                                                           mHandler.post(new Runnable() {
                                                                               @Override
                                                                               public void run() {
                                                                                   followImageButton.setBackgroundResource(R.drawable.mine_unfollowbt);
                                                                                   followTextView.setText("取消关注");
                                                                                   userEntity.setFollow(true);
                                                                               }
                                                                           });
                                                                       }
                                                                   } catch (Exception e) {
                                                                       mHandler.post(new Runnable() {
                                                                           @Override
                                                                           public void run() {
                                                                               Toast.makeText(UserHomeActivity.this, R.string.network_bad, Toast.LENGTH_SHORT).show();
                                                                           }
                                                                       });
                                                                   } finally {
                                                                       followImageButton.setClickable(true);
                                                                       followTextView.setClickable(true);
                                                                   }
                                                               }
                                                           });
                                                       }
                                                   }
                                               }
                                           };

    /**
     * Fetches the user's info, saves it to the database and then refreshes the header from the
     * database. If a ServiceException occurs, userEntity keeps its earlier value, and when that
     * value is non-null the header is still refreshed from the stored row.
     */
    private void initUserInfo() {
        httpManager.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    userEntity = service.invokeUserInfo(preferenceDAO.getSessionId(), userId);
                    // The record is stored first, because refreshFromDb reads from the database
                    // and not from this object.
                    userDAO.insert(userEntity);
                } catch (ServiceException e) {
                    e.printStackTrace();
                }
                // A null result with no earlier local row skips the refresh, and the header keeps
                // its empty or default contents.
                if (userEntity != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshFromDb();
                        }
                    });
                }
            }
        });

    }

    /**
     * Fetches the shown user's travels, stores them locally, then replaces the adapter's data and
     * the count text. On a ServiceException the list stays as it was.
     */
    private void initUserTravels() {
        httpManager.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final ArrayList<TravelEntity> travelList = service.invokeTravels(userId, 10, 1);
                    for (TravelEntity entity : travelList) {
                        // Every fetched travel is marked with state 0 before it is inserted.
                        entity.setState(0);
                    }
                    travelDAO.insert(travelList);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.setDataSource(travelList);
                            adapter.notifyDataSetChanged();
                            // Replaces the count that refreshFromDb set from the user record with
                            // the size of the fetched list. Whichever of the two runs last decides
                            // the text.
                            travelCountTextView.setText(travelList.size() + "个旅行纪念册");
                        }
                    });
                } catch (ServiceException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sets right padding on the name so that short names sit a fixed amount off-centre, and names
     * wider than 65 dp get no padding. The name's width is measured in pixels and converted to dp.
     * Nothing happens when the user is missing or the name is empty.
     */
    private void adjustNamePosition() {
        if (userEntity != null && !TextUtils.isEmpty(userEntity.getName())) {
            TextPaint textPaint = userNameTextView.getPaint();
            float widthpx = textPaint.measureText(userEntity.getName());
            // Converts to dp and rounds to the nearest whole number. For example, 81 px at density
            // 2 is 40.5, plus 0.5 makes 41 dp.
            int width = (int) (widthpx / scale + 0.5f);
            int threshold = 55;
            if (width <= threshold) {
                // Integer division here: a 41 dp name gives (55 - 41) / 2 + 10 = 17 dp, which is
                // 34 px at density 2.
                int right = (threshold - width) / 2 + 10;
                userNameTextView.setPadding(0, 0, (int) (right * scale), 0);
            } else if (width > threshold && width <= 65) {
                // Padding shrinks as the name widens. For example, 60 dp gives 10 - 5 / 2 = 8 dp,
                // and 65 dp gives 5 dp.
                int right = 10 - (width - threshold) / 2;
                userNameTextView.setPadding(0, 0, (int) (right * scale), 0);
            } else {
                // Names wider than 65 dp get no padding at all.
                userNameTextView.setPadding(0, 0, 0, 0);
            }
        }
    }

    /**
     * Handles the case where a new intent reaches an existing instance of this activity. It takes
     * the new user id and repeats the database refresh and both fetches, which replace the header
     * and the travel list.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        userId = intent.getStringExtra("userId");
        refreshFromDb();
        initUserInfo();
        initUserTravels();
        super.onNewIntent(intent);
    }
}

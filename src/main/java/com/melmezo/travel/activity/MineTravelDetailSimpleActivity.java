/*
 * Shows one of the signed-in user's own travels: a cover and title page, and a list of its
 * records, held in a ViewFlipper. The travel is chosen by the last-edit travel id kept in
 * CommonPreferenceDAO. onCreate finds the travel and user, then calls initView, initEditorView and
 * initData. initData fetches the records on httpManager and may replace the local copies, then
 * posts the new list through mHandler. onResume reads the travel and its records again from the
 * database, jumps to a newly inserted record and saves the current row in the static Rowposition.
 * A slide-in editor panel opens the editing screens, and sharing is allowed only once the travel's
 * status is "2"; until then dialog() asks to set it.
 */
package com.melmezo.travel.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.melmezo.travel.R;
import com.melmezo.travel.common.adapter.TravelDetailListAdapter;
import com.melmezo.travel.common.image.ImageLoadView;
import com.melmezo.travel.common.update.TravelUpdateService;
import com.melmezo.travel.service.TravelService;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.dao.RecordDAO;
import com.melmezo.travel.service.dao.TravelDAO;
import com.melmezo.travel.service.dao.UserDAO;
import com.melmezo.travel.service.entity.RecordEntity;
import com.melmezo.travel.service.entity.TravelEntity;
import com.melmezo.travel.service.entity.UserEntity;
import com.melmezo.travel.utils.ImageUtils;
import com.melmezo.travel.utils.StringUtils;
import com.melmezo.travel.utils.ToastUtil;
import com.melmezo.travel.views.CommonPlusxView;
import com.melmezo.travel.views.DeleteTravelDialog;
import com.melmezo.travel.views.LoadingDialog;
import com.melmezo.travel.views.MineTravelDragListView;
import com.melmezo.travel.views.PhotoDialog;

import java.util.ArrayList;

/**
 * <p>
 * 攻略详细界面
 * </p>
 */
public class MineTravelDetailSimpleActivity extends BaseActivity {
    private TextView detail_author_time_count_TextView;
    private TextView detail_browser_comment_zan_TextView;
    private TextView detail_title_TextView;

    private ImageButton detail_show_ImageButton;

    private ImageButton detail_share_ImageButton;

    private ImageLoadView detail_usericon_ImageLoadView;
    private ImageLoadView detail_cover_ImageView;

    private ViewFlipper detail_root_ViewFlipper;

    private MineTravelDragListView detail_ListView;

    private RelativeLayout editorView;
    private RelativeLayout editorbgView;

    private LinearLayout commentLinear;

    private LinearLayout zanLinear;

    private LinearLayout shareLinear;
    private RelativeLayout firstprompt;
    private RelativeLayout firstpromptView;

    private ImageButton zanCountImageButton;

    private LoadingDialog loadingDialog;
    private TravelDetailListAdapter detailAdapter;
    /**
     * Read from the "position" intent extra (default 0); the delete entry lowers it by one but
     * never below zero.
     */
    private int position;
    private boolean ifShowPrompt;
    private SharedPreferences promptSharedPreferences;
    private ImageView promptImageView;
    /**
     * Set to true at the end of initView and back to false in onDestroy, so it is true while this
     * screen has been set up and not yet destroyed.
     */
    public static boolean isMineEdit = false;

    private TextView publicTextView; // 公开

    private TravelEntity travelEntity;

    private UserEntity userEntity;

    private TravelService service;

    private boolean isSelf = false; // 编辑、分享按钮
                                    // 当前编辑记录是否属于本人，如果属于本人，返回true

    private boolean isMove = false;

    private TravelDAO travelDAO;
    private RecordDAO recordDAO;
    private UserDAO userDAO;
    private boolean isZaned; // 默认没有点赞

    private CommonPreferenceDAO preferenceDAO;

    /**
     * Static, so other screens can read it. updatePosition writes here the row number of a record
     * near the bottom of the visible list.
     */
    public static int Rowposition = 0;

    /**
     * Rows shown by detailAdapter. refreshFromDb replaces it, and so does the runnable that
     * initData posts; jumpRecord and updatePosition index into it.
     */
    private ArrayList<RecordEntity> recordList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mine_travel_detailsimple);

        detail_author_time_count_TextView = (TextView) findViewById(R.id.detail_author_time_count_TextView);
        detail_browser_comment_zan_TextView = (TextView) findViewById(R.id.detail_browser_comment_zan_TextView);
        detail_title_TextView = (TextView) findViewById(R.id.detal_title_TextView);

        detail_show_ImageButton = (ImageButton) findViewById(R.id.detail_show_ImageButton);

        detail_share_ImageButton = (ImageButton) findViewById(R.id.detail_share_ImageButton);

        detail_usericon_ImageLoadView = (ImageLoadView) findViewById(R.id.detail_usericon_ImageLoadView);
        detail_cover_ImageView = (ImageLoadView) findViewById(R.id.detail_cover_ImageLoadView);

        detail_root_ViewFlipper = (ViewFlipper) findViewById(R.id.detail_root_ViewFlipper);
        detail_ListView = (MineTravelDragListView) findViewById(R.id.detail_ListView);
        editorView = (RelativeLayout) findViewById(R.id.editorView);
        editorbgView = (RelativeLayout) findViewById(R.id.editorbgView);
        commentLinear = (LinearLayout) findViewById(R.id.commentLinear);

        zanLinear = (LinearLayout) findViewById(R.id.zanLinear);
        shareLinear = (LinearLayout) findViewById(R.id.shareLinear);

        zanCountImageButton = (ImageButton) findViewById(R.id.zanCountImageButton);
        firstprompt = (RelativeLayout) findViewById(R.id.firstprompt);
        firstpromptView = (RelativeLayout) findViewById(R.id.firstpromptView);

        promptImageView = (ImageView) findViewById(R.id.promptImageView);

        // The adapter starts with an empty list; refreshFromDb or initData fills it later.
        detailAdapter = new TravelDetailListAdapter(this, new ArrayList<RecordEntity>(), mHandler);

        detail_ListView.setAdapter(detailAdapter);

        loadingDialog = new LoadingDialog(this);

        service = new TravelService();
        travelDAO = new TravelDAO(this);
        userDAO = new UserDAO(this);
        recordDAO = new RecordDAO(this);

        preferenceDAO = new CommonPreferenceDAO(this);
        preferenceDAO.removeLatestCommentEntity();
        position = getIntent().getIntExtra("position", 0);
        Log.i("MineTravelDetailSimpleActivity", "getLastEditTravelId: " + preferenceDAO.getLastEditTravelId());
        // The stored id is first matched as a server id and then as a local id. When only the
        // local id matches, the stored id is replaced by the travel's id, so the later "id = ?"
        // queries in onResume, refreshFromDb and the share handlers find it. When neither matches,
        // the screen finishes and returns before any view is wired.
        travelEntity = travelDAO.getOne(null, "id = ?", new String[] {
                preferenceDAO.getLastEditTravelId()
        });

        if (travelEntity == null) {
            travelEntity = travelDAO.getOne(null, "localId = ?", new String[] {
                    preferenceDAO.getLastEditTravelId()
            });
            if (travelEntity == null) {
                finish();
                return;
            }
            preferenceDAO.setLastEditTravelId(travelEntity.getId());
        }

        // May be null; initView checks it before it reads the face and name.
        userEntity = userDAO.getOne(null, "id = ?", new String[] {
                preferenceDAO.getLoginUserId()
        });

        // initView needs travelEntity and userEntity, so it must come after the lookups above;
        // initData starts the remote fetch last.
        initView();
        initEditorView();
        initData();
    }

    public void initFirstPrompt() {
        // The flag defaults to true, so the guide shows until the user taps it once. The tap
        // commits false, and later visits skip it.
        promptSharedPreferences = getSharedPreferences("promptSharedPreferences", MODE_PRIVATE);
        ifShowPrompt = promptSharedPreferences.getBoolean("showprompt", true);

        if (ifShowPrompt) {
            firstprompt.setVisibility(View.VISIBLE);
            firstpromptView.setVisibility(View.VISIBLE);

            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.guide_travel3);
            int imageheight = bmp.getHeight();

            WindowManager windowManager = getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            int height = display.getHeight();

            int dividerPosition = 0;
            if (detail_ListView.getChildAt(0) != null) {
                dividerPosition = detail_ListView.getChildAt(0).getBottom();
            }

            // The guide is lifted by three eighths of its image height above the bottom of the
            // first list row. For example, a row bottom at 600 px and a 400 px image give a top
            // padding of 600 - 150 = 450.
            int imagePosition = dividerPosition - imageheight * 3 / 8;

            firstpromptView.setPadding(0, imagePosition, 0, 0);
        }

        // The dismiss listener is attached whether or not the guide was shown.
        firstpromptView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firstprompt.setVisibility(View.INVISIBLE);
                firstpromptView.setVisibility(View.INVISIBLE);
                SharedPreferences.Editor editor = promptSharedPreferences.edit();
                editor.putBoolean("showprompt", false);
                editor.commit();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The travel is read again, so a title or cover edited on another screen shows here and
        // dialog() writes back the edited travel.
        travelEntity = travelDAO.getOne(null, "id = ?", new String[] {
                preferenceDAO.getLastEditTravelId()
        });
        detail_title_TextView.setText(travelEntity.getTitle());
        // initView set this height to the screen width minus 20, so the cover URL asks for a
        // square image.
        int side = detail_cover_ImageView.getLayoutParams().height;
        detail_cover_ImageView.setImageUrl(ImageUtils.converImageUrl(side, side, "f", travelEntity.getCover()), mHandler);
        // Local photo and text records are added to the photo and text counts stored on the
        // travel. For example, no local rows with photoCount "3" and textCount "0" give 3, and the
        // record list is shown. A total of zero opens PhotoDialog instead.
        int count = recordDAO.query(null, "travelId = ? and type in (?,?)", new String[] {
                preferenceDAO.getLastEditTravelId(), "photo", "text"
        }, null).size();
        int remoteCount = 0;
        remoteCount = Integer.valueOf(travelEntity.getPhotoCount())
                + Integer.valueOf(travelEntity.getTextCount());
        if (count + remoteCount == 0) {
            // 弹出提示
            new PhotoDialog(MineTravelDetailSimpleActivity.this).show();
        } else {
            detail_root_ViewFlipper.setDisplayedChild(1);
        }

        // refreshFromDb must fill recordList before jumpRecord searches it and updatePosition
        // indexes it.
        refreshFromDb();
        jumpRecord();
        // 恢复时相关数据初始化
        updatePosition();
    }

    public void refreshFromDb() {
        // Records in state "3" are left out of the display. They are sorted by row and then by pos
        // inside a row.
        recordList = recordDAO
                .query(null, "travelId = ? and state <> ? order by row asc, pos asc", new String[] {
                        preferenceDAO.getLastEditTravelId(), "3"
                }, null);
        detailAdapter.setDataSource(recordList);
        detailAdapter.notifyDataSetChanged();
        // The delay gives the list time to lay out its rows, because initFirstPrompt reads the
        // bottom edge of the first child.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initFirstPrompt();
            }
        }, 800);
    }

    private void jumpRecord() {
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        int height = display.getHeight() / 3;
        // The last inserted record id is cleared before the search, so a new record is jumped to
        // only once. An empty id skips the jump.
        String recordId = preferenceDAO.getLastInsertRecordId();
        if (!TextUtils.isEmpty(recordId)) {
            preferenceDAO.clearLastInsertRecordId();
            if (recordId != null) {
                try {
                    if (recordList != null && recordList.size() > 0) {
                        int pos = -1;
                        // Linear search by record id. When the record is found, the list page is
                        // shown and that record is placed one third of the screen height from the
                        // top; for example, a 1920 px screen gives 640 px.
                        for (int i = 0; i < recordList.size(); i++) {
                            if (recordList.get(i).getId().equals(recordId)) {
                                pos = i;
                                break;
                            }
                        }
                        if (-1 != pos) {
                            detail_root_ViewFlipper.setDisplayedChild(1);
                            detail_ListView.setSelectionFromTop(pos, height);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The editor panel is hidden without animation, and the bottom plus view is closed, so
        // neither is still open when the user comes back.
        editorGone();
        CommonPlusxView plusView = (CommonPlusxView)findViewById(R.id.commonBottomPlus);
        plusView.close();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isMineEdit = false;
        // TravelUpdateService is started every time this screen is destroyed.
        startService(new Intent(getApplicationContext(), TravelUpdateService.class));
    }

    private View.OnClickListener shareListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // The status is read from the database rather than from travelEntity, so a status set
            // by dialog() counts at once. A travel without status "2" gets the dialog; a missing
            // row falls through to the share screen.
            TravelEntity entity = travelDAO.getOne(null, "id = ?", new String[] {
                    preferenceDAO.getLastEditTravelId()
            });
            if (entity != null && !entity.getStatus().equals("2")) {
                dialog();
            } else {
                // The extras come from the in-memory travelEntity, which onResume reloads.
                Intent i = new Intent(MineTravelDetailSimpleActivity.this, ShareActivity.class);
                if (travelEntity != null) {
                    i.putExtra("travelId", travelEntity.getId());
                    i.putExtra("travelUserName", travelEntity.getUserName());
                    i.putExtra("travelTitle", travelEntity.getTitle());
                    i.putExtra("travelImg", travelEntity.getCover());
                    startActivity(i);
                }
            }
        }
    };

    /**
     * 编辑页面动画效果（淡现下显）
     */
    private void editorIn() {
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.left_in);
        editorView.setVisibility(View.VISIBLE);
        editorView.startAnimation(animation);

        editorbgView.setVisibility(View.VISIBLE);
        editorbgView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.fade_in));
    }

    /**
     * 编辑页面动画效果（淡现上浮）
     */
    private void editorOut() {
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.right_out);
        editorView.startAnimation(animation);
        // Visibility is set to GONE right after the animation starts, and the animation plays on
        // the view as it hides.
        editorView.setVisibility(View.GONE);
        editorbgView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.fade_out));
        editorbgView.setVisibility(View.GONE);
    }

    /**
     * (编辑)页面隐藏
     */
    private void editorGone() {
        editorView.setVisibility(View.GONE);
        editorbgView.setVisibility(View.GONE);
    }

    /**
     * 分享弹出框
     */
    protected void dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.share_toast_content);
        builder.setTitle(R.string.share_toast_title);
        builder.setPositiveButton(R.string.share_toast_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Status "2" unlocks sharing on the next tap; this dialog does not open the share
                // screen itself. State 1, the same value that makes the comment button show the
                // unsync tip, is kept; any other state becomes 2. The change is written back by
                // id.
                travelEntity.setStatus("2");
                if (travelEntity.getState() != 1) {
                    travelEntity.setState(2);

                }
                travelDAO.update(travelEntity, "id = ?", new String[] {
                        travelEntity.getId()
                });
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.share_toast_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        builder.create().show();

    }

    private void initView() {
        findViewById(R.id.detail_back_ImageButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        detail_share_ImageButton.setOnClickListener(shareListener);

        findViewById(R.id.mineDetailBottomLeftBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.mineBottomMoreBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The same button opens the editor panel or closes it, depending on whether the
                // panel is visible.
                if (editorView.getVisibility() == View.VISIBLE) {
                    editorOut();
                } else {
                    editorIn();
                }
            }
        });

        commentLinear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A user who is not logged in gets dialog 0; a travel in state 1 gets a tip
                // instead of the comment screen.
                if (!preferenceDAO.isLogined()) {
                    showDialog(0);

                } else {
                    if (travelEntity.getState()==1) {
                        ToastUtil.show(getApplicationContext(), R.string.unsync_comment_tip);
                    } else {
                        Intent intent = new Intent(MineTravelDetailSimpleActivity.this,
                                TravelCommentActivity.class);
                        intent.putExtra("travelId", travelEntity.getId());

                        startActivity(intent);
                    }
                }
            }
        });

        // The cover is sized as a square of screen width minus 20. For example, a 1080 px wide
        // screen gives a height of 1060 and a 1060x1060 image request, while the width fills the
        // parent.
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        int windowWidth = wm.getDefaultDisplay().getWidth();
        int width = windowWidth - 20;
        int height = width;
        detail_cover_ImageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height));
        detail_cover_ImageView.setImageResource(R.drawable.home_list_image_bg);
        String imageUrl = ImageUtils.converImageUrl(width, height,
        "f", travelEntity.getCover());
        detail_cover_ImageView.setImageUrl(imageUrl, mHandler);

        detail_title_TextView.setText(travelEntity.getTitle());

        if (userEntity != null) {
            detail_usericon_ImageLoadView.setImageUrl(userEntity.getFace(), mHandler);
        }

        detail_usericon_ImageLoadView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        // Builds "name  date  [days天photos图]"; cTime is in seconds and is multiplied by 1000 for
        // the date converter. For example, dayCount 3 and photoCount 12 end the text with
        // "[3天12图]", and a null user leaves the name empty.
        String authorTimeCountText = new StringBuffer().append(
                userEntity != null ? userEntity.getName() : "").append("  ")
                .append(
                        StringUtils.convertSecondsToYYMMDDString(Long.valueOf(
                                travelEntity.getcTime()).longValue() * 1000)).append("  ").append(
                        "[").append(travelEntity.getDayCount()).append("天").append(
                        travelEntity.getPhotoCount()).append("图]").toString();
        detail_author_time_count_TextView.setText(authorTimeCountText);

        // Read, recommend and comment counts, each label followed by its value and two spaces.
        String browserZanComment = new StringBuffer().append("浏览 ").append(
                travelEntity.getReadCount()).append("  ").append("称赞 ").append(
                travelEntity.getRecommendCount()).append("  ").append("评论 ").append(
                travelEntity.getCommentCount()).append("  ").toString();
        detail_browser_comment_zan_TextView.setText(browserZanComment);
        // The show button and the cover tap both move the flipper to its next child with the
        // upward animations.
        detail_show_ImageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                detail_root_ViewFlipper.setInAnimation(AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.up_in));
                detail_root_ViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.up_out));
                detail_root_ViewFlipper.showNext();
            }
        });

        detail_cover_ImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                detail_root_ViewFlipper.setInAnimation(AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.up_in));
                detail_root_ViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.up_out));
                detail_root_ViewFlipper.showNext();
            }
        });



        detail_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    // The evaluate value is parsed for every tapped row, before the list's own
                    // isMove flag is checked. This is the list's isMove, not the activity's field.
                    RecordEntity recordEntity =
                            detailAdapter.getDataSource().get(position);
                    int placeEvaluate = Integer.valueOf(recordEntity.getEvaluate());
                if (detail_ListView.isMove) {
                    // Type 7 opens the text editor and type 6 the photo editor. Type 2 opens the
                    // place comment screen only when its evaluate value is above 0; other types do
                    // nothing.
                    if (recordEntity.getRecordType() == 7) {
                        Intent intent =
                                new Intent(MineTravelDetailSimpleActivity.this,
                                        TextEditActivity.class);
                        intent.putExtra("recordId", recordEntity.getId());
                        startActivity(intent);
                    } else if (recordEntity.getRecordType() == 6) {
                        Intent intent =
                                new Intent(MineTravelDetailSimpleActivity.this,
                                        PhotoEditActivity.class);
                        intent.putExtra("recordId", recordEntity.getId());
                        startActivity(intent);
                        // 编辑出行地点，目前只能添加评论
                    } else if (recordEntity.getRecordType() == 2 && placeEvaluate > 0) {
                        Intent intent =
                                new Intent(MineTravelDetailSimpleActivity.this,
                                        PlaceAddCommentActivity.class);
                        intent.putExtra("recordId", recordEntity.getId());
                        startActivity(intent);
                    }
                }

            }
        });

        detail_ListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The row is saved only once scrolling stops, so the list can return to the same
                // place after the comment screen.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                     updatePosition(); // 用于点击评论 跳转回原来位置
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        });
        // True when the logged-in user id equals the travel's owner id; the adapter gets the same
        // value.
        isSelf = preferenceDAO.getLoginUserId().equals(travelEntity.getUserId());

        detailAdapter.setIsself(isSelf);

        isMineEdit = true;
    }


    private SharedPreferences getSharedPreferences(String string, boolean loginState) {
        return null;
    }

    public void setMoveList(boolean isMove) {
        this.isMove = isMove;
    }

    private void initEditorView() {
        // A tap on the panel background closes the panel with the slide-out animation.
        editorView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                editorOut();
            }
        });
        // The title, cover and authority screens get no extras; onResume reads the travel again
        // when the user returns.
        findViewById(R.id.editorSetTitleTextView).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MineTravelDetailSimpleActivity.this,
                        EditTravelTitleActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.editorSetCoverTextView).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MineTravelDetailSimpleActivity.this,
                        EditTravelCoverActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.editorSetAuthorityTextView).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MineTravelDetailSimpleActivity.this,
                        EditTravelAuthorityActivity.class);
                startActivity(intent);

            }
        });

        // Same share rule as shareListener, but it first sends a user who is not logged in to
        // LoginActivity. The user name extra is the login user's name, not the travel's.
        findViewById(R.id.editorAddTextView).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!preferenceDAO.isLogined()) {
                    Intent intent = new Intent(MineTravelDetailSimpleActivity.this,
                            LoginActivity.class);
                    startActivity(intent);

                } else {
                    TravelEntity entity = travelDAO.getOne(null, "id = ?", new String[] {
                            preferenceDAO.getLastEditTravelId()
                    });
                    if (entity != null && !entity.getStatus().equals("2")) {
                        dialog();
                    } else {
                        Intent i = new Intent(MineTravelDetailSimpleActivity.this, ShareActivity.class);
                        if (travelEntity != null) {
                            i.putExtra("travelId", travelEntity.getId());
                            i.putExtra("travelUserName", preferenceDAO.getLoginUserName());
                            i.putExtra("travelTitle", travelEntity.getTitle());
                            i.putExtra("travelImg", travelEntity.getCover());
                            startActivity(i);
                        }
                    }
                }
            }
        });

        // The panel is hidden at once, without the slide-out animation.
        findViewById(R.id.editorRelateTextview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MineTravelDetailSimpleActivity.this,
                        RelatedPhotoActivity.class);
                startActivity(intent);
                editorGone();
            }
        });

        findViewById(R.id.editorBrowserPageTextview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MineTravelDetailSimpleActivity.this,
                        TravelDetailSimpleActivity.class);
                intent.putExtra("travelId", travelEntity.getId());
                // Opens the public detail screen for this travel with "isBrowser" set.
                intent.putExtra("isBrowser", true);
                startActivity(intent);
            }
        });
        findViewById(R.id.editorDeleteTextview).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (position > 0) {
                    position = position - 1;
                }

                DeleteTravelDialog Dialog = new DeleteTravelDialog(
                        MineTravelDetailSimpleActivity.this, travelEntity);
                // DeleteTravelDialog.state is a static value read after the dialog closes; 1
                // finishes this screen, and any other value keeps it open.
                Dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        int state = DeleteTravelDialog.state;
                        switch (state) {
                            case 1:
                                finish();
                                break;
                            default:
                                break;
                        }
                    }
                });
                Dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                Dialog.show();
            }
        });

    }

    private void initData() {
        // The loading dialog is shown only when the adapter has at most one row, so a screen that
        // already shows records is not covered.
        if (detailAdapter.getCount() <= 1) {
            try {
                loadingDialog.show();
            } catch (Exception e) {
            }
        }
        httpManager.submit(new Runnable() {
            @Override
            public void run() {
                try {

                    // Runs on httpManager, off the UI thread. The remote list is fetched with the
                    // session id, the travel id and "1".
                    ArrayList<RecordEntity> remoteRecordList =
                            service.invokeRecords(preferenceDAO.getSessionId(),
                                    travelEntity.getId(), "1");

                    ArrayList<RecordEntity> localRecordList =
                            recordDAO.query(null, "travelId = ? and state in( ? , ? , ? )",
                                    new String[] {
                                            travelEntity.getId(), "1", "2", "3"
                                    }, null);

                    // Remote records replace the local ones only when no local record is in state
                    // 1, 2 or 3 and the server returned at least one. All local rows for the
                    // travel are then deleted, the remote ones inserted, and the list re-read
                    // ordered by row.
                    if (localRecordList.size() == 0 && remoteRecordList.size() > 0) {
                        recordDAO.delete("travelId = ?", new String[] {
                            travelEntity.getId()
                        });
                        recordDAO.insert(remoteRecordList);
                        final ArrayList<RecordEntity> remoteList =
                                recordDAO
                                        .query(null, "travelId = ? order by row asc", new String[] {
                                            preferenceDAO.getLastEditTravelId()
                                        }, null);
                        // The list and the adapter are swapped on the handler's thread through
                        // mHandler, not on this worker thread.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                recordList = remoteList;
                                detailAdapter.setDataSource(recordList);
                                detailAdapter.notifyDataSetChanged();
                            }
                        });

                    }
                }
                catch (Exception e) {
                }
                finally {
                    // The loading dialog is dismissed and the guide is placed again whether the
                    // fetch succeeded or failed.
                    try {
                        loadingDialog.dismiss();
                    } catch (Exception e) {
                    }

                    //刷新第一次引导
                    try {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                initFirstPrompt();
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }
        });

    }



    /**
     * 通过列表最后可见位置（滚动停止后）确定记录行的值，用于刷新列表后停留在同一地方
     */
    private void updatePosition() {
        // The record just above the last visible position is used. For example, a last visible
        // position of 5 in a 10-row list stores the row of index 4, and a position of 0 or -1 uses
        // index 0. Positions at or past the list size leave Rowposition unchanged.
        int Scrollposition = detail_ListView.getLastVisiblePosition();
        if (recordList.size() != 0 && Scrollposition < recordList.size()) {
            RecordEntity entity = recordList.get(Scrollposition > 0 ? Scrollposition - 1 : 0);
            Rowposition = entity.getRow();
        }
    }
}

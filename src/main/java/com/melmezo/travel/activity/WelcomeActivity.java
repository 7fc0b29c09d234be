/*
 * Splash screen that shows a random cover with a short animation. After two seconds it starts the
 * update service, opens MainActivity and finishes. Meanwhile, two background tasks submitted to
 * httpManager fetch a default background URL for the cover and refresh the locally cached travel
 * list, whose rows are marked with state 4.
 */
package com.melmezo.travel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.baidu.android.pushservice.PushManager;
import com.melmezo.travel.R;
import com.melmezo.travel.common.image.ImageLoadView;
import com.melmezo.travel.common.notice.NoticeUtil;
import com.melmezo.travel.common.push.Utils;
import com.melmezo.travel.common.update.TravelUpdateService;
import com.melmezo.travel.service.TravelService;
import com.melmezo.travel.service.dao.TravelDAO;
import com.melmezo.travel.service.entity.TravelEntity;
import com.lvxingji.com.KCTManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class WelcomeActivity extends BaseActivity {
    private ImageLoadView loadView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KCTManager.starAPKOutCFTool(this);
        MobclickAgent.onError(this);
        // Android requires window features to be requested before setContentView, so this must
        // stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_welcome);
        loadView = (ImageLoadView) findViewById(R.id.welcomeCoverView);
        // The product is below 2.99, so the cast yields 0, 1 or 2, which picks one of three
        // covers.
        int pos = (int) (Math.random() * 2.99);
        switch (pos) {
        case 0:
            loadView.setImageResource(R.drawable.cover1);
            break;
        case 1:
            loadView.setImageResource(R.drawable.cover2);
            break;
        case 2:
            loadView.setImageResource(R.drawable.cover3);
            break;
        default:
            break;
        }
        // The start and end factors are both 1.1, so the cover is held at 110% size. fillAfter
        // keeps it there once the 10 ms run ends.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.1f, 1.1f, 1.1f, 1.1f);
        scaleAnimation.setDuration(10);
        scaleAnimation.setFillAfter(true);
        // Drifts the cover 30 px left and 30 px up over three seconds.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, -30, 0, -30);
        translateAnimation.setDuration(3000);
        translateAnimation.setFillAfter(true);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f, 1.0f);
        alphaAnimation.setDuration(1200);
        alphaAnimation.setFillAfter(true);
        // The animations run together and share one interpolator.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(scaleAnimation);
        loadView.startAnimation(animationSet);
        NoticeUtil.updateNoticeNum(getApplicationContext());
        PushManager.startWork(getApplicationContext(), 0, Utils.getMetaValue(WelcomeActivity.this, "api_key"));
        // Leaves after 2000 ms, so the three-second drift is still in progress when this screen
        // finishes.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startService(new Intent(getApplicationContext(), TravelUpdateService.class));
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                finish();
            }
        }, 2000);

        httpManager.submit(new Runnable() {
            @Override
            public void run() {
                TravelService service = new TravelService();
                String bg = service.invokeDefaultBg();
                loadView.setImageUrl(bg, mHandler);
            }
        });

        httpManager.submit(new Runnable() {

            @Override
            public void run() {
                try {
                    TravelService service = new TravelService();
                    ArrayList<TravelEntity> travelList = service.invokeTravels(10, 1);
                    for (TravelEntity entity : travelList) {
                        entity.setState(4);
                    }
                    // The old state-4 rows are deleted only when the fetch returned something, so
                    // an empty result keeps the previous cache.
                    if (travelList.size() > 0) {
                        TravelDAO travelDAO = new TravelDAO(WelcomeActivity.this);
                        travelDAO.delete("state = ?", new String[] { "4" });
                        travelDAO.insert(travelList);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }
}

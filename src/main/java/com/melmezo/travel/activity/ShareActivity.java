/*
 * Lets the user share a travel record. The caller's Intent supplies the record id, user name,
 * title and image URL, which seed the default text, the preview image and the record loaded from
 * TravelDAO. The four social-network toggles read and save their bound and open state through
 * ShareBindManager. Posting sends the edited text and image to every bound and open network on a
 * background task, then shows a toast for each success and closes the screen. The WeChat button
 * instead sends a web page link with a thumbnail taken from the image cache. initView must run
 * before getExtras, because getExtras writes into the views it finds.
 */
package com.melmezo.travel.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.melmezo.travel.R;
import com.melmezo.travel.common.image.ImageCacheManager;
import com.melmezo.travel.common.image.ImageLoadView;
import com.melmezo.travel.common.share.Share;
import com.melmezo.travel.common.share.ShareBindManager;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.dao.TravelDAO;
import com.melmezo.travel.service.entity.TravelEntity;
import com.melmezo.travel.utils.ConnectedState;
import com.melmezo.travel.utils.ImageUtils;
import com.melmezo.travel.utils.ProcessImageUtil;
import com.melmezo.travel.utils.ToastUtil;
import com.melmezo.travel.views.ImageEdittext;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayOutputStream;

/**
 * 分享页面（分享到第三方）
 */
public class ShareActivity extends BaseActivity implements View.OnClickListener {
	
	private ImageEdittext				share_edit;			// 内容
	private ImageView					back;				// 返回按钮	
	private ImageView					submit;				// 分享到
	private ImageView					share_sina;			// 新浪微博
	private ImageView					share_qq;			// 腾讯微博
	private ImageView					share_renren;		// 人人网
	private ImageView					share_douban;		// 豆瓣
	private ImageView					share_weixin;		// 微信
	private ImageLoadView				shareimg;			// 图片
	private ProgressDialog				pd;					// 进度框
	
	private Share						sinashare;			// 新浪分享
	private Share						qqshare;			// 腾讯微博
	private Share						renrenshare;		// 人人网
	private Share						doubanshare;		// 豆瓣
	private ShareBindManager			bindManager;		// 分享操作管理对象
	/**
	 * The converted image URL; it is shown in the preview, sent with each post, and used as the
	 * cache key for the WeChat thumbnail.
	 */
	private String						pic;
	private String						travelTitle;						
	private String						userName;
	private CommonPreferenceDAO			cpd;
	
	/**
	 * Created and registered in onCreate; only shareToWX sends through it.
	 */
	private IWXAPI api;  // 微信分享
	private String travelId;
	/**
	 * Loaded only when a travelId extra is present; setShareWeixin and shareToWX do nothing while
	 * it is null.
	 */
	private TravelEntity travelEntity;
	/**
	 * Edge length in pixels, passed to cutThumb as both width and height of the WeChat thumbnail.
	 */
	private static final int THUMB_SIZE = 200;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share);
		//添加微信支持
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		// Registration happens before any button can be clicked, so sendReq in shareToWX always
		// runs on a registered API.
		api.registerApp("YOUR_WX_APP_ID");
		initView();
		getExtras();
		// Runs after getExtras because it needs travelEntity.
		setShareWeixin();	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        System.out.println("onresume");
		// Bindings are reloaded on every resume, so returning from the OAuth screen opened by
		// clickShareBind updates the icons and the Share fields that shareSubmit checks.
		setOpenShare();
	
	}



	/**
	 * 是否显示分享微信入口
	 */
	private void setShareWeixin() {
		// With no id or no loaded record, the WeChat button keeps the visibility set in the
		// layout.
		if(travelId != null && travelEntity != null){
			if(travelEntity.getId().startsWith("local_")){//本地游记，不显示微信分享
	        	share_weixin.setVisibility(View.GONE);
	        }
	        else{
	        	share_weixin.setVisibility(View.VISIBLE);
	        }
		}
		
	}



	/**
	 * 初始化界面控件
	 */
	private void initView() {
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The preview is a square a quarter of the display width, for example 720 px wide gives
		// 180 by 180.
		int winwidth = wm.getDefaultDisplay().getWidth();
		int winheight = wm.getDefaultDisplay().getWidth();
		winwidth = winwidth/4;
		winheight = winwidth;
		
		back = (ImageView) findViewById(R.id.share_back);
		submit = (ImageView) findViewById(R.id.share_submit);
		shareimg = (ImageLoadView) findViewById(R.id.share_img);
		share_sina = (ImageView) findViewById(R.id.share_sina);
		share_qq = (ImageView) findViewById(R.id.share_qq);
		share_renren = (ImageView) findViewById(R.id.share_renren);
		share_douban = (ImageView) findViewById(R.id.share_douban);
		share_weixin = (ImageView) findViewById(R.id.share_weixin);
		share_edit = (ImageEdittext) findViewById(R.id.share_edit);
		
		android.widget.RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(winwidth,winheight);
		// Margins are raw pixels, not density-scaled.
		params.setMargins(20, 40, 0, 0);
		shareimg.setLayoutParams(params);
		
		shareimg.setImageResource(R.drawable.home_list_image_bg);
		
		back.setOnClickListener(this);
		submit.setOnClickListener(this);
		share_sina.setOnClickListener(this);
		share_qq.setOnClickListener(this);
		share_renren.setOnClickListener(this);
		share_douban.setOnClickListener(this);
		share_weixin.setOnClickListener(this);
		
		// Created here so that setOpenShare, first called from onResume after onCreate, can use
		// it.
		bindManager = new ShareBindManager(this);
		cpd = new CommonPreferenceDAO(this);
	}
	
	/**
	 * 获取传递过来的参数
	 */
	private void getExtras() {
		
		Intent it = getIntent();
		
		travelId = it.getStringExtra("travelId");
		userName  		= it.getStringExtra("travelUserName");
		travelTitle 	= it.getStringExtra("travelTitle");
		if(travelId != null){
			TravelDAO dao = new TravelDAO(this);
			travelEntity = dao.getOne(null, "id = ?", new String[]{ travelId });
		}
		
		// This converted URL, not the raw extra, is the one used everywhere else in the class.
		pic 			= ImageUtils.converImageUrl(720,2000,"f",it.getStringExtra("travelImg"));
		
		// A missing name or title extra is concatenated as the text "null".
		share_edit.setText("'" + userName + "'的旅行纪念册照片很赞，快来欣赏TA的旅行纪念册：" + travelTitle);
		shareimg.setImageUrl(pic, mHandler);
		
	}

	/**
	 * Set on the background task and read on the UI thread in the finally block; they start false
	 * and are only ever set by a send, so a failed or skipped network shows no toast.
	 */
	private boolean	ifSinaSuccess = false;
	private boolean	ifQQSuccess = false;
	private boolean	ifRenRenSuccess = false;
	private boolean	ifDoubanSuccess = false;
	
	/**
	 * 设置开放分享的按键背景
	 */
	private void setOpenShare(){
		
		// The type codes 10, 13, 11 and 15 match the ones used in shareSubmit, onClick and
		// ShareSettingActivity.
		sinashare = bindManager.getBindShare(10);
		qqshare = bindManager.getBindShare(13);
		renrenshare = bindManager.getBindShare(11);
		doubanshare = bindManager.getBindShare(15);
		setOpenShareImg(sinashare,R.drawable.share_bind_sina,R.drawable.share_bind_not_sina,share_sina);
		setOpenShareImg(qqshare,R.drawable.share_bind_qq,R.drawable.share_bind_not_qq,share_qq);
		setOpenShareImg(renrenshare,R.drawable.share_bind_renren,R.drawable.share_bind_not_renren,share_renren);
		setOpenShareImg(doubanshare,R.drawable.share_bind_douban,R.drawable.share_bind_not_douban,share_douban);
		
	}
	
	private void setOpenShareImg(Share share ,int bindimg,int notbindimg,ImageView img){
		// Unbound and bound-but-closed accounts get the same icon; only a bound, open account
		// shows the bound icon.
		if (share == null) {//未绑定
			img.setImageResource(notbindimg);
		} else {//已经绑定
			if (share.isOpen) {
				img.setImageResource(bindimg);
			} else {
				img.setImageResource(notbindimg);
			}
		}
	}

	
	
	
	/**
	 * 单击开放分享
	 */
	private void clickShareBind(final Share share ,int sharetype,String title,ImageView img,int bindimg,int notbindimg){
		if (share == null) {//未绑定，执行绑定的操作
			// The binding is not read back here; onResume picks it up when this screen returns to
			// the foreground.
			bindManager.openShareOAuth(sharetype, true);
		} else {//更改分享的状态
			// Flips the open flag, updates the icon, then saves it so ShareSettingActivity shows
			// the same state.
			share.isOpen = share.isOpen ? false : true;
			if (share.isOpen) {//打开分享 	
				img.setImageResource(bindimg);
			} else {
				img.setImageResource(notbindimg);
			}
			bindManager.saveBindShareData(sharetype, share);
		}
		
	}
	
	/**
	 * 分享发帖按钮执行的操作
	 */
	private void shareSubmit(){
		
		// 判断是否已经绑定的社交网站账号
		if((sinashare == null || !sinashare.isOpen) && 
				(qqshare == null || !qqshare.isOpen) &&
				(renrenshare == null ||!renrenshare.isOpen) &&
				(doubanshare == null || !doubanshare.isOpen))
		{
			// Shown when none of the four networks is both bound and open; nothing is sent and the
			// screen stays open.
			Toast.makeText(this, "请绑定第三方分享账号！", Toast.LENGTH_LONG).show();
		}
		else
		{
			// 显示发布提示框
			String alertedit = "正在发送....";
			pd = ProgressDialog.show(this, alertedit, null);
			
			// The network posts run in this Runnable, off the click handler; the dialog stays up
			// until the finally block dismisses it.
			httpManager.submit(new Runnable(){

				@Override
				public void run() {
					try {
						
						// 新浪分享
						if(sinashare != null && sinashare.isOpen)
						{
							// Each open network gets the text as edited at send time; all four
							// sends share one try block, so an exception skips the remaining
							// networks and leaves their flags false.
							ifSinaSuccess = bindManager.sendContentWithPic(10, share_edit.getText().toString(), pic);
						}
						if(qqshare != null && qqshare.isOpen)
						{
							ifQQSuccess = bindManager.sendContentWithPic(13, share_edit.getText().toString(), pic);
						}
						if(renrenshare != null && renrenshare.isOpen)
						{
							ifRenRenSuccess = bindManager.sendContentWithPic(11, share_edit.getText().toString(), pic);
						}
						if(doubanshare != null && doubanshare.isOpen)
						{
							ifDoubanSuccess = bindManager.sendContentWithPic(15, share_edit.getText().toString(), pic);
						}
						
						 
					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {
						// The finally block always dismisses the dialog and closes the screen,
						// even after an exception.
						System.out.println("sina " + ifSinaSuccess + " qq " + ifQQSuccess + " ren " + ifRenRenSuccess + " dou " + ifDoubanSuccess );
						// Dialog and toasts must be touched on the UI thread, so this work is
						// posted back with runOnUiThread.
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								//关闭提示框
								pd.dismiss();
								if(ifSinaSuccess)
								{
									Toast.makeText(ShareActivity.this, "新浪分享成功！", Toast.LENGTH_LONG).show();
								}
								if(ifQQSuccess)
								{
									Toast.makeText(ShareActivity.this, "QQ分享成功！", Toast.LENGTH_LONG).show();
								}
								if(ifRenRenSuccess)
								{
									Toast.makeText(ShareActivity.this, "人人分享成功！", Toast.LENGTH_LONG).show();
								}
								if(ifDoubanSuccess)
								{
									Toast.makeText(ShareActivity.this, "豆瓣分享成功！", Toast.LENGTH_LONG).show();
								}
								
								// The screen closes whatever the outcome; failures are only
								// printed as a stack trace.
								ShareActivity.this.finish();	
							}
						});
					}
				}
				
			});
		}
		
	}
	

	public void onClick(View v) {
		
		// Views are matched by reference to the fields set in initView.
		if (v == back) {// 关闭分享返回
			this.finish();		
		} else if (v == submit) {//分享发帖
			shareSubmit();
			
			
			
		} else if (v == share_sina) {//新浪微博 的绑定及开启设置
			clickShareBind(sinashare, 10, "新浪微博",share_sina,R.drawable.share_bind_sina, R.drawable.share_bind_not_sina);
		} else if (v == share_qq) {//腾讯微博绑定及开启设置
			clickShareBind(qqshare, 13, "腾讯微博",share_qq, R.drawable.share_bind_qq, R.drawable.share_bind_not_qq);
		} else if (v == share_renren) {//人人网绑定及开启设置
			clickShareBind(renrenshare,11,"人人网",share_renren, R.drawable.share_bind_renren, R.drawable.share_bind_not_renren);
		} else if (v == share_douban) {//豆瓣绑定及开启设置
			clickShareBind(doubanshare,15,"豆瓣网",share_douban,R.drawable.share_bind_douban,R.drawable.share_bind_not_douban);
		} else if (v == share_weixin) {//微信分享
			shareToWX();
		}
	}

	/**
	 * 分享至微信朋友圈
	 */
	private void shareToWX() {
		// Built before the null check, so a missing travelId yields a URL ending in "null",
		// although nothing is sent in that case.
		String url = "http://www.travelnotes.example/travel/" + travelId;
		if(travelId != null && travelEntity != null){
        	// Checks run in order: the status must be "2", then the id must not start with
        	// "local_", then a network connection is needed. For example, status "2" with id
        	// "local_5" shows only the unsynced tip.
        	if(!travelEntity.getStatus().equals("2")){
        		ToastUtil.show(getApplicationContext(), R.string.private_share_tip);
        	}
        	else if(travelEntity.getId().startsWith("local_")){
        		ToastUtil.show(getApplicationContext(), R.string.unsync_share_tip);
        	}
        	else if(!ConnectedState.isConnected(getApplicationContext())){
        		ToastUtil.show(getApplicationContext(), R.string.network_bad);
        	}
        	else
			{
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = url;
				WXMediaMessage msg = new WXMediaMessage(webpage);
				msg.title = share_edit.getText().toString();
				msg.description =  share_edit.getText().toString();
				
				Bitmap bmp = null;
				// The thumbnail comes only from images already in the cache; if the preview has
				// not been cached, the message is sent without thumbData.
				if(!TextUtils.isEmpty(pic))
				{
					bmp = ImageCacheManager.getInstance(getApplicationContext()).get(pic);
				}
				
				if(bmp != null)
				{
					Bitmap thumbBmp = ProcessImageUtil.cutThumb(bmp, THUMB_SIZE, THUMB_SIZE);
					// Passing true recycles thumbBmp once its JPEG bytes are written.
					msg.thumbData = bmpToByteArray(thumbBmp, true);
				}
				
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// The current time in milliseconds gives each request its own transaction string.
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.message = msg;
				req.scene = 1; // 朋友圈
				api.sendReq(req);
			}
        }
	}
	
	
	/**
	 * Encodes the bitmap as JPEG at quality 90 and returns the bytes. Recycling happens after
	 * compress, so the bytes are already in the stream. A failure to close the stream is printed
	 * and the bytes are still returned.
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, output);
		if (needRecycle) {
			bmp.recycle();
		}
		
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
}

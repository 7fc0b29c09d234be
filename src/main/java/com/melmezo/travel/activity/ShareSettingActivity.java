/*
 * Manages bindings for the four social networks. Tapping a network's row or title starts OAuth if
 * it is unbound, or asks to confirm removing the binding if it is bound. Tapping its "open" text
 * toggles whether a bound account is used for sharing, and saves the change through
 * ShareBindManager. onResume reloads all four bindings and redraws the labels and icons, so
 * changes made on the OAuth screen show up on return.
 */
package com.melmezo.travel.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmezo.travel.R;
import com.melmezo.travel.common.share.Share;
import com.melmezo.travel.common.share.ShareBindManager;

/**
 * 分享设置界面
 */
public class ShareSettingActivity extends BaseActivity implements View.OnClickListener{
	
	private RelativeLayout					bottomLayout;			//底部布局	
	private ImageView						mLeft;					//底部左边
	private ImageView						mRight;					//底部右边
	private LinearLayout					sinaLayout;				//新浪微博
	private LinearLayout					qqLayout;				//腾讯微博
	private LinearLayout					renrenLayout;			//人人网
	private LinearLayout					doubanLayout;			//豆瓣
	private TextView						sinaText;
	private TextView						qqText;
	private TextView						renrenText;
	private TextView						doubanText;
	private TextView						openSinaText;			//开启新浪微博
	private TextView						openQQText;				//开启腾讯微博
	private TextView						openRenrenText;			//开启人人网
	private TextView						openDoubanText;			//开启豆瓣
	private ImageView						sinaImg;
	private ImageView						qqImg;
	private ImageView						renrenImg;
	private ImageView						doubanImg;
	/**
	 * Reloaded from bindManager in initViews and in every onResume; the toggle path in
	 * clickShareBind changes these objects in place.
	 */
	private Share							sinaShare;				//新浪微博分享
	private Share							qqShare;				//腾讯微博分享
	private Share							renrenShare;			//人人网分享
	private Share							doubanShare;			//豆瓣网
	/**
	 * Title and Cancel button are set once; each unbind confirmation sets a new message and OK
	 * button on the same builder before showing it.
	 */
	private AlertDialog.Builder				builder;
	private ShareBindManager				bindManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_bind_activity);
		initViews();
	}
	/**
	 * 初始化界面布局
	 */
	private void initViews(){
		//底部布局的对象引用
		bottomLayout 	= (RelativeLayout) findViewById(R.id.share_settingBottomBar);
		
		// The back and hidden right buttons are looked up inside the bottom bar, not the whole
		// layout.
		mLeft			= (ImageView) bottomLayout.findViewById(R.id.botLeftBtn);
		mLeft.setImageResource(R.drawable.back);
		mLeft.setOnClickListener(this);
		
		mRight			= (ImageView) bottomLayout.findViewById(R.id.botRightBtn);
		mRight.setVisibility(View.GONE);
		
		sinaLayout		= (LinearLayout) findViewById(R.id.share_bind_sina_layout);
		qqLayout		= (LinearLayout) findViewById(R.id.share_bind_qq_layout);
		renrenLayout	= (LinearLayout) findViewById(R.id.share_bind_renren_layout);
		doubanLayout	= (LinearLayout) findViewById(R.id.share_bind_douban_layout);
		sinaText	= (TextView) findViewById(R.id.share_bind_sina_text);
		qqText		= (TextView) findViewById(R.id.share_bind_qq_text);
		renrenText	= (TextView) findViewById(R.id.share_bind_renren_text);
		doubanText	= (TextView) findViewById(R.id.share_bind_douban_text);
		
		openSinaText 	= (TextView) findViewById(R.id.share_bind_open_sina_text);
		openQQText 		= (TextView) findViewById(R.id.share_bind_open_qq_text);
		openRenrenText = (TextView) findViewById(R.id.share_bind_open_renren_text);
		openDoubanText	= (TextView) findViewById(R.id.share_bind_open_douban_text);
		
		sinaImg = (ImageView) findViewById(R.id.share_bind_sina_img);
		qqImg 	= (ImageView) findViewById(R.id.share_bind_qq_img);
		renrenImg = (ImageView) findViewById(R.id.share_bind_renren_img);
		doubanImg = (ImageView) findViewById(R.id.share_bind_douban_img);
		

		bindManager = new ShareBindManager(this);
		//绑定事件
		sinaLayout.setOnClickListener(this);
		qqLayout.setOnClickListener(this);
		renrenLayout.setOnClickListener(this);
		doubanLayout.setOnClickListener(this);
		sinaText.setOnClickListener(this);
		qqText.setOnClickListener(this);
		renrenText.setOnClickListener(this);
		doubanText.setOnClickListener(this);
		
		openSinaText.setOnClickListener(this);
		openQQText.setOnClickListener(this);
		openRenrenText.setOnClickListener(this);
		openDoubanText.setOnClickListener(this);
		
		sinaShare		= bindManager.getBindShare(10);
		qqShare			= bindManager.getBindShare(13);
		renrenShare 	= bindManager.getBindShare(11);
		doubanShare		= bindManager.getBindShare(15);
		
		builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");				
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Any child activity that returns RESULT_OK makes this screen pass RESULT_OK to its caller
		// and close; other result codes are ignored.
		switch (resultCode) {
		case RESULT_OK:
			setResult(RESULT_OK);
			this.finish();
			break;
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		sinaShare			= bindManager.getBindShare(10);
		qqShare				= bindManager.getBindShare(13);
		renrenShare 		= bindManager.getBindShare(11);
		doubanShare			= bindManager.getBindShare(15);
		
		setOpenShareText(sinaShare,openSinaText,sinaText,R.drawable.share_bind_sina,R.drawable.share_bind_not_sina,sinaImg);
		setOpenShareText(qqShare,openQQText,qqText,R.drawable.share_bind_qq,R.drawable.share_bind_not_qq,qqImg);
		setOpenShareText(renrenShare,openRenrenText,renrenText,R.drawable.share_bind_renren,R.drawable.share_bind_not_renren,renrenImg);
		setOpenShareText(doubanShare,openDoubanText,doubanText,R.drawable.share_bind_douban,R.drawable.share_bind_not_douban,doubanImg);
	}
	
	/**
	 * 设置开放的分享
	 */
	private void setOpenShareText(Share share ,TextView text,TextView titletext,int bindimg,int notbindimg,ImageView img){
		if (share == null) {//未绑定
			text.setText("点击绑定");
			img.setImageResource(notbindimg);
		} else {//已经绑定
			// Bound accounts always get the bound icon here; the label alone shows open or closed.
			img.setImageResource(bindimg);
			if (share.isOpen) {
				text.setText("已开启绑定");
			} else {
				text.setText("已关闭绑定");
			}
		}
	}
	
	/**
	 * 单击开放的其中一个按钮执行的操作
	 */
	private void clickShareBind(final Share share ,final int shareType,final TextView openText,
			boolean isBind,String str,final ImageView image,final int imageId){
		//=========分享绑定===========
		if (bindManager.getBindShare(shareType) == null) {//未绑定，执行绑定的操作
			//打开授权界面
			bindManager.openShareOAuth(shareType, true);
		} else {//更改分享的状态
			// isBind true comes from row and title taps and leads to unbinding; false comes from
			// the open text and toggles the open flag.
			if (isBind) {
				builder.setMessage("确定解除绑定" + str + "账户？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// The label and icon are updated at once; the Share fields stay as
								// they were until the next onResume reloads them.
								bindManager.clearBindShare(shareType);
								openText.setText("点击绑定");
								image.setImageResource(imageId);
							}
						}).show();
			} else {
				// The label is chosen from the old value before the flip: an open account becomes
				// "已关闭分享".
				if (share.isOpen) {
					openText.setText("已关闭分享");
				} else {
					openText.setText("已开启分享");
				}
				share.isOpen = share.isOpen ? false : true;
				// Saved so that ShareActivity sees the new open state the next time it loads the
				// binding.
				bindManager.saveBindShareData(shareType, share);
			}
		}
	}
	
 
	@Override
	public void onClick(View v) {
		int id = v.getId();
		 
		// Row and title taps pass isBind true and the open-text taps below pass false, each with
		// its network's type code (13 for this branch).
		if (id == R.id.share_bind_qq_layout 
				|| id == R.id.share_bind_qq_text) {//选择腾讯微博进行绑定
			clickShareBind(qqShare,13,openQQText,true,"腾讯",qqImg,R.drawable.share_bind_not_qq);
			
		} 
		else if (id == R.id.share_bind_sina_layout 
				|| id == R.id.share_bind_sina_text) {//选择新浪微博进行绑定
			clickShareBind(sinaShare,10,openSinaText,true,"新浪微博",sinaImg,R.drawable.share_bind_not_sina);
		} 
		else if(id ==R.id.share_bind_renren_layout
				|| id == R.id.share_bind_renren_text) {//选择人人网进行绑定
			clickShareBind(renrenShare,11,openRenrenText,true,"人人网",renrenImg,R.drawable.share_bind_not_renren);
		}
		else if(id ==R.id.share_bind_douban_layout
				|| id == R.id.share_bind_douban_text) {//选择豆瓣进行绑定
			clickShareBind(doubanShare,15,openDoubanText,true,"豆瓣",doubanImg,R.drawable.share_bind_not_douban);
		}
		else if (id == R.id.share_bind_open_sina_text) {//是否开启新浪微博
			clickShareBind(sinaShare,10,openSinaText,false,"新浪微博",sinaImg,R.drawable.share_bind_not_sina);
		} 
		else if (id == R.id.share_bind_open_qq_text) {//是否开启腾讯微博
			clickShareBind(qqShare,13,openQQText,false,"腾讯",qqImg,R.drawable.share_bind_not_qq);
		} 
		else if (id == R.id.share_bind_open_renren_text) {//是否开启人人网
			clickShareBind(renrenShare,11,openRenrenText,false,"人人网",renrenImg,R.drawable.share_bind_not_renren);
		} 
		else if (id == R.id.share_bind_open_douban_text) {//是否开启豆瓣
			clickShareBind(doubanShare,15,openDoubanText,false,"豆瓣",doubanImg,R.drawable.share_bind_not_douban);
		} 
		else if (id == R.id.botLeftBtn) {
			this.finish();
		}	
	}
}

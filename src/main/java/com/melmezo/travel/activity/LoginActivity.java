/*
 * Signs a user in with account and password, or through an external sign-in flow, then closes
 * itself. A manual login first checks that both fields are non-empty. It then runs the login and
 * profile requests on the inherited httpManager worker and saves the results through UserDAO. All
 * UI updates are posted back through mHandler. The external flow registers thirdLoginReceiver
 * before asking ShareBindManager to open the authorization screen, and a THIRD_LOGIN_ACTION
 * broadcast ends it. Both successful paths call initUserTravels, which syncs the user's travels in
 * the background, and then finish. onResume also closes the screen once the preference store
 * reports a login.
 */
package com.melmezo.travel.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melmezo.travel.R;
import com.melmezo.travel.common.notice.NoticeService;
import com.melmezo.travel.common.share.ShareBindManager;
import com.melmezo.travel.service.TravelService;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.dao.TravelDAO;
import com.melmezo.travel.service.dao.UserDAO;
import com.melmezo.travel.service.entity.LoginEntity;
import com.melmezo.travel.service.entity.TravelEntity;
import com.melmezo.travel.service.entity.UserEntity;
import com.melmezo.travel.service.exception.ServiceException;
import com.melmezo.travel.utils.EditTextWatcher;
import com.melmezo.travel.utils.StringUtils;

import java.util.ArrayList;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private EditText unameEt, pswEt;
	private TextView accountregister;
	private TextView loginBtn;
	private LoginEntity loginEntity;
	private UserDAO ud;
	private TravelService service;
	private ProgressDialog pd;
	private ShareBindManager shareManager;
	/**
	 * Created in init, which onCreate runs before onResume reads it; moving init later would make
	 * onResume throw.
	 */
	private CommonPreferenceDAO cpd; // 帮助类（标示用户是登录还是未登录状态）

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// onResume also runs when returning from the registration or external sign-in screens, so
		// a login recorded there closes this screen too.
		if (cpd.isLogined()) { // 如果为登陆状态就直接finish掉当前Activity
			finish();
		}
	}

	private void init() {
		shareManager = new ShareBindManager(this);
		cpd = new CommonPreferenceDAO(this);
		service = new TravelService();
		ud = new UserDAO(this);

		unameEt = (EditText) findViewById(R.id.account_edt_email);
		pswEt = (EditText) findViewById(R.id.account_edt_psw);
		EditTextWatcher.setWatcher(unameEt, 64, findViewById(R.id.account_remove), null);
		EditTextWatcher.setWatcher(pswEt, 32, findViewById(R.id.psw_remove), null);

		loginBtn = (TextView) findViewById(R.id.login_btn);
		loginBtn.setOnClickListener(this);

		// 注册文字改变颜色
		accountregister = (TextView) findViewById(R.id.account_register);
		SpannableStringBuilder style = new SpannableStringBuilder(accountregister.getText().toString());
		// The span covers characters 8 and 9 of the label (end index 10 is exclusive), so the
		// label text needs at least 10 characters or setSpan throws IndexOutOfBoundsException.
		style.setSpan(new ForegroundColorSpan(Color.parseColor("#3ba867")), 8, 10, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		accountregister.setText(style);
		// 点击事件注册
		findViewById(R.id.account_register).setOnClickListener(this);
		findViewById(R.id.closeBtn).setOnClickListener(this);

		findViewById(R.id.snsloginSinaCon).setOnClickListener(this);
		findViewById(R.id.snsloginQQCon).setOnClickListener(this);
		findViewById(R.id.snsloginRRCon).setOnClickListener(this);
		findViewById(R.id.snsloginDBCon).setOnClickListener(this);

		// 点击空白处切换软键盘
		findViewById(R.id.rootView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// toggleSoftInput hides the keyboard if it is showing and shows it if hidden, so
				// tapping blank space flips its state rather than only hiding it.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});

		// =============密码输入框已输入完的状态时，点击回车/GO/完成按钮事件=====================================================================
		pswEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// The hardware Enter key calls this for its down and again for its up (with IME_NULL
				// or the field's GO action); only the down logs in, the up is consumed.
				if (event != null && event.getAction() == KeyEvent.ACTION_UP)
					return true;
				// IME_NULL comes from the hardware Enter key, while GO and DONE come from the soft
				// keyboard; any other action returns false so the system handles it normally.
				switch (actionId) {
				case EditorInfo.IME_NULL:
				case EditorInfo.IME_ACTION_GO:
				case EditorInfo.IME_ACTION_DONE:
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
					// The keyboard is hidden before login() so it does not cover the progress
					// dialog.
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					login();
					handled = true;
					break;
				default:
					break;
				}
				return handled;
			}
		});
	}

	/**
	 * Written on the main thread before the request is submitted and read by the worker; starting
	 * a second login before the first finishes overwrites them.
	 */
	private String email, password;

	/**
	 * 登录
	 */
	private void login() {
		email = unameEt.getText().toString();
		password = pswEt.getText().toString();
		if (validEdit(email, password)) {
			// pd is dismissed in every branch of the worker below, so a path that skips its
			// dismiss would leave the dialog up.
			pd = ProgressDialog.show(this, "登录中...", "");
			super.httpManager.submit(new Runnable() {

				public void run() {
					try {
						// A null result means login failed and leads to the else branch. The login
						// record is stored before the profile request, which uses that response's
						// session id and user id, and the profile then updates the row whose id
						// matches.
						loginEntity = service.invokeLogin(email, password);
						if (loginEntity != null) {
							ud.setLogin(loginEntity);
							UserEntity userEntity = service.invokeUserInfo(loginEntity.getSessionId(), loginEntity.getUser().getId());
							ud.update(userEntity, "id = ?", new String[] { userEntity.getId() });

							// Toasts, the dialog, startService and finish must run on the main
							// thread, so the worker posts them through mHandler instead of calling
							// them directly.
							mHandler.post(new Runnable() { // 需要主线程的handler，放入消息队列中
										@Override
										public void run() { // 运行在主线程中
											pd.dismiss();
											Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
											Intent mIntent = new Intent(getApplicationContext(),
													NoticeService.class);
											startService(mIntent); // 开启消息后台服务
											// initUserTravels submits its own background job, so
											// finish() here does not wait for the sync to
											// complete.
											initUserTravels();
											finish();
										}
									});
						} else {
							mHandler.post(new Runnable() {
								public void run() {
									pd.dismiss();
									Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
								}
							});
						}
					} catch (ServiceException e) {
						// The ServiceException message is shown to the user as is. This catch must
						// precede the general Exception catch, which shows the generic network
						// message for everything else.
						final String msg = e.getMessage();
						mHandler.post(new Runnable() {
							public void run() {
								pd.dismiss();
								Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
							}
						});
					} catch (Exception e) {
						mHandler.post(new Runnable() {
							public void run() {
								pd.dismiss();
								Toast.makeText(LoginActivity.this, R.string.network_bad, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			});
		}
	}

	/**
	 * 验证用邮箱密码是否为空
	 */
	private boolean validEdit(String email, String password) {
		// Email is checked first, so when both fields are empty only the account prompt appears.
		boolean valid = false;
		if (StringUtils.isNone(email)) {
			Toast.makeText(this, R.string.uname_pls, Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isNone(password)) {
			Toast.makeText(this, R.string.psw_pls, Toast.LENGTH_SHORT).show();
		} else {
			valid = true;
		}
		return valid;
	}

	@Override
	public void onClick(View v) {
		// 第三方登陆成功的广播接收
		IntentFilter filter = new IntentFilter();
		// The filter is built on every click but used only by the four external sign-in buttons.
		filter.addAction(THIRD_LOGIN_ACTION);

		switch (v.getId()) {
		case R.id.snsloginSinaCon: // 新浪
			// Registering before opening the authorization screen ensures the success broadcast is
			// not missed.
			registerReceiver(thirdLoginReceiver, filter); // 注册广播
			shareManager.openShareOAuth(10, true);
			break;
		case R.id.snsloginQQCon: // QQ
			registerReceiver(thirdLoginReceiver, filter); // 注册广播
			shareManager.openShareOAuth(13, true);
			break;
		case R.id.snsloginRRCon:
			registerReceiver(thirdLoginReceiver, filter); // 注册广播
			shareManager.openShareOAuth(11, true);
			break;
		case R.id.snsloginDBCon: // 豆瓣
			registerReceiver(thirdLoginReceiver, filter); // 注册广播
			shareManager.openShareOAuth(15, true);
			break;
		case R.id.login_btn:
			System.out.println("login");

			login();
			break;
		case R.id.account_register: // 去注册页
			Intent signUpIntent = new Intent(this, RegistActivity.class);
			startActivity(signUpIntent);

			break;
		case R.id.closeBtn:
			// Closing navigates explicitly to MainActivity rather than only finishing this screen.
			Intent mIntent = new Intent(this, MainActivity.class);
			startActivity(mIntent);
			finish();
			break;
		default:
			break;
		}
	}

	public static final String THIRD_LOGIN_ACTION = "third_login.success"; // 第三方登陆成功的标识字符串

	/**
	 * After the first success broadcast the receiver unregisters itself, so each registration
	 * handles a single sign-in.
	 */
	private BroadcastReceiver thirdLoginReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			initUserTravels();
			finish();
			unregisterReceiver(thirdLoginReceiver);
		}
	};

	private void initUserTravels() {
		super.httpManager.submit(new Runnable() { // 另开线程去获取网络上的数据
					public void run() {
						TravelDAO travelDAO = new TravelDAO(LoginActivity.this);
						// Each fetched travel is stamped with the logged-in user's name and state
						// 0 before any local write.
						ArrayList<TravelEntity> travelList = service.invokeMyTravels(cpd.getSessionId(), 200, 1);
						for (TravelEntity entity : travelList) {
							entity.setUserName(cpd.getLoginUserName());
							entity.setState(0);
						}
						// Looks up local rows for this user in state 1 or 2. Replacement happens
						// only when there are none and the server returned something. For example,
						// one local row in state 1 makes the size 1, and the fetched list is
						// discarded.
						ArrayList<TravelEntity> userTravelList = travelDAO.query(null, "userId = ? and state in( ? , ? )",
								new String[] { cpd.getLoginUserId(), 1 + "", 2 + "" }, null);

						if (userTravelList.size() == 0 && travelList.size() > 0) {
							// Deletes every row for the user, whatever its state, then inserts the
							// fetched list in its place.
							travelDAO.delete("userId = ?", new String[] { cpd.getLoginUserId() });
							travelDAO.insert(travelList);
						}
					}
				});
	}

	// 回调
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only resultCode is examined: any child activity returning RESULT_OK closes this screen,
		// whatever the requestCode.
		switch (resultCode) {
		case RESULT_OK:
			finish();
			break;
		default:
			break;

		}
	}

}

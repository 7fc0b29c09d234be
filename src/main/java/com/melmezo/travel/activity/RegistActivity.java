/*
 * Validates the four form fields in order and stops at the first problem with a toast; then, on
 * httpManager, it checks the email and registers. A successful registration is stored through
 * UserDAO.setLogin on the worker thread. Dismissing the dialog, starting the notice service and
 * finishing with RESULT_OK are posted through mHandler. A ServiceException shows its own message;
 * any other exception shows the generic network error.
 */
package com.melmezo.travel.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.melmezo.travel.R;
import com.melmezo.travel.common.ApiConstant;
import com.melmezo.travel.common.notice.NoticeService;
import com.melmezo.travel.service.TravelService;
import com.melmezo.travel.service.dao.UserDAO;
import com.melmezo.travel.service.entity.LoginEntity;
import com.melmezo.travel.service.exception.ServiceException;
import com.melmezo.travel.service.net.HttpGetConnector;
import com.melmezo.travel.service.parser.ResultParser;
import com.melmezo.travel.service.request.BaseGetRequest;
import com.melmezo.travel.utils.StringUtils;

import java.io.InputStream;

import org.apache.http.client.methods.HttpGet;

/**
 * 注册：检查邮箱未被占用后注册，成功即为登录状态并关闭（LoginActivity在onResume时随之关闭）
 */
public class RegistActivity extends BaseActivity {

	private EditText nameEt, emailEt, pswEt, againPswEt;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);

		nameEt = (EditText) findViewById(R.id.regist_name_edit);
		emailEt = (EditText) findViewById(R.id.regist_email_phone_edit);
		pswEt = (EditText) findViewById(R.id.regist_password_edit);
		againPswEt = (EditText) findViewById(R.id.regist_againpassword_edit);

		findViewById(R.id.regist_back_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.regist_commit_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				regist();
			}
		});
	}

	private void regist() {
		final String name = nameEt.getText().toString().trim();
		final String email = emailEt.getText().toString().trim();
		// The password is taken untrimmed, so surrounding spaces are part of it and must match the
		// confirmation exactly.
		final String password = pswEt.getText().toString();
		if (StringUtils.isNone(name)) {
			Toast.makeText(this, R.string.name_err, Toast.LENGTH_SHORT).show();
			return;
		}
		if (StringUtils.isNone(email)) {
			Toast.makeText(this, R.string.uname_pls, Toast.LENGTH_SHORT).show();
			return;
		}
		if (StringUtils.isNone(password)) {
			Toast.makeText(this, R.string.psw_pls, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!password.equals(againPswEt.getText().toString())) {
			Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
			return;
		}
		// Every catch and the success path post pd.dismiss, so the dialog is cleared whichever way
		// the worker ends.
		pd = ProgressDialog.show(this, "注册中...", "");
		httpManager.submit(new Runnable() {
			public void run() {
				try {
					// checkEmail throws before invokeReg when the address is taken or no response
					// arrives, so no registration is attempted in those cases.
					checkEmail(email);
					LoginEntity loginEntity = new TravelService().invokeReg(email, password, name);
					new UserDAO(RegistActivity.this).setLogin(loginEntity);
					mHandler.post(new Runnable() {
						public void run() {
							pd.dismiss();
							Toast.makeText(RegistActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
							// NoticeService starts only after the login has been saved, and
							// RESULT_OK reports the new logged-in state to the caller.
							startService(new Intent(getApplicationContext(), NoticeService.class));
							setResult(RESULT_OK);
							finish();
						}
					});
				} catch (ServiceException e) {
					final String msg = e.getMessage();
					mHandler.post(new Runnable() {
						public void run() {
							pd.dismiss();
							Toast.makeText(RegistActivity.this, msg, Toast.LENGTH_SHORT).show();
						}
					});
				} catch (Exception e) {
					mHandler.post(new Runnable() {
						public void run() {
							pd.dismiss();
							Toast.makeText(RegistActivity.this, R.string.network_bad, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}

	/**
	 * 邮箱已被注册时抛出带服务器提示的ServiceException
	 */
	private void checkEmail(final String email) throws ServiceException {
		InputStream in = new HttpGetConnector(new BaseGetRequest() {
			@Override
			public HttpGet executeToEntity() {
				// The email is URI-encoded before it is formatted into the check URL, so
				// characters such as + or @ survive the query string.
				return new HttpGet(String.format(ApiConstant.TRAVEL517_API_CHECKMAIL, Uri.encode(email)));
			}
		}).getGetResponse();
		// A null stream means no response came back. It is reported as code -1 with the network
		// error text.
		if (in == null)
			throw new ServiceException(-1, getString(R.string.network_bad));
		// The parsed result is discarded; the call matters only for the exception it may throw.
		new ResultParser().executeToObject(in);
	}
}

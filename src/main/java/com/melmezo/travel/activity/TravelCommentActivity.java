/*
 * Shows the comments of one travel and lets the logged-in user add a comment, reply to one, or
 * delete their own. onCreate reads the extras, wires the list and buttons, then calls
 * loadComments, which fetches the list in a task on httpManager and swaps it in through mHandler.
 * replyId is shared state: it comes from the extra or from a tapped row via setReply, is sent as
 * commentId by sendComment, and is cleared after a successful send. The sending flag keeps a
 * second submit from starting until the first one ends, whether it succeeds or fails.
 */
package com.melmezo.travel.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.melmezo.travel.R;
import com.melmezo.travel.common.ApiConstant;
import com.melmezo.travel.common.adapter.CommentAdapter;
import com.melmezo.travel.service.TravelService;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.entity.CommentEntity;
import com.melmezo.travel.utils.ToastUtil;

import java.util.ArrayList;

/**
 * The comments on the travel of the extra "travelId". A comment written here answers the comment
 * of the extra "commentId", or the one last tapped, else the travel itself. "reply_type" 1 opens
 * with the keyboard up. A long press on one's own comment deletes it.
 */
public class TravelCommentActivity extends BaseActivity {
	private TravelService service;
	private CommonPreferenceDAO preferenceDAO;
	private ListView commentListView;
	private CommentAdapter commentAdapter;
	private ArrayList<CommentEntity> commentList = new ArrayList<CommentEntity>();
	private EditText commentEdit;
	private String travelId;
	/**
	 * Null means the next comment answers the travel itself, and sendComment then sends an empty
	 * commentId.
	 */
	private String replyId;			// 回复的评论
	/**
	 * Set when a submit starts and cleared on mHandler when the post succeeds or fails.
	 */
	private boolean sending = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_detail_view);
		service = new TravelService();
		preferenceDAO = new CommonPreferenceDAO(this);
		travelId = getIntent().getStringExtra("travelId");
		replyId = getIntent().getStringExtra("commentId");
		// The keyboard opens at once only when replying to a given comment or when reply_type is
		// 1; a missing reply_type reads as 0 and keeps the default.
		if (replyId != null || getIntent().getIntExtra("reply_type", 0) == 1) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		commentEdit = (EditText) findViewById(R.id.commentEditText);
		commentListView = (ListView) findViewById(R.id.commentListView);
		// The adapter starts on the empty commentList, which loadComments later replaces in both
		// this field and the adapter.
		commentAdapter = new CommentAdapter(this, commentList, mHandler);
		commentListView.setAdapter(commentAdapter);

		findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 点击评论: 回复它
		commentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setReply(commentList.get(position));
			}
		});
		// 长按自己的评论: 删除
		commentListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final CommentEntity entity = commentList.get(position);
				// Only a logged-in author gets the delete dialog; for anyone else the long press
				// returns false and is left unconsumed.
				if (!preferenceDAO.isLogined() || !preferenceDAO.getLoginUserId().equals(entity.getUserId())) {
					return false;
				}
				new AlertDialog.Builder(TravelCommentActivity.this).setTitle(R.string.delete)
						.setPositiveButton(R.string.dialog_sure, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The delete request goes out only after the user confirms.
								deleteComment(entity);
							}
						}).setNegativeButton(R.string.dialog_cancel, null).show();
				return true;
			}
		});
		findViewById(R.id.submitImageViewButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!preferenceDAO.isLogined()) {
					// Without a login the tap stops at showDialog(0) and nothing is sent.
					showDialog(0);
					return;
				}
				String content = commentEdit.getText().toString().trim();
				// trim turns all-space text into an empty string, which is dropped; a tap while a
				// send is pending is ignored.
				if (!TextUtils.isEmpty(content) && !sending) {
					sendComment(content);
				}
			}
		});
		loadComments();
	}

	/**
	 * Makes this comment the reply target and shows "回复 " plus its author as the hint; the hint
	 * stays until a successful send resets it.
	 */
	private void setReply(CommentEntity entity) {
		replyId = entity.getId();
		commentEdit.setHint("回复 " + entity.getUserName());
		commentEdit.requestFocus();
	}

	private void loadComments() {
		httpManager.submit(new Runnable() {
			@Override
			public void run() {
				try {
					// The comments are fetched by travelId, with an empty string as the second
					// argument.
					final ArrayList<CommentEntity> list = service.invokeComments(travelId, "");
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// The fetched list replaces commentList, so a later delete removes
							// from the same list the adapter shows.
							commentList = list;
							commentAdapter.setDataSource(commentList);
							commentAdapter.notifyDataSetChanged();
							// Re-applies replyId after each load, so a target given by the
							// "commentId" extra gets its hint once that comment is in the list; if
							// no id matches, replyId is still sent as is.
							for (CommentEntity entity : commentList) {
								if (entity.getId().equals(replyId)) {
									setReply(entity);
								}
							}
						}
					});
				} catch (Exception e) {
					// A failed load only shows a toast; the list on screen stays as it was.
					ToastUtil.threadShow(getApplicationContext(), mHandler, R.string.network_bad);
				}
			}
		});
	}

	private void sendComment(final String content) {
		sending = true;
		// The target is captured before the task starts, so a row tapped during the send does not
		// change what this post answers.
		final String commentId = replyId == null ? "" : replyId;
		httpManager.submit(new Runnable() {
			@Override
			public void run() {
				try {
					// Parameters go as name/value pairs, with recordId left empty because the
					// comment belongs to the travel as a whole.
					ReplyActivity.post(ApiConstant.TRAVEL517_API_COMMENT, "sessionId", preferenceDAO.getSessionId(),
							"travelId", travelId, "recordId", "", "content", content, "commentId", commentId);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// On success the edit box goes back to commenting on the travel, and
							// the whole list is reloaded so the new comment shows.
							sending = false;
							replyId = null;
							commentEdit.setText("");
							commentEdit.setHint(R.string.comment_add);
							loadComments();
						}
					});
				} catch (Exception e) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// On failure the text and the reply target are kept, so tapping submit
							// again retries the same comment.
							sending = false;
							ToastUtil.show(TravelCommentActivity.this, R.string.network_bad);
						}
					});
				}
			}
		});
	}

	private void deleteComment(final CommentEntity entity) {
		httpManager.submit(new Runnable() {
			@Override
			public void run() {
				try {
					ReplyActivity.post(ApiConstant.TRAVEL517_API_DELCOMMENT, "sessionId", preferenceDAO.getSessionId(),
							"commentId", entity.getId());
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// The row is removed locally by object identity, with no reload from
							// the server.
							commentList.remove(entity);
							commentAdapter.notifyDataSetChanged();
						}
					});
				} catch (Exception e) {
					// A failed delete leaves the row in place and shows a toast.
					ToastUtil.threadShow(getApplicationContext(), mHandler, R.string.network_bad);
				}
			}
		});
	}
}

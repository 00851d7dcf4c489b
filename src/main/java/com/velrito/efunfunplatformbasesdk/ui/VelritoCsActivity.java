/*
 * Runs the customer service page. On create it reads the user from the "userinfo" extra, then asks
 * for the service phone list and page 1 of the user's questions. The send, reply and mark buttons
 * all land in onClick, and every answer comes back through requestSuccess, which switches on the
 * request type to fill the page. Tapping a question row stores its id in questionId, which the
 * reply and mark buttons then send. A successful question reloads the list, and a successful reply
 * reloads the detail.
 */
package com.velrito.efunfunplatformbasesdk.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.velrito.core.Form;
import com.velrito.efunfunplatformbasesdk.action.VelritoCsCaseAtion;
import com.velrito.efunfunplatformbasesdk.action.VelritoCsPhoneAction;
import com.velrito.efunfunplatformbasesdk.action.VelritoOnlineCSAction;
import com.velrito.efunfunplatformbasesdk.dto.VelritoCsPhoneInfo;
import com.velrito.efunfunplatformbasesdk.dto.VelritoQuestionDetailEntity;
import com.velrito.efunfunplatformbasesdk.dto.VelritoQuestionListEntity;
import com.velrito.efunfunplatformbasesdk.dto.VelritoUser;
import com.velrito.efunfunplatformbasesdk.util.VelritoConfig;
import com.velrito.view.annotation.ActionInject;
import com.velrito.view.annotation.ContentViewInject;
import com.velrito.view.annotation.ViewInject;

import java.util.List;
import java.util.Map;

/**
 * 客服页面：客服电话、我的问题（第1页）、提问；点开问题看回复，可回复和评分
 */
@ContentViewInject(defType="layout", name="velrito_cs")
public class VelritoCsActivity extends VelritoBaseView {

	@ViewInject(name="eff_cs_phone")
	private TextView phone;
	@ViewInject(name="eff_cs_input_title")
	private EditText title;
	@ViewInject(name="eff_cs_input_content")
	private EditText content;
	@ViewInject(name="eff_cs_type")
	private Spinner type;
	@ViewInject(name="eff_cs_send", onClick="onClick")
	private Button send;
	@ViewInject(name="eff_cs_questions")
	private LinearLayout questions;
	@ViewInject(name="eff_cs_detail_layout")
	private LinearLayout detailLayout;
	@ViewInject(name="eff_cs_detail")
	private TextView detail;
	@ViewInject(name="eff_cs_input_reply")
	private EditText reply;
	@ViewInject(name="eff_cs_reply", onClick="onClick")
	private Button replySend;
	@ViewInject(name="eff_cs_rating")
	private RatingBar rating;
	@ViewInject(name="eff_cs_mark", onClick="onClick")
	private Button mark;
	@ActionInject
	private VelritoCsCaseAtion caseAction;
	@ActionInject
	private VelritoOnlineCSAction onlineAction;
	@ActionInject
	private VelritoCsPhoneAction phoneAction;
	private VelritoUser user;
	/**
	 * Id of the question last opened by tapping a row; it stays 0 until then, and reply and mark
	 * send it as it is.
	 */
	private int questionId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		user = getIntent().getParcelableExtra("userinfo");
		phoneAction.getCsPhone();
		caseAction.requestAllQuestion(user, 1);
	}

	public void onClick(View v) {
		if (v == send) {
			// 问题类型：所选类型的序号，从1起
			onlineAction.sendQuestion(title.getText().toString(), content.getText().toString(),
					String.valueOf(type.getSelectedItemPosition() + 1));
		}
		if (v == replySend) {
			caseAction.userResponseQuestion(user, questionId, reply.getText().toString());
		}
		if (v == mark) {
			// The cast drops the fraction, so a rating of 3.5 stars is sent as 3.
			caseAction.requestGiveMark(user, questionId, (int) rating.getRating());
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void requestSuccess(Form form) {
		Map<String, Object> map = form.getData();
		// True only when code is an Integer equal to 4900; a String "4900" or a Long gives false.
		// Only the submit and reply branches use it.
		boolean ok = Integer.valueOf(4900).equals(map.get("code"));
		switch (form.getRequestType()) {
		case VelritoConfig.VELRITO_CS_PHONE_TYPE:
			List<VelritoCsPhoneInfo> phones = (List<VelritoCsPhoneInfo>) map.get("cslist");
			if (phones != null) {
				StringBuilder text = new StringBuilder();
				for (VelritoCsPhoneInfo info : phones) {
					text.append(info.getArea()).append(": ").append(info.getPhoneNumner()).append("\n");
				}
				// Each phone shows as "area: number" on its own line, and trim drops the last
				// newline; a null list leaves the text as it was.
				phone.setText(text.toString().trim());
			}
			break;
		case VelritoConfig.VELRITO_CS_ALL_QUESTION:
			List<VelritoQuestionListEntity> list = (List<VelritoQuestionListEntity>) map.get("qustionList");
			// With no list, the server message is shown and the rows stay as they were.
			if (list == null) {
				showToast((String) map.get("message"));
				break;
			}
			// Rows are cleared first so that reloading after a new question does not repeat old
			// rows.
			questions.removeAllViews();
			for (final VelritoQuestionListEntity entity : list) {
				TextView row = new TextView(this);
				row.setText(entity.getTitle());
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// entity is final and captured for each row, so each row opens its own
						// question.
						questionId = entity.getId();
						caseAction.requestQuestionDetail(user, questionId);
					}
				});
				questions.addView(row);
			}
			break;
		case VelritoConfig.VELRITO_CS_SIG_QUESTION:
			List<VelritoQuestionDetailEntity> details = (List<VelritoQuestionDetailEntity>) map.get("detailList");
			if (details == null) {
				showToast((String) map.get("message"));
				break;
			}
			StringBuilder text = new StringBuilder();
			for (VelritoQuestionDetailEntity entity : details) {
				text.append(entity.getUname()).append(": ").append(entity.getContent()).append("\n");
			}
			detail.setText(text.toString().trim());
			// The detail area is shown once the first detail arrives, and nothing here hides it
			// again.
			detailLayout.setVisibility(View.VISIBLE);
			break;
		case VelritoConfig.VELRITO_SUBMIT_QUESTION:
			showToast((String) map.get("message"));
			if (ok) {
				title.setText("");
				content.setText("");
				// Clears the form and reloads page 1 so the new question appears.
				caseAction.requestAllQuestion(user, 1);
			}
			break;
		case VelritoConfig.VELRITO_USER_RESPONSE:
			showToast((String) map.get("message"));
			if (ok) {
				reply.setText("");
				caseAction.requestQuestionDetail(user, questionId);
			}
			break;
		case VelritoConfig.VELRITO_QUESTION_SOLVE:
			showToast((String) map.get("message"));
			break;
		}
	}

	@Override
	public void requestFail(Form form) {
		showToast(getResString("velrito_network_fail"));
	}
}

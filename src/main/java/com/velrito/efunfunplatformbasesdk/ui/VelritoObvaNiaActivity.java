/*
 * Shows the payment methods for one server. On create it asks for the list with the "uid" and "sv"
 * extras and shows the loading dialog until an answer comes. A "91000" code fills the ListView.
 * Tapping a row with the "google" code opens the in-app pay page and hands on every extra this
 * page received; any other row views its skip_url.
 */
package com.velrito.efunfunplatformbasesdk.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.obvania.efunfunpaysdk.VelritoGooglePayActivity;
import com.velrito.core.Form;
import com.velrito.efunfunplatformbasesdk.action.VelritoGetPayListAction;
import com.velrito.efunfunplatformbasesdk.adapter.ObvaNiaItemAdapter;
import com.velrito.efunfunplatformbasesdk.dto.ObvaNiaEntry;
import com.velrito.view.annotation.ActionInject;
import com.velrito.view.annotation.ContentViewInject;
import com.velrito.view.annotation.ViewInject;

import java.util.List;

/**
 * 支付方式列表：当前服务器的支付方式；Google Play 打开储值页面(同样的extras)，其他打开各自的页面
 */
@ContentViewInject(defType="layout", name="velrito_paylist_layout")
public class VelritoObvaNiaActivity extends VelritoBaseView {

	@ViewInject(name="eff_newpay_list")
	private ListView listView;
	@ActionInject
	private VelritoGetPayListAction action;
	/**
	 * Set only by a successful answer; the adapter gets the same list, so a row position indexes
	 * it.
	 */
	private List<ObvaNiaEntry> payList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ObvaNiaEntry entry = payList.get(position);
				if ("google".equals(entry.getGold_code())) {
					startActivity(new Intent(VelritoObvaNiaActivity.this, VelritoGooglePayActivity.class).putExtras(getIntent()));
				} else {
					// ACTION_VIEW lets whichever app handles that URL open it.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(entry.getSkip_url())));
				}
			}
		});
		showLoading();
		action.getPayList("BB", getIntent().getStringExtra("uid"), getIntent().getStringExtra("sv"));
	}

	@SuppressWarnings("unchecked")
	@Override
	public void requestSuccess(Form form) {
		disLoading();
		// The code is matched as the String "91000"; a number with the same value goes to the
		// failure toast.
		if ("91000".equals(form.getData().get("code"))) {
			payList = (List<ObvaNiaEntry>) form.getData().get("payitem");
			listView.setAdapter(new ObvaNiaItemAdapter(this, payList, screenHeight, screenWidth));
		} else {
			showToast(getResString("velrito_request_faile"));
		}
	}

	@Override
	public void requestFail(Form form) {
		disLoading();
		showToast(getResString("velrito_network_fail"));
	}
}

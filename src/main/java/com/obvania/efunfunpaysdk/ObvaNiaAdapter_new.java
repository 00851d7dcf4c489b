/*
 * Binds two parallel string arrays (an amount label and a coin label per position) to list rows,
 * and sizes every row and text from the screen dimensions in pixels rather than from the layout
 * file. getView inflates the row layout by resource name once per new row and caches its four
 * views in a Holder stored as the view tag. On every bind it resets all sizes, texts and text
 * sizes, choosing either a three-part row or a single tall text row. Sizes changed through the
 * setters apply only to rows bound afterwards.
 */
package com.obvania.efunfunpaysdk;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 类名：ObvaNiaAdapter_new
 *
 * 功能说明：选择金额界面适配器(新版)
 *
 */
public class ObvaNiaAdapter_new extends BaseAdapter {

	private Context context;
	/**
	 * Both arrays are read with the same index, so money_item must be at least as long as
	 * coin_item, whose length is the row count.
	 */
	private String coin_item [];
	private String money_item [];
	private int screenH;
	private int screenW;

	public int getScreenH() {
		return screenH;
	}

	public void setScreenH(int screenH) {
		this.screenH = screenH;
	}

	public int getScreenW() {
		return screenW;
	}

	public void setScreenW(int screenW) {
		this.screenW = screenW;
	}


	public ObvaNiaAdapter_new(Context context,String[] coin_item,String[] money_item, int screenH, int screenW) {
		super();
		this.context = context;
		this.coin_item = coin_item;
		this.money_item = money_item;
		this.screenH = screenH;
		this.screenW = screenW;
	}


	@Override
	public int getCount() {
		return coin_item.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not a string from either array.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context); 
			// The layout and view ids are resolved by name at runtime. Inflating with the parent
			// but without attaching gives the root the parent's LayoutParams, which
			// setViewLayoutParams needs.
			convertView = inflater.inflate(context.getResources().getIdentifier("velrito_googlepay_item"
					,"layout", context.getPackageName()), parent, false);
			holder = new Holder();
			holder.rootLayout = (LinearLayout)convertView.findViewById(context.getResources().getIdentifier("eff_google_item_root","id", context.getPackageName()));
			holder.moneyText = (TextView)convertView.findViewById(context.getResources().getIdentifier("eff_google_item_money","id", context.getPackageName()));
			holder.equalText = (TextView)convertView.findViewById(context.getResources().getIdentifier("eff_google_item_equal","id", context.getPackageName()));
			holder.coinText = (TextView)convertView.findViewById(context.getResources().getIdentifier("eff_google_item_coin","id", context.getPackageName()));
			convertView.setTag(holder);
		}else{
			holder = (Holder) convertView.getTag();
		}
		// An exact match on "USD 24.99" switches to a tall single-text row. In that layout
		// moneyText and coinText are collapsed to zero size.
		if(money_item[position].equals("USD 24.99")){
			// Every size is set on every bind, in both branches, because a recycled row may last
			// have shown the other branch. With screenW 1080 and screenH 1920 this row is 1036 by
			// 384 px.
			setViewLayoutParams(holder.rootLayout, this.screenW * 96 / 100, screenH*20/100);
			setViewLayoutParams(holder.moneyText, this.screenW*0/100, screenH*0/10);
			setViewLayoutParams(holder.equalText, this.screenW * 96 / 100, screenH*20/100);
			setViewLayoutParams(holder.coinText, this.screenW*0/100, screenH*0/10);

			// Literal backslash-n sequences in the coin text become real line breaks, so the label
			// can span several lines in the tall row.
			holder.equalText.setText(new StringBuilder().append(money_item[position]).append("=")
					.append(coin_item[position].replace("\\n", "\n")).toString());
			holder.equalText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenH * 0.045F);
		}else{

			// In the normal row the three views take 40%, 10% and 40% of the width inside a 96%
			// row, each one tenth of the height. With screenH 1920 the row is 192 px tall, and "="
			// is drawn at 153.6 px against 86.4 px for the labels.
			setViewLayoutParams(holder.rootLayout, this.screenW * 96 / 100, screenH*1/10);
			setViewLayoutParams(holder.moneyText, this.screenW*40/100, screenH*1/10);
			setViewLayoutParams(holder.equalText, this.screenW * 1 / 10, screenH*1/10);
			setViewLayoutParams(holder.coinText, this.screenW*40/100, screenH*1/10);

			holder.moneyText.setText(money_item[position]);
			holder.equalText.setText("=");
			holder.coinText.setText(coin_item[position]);

			holder.equalText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenH * 0.08F);
			holder.moneyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenH * 0.045F);
			holder.coinText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenH * 0.045F);
		}
		return convertView;
	}
	/**
	 * Changes the view's existing LayoutParams in place and sets them back so the view requests a
	 * new layout; the view must already have params.
	 */
	protected void setViewLayoutParams(View view, int width, int height) {
		ViewGroup.LayoutParams param = view.getLayoutParams();
		param.height = height;
		param.width = width;
		view.setLayoutParams(param);
	}

	class Holder{
		public LinearLayout rootLayout;
		public TextView moneyText;
		public TextView equalText;
		public TextView coinText;
	}
	
}

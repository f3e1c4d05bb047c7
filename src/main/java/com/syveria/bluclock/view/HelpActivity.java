/*
 * Shows a help screen of question and answer pairs and returns to MoreActivity. onCreate loads the
 * layout, stores the static context, adds the activity to the application's activity list, fills
 * up to seven question and answer TextViews from two string array resources, and wires the back
 * button. The back button and the hardware Back key both open MoreActivity, finish this screen and
 * slide it out. onDestroy removes the activity from the list.
 */
package com.syveria.bluclock.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syveria.bluclock.BaseActivity;
import com.syveria.bluclock.MyApplication;
import com.syveria.bluclock.R;

import util.WeatherTool;

public class HelpActivity extends BaseActivity {

	private ImageButton bt_back;
	/**
	 * Parallel to answer: index i pairs question view i with answer view i. Both arrays hold seven
	 * ids.
	 */
	private int[] question = new int[] { R.id.tv_q1, R.id.tv_q2, R.id.tv_q3, R.id.tv_q4, R.id.tv_q5, R.id.tv_q6,
			R.id.tv_q7 };
	private int[] answer = new int[] { R.id.tv_a1, R.id.tv_a2, R.id.tv_a3, R.id.tv_a4, R.id.tv_a5, R.id.tv_a6,
			R.id.tv_a7 };
	/**
	 * Set in onCreate before initViews, which reads resources through it.
	 */
	private static Context context;

	private void goToMoreActivity(View source) {
		startActivity(new Intent(context, MoreActivity.class));
		HelpActivity.this.finish();
		HelpActivity.this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
	}

	private void bindListeners() {
		bt_back.setOnClickListener(v -> goToMoreActivity(v));
	}

	private void initViews() {
		String[] help_question = context.getResources().getStringArray(R.array.question);
		String[] help_answer = context.getResources().getStringArray(R.array.answer);
		bt_back = (ImageButton) findViewById(R.id.ibtn_back_help);
		TextView titleTv = (TextView) findViewById(R.id.tv_title_help);
		titleTv.getPaint().setFakeBoldText(true);

		LinearLayout titleBar = (LinearLayout) findViewById(R.id.bar_help);
		LinearLayout.LayoutParams titleBarParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// setLayoutParams swaps in fresh LinearLayout params with a 30 dp top margin, so any
		// margins the layout file gave the bar are lost.
		titleBarParams.topMargin = WeatherTool.dpToPx(context, 30.0F);
		titleBar.setLayoutParams(titleBarParams);

		// The loop length comes from the answer string array, and each index also reads
		// help_question[i], question[i] and answer[i]. The question array must therefore have at
		// least as many entries, and neither array may have more than seven, or an
		// ArrayIndexOutOfBoundsException is thrown.
		for (int i = 0; i < help_answer.length; i++) {
			TextView tv_q = (TextView) findViewById(question[i]);
			TextView tv_a = (TextView) findViewById(answer[i]);
			tv_q.setText(help_question[i]);
			tv_a.setText(help_answer[i]);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		context = this;
		// Added before the views are built and removed again in onDestroy.
		MyApplication.getInstance().getActivities().add(this);
		initViews();
		bindListeners();
	}

	@Override
	protected void onDestroy() {
		MyApplication.getInstance().getActivities().remove(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns to MoreActivity; other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Any exception from the navigation is only printed, and Back is still reported as
			// handled.
			try {
				startActivity(new Intent(context, MoreActivity.class));
				HelpActivity.this.finish();
				HelpActivity.this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

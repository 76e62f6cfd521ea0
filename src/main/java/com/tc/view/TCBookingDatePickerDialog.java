/*
 * A bottom-anchored booking dialog with two lists: the left lists dates from today out to
 * maxDayOffset days, and the right lists stay lengths beginning the day after the chosen start.
 * Its state is startDayOffset and dayCount. Each setter and the left-list click change that state
 * and call refreshList, which scrolls both lists, redraws both adapters and updates the header.
 * The right-list click redraws only the right adapter and the header. The confirm button passes
 * true and null to the listener and dismisses the dialog; callers read the choice through the
 * getters. setCancelable(false) means the back key does not close it.
 */
package com.tc.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.R;
import com.tc.TCApplication;
import com.tc.TCStatusListener;

import java.util.Calendar;
import java.util.Date;

/**
 * <P>日期选择框
 */
public class TCBookingDatePickerDialog extends Dialog {
	private static final String[] THE_THREE_DAYS = { "今天", "明天", "后天" };
	private static final String[] DAY_IN_WEEK = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };
	/**
	 * 86,400,000 fits in an int, so the int multiplication does not overflow before widening to
	 * long.
	 */
	public static final long DAY_IN_MILLIS = 1000 * 60 * 60 * 24;
	private View tc_date_picker_cancel;
	private View tc_date_picker_sure;
	private TextView tc_date_picker_date;
	private TextView tc_date_picker_day_count;
	private ListView tc_date_picker_list_date;
	private ListView tc_date_picker_list_day_count;
	private TCStatusListener tcStatusListener;

	private int maxDayOffset; // 限制最大范围
	/**
	 * Set to the moment of construction, not to midnight, so every shown date is this instant plus
	 * whole days and keeps its time of day.
	 */
	private Date firstDate; // 当前时间
	private int startDayOffset; // 开始位置
	private int dayCount; // 共住几天
	private int maxDayCount;


	public TCBookingDatePickerDialog(Context context) {
		super(context, R.style.tc_bg_dim_enable_dialog);
		View contentView = getLayoutInflater().inflate(R.layout.tc_booking_date_picker, null);
		setContentView(contentView);
		setCancelable(false);
		getWindow().getAttributes().gravity = Gravity.BOTTOM;
		// Takes half of the screen height stored in TCApplication.screenHeight.
		contentView.getLayoutParams().height = TCApplication.screenHeight / 2;
		tc_date_picker_cancel = contentView.findViewById(R.id.tc_date_picker_cancel);
		tc_date_picker_sure = contentView.findViewById(R.id.tc_date_picker_sure);
		tc_date_picker_date = (TextView) contentView.findViewById(R.id.tc_date_picker_date);
		tc_date_picker_day_count = (TextView) contentView.findViewById(R.id.tc_date_picker_day_count);
		tc_date_picker_list_date = (ListView) contentView.findViewById(R.id.tc_date_picker_list_date);
		tc_date_picker_list_day_count = (ListView) contentView.findViewById(R.id.tc_date_picker_list_day_count);
		tc_date_picker_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		tc_date_picker_sure.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (tcStatusListener != null) {
					tcStatusListener.onTCStatus(true, null);
				}
				dismiss();
			}
		});
		firstDate = new Date(System.currentTimeMillis());
		maxDayOffset = 29;
		startDayOffset = 0;
		dayCount = 1;
		maxDayCount = 6;
		// The adapters must exist before refreshList runs at the end of the constructor, because
		// refreshList calls notifyDataSetChanged on them.
		leftAdapter = new TCBookingAdapter(true);
		rightAdapter = new TCBookingAdapter(false);
		tc_date_picker_list_date.setAdapter(leftAdapter);
		tc_date_picker_list_day_count.setAdapter(rightAdapter);
		tc_date_picker_list_date.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				startDayOffset = i;
				dayCount = 1; // 重置，下一步需要重新选择
				refreshList();
			}
		});
		tc_date_picker_list_day_count.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Row i means i + 1 days; notifying the adapter moves the highlighted row, and
				// refreshTip updates the count text.
				dayCount = i + 1;
				rightAdapter.notifyDataSetChanged();
				refreshTip();
			}
		});
		refreshList();
	}

	private TCBookingAdapter leftAdapter;
	private TCBookingAdapter rightAdapter;

	/**
	 * None of the setters clamp their values; each one redraws at once through refreshList.
	 */
	public void setMaxDayOffset(int maxDayOffset) {
		this.maxDayOffset = maxDayOffset;
		refreshList();
	}

	public void setStartDayOffset(int startDayOffset) {
		this.startDayOffset = startDayOffset;
		refreshList();
	}

	/**
	 * 传入开始时间 即初始化day offset
	 * 
	 * @param startDay
	 */
	public void setStartDay(Date startDay) {
		// The offset counts from today's local midnight, and long division truncates toward zero
		// before floor runs. Example: tomorrow at midnight gives 1, and 12 hours behind gives 0.
		this.startDayOffset = (int) Math.floor((startDay.getTime() - startOfDay(firstDate)) / DAY_IN_MILLIS);
		refreshList();
	}

	private static long startOfDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	public void setDayCount(int dayCount) {
		this.dayCount = dayCount;
		refreshList();
	}

	public void setMaxDayCount(int maxDayCount) {
		this.maxDayCount = maxDayCount;
		refreshList();
	}

	public Date getStartDate() {
		// Adds whole days to the creation instant, the same sum refreshTip and the left adapter
		// use.
		return new Date(firstDate.getTime() + DAY_IN_MILLIS * startDayOffset);
	}

	public String getStartName() {
		// startDayOffset must be non-negative here. Offsets 0 to 2 get a relative name, and later
		// ones use Date.getDay, where 0 is Sunday, matching DAY_IN_WEEK's order.
		return startDayOffset < 3 ? THE_THREE_DAYS[startDayOffset] : DAY_IN_WEEK[getStartDate().getDay()];
	}

	public int getDayCount() {
		return dayCount;
	}

	public void setOnOKListener(TCStatusListener tcStatusListener) {
		this.tcStatusListener = tcStatusListener;
	}

	private void refreshList() {
		tc_date_picker_list_date.smoothScrollToPosition(startDayOffset);
		leftAdapter.notifyDataSetChanged();
		// dayCount is 1-based, so the matching right-list row is dayCount - 1.
		tc_date_picker_list_day_count.smoothScrollToPosition(dayCount - 1);
		rightAdapter.notifyDataSetChanged();
		refreshTip();
	}

	private void refreshTip() {
		Date date = new Date(firstDate.getTime() + DAY_IN_MILLIS * startDayOffset);
		tc_date_picker_date.setText(Html.fromHtml(getContext().getResources()
				.getString(R.string.tc_booking_date_pick_m_d, date.getMonth() + 1, date.getDate())));
		tc_date_picker_day_count.setText(String.valueOf(dayCount));
	}

	private class TCBookingAdapter extends BaseAdapter {
		boolean isLeftOrRight;
		private final int LEFT_BG_COLOR = Color.parseColor("#EDEDED");
		private final int RIGHT_BG_COLOR = Color.parseColor("#D9D9D9");
		private final int TEXT_COLOR = Color.parseColor("#898989");

		public TCBookingAdapter(boolean isLeftOrRight) {
			this.isLeftOrRight = isLeftOrRight;
		}

		@Override
		public int getCount() {
			int count;
			if (isLeftOrRight) {
				// Rows cover offsets 0 through maxDayOffset inclusive, for example 30 rows for the
				// default of 29.
				count = maxDayOffset + 1;
			} else {
				// The days left after the start are capped at maxDayCount, with at least one row.
				// With maxDayOffset 29: a start of 0 gives 29, capped to 6; a start of 26 gives 3;
				// a start of 29 gives 0, shown as 1.
				count = maxDayOffset - startDayOffset;
				if (count < maxDayCount) {
					if (count == 0) {
						count = 1;
					}
				} else {
					count = maxDayCount;
				}
			}
			return count;
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			if (view == null) {
				// A recycled row keeps its old colors, so both branches below set the text and
				// background colors on every call.
				view = getLayoutInflater().inflate(R.layout.tc_booking_date_picker_list_item, null);
			}
			TextView textView = (TextView) view.findViewById(R.id.tc_date_picker_list_item_text);
			if (isLeftOrRight) {
				Date date = new Date(firstDate.getTime() + DAY_IN_MILLIS * i);
				String s = getContext().getString(R.string.tc_booking_date_pick_m_d, date.getMonth() + 1, date.getDate());
				// The first three rows get a relative day name, and later rows get the weekday.
				if (i < 3) {
					s += ("  " + THE_THREE_DAYS[i]);
				} else {
					s += ("  " + DAY_IN_WEEK[date.getDay()]);
				}
				textView.setText(Html.fromHtml(s));
				// The chosen start row is drawn black on transparent, and all other rows grey on a
				// light background.
				if (i == startDayOffset) {
					textView.setTextColor(Color.BLACK);
					view.setBackgroundColor(Color.TRANSPARENT);
				} else {
					textView.setTextColor(TEXT_COLOR);
					view.setBackgroundColor(LEFT_BG_COLOR);
				}
			} else {
				// Row i is the checkout date, start + i + 1 days, labelled with its day of month
				// and i + 1 days. For example, a start offset of 2 with i = 0 shows the date 3
				// days after firstDate.
				Date date = new Date(firstDate.getTime() + DAY_IN_MILLIS * (startDayOffset + i + 1));
				String s = getContext().getString(R.string.tc_booking_date_pick_d_n, date.getDate(), i + 1);
				textView.setText(Html.fromHtml(s));
				textView.setTextColor(Color.BLACK);
				// Only the selected length, at row dayCount - 1, gets the darker background.
				if (i == dayCount - 1) {
					view.setBackgroundColor(RIGHT_BG_COLOR);
				} else {
					view.setBackgroundColor(Color.TRANSPARENT);
				}
			}
			return view;
		}
	}
}

/*
 * RecyclerView adapter over the alarms list held by the GlimmerManager singleton. Rows inflate
 * from row_alarm with this adapter as their click listener, and bindAlarm stores each row's
 * position so onItemClick can map a tapped view id back to an alarm. Checkbox taps toggle and save
 * the alarm, time or label taps open the editor activity, and delete taps remove it; the toggle
 * and delete paths then rebind every row. updateEmptyView shows the optional placeholder when no
 * alarms remain.
 */
package com.ralsania.glimmer.display.adapter;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.ralsania.glimmer.R;
import com.ralsania.glimmer.display.activity.newAlarmClockActivity;
import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.LogManager;
import com.ralsania.glimmer.framework.data.time.AlarmSetting;
import com.ralsania.glimmer.framework.data.time.AlarmViewHolder;
import com.ralsania.glimmer.framework.tools.DelayTimer;

public class AlarmAdapter extends RecyclerView.Adapter implements ItemClickListener {
	
	private FragmentActivity activity = null;
	private GlimmerManager appState = GlimmerManager.getInstance();
	/**
	 * Scaled density, used to turn the delete button's 20 by 30 size into pixels.
	 */
	private float density;
	/**
	 * Stays null until setEmptyView is called; updateEmptyView does nothing while it is null.
	 */
	private android.view.View emptyView = null;
	private String tag = "AlarmAdapter";

	public AlarmAdapter(FragmentActivity context) {
		super();
		this.activity = context;
		
		this.density = activity.getResources().getDisplayMetrics().scaledDensity;
	}
	
	/**
	 * Joins the hour and a zero-padded minute with the shared separator, leaving the hour
	 * unpadded: with a separator of ':', hour 7 and minute 5 give "7:05", and hour 14 and minute
	 * 30 give "14:30".
	 */
	private String formatTime(int hour,int minute)
	{
		String result = hour+appState.timeSeparator;
		if (minute < 10) result = result+"0";
		result = result+minute;

		return result;
	}
	
 
	@Override
	public int getItemCount() {
		return GlimmerManager.getInstance().alarms.size();
	}


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        return createAlarmViewHolder(viewGroup,viewType);

    }


	@Override
	public void onItemClick(int position,int viewId)
	{
		AlarmSetting alarm = GlimmerManager.getInstance().getAlarm(position);

		switch (viewId)
		{
			case R.id.checkbox:
				alarm.enabled = !alarm.enabled;

				// Only switching an alarm off marks it changed, which makes bindAlarm show its
				// delete button.
				if (!alarm.enabled)
				{
					
					alarm.changed = true;
					
					// Clear the "changed" marks after a short delay
					DelayTimer timer = new DelayTimer(2000);
					
					// On timeout the flag is cleared on every alarm, not just this one, and the
					// list rebinds so the delete buttons collapse again.
					timer.start(new DelayTimer.TimeoutListener() {
						
						@Override
						public void onTimeout() {
							
							for (int i=0 ; i < appState.alarms.size();i++)
							{
								appState.alarms.get(i).changed = false;
							}
							
							notifyDataSetChanged();
							
						}
					});
					
				}
				
				
				appState.alarmsChanged=true;
				LogManager.getInstance().logEntry("alarmsFragment","setNextAlarm called by alarmsFragment");
				appState.saveAlarms();
				appState.alarmsChanged=true;
				
				notifyDataSetChanged();

				break;

			case R.id.label:
			case R.id.hour:
			case R.id.hour_ampm:
				// The editor activity gets no extras, so the selection travels through these
				// shared GlimmerManager fields, which are set before startActivity.
				appState.currentAlarm = null;

				appState.selectedAlarmIndex = position;
				activity.startActivity(new Intent(activity,newAlarmClockActivity.class ));
				break;


			case R.id.delete:
				// Deleting shifts later positions, so the full rebind refreshes each holder's
				// stored position; updateEmptyView then shows the placeholder if the list became
				// empty.
				appState.deleteAlarm(position);
				notifyDataSetChanged();
				updateEmptyView();
				break;

		}

	}



	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		bindAlarm((AlarmViewHolder)viewHolder,position);


	}

	public void setEmptyView(View alarmsEmptyView) {
		emptyView = alarmsEmptyView;
	}


	public AlarmViewHolder createAlarmViewHolder(ViewGroup parent,int viewType){

		View rowView = android.view.LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_alarm,
                        parent,
                        false);

         AlarmViewHolder result = new AlarmViewHolder(rowView);
         result.setListener(this);

        return result;
	}

	
	public void bindAlarm(final AlarmViewHolder viewHolder, final int position) {

		AlarmSetting alarm = GlimmerManager.getInstance().getAlarm(position);
		
		// Stored before the null check, so a click on this row reports this index even when the
		// alarm is null.
		viewHolder.position = position;
		
		if (alarm != null) {
			
			viewHolder.enableSwitch.setVisibility(View.VISIBLE);
			// 12-hour conversion: hour 0 shows 12 am, 9 shows 9 am, 12 shows 12 pm, and 15 shows 3
			// pm.
			if (appState.use12HourFormat) {
				if (alarm.hour >= 12)
				{
					viewHolder.hour.setText(formatTime(alarm.hour > 12 ? alarm.hour-12 : alarm.hour, alarm.minute));
					viewHolder.hourAmPm.setText("pm");
					
				} else {
					viewHolder.hour.setText(formatTime(alarm.hour == 0 ? 12 : alarm.hour, alarm.minute));
					viewHolder.hourAmPm.setText("am");

				}
				
			} else {
			    viewHolder.hour.setText(formatTime(alarm.hour, alarm.minute));
			    viewHolder.hourAmPm.setText("");

			}
			

			viewHolder.label.setText("  "+alarm.label);

			// A day label uses the primary color only when both its day flag and repeating
			// are true.
			viewHolder.mon.setTextColor(alarm.monday && alarm.repeating?activity.getResources().getColor(R.color.my_primary_dark):activity.getResources().getColor(R.color.alarmDisabledColor));
			viewHolder.tue.setTextColor(alarm.tuesday && alarm.repeating?activity.getResources().getColor(R.color.my_primary_dark):activity.getResources().getColor(R.color.alarmDisabledColor));
			viewHolder.wed.setTextColor(alarm.wednesday && alarm.repeating?activity.getResources().getColor(R.color.my_primary_dark):activity.getResources().getColor(R.color.alarmDisabledColor));
			viewHolder.thu.setTextColor(alarm.thursday && alarm.repeating?activity.getResources().getColor(R.color.my_primary_dark):activity.getResources().getColor(R.color.alarmDisabledColor));
			viewHolder.fri.setTextColor(alarm.friday && alarm.repeating?activity.getResources().getColor(R.color.my_primary_dark):activity.getResources().getColor(R.color.alarmDisabledColor));
			viewHolder.sat.setTextColor(alarm.saturday && alarm.repeating?activity.getResources().getColor(R.color.my_primary_dark):activity.getResources().getColor(R.color.alarmDisabledColor));
			viewHolder.sun.setTextColor(alarm.sunday && alarm.repeating?activity.getResources().getColor(R.color.my_primary_dark):activity.getResources().getColor(R.color.alarmDisabledColor));

			viewHolder.enableSwitch.setChecked(alarm.enabled);
			
			
			
			// A changed alarm shows a delete button of 20 by 30 times density (40 by 60 at density
			// 2); otherwise the button is hidden and shrunk to zero so it takes no room.
			if (alarm.changed) {
				viewHolder.deleteButton.setVisibility(View.VISIBLE);
				viewHolder.deleteButton.getLayoutParams().width = (int) (20*density);
				viewHolder.deleteButton .getLayoutParams().height = (int) (30*density);

			} else {

				viewHolder.deleteButton.setVisibility(View.INVISIBLE);
				viewHolder.deleteButton .getLayoutParams().width = 0;
				viewHolder.deleteButton .getLayoutParams().height = 0;

				
			}

		} else {
			
			// A null alarm only gets placeholder time text; the other views keep whatever a
			// recycled holder last showed.
			viewHolder.hour.setText("0h00");
			
			
		}
		
		// Only the last row, index getItemCount() - 1, gets the bottom margin; with 3 alarms that
		// is position 2.
		viewHolder.setBottomMarginVisible(position == getItemCount()-1);

	}
	

	public void updateEmptyView() {
		if (emptyView == null) return;
		
		// A null or empty list shows the placeholder; INVISIBLE keeps the placeholder's layout
		// space while it is hidden.
		if (appState.alarms == null || appState.alarms.size()==0)
			emptyView.setVisibility(View.VISIBLE);
		else
			emptyView.setVisibility(View.INVISIBLE);
	}
	
	
	

}

/*
 * Shows Alarm items in a list, one row per alarm with a state icon and up to three text lines.
 * Rows are recycled: a ViewHolder stored in the view tag keeps the looked-up views, so getView has
 * to set every line on each call. Three firmware capability flags fixed at construction choose
 * which format strings fill the lines and whether the third line is shown. A null item renders as
 * an unset slot with a grey icon.
 */
package it.galvezo.easysetup.service.kpt.adapter;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.kpt.ActivityConnected;
import it.galvezo.easysetup.service.kpt.Alarm;
import it.galvezo.easysetup.util.kpt.VarsUtil;

import java.util.ArrayList;

public class AlarmsArrayAdapter extends ArrayAdapter {
	private final VarsUtil varsUtil;
	
	private final boolean mSupportsAlarmSubside;
	private final boolean mSupportsFastSamplingOnAlarm;
	private final boolean mSupportsAlarmRelayAction;
	
	private final String[] mRelayActions;
	
	private final ColorMatrixColorFilter bwFilter;
	private final ColorMatrixColorFilter colorFilter;
	
	public AlarmsArrayAdapter(ActivityConnected context, int textViewResourceId, ArrayList<Alarm> objects, 
			final boolean supportsAlarmSubside, final boolean supportsFastSamplingOnAlarm, final boolean supportsAlarmRelayAction) {
		super(context, textViewResourceId, objects);
		
		varsUtil = VarsUtil.getInstance(context.getInstrumentConnection().getCurrentProfile());
		
		mSupportsAlarmSubside = supportsAlarmSubside;
		mSupportsFastSamplingOnAlarm = supportsFastSamplingOnAlarm;
		mSupportsAlarmRelayAction = supportsAlarmRelayAction;
		
		// Relay action labels, indexed by an alarm's relay action code.
		mRelayActions = getContext().getResources().getStringArray(R.array.act_kpt_alarm_relay_action_values);
		
		ColorMatrix bwMatrix = new ColorMatrix();
		ColorMatrix colorMatrix = new ColorMatrix();

		// Saturation 0 turns the icon grey for disabled or unset alarms; the untouched matrix
		// leaves colors unchanged for enabled ones.
		bwMatrix.setSaturation(0);

		bwFilter = new ColorMatrixColorFilter(bwMatrix);

		colorFilter = new ColorMatrixColorFilter(colorMatrix);
	}
	
	private class ViewHolder {
		ImageView icon;
		TextView line1;
		TextView line2;
		TextView line3;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_list_kpt_alarms, null);
			
			holder = new ViewHolder();
			holder.icon = (ImageView)convertView.findViewById(R.id.imgIcon);
			holder.line1 = (TextView)convertView.findViewById(R.id.txtLine1);
			holder.line2 = (TextView)convertView.findViewById(R.id.txtLine2);
			holder.line3 = (TextView)convertView.findViewById(R.id.txtLine3);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		Alarm alarm = (Alarm)getItem(position);
		
		// Visibility is set before the null check so placeholder rows follow the same layout.
		if (mSupportsAlarmRelayAction) {
			holder.line3.setVisibility(View.VISIBLE);
		} else {
			holder.line3.setVisibility(View.GONE);
		}
		
		if (alarm == null) {
			holder.icon.setColorFilter(bwFilter);
			holder.line1.setText(R.string.act_kpt_alarms_not_setted);
			// Clearing these lines matters because a recycled view would otherwise still show the
			// previous alarm's text.
			holder.line2.setText("");
			holder.line3.setText("");
		} else {
			try {
				if (alarm.isEnabled()) {
					holder.icon.setColorFilter(colorFilter);
				} else {
					holder.icon.setColorFilter(bwFilter);
				}
				
				alarm.getVarId();
				String xValue = alarm.getTag();
				String xLabel = alarm.getLabel();
				String xTValue = alarm.getThresholdAsString();
				String xCond = alarm.getConditionAsString();
				int xSF1 = alarm.getSamplingFilterOn();
				int xSF2 = alarm.getSamplingFilterOff();
				boolean xFastSampling = alarm.isFastSampling();
				int xRelayAction = alarm.getRelayAction();
				
				holder.line1.setText(xValue + " - " + xLabel + " " + xCond + " " + xTValue);
						
				// Without subside support only the on-filter is shown; with it, both filters and
				// the fast sampling mark are shown, split over two lines when relay actions are
				// supported.
				if (!mSupportsAlarmSubside) {
					holder.line2.setText(getContext().getString(R.string.act_kpt_alarms_sampling_filter, xSF1));
				} else {
					String fastSamplingTxt = "";
					
					if (xFastSampling) {
						fastSamplingTxt = "✓";
					} else {
						fastSamplingTxt = "✗";
					}
					
					String relayActionText = "";
					
					// Codes outside the label array give empty text, e.g. with three labels a code
					// of 3 or -1 shows nothing.
					if (xRelayAction >= 0 && xRelayAction < mRelayActions.length) {
						relayActionText = mRelayActions[xRelayAction];
					}
					
					if (!mSupportsAlarmRelayAction) {
						holder.line2.setText(getContext().getString(R.string.act_kpt_alarms_options_1a, xSF1, xSF2, fastSamplingTxt));
					} else {
						holder.line2.setText(getContext().getString(R.string.act_kpt_alarms_options_1b, xSF1, xSF2));
						holder.line3.setText(getContext().getString(R.string.act_kpt_alarms_options_2, fastSamplingTxt, relayActionText));
					}
				}
			} catch (Exception e) {}
		}

		return convertView;
	}

}

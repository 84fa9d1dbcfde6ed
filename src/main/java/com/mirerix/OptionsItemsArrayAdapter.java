/*
 * Shows each option name with a checkbox whose state is the stored UserData option at the same
 * index, so row i stands for OptionType.get(i). Every getView inflates a new row, so no listener
 * carries over between rows. Ticking a box stores the option and calls notifyDataSetChanged. That
 * redraws every row and reapplies the grey-out rules that read SERVICE_ON and END_IGNORE_CALL.
 */
package com.mirerix;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class OptionsItemsArrayAdapter extends ArrayAdapter<String> {
    private LayoutInflater inflater;
    private final List<String> values;
    private Context context;
    /**
     * Layout resource inflated for each row; it must contain item_text and item_checkBox.
     */
    private int mViewResourceId;

    public OptionsItemsArrayAdapter(Context context, int textViewResourceId,List<String> objects) {
        super(context, textViewResourceId, objects);
        this.inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        this.values = objects;
        this.context = context;
        mViewResourceId = textViewResourceId;



    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
            View view = inflater.inflate(mViewResourceId, null);
            TextView mainTextView = (TextView) view.findViewById(R.id.item_text);
            CheckBox checkBoxOption = (CheckBox) view.findViewById(R.id.item_checkBox);
            String text = values.get(position);
            mainTextView.setText(text);
            checkBoxOption.setChecked(UserData.getOption(context, UserData.OptionType.get(position)));
        if(!UserData.getOption(context,UserData.OptionType.SERVICE_ON)){
            mainTextView.setTextColor(Color.GRAY);

        }
        // Row 3 is SEND_SMS. Example: with END_IGNORE_CALL stored true, that row shows unticked,
        // grey and disabled. Its stored value stays as it was, because the listener is not
        // attached yet.
        if(UserData.getOption(context,UserData.OptionType.END_IGNORE_CALL)&&position==3){
            mainTextView.setTextColor(Color.GRAY);
            checkBoxOption.setEnabled(false);
            checkBoxOption.setChecked(false);

        }


        // Attached after the setChecked calls above, so those programmatic changes store nothing.
        checkBoxOption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                if(UserData.getOption(context,UserData.OptionType.SERVICE_ON))
                {
                    // Rows 0 to 5 map to AUTO_SPEAKER through REMIND_MISSED; a higher row only
                    // shows a toast and stores nothing.
                    if(position<=5){
                    UserData.setOption(context, UserData.OptionType.get(position), isChecked);
                        if(position==3 && isChecked){
                            Utils.showMyDialog(context,"MireRix",context.getString(R.string.just_for_cell),true);
                        }

                    }


                    else {
                        Toast.makeText(context,R.string.next_version,Toast.LENGTH_SHORT).show();}

                }
                else {
                    // With the service off, the dialog is shown and the option is still stored,
                    // with no row limit in this branch.
                    Utils.showMyDialog(context, "MireRix", context.getString(R.string.no_on), true);
                    UserData.setOption(context, UserData.OptionType.get(position), isChecked);
                }
                notifyDataSetChanged();


            }
        });


        return view;
    }

}

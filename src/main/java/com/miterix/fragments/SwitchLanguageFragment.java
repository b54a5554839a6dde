/*
 * Lets the user pick English or Gujarati. The choice is saved under "lang", the key HomeFragment
 * reads, and the matching activity is then started in a fresh task. The context is captured in
 * onCreate and the buttons are found in onCreateView. onActivityCreated, which runs after both,
 * styles the Gujarati button and attaches the listeners.
 */
package com.miterix.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.miterix.comic.EngActivity;
import com.miterix.comic.GujActivity;
import com.miterix.comic.R;
import com.miterix.utils.SharedPrefUtil;

public class SwitchLanguageFragment extends Fragment {
    private Button eng, guj;
    /**
     * Taken from the host activity in onCreate and used for assets, preferences and intents.
     */
    private Context context;

    public SwitchLanguageFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_switch_language, container, false);

        eng = v.findViewById(R.id.english);
        guj = v.findViewById(R.id.gujarati);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only the Gujarati button gets this asset font, bold at 25 sp.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/sulekh.ttf");

        guj.setTypeface(tf, Typeface.BOLD);
        guj.setText("\u00bd\u00e7\u00c1\u00d3\u00e2\u00c8\u00e4");
        guj.setTextSize(25);

        eng.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new SharedPrefUtil(context).saveString("lang", "eng");
                Intent intent = new Intent(context, EngActivity.class);
                // NEW_TASK with CLEAR_TASK clears the existing task, so Back cannot return to
                // screens of the previous language.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // Also finishes the hosting activity.
                getActivity().finish();
            }
        });

        guj.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same flow as English, saving "guj" and opening GujActivity.
                new SharedPrefUtil(context).saveString("lang", "guj");
                Intent intent = new Intent(context, GujActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                getActivity().finish();
            }
        });
    }


}

/*
 * Shows the home image in the language saved under the "lang" preference, which is read through
 * SharedPrefUtil with "eng" as the default.
 */
package com.miterix.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.miterix.comic.R;
import com.miterix.utils.SharedPrefUtil;

public class HomeFragment extends Fragment {

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_home, container, false);
        ImageView imageView = v.findViewById(R.id.imageView1);

        // Example: with nothing saved the read gives "eng" and the eng drawable. "guj" gives the
        // guj drawable, and any other stored value falls back to eng, so the image always gets a
        // background.
        if (new SharedPrefUtil(getActivity()).getString("lang", "eng").equals("eng"))
            imageView.setBackgroundResource(R.drawable.eng);
        else if (new SharedPrefUtil(getActivity()).getString("lang", "eng").equals("guj"))
            imageView.setBackgroundResource(R.drawable.guj);
        else imageView.setBackgroundResource(R.drawable.eng);

        return v;
    }

}

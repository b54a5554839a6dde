/*
 * Collects a name, email, mobile number and opinion, checks them when send is tapped, and submits
 * them through AppInterface.sendOpinion. onCreateView looks up the fields and onActivityCreated
 * attaches the click listener. sendOpinion then shows a blocking progress dialog and enqueues the
 * call, and its callback dismisses the dialog and reports the result in a toast. A reply with code
 * 1 clears the form. Any other code, a null body, an exception or a network failure shows the same
 * retry message and keeps the input.
 */
package com.miterix.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.miterix.comic.R;
import com.miterix.models.OpinionModel;
import com.miterix.utils.Constants;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class OpinionFragment extends Fragment {

    /**
     * Set in onCreateView and read later by the click listener and the network callback, so they
     * must not be used before the view exists.
     */
    private EditText name, email, mobile, opinion;
    private Button send;

    public OpinionFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_opinion, container, false);
        name = v.findViewById(R.id.name);
        email = v.findViewById(R.id.email);
        mobile = v.findViewById(R.id.no);
        opinion = v.findViewById(R.id.feed);
        send = v.findViewById(R.id.send);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views are looked up in onCreateView, which runs before this, so send is set by the
        // time the listener is attached.
        send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the first failing field gets a toast and focus on each tap. The values are
                // checked as they are sent, trimmed, so input made only of spaces fails.
                if (TextUtils.isEmpty(name.getText().toString().trim())) {
                    Toast.makeText(getActivity(), "Please Enter Contact Person Name", Toast.LENGTH_SHORT).show();
                    name.requestFocus();
                } else if (TextUtils.isEmpty(email.getText().toString().trim())) {
                    Toast.makeText(getActivity(), "Please Enter Email", Toast.LENGTH_SHORT).show();
                    email.requestFocus();
                } else if (TextUtils.isEmpty(mobile.getText().toString().trim()) || mobile.getText().toString().trim().length() < 10) {
                    Toast.makeText(getActivity(), "Please Enter Valid Mobile Number", Toast.LENGTH_SHORT).show();
                    mobile.requestFocus();
                } else if (TextUtils.isEmpty(opinion.getText().toString().trim())) {
                    Toast.makeText(getActivity(), "Please Enter Your Opinion", Toast.LENGTH_SHORT).show();
                    opinion.requestFocus();
                } else {
                    sendOpinion(name.getText().toString().trim(), email.getText().toString().trim(), mobile.getText().toString().trim(), opinion.getText().toString().trim());
                }
            }
        });
    }

    /**
     * Sends the already checked, trimmed values as query parameters and handles the reply on the
     * callback.
     */
    private void sendOpinion(String userName, String userEmail, String userMobile, String userOpinion) {
        // making a dialog before starting progress
        final ProgressDialog dialog = ProgressDialog.show(getActivity(), null, "Please Wait", false, false);

        // A new Retrofit instance and HTTP client are built on every send.
        Retrofit service = Constants.getService(Constants.BASE_URL);

        AppInterface appClient = service.create(AppInterface.class);
        Call<OpinionModel> listCall = appClient.sendOpinion(userName, userEmail, userMobile, userOpinion);


        // enqueue runs the request off the main thread, and Retrofit on Android delivers the
        // callbacks on the main thread, so toasts and setText are allowed here.
        listCall.enqueue(new Callback<OpinionModel>() {
            @Override
            public void onResponse(Call<OpinionModel> call, Response<OpinionModel> response) {
                // The screen was closed or recreated while the call ran, taking its dialog along.
                if (getActivity() == null) return;

                try {
                    dialog.dismiss();
                    // Retrofit gives a null body for non-2xx responses, which falls to the retry
                    // message below.
                    OpinionModel data = response.body();
                    if (data != null) {
                        // Code 1 is treated as success, and the server's own message is shown.
                        if (data.getCode() == 1) {
                            Toast.makeText(getActivity(), data.getMessage(), Toast.LENGTH_LONG).show();
                            name.setText("");
                            email.setText("");
                            mobile.setText("");
                            opinion.setText("");
                            name.requestFocus();
                        } else {
                            Toast.makeText(getActivity(), "Something wrong, please try again later", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), "Something wrong, please try again later", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(getActivity(), "Something wrong, please try again later", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(Call<OpinionModel> call, Throwable t) {
                if (getActivity() == null) return;
                t.printStackTrace();
                // Dismisses only a dialog that is still showing.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                Toast.makeText(getActivity(), "Something wrong, please try again later", Toast.LENGTH_SHORT).show();
            }
        });
    }


}

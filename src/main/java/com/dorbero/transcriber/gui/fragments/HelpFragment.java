/*
 * Shows one step of a help sequence: an icon and a text chosen by the step number passed to
 * newInstance. The number is kept in the fragment's arguments and read back once the activity is
 * created, after the layout has been inflated.
 */
package com.dorbero.transcriber.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorbero.transcriber.R;

public class HelpFragment extends Fragment {
    
    public static HelpFragment newInstance(int step) {
        // With this factory method we can save the options before instantiate the
        //  HelpFragment fragment with the constructor
        HelpFragment fragment = new HelpFragment();
        Bundle b = new Bundle();
        b.putInt("step", step);
        fragment.setArguments(b);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Get the helper number
        int step = getArguments() != null ? getArguments().getInt("step") : 0;
        
        ImageView imageView = getView().findViewById(R.id.step_img);
        TextView textView = getView().findViewById(R.id.step_text);
        // The circle behind the icon is made visible for every step, including unknown ones.
        getView().findViewById(R.id.step_img_circle).setVisibility(View.VISIBLE);
        
        // Create the view for the step
        switch (step) {
            // Only steps 0 to 3 are handled. Any other number leaves the image and text as the
            // layout defines them.
            case 0:
                imageView.setImageResource(R.drawable.ic_headset_mic_white_48dp);
                textView.setText(getView().getContext().getResources().getString(R.string.step_0));
                break;
            case 1:
                imageView.setImageResource(R.drawable.ic_note_add_white_48dp);
                textView.setText(getView().getContext().getResources().getString(R.string.step_1));
                break;
            case 2:
                imageView.setImageResource(R.drawable.ic_speaker_notes_white_48dp);
                textView.setText(getView().getContext().getResources().getString(R.string.step_2));
                break;
            case 3:
                imageView.setImageResource(R.drawable.ic_share_white_48dp);
                textView.setText(getView().getContext().getResources().getString(R.string.step_3));
                break;
        }
    }
}

/*
 * Shows the about screen: a version line built from two string resources, and an exit button that
 * asks the main activity to exit. On each resume it highlights a menu entry in the main activity,
 * ABOUT by default or the FragmentsAvailable value passed in the "About" argument.
 */
package br.com.pelretra.videogate.view.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import br.com.pelretra.videogate.R;
import br.com.pelretra.videogate.main.VideoGateActivity;
import br.com.pelretra.videogate.service.FragmentsAvailable;

public class AboutFragment extends Fragment implements View.OnClickListener {

    private FragmentsAvailable about = FragmentsAvailable.ABOUT;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The argument is read on each view creation; when it is absent the field keeps its
        // current value, which starts as ABOUT.
        if (getArguments() != null && getArguments().getSerializable("About") != null) {
            about = (FragmentsAvailable) getArguments().getSerializable("About");
        }
        View view = inflater.inflate(R.layout.about, container, false);
        TextView aboutTextView = view.findViewById(R.id.text_view_about_app_version);
        String visionNumber = getString(R.string.about_version_label) + " " + getString(R.string.app_version);
        aboutTextView.setText(String.format("%s", visionNumber));
        Button button = view.findViewById(R.id.button_exit);
        button.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both activity calls are guarded, so nothing happens while the main activity has no
        // instance.
        if (VideoGateActivity.isInstanciated()) {
            VideoGateActivity.instance().selectMenu(about);
        }
    }

    public void onClick(View v) {
        if (VideoGateActivity.isInstanciated()) {
            VideoGateActivity.instance().exit();
        }
    }
}

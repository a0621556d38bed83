/*
 * Stand-in for Google Maps' map fragment (play-services-maps; where served it is an AndroidX
 * fragment, which the app's support-library fragment manager cannot hold). A support-v4 fragment
 * showing a plain placeholder panel; a tap on it is a map click at the camera's target.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout panel = new FrameLayout(inflater.getContext());
        panel.setBackgroundColor(Color.rgb(0xD7, 0xE8, 0xC8));
        panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                map.click(map.getCameraTarget());
            }
        });
        return panel;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}

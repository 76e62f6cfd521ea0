/*
 * Shows one nearest-station page with the station's name, its distance in metres and, on the first
 * page only, a hint. When the current map is not outsideChina, the login prompt shows and a tap
 * hands the station to the host through OnStationSelectedListener. Otherwise the prompt is hidden
 * and taps do nothing.
 */
package com.tc.cm.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tc.cm.R;
import com.tc.cm.activity.MainActivity;

import app.metro.AppState;

public class NearestStationFragment extends Fragment {

    public MainActivity.NearestStation station;
    public OnStationSelectedListener listener;
    public TextView nameView;
    public TextView distanceView;
    public TextView hintView;
    public View loginPrompt;
    public int position;

    public interface OnStationSelectedListener {
        void onStationSelected(MainActivity.NearestStation station);
    }

    /**
     * Used by Android to restore the page when the activity is recreated. The restored page has
     * no station, so the name and distance keep their layout defaults.
     */
    public NearestStationFragment() {
    }

    /**
     * Position 0 is the only page that shows the distance hint. The station can be null, and the
     * name and distance then keep their layout defaults.
     */
    public NearestStationFragment(int position, MainActivity.NearestStation station) {
        this.station = station;
        this.position = position;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_nearest_station, container, false);

        nameView = (TextView)view.findViewById(R.id.station_name);
        distanceView = (TextView)view.findViewById(R.id.distance);
        hintView = (TextView)view.findViewById(R.id.distance_hint);
        hintView.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        loginPrompt = view.findViewById(R.id.login_prompt);

        if (!AppState.getInstance().getMetroMap().outsideChina) {
            // 设置点击事件
            loginPrompt.setVisibility(View.VISIBLE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at tap time, so once onDetach has cleared it, taps are
                    // ignored.
                    if (listener != null) {
                        listener.onStationSelected(station);
                    }
                }
            });
        } else {
            // 隐藏提示
            loginPrompt.setVisibility(View.GONE);
        }

        if (station != null) {
            nameView.setText(station.station.stationName);
            // The cast truncates the distance, so 349.8 is shown as 349 between the fixed prefix
            // and the metre suffix.
            distanceView.setText("约 " + (int)station.distance + " 米");
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement OnStationSelectedListener, or attaching throws a
        // RuntimeException naming the host.
        if (context instanceof OnStationSelectedListener) {
            listener = (OnStationSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}

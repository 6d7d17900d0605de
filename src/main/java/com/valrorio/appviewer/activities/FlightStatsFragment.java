/*
 * Lists the flights of one type, given as the "TYPE" argument, sorted by time with the earliest
 * first. onViewCreated sets up the list and an adapter that reads the fragment's flights field.
 * onResume cancels any earlier request and sends a new FlightRequest, whose response sorts the
 * flights, stores them and refreshes the adapter; onPause cancels the pending request. Tapping a
 * row posts a LinkEvent for an event link built from the flight's id and name.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrorio.appviewer.requests.FlightRequest;
import com.valrorio.appviewer.events.LinkEvent;
import com.valrorio.appviewer.models.Flight;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.utils.DateParser;
import com.valrorio.appviewer.utils.DividerItemDecoration;
import com.valrorio.appviewer.utils.views.RippleView;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.quotient.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FlightStatsFragment extends Fragment {

    /**
     * Reads the fragment's flights field at bind time, so replacing that field and calling
     * notifyDataSetChanged is enough to show new data; a null field gives an empty list.
     */
    public class FlightAdapter extends RecyclerView.Adapter<FlightAdapter.FlightViewHolder> {

        public class FlightViewHolder extends RecyclerView.ViewHolder {
            RippleView container;
            TextView title;
            TextView status;
            TextView gate;

            FlightViewHolder(View itemView) {
                super(itemView);
                container = (RippleView) itemView.findViewById(R.id.ffs_item_container);
                title = (TextView) itemView.findViewById(R.id.ffs_item_title);
                status = (TextView) itemView.findViewById(R.id.ffs_item_status);
                gate = (TextView) itemView.findViewById(R.id.ffs_item_gate);
            }
        }

        @Override
        public int getItemCount() {
            return flights != null ? flights.size() : 0;
        }

        @Override
        public FlightViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createFlightViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(FlightViewHolder holder, int position) {
            bindFlight(holder, position);
        }

        public FlightViewHolder createFlightViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater li = LayoutInflater.from(parent.getContext());
            View v = li.inflate(R.layout.fragment_flightstats_item, parent, false);
            return new FlightViewHolder(v);
        }

        public void bindFlight(FlightViewHolder holder, int position) {
            final Flight flight = flights.get(position);
            holder.title.setText(flight.getName());
            // The status line is the formatted flight time, then " - ", then the status text.
            holder.status.setText(DateParser.formatTime(flight.getTime()) + " - " + flight.getStatus());
            holder.gate.setText(flight.getLocation());
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Posts a LinkEvent with an event link made from the flight's id and name; no
                    // view is attached, unlike the featured links.
                    LinkEvent.of(Link.createEvent(flight.getId(), flight.getName())).post();
                }
            });
        }
    }

    /* Constants */
    private static final MeridianLogger log = MeridianLogger.forTag("FlightStatsContentFragment");

    /* Views */
    RecyclerView list;

    /* Requests */
    FlightRequest flightRequest;

    /* Adapter */
    FlightAdapter adapter;

    /**
     * Null until the first response arrives; after that, the sorted list from the latest response.
     */
    List<Flight> flights;

    /* Factory */
    public static FlightStatsFragment newInstance(Flight.Type type) {
        FlightStatsFragment fragment = new FlightStatsFragment();
        // A new fragment has no arguments yet, so a fresh Bundle is normally created; the "TYPE"
        // key must match the one read in onResume.
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putSerializable("TYPE", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_flightstats_content, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list = (RecyclerView) view.findViewById(R.id.ffs_list);
        list.setLayoutManager(new LinearLayoutManager(view.getContext()));
        list.addItemDecoration(new DividerItemDecoration(view.getContext(), LinearLayoutManager.VERTICAL));

        // The adapter exists before onResume sends the request, so the response handler can notify
        // it.
        adapter = new FlightAdapter();

        list.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cancelling the earlier request keeps an older response from arriving after a newer one
        // and overwriting its flights.
        if (flightRequest != null) {
            flightRequest.cancel();
        }
        flightRequest = new FlightRequest.Builder()
                .setType((Flight.Type) getArguments().getSerializable("TYPE"))
                .setListener(new MeridianRequest.Listener<List<Flight>>() {
                    @Override
                    public void onResponse(List<Flight> flights) {
                        // Sorts the response list in place by time, earliest first, before it
                        // becomes the adapter's data.
                        Collections.sort(flights, new Comparator<Flight>() {
                            @Override
                            public int compare(Flight lhs, Flight rhs) {
                                return lhs.getTime().compareTo(rhs.getTime());
                            }
                        });
                        FlightStatsFragment.this.flights = flights;
                        adapter.notifyDataSetChanged();
                    }
                })
                .setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable error) {
                        // Errors are only logged; the list keeps whatever flights it showed
                        // before.
                        log.e("Error retrieving flights %s", Log.getStackTraceString(error));
                    }
                })
                .build();
        flightRequest.sendRequest();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The next resume sends the request again.
        if (flightRequest != null) {
            flightRequest.cancel();
        }
    }
}

/*
 * Fetches one event by the id in its arguments and fills three text views with its name, formatted
 * dates and description converted from HTML. onResume chooses the path: with no event yet it sends
 * the request, whose success stores the event and calls showEvent; otherwise it redraws the stored
 * event. An enabled ToggleEvent is posted before each request and a disabled one on either
 * outcome, so the two stay paired. clearEvents cancels any pending request before the base class
 * does its own clearing.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.ToggleEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.requests.EventRequest;
import com.valrorio.appviewer.utils.HtmlUtils;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.quotient.R;

/**
 * Shows one event: its name, dates and text.
 */
public class EventDetailFragment extends BaseFragment {
    /**
     * Null until the request succeeds, then kept, so onResume can redraw without fetching again.
     */
    Link event;
    /**
     * The latest request, kept so a newer load or clearEvents can cancel it.
     */
    EventRequest eventRequest;

    TextView nameView;
    TextView datesView;
    TextView textView;

    /**
     * The id travels in the arguments bundle under EVENT_ID, where loadEvent reads it back.
     */
    public static EventDetailFragment newInstance(String eventId) {
        EventDetailFragment fragment = new EventDetailFragment();
        Bundle args = new Bundle();
        args.putString("EVENT_ID", eventId);
        fragment.setArguments(args);
        return fragment;
    }

    private void loadEvent() {
        ToggleEvent.ofEnabled().post();
        // Cancelling the previous request means at most one response can arrive and overwrite
        // event.
        if (eventRequest != null) {
            eventRequest.cancel();
        }
        eventRequest = new EventRequest.Builder()
                .setAppKey(MeridianApplication.getAppKey())
                .setEventId(getArguments().getString("EVENT_ID"))
                .setListener(new MeridianRequest.Listener<Link>() {
                    @Override
                    public void onResponse(Link response) {
                        ToggleEvent.ofDisabled().post();
                        event = response;
                        // showEvent writes into the views bound in onViewCreated.
                        showEvent();
                    }
                })
                .setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable e) {
                        logger.error("Error retrieving the event", e);
                        ToggleEvent.ofDisabled().post();
                    }
                })
                .build();
        eventRequest.sendRequest();
    }

    private void showEvent() {
        // Reports the screen as event/ followed by the id and name, e.g. event/42/Concert for id
        // 42 named Concert.
        MeridianAnalytics.screen("event/" + event.getId() + "/" + event.getName());
        setTitle(event.getName());
        nameView.setText(event.getName());
        // Reuses the list's formatter, so the detail and the list show the same date text.
        datesView.setText(EventListFragment.formatDates(event));
        textView.setText(HtmlUtils.htmlToText(event.getDescription()));
        // Linkify runs after setText because it scans the text already set, turning web addresses,
        // emails, phone numbers and map addresses into links.
        Linkify.addLinks(textView, Linkify.ALL);
    }

    @Override
    protected ChangeToolbarEvent getToolbarEvent() {
        return ChangeToolbarEvent.of(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    @Override
    protected void clearEvents() {
        if (eventRequest != null) {
            eventRequest.cancel();
        }
        super.clearEvents();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_event_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nameView = (TextView) view.findViewById(R.id.fed_name);
        datesView = (TextView) view.findViewById(R.id.fed_dates);
        textView = (TextView) view.findViewById(R.id.fed_text);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once an event is loaded it is kept, so returning to the fragment only redraws it.
        if (event == null) {
            loadEvent();
        } else {
            showEvent();
        }
    }
}

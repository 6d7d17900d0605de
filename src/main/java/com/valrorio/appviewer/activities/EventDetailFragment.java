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
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.requests.PagesRequest;
import com.valrorio.appviewer.utils.HtmlUtils;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.quotient.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one event: its name, dates and text. There is no request for a single event, so the event
 * is looked up by id in the event list pages the app features.
 */
public class EventDetailFragment extends BaseFragment {
    Link event;
    MeridianJSONRequest pagesRequest;

    TextView nameView;
    TextView datesView;
    TextView textView;

    public static EventDetailFragment newInstance(String eventId) {
        EventDetailFragment fragment = new EventDetailFragment();
        Bundle args = new Bundle();
        args.putString("EVENT_ID", eventId);
        fragment.setArguments(args);
        return fragment;
    }

    private void loadEvent() {
        final String eventId = getArguments().getString("EVENT_ID");
        List<String> pageIds = new ArrayList<>();
        for (Link link : MeridianApplication.getApp().getAppFeatured().getLinks()) {
            if (link.getKind() == Link.Kind.PAGE && link.getPageType() == Page.Type.EVENT_LIST) {
                pageIds.add(link.getId());
            }
        }

        ToggleEvent.ofEnabled().post();
        if (pagesRequest != null) {
            pagesRequest.cancel();
        }
        pagesRequest = new PagesRequest.Builder()
                .setAppKey(MeridianApplication.getAppKey())
                .setPageIds(pageIds.toArray(new String[pageIds.size()]))
                .setListener(new MeridianRequest.Listener<List<Page>>() {
                    @Override
                    public void onResponse(List<Page> pages) {
                        ToggleEvent.ofDisabled().post();
                        for (Page page : pages) {
                            for (Link link : page.getLinks()) {
                                if (eventId.equals(link.getId())) {
                                    event = link;
                                }
                            }
                        }
                        if (event != null) {
                            showEvent();
                        } else {
                            logger.warn("Event %s is in no event list", eventId);
                        }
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
        pagesRequest.sendRequest();
    }

    private void showEvent() {
        MeridianAnalytics.screen("event/" + event.getId() + "/" + event.getName());
        setTitle(event.getName());
        nameView.setText(event.getName());
        datesView.setText(EventListFragment.formatDates(event));
        textView.setText(HtmlUtils.htmlToText(event.getDescription()));
        Linkify.addLinks(textView, Linkify.ALL);
    }

    @Override
    protected ChangeToolbarEvent getToolbarEvent() {
        return ChangeToolbarEvent.of(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    @Override
    protected void clearEvents() {
        if (pagesRequest != null) {
            pagesRequest.cancel();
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
        if (event == null) {
            loadEvent();
        } else {
            showEvent();
        }
    }
}

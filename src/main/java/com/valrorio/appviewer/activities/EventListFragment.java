/*
 * Fetches a page by the id in its arguments and lists the page's links as events; each row shows
 * the name and the dates from formatDates, and tapping a row posts a LinkEvent for that link.
 * loadPage runs from onResume only while page is null. Its success stores the page and refreshes
 * the adapter, whose item count reads the page's links. The tabbed flag, read in onCreateView,
 * decides whether the fragment sets its own title and posts the ToggleEvent pair around its
 * request. formatDates is static and package-visible, so the event detail screen uses it too.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.LinkEvent;
import com.valrorio.appviewer.events.ToggleEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.requests.PageRequest;
import com.valrorio.appviewer.utils.DateParser;
import com.valrorio.appviewer.utils.DividerItemDecoration;
import com.valrorio.appviewer.utils.views.RippleView;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.quotient.R;

import java.util.Date;

/**
 * Lists the events of an event list page with their dates; tapping one posts its link. In tabbed
 * mode it leaves the title and the toggle events to the hosting tabs.
 */
public class EventListFragment extends BaseFragment {
    /**
     * Null until loaded; while it is null the adapter reports zero items.
     */
    Page page;
    MeridianJSONRequest pageRequest;
    RecyclerView eventsView;
    /**
     * Set from the TABBED argument in onCreateView, which runs before onResume can call loadPage.
     */
    boolean tabbed;
    EventAdapter adapter = new EventAdapter();

    public static EventListFragment newInstance(String pageId, boolean tabbed) {
        EventListFragment fragment = new EventListFragment();
        Bundle args = new Bundle();
        args.putString("PAGE_ID", pageId);
        args.putBoolean("TABBED", tabbed);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Single-argument form for a standalone list that is not in tabs.
     */
    public static EventListFragment newInstance(String id) {
        return newInstance(id, false);
    }

    /**
     * The event's day, with its times unless it lasts all day, and its end when that differs.
     * For example "Jun 12, 2030, 06:00PM - 08:00PM" or "Jun 20, 2030".
     */
    static String formatDates(Link event) {
        Date start = event.getStartDate();
        Date end = event.getEndDate();
        // Without a start date the result is empty, and neither the end nor the all-day flag is
        // looked at.
        if (start == null) {
            return "";
        }
        String result = DateParser.formatDate(start, "yyyyMMMd");
        // A missing end counts as the same day, so only the start is shown; an all-day event from
        // one day to another gets " - " and the end day appended.
        boolean sameDay = end == null || DateParser.isSameDay(start, end);
        if (event.getAllDay()) {
            if (!sameDay) {
                result += " - " + DateParser.formatDate(end, "yyyyMMMd");
            }
        } else {
            // Timed events add the start time after a comma; an end on another day repeats its
            // date before its time, giving start day, start time - end day, end time.
            result += ", " + DateParser.formatTime(start);
            if (end != null) {
                result += " - " + (sameDay ? "" : DateParser.formatDate(end, "yyyyMMMd") + ", ") + DateParser.formatTime(end);
            }
        }
        return result;
    }

    private void loadPage() {
        if (!tabbed) {
            ToggleEvent.ofEnabled().post();
        }

        // Cancelling any request still in flight keeps its late response from overwriting page.
        if (pageRequest != null) {
            pageRequest.cancel();
        }
        pageRequest = new PageRequest.Builder()
                .setAppKey(MeridianApplication.getAppKey())
                .setPageId(getArguments().getString("PAGE_ID"))
                .setListener(new MeridianRequest.Listener<Page>() {
                    @Override
                    public void onResponse(Page response) {
                        page = response;
                        // Only a standalone list owns the title and the toggle; inside tabs both
                        // are left alone.
                        if (!tabbed) {
                            setTitle(page.getName());
                            ToggleEvent.ofDisabled().post();
                        }
                        // A full refresh, since the whole list of links is replaced at once.
                        adapter.notifyDataSetChanged();
                        MeridianAnalytics.screen("page/" + page.getId() + "/" + page.getName());
                    }
                })
                .setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable e) {
                        logger.error("Error retrieving the events", e);
                        if (!tabbed) {
                            ToggleEvent.ofDisabled().post();
                        }
                    }
                })
                .build();
        pageRequest.sendRequest();
    }

    @Override
    protected ChangeToolbarEvent getToolbarEvent() {
        return ChangeToolbarEvent.of(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    @Override
    protected void clearEvents() {
        if (pageRequest != null) {
            pageRequest.cancel();
        }
        super.clearEvents();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_event_list, container, false);
        // Read here, before onResume, because loadPage and its listeners branch on it.
        tabbed = getArguments().getBoolean("TABBED");
        eventsView = (RecyclerView) v.findViewById(R.id.fel_events);
        eventsView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        eventsView.addItemDecoration(new DividerItemDecoration(inflater.getContext(), LinearLayoutManager.VERTICAL));
        eventsView.setAdapter(adapter);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A loaded page is kept, so returning to the fragment only restores the title.
        if (page == null) {
            loadPage();
        } else if (!tabbed) {
            setTitle(page.getName());
        }
    }

    public class EventAdapter extends RecyclerView.Adapter<EventAdapter.EventViewHolder> {

        public class EventViewHolder extends RecyclerView.ViewHolder {
            RippleView container;
            TextView name;
            TextView dates;

            EventViewHolder(View itemView) {
                super(itemView);
                container = (RippleView) itemView.findViewById(R.id.fel_item_container);
                name = (TextView) itemView.findViewById(R.id.fel_item_name);
                dates = (TextView) itemView.findViewById(R.id.fel_item_dates);
            }
        }

        @Override
        public int getItemCount() {
            // Zero rows until the page arrives, which keeps onBindViewHolder from reading a null
            // page.
            return page != null ? page.getLinks().size() : 0;
        }

        @Override
        public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new EventViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_event_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(EventViewHolder holder, int position) {
            // link is final so the click listener captures this row's link; the listener is set
            // again on every bind, so a recycled row posts the link it now shows.
            final Link link = page.getLinks().get(position);
            holder.name.setText(link.getName());
            holder.dates.setText(formatDates(link));
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinkEvent.of(link).post();
                }
            });
        }
    }
}

/*
 * Shows one page's links as a scrolling list or a two-column card grid. onResume either fetches
 * the page through a sections request or, if one is already cached, rebinds it; setupAdapter then
 * flattens the sections' links, decides whether images are shown, and attaches an adapter. The
 * list adapter inserts a header row before each section when there are several, and maps adapter
 * positions to sections and links by walking the section sizes; the card adapter shows only the
 * flattened links. Taps post a LinkEvent for the chosen link. When not tabbed, the fragment also
 * sets the title and posts ToggleEvents around loading.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.LinkEvent;
import com.valrorio.appviewer.events.ToggleEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.requests.SectionsRequestFactory;
import com.valrorio.appviewer.utils.StringUtils;
import com.valrorio.appviewer.utils.glide.BitmapPoolTransform;
import com.valrorio.appviewer.utils.views.IconView;
import com.valrorio.appviewer.utils.views.RippleView;
import com.valrorio.appviewer.utils.views.ScreenSize;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.quotient.R;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class PageListFragment extends BaseFragment {
    /**
     * Last loaded page. It is null until the first response and is kept so onResume can rebind
     * without fetching again.
     */
    Page page;
    /**
     * All links of all sections in section order, rebuilt by setupAdapter.
     */
    List<Link> links;
    /**
     * In-flight sections request, cancelled before a new one is sent and in clearEvents.
     */
    MeridianJSONRequest pageRequest;
    RecyclerView sectionsView;
    RecyclerView.LayoutManager layoutManager;
    /**
     * Read from the TABBED argument in onCreateView. When true, title changes and ToggleEvents are
     * skipped; PageTabsFragment creates list fragments with it set.
     */
    boolean tabbed;
    LinkAdapter adapter;
    RelativeLayout contentLayout;
    /**
     * Starts true and is recomputed by setupAdapter. When it is false, the list adapter hides the
     * image slot on every row.
     */
    boolean mostLinksHaveImages = true;

    public PageListFragment() {
        // Required empty public constructor
    }

    /**
     * Stores PAGE_ID and TABBED in the arguments; loadPage and onCreateView read them back from
     * there.
     */
    public static PageListFragment newInstance(String pageId, boolean tabbed) {
        PageListFragment fragment = new PageListFragment();

        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putString("PAGE_ID", pageId);
        args.putBoolean("TABBED", tabbed);
        fragment.setArguments(args);

        return fragment;
    }

    public static PageListFragment newInstance(String id) {
        return newInstance(id, false);
    }

    private void loadPage() {
        // ToggleEvent is enabled before the request and disabled again in both the success and the
        // error callback, so a failed load ends in the same state as a successful one.
        if (!tabbed) {
            ToggleEvent.ofEnabled().post();
        }

        // Cancels any earlier request before the field is replaced, so only the newest request
        // stays referenced.
        if (pageRequest != null) {
            pageRequest.cancel();
        }
        pageRequest = new SectionsRequestFactory.SectionsRequestBuilder()
                .setAppKey(MeridianApplication.getAppKey())
                .setPageId(getArguments().getString("PAGE_ID"))
                .setListener(new MeridianRequest.Listener() {
                    // Caches the page, then builds the adapter from it. The analytics screen name
                    // has the form page/<id>/<name>.
                    public void onPageLoaded(Page page) {
                        PageListFragment.this.page = page;
                        setupAdapter();

                        if (!tabbed) {
                            ToggleEvent.ofDisabled().post();
                        }
                        MeridianAnalytics.screen("page/" + page.getId() + "/" + page.getName());
                    }

                    @Override
                    public void onResponse(Object response) {
                        // The generic listener receives an Object; this request's response is cast
                        // to Page.
                        onPageLoaded((Page) response);
                    }
                })
                .setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable e) {
                        logger.error("Error retrieving the sections", e);

                        if (!tabbed) {
                            ToggleEvent.ofDisabled().post();
                        }
                    }
                })
                .build();
        pageRequest.sendRequest();
    }

    private void setupAdapter() {
        // Called from onResume or the load callback, both after onCreateView and onViewCreated
        // have set sectionsView and contentLayout.
        if (!tabbed) {
            setTitle(page.getName());
        }

        // The page's style names the layout. Without a style, layout is null and the list adapter
        // is used.
        String layout = page.getStyle();

        links = new ArrayList<>();
        // Flattens every section's links into one list. It counts the images, and the card adapter
        // indexes it; the list adapter indexes page.getSections() directly.
        for (Page.Section section : page.getSections()) {
            links.addAll(section.getLinks());
        }

        // cell_style_2 replaces the linear manager from onCreateView with a two-column vertical
        // grid and selects the card adapter. Any other style, or none, keeps the current manager
        // and uses the list adapter.
        if ("cell_style_2".equals(layout)) {
            layoutManager = new GridLayoutManager(contentLayout.getContext(), 2, GridLayoutManager.VERTICAL, false);
            sectionsView.setLayoutManager(layoutManager);
            adapter = new CardLinkAdapter();
        } else {
            adapter = new ListLinkAdapter();
        }

        // Counts links whose image URL is non-empty.
        int imageCount = 0;
        for (Link link : links) {
            imageCount = StringUtils.isNotEmpty(link.getImageUrl()) ? imageCount + 1 : imageCount;
        }

        // Images are shown only when at least 90% of links have one. For example, with 10 links
        // imageCount must be 9 or more. With no links, 0 >= 0 holds, so the flag stays true.
        mostLinksHaveImages = (imageCount >= links.size() * 0.9) ? true : false;
        // The adapter is attached last, so mostLinksHaveImages is already set before any row is
        // bound.
        sectionsView.setAdapter(adapter);
    }

    @Override
    protected ChangeToolbarEvent getToolbarEvent() {
        return ChangeToolbarEvent.of(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    @Override
    protected void clearEvents() {
        // Cancels a pending sections request before the base class clears its events.
        if (pageRequest != null) {
            pageRequest.cancel();
        }

        super.clearEvents();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_page_list, container, false);
        // tabbed is read here, before onResume calls loadPage or setupAdapter, which both depend
        // on it.
        tabbed = getArguments().getBoolean("TABBED");
        sectionsView = (RecyclerView) v.findViewById(R.id.fpl_sections);
        // Default vertical list manager; setupAdapter may replace it with a grid.
        layoutManager = new LinearLayoutManager(inflater.getContext());
        sectionsView.setLayoutManager(layoutManager);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume fetches the page. Later resumes rebind the cached page to the
        // RecyclerView inflated in onCreateView, without a new request.
        if (page == null) {
            loadPage();
        } else {
            setupAdapter();
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // contentLayout supplies the context for the grid manager in setupAdapter.
        contentLayout = (RelativeLayout) v.findViewById(R.id.fpl_content);
    }

    /**
     * Maps adapter positions onto the page's sections. View type 0 is a section header and 1 is a
     * link. With a single section there are no headers and positions are link indexes; with
     * several, each section adds one header row followed by its links.
     */
    public abstract class LinkAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {
        @Override
        public int getItemCount() {
            int linkCount = 0;
            // Example: one section of 4 links gives 4 rows. Sections of 2 and 3 links give 2
            // headers plus 5 links, 7 rows: header at 0, links at 1-2, header at 3, links at 4-6.
            if (page.getSections().size() == 1) {
                linkCount = page.getSections().get(0).getLinks().size();
            } else {
                // We are going to create a section header at the top of the list for each
                // section.
                linkCount = page.getSections().size();

                for (Page.Section section : page.getSections()) {
                    linkCount += section.getLinks().size();
                }
            }
            return linkCount;
        }

        @Override
        public int getItemViewType(int position) {
            int result = 0;
            // A single section has only link rows.
            if (page.getSections().size() == 1) {
                result = 1;
            } else {
                // With several sections, position 0 is always the first header.
                if (position == 0) {
                    result = 0;
                } else {
                    result = 1;
                    // row ends up at the index of the next section's header. For sections of 2 and
                    // 3 links, it becomes 3 after the first section, and that is the second
                    // header.
                    int row = 0;
                    for (Page.Section section : page.getSections()) {
                        row += section.getLinks().size();
                        row++;
                        if (row == position) {
                            result = 0;
                            break;
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Placemark links carry the tapped view with their event; other kinds post the link alone.
         */
        protected void onLinkClicked(int position, View view) {
            Link link = getLink(position);
            if (link.getKind() == Link.Kind.PLACEMARK) {
                LinkEvent.of(link).withView(view).post();
            } else {
                LinkEvent.of(link).post();
            }
        }

        /**
         * Runs the onItemBound hook, then hides the separator on a header row at position 0 so the
         * list does not start with a line. Both subclasses call this through super after their own
         * casts.
         */
        @Override
        public void onBindViewHolder(final T holder, final int position) {
            onItemBound(holder.itemView, position);
            if (getItemViewType(position) == 0) {
                int visibility = (position == 0) ? View.GONE : View.VISIBLE;
                ((SectionHeaderHolder)holder).separator.setVisibility(visibility);
            }
        }

        /**
         * Hook called for every bound row; empty here.
         */
        protected void onItemBound(View itemView, int position) {
        }

        /**
         * With several sections, row starts at the section's header index plus 1 and advances per
         * link. The break leaves only the inner loop, but row then no longer matches later
         * positions. A header position returns null.
         */
        protected Link getLink(int position) {
            Link result = null;
            if (page.getSections().size() != 1) {
                int row = 0;
                for (Page.Section section : page.getSections()) {
                    ++row;
                    for (Link link : section.getLinks()) {
                        if (row == position) {
                            result = link;
                            break;
                        }
                        ++row;
                    }
                }
            } else {
                // With one section the position is the link index itself, since getItemCount
                // counts only links.
                Page.Section section = page.getSections().get(0);
                result = section.getLinks().get(position);
            }
            return result;
        }

        /**
         * row steps from header to header, so a non-header position returns "".
         */
        protected String getSectionTitle(int position) {
            // Starts as an empty string, so any position that is not a header returns an empty
            // title.
            String result = "";
            int row = 0;
            for (Page.Section section : page.getSections()) {
                if (row == position) {
                    result = section.getTitle();
                    break;
                }

                // Skips past the header and the section's links. For sections of 2 and 3 links,
                // row goes 0, 3, 7.
                row += 1 + section.getLinks().size();
            }

            return result;
        }

        /**
         * Common holder base that lets both adapters share one cast type.
         */
        public class SimpleHolder extends RecyclerView.ViewHolder {
            SimpleHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * Header row with the title in the theme primary color and a separator that
         * onBindViewHolder hides on the first row.
         */
        public class SectionHeaderHolder extends LinkAdapter<T>.SimpleHolder {
            TextView header;
            View separator;

            SectionHeaderHolder(View itemView) {
                super(itemView);
                header = (TextView) itemView.findViewById(R.id.fpl_section_header);
                header.setTextColor(MeridianApplication.getApp().getAppTheme().getPrimaryColorInt());
                separator = itemView.findViewById(R.id.fpl_section_separator);
            }
        }
    }

    /**
     * List presentation. Header rows use the section header layout. Link rows show a name and,
     * depending on mostLinksHaveImages, an image, a fallback icon, or no image slot.
     */
    public class ListLinkAdapter extends LinkAdapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((SimpleHolder) holder, position);
        }

        public void bindItem(SimpleHolder holder, final int position) {
            // Calls the base bind first, so the onItemBound hook and the header separator are
            // handled before the row's own content.
            super.onBindViewHolder(holder, position);
            if (getItemViewType(position) == 0) {
                ((SectionHeaderHolder)holder).header.setText(getSectionTitle(position));
            } else {
                final ItemViewHolder itemHolder = (ItemViewHolder) holder;
                Link link = getLink(position);

                itemHolder.name.setText(link.getName());

                // Three cases: if the link has an image and most links do, show the image; if most
                // links have images but this one lacks one, show an icon in the same slot; if
                // fewer than 90% have images, hide the slot.
                if (StringUtils.isNotEmpty(link.getImageUrl()) && mostLinksHaveImages) {
                    itemHolder.imageContainer.setVisibility(View.VISIBLE);
                    // Glide loads through a BitmapPoolTransform built on Glide's shared bitmap
                    // pool, and the image is then tinted with the theme secondary color.
                    Glide.with(itemHolder.image.getContext())
                            .load(link.getImageUrl())
                            .bitmapTransform(new BitmapPoolTransform(Glide.get(itemHolder.image.getContext()).getBitmapPool()))
                            .into(itemHolder.image);
                    itemHolder.image.setVisibility(View.VISIBLE);
                    ScreenSize.applyColor(itemHolder.image, MeridianApplication.getApp().getAppTheme().getSecondaryColorInt());
                    itemHolder.icon.setVisibility(View.GONE);
                } else if (mostLinksHaveImages) {
                    // The icon glyph comes from the placemark type when the fragment is attached
                    // and the link has a typed placemark; otherwise the generic glyph is used.
                    if (getActivity() != null && link.getPlacemark() != null && link.getPlacemark().getType() != null) {
                        int iconResId = link.getPlacemark().getType().getIconResId(getActivity());
                        itemHolder.icon.setText(getString(iconResId));
                    } else {
                        itemHolder.icon.setText(getString(R.string.ic_generic));
                    }
                    itemHolder.icon.setStrokeColor(MeridianApplication.getApp().getAppTheme().getSecondaryColorInt());
                    itemHolder.icon.setStrokeWidth(3);
                    ScreenSize.applyColor(itemHolder.icon, MeridianApplication.getApp().getAppTheme().getSecondaryColorInt());
                    itemHolder.image.setVisibility(View.GONE);
                    itemHolder.icon.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.imageContainer.setVisibility(View.GONE);
                }

                // A new listener is set on every bind. It captures this bind's position and
                // replaces any listener left on a recycled holder.
                itemHolder.rippleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onLinkClicked(position, itemHolder.rippleView);
                    }
                });
            }
        }

        /**
         * viewType 0 inflates a header. Any other value inflates a link row whose root view is
         * cast to RippleView.
         */
        public SimpleHolder createItemHolder(ViewGroup parent, int viewType) {
            SimpleHolder holder = null;
            if (viewType == 0) {
                holder = new SectionHeaderHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_page_list_section_header, parent, false));
            } else {
                RippleView rootView = (RippleView) LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_page_list_item, parent, false);
                holder = new ItemViewHolder(rootView);
            }
            return holder;
        }

        /**
         * Holds the views of a link row; the name text gets the theme secondary color once, at
         * creation.
         */
        public class ItemViewHolder extends SimpleHolder {
            public RippleView rippleView;
            public RelativeLayout imageContainer;
            public ImageView image;
            public IconView icon;
            public TextView name;

            public ItemViewHolder(RippleView itemView) {
                super(itemView);
                rippleView = itemView;
                imageContainer = (RelativeLayout) itemView.findViewById(R.id.fpc_section_image_container);
                image = (ImageView) itemView.findViewById(R.id.fpc_section_image);
                icon = (IconView) itemView.findViewById(R.id.fpc_section_icon);
                name = (TextView) itemView.findViewById(R.id.fpc_section_name);
                name.setTextColor(MeridianApplication.getApp().getAppTheme().getSecondaryColorInt());
            }
        }
    }

    /**
     * Card presentation. Its positions are those of the flattened links, so every position is bound
     * as a link and multi-section pages get no header rows here.
     */
    public class CardLinkAdapter extends LinkAdapter {
        @Override
        public int getItemCount() {
            // Counts only the flattened links, with no header rows.
            return links.size();
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        protected Link getLink(int position) {
            // Positions index the flattened links directly instead of walking the sections as the
            // base class does.
            return links.get(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createCardHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindCard((SimpleHolder) holder, position);
        }

        @Override
        protected void onItemBound(View itemView, int position) {
        }

        /**
         * Both the name and the image open the link, and both pass the image view with the event.
         */
        public void bindCard(SimpleHolder holder, final int position) {
            final CardViewHolder cardHolder = (CardViewHolder) holder;
            Link link = getLink(position);

            cardHolder.name.setText(link.getName());
            cardHolder.name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLinkClicked(position, cardHolder.image);
                }
            });
            
            // Loaded without the pool transform and tint that list rows use.
            Glide.with(cardHolder.image.getContext())
                    .load(link.getImageUrl())
                    .into(cardHolder.image);
            cardHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLinkClicked(position, cardHolder.image);
                }
            });

            // Called last. Because every view type is 1, the base bind only runs the empty
            // onItemBound hook.
            super.onBindViewHolder(holder, position);
        }

        /**
         * Every row inflates the card layout, since viewType is always 1.
         */
        public SimpleHolder createCardHolder(ViewGroup parent, int viewType) {
            CardView rootView = (CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_page_list_card, parent, false);
            return new CardViewHolder(rootView);
        }

        public class CardViewHolder extends SimpleHolder {
            public ImageView image;
            public TextView name;

            public CardViewHolder(CardView itemView) {
                super(itemView);
                image = (ImageView) itemView.findViewById(R.id.fpc_section_image);
                name = (TextView) itemView.findViewById(R.id.fpc_section_name);
            }
        }
    }
}

/*
 * Shows one page. onResume fetches it by the PAGE_ID argument unless it is already held, and
 * PageLinkResolver stores it in page and resolves its links. A posted PageEvent then reaches
 * onEventMainThread, which fills the header image, the name, the description and the link list.
 * The email, phone and website flags set there decide both the row count and each row's role in
 * LinksAdapter, where contact actions come first and the page's links follow. On the first render
 * the views start shifted off screen and slide in, and later renders skip the animation.
 */
package com.valrorio.appviewer.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.BusEvent;
import com.valrorio.appviewer.events.LinkEvent;
import com.valrorio.appviewer.events.ToggleEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.requests.PageRequest;
import com.valrorio.appviewer.utils.ReversibleLinearLayoutManager;
import com.valrorio.appviewer.utils.StringUtils;
import com.valrorio.appviewer.utils.HtmlUtils;
import com.valrorio.appviewer.utils.views.ConfirmDialog;
import com.valrorio.appviewer.utils.DividerItemDecoration;
import com.valrorio.appviewer.utils.views.RippleView;
import com.valrorio.appviewer.utils.views.ScreenSize;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.views.AutofitTextView;
import com.valrorio.quotient.R;
import com.bumptech.glide.Glide;

public class PageDetailFragment extends EventBusFragment {
    /**
     * Carries no data and only signals that the page and its links are ready; it is non-static, so
     * PageLinkResolver creates it through fragment.new PageEvent().
     */
    class PageEvent extends BusEvent { }

    /**
     * One decelerate curve shared by every entrance animation.
     */
    private static final Interpolator interpolator = new DecelerateInterpolator();

    /**
     * Null until PageLinkResolver stores the fetched page; onResume checks it to choose between
     * re-rendering and fetching.
     */
    Page page;
    /**
     * The latest page fetch, cancelled before a new one starts and when events are cleared.
     */
    MeridianJSONRequest pageRequest;

    RelativeLayout headerLayout;
    RelativeLayout imageContainer;
    ImageView imageView;
    RelativeLayout imageWidescreenContainer;
    ImageView imageWidescreen;
    TextView pageNameView;
    AutofitTextView pageNameWidescreen;
    AutofitTextView pageNameNoImage;
    TextView descriptionView;
    RecyclerView linksView;
    View separatorView;

    // Lists the page's contact actions followed by its links
    LinksAdapter adapter = new LinksAdapter();
    /**
     * Set in onEventMainThread before the adapter is notified; they decide how many contact rows
     * lead the list, which shifts the position of every link row.
     */
    boolean hasEmail = false;
    boolean hasPhone = false;
    boolean hasWebsite = false;

    /**
     * Stores the page ID under PAGE_ID for onResume to read; a new fragment has no arguments yet,
     * so a fresh bundle is made.
     */
    public static PageDetailFragment newInstance(String pageId) {
        PageDetailFragment fragment = new PageDetailFragment();
        Bundle bundle = fragment.getArguments();

        if (bundle == null) {
            bundle = new Bundle();
        }

        bundle.putString("PAGE_ID", pageId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Moves the header parts up by the header height and the links and separator much further, so
     * they can slide down into place; e.g. a 200 px header and a 300 px list put the list at -900
     * px and the separator at -600 px. Runs only on the first render and on API 14 or later, the
     * same check animateViewsIn uses.
     */
    private void hideViewsForAnimation() {
        if (firstLoad && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            imageContainer.setTranslationY(-headerLayout.getHeight());
            imageWidescreenContainer.setTranslationY(-headerLayout.getHeight());
            pageNameView.setTranslationY(-headerLayout.getHeight());
            pageNameNoImage.setTranslationY(-headerLayout.getHeight());
            pageNameWidescreen.setTranslationY(-headerLayout.getHeight());
            linksView.setTranslationY(-headerLayout.getHeight() * 3 - linksView.getHeight());
            separatorView.setTranslationY(-headerLayout.getHeight() * 3);
            descriptionView.setAlpha(0);
        }
    }

    /**
     * Shows the header variant that fits the page, then, under the same first-render check, eases
     * every shifted view back to zero.
     */
    private void animateViewsIn() {
        if(StringUtils.isNotEmpty(page.getImageUrl())) {
            // page_layout_1 uses the image container with pageNameView; any other layout value
            // uses the widescreen image and name.
            if ("page_layout_1".equals(page.getLayout())) {
                imageContainer.setVisibility(View.VISIBLE);
                pageNameView.setVisibility(View.VISIBLE);
            } else {
                imageWidescreenContainer.setVisibility(View.VISIBLE);
                pageNameWidescreen.setVisibility(View.VISIBLE);
            }
            pageNameNoImage.setVisibility(View.GONE);
        } else {
            imageContainer.setVisibility(View.GONE);
            pageNameView.setVisibility(View.GONE);
            pageNameNoImage.setVisibility(View.VISIBLE);
        }

        linksView.setVisibility(View.VISIBLE);
        descriptionView.setVisibility(View.VISIBLE);
        separatorView.setVisibility(View.VISIBLE);

        if (firstLoad && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            imageContainer
                    .animate()
                    .translationY(0)
                    .setDuration(400)
                    .setStartDelay(100)
                    .setInterpolator(interpolator);
            imageWidescreenContainer
                    .animate()
                    .translationY(0)
                    .setDuration(400)
                    .setStartDelay(100)
                    .setInterpolator(interpolator);
            pageNameView
                    .animate()
                    .translationY(0)
                    .setDuration(400)
                    .setStartDelay(100)
                    .setInterpolator(interpolator);
            pageNameWidescreen
                    .animate()
                    .translationY(0)
                    .setDuration(400)
                    .setStartDelay(100)
                    .setInterpolator(interpolator);
            pageNameNoImage
                    .animate()
                    .translationY(0)
                    .setDuration(400)
                    .setStartDelay(100)
                    .setInterpolator(interpolator);
            // The links and separator travel further, so they get 700 ms against 400 ms for the
            // header parts.
            separatorView
                    .animate()
                    .translationY(0)
                    .setDuration(700)
                    .setStartDelay(100)
                    .setInterpolator(interpolator);
            linksView
                    .animate()
                    .translationY(0)
                    .setDuration(700)
                    .setStartDelay(100)
                    .setInterpolator(interpolator);
            // The description fades in after 800 ms, just as the links finish landing (100 ms
            // delay plus 700 ms slide).
            descriptionView
                    .animate()
                    .alpha(1)
                    .setDuration(400)
                    .setStartDelay(800)
                    .setInterpolator(interpolator)
                    .start();
        }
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
        // attachToRoot is false because the fragment's container adds the returned view itself.
        return inflater.inflate(R.layout.fragment_page_default, container, false);
    }

    /**
     * Renders the loaded page; it is reached through the PageEvent posted by onResume or
     * PageLinkResolver, so it runs again each time the fragment resumes while holding a page.
     */
    public void onEventMainThread(PageEvent event) {
        MeridianAnalytics.screen("page/" + page.getId() + "/" + page.getName());
        // Views are shifted out first, so they are already off screen when animateViewsIn makes
        // them visible.
        hideViewsForAnimation();

        setTitle(page.getName());

        // An invalid email gives no email row, and an empty phone or URL gives no call or website
        // row.
        hasEmail = StringUtils.isValidEmail(page.getEmail());
        hasPhone = !Strings.isNullOrEmpty(page.getPhone());
        hasWebsite = StringUtils.isNotEmpty(page.getUrl());

        // If we have an image, load the layout
        if (StringUtils.isNotEmpty(page.getImageUrl())) {
            if ("page_layout_1".equals(page.getLayout())) {
                imageContainer.setVisibility(View.VISIBLE);
                imageWidescreenContainer.setVisibility(View.GONE);
                // thumbnail(0.1f) shows a tenth-size version of the same image while the full one
                // loads.
                Glide.with(this)
                        .load(page.getImageUrl())
                        .thumbnail(0.1f)
                        .into(imageView);
            } else {
                imageContainer.setVisibility(View.GONE);
                imageWidescreenContainer.setVisibility(View.VISIBLE);
                Glide.with(this)
                        .load(page.getImageUrl())
                        .thumbnail(0.1f)
                        .into(imageWidescreen);
            }
        } else{
            imageView.setVisibility(View.GONE);
            imageWidescreenContainer.setVisibility(View.GONE);
        }

        pageNameView.setText(page.getName());
        pageNameWidescreen.setText(page.getName());
        pageNameNoImage.setText(page.getName());

        // The HTML is flattened to text, then Linkify.ALL turns the web addresses, email
        // addresses, phone numbers and map addresses in it into tappable links.
        descriptionView.setText(HtmlUtils.htmlToText(page.getDescription()));
        Linkify.addLinks(descriptionView, Linkify.ALL);

        // The flags above must be set before this call, because the item count and the row roles
        // read them.
        adapter.notifyDataSetChanged();
        animateViewsIn();

        // Clearing the flag makes later renders, such as on resume, skip the hide and slide-in.
        firstLoad = false;

        // Pairs with the enabled ToggleEvent posted in onResume, now that loading has ended.
        ToggleEvent.ofDisabled().post();
    }

    @Override
    public void onResume() {
        // A render or a fetch error later posts the matching disabled event.
        ToggleEvent.ofEnabled().post();

        if (pageRequest != null) {
            pageRequest.cancel();
        }

        // A page already held is re-rendered from memory instead of fetched again.
        if (page != null) {
            new PageEvent().post();
            ToggleEvent.ofDisabled().post();
        } else {
            // PageLinkResolver receives the response and posts PageEvent only after its link
            // lookups finish; on error page stays null, the list shows no rows and only the toggle
            // is switched off.
            pageRequest = new PageRequest.Builder()
                    .setAppKey(MeridianApplication.getAppKey())
                    .setPageId(getArguments().getString("PAGE_ID"))
                    .setListener(new PageLinkResolver(this))
                    .setErrorListener(new MeridianRequest.ErrorListener() {
                        @Override
                        public void onError(Throwable t) {
                            logger.error("Error retrieving the page", t);
                            ToggleEvent.ofDisabled().post();
                        }
                    })
                    .build();
            pageRequest.sendRequest();
        }
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        headerLayout = (RelativeLayout) view.findViewById(R.id.fpd_header);
        imageContainer = (RelativeLayout) view.findViewById(R.id.fpd_image_container);
        imageView = (ImageView) view.findViewById(R.id.fpd_image);
        imageWidescreenContainer = (RelativeLayout) view.findViewById(R.id.fpd_image_widescreen_container);
        // Both image containers are given the theme's primary color through ScreenSize.applyColor.
        ScreenSize.applyColor(imageWidescreenContainer, MeridianApplication.getApp().getAppTheme().getPrimaryColorInt());
        imageWidescreen = (ImageView) view.findViewById(R.id.fpd_image_widescreen);
        ScreenSize.applyColor(imageContainer, MeridianApplication.getApp().getAppTheme().getPrimaryColorInt());
        pageNameView = (TextView) view.findViewById(R.id.fpd_page_name);
        pageNameWidescreen = (AutofitTextView) view.findViewById(R.id.fpd_page_name_widescreen);
        pageNameNoImage = (AutofitTextView) view.findViewById(R.id.fpd_page_name_no_image);
        descriptionView = (TextView) view.findViewById(R.id.fpd_text);
        linksView = (RecyclerView) view.findViewById(R.id.fpd_links);
        // A fixed size lets the list skip relaying itself out when its content changes; the false
        // passed to the layout manager keeps the normal top-to-bottom order.
        linksView.setHasFixedSize(true);
        linksView.setLayoutManager(new ReversibleLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        linksView.setAdapter(adapter);
        linksView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        separatorView = view.findViewById(R.id.fpd_separator);
    }

    /**
     * Rows run email, call and website, each only when its flag is set, then page.getLinks() in
     * order; rows are recycled, so each bind sets the label, icon and click listener afresh.
     */
    public class LinksAdapter extends RecyclerView.Adapter {


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        @Override
        public int getItemCount() {
            // Zero until a page is loaded; e.g. 2 links with email and website gives 4 rows.
            int itemCount = 0;
            if(null != page) {
                itemCount += page.getLinks().size();
                if (hasEmail) {
                    itemCount++;
                }
                if (hasPhone) {
                    itemCount++;
                }
                if (hasWebsite) {
                    itemCount++;
                }
            }
            return itemCount;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
            bindItem((LinkViewHolder) viewHolder, position);
        }

        public LinkViewHolder createItemViewHolder(final ViewGroup parent, int viewType) {
            RippleView rippleView = (RippleView) LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_page_default_list_item, parent, false);
            return new LinkViewHolder(rippleView);
        }

        /**
         * ACTION_CALL places the call directly without showing the dialer, so it needs the call
         * phone permission. From Android 6 that may not be granted, and then the dialer is opened.
         */
        private void dialPhone(Context context, final Page page) {
            String uri = "tel:" + page.getPhone().trim();
            boolean canCall = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
            Intent intent = new Intent(canCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL);
            intent.setData(Uri.parse(uri));
            context.startActivity(intent);
        }

        /**
         * Picks the row's role from its position and the three flags; with email and website but
         * no phone, position 0 is email, 1 is website and 2 is link 0.
         */
        public void bindItem(final LinkViewHolder viewHolder, final int position) {
            final Context context = viewHolder.rippleView.getContext();

            if (hasEmail && position == 0) {
                viewHolder.labelView.setText(getString(R.string.fpd_send_email));
                viewHolder.iconView.setImageResource(R.drawable.ic_mail);

                viewHolder.rippleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // SENDTO with a mailto URI targets mail apps; when none is installed the
                        // exception is logged and the tap does nothing.
                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("mailto:" + page.getEmail()));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            logger.error("No app to send the mail to %s", page.getEmail());
                        }
                    }
                });
            }
            else if (hasPhone && hasEmail && position == 1 || hasPhone && !hasEmail && position == 0) {
                viewHolder.labelView.setText(getString(R.string.fpd_call));
                viewHolder.iconView.setImageResource(R.drawable.ic_phone);

                viewHolder.rippleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On tablets the number is confirmed in a dialog before dialing; elsewhere
                        // it dials on tap.
                        if (context.getResources().getBoolean(R.bool.isTablet)) {
                            ConfirmDialog.create(context, context.getString(R.string.fpd_call), page.getPhone().trim(), context.getString(R.string.fpd_call), new ConfirmDialog.OnConfirmListener() {
                                @Override
                                public void onConfirm(DialogInterface dialog, int which) {
                                    dialPhone(context, page);
                                    dialog.dismiss();
                                }
                            }).show();
                        } else {
                            dialPhone(context, page);
                        }
                    }
                });
            }
            else if (
                        (hasWebsite && hasPhone && hasEmail && position == 2)
                    ||  (hasWebsite && !hasPhone && hasEmail && position == 1)
                    ||  (hasWebsite && hasPhone && !hasEmail && position == 1)
                    ||  (hasWebsite && !hasPhone && !hasEmail && position == 0)
            ) {
                viewHolder.labelView.setText(getString(R.string.fplk_visit_website));
                viewHolder.iconView.setImageResource(R.drawable.ic_link);

                viewHolder.rippleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Posts a browser-mode page link built from the page URL, with an empty
                        // name.
                        LinkEvent.of(Link.createPageWithMode("", page.getUrl(), Link.Mode.BROWSER)).post();
                    }
                });
            }
            else {
                // One is subtracted for each contact row present to get the index into
                // page.getLinks(); e.g. position 3 with all three flags set is link 0.
                int index = position;
                if(hasEmail) {
                    index--;
                }
                if(hasPhone) {
                    index--;
                }
                if(hasWebsite) {
                    index--;
                }
                final Link link = page.getLinks().get(index);

                // The label uses the link's name, or its title when the name is null or empty.
                final String name = !Strings.isNullOrEmpty(link.getName()) ? link.getName() : link.getTitle();
                viewHolder.labelView.setText(name);

                // A well-formed URL is rewritten on tap into a browser web page link; any other
                // link, such as a resolved directions link, is posted unchanged.
                if (URLUtil.isValidUrl(link.getUrl())) {
                    viewHolder.rippleView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            link.setKind(Link.Kind.PAGE);
                            link.setPageType(Page.Type.WEBPAGE);
                            link.setMode(Link.Mode.BROWSER);
                            LinkEvent.of(link).post();
                        }
                    });
                } else {
                    viewHolder.rippleView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LinkEvent.of(link).post();
                        }
                    });
                }

                if (link.getPlacemark() == null && !StringUtils.isNotEmpty(link.getUrl())) {
                    viewHolder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_directions));
                } else {
                    viewHolder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_link));
                }
            }

            // Every row, whatever its role, gets the theme's secondary color on its label and
            // icon.
            viewHolder.labelView.setTextColor(MeridianApplication.getApp().getAppTheme().getSecondaryColorInt());
            ScreenSize.applyColor(viewHolder.iconView, MeridianApplication.getApp().getAppTheme().getSecondaryColorInt());
        }

        /**
         * Keeps the icon and label found inside the ripple root, so binding does not repeat the
         * lookups.
         */
        public class LinkViewHolder extends RecyclerView.ViewHolder {
            public RippleView rippleView;
            public ImageView iconView;
            public TextView labelView;

            public LinkViewHolder(RippleView rippleLayout) {
                super(rippleLayout);
                rippleView = rippleLayout;
                iconView = (ImageView) rippleLayout.findViewById(R.id.fpd_section_icon);
                labelView = (TextView) rippleLayout.findViewById(R.id.fpd_section_name);
            }
        }
    }
}

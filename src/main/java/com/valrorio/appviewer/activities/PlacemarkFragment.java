/*
 * Shows one placemark fetched by the id kept in the fragment arguments. onResume sends a
 * PlacemarkRequest, and its response is stored, handed to the adapter and drawn by populateViews,
 * which sets the adapter's row flags, fills the header and description, and slides the views in.
 * PlacemarkAdapter lists optional action rows for directions, website, email and phone ahead of
 * the placemark's own links, and its item count, view types and link indexes all derive from the
 * same four flags. A ToggleEvent turns the busy state on before the request and off on response or
 * error, and clearEvents cancels a pending request.
 */
package com.valrorio.appviewer.activities;

import android.Manifest;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.requests.PlacemarkRequest;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.LinkEvent;
import com.valrorio.appviewer.events.ToggleEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.models.Placemark;
import com.valrorio.appviewer.utils.ReversibleLinearLayoutManager;
import com.valrorio.appviewer.utils.StringUtils;
import com.valrorio.appviewer.utils.HtmlUtils;
import com.valrorio.appviewer.utils.views.ConfirmDialog;
import com.valrorio.appviewer.utils.views.IconView;
import com.valrorio.appviewer.utils.views.RippleView;
import com.valrorio.appviewer.utils.views.ScreenSize;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.quotient.R;
import com.bumptech.glide.Glide;

public class PlacemarkFragment extends BaseFragment {

    /**
     * Shared by every entry animation in animateViewsIn, so all sections ease out the same way.
     */
    private static final Interpolator interpolator = new DecelerateInterpolator();

    ImageView imageView;
    View imageTintLayer;

    IconView iconView;
    View divider;
    View nameLocationSeparator;
    View linksSeparator;
    LinearLayout nameAndLocationContainer;
    TextView nameView;
    TextView locationView;
    TextView descriptionView;
    RecyclerView linksList;

    /**
     * The request in flight, kept so onResume can cancel it before sending a new one and
     * clearEvents can cancel it when the fragment's events are cleared.
     */
    private PlacemarkRequest request;
    /**
     * Null until the first response arrives; populateViews does nothing while it is null.
     */
    private Placemark placemark;
    /**
     * Created with the fragment and attached to the links list in onCreateView; it shows no rows
     * until the response gives it the placemark.
     */
    PlacemarkAdapter adapter = new PlacemarkAdapter();

    /**
     * Keeps the id in the arguments under PLACEMARK_ID, where onResume reads it for each request;
     * a freshly built fragment has no arguments, so a new Bundle is made.
     */
    public static PlacemarkFragment newInstance(String placemarkId) {
        PlacemarkFragment fragment = new PlacemarkFragment();
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putString("PLACEMARK_ID", placemarkId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Acts only on the first load, so later responses redraw without the slide-in. Each section is
     * pushed up by a multiple of the image height, so the lower ones start farther away and arrive
     * later. With a 300 px image and a 100 px name block, the image, tint, icon and divider start
     * at -300, the name block at -700 and the links at -900, while the description starts fully
     * transparent. The offsets rely on the views already having been laid out.
     */
    private void setViewsOffscreen() {
        if (firstLoad && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            imageView.setTranslationY(-imageView.getHeight());
            imageTintLayer.setTranslationY(-imageView.getHeight());
            iconView.setTranslationY(-imageView.getHeight());
            divider.setTranslationY(-imageView.getHeight());
            nameAndLocationContainer.setTranslationY(-imageView.getHeight() * 2 - nameAndLocationContainer.getHeight());
            linksSeparator.setTranslationY(-imageView.getHeight() * 3);
            linksList.setTranslationY(-imageView.getHeight() * 3);
            descriptionView.setAlpha(0);
        }
    }

    /**
     * Makes every section visible and, on API 14 and above, animates each back to its laid-out
     * place with staggered delays. The image, tint and icon start at 100 ms and the divider at 200
     * ms. The name block starts at 300 ms, the links at 400 ms over 700 ms, and the description
     * fades in at 800 ms. Below API 14 the views just appear. On later loads the translations are
     * already zero once the first animation has finished, so the views stay put.
     */
    private void animateViewsIn() {
        imageView.setVisibility(View.VISIBLE);
        iconView.setVisibility(View.VISIBLE);
        linksList.setVisibility(View.VISIBLE);
        divider.setVisibility(View.VISIBLE);
        nameAndLocationContainer.setVisibility(View.VISIBLE);
        linksSeparator.setVisibility(View.VISIBLE);
        descriptionView.setVisibility(View.VISIBLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            imageView.animate().translationY(0).setDuration(400).setStartDelay(100).setInterpolator(interpolator);
            imageTintLayer.animate().translationY(0).setDuration(400).setStartDelay(100).setInterpolator(interpolator);
            iconView.animate().translationY(0).setDuration(400).setStartDelay(100).setInterpolator(interpolator);
            divider.animate().translationY(0).setDuration(400).setStartDelay(200).setInterpolator(interpolator);
            nameAndLocationContainer.animate().translationY(0).setDuration(400).setStartDelay(300).setInterpolator(interpolator);
            linksList.animate().translationY(0).setDuration(700).setStartDelay(400).setInterpolator(interpolator);
            linksSeparator.animate().translationY(0).setDuration(700).setStartDelay(400).setInterpolator(interpolator);
            descriptionView.animate().alpha(1).setDuration(400).setStartDelay(800).setInterpolator(interpolator).start();
        }
    }

    /**
     * Called from the response listener after the adapter has its placemark. The flags must be set
     * before notifyDataSetChanged, because the item count and every row's type are computed from
     * them.
     */
    private void populateViews() {
        if (this.placemark != null) {

            // set basics of the adapter
            adapter.setHasDirections(true);
            // Website and email rows appear only for values that pass the format checks, while any
            // non-empty phone string gives a call row; directions are always offered.
            adapter.setHasWebsite(StringUtils.isValidUrl(placemark.getUrl()));
            adapter.setHasEmail(StringUtils.isValidEmail(placemark.getEmail()));
            adapter.setHasPhone(!Strings.isNullOrEmpty(placemark.getPhone()));

            // set the views offscreen when first load before animate in
            setViewsOffscreen();

            // The title is set on every load, not only the first.
            setTitle(this.placemark.getName());

            // With a valid image URL the photo is shown untinted. Otherwise the app logo is drawn
            // under a tint of the primary colour, and the icon shows the placemark type's label in
            // upper case.
            if (StringUtils.isValidUrl(this.placemark.getImageUrl())) {
                Glide.with(this).load(this.placemark.getImageUrl()).centerCrop().into(this.imageView);
                this.imageTintLayer.setVisibility(View.GONE);
            } else {
                Glide.with(this).load(MeridianApplication.getApp().getAppTheme().getLogoUrl()).centerCrop().into(this.imageView);

                int labelId = this.placemark.getType().getIconResId(getActivity());
                // A non-positive id is skipped, so the icon keeps whatever text it had.
                if (labelId > 0) {
                    this.iconView.setText(getString(labelId).toUpperCase());
                }

                int plainTint = MeridianApplication.getApp().getAppTheme().getPrimaryColorInt();
                this.imageTintLayer.setBackgroundColor(plainTint);
            }

            ScreenSize.applyColor(this.divider, MeridianApplication.getApp().getAppTheme().getSecondaryColorInt());
            this.nameAndLocationContainer.setBackgroundColor(MeridianApplication.getApp().getAppTheme().getPrimaryColorInt());

            this.nameView.setText(this.placemark.getName());
            // A missing or empty location hides both the location text and its separator.
            // Otherwise both are made visible again, so a reload restores them after a placemark
            // without one.
            if (Strings.isNullOrEmpty(this.placemark.getLocation())) {
                this.nameLocationSeparator.setVisibility(View.GONE);
                this.locationView.setVisibility(View.GONE);
            } else {
                this.locationView.setText(this.placemark.getLocation());
                this.nameLocationSeparator.setVisibility(View.VISIBLE);
                this.locationView.setVisibility(View.VISIBLE);
            }

            this.adapter.notifyDataSetChanged();

            this.descriptionView.setText(HtmlUtils.htmlToText(this.placemark.getDescription()));

            // The sections are shown and animated only after every field is filled, so the
            // slide-in never reveals empty text.
            animateViewsIn();

            // Cleared after the first populate so setViewsOffscreen does nothing on later
            // responses.
            this.firstLoad = false;
        }
    }

    /**
     * Rows run in a fixed order: one directions, website, email and phone row for each flag that
     * is set, then one row per placemark link. The fragment sets the flags and the placemark. The
     * class is static, so rows act only through the events and intents they start.
     */
    public static class PlacemarkAdapter extends RecyclerView.Adapter<PlacemarkAdapter.ItemViewHolder> {

        private boolean hasDirections = false;
        private boolean hasWebsite = false;
        private boolean hasEmail = false;
        private boolean hasPhone = false;
        /**
         * Null until the first response; getItemCount returns 0 while it is null.
         */
        private Placemark placemark = null;

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row uses the same layout, whose root must be a RippleView for this cast to
            // hold.
            RippleView view = (RippleView) LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_placemark_list_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {

            // Captured final so the phone row's listener and its confirm dialog can use it after
            // binding.
            final Context context = holder.rootView.getContext();
            final int type = this.getItemViewType(position);

            // view types: 3 directions, 4 website, 2 email, 1 phone, 0 link
            if (type == 3) {
                holder.titleView.setText(context.getString(R.string.fplk_get_directions));
                holder.iconView.setImageResource(R.drawable.ic_directions);
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LinkEvent.of(Link.createDirections(placemark)).post();
                    }
                });

            } else if (type == 4) {
                holder.titleView.setText(context.getString(R.string.fplk_visit_website));
                holder.iconView.setImageResource(R.drawable.ic_link);
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LinkEvent.of(Link.createPageWithMode(placemark.getName(), placemark.getUrl(), Link.Mode.BROWSER)).post();
                    }
                });

            } else if (type == 2) {
                holder.titleView.setText(context.getString(R.string.fplk_send_email));
                holder.iconView.setImageResource(R.drawable.ic_mail);
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Builds a send intent typed message/rfc822, addressed to the placemark's
                        // email with an empty subject and body. It is wrapped in a chooser titled
                        // with the same text as the row.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("message/rfc822");
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{placemark.getEmail()});
                        intent.putExtra(Intent.EXTRA_SUBJECT, "");
                        intent.putExtra(Intent.EXTRA_TEXT, "");
                        v.getContext().startActivity(Intent.createChooser(intent, v.getContext().getString(R.string.fplk_send_email)));
                    }
                });

            } else if (type == 1) {
                holder.titleView.setText(context.getString(R.string.fplk_call));
                holder.iconView.setImageResource(R.drawable.ic_phone);
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On tablets, per the isTablet resource, a confirm dialog showing the
                        // trimmed number must be accepted before dialling; on other devices the
                        // tap dials at once.
                        if (context.getResources().getBoolean(R.bool.isTablet)) {
                            ConfirmDialog.create(context,
                                    context.getString(R.string.fplk_call),
                                    placemark.getPhone().trim(),
                                    context.getString(R.string.fpd_call),
                                    new ConfirmDialog.OnConfirmListener() {
                                        @Override
                                        public void onConfirm(DialogInterface dialog, int which) {
                                            dialPhone(context, placemark);
                                            dialog.dismiss();
                                        }
                                    }).show();
                        } else {
                            dialPhone(context, placemark);
                        }
                    }
                });

            } else {

                // Maps the list position to an index into the placemark's links by subtracting one
                // for each action row ahead of it. With only directions and phone set, position 2
                // becomes link 0 and position 3 becomes link 1.
                int linkIndex = position;
                if (this.hasDirections) {
                    linkIndex--;
                }
                if (this.hasWebsite) {
                    linkIndex--;
                }
                if (this.hasEmail) {
                    linkIndex--;
                }
                if (this.hasPhone) {
                    linkIndex--;
                }

                final Link link = placemark.getLinks().get(linkIndex);
                // A link with an empty name falls back to its title.
                final String title = !Strings.isNullOrEmpty(link.getName()) ? link.getName() : link.getTitle();

                holder.titleView.setText(title);
                // Link rows show no icon, which also clears the icon a recycled action row left
                // behind.
                holder.iconView.setImageBitmap(null);

                // A link without a valid URL gets no listener, and a recycled holder's listener
                // of the previous row is removed.
                if (URLUtil.isValidUrl(link.getUrl())) {
                    holder.rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tapped link object itself is changed to a web page in browser
                            // mode before it is posted, so the change persists for later taps.
                            link.setKind(Link.Kind.PAGE);
                            link.setPageType(Page.Type.WEBPAGE);
                            link.setMode(Link.Mode.BROWSER);
                            LinkEvent.of(link).post();
                        }
                    });
                } else {
                    holder.rootView.setOnClickListener(null);
                }
            }

            // Theme colours are applied to every row, whatever its type.
            holder.titleView.setTextColor(MeridianApplication.getApp().getAppTheme().getPrimaryColorInt());
            ScreenSize.applyColor(holder.iconView, MeridianApplication.getApp().getAppTheme().getPrimaryColorInt());
        }

        /**
         * ACTION_CALL places the call directly, without the dialer, so the app must hold call
         * permission. From Android 6 that may not be granted, and then the dialer is opened.
         */
        private void dialPhone(Context context, Placemark placemark) {
            String uri = "tel:" + placemark.getPhone().trim();
            // Permission is checked at each call, so a grant given later takes effect on the next
            // tap.
            boolean canCall = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
            Intent intent = new Intent(canCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL);
            intent.setData(Uri.parse(uri));
            context.startActivity(intent);
        }

        /**
         * Counts one row per link plus one per set flag; for example, three links with directions
         * and website give five rows. Returns 0 before a placemark is set, whatever the flags are.
         */
        @Override
        public int getItemCount() {

            int count = 0;

            if (this.placemark != null) {
                count = placemark.getLinks().size();
                if (this.hasDirections) {
                    count++;
                }
                if (this.hasWebsite) {
                    count++;
                }
                if (this.hasEmail) {
                    count++;
                }
                if (this.hasPhone) {
                    count++;
                }
            }

            return count;
        }

        /**
         * Returns the action type of the flag that occupies a position, and 0 for every link row.
         * Counting from 0, position k gets the type of the k-th set flag in the order directions,
         * website, email, phone. With only website and phone set, position 0 gives 4, position 1
         * gives 1, and position 2 falls through to 0.
         */
        @Override
        public int getItemViewType(int position) {

            if (position == 0) {
                if (this.hasDirections) {
                    return 3;
                } else if (this.hasWebsite) {
                    return 4;
                } else if (this.hasEmail) {
                    return 2;
                } else if (this.hasPhone) {
                    return 1;
                }
            }

            if (position == 1) {
                if (this.hasDirections && this.hasWebsite) {
                    return 4;
                } else if (this.hasDirections && this.hasEmail) {
                    return 2;
                } else if (this.hasDirections && this.hasPhone) {
                    return 1;
                } else if (this.hasWebsite && this.hasEmail) {
                    return 2;
                } else if (this.hasWebsite && this.hasPhone) {
                    return 1;
                } else if (this.hasEmail && this.hasPhone) {
                    return 1;
                }
            }

            if (position == 2) {
                if (this.hasDirections && this.hasWebsite && this.hasEmail) {
                    return 2;
                } else if (this.hasDirections && this.hasWebsite && this.hasPhone) {
                    return 1;
                } else if (this.hasDirections && this.hasEmail && this.hasPhone) {
                    return 1;
                } else if (this.hasWebsite && this.hasEmail && this.hasPhone) {
                    return 1;
                }
            }

            if (position == 3) {
                if (this.hasDirections && this.hasWebsite && this.hasEmail && this.hasPhone) {
                    return 1;
                }
            }

            return 0;
        }

        /**
         * Holds the row's clickable root with its icon and title views, looked up once per
         * inflated row.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public RippleView rootView;
            public ImageView iconView;
            public TextView titleView;

            public ItemViewHolder(RippleView view) {
                super(view);
                this.rootView = view;
                this.iconView = (ImageView) view.findViewById(R.id.fpli_section_icon);
                this.titleView = (TextView) view.findViewById(R.id.fpli_section_name);
            }
        }

        public void setHasWebsite(boolean hasWebsite) {
            this.hasWebsite = hasWebsite;
        }

        public void setHasEmail(boolean hasEmail) {
            this.hasEmail = hasEmail;
        }

        public void setHasPhone(boolean hasPhone) {
            this.hasPhone = hasPhone;
        }

        public void setHasDirections(boolean hasDirections) {
            this.hasDirections = hasDirections;
        }

        /**
         * Set from the response listener before populateViews notifies the change, since
         * getItemCount reads this placemark's links.
         */
        public void setPlacemark(Placemark placemark) {
            this.placemark = placemark;
        }
    }

    /**
     * Asks for the solid toolbar style while this screen is shown.
     */
    @Override
    protected ChangeToolbarEvent getToolbarEvent() {
        return ChangeToolbarEvent.of(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    /**
     * Cancels a request still pending before the base class clears its events.
     */
    @Override
    protected void clearEvents() {
        if (this.request != null) {
            this.request.cancel();
        }
        super.clearEvents();
    }

    /**
     * Binds the views that populateViews and the animations use. The links list gets a fixed-size
     * hint, a vertical layout manager and the shared adapter, which stays empty until a placemark
     * arrives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_placemark, container, false);
        imageView = (ImageView) view.findViewById(R.id.fplk_image);
        imageTintLayer = view.findViewById(R.id.fplk_image_tint_layer);
        iconView = (IconView) view.findViewById(R.id.fplk_icon);

        // Setup the icon's stroke
        iconView.setStrokeWidth(5);
        iconView.setStrokeColor(getResources().getColor(R.color.white));

        divider = view.findViewById(R.id.fplk_divider);
        nameAndLocationContainer = (LinearLayout) view.findViewById(R.id.fplk_name_and_location_container);
        nameView = (TextView) view.findViewById(R.id.fplk_name);
        locationView = (TextView) view.findViewById(R.id.fplk_location);
        nameLocationSeparator = view.findViewById(R.id.fplk_name_location_separator);
        linksSeparator = view.findViewById(R.id.fplk_links_description_separator);
        descriptionView = (TextView) view.findViewById(R.id.fplk_description);
        linksList = (RecyclerView) view.findViewById(R.id.fplk_links);

        // Setup links list and the links adapter
        linksList.setHasFixedSize(true);
        linksList.setLayoutManager(new ReversibleLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        linksList.setAdapter(this.adapter);

        return view;
    }

    /**
     * Each resume fetches the placemark again: any earlier request is cancelled and a new one is
     * sent. The busy toggle is turned on first, and the response or the error turns it off.
     */
    @Override
    public void onResume() {

        Bundle args = getArguments();
        // Relies on arguments set through newInstance.
        final String placemarkId = args.getString("PLACEMARK_ID");

        ToggleEvent.ofEnabled().post();

        if (this.request != null) {
            this.request.cancel();
        }

        this.request = new PlacemarkRequest.Builder()
                .setAppKey(MeridianApplication.getAppKey())
                .setPlacemarkId(placemarkId)
                .setListener(new MeridianRequest.Listener<Placemark>() {
                    @Override
                    public void onResponse(Placemark response) {
                        logger.debug("Got this placemark: %s", response);
                        placemark = response;
                        // The adapter gets the placemark before populateViews, so the count
                        // computed after the data-change notice already includes its links.
                        adapter.setPlacemark(placemark);
                        populateViews();

                        ToggleEvent.ofDisabled().post();

                        // The screen name is placemark/ followed by the id and the name, or the
                        // type name when the name is empty; for example, id 42 named Lobby gives
                        // placemark/42/Lobby.
                        MeridianAnalytics.screen("placemark/" + placemark.getId() + "/" +
                                (!Strings.isNullOrEmpty(placemark.getName()) ? placemark.getName() : placemark.getTypeName()));
                    }
                }).setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable ex) {
                        logger.error("Error getting the placemark", ex);
                        ToggleEvent.ofDisabled().post();
                    }
                })
                .build();
        this.request.sendRequest();

        // The base resume runs only after the request has been sent.
        super.onResume();
    }
}

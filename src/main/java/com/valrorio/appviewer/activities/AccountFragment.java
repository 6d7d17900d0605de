/*
 * Shows either a login form or the signed-in account page, chosen by whether the application holds
 * an auth token. onCreateView picks the layout and onViewCreated wires the matching views from the
 * same check, so the two must agree. A successful login stores the token, clears the fields and
 * posts a LinkEvent to the redirect link or the account link. On each resume while logged in, the
 * user info is fetched and posted as an AccountUpdateEvent. Its main-thread handler fills the
 * header, the info text and the links list, then slides them into view. A ToggleEvent is posted as
 * enabled before the request and disabled once the result has been posted.
 */
package com.valrorio.appviewer.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.BusEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.ClearEvent;
import com.valrorio.appviewer.events.LinkEvent;
import com.valrorio.appviewer.events.ToggleEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.requests.UserInfoRequest;
import com.valrorio.appviewer.user.AuthToken;
import com.valrorio.appviewer.user.UserInfo;
import com.valrorio.appviewer.utils.StringUtils;
import com.valrorio.appviewer.utils.glide.BitmapPoolTransform;
import com.valrorio.appviewer.utils.views.ConfirmDialog;
import com.valrorio.appviewer.utils.views.ScreenSize;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.views.AutofitTextView;
import com.valrorio.quotient.R;
import com.bumptech.glide.Glide;

public class AccountFragment extends EventBusFragment {
	/**
	 * Shared by both entrance animations in showContent.
	 */
	private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();

	View rootView;

	// Logged in
	RelativeLayout userInfoLayout;
	RelativeLayout moreInfoLayout;
	TextView moreInfoText;
	RecyclerView linksList;
	LinksAdapter linksAdapter;

	// Login
	EditText emailField;
	EditText passwordField;
	Button loginButton;
	TextView loginText;
	Button createAccountButton;
	Button forgotPasswordButton;

	// Header
	ImageView avatarView;
	TextView nameView;
	RelativeLayout badgeLayout;
	TextView badgeView;

	/**
	 * A newly built fragment has no arguments yet, so a fresh Bundle holds the redirect link; a
	 * null link is stored as given and later read as "no redirect".
	 */
	public static AccountFragment newInstance(Link redirectTo) {
		AccountFragment fragment = new AccountFragment();
		Bundle args = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
		args.putParcelable("REDIRECT_TO", redirectTo);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Only reached from onViewCreated when there is no token, so the login layout is the one
	 * inflated.
	 */
	private void setupLoginView(View view) {
		// Login views
		loginText = (TextView) view.findViewById(R.id.facc_login_text);
		// getOrganization() is dereferenced here without the null check used for the hint below.
		loginText.setText(MeridianApplication.getApp().getOrganization().getLoginText());

		emailField = (EditText) view.findViewById(R.id.facc_email);
		// Provider-specific hint, used only if such a string resource exists
		if(MeridianApplication.getApp().getOrganization() != null && !Strings.isNullOrEmpty(MeridianApplication.getApp().getOrganization().getProviderName())) {
			// Example: provider name "North Campus" becomes "north campus", then
			// "account_north_campus_hint"; only spaces are replaced, so two spaces give two
			// underscores.
			String stringName = "account_" + MeridianApplication.getApp().getOrganization().getProviderName().toLowerCase().trim().replace(" ", "_") + "_hint";
			// getIdentifier returns 0 when no such string exists, which leaves the layout's own
			// hint.
			int resId = getResources().getIdentifier(stringName, "string", emailField.getContext().getPackageName());
			if(resId != 0)
				emailField.setHint(resId);
		}
		passwordField = (EditText) view.findViewById(R.id.facc_password);
		loginButton = (Button) view.findViewById(R.id.facc_login_button);
		ScreenSize.setButtonColor(loginButton,  MeridianApplication.getApp().getAppTheme().getSecondaryColorInt());
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shown before the request starts and dismissed in onLogin whichever way the login
				// ends.
				final ProgressDialog dialog = ConfirmDialog.createProgressDialog(loginText.getContext(), getString(R.string.loading));
				dialog.show();
				// The keyboard is closed before the request so the dialog is not partly covered by
				// it.
				InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
				// Both values are trimmed, so leading or trailing spaces in the password are
				// dropped as well.
				String username = emailField.getText().toString().trim();
				String password = passwordField.getText().toString().trim();

				AuthToken.login(loginText.getContext(), username, password, new MeridianRequest.Listener<AuthToken>() {
					@Override
					public void onResponse(AuthToken result) {
						onLogin(result);
					}
					public void onLogin(AuthToken token) {
						// Dismissed on both outcomes, so it runs before branching on the token.
						dialog.dismiss();
						// A null token is treated as a failed login.
						if (token != null) {
							emailField.setText("");
							passwordField.setText("");
							MeridianApplication.setAuthToken(token);
							// Posted after the token is stored and before the navigation link is
							// posted.
							ClearEvent.create().post();

							// Go to the redirect link if one was given
							if(getArguments() != null && getArguments().getParcelable("REDIRECT_TO") != null) {
								LinkEvent.of((Link) getArguments().getParcelable("REDIRECT_TO")).post();
							} else {
								LinkEvent.of(Link.createAccount()).post();
							}
						} else {
							// The stored token is cleared on failure, so no earlier token survives
							// a failed attempt.
							MeridianApplication.setAuthToken(null);
							ConfirmDialog.createMessageDialog(loginText.getContext(), getString(R.string.account_error), getString(R.string.account_error_logging_in)).show();
						}
					}
				});
			}
		});

		createAccountButton = (Button) view.findViewById(R.id.facc_create_account);
		// The button is shown only when the organization has a valid URL; the page opens in HOSTED
		// mode under the button's title.
		if(StringUtils.isValidUrl(MeridianApplication.getApp().getOrganization().getCreateAccountUrl())) {
			createAccountButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LinkEvent.of(Link.createPageWithMode(getString(R.string.account_create_account), MeridianApplication.getApp().getOrganization().getCreateAccountUrl(), Link.Mode.HOSTED)).post();
				}
			});
		} else {
			createAccountButton.setVisibility(View.GONE);
		}

		forgotPasswordButton = (Button) view.findViewById(R.id.facc_forgot_password);
		if(StringUtils.isValidUrl(MeridianApplication.getApp().getOrganization().getForgotPasswordUrl())) {
			forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LinkEvent.of(Link.createPageWithMode(getString(R.string.account_forgot_password), MeridianApplication.getApp().getOrganization().getForgotPasswordUrl(), Link.Mode.HOSTED)).post();
				}
			});
		} else {
			forgotPasswordButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The adapter starts with no user, so the list stays empty until the first AccountUpdateEvent
	 * arrives.
	 */
	private void setupAccountView(View view) {
		userInfoLayout = (RelativeLayout) view.findViewById(R.id.facc_userinfo);
		avatarView = (ImageView) view.findViewById(R.id.facc_avatar);
		nameView = (TextView) view.findViewById(R.id.facc_name);
		badgeLayout = (RelativeLayout) view.findViewById(R.id.facc_badge_shape);
		badgeView = (AutofitTextView) view.findViewById(R.id.facc_badge);

		moreInfoLayout = (RelativeLayout) view.findViewById(R.id.facc_more_info);
		moreInfoText = (TextView) view.findViewById(R.id.facc_more_info_text);

		linksList = (RecyclerView) view.findViewById(R.id.facc_links);
		linksList.setLayoutManager(new LinearLayoutManager(linksList.getContext()));
		linksAdapter = new LinksAdapter();
		linksList.setAdapter(linksAdapter);
	}

	@Override
	protected ChangeToolbarEvent getToolbarEvent() {
		return ChangeToolbarEvent.of(ChangeToolbarEvent.ToolbarStyle.SOLID);
	}

	@Override
	protected boolean hasToolbar() {
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The token is read again in onViewCreated to wire the matching views.
		if(MeridianApplication.getAuthToken() == null) {
			rootView = inflater.inflate(R.layout.fragment_account_login, container, false);
		} else {
			rootView = inflater.inflate(R.layout.fragment_account, container, false);
		}
		return rootView;
	}
	/**
	 * EventBus calls onEventMainThread methods on the main thread, which these view updates need.
	 * The steps run in order: hide on the first load, fill every section, animate in, then clear
	 * firstLoad so later updates skip the hide.
	 */
	public void onEventMainThread(AccountUpdateEvent event) {
		// Hide
		hideContentForAnimation();

		// Update header
		nameView.setText(event.account.getName());
		// The literal text "null" is treated the same as a missing badge.
		if(Strings.isNullOrEmpty(event.account.getBadge()) || "null".equals(event.account.getBadge())) {
			badgeLayout.setVisibility(View.GONE);
		} else {
			badgeView.setText(event.account.getBadge());
			badgeLayout.setVisibility(View.VISIBLE);
		}
		if(!Strings.isNullOrEmpty(event.account.getImageUrl())) {
			// An oval in the primary color is set as the avatar's background, and the loaded image
			// is passed through BitmapPoolTransform.
			ShapeDrawable shape = new ShapeDrawable(new OvalShape());
			shape.getPaint().setStrokeWidth(Dev.get().dpToPix(4));
			shape.getPaint().setColor(MeridianApplication.getApp().getAppTheme().getPrimaryColorInt());
			// setBackground exists only from API 16, so older devices use setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				avatarView.setBackground(shape);
			} else {
				avatarView.setBackgroundDrawable(shape);
			}
			Glide.with(AccountFragment.this).load(event.account.getImageUrl())
							.bitmapTransform(new BitmapPoolTransform(Glide.get(avatarView.getContext()).getBitmapPool()))
									.into(avatarView);
		} else {
			// With no image URL, the background is cleared and the bundled placeholder avatar is
			// loaded.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				avatarView.setBackground(null);
			} else {
				avatarView.setBackgroundDrawable(null);
			}
			Glide.with(AccountFragment.this).load(R.drawable.ic_account_avatar).into(avatarView);
		}

		// Update info
		if(!Strings.isNullOrEmpty(event.account.getInfo())) {
			moreInfoLayout.setVisibility(View.VISIBLE);
			moreInfoText.setText(event.account.getInfo());
		} else {
			moreInfoLayout.setVisibility(View.GONE);
		}

		// Update links
		linksAdapter.setUser(event.account);
		linksAdapter.notifyDataSetChanged();

		// Show
		showContent();

		// No longer loading
		this.firstLoad = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume while logged in, so the account data is refreshed each time the
		// screen returns.
		if(MeridianApplication.getAuthToken() != null) {
			ToggleEvent.ofEnabled().post();
			new UserInfoRequest.Builder().setUrl(MeridianApplication.getApp().getOrganization().getUserInfoUrl())
					.setContext(rootView.getContext())
					.setListener(new MeridianRequest.Listener<UserInfo>() {
						@Override
						public void onResponse(UserInfo result) {
							onUserInfo(result);
						}

						public void onUserInfo(UserInfo userInfo) {
							AccountUpdateEvent.create(userInfo).post();
							ToggleEvent.ofDisabled().post();
						}
					})
					.setErrorListener(new MeridianRequest.ErrorListener() {
						@Override
						public void onError(Throwable ex) {
							// Errors are only logged.
							logger.warn("Error retrieving info", ex);
						}
					})
					.build().sendRequest();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitle(getString(R.string.account_account));

		if(MeridianApplication.getAuthToken() == null) {
			setupLoginView(view);
		} else {
			setupAccountView(view);
		}
	}

	/**
	 * Only runs on the first load. The header moves up by its own height and the list by twice the
	 * header plus its own height; for example, a header of 200 and a list of 600 give -200 and
	 * -1000.
	 */
	private void hideContentForAnimation() {
		// Force hide
		if(firstLoad) {
			userInfoLayout.setVisibility(View.INVISIBLE);
			linksList.setVisibility(View.INVISIBLE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				userInfoLayout.setTranslationY(-userInfoLayout.getHeight());
				linksList.setTranslationY(-userInfoLayout.getHeight() * 2 - linksList.getHeight());
			}
		}
	}

	private void showContent() {
		userInfoLayout.setVisibility(View.VISIBLE);
		linksList.setVisibility(View.VISIBLE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// The header starts after 100 ms and the list after 500 ms, and both take 400 ms, so
			// the list begins as the header settles. Once the offsets are already 0, later calls
			// cause no motion.
			userInfoLayout.animate().translationY(0).setDuration(400).setStartDelay(100).setInterpolator(decelerateInterpolator);
			linksList.animate().translationY(0).setDuration(400).setStartDelay(500).setInterpolator(decelerateInterpolator);
		}
	}

	/**
	 * Carries the fetched user info from the request listener to onEventMainThread.
	 */
	private static class AccountUpdateEvent extends BusEvent {
		UserInfo account;

		public static AccountUpdateEvent create(UserInfo account) {
			AccountUpdateEvent event = new AccountUpdateEvent();
			event.account = account;
			return event;
		}
	}

	public class LinksAdapter extends RecyclerView.Adapter<LinksAdapter.LinkViewHolder> {
		private UserInfo user;

		@Override
		public int getItemCount() {
			// Gives no rows when there is no user or no link list, so bindLink only reads
			// user.getLinks() when both exist.
			return (this.user != null && this.user.getLinks() != null) ? user.getLinks().size() : 0;
		}

		@Override
		public AccountFragment.LinksAdapter.LinkViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			return createLinkHolder(viewGroup, viewType);
		}

		@Override
		public void onBindViewHolder(LinkViewHolder linkViewHolder, int i) {
			bindLink(linkViewHolder, i);
		}

		public void bindLink(final LinkViewHolder holder, int pos) {
			final Link link = user.getLinks().get(pos);

			holder.nameView.setText(link.getTitle());
			// Tapping a title posts a LinkEvent for that link.
			holder.nameView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LinkEvent.of(link).post();
				}
			});
		}

		public void setUser(UserInfo user) {
			this.user = user;
		}

		public LinkViewHolder createLinkHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.fragment_account_links_item, parent, false);
			return new LinkViewHolder(view);
		}

		public class LinkViewHolder extends RecyclerView.ViewHolder {
			TextView nameView;

			LinkViewHolder(View itemView) {
				super(itemView);
				nameView = (TextView) itemView.findViewById(R.id.facc_link_name);
				// The text color is set once per holder when it is created, not on each bind.
				nameView.setTextColor(MeridianApplication.getApp().getAppTheme().getSecondaryColorInt());
			}
		}
	}
}

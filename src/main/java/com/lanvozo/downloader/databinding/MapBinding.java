/*
 * Gives typed access to the map layout, which has a FrameLayout root, through fifteen public view
 * fields: four RadioButtons, a RadioGroup, an EditText, three ImageButtons, two LinearLayouts, a
 * ScrollView, a TextView, an ImageView and a SwipeRefreshLayout. Callers inflate through either
 * overload or pass an existing view to bind. bind resolves all fifteen ids one after another and
 * constructs the binding only when each lookup succeeds, so every field is non-null on a returned
 * instance. The first absent id aborts binding with a NullPointerException naming it.
 */
package com.lanvozo.downloader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvozo.downloader.R;

public final class MapBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RadioButton buy;

  @NonNull
  public final RadioButton chat;

  @NonNull
  public final ImageButton clearSearchButton;

  @NonNull
  public final RadioButton home;

  @NonNull
  public final ScrollView infoScroll;

  @NonNull
  public final TextView infoText;

  @NonNull
  public final ImageView loadingIcon;

  @NonNull
  public final ImageButton lockButton;

  @NonNull
  public final ImageButton searchButton;

  @NonNull
  public final LinearLayout searchContainer;

  @NonNull
  public final EditText searchView;

  @NonNull
  public final RadioGroup toggleGroup;

  @NonNull
  public final RadioButton tool;

  @NonNull
  public final LinearLayout welcomeIntroContainer;

  @NonNull
  public final SwipeRefreshLayout xaiSwipeRefresh;

  private MapBinding(@NonNull FrameLayout rootView, @NonNull RadioButton buy,
      @NonNull RadioButton chat, @NonNull ImageButton clearSearchButton, @NonNull RadioButton home,
      @NonNull ScrollView infoScroll, @NonNull TextView infoText, @NonNull ImageView loadingIcon,
      @NonNull ImageButton lockButton, @NonNull ImageButton searchButton,
      @NonNull LinearLayout searchContainer, @NonNull EditText searchView,
      @NonNull RadioGroup toggleGroup, @NonNull RadioButton tool,
      @NonNull LinearLayout welcomeIntroContainer,
      @NonNull SwipeRefreshLayout xaiSwipeRefresh) {
    this.rootView = rootView;
    this.buy = buy;
    this.chat = chat;
    this.clearSearchButton = clearSearchButton;
    this.home = home;
    this.infoScroll = infoScroll;
    this.infoText = infoText;
    this.loadingIcon = loadingIcon;
    this.lockButton = lockButton;
    this.searchButton = searchButton;
    this.searchContainer = searchContainer;
    this.searchView = searchView;
    this.toggleGroup = toggleGroup;
    this.tool = tool;
    this.welcomeIntroContainer = welcomeIntroContainer;
    this.xaiSwipeRefresh = xaiSwipeRefresh;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MapBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with no parent and no attach, so the caller must add getRoot() to a
    // hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MapBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating against the parent without attaching lets the root pick up layout params for that
    // parent's type. The addView below keeps attaching a separate, explicit step.
    View root = inflater.inflate(R.layout.map, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MapBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id so a missing view can be reported by name.
    int id;
    // The fifteen checks run in field order, buy first and xaiSwipeRefresh last, so a layout
    // lacking several ids reports only the earliest one in this sequence. For example, with buy
    // and chat present but clearSearchButton absent, id ends as R.id.clearSearchButton.
    missingId: {
      id = R.id.buy;
      RadioButton buy = ViewBindings.findChildViewById(rootView, id);
      if (buy == null) {
        break missingId;
      }

      id = R.id.chat;
      RadioButton chat = ViewBindings.findChildViewById(rootView, id);
      if (chat == null) {
        break missingId;
      }

      id = R.id.clearSearchButton;
      ImageButton clearSearchButton = ViewBindings.findChildViewById(rootView, id);
      if (clearSearchButton == null) {
        break missingId;
      }

      id = R.id.home;
      RadioButton home = ViewBindings.findChildViewById(rootView, id);
      if (home == null) {
        break missingId;
      }

      // info_scroll and info_text, like search_view, are id constants that MapstoreBinding also
      // uses. Each binding resolves them only within its own root.
      id = R.id.info_scroll;
      ScrollView infoScroll = ViewBindings.findChildViewById(rootView, id);
      if (infoScroll == null) {
        break missingId;
      }

      id = R.id.info_text;
      TextView infoText = ViewBindings.findChildViewById(rootView, id);
      if (infoText == null) {
        break missingId;
      }

      id = R.id.loadingIcon;
      ImageView loadingIcon = ViewBindings.findChildViewById(rootView, id);
      if (loadingIcon == null) {
        break missingId;
      }

      id = R.id.lockButton;
      ImageButton lockButton = ViewBindings.findChildViewById(rootView, id);
      if (lockButton == null) {
        break missingId;
      }

      id = R.id.searchButton;
      ImageButton searchButton = ViewBindings.findChildViewById(rootView, id);
      if (searchButton == null) {
        break missingId;
      }

      id = R.id.searchContainer;
      LinearLayout searchContainer = ViewBindings.findChildViewById(rootView, id);
      if (searchContainer == null) {
        break missingId;
      }

      // R.id.search_view is the same id constant that MapstoreBinding binds as a SearchView. Here
      // it must resolve to an EditText, because the typed assignment casts the found view and a
      // view of another class throws ClassCastException.
      id = R.id.search_view;
      EditText searchView = ViewBindings.findChildViewById(rootView, id);
      if (searchView == null) {
        break missingId;
      }

      id = R.id.toggleGroup;
      RadioGroup toggleGroup = ViewBindings.findChildViewById(rootView, id);
      if (toggleGroup == null) {
        break missingId;
      }

      id = R.id.tool;
      RadioButton tool = ViewBindings.findChildViewById(rootView, id);
      if (tool == null) {
        break missingId;
      }

      id = R.id.welcomeIntroContainer;
      LinearLayout welcomeIntroContainer = ViewBindings.findChildViewById(rootView, id);
      if (welcomeIntroContainer == null) {
        break missingId;
      }

      // xaiSwipeRefresh is the final lookup, so reaching it means the other fourteen views were
      // found.
      id = R.id.xaiSwipeRefresh;
      SwipeRefreshLayout xaiSwipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (xaiSwipeRefresh == null) {
        break missingId;
      }

      // The root cast to FrameLayout runs after all child lookups. A layout with every id but a
      // different root type passes the checks and then throws ClassCastException.
      return new MapBinding((FrameLayout) rootView, buy, chat, clearSearchButton, home, infoScroll,
          infoText, loadingIcon, lockButton, searchButton, searchContainer, searchView, toggleGroup,
          tool, welcomeIntroContainer, xaiSwipeRefresh);
    }
    // The message carries the resource name, for example "com.lanvozo.downloader:id/searchButton", and
    // not the numeric id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

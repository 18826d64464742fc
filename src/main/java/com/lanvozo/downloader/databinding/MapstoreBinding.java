/*
 * Binds the mapstore layout, which has a ConstraintLayout root, and exposes seven views: two
 * CardViews, a ScrollView, a TextView, a Button, a SearchView and an ImageButton. inflate
 * delegates to bind, as in the other bindings here. bind looks up each id in turn and builds the
 * object only if all seven are found. Otherwise it throws a NullPointerException carrying the
 * resource name of the first absent view.
 */
package com.lanvozo.downloader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvozo.downloader.R;

public final class MapstoreBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CardView infoContainer;

  @NonNull
  public final ScrollView infoScroll;

  @NonNull
  public final TextView infoText;

  @NonNull
  public final Button markLocationButton;

  @NonNull
  public final CardView searchContainer;

  @NonNull
  public final SearchView searchView;

  @NonNull
  public final ImageButton toggleIconsButton;

  private MapstoreBinding(@NonNull ConstraintLayout rootView, @NonNull CardView infoContainer,
      @NonNull ScrollView infoScroll, @NonNull TextView infoText,
      @NonNull Button markLocationButton, @NonNull CardView searchContainer,
      @NonNull SearchView searchView, @NonNull ImageButton toggleIconsButton) {
    this.rootView = rootView;
    this.infoContainer = infoContainer;
    this.infoScroll = infoScroll;
    this.infoText = infoText;
    this.markLocationButton = markLocationButton;
    this.searchContainer = searchContainer;
    this.searchView = searchView;
    this.toggleIconsButton = toggleIconsButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MapstoreBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MapstoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while keeping attachToRoot false means inflate never attaches. When
    // attachToParent is true, parent must be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.mapstore, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MapstoreBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id so a missing view can be reported by name.
    int id;
    // Lookups stop at the first null in field order. For example, in a layout lacking both
    // mark_location_button and toggle_icons_button, id is left at R.id.mark_location_button and
    // that is the name reported.
    missingId: {
      id = R.id.info_container;
      CardView infoContainer = ViewBindings.findChildViewById(rootView, id);
      if (infoContainer == null) {
        break missingId;
      }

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

      id = R.id.mark_location_button;
      Button markLocationButton = ViewBindings.findChildViewById(rootView, id);
      if (markLocationButton == null) {
        break missingId;
      }

      id = R.id.search_container;
      CardView searchContainer = ViewBindings.findChildViewById(rootView, id);
      if (searchContainer == null) {
        break missingId;
      }

      // MapBinding also binds this search_view id, as an EditText. In this layout the found view
      // is cast to android.widget.SearchView, so a view of another class under this id throws
      // ClassCastException.
      id = R.id.search_view;
      SearchView searchView = ViewBindings.findChildViewById(rootView, id);
      if (searchView == null) {
        break missingId;
      }

      id = R.id.toggle_icons_button;
      ImageButton toggleIconsButton = ViewBindings.findChildViewById(rootView, id);
      if (toggleIconsButton == null) {
        break missingId;
      }

      return new MapstoreBinding((ConstraintLayout) rootView, infoContainer, infoScroll, infoText,
          markLocationButton, searchContainer, searchView, toggleIconsButton);
    }
    // getResourceName turns the int id into its package:type/entry name for the message. This line
    // is reached only after a break, so id always holds one of the R.id constants assigned above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

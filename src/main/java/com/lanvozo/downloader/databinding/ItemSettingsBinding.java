/*
 * Wraps the item_settings layout, which has a CardView root, and exposes eight child views: two
 * ImageViews, a Button, three TextViews, a SeekBar and a SwitchCompat. Both inflate overloads
 * inflate the layout and hand it to bind. bind resolves every view by id before the constructor
 * runs, so the public fields are set once and are non-null after construction. A layout holding
 * only some of these controls cannot be bound: bind throws instead of returning a partial binding.
 */
package com.lanvozo.downloader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvozo.downloader.R;

public final class ItemSettingsBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView itemArrow;

  @NonNull
  public final Button itemButton;

  @NonNull
  public final TextView itemDescription;

  @NonNull
  public final ImageView itemIcon;

  @NonNull
  public final TextView itemInfo;

  @NonNull
  public final SeekBar itemSeekbar;

  @NonNull
  public final SwitchCompat itemSwitch;

  @NonNull
  public final TextView itemTitle;

  private ItemSettingsBinding(@NonNull CardView rootView, @NonNull ImageView itemArrow,
      @NonNull Button itemButton, @NonNull TextView itemDescription, @NonNull ImageView itemIcon,
      @NonNull TextView itemInfo, @NonNull SeekBar itemSeekbar, @NonNull SwitchCompat itemSwitch,
      @NonNull TextView itemTitle) {
    this.rootView = rootView;
    this.itemArrow = itemArrow;
    this.itemButton = itemButton;
    this.itemDescription = itemDescription;
    this.itemIcon = itemIcon;
    this.itemInfo = itemInfo;
    this.itemSeekbar = itemSeekbar;
    this.itemSwitch = itemSwitch;
    this.itemTitle = itemTitle;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // This form has no parent, so the inflated root gets no layout params from a parent and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false in this call. Attaching happens below through addView, which
    // needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.item_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSettingsBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id so a missing view can be reported by name.
    int id;
    // The eight lookups run in field order. Each null ends the block early with id still naming
    // the view that failed, and later ids are not checked, so fixing one absent view can reveal
    // the next.
    missingId: {
      id = R.id.item_arrow;
      ImageView itemArrow = ViewBindings.findChildViewById(rootView, id);
      if (itemArrow == null) {
        break missingId;
      }

      id = R.id.item_button;
      Button itemButton = ViewBindings.findChildViewById(rootView, id);
      if (itemButton == null) {
        break missingId;
      }

      id = R.id.item_description;
      TextView itemDescription = ViewBindings.findChildViewById(rootView, id);
      if (itemDescription == null) {
        break missingId;
      }

      id = R.id.item_icon;
      ImageView itemIcon = ViewBindings.findChildViewById(rootView, id);
      if (itemIcon == null) {
        break missingId;
      }

      id = R.id.item_info;
      TextView itemInfo = ViewBindings.findChildViewById(rootView, id);
      if (itemInfo == null) {
        break missingId;
      }

      id = R.id.item_seekbar;
      SeekBar itemSeekbar = ViewBindings.findChildViewById(rootView, id);
      if (itemSeekbar == null) {
        break missingId;
      }

      id = R.id.item_switch;
      SwitchCompat itemSwitch = ViewBindings.findChildViewById(rootView, id);
      if (itemSwitch == null) {
        break missingId;
      }

      id = R.id.item_title;
      TextView itemTitle = ViewBindings.findChildViewById(rootView, id);
      if (itemTitle == null) {
        break missingId;
      }

      // The unchecked cast assumes the root passed to bind is a CardView. Any other root type
      // throws ClassCastException here, after all eight lookups have succeeded.
      return new ItemSettingsBinding((CardView) rootView, itemArrow, itemButton, itemDescription,
          itemIcon, itemInfo, itemSeekbar, itemSwitch, itemTitle);
    }
    // getResourceName gives the full package:type/entry name, for example
    // "com.lanvozo.downloader:id/item_title".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the dialog_website_safety layout, a LinearLayout root with a close Button and a TextView.
 * The inflate overloads inflate the layout and pass its root to bind, which returns a binding
 * holding both views. If closeButton or safetyInfo cannot be found beneath the root, it throws a
 * NullPointerException naming the first missing id.
 */
package com.lanvozo.downloader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvozo.downloader.R;

public final class DialogWebsiteSafetyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button closeButton;

  @NonNull
  public final TextView safetyInfo;

  private DialogWebsiteSafetyBinding(@NonNull LinearLayout rootView, @NonNull Button closeButton,
      @NonNull TextView safetyInfo) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.safetyInfo = safetyInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogWebsiteSafetyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogWebsiteSafetyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent only supplies layout params here; the root is added below when attachToParent is
    // true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_website_safety, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogWebsiteSafetyBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      // closeButton is checked first, so when both views are missing the message names closeButton
      // rather than safetyInfo.
      id = R.id.closeButton;
      Button closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.safetyInfo;
      TextView safetyInfo = ViewBindings.findChildViewById(rootView, id);
      if (safetyInfo == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new DialogWebsiteSafetyBinding((LinearLayout) rootView, closeButton, safetyInfo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

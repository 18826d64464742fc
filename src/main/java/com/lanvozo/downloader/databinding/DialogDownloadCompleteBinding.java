/*
 * Binds the dialog_download_complete layout, a ConstraintLayout root with a title, a message and
 * one button. The inflate overloads inflate the layout and pass its root to bind. bind checks the
 * three children in name order and builds the binding only when all of them are present. Otherwise
 * it throws a NullPointerException that names the first missing id.
 */
package com.lanvozo.downloader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvozo.downloader.R;

public final class DialogDownloadCompleteBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button checkDeviceButton;

  @NonNull
  public final TextView downloadCompleteMessage;

  @NonNull
  public final TextView downloadCompleteTitle;

  private DialogDownloadCompleteBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button checkDeviceButton, @NonNull TextView downloadCompleteMessage,
      @NonNull TextView downloadCompleteTitle) {
    this.rootView = rootView;
    this.checkDeviceButton = checkDeviceButton;
    this.downloadCompleteMessage = downloadCompleteMessage;
    this.downloadCompleteTitle = downloadCompleteTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDownloadCompleteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDownloadCompleteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the addView below so parent can be null when nothing is attached; with
    // attachToParent true and parent null, addView throws NullPointerException.
    View root = inflater.inflate(R.layout.dialog_download_complete, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDownloadCompleteBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      // Lookups run check_device_button, download_complete_message, download_complete_title; if
      // both text views are missing, the message names download_complete_message.
      id = R.id.check_device_button;
      Button checkDeviceButton = ViewBindings.findChildViewById(rootView, id);
      if (checkDeviceButton == null) {
        break missingId;
      }

      id = R.id.download_complete_message;
      TextView downloadCompleteMessage = ViewBindings.findChildViewById(rootView, id);
      if (downloadCompleteMessage == null) {
        break missingId;
      }

      id = R.id.download_complete_title;
      TextView downloadCompleteTitle = ViewBindings.findChildViewById(rootView, id);
      if (downloadCompleteTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a ConstraintLayout, even when all three
      // children were found.
      return new DialogDownloadCompleteBinding((ConstraintLayout) rootView, checkDeviceButton,
          downloadCompleteMessage, downloadCompleteTitle);
    }
    // Resolves the failing id, still held from the last assignment, to its resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the dialog_context_menu layout, a LinearLayout root holding a title TextView and twelve
 * Buttons. The inflate overloads build the view tree and pass its root to bind. bind looks up each
 * child by id in a fixed order and either returns a binding with every field set or throws a
 * NullPointerException naming the first id it could not find. Callers keep the binding and reach
 * the views through its public final fields.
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

/**
 * All thirteen view fields are final and set once in the constructor, so an instance never changes
 * which views it points to.
 */
public final class DialogContextMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button contextCancel;

  @NonNull
  public final Button contextCopyImageBase64;

  @NonNull
  public final Button contextCopyImageUrl;

  @NonNull
  public final Button contextCopyLink;

  @NonNull
  public final Button contextCopyPageUrl;

  @NonNull
  public final Button contextCreateShortcut;

  @NonNull
  public final TextView contextMenuTitle;

  @NonNull
  public final Button contextOpenBackground;

  @NonNull
  public final Button contextOpenExternal;

  @NonNull
  public final Button contextOpenLink;

  @NonNull
  public final Button contextSaveImage;

  @NonNull
  public final Button contextShareImage;

  @NonNull
  public final Button contextShareLink;

  /**
   * Private, so instances come only from bind, which has already checked every argument against
   * null.
   */
  private DialogContextMenuBinding(@NonNull LinearLayout rootView, @NonNull Button contextCancel,
      @NonNull Button contextCopyImageBase64, @NonNull Button contextCopyImageUrl,
      @NonNull Button contextCopyLink, @NonNull Button contextCopyPageUrl,
      @NonNull Button contextCreateShortcut, @NonNull TextView contextMenuTitle,
      @NonNull Button contextOpenBackground, @NonNull Button contextOpenExternal,
      @NonNull Button contextOpenLink, @NonNull Button contextSaveImage,
      @NonNull Button contextShareImage, @NonNull Button contextShareLink) {
    this.rootView = rootView;
    this.contextCancel = contextCancel;
    this.contextCopyImageBase64 = contextCopyImageBase64;
    this.contextCopyImageUrl = contextCopyImageUrl;
    this.contextCopyLink = contextCopyLink;
    this.contextCopyPageUrl = contextCopyPageUrl;
    this.contextCreateShortcut = contextCreateShortcut;
    this.contextMenuTitle = contextMenuTitle;
    this.contextOpenBackground = contextOpenBackground;
    this.contextOpenExternal = contextOpenExternal;
    this.contextOpenLink = contextOpenLink;
    this.contextSaveImage = contextSaveImage;
    this.contextShareImage = contextShareImage;
    this.contextShareLink = contextShareLink;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogContextMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root view gets no layout params from a container and is attached
    // nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogContextMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed so parent only supplies layout params; the addView below needs a non-null
    // parent whenever attachToParent is true, or it throws NullPointerException.
    View root = inflater.inflate(R.layout.dialog_context_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogContextMenuBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      // Ids are checked in alphabetical order of their names, and that order decides which id is
      // reported when several are missing: with both context_copy_link and context_share_link
      // absent, the message names context_copy_link.
      id = R.id.context_cancel;
      // findChildViewById searches the children of rootView and their descendants, not rootView
      // itself, and returns null when rootView is not a ViewGroup.
      Button contextCancel = ViewBindings.findChildViewById(rootView, id);
      if (contextCancel == null) {
        break missingId;
      }

      id = R.id.context_copy_image_base64;
      Button contextCopyImageBase64 = ViewBindings.findChildViewById(rootView, id);
      if (contextCopyImageBase64 == null) {
        break missingId;
      }

      id = R.id.context_copy_image_url;
      Button contextCopyImageUrl = ViewBindings.findChildViewById(rootView, id);
      if (contextCopyImageUrl == null) {
        break missingId;
      }

      id = R.id.context_copy_link;
      Button contextCopyLink = ViewBindings.findChildViewById(rootView, id);
      if (contextCopyLink == null) {
        break missingId;
      }

      id = R.id.context_copy_page_url;
      Button contextCopyPageUrl = ViewBindings.findChildViewById(rootView, id);
      if (contextCopyPageUrl == null) {
        break missingId;
      }

      id = R.id.context_create_shortcut;
      Button contextCreateShortcut = ViewBindings.findChildViewById(rootView, id);
      if (contextCreateShortcut == null) {
        break missingId;
      }

      id = R.id.context_menu_title;
      TextView contextMenuTitle = ViewBindings.findChildViewById(rootView, id);
      if (contextMenuTitle == null) {
        break missingId;
      }

      id = R.id.context_open_background;
      Button contextOpenBackground = ViewBindings.findChildViewById(rootView, id);
      if (contextOpenBackground == null) {
        break missingId;
      }

      id = R.id.context_open_external;
      Button contextOpenExternal = ViewBindings.findChildViewById(rootView, id);
      if (contextOpenExternal == null) {
        break missingId;
      }

      id = R.id.context_open_link;
      Button contextOpenLink = ViewBindings.findChildViewById(rootView, id);
      if (contextOpenLink == null) {
        break missingId;
      }

      id = R.id.context_save_image;
      Button contextSaveImage = ViewBindings.findChildViewById(rootView, id);
      if (contextSaveImage == null) {
        break missingId;
      }

      id = R.id.context_share_image;
      Button contextShareImage = ViewBindings.findChildViewById(rootView, id);
      if (contextShareImage == null) {
        break missingId;
      }

      id = R.id.context_share_link;
      Button contextShareLink = ViewBindings.findChildViewById(rootView, id);
      if (contextShareLink == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root of the given view is not a LinearLayout.
      return new DialogContextMenuBinding((LinearLayout) rootView, contextCancel,
          contextCopyImageBase64, contextCopyImageUrl, contextCopyLink, contextCopyPageUrl,
          contextCreateShortcut, contextMenuTitle, contextOpenBackground, contextOpenExternal,
          contextOpenLink, contextSaveImage, contextShareImage, contextShareLink);
    }
    // id still holds the value set just before the failed lookup; getResourceName turns it into
    // the qualified name of that entry for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

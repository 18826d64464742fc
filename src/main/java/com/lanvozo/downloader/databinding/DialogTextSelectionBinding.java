/*
 * Binds the dialog_text_selection layout, a LinearLayout root with a title TextView and two
 * Buttons. It uses the id names context_cancel and context_menu_title, which the context menu
 * layout uses too, but each binding looks them up only under its own root. The inflate overloads
 * feed bind, which returns a full binding or throws on the first id it cannot find.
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

public final class DialogTextSelectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button contextCancel;

  @NonNull
  public final Button contextCopyText;

  @NonNull
  public final TextView contextMenuTitle;

  private DialogTextSelectionBinding(@NonNull LinearLayout rootView, @NonNull Button contextCancel,
      @NonNull Button contextCopyText, @NonNull TextView contextMenuTitle) {
    this.rootView = rootView;
    this.contextCancel = contextCancel;
    this.contextCopyText = contextCopyText;
    this.contextMenuTitle = contextMenuTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTextSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTextSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent supplies only layout params; when attachToParent is true the root is added below,
    // which throws NullPointerException on a null parent.
    View root = inflater.inflate(R.layout.dialog_text_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTextSelectionBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      // The order is context_cancel, context_copy_text, context_menu_title; with the cancel and
      // copy buttons both missing, the error names context_cancel.
      id = R.id.context_cancel;
      Button contextCancel = ViewBindings.findChildViewById(rootView, id);
      if (contextCancel == null) {
        break missingId;
      }

      id = R.id.context_copy_text;
      Button contextCopyText = ViewBindings.findChildViewById(rootView, id);
      if (contextCopyText == null) {
        break missingId;
      }

      id = R.id.context_menu_title;
      TextView contextMenuTitle = ViewBindings.findChildViewById(rootView, id);
      if (contextMenuTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new DialogTextSelectionBinding((LinearLayout) rootView, contextCancel, contextCopyText,
          contextMenuTitle);
    }
    // id is the last one assigned, that is the lookup that failed, turned into its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

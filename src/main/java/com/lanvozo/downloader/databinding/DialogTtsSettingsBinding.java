/*
 * Binds the dialog_tts_settings layout, a LinearLayout root holding a title, two SeekBars and
 * three Buttons. The inflate overloads inflate the layout and hand its root to bind. bind resolves
 * the six children in id-name order and builds the binding only if all are present. The first
 * absent id ends the lookups through the labelled block and is reported in a NullPointerException.
 */
package com.lanvozo.downloader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvozo.downloader.R;

/**
 * The six view fields are final and checked against null before construction, so a finished
 * binding can be used without further null checks.
 */
public final class DialogTtsSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button closeTtsButton;

  @NonNull
  public final SeekBar pitchSeekBar;

  @NonNull
  public final SeekBar speedSeekBar;

  @NonNull
  public final Button startTtsButton;

  @NonNull
  public final Button stopTtsButton;

  @NonNull
  public final TextView ttsSettingsTitle;

  /**
   * Private so that bind is the only way in, and its checks guarantee non-null arguments.
   */
  private DialogTtsSettingsBinding(@NonNull LinearLayout rootView, @NonNull Button closeTtsButton,
      @NonNull SeekBar pitchSeekBar, @NonNull SeekBar speedSeekBar, @NonNull Button startTtsButton,
      @NonNull Button stopTtsButton, @NonNull TextView ttsSettingsTitle) {
    this.rootView = rootView;
    this.closeTtsButton = closeTtsButton;
    this.pitchSeekBar = pitchSeekBar;
    this.speedSeekBar = speedSeekBar;
    this.startTtsButton = startTtsButton;
    this.stopTtsButton = stopTtsButton;
    this.ttsSettingsTitle = ttsSettingsTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTtsSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTtsSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true, addView below needs a non-null parent or throws
    // NullPointerException; with it false, parent may be null and only affects layout params.
    View root = inflater.inflate(R.layout.dialog_tts_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTtsSettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      // Checked order: closeTtsButton, pitchSeekBar, speedSeekBar, startTtsButton, stopTtsButton,
      // tts_settings_title; if both seek bars are missing, the error names pitchSeekBar.
      id = R.id.closeTtsButton;
      Button closeTtsButton = ViewBindings.findChildViewById(rootView, id);
      if (closeTtsButton == null) {
        break missingId;
      }

      id = R.id.pitchSeekBar;
      SeekBar pitchSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (pitchSeekBar == null) {
        break missingId;
      }

      id = R.id.speedSeekBar;
      SeekBar speedSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (speedSeekBar == null) {
        break missingId;
      }

      id = R.id.startTtsButton;
      Button startTtsButton = ViewBindings.findChildViewById(rootView, id);
      if (startTtsButton == null) {
        break missingId;
      }

      id = R.id.stopTtsButton;
      Button stopTtsButton = ViewBindings.findChildViewById(rootView, id);
      if (stopTtsButton == null) {
        break missingId;
      }

      id = R.id.tts_settings_title;
      TextView ttsSettingsTitle = ViewBindings.findChildViewById(rootView, id);
      if (ttsSettingsTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new DialogTtsSettingsBinding((LinearLayout) rootView, closeTtsButton, pitchSeekBar,
          speedSeekBar, startTtsButton, stopTtsButton, ttsSettingsTitle);
    }
    // Turns the id from the failed lookup into its resource name so the message points at the
    // layout entry to add.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

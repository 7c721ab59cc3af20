/*
 * Binds the cast control layout to typed fields so callers reach each child view without repeated
 * lookups. The inflate overloads inflate the layout resource and hand its root to bind. bind looks
 * up each child by id, stops at the first one that is absent, and otherwise passes all of them to
 * the private constructor. The fields are final, so a binding reflects the view tree as it stood
 * when bind ran. The root and playerControlParent hold the same ConstraintLayout.
 */
package com.dratarel.agno.agnoplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratarel.agno.agnoplayer.R;
import com.google.android.exoplayer2.ui.DefaultTimeBar;

/**
 * Instances come only from bind, because the constructor is private, so every field has passed its
 * lookup check before it is stored.
 */
public final class ExoPlayerCastControlViewBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which is the method ViewBinding requires.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout castExoDurationWrapper;

  @NonNull
  public final FrameLayout castExoPositionWrapper;

  @NonNull
  public final FrameLayout castLiveIndicator;

  @NonNull
  public final MediaRouteButton castMediaRouteButton;

  @NonNull
  public final ImageView castOverlayPoster;

  @NonNull
  public final TextView castOverlayText;

  @NonNull
  public final FrameLayout castVolumeButton;

  @NonNull
  public final ImageView castVolumeOff;

  @NonNull
  public final ImageView castVolumeOn;

  @NonNull
  public final TextView exoDuration;

  @NonNull
  public final ImageView exoPause;

  @NonNull
  public final ImageView exoPlay;

  @NonNull
  public final TextView exoPosition;

  @NonNull
  public final DefaultTimeBar exoProgress;

  @NonNull
  public final ImageView exoReplay;

  @NonNull
  public final TextView liveMessage;

  @NonNull
  public final FrameLayout playPauseContainer;

  /**
   * Holds the same object as rootView; bind fills it by casting the root, not by an id lookup.
   */
  @NonNull
  public final ConstraintLayout playerControlParent;

  /**
   * Stores each view unchanged. bind is the only caller and calls it only after every lookup
   * succeeded, which is why all parameters can be marked NonNull.
   */
  private ExoPlayerCastControlViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout castExoDurationWrapper, @NonNull FrameLayout castExoPositionWrapper,
      @NonNull FrameLayout castLiveIndicator, @NonNull MediaRouteButton castMediaRouteButton,
      @NonNull ImageView castOverlayPoster, @NonNull TextView castOverlayText,
      @NonNull FrameLayout castVolumeButton, @NonNull ImageView castVolumeOff,
      @NonNull ImageView castVolumeOn, @NonNull TextView exoDuration, @NonNull ImageView exoPause,
      @NonNull ImageView exoPlay, @NonNull TextView exoPosition,
      @NonNull DefaultTimeBar exoProgress, @NonNull ImageView exoReplay,
      @NonNull TextView liveMessage, @NonNull FrameLayout playPauseContainer,
      @NonNull ConstraintLayout playerControlParent) {
    this.rootView = rootView;
    this.castExoDurationWrapper = castExoDurationWrapper;
    this.castExoPositionWrapper = castExoPositionWrapper;
    this.castLiveIndicator = castLiveIndicator;
    this.castMediaRouteButton = castMediaRouteButton;
    this.castOverlayPoster = castOverlayPoster;
    this.castOverlayText = castOverlayText;
    this.castVolumeButton = castVolumeButton;
    this.castVolumeOff = castVolumeOff;
    this.castVolumeOn = castVolumeOn;
    this.exoDuration = exoDuration;
    this.exoPause = exoPause;
    this.exoPlay = exoPlay;
    this.exoPosition = exoPosition;
    this.exoProgress = exoProgress;
    this.exoReplay = exoReplay;
    this.liveMessage = liveMessage;
    this.playPauseContainer = playPauseContainer;
    this.playerControlParent = playerControlParent;
  }

  /**
   * Returns the view that was passed to bind, which for an inflated binding is the layout's
   * top-level ConstraintLayout.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the view is left detached and its XML layout params are not
   * resolved against any container.
   */
  @NonNull
  public static ExoPlayerCastControlViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ExoPlayerCastControlViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and adding the view afterwards keeps the inflated layout root as the return
    // value, which is what bind needs, while the parent is still used to build layout params.
    View root = inflater.inflate(R.layout.exo_player_cast_control_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view whose tree holds the required ids; the root itself must be a
   * ConstraintLayout, or the casts further down throw ClassCastException.
   */
  @NonNull
  public static ExoPlayerCastControlViewBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by name.
    int id;
    // Each failed lookup breaks out of this block with id still set to the id that was not found,
    // so control reaches the throw below only when a view is missing.
    missingId: {
      id = R.id.cast_exo_duration_wrapper;
      // findChildViewById is generic, so the result is cast to the declared type on assignment; a
      // view of another class under this id throws ClassCastException here rather than being
      // reported as missing.
      FrameLayout castExoDurationWrapper = ViewBindings.findChildViewById(rootView, id);
      if (castExoDurationWrapper == null) {
        break missingId;
      }

      id = R.id.cast_exo_position_wrapper;
      FrameLayout castExoPositionWrapper = ViewBindings.findChildViewById(rootView, id);
      if (castExoPositionWrapper == null) {
        break missingId;
      }

      id = R.id.cast_live_indicator;
      FrameLayout castLiveIndicator = ViewBindings.findChildViewById(rootView, id);
      if (castLiveIndicator == null) {
        break missingId;
      }

      id = R.id.cast_media_route_button;
      MediaRouteButton castMediaRouteButton = ViewBindings.findChildViewById(rootView, id);
      if (castMediaRouteButton == null) {
        break missingId;
      }

      id = R.id.castOverlayPoster;
      ImageView castOverlayPoster = ViewBindings.findChildViewById(rootView, id);
      if (castOverlayPoster == null) {
        break missingId;
      }

      id = R.id.castOverlayText;
      TextView castOverlayText = ViewBindings.findChildViewById(rootView, id);
      if (castOverlayText == null) {
        break missingId;
      }

      id = R.id.cast_volume_button;
      FrameLayout castVolumeButton = ViewBindings.findChildViewById(rootView, id);
      if (castVolumeButton == null) {
        break missingId;
      }

      id = R.id.cast_volume_off;
      ImageView castVolumeOff = ViewBindings.findChildViewById(rootView, id);
      if (castVolumeOff == null) {
        break missingId;
      }

      id = R.id.cast_volume_on;
      ImageView castVolumeOn = ViewBindings.findChildViewById(rootView, id);
      if (castVolumeOn == null) {
        break missingId;
      }

      id = R.id.exo_duration;
      TextView exoDuration = ViewBindings.findChildViewById(rootView, id);
      if (exoDuration == null) {
        break missingId;
      }

      id = R.id.exo_pause;
      ImageView exoPause = ViewBindings.findChildViewById(rootView, id);
      if (exoPause == null) {
        break missingId;
      }

      id = R.id.exo_play;
      ImageView exoPlay = ViewBindings.findChildViewById(rootView, id);
      if (exoPlay == null) {
        break missingId;
      }

      id = R.id.exo_position;
      TextView exoPosition = ViewBindings.findChildViewById(rootView, id);
      if (exoPosition == null) {
        break missingId;
      }

      id = R.id.exo_progress;
      DefaultTimeBar exoProgress = ViewBindings.findChildViewById(rootView, id);
      if (exoProgress == null) {
        break missingId;
      }

      id = R.id.exo_replay;
      ImageView exoReplay = ViewBindings.findChildViewById(rootView, id);
      if (exoReplay == null) {
        break missingId;
      }

      id = R.id.live_message;
      TextView liveMessage = ViewBindings.findChildViewById(rootView, id);
      if (liveMessage == null) {
        break missingId;
      }

      id = R.id.play_pause_container;
      FrameLayout playPauseContainer = ViewBindings.findChildViewById(rootView, id);
      if (playPauseContainer == null) {
        break missingId;
      }

      // No lookup is made for this field: the root doubles as playerControlParent, so it can never
      // be the missing view.
      ConstraintLayout playerControlParent = (ConstraintLayout) rootView;

      return new ExoPlayerCastControlViewBinding((ConstraintLayout) rootView,
          castExoDurationWrapper, castExoPositionWrapper, castLiveIndicator, castMediaRouteButton,
          castOverlayPoster, castOverlayText, castVolumeButton, castVolumeOff, castVolumeOn,
          exoDuration, exoPause, exoPlay, exoPosition, exoProgress, exoReplay, liveMessage,
          playPauseContainer, playerControlParent);
    }
    // getResourceName turns the int id into its package:type/name form; for example, a failure at
    // cast_volume_on puts that resource name in the message instead of a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers of bind and both inflate overloads never
    // receive a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

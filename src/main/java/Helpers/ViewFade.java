/*
 * Fades a view out or in with an alpha animation lasting fadeOutZeit milliseconds, used for both
 * directions.
 */
package Helpers;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

public class ViewFade {
  View view;
  int fadeOutZeit;
  public ViewFade(View _view,int _fadeOutZeit){
    view=_view;
    fadeOutZeit=_fadeOutZeit;
  }

  public void FadeOut(){
    final AnimationSet aniButtonOut = new AnimationSet(true);
    final AlphaAnimation alpha = new AlphaAnimation(1,0);
    // setFillAfter keeps the final alpha once the animation ends.
    alpha.setFillAfter(true);
    alpha.setDuration(fadeOutZeit);
    aniButtonOut.addAnimation(alpha);

    // The view is made visible first so the fade is seen even if it was hidden; when the fade ends
    // it is set INVISIBLE, which keeps its layout space.
    view.setVisibility(View.VISIBLE);
    view.startAnimation(aniButtonOut);

    aniButtonOut.setAnimationListener(new Animation.AnimationListener() {
      @Override public void onAnimationStart(Animation animation) {}
      @Override public void onAnimationRepeat(Animation animation) {}
      @Override public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.INVISIBLE);
      }
    });
  }

  public void FadeIn()
  {
    final AnimationSet aniButtonOut = new AnimationSet(true);
    final AlphaAnimation alpha = new AlphaAnimation(0,1);
    alpha.setFillAfter(true);
    alpha.setDuration(fadeOutZeit);
    aniButtonOut.addAnimation(alpha);
    view.startAnimation(aniButtonOut);
    // Visibility is set right after starting, so the view shows from alpha 0 upward; nothing
    // changes at the end.
    view.setVisibility(View.VISIBLE);

    aniButtonOut.setAnimationListener(new Animation.AnimationListener() {
      @Override public void onAnimationStart(Animation animation) {}
      @Override public void onAnimationRepeat(Animation animation) {}
      @Override public void onAnimationEnd(Animation animation) { }
    });
  }
}

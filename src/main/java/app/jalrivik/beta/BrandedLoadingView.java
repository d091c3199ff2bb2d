/*
 * Builds a dark cover that fills its parent, with a centered column holding the launch mark, a
 * spinner and a message that starts hidden. showLoading and showError switch which of spinner and
 * message is shown. The view handles no taps itself, so a retry on tap depends on a click listener
 * set by its owner.
 */
package app.jalrivik.beta;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** covers the page with the launch mark and a progress indicator, or a tap-to-retry message */
final class BrandedLoadingView extends FrameLayout {
  private final ProgressBar progress;
  private final TextView message;

  BrandedLoadingView(Context context) {
    super(context);
    setBackgroundColor(Color.rgb(16, 16, 16));
    // Clickable, so touches never reach the page underneath while this covers it.
    setClickable(true);
    LinearLayout column = new LinearLayout(context);
    column.setOrientation(LinearLayout.VERTICAL);
    column.setGravity(Gravity.CENTER_HORIZONTAL);
    ImageView mark = new ImageView(context);
    mark.setImageResource(R.drawable.subcal_launch_mark);
    column.addView(mark, new LinearLayout.LayoutParams(dp(72), dp(72)));
    progress = new ProgressBar(context);
    LinearLayout.LayoutParams spaced = new LinearLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    spaced.topMargin = dp(20);
    column.addView(progress, spaced);
    message = new TextView(context);
    message.setTextColor(Color.WHITE);
    message.setTextSize(15);
    message.setGravity(Gravity.CENTER);
    message.setPadding(dp(24), dp(20), dp(24), 0);
    // Hidden at first, so a new cover shows only the mark and spinner until showError is called.
    message.setVisibility(View.GONE);
    column.addView(message, new LinearLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    addView(column, new FrameLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
  }

  void showLoading() {
    progress.setVisibility(View.VISIBLE);
    message.setText("");
    message.setVisibility(View.GONE);
  }

  void showError(String text) {
    progress.setVisibility(View.GONE);
    // The caller's text stays first and the tap hint goes on a new line, so callers can check the
    // message by its start.
    message.setText(text + "\n화면을 누르면 다시 시도해요.");
    message.setVisibility(View.VISIBLE);
  }

  private int dp(int value) {
    // Scales dp to pixels and rounds, so 72 dp at density 2.75 gives 198 px.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}

/*
 * Builds a vertical layout in code with a title, a notice, a button that opens MainActivity, and a
 * WebView taking the remaining height. The bundled preview.html asset is read whole and handed to
 * the WebView as a UTF-8 string with no base URL. The WebView has scripts, DOM storage, file and
 * content access and network loads switched off. Back presses go through an exit confirmation, and
 * the WebView is detached and destroyed with the activity.
 */
package app.jalrivik.beta;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** shows a static offline preview asset with scripts and network loads disabled */
public final class PreviewActivity extends Activity {
  private WebView preview;

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    LinearLayout shell = new LinearLayout(this);
    shell.setOrientation(LinearLayout.VERTICAL);
    shell.setBackgroundColor(Color.rgb(16, 16, 16));
    TextView title = new TextView(this);
    title.setText("서브캘 · 오프라인 모의 화면");
    title.setTextColor(Color.WHITE);
    title.setTextSize(17);
    title.setGravity(Gravity.CENTER_VERTICAL);
    title.setPadding(dp(18), dp(12), dp(18), dp(5));
    shell.addView(title, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    TextView notice = new TextView(this);
    notice.setText("실제 일정이 아닌 샘플입니다. 홈 화면으로 나간 뒤 최근 앱에서 표시를 확인해 보세요.");
    notice.setTextColor(Color.rgb(185, 185, 195));
    notice.setTextSize(13);
    notice.setPadding(dp(18), dp(4), dp(18), dp(8));
    shell.addView(notice, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    Button real = new Button(this);
    real.setText("실제 비공개 서브캘 열기 · 로그인 필요");
    // MainActivity is started without finishing this activity, so going back returns to the
    // preview.
    real.setOnClickListener(v -> startActivity(new Intent(this, MainActivity.class)));
    shell.addView(real, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    preview = new WebView(this);
    preview.setBackgroundColor(Color.rgb(16, 16, 16));
    WebSettings settings = preview.getSettings();
    settings.setJavaScriptEnabled(false);
    settings.setDomStorageEnabled(false);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setBlockNetworkLoads(true);
    settings.setSupportZoom(false);
    // Height 0 with weight 1 makes the WebView fill whatever space the title, notice and button
    // leave.
    shell.addView(preview, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(shell);
    // The asset is copied in 4 KiB chunks before loading; if it cannot be read, a short fallback
    // paragraph is shown instead.
    try (InputStream input = getAssets().open("preview.html");
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      int read;
      while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
      preview.loadDataWithBaseURL(null, new String(
          output.toByteArray(), StandardCharsets.UTF_8), "text/html", "UTF-8", null);
    } catch (IOException error) {
      preview.loadDataWithBaseURL(null, "<p>모의 화면을 불러오지 못했어요.</p>",
          "text/html", "UTF-8", null);
    }
  }

  private int dp(int value) {
    // Converts density-independent units to pixels, for example 18 at density 2.0 gives 36.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  @Override
  public void onBackPressed() {
    // The default back handling is not called; finishing is left to the finish callback handed to
    // ExitConfirmation.
    ExitConfirmation.show(this, this::finish);
  }

  @Override
  protected void onDestroy() {
    if (preview != null) {
      ((LinearLayout) preview.getParent()).removeView(preview);
      preview.destroy();
    }
    super.onDestroy();
  }
}

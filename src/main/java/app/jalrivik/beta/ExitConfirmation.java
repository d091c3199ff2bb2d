package app.jalrivik.beta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/** asks before the app closes, for the preview screen's and MainActivity's Back */
final class ExitConfirmation {
  private ExitConfirmation() {}

  static Dialog show(Activity activity, Runnable onExit) {
    return new AlertDialog.Builder(activity).setMessage("서브캘 시험 앱을 종료할까요?")
        .setNegativeButton("취소", null)
        .setPositiveButton("종료", (dialog, which) -> onExit.run()).show();
  }
}

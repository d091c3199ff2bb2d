/*
 * Walks the app's first screens under Robolectric as a user would. The launcher activity that the
 * package manager resolves is built, and its view tree is printed depth-first. Its first Button is
 * then clicked, and the intent that click started is used to build the next activity. No intent is
 * really delivered: each step reads what the shadows recorded, so the steps must run in order,
 * with the click coming before the started intent is read.
 */
package app.jalrivik.beta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.security.Security;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: plays the host's part under Robolectric. It opens the launcher screen that the
 * manifest names, prints its texts, presses its button and shows which page MainActivity loads.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    // The platform registers the device's key store; here the host does.
    Security.addProvider(new AndroidKeyStoreProvider());
    Context context = RuntimeEnvironment.getApplication();
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(context.getPackageName());
    // get(0) takes the first match and throws IndexOutOfBoundsException if no launcher activity is
    // declared for this package.
    ResolveInfo launcher = context.getPackageManager().queryIntentActivities(launch, 0).get(0);
    Activity preview = Robolectric.buildActivity(
        Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
    System.out.println("== " + launcher.activityInfo.name);
    View content = preview.findViewById(android.R.id.content);
    print(content);
    System.out.println("-- pressing the button");
    // find returns null when the tree has no Button, so this line then throws
    // NullPointerException.
    find(content, Button.class).performClick();
    Intent sent = shadowOf(preview).getNextStartedActivity();
    // The recorded intent is passed on, so the new activity sees the same data and extras the
    // click put in it.
    Activity main = Robolectric.buildActivity(
        Class.forName(sent.getComponent().getClassName()).asSubclass(Activity.class), sent)
        .setup().get();
    System.out.println("== " + main.getClass().getName());
    WebView web = find(main.findViewById(android.R.id.content), WebView.class);
    System.out.println("loads " + shadowOf(web).getLastLoadedUrl());
  }

  private static void print(View view) {
    if (view instanceof TextView) {
      System.out.println((view instanceof Button ? "[button] " : "") + ((TextView) view).getText());
    } else if (view instanceof WebView) {
      String html = shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
      // Drops style blocks, turns tags into spaces, collapses runs of spaces and tabs, and
      // tightens line breaks, so '<p>Hi</p>\n  <b>x</b>' prints 'Hi' and 'x' on two lines.
      System.out.println(html.replaceAll("(?s)<style.*?</style>", "").replaceAll("<[^>]+>", " ")
          .replaceAll("[ \\t]+", " ").replaceAll("\\s*\\n\\s*", "\n").trim());
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
  }

  private static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view)) return type.cast(view);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        T found = find(((ViewGroup) view).getChildAt(i), type);
        if (found != null) return found;
      }
    }
    return null;
  }
}

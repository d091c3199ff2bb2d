/*
 * Checks BetaAppLink.normalize directly, then how MainActivity uses it for its launch intent, and
 * that the native bridge is injected for PAGE but not for another host.
 */
package app.jalrivik.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppLinkTest extends AppTest {
  private static String normalize(String raw) {
    // The second argument is the custom scheme to accept; with a null scheme even PAGE is refused.
    return BetaAppLink.normalize(raw, "subcal-user");
  }

  @Test
  public void normalizeKeepsOnlyLinksToTheUserPage() {
    // Accepted links come back as PAGE with their query and fragment kept verbatim. Scheme and
    // host case, a default port and plain http are all rewritten away.
    assertEquals(PAGE + "?notice=a#news", normalize("subcal-user://open/user?notice=a#news"));
    assertEquals(PAGE + "?x=%20", normalize("SUBCAL-USER://OPEN/user?x=%20"));
    assertEquals(PAGE, normalize("https://PLANNER.example:443/user"));
    assertEquals(PAGE + "#calendar", normalize("http://planner.example:80/user#calendar"));
    // Refused: wrong or swapped ports, user info, a trailing slash, an escaped path, other paths,
    // hosts, subdomains and schemes, a relative link, an over-long query and null.
    for (String refused : new String[] {"https://planner.example:8443/user",
        "http://planner.example:443/user", "https://me@planner.example/user",
        "https://planner.example/user/", "https://planner.example/%75ser",
        "https://planner.example/users", "https://service-host.example/user",
        "https://a.planner.example/user", "subcal-user://other/user", "ftp://planner.example/user",
        "/user", "https://planner.example/user?" + "a".repeat(8192), null}) {
      assertNull(refused, normalize(refused));
    }
    assertNull(BetaAppLink.normalize(PAGE, null));
  }

  @Test
  public void opensTheStartPageOrTheLaunchingAppLink() {
    open(null);
    assertEquals(START, loaded());
    open(view("subcal-user://open/user?event=e1"));
    assertEquals(PAGE + "?event=e1", loaded());
    open(view("https://planner.example/user#news"));
    assertEquals(PAGE + "#news", loaded());
    open(view("https://service-host.example/user?notice=a"));
    assertEquals(START, loaded());
  }

  @Test
  public void onlyTheTrustedPageGetsTheNativeBridge() {
    open(null);
    load("https://service-host.example/user");
    assertFalse(scripts().stream().anyMatch(script -> script.contains("'__subcalNative'")));
    load(PAGE);
    assertTrue(scripts().stream().anyMatch(script -> script.contains("'__subcalNative'")));
  }
}

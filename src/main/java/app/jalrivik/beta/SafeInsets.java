/*
 * Wraps a computation so that its first failure, whether a thrown runtime or linkage error or a
 * null result, permanently switches the instance to returning the caller's fallback; disable()
 * forces that state early.
 */
package app.jalrivik.beta;

import java.util.function.Function;
import java.util.function.Supplier;

final class SafeInsets {
  private boolean disabled;

  void disable() {
    disabled = true;
  }

  // Runs the supplier until it fails once; after a failure every call returns the fallback.
  <T> T run(
      Supplier<T> supplier,
      Function<Throwable, T> onError,
      T fallback
  ) {
    if (disabled) {
      return fallback;
    }
    try {
      T value = supplier.get();
      if (value == null) {
        // A null result counts as a failure, so it also goes through onError and disables later
        // calls.
        throw new IllegalStateException("insets result was null");
      }
      return value;
    } catch (RuntimeException | LinkageError error) {
      disabled = true;
      try {
        T recovered = onError.apply(error);
        return recovered == null ? fallback : recovered;
      } catch (RuntimeException | LinkageError ignored) {
        return fallback;
      }
    }
  }
}

package app.jalrivik.beta;

final class SystemInsetsPolicy {
  private SystemInsetsPolicy() {}

  // Per edge, takes the largest of the three insets, never below zero.
  static int[] combine(int[] leftRight, int[] bottom, int[] ime) {
    // All three arrays must hold exactly four edges in the same order.
    if (leftRight.length != 4 || bottom.length != 4 || ime.length != 4) {
      throw new IllegalArgumentException("Insets must have four edges");
    }
    int[] combined = new int[4];
    for (int index = 0; index < 4; index += 1) {
      // Example: values -3, -1 and -5 give 0, not -1.
      combined[index] = Math.max(
          0,
          Math.max(leftRight[index], Math.max(bottom[index], ime[index]))
      );
    }
    return combined;
  }
}

/*
 * Runnable that tears down the owner's resource: it releases two named entries, closes the
 * resource and then clears the owner's field, logging under the owner's tag.
 */
package com.apptimize;

class ShutdownTask implements Runnable {
  private static final String[] STRINGS;
  final ResourceOwner owner;

  static {
    STRINGS = new String[]{decode(""), decode(""), decode("")};
  }

  ShutdownTask(ResourceOwner owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    this.owner.resource.release(STRINGS[1]);
    this.owner.resource.release(STRINGS[0]);
    this.owner.resource.close();
    // Cleared last, after close, so the owner drops its reference only once teardown is done.
    this.owner.resource = null;
    Logger.debug(ResourceOwner.TAG, STRINGS[2]);
  }

  // Strings are stored XOR-ed with a five-value key that cycles by position.
  private static String decode(String encoded) {
    // Keys cycle 92, 99, 117, 8, 18, so index 5 is XOR-ed with 92 again.
    char[] chars = encoded.toCharArray();
    int index = 0;
    while (index < chars.length) {
      int key;
      switch (index % 5) {
        case 0:
          key = 92;
          break;
        case 1:
          key = 99;
          break;
        case 2:
          key = 117;
          break;
        case 3:
          key = 8;
          break;
        default:
          key = 18;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
      index++;
    }
    return new String(chars).intern();
  }
}

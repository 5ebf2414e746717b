package com.minevel.internal.data;

public abstract class Assertions {

  /**
   * Assert that the provide Object is Null. In this case, the provide Object should not have Type.
   * <p>
   * Otherwise, when the assertion failed, The {@link ClassCastException} will be thrown.
   * </p>
   *
   * @param logObject The object which is checking null.
   */
  public static void assertNull(Object logObject) {
    // Any non-null value fails whatever its type, and the thrown exception has no message.
    if (logObject == null) {
      return;
    } else {
      //Object failed to check cast as null
      throw new ClassCastException();
    }
  }

}

package ch.infogrips.util;

import java.io.File;

/**
 * Class with static methods on files
 */

public class FileUtil {

  /**
   * Returns true when name is an existing file, false when it is missing or a directory.
   */
  public static boolean fileExists(String name) {
    return new File(name).isFile();
  }
}

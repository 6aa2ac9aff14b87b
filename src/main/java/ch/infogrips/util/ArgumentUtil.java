package ch.infogrips.util;

import java.util.Hashtable;

/**
 * Class with static methods to turn command line options into a table of option names and values
 */

public class ArgumentUtil {

  /**
   * Maps each option name, without its leading '-', to the argument that follows it, so
   * -server host:25 -from a@b gives server=host:25 and from=a@b. An option with no argument after
   * it and an argument that follows no option are left out.
   */
  public static Hashtable<String, String> getArguments(String[] argv) {

    Hashtable<String, String> args = new Hashtable<String, String>();

    for (int i = 0; i + 1 < argv.length; i++) {
      if (argv[i].startsWith("-")) {
        args.put(argv[i].substring(1), argv[i + 1]);
        i++;
      }
    }

    return args;
  }
}

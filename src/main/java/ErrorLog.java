/** Where the game reports an exception it has caught and goes on from. */
final class ErrorLog {
   static void log(Exception e, String tag) {
      System.out.println(tag + ": " + e);
   }
}

package com.drabenix.util.ldap;

public class TimeKeeper {

  /**
   * Makes sure that the calling thread goes to sleep for at least the time asked for,
   * sleeping again for the remainder if it wakes up early.
   * 
   * @param millis
   * @throws InterruptedException
   */
  public void sleepAtLeast(long millis) throws InterruptedException {

    long timerStart = System.currentTimeMillis();
    long millisLeft = millis;
    long currentTime;

    // A zero or negative request returns at once without sleeping. An interrupt ends the wait by
    // throwing.
    while (millisLeft > 0L) {
      Thread.sleep(millisLeft);
      currentTime = System.currentTimeMillis();
      // Measured from the start, so early wakeups never add up. For example, with 100 ms asked and
      // 70 elapsed, 30 ms remain.
      millisLeft = millis - (currentTime - timerStart);
    }
  }

}

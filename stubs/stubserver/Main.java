// Stand-in for the app's server (test double, not the real backend): runs it by hand from the project root.
package stubserver;

/** Starts the server stand-in and waits until the process is stopped. */
public final class Main {
    public static void main(String[] args) throws InterruptedException {
        StubServer.start();
        System.out.println("stubserver: listening on 127.0.0.1:80 and :443");
        Thread.currentThread().join();
    }
}

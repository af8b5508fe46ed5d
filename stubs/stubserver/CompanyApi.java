// Stand-in for the app's server (test double, not the real backend): endpoints of one area.
package stubserver;

/** Endpoints of this area, registered on the server. */
final class CompanyApi {

    private CompanyApi() {
    }

    static void register(StubServer s) {
    }
}

// Stand-in for the support library's v4 Fragment, which Maven Central does not serve with the
// members the app calls: the framework's android.app.Fragment does the work.
package android.support.v4.app;

/**
 * Unlike support's, a framework Fragment.
 */
public class Fragment extends android.app.Fragment {
}

// Stand-in for a minified class of a browser-helper library that no registry here serves, kept under
// the name that the gamedays.admin files import; written from its callers. The splash screen strategy
// that a launch is handed; this stand-in shows no splash screen.
package S;

public final class f_2 {}

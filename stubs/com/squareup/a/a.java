// Stand-in for the event bus (this form is not served on Maven Central): the shared instance the application
// keeps.
package com.squareup.a;

public final class a {
    public static final a a = new a();

    private a() {
    }
}
